#!/usr/bin/env bash
# The test command: builds and runs every test with the local servers up.
cd "$(dirname "$0")/.." && exec bash tools/with-servers.sh mvn -B --no-transfer-progress test "$@"
