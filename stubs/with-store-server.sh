#!/usr/bin/env bash
# Runs a command with the store server stand-in (stubs/store-server) answering on 127.0.0.1:
# builds it, makes its TLS certificate (target/store-server/store.p12, trusted by trust.p12),
# starts it on two free ports (HTTP, and the proxy port for HTTPS), waits until it answers,
# exports STORE_PORT and STORE_TLS_PORT for the command (the pom hands them to the app's JVM as
# its HTTP and HTTPS proxies), and stops it afterwards.
# Usage: bash stubs/with-store-server.sh COMMAND [ARGS...]   (from the project's root)
set -u
cd "$(dirname "$0")/.." || exit 2
rm -rf target/store-server
javac -encoding UTF-8 -d target/store-server $(find stubs/store-server/src -name '*.java') || exit 2
keys=(-keystore target/store-server/store.p12 -storetype PKCS12 -storepass storepass -alias store)
keytool -genkeypair "${keys[@]}" -keyalg RSA -keysize 2048 -validity 3650 -dname CN=m.shop.example \
	-ext SAN=dns:m.shop.example,dns:m.store.example,dns:m.shopping.example -noprompt 2>/dev/null || exit 2
keytool -exportcert "${keys[@]}" -rfc -file target/store-server/store.pem 2>/dev/null || exit 2
keytool -importcert -noprompt -alias store -file target/store-server/store.pem -keystore target/store-server/trust.p12 \
	-storetype PKCS12 -storepass storepass 2>/dev/null || exit 2
free() {
	local p=$1
	while (exec 3<>/dev/tcp/127.0.0.1/$p) 2>/dev/null; do p=$((p + 1)); done
	echo $p
}
port=$(free 18765)
tlsport=$(free $((port + 1)))
java -Dfile.encoding=UTF-8 -Dstore.tls.port="$tlsport" -Dstore.keystore=target/store-server/store.p12 \
	-cp target/store-server StoreServer "$port" > target/store-server.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for i in $(seq 100); do
	(exec 3<>/dev/tcp/127.0.0.1/$port && exec 4<>/dev/tcp/127.0.0.1/$tlsport) 2>/dev/null && break
	kill -0 $server 2>/dev/null || { cat target/store-server.log; exit 2; }
	sleep 0.2
done
export STORE_PORT=$port STORE_TLS_PORT=$tlsport
"$@"
