#!/bin/sh
# Makes the self-signed TLS certificate of the stand-in web server (stubs/host/stubs/server/WebServer.java) for
# https://api.vendor.example and https://downloads.example: target/stub-tls.p12 (PKCS12, password stubtls). The
# same file is the client's trust store: -Djavax.net.ssl.trustStore=target/stub-tls.p12
# -Djavax.net.ssl.trustStorePassword=stubtls.
# Run from anywhere; it works in the project root and keeps a key store that is already there.
set -e
cd "$(dirname "$0")/../.."
[ -f target/stub-tls.p12 ] && exit 0
mkdir -p target
"${JAVA_HOME:+$JAVA_HOME/bin/}keytool" -genkeypair -alias downloads.example -keyalg RSA -keysize 2048 \
  -validity 3650 -dname CN=downloads.example -ext SAN=dns:downloads.example,dns:api.vendor.example \
  -storetype PKCS12 -keystore target/stub-tls.p12 -storepass stubtls -keypass stubtls
