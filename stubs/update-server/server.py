#!/usr/bin/env python3
"""Local stand-in for the update server (not the real one): serves a release manifest file.

Updater fetches its signed manifest from one address; the system property `kdt.update.manifest`
points it here. This server only hands out the manifest file as it is on disk (default: the
update.json beside this script). It holds no signing key, so Updater refuses the manifest with
"Update-Signatur ungültig. Es wird nichts installiert." unless the file carries a signature made
with the product's own key.

Start: python3 stubs/update-server/server.py PORT [MANIFEST-FILE]   (prints the manifest address)
Then:  java -Dkdt.update.manifest=http://127.0.0.1:PORT/update.json -jar target/knuddels-local-5.1.15.jar
"""
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

MANIFEST = os.path.abspath(sys.argv[2]) if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "update.json")


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path.split("?", 1)[0] != "/update.json" or not os.path.isfile(MANIFEST):
            self.send_error(404)
            return
        with open(MANIFEST, "rb") as file:
            body = file.read()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8791
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("http://127.0.0.1:%d/update.json (%s)" % (port, MANIFEST), flush=True)
    server.serve_forever()
