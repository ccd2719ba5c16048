#!/bin/sh
# Starts the station stand-in (stubs/) and the app under Robolectric; see README.
cd "$(dirname "$0")"
python3 stubs/station.py 2>/dev/null &
STATION=$!
trap 'kill $STATION' EXIT
mvn -q -B test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false "$@" 2>&1 | sed 's/\x1b\[[0-9;]*m//g' | grep -v 'Robolectric\] WARN'
