#!/usr/bin/env bash
# Makes the https certificate of the replacement server (stubs/server) with keytool: a local CA, a
# server key and certificate signed by it for every fixed hostname the app's code calls
# (target/server/server.p12), and the trust store the run trusts (target/server/trust.p12, the CA
# only). Both stores use the password "changeit". Does nothing when both exist.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/server
[ -f "$out/server.p12" ] && [ -f "$out/trust.p12" ] && exit 0
mkdir -p "$out"
rm -f "$out"/ca.p12 "$out"/server.p12 "$out"/trust.p12 "$out"/*.pem
pw=changeit
names="login.telcorp.example login.northwind.example login.provider.example campaigns.example roads.googleapis.com"
san=""
for n in $names; do san="${san}dns:$n,"; done
san="${san}ip:127.0.0.1"

keytool -genkeypair -alias ca -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=Replacement server CA" \
    -ext bc:c -keystore "$out/ca.p12" -storetype PKCS12 -storepass "$pw" -noprompt
keytool -exportcert -alias ca -rfc -keystore "$out/ca.p12" -storepass "$pw" > "$out/ca.pem"
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=Replacement server" \
    -keystore "$out/server.p12" -storetype PKCS12 -storepass "$pw" -noprompt
keytool -certreq -alias server -keystore "$out/server.p12" -storepass "$pw" \
    | keytool -gencert -alias ca -keystore "$out/ca.p12" -storepass "$pw" -validity 3650 -rfc \
        -ext "san=$san" -ext eku=serverAuth -ext ku:c=digitalSignature,keyEncipherment > "$out/server.pem"
cat "$out/server.pem" "$out/ca.pem" > "$out/chain.pem"
keytool -importcert -alias server -file "$out/chain.pem" -keystore "$out/server.p12" -storepass "$pw" -noprompt
keytool -importcert -alias ca -file "$out/ca.pem" -keystore "$out/trust.p12" -storetype PKCS12 -storepass "$pw" -noprompt
