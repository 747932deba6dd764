#!/usr/bin/env bash
# Runs a command with the store server stand-in (stubs/store-server) answering on 127.0.0.1:
# builds and starts it on a free port, waits until it answers, exports STORE_PORT for the command
# (the pom hands it to the app's JVM as its HTTP proxy), and stops it afterwards.
# Usage: bash stubs/with-store-server.sh COMMAND [ARGS...]   (from the project's root)
set -u
cd "$(dirname "$0")/.." || exit 2
rm -rf target/store-server
javac -encoding UTF-8 -d target/store-server $(find stubs/store-server/src -name '*.java') || exit 2
port=18765
while (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null; do port=$((port + 1)); done
java -Dfile.encoding=UTF-8 -cp target/store-server StoreServer "$port" > target/store-server.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for i in $(seq 100); do
	(exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null && break
	kill -0 $server 2>/dev/null || { cat target/store-server.log; exit 2; }
	sleep 0.2
done
export STORE_PORT=$port
"$@"
