#!/usr/bin/env python3
"""Stand-in, over HTTPS, for the three outside hosts that RaldeNia Plus asks by name; it answers by
the request's Host header:
  api.github.com        GET /repos/<repository>/releases?per_page=N&page=P -> the release feed that
                        PlusUpdates.check reads, computed from stubs/releases.json and the file each
                        release serves (size and sha256 digest of that file); a page past the data is []
  github.com            GET /<repository>/releases/download/<tag>/<file name> -> that file; 404 otherwise
  speed.cloudflare.com  GET /__down?bytes=N -> N zero bytes (N up to 100000000);
                        POST /__up -> reads and discards the body, answers 200
Its certificate (self-signed, for the three names) is $STUBS_DIR/internet.crt with its key
internet.key, made by stubs/run-all.sh; stubs/hosts points the names at 127.0.0.1.
Listens on 127.0.0.1; port from argv (default 443).
Usage: STUBS_DIR=<dir> python3 stubs/internet.py [port]
"""
import hashlib
import json
import os
import ssl
import sys
import tempfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
STUBS_DIR = os.environ.get('STUBS_DIR') or os.path.join(tempfile.gettempdir(), 'raldenia-stubs')
CHUNK = 64 * 1024
MAX_BYTES = 100_000_000


def load_data():
    with open(os.path.join(HERE, 'releases.json'), encoding='utf-8') as f:
        return json.load(f)


def download_path(data, release):
    """The path on github.com of a release's file: the feed names it, and github.com serves it."""
    return '/%s/releases/download/%s/%s' % (data['repository'], release['tag_name'],
                                           os.path.basename(release['file']))


def release_file(release):
    with open(os.path.join(HERE, release['file']), 'rb') as f:
        return f.read()


def release_feed(data):
    """Each release as the GitHub API lists it, with its one asset computed from its file."""
    feed = []
    for release in data['releases']:
        content = release_file(release)
        feed.append({
            'tag_name': release['tag_name'], 'name': release['name'],
            'draft': release['draft'], 'prerelease': release['prerelease'],
            'assets': [{
                'name': os.path.basename(release['file']), 'state': 'uploaded', 'size': len(content),
                'digest': 'sha256:' + hashlib.sha256(content).hexdigest(),
                'browser_download_url': 'https://github.com' + download_path(data, release),
            }],
        })
    return feed


class Handler(BaseHTTPRequestHandler):
    server_version = 'InternetStub/1.0'
    protocol_version = 'HTTP/1.1'

    def log_message(self, fmt, *args):
        sys.stderr.write('internet: ' + (fmt % args) + '\n')

    def reply(self, code, body=b'', ctype='application/octet-stream', length=None):
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body) if length is None else length))
        self.end_headers()
        self.wfile.write(body)

    def host(self):
        return (self.headers.get('Host') or '').split(':')[0].lower()

    def do_GET(self):
        host = self.host()
        parts = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(parts.query).items()}
        if host == 'speed.cloudflare.com' and parts.path == '/__down':
            return self.download(query.get('bytes', '0'))
        data = load_data()
        if host == 'api.github.com' and parts.path == '/repos/%s/releases' % data['repository']:
            try:
                per_page, page = int(query.get('per_page', '30')), int(query.get('page', '1'))
            except ValueError:
                return self.reply(400)
            rows = release_feed(data)[(page - 1) * per_page:page * per_page] if page > 0 and per_page > 0 else []
            return self.reply(200, json.dumps(rows).encode('utf-8'), 'application/json; charset=utf-8')
        if host == 'github.com':
            for release in data['releases']:
                if parts.path == download_path(data, release):
                    return self.reply(200, release_file(release))
        self.reply(404)

    def download(self, value):
        try:
            size = int(value)
        except ValueError:
            size = -1
        if not 0 <= size <= MAX_BYTES:
            return self.reply(400)
        self.reply(200, length=size)
        zeros = bytes(CHUNK)
        while size > 0:
            n = min(size, CHUNK)
            self.wfile.write(zeros[:n])
            size -= n

    def do_POST(self):
        host = self.host()
        left = int(self.headers.get('Content-Length') or 0)
        while left > 0:
            got = self.rfile.read(min(left, CHUNK))
            if not got:
                break
            left -= len(got)
        self.reply(200 if host == 'speed.cloudflare.com' and urlsplit(self.path).path == '/__up' else 404)


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 443
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(STUBS_DIR, 'internet.crt'), os.path.join(STUBS_DIR, 'internet.key'))
    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    sys.stderr.write('internet stand-in on https://127.0.0.1:%d/\n' % port)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
