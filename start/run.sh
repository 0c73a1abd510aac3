#!/usr/bin/env bash
# Starts the program: the stand-ins of stubs/ on this machine, then RaldeNiaApp and MainActivity in
# Robolectric as a television screen (start/StartScreen.kt). Prints the texts on the screen and
# saves PNGs in target/. Usage: bash start/run.sh [-Dlist=<list link> [-Droute=live]]
set -euo pipefail
cd "$(dirname "$0")/.."
export STUBS_DIR="${STUBS_DIR:-${TMPDIR:-/tmp}/raldenia-stubs}"
bash stubs/run-all.sh
mvn -B -q -Pstart test "-Dstubs.dir=$STUBS_DIR" "$@"
