#!/usr/bin/env bash
# Starts the app: the site stand-in (if it isn't running), then MainApplication and MainActivity
# under Robolectric. Prints the texts the first screen shows and saves target/screen.png.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p target
if ! (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null; then
    python3 stubs/site/server.py > target/site.log 2>&1 &
    for i in $(seq 50); do grep -q 'stand-in site ready' target/site.log && break; sleep 0.2; done
fi
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
