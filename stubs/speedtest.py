#!/usr/bin/env python3
"""Stand-in for the speed-test server that InternetSpeedTest measures against.

  GET  /__down?bytes=N  -> N bytes (zeros), N up to 100000000
  POST /__up            -> reads and discards the body, answers 200
Listens on 127.0.0.1; port from argv (default 8782).
Usage: python3 stubs/speedtest.py [port]
"""
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

CHUNK = 64 * 1024
MAX_BYTES = 100_000_000


class Handler(BaseHTTPRequestHandler):
    server_version = 'SpeedStub/1.0'
    protocol_version = 'HTTP/1.1'

    def log_message(self, fmt, *args):
        sys.stderr.write('speedtest: ' + (fmt % args) + '\n')

    def reply(self, code, length):
        self.send_response(code)
        self.send_header('Content-Type', 'application/octet-stream')
        self.send_header('Content-Length', str(length))
        self.end_headers()

    def do_GET(self):
        parts = urlsplit(self.path)
        if parts.path != '/__down':
            self.reply(404, 0)
            return
        try:
            size = int(parse_qs(parts.query).get('bytes', ['0'])[0])
        except ValueError:
            size = -1
        if not 0 <= size <= MAX_BYTES:
            self.reply(400, 0)
            return
        self.reply(200, size)
        zeros = bytes(CHUNK)
        while size > 0:
            n = min(size, CHUNK)
            self.wfile.write(zeros[:n])
            size -= n

    def do_POST(self):
        left = int(self.headers.get('Content-Length') or 0)
        while left > 0:
            got = self.rfile.read(min(left, CHUNK))
            if not got:
                break
            left -= len(got)
        self.reply(200 if urlsplit(self.path).path == '/__up' else 404, 0)


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8782
    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    sys.stderr.write('speed-test stand-in on http://127.0.0.1:%d/\n' % port)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
