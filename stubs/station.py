#!/usr/bin/env python3
"""Stand-in for the radio station's server, which can't be had here.

Serves the two API calls the app makes, worked out from playlist.txt and the clock:
  /NowPlaying  {"current_track": {"title", "artwork_url", "artwork_url_large"}}  the track on air now
  /History     {"tracks": [...]}  the tracks played before it, newest first
and the images in this folder (logo.png and the artwork the playlist names).
The audio stream itself is not served. Usage: python3 stubs/station.py [port] (default 8017).
"""
import json, os, sys, time
from http.server import HTTPServer, BaseHTTPRequestHandler

HERE = os.path.dirname(os.path.abspath(__file__))
HISTORY_LENGTH = 10


def playlist():
    with open(os.path.join(HERE, 'playlist.txt')) as f:
        rows = [line.rstrip('\n').split('\t') for line in f if line.strip() and not line.startswith('#')]
    return [(title, int(seconds), image) for title, seconds, image in rows]


def on_air(now):
    """The index in the playlist of the track playing at time now."""
    tracks = playlist()
    offset = int(now) % sum(seconds for _, seconds, _ in tracks)
    for index, (_, seconds, _) in enumerate(tracks):
        if offset < seconds:
            return tracks, index
        offset -= seconds


class Station(BaseHTTPRequestHandler):
    def track(self, entry):
        title, _, image = entry
        url = 'http://%s/%s' % (self.headers['Host'], image)
        return {'title': title, 'artwork_url': url, 'artwork_url_large': url}

    def do_GET(self):
        tracks, index = on_air(time.time())
        if self.path == '/NowPlaying':
            self.send(json.dumps({'current_track': self.track(tracks[index])}).encode(), 'application/json')
        elif self.path == '/History':
            before = [tracks[(index - back) % len(tracks)] for back in range(1, HISTORY_LENGTH + 1)]
            self.send(json.dumps({'tracks': [self.track(t) for t in before]}).encode(), 'application/json')
        elif self.path.endswith('.png') and os.path.isfile(os.path.join(HERE, os.path.basename(self.path))):
            with open(os.path.join(HERE, os.path.basename(self.path)), 'rb') as f:
                self.send(f.read(), 'image/png')
        else:
            self.send_error(404)

    def send(self, body, kind):
        self.send_response(200)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8017
    HTTPServer(('localhost', port), Station).serve_forever()
