#!/bin/sh
# Unpacks the support AARs that Maven copied to target/aar: their classes go to target/classes
# (test-only ones to target/test-classes), their resources join the app's in one aapt run that
# writes R for every package and the resource APK Robolectric loads.
set -e
R_DIR=$1; T=target
mkdir -p "$R_DIR" $T/classes $T/test-classes/com/android/tools
RES="-S src/main/res"; PKGS=""
for aar in $T/aar/*.aar; do
    d=${aar%.aar}; rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    case $(basename "$d") in androidx.test*) out=$T/test-classes ;; *) out=$T/classes ;; esac
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
    [ -d "$d/res" ] && RES="$RES -S $d/res"
    if [ -s "$d/R.txt" ]; then
        PKGS="$PKGS${PKGS:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $RES \
    -I /usr/share/android-framework-res/framework-res.apk -J "$R_DIR" -F $T/app.ap_ --extra-packages "$PKGS"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/app.ap_" \
    > $T/test-classes/com/android/tools/test_config.properties
