#!/usr/bin/env python3
"""Stand-in for the maker's panel (the licence server that RaldeNia Plus asks before it opens).

It never releases a device:
  POST /api/activate   {"code": "...", "key": "..."}
                       -> 200 {"ok": false, "status": "blocked", "mensagem": "Aparelho não liberado...",
                               "listas": [], "canais_extras": []}
  POST /api/proxy      {"code": "...", "key": "...", "url": "..."} -> 403, plain-text refusal
  POST /api/telemetry  {"code", "key", "event", "screen", "at", ...} -> 204 (logged to stderr)
The app finds it through the string resource panel_url (http://127.0.0.1:8780/).
Listens on 127.0.0.1; port from argv (default 8780).
Usage: python3 stubs/panel.py [port]
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


class Handler(BaseHTTPRequestHandler):
    server_version = 'PanelStub/1.0'

    def log_message(self, fmt, *args):
        sys.stderr.write('panel: ' + (fmt % args) + '\n')

    def send(self, code, body=b'', ctype='text/plain; charset=utf-8'):
        data = body.encode('utf-8') if isinstance(body, str) else body
        self.send_response(code)
        if data:
            self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        try:
            req = json.loads(raw.decode('utf-8') or '{}')
            if not isinstance(req, dict):
                raise ValueError
        except ValueError:
            return self.send(400, 'JSON inválido\n')
        code = str(req.get('code') or '').strip()
        device = 'o código %s' % code if code else 'este aparelho'
        if self.path == '/api/activate':
            answer = {'ok': False, 'status': 'blocked',
                      'mensagem': 'Aparelho não liberado. Informe %s e a chave ao seu revendedor.' % device,
                      'listas': [], 'canais_extras': []}
            return self.send(200, json.dumps(answer, ensure_ascii=False), 'application/json; charset=utf-8')
        if self.path == '/api/proxy':
            return self.send(403, 'Proxy do painel recusado: aparelho não liberado.')
        if self.path == '/api/telemetry':
            sys.stderr.write('panel: telemetry %s\n' % json.dumps(req, ensure_ascii=False))
            return self.send(204)
        return self.send(404, 'Not found\n')

    def do_GET(self):
        self.send(404, 'Not found\n')


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8780
    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    sys.stderr.write('panel stand-in on http://127.0.0.1:%d/\n' % port)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
