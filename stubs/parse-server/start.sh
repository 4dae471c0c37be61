#!/bin/bash
# Starts the stand-in for the app's hosted Parse backend: a private PostgreSQL 15 cluster on
# 127.0.0.1:5433 and the real parse-server (index.js) on http://127.0.0.1:1337/parse/.
# Runs as root (PostgreSQL then runs as user postgres) or as any other user. Does nothing for a
# part that is already running. stop.sh stops both.
set -e

HERE="$(cd "$(dirname "$0")" && pwd)"
PGBIN="${SKYCHART_PGBIN:-/usr/lib/postgresql/15/bin}"
PGDATA="${SKYCHART_PGDATA:-/tmp/skychart-pg}"
PGPORT=5433
RUNDIR="${SKYCHART_PARSE_RUNDIR:-/tmp/skychart-parse}"
HEALTH_URL="http://127.0.0.1:1337/parse/health"

mkdir -p "$RUNDIR"

# Runs a command as the owner of the cluster.
as_pg() {
	if [ "$(id -u)" = "0" ]; then
		runuser -u postgres -- "$@"
	else
		"$@"
	fi
}

# PostgreSQL: a private cluster, created once.
if [ ! -f "$PGDATA/PG_VERSION" ]; then
	mkdir -p "$PGDATA"
	if [ "$(id -u)" = "0" ]; then
		chown postgres:postgres "$PGDATA"
	fi
	chmod 700 "$PGDATA"
	as_pg "$PGBIN/initdb" -D "$PGDATA" -U postgres -E UTF8 --auth-local=trust --auth-host=scram-sha-256 > "$RUNDIR/initdb.log"
fi
if ! as_pg "$PGBIN/pg_ctl" -D "$PGDATA" status > /dev/null 2>&1; then
	as_pg "$PGBIN/pg_ctl" -D "$PGDATA" -l "$PGDATA/server.log" -w \
		-o "-c listen_addresses=127.0.0.1 -p $PGPORT -c unix_socket_directories='$PGDATA'" start > /dev/null
fi

# The Parse role and its database (owned by the role, so it may create tables in schema public).
as_pg "$PGBIN/psql" -h "$PGDATA" -p "$PGPORT" -U postgres -d postgres -q -v ON_ERROR_STOP=1 \
	-v role=skychart -v pw=skychart -v db=skychart <<'SQL'
SELECT format('CREATE ROLE %I LOGIN PASSWORD %L', :'role', :'pw')
	WHERE NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = :'role') \gexec
SELECT format('CREATE DATABASE %I OWNER %I', :'db', :'role')
	WHERE NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = :'db') \gexec
SQL

# parse-server
if [ ! -d "$HERE/node_modules" ]; then
	(cd "$HERE" && npm install --no-audit --no-fund > "$RUNDIR/npm-install.log" 2>&1)
fi
if curl -sf "$HEALTH_URL" > /dev/null 2>&1; then
	exit 0
fi
cd "$HERE"
PARSE_SERVER_LOGS_FOLDER="$RUNDIR/logs" nohup node index.js > "$RUNDIR/server.log" 2>&1 &
echo $! > "$RUNDIR/server.pid"
for i in $(seq 1 120); do
	if grep -q 'parse-server ready' "$RUNDIR/server.log" 2>/dev/null && curl -sf "$HEALTH_URL" > /dev/null 2>&1; then
		echo "parse-server ready on http://127.0.0.1:1337/parse/"
		exit 0
	fi
	if ! kill -0 "$(cat "$RUNDIR/server.pid")" 2> /dev/null; then
		cat "$RUNDIR/server.log" >&2
		echo "parse-server did not start" >&2
		exit 1
	fi
	sleep 0.5
done
echo "parse-server did not answer $HEALTH_URL" >&2
exit 1
