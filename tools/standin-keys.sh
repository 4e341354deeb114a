#!/usr/bin/env bash
# Makes the server stand-in's self-signed certificate, a trust store that holds it, and a hosts
# file that points www.vendor.example at this machine, for the test JVM and the start.
set -euo pipefail
dir="$(dirname "$0")/../target/standin"
[ -f "$dir/truststore.p12" ] && exit 0
mkdir -p "$dir"
keytool -genkeypair -alias vendor -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=www.vendor.example -ext SAN=dns:www.vendor.example \
  -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit -noprompt
keytool -exportcert -alias vendor -keystore "$dir/server.p12" -storepass changeit -file "$dir/server.crt"
keytool -importcert -alias vendor -file "$dir/server.crt" -keystore "$dir/truststore.p12" \
  -storetype PKCS12 -storepass changeit -noprompt
echo "127.0.0.1 www.vendor.example" > "$dir/hosts"
