#!/usr/bin/env bash
# Starts a stand-in program (standin.Services, or a host) with the settings that point the online
# services' host names at this machine and trust the stand-in's certificate. Build first: mvn -B verify
set -euo pipefail
cd "$(dirname "$0")/.."
exec java -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=stubs/src/main/resources/services.p12 \
    -Djavax.net.ssl.trustStorePassword=changeit -Djava.awt.headless=true \
    '-Djava.util.logging.SimpleFormatter.format=[%4$s] %5$s%6$s%n' \
    -cp "stubs/target/stubs-1.0.0.jar:$(cat stubs/target/classpath)" "$@"
