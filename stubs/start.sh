#!/bin/sh
# The start: builds the app and its stand-ins, then runs stubs.start.RunApp (the app under Robolectric) with the
# JVM settings that point the app's host names at the stand-in web server. Commands are read from standard input.
# Usage (from anywhere): sh stubs/start.sh [< commands.txt]      PAMU_BLUETOOTH=off starts with Bluetooth off.
set -e
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/test-classpath.txt </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Drobolectric.useRealSpinnerSelection=true -Djdk.net.hosts.file=stubs/server/hosts \
  -Djavax.net.ssl.trustStore=target/stub-tls.p12 -Djavax.net.ssl.trustStorePassword=stubtls \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" stubs.start.RunApp
