#!/bin/bash
# Stops what start.sh started for the stand-in Parse backend: the parse-server process and the
# private PostgreSQL cluster. The cluster's data stays in its directory for the next start.

PGBIN="${SKYCHART_PGBIN:-/usr/lib/postgresql/15/bin}"
PGDATA="${SKYCHART_PGDATA:-/tmp/skychart-pg}"
RUNDIR="${SKYCHART_PARSE_RUNDIR:-/tmp/skychart-parse}"

as_pg() {
	if [ "$(id -u)" = "0" ]; then
		runuser -u postgres -- "$@"
	else
		"$@"
	fi
}

if [ -f "$RUNDIR/server.pid" ]; then
	PID="$(cat "$RUNDIR/server.pid")"
	if kill -0 "$PID" 2> /dev/null; then
		kill "$PID"
		for i in $(seq 1 40); do
			kill -0 "$PID" 2> /dev/null || break
			sleep 0.25
		done
		kill -0 "$PID" 2> /dev/null && kill -9 "$PID"
	fi
	rm -f "$RUNDIR/server.pid"
fi
if [ -f "$PGDATA/PG_VERSION" ] && as_pg "$PGBIN/pg_ctl" -D "$PGDATA" status > /dev/null 2>&1; then
	as_pg "$PGBIN/pg_ctl" -D "$PGDATA" -m fast -w stop > /dev/null
fi
exit 0
