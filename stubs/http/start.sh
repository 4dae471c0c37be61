#!/usr/bin/env bash
# Starts the local HTTP stand-in (stubs/http/server.js) on 127.0.0.1:${HTTP_STUB_PORT:-8089} in the
# background and waits until it answers. Its pid and log are kept in ${TMPDIR:-/tmp}.
dir=$(cd "$(dirname "$0")" && pwd)
port=${HTTP_STUB_PORT:-8089}
pidfile=${TMPDIR:-/tmp}/http-stub-$port.pid
logfile=${TMPDIR:-/tmp}/http-stub-$port.log
if [ -f "$pidfile" ] && kill -0 "$(cat "$pidfile")" 2>/dev/null; then
	exit 0
fi
HTTP_STUB_PORT=$port nohup node "$dir/server.js" > "$logfile" 2>&1 &
pid=$!
echo $pid > "$pidfile"
for i in $(seq 100); do
	if ! kill -0 $pid 2>/dev/null; then
		break
	fi
	if (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null; then
		exit 0
	fi
	sleep 0.1
done
echo "The HTTP stand-in did not start; see $logfile" >&2
cat "$logfile" >&2
rm -f "$pidfile"
exit 1
