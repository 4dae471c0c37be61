#!/usr/bin/env bash
# The start: builds, brings up the local servers, launches the launcher activity under Robolectric,
# writes target/screenshot.png and prints the main screen's visible texts.
cd "$(dirname "$0")/.." && exec bash tools/with-servers.sh mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false "$@"
