#!/usr/bin/env bash
# The start: builds if needed, then runs the app under Robolectric as a phone would (stubs/host/java/host/PhoneHost)
# with the replacement server (stubs/server) in the same JVM. Screens go to target/screens/, texts to the output.
# Lines on standard input act on each screen: "type <id> <text>", "click <id or text>", "touch <id or text> <x>,<y>",
# "scroll <id or text> up|down", "back"; empty line: go on.
# START_SERVER=off runs it with the server stopped; START_CONFIG=<file> pushes that config.xml to the phone first.
set -euo pipefail
cd "$(dirname "$0")/.."
if [ ! -f target/test-classes/host/PhoneHost.class ] || [ -n "$(find pom.xml src stubs tools -newer target/test-classes/host/PhoneHost.class -type f | head -1)" ]; then
  mvn -B -q test-compile
fi
[ -f target/test-cp.txt ] && [ target/test-cp.txt -nt pom.xml ] || mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/test-cp.txt
rm -rf target/screens
exec java -Drobolectric.usePreinstrumentedJars=false -Drobolectric.conscryptMode=OFF -Dmaven.repo.local="$HOME/.m2/repository" \
  -Djdk.net.hosts.file=stubs/server/hosts -Djavax.net.ssl.trustStore=target/server/trust.p12 \
  -Djavax.net.ssl.trustStorePassword=changeit -Dserver.seed=stubs/server/seed.json \
  -Dserver.keystore=target/server/server.p12 -Dstart.server="${START_SERVER:-on}" -Dstart.config="${START_CONFIG:-}" \
  -cp "target/test-classes:target/classes:$(cat target/test-cp.txt)" org.junit.runner.JUnitCore host.PhoneHost
