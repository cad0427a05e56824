#!/usr/bin/env bash
# Starts the KSeF and release-feed stand-in (stubs/src/stubs/KsefServer.java) on 127.0.0.1:443 in
# the background, with the data stubs/make-data.sh writes; does nothing if it already answers.
# Needs the test classes: run "mvn test-compile" first. Optional: RATE (requests a minute per
# session), INVOICES (a folder of invoice XML files) and TOKENS (a "NIP token" list) to serve others.
set -euo pipefail
cd "$(dirname "$0")/.."
export JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)}
# new data needs a new server
if bash stubs/make-data.sh | grep '^stub data in'; then pkill -f stubs.KsefServer && sleep 1 || true; fi
if (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then echo "stand-in server already running"; exit 0; fi
nohup "$JAVA_HOME/bin/java" -cp "target/test-classes:$(cat target/classpath.txt)" stubs.KsefServer target/stub-data 443 "${RATE:-60}" \
  "${INVOICES:-target/stub-data/invoices}" "${TOKENS:-target/stub-data/tokens.txt}" \
  > target/stub-server.log 2>&1 &
for _ in $(seq 100); do
  if (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then cat target/stub-server.log; exit 0; fi
  sleep 0.2
done
cat target/stub-server.log; exit 1
