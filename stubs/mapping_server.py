#!/usr/bin/env python3
"""Stand-in for the servers that receive ProGuard mappings and Sentry reports, which can't be had here.
Usage: mapping_server.py PORT FOLDER. Listens on 127.0.0.1:PORT, stores each request (path, query, body;
gzipped bodies unzipped) as a file in FOLDER, answers 200 and prints one line per request."""
import gzip, http.server, os, sys, time


class Handler(http.server.BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length', 0)))
        if self.headers.get('Content-Encoding') == 'gzip':
            body = gzip.decompress(body)
        path, _, query = self.path.partition('?')
        with open(os.path.join(sys.argv[2], '%d.txt' % time.time_ns()), 'wb') as request:
            request.write(('%s\n%s\n\n' % (path, query)).encode() + body)
        self.send_response(200)
        self.end_headers()


os.makedirs(sys.argv[2], exist_ok=True)
http.server.HTTPServer(('127.0.0.1', int(sys.argv[1])), Handler).serve_forever()
