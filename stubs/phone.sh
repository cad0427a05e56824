#!/usr/bin/env bash
# Starts the app on the phone stand-in (stubs/src/stubs/Phone.java) in Robolectric, with the KSeF
# stand-in server running, and reads commands from the terminal ("help" lists them).
set -euo pipefail
cd "$(dirname "$0")/.."
export JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)}
mvn -q -B test-compile >&2 < /dev/null
bash stubs/server.sh >&2 < /dev/null
exec "$JAVA_HOME/bin/java" -Drobolectric.usePreinstrumentedJars=false -Drobolectric.graphicsMode=NATIVE --add-opens java.base/java.io=ALL-UNNAMED \
  -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=target/stub-data/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit \
  -cp "target/test-classes:target/classes:target/monitor/classes.jar:$(cat target/classpath.txt)" stubs.Phone
