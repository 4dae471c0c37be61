#!/usr/bin/env bash
# Stops the HTTP stand-in that start.sh started (by the pid it recorded).
port=${HTTP_STUB_PORT:-8089}
pidfile=${TMPDIR:-/tmp}/http-stub-$port.pid
if [ -f "$pidfile" ]; then
	kill "$(cat "$pidfile")" 2>/dev/null
	rm -f "$pidfile"
fi
exit 0
