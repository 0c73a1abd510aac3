#!/usr/bin/env bash
# Starts the three stand-ins in the background on 127.0.0.1 and waits until each answers:
#   panel.py (the maker's panel, port 8780), iptv.py (IPTV provider, 8781), speedtest.py (8782).
# A stand-in whose port already answers is left as it is. Logs and PIDs go to $STUBS_DIR
# (default: a temporary folder); stop them with: kill $(cat "$STUBS_DIR"/*.pid)
# Usage: bash stubs/run-all.sh
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
STUBS_DIR="${STUBS_DIR:-${TMPDIR:-/tmp}/raldenia-stubs}"
mkdir -p "$STUBS_DIR"

answers() {
  python3 - "$1" <<'PY'
import socket, sys
try:
    socket.create_connection(('127.0.0.1', int(sys.argv[1])), timeout=1).close()
except OSError:
    sys.exit(1)
PY
}

for spec in panel:8780 iptv:8781 speedtest:8782; do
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
  echo "$name: http://127.0.0.1:$port/ (pid $(cat "$STUBS_DIR/$name.pid"), log $STUBS_DIR/$name.log)"
done
