#!/usr/bin/env bash
# Builds the stand-ins into stubs/build: the native detector libraries (gcc) and the self-signed
# certificate of the server stand-in with the truststore that the app is given (keytool).
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p build
java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -shared -fPIC -O2 -o build/libMNN.so native/mnn.c
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" -o build/libpokerdetector.so native/pokerdetector.c
if [ ! -f build/truststore.p12 ]; then
    keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=service.example \
        -ext SAN=dns:service.example,dns:checkout.example,dns:updates.example \
        -keystore build/server.p12 -storetype PKCS12 -storepass changeit -keypass changeit
    keytool -exportcert -alias server -keystore build/server.p12 -storepass changeit -file build/server.cer
    keytool -importcert -noprompt -alias server -file build/server.cer \
        -keystore build/truststore.p12 -storetype PKCS12 -storepass changeit
fi
