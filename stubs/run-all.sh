#!/usr/bin/env bash
# Starts the three stand-ins in the background on 127.0.0.1 and waits until each answers:
#   panel.py (the maker's panel, port 8780), iptv.py (IPTV provider, 8781), internet.py (HTTPS, 443:
#   api.github.com, github.com and speed.cloudflare.com, the names that stubs/hosts points here).
# internet.py's self-signed certificate and a PKCS12 trust store holding it (trust.p12, password
# raldenia) are made here once, in $STUBS_DIR. A stand-in whose port already answers is left as it is. Logs and PIDs go to $STUBS_DIR
# (default: a temporary folder); stop them with: kill $(cat "$STUBS_DIR"/*.pid)
# Usage: bash stubs/run-all.sh
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
export STUBS_DIR="${STUBS_DIR:-${TMPDIR:-/tmp}/raldenia-stubs}"
mkdir -p "$STUBS_DIR"

if [ ! -f "$STUBS_DIR/trust.p12" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 365 -subj "/CN=RaldeNia Plus stand-in" \
    -addext "subjectAltName=DNS:api.github.com,DNS:github.com,DNS:speed.cloudflare.com" \
    -keyout "$STUBS_DIR/internet.key" -out "$STUBS_DIR/internet.crt" 2>/dev/null
  keytool -importcert -noprompt -alias internet -file "$STUBS_DIR/internet.crt" \
    -keystore "$STUBS_DIR/trust.p12" -storetype PKCS12 -storepass raldenia >/dev/null 2>&1
fi

answers() {
  python3 - "$1" <<'PY'
import socket, sys
try:
    socket.create_connection(('127.0.0.1', int(sys.argv[1])), timeout=1).close()
except OSError:
    sys.exit(1)
PY
}

for spec in panel:8780 iptv:8781 internet:443; do
  name="${spec%%:*}"; port="${spec##*:}"
  if answers "$port"; then
    echo "$name: already answering on 127.0.0.1:$port"
    continue
  fi
  nohup python3 "$here/$name.py" "$port" >"$STUBS_DIR/$name.log" 2>&1 &
  echo $! >"$STUBS_DIR/$name.pid"
  for _ in $(seq 1 50); do
    answers "$port" && break
    sleep 0.1
  done
  answers "$port" || { echo "$name did not start; see $STUBS_DIR/$name.log" >&2; exit 1; }
  echo "$name: 127.0.0.1:$port (pid $(cat "$STUBS_DIR/$name.pid"), log $STUBS_DIR/$name.log)"
done
