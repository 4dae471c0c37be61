#!/usr/bin/env bash
# Starts what stubs/ must serve (PostgreSQL + Parse server, the local HTTP stand-in), runs the
# given command, then stops what it started. Usage: tools/with-servers.sh <command...>
set -uo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
stop() { bash "$root/stubs/http/stop.sh" >/dev/null 2>&1; bash "$root/stubs/parse-server/stop.sh" >/dev/null 2>&1; }
trap stop EXIT
bash "$root/stubs/parse-server/start.sh" || exit 1
bash "$root/stubs/http/start.sh" || exit 1
"$@"
