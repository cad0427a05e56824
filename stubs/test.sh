#!/usr/bin/env bash
# Builds the app, starts the stand-in server and runs every test.
set -euo pipefail
cd "$(dirname "$0")/.."
export JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)}
mvn -q -B test-compile
bash stubs/server.sh
mvn -B test
