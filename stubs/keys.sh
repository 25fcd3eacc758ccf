#!/usr/bin/env bash
# Makes the key service stand-in's keystore (target/keys/server.jks, password changeit) and the
# client's CACERT (target/keys/cacert.jks: that certificate, loadable with a null password).
set -eu
cd "$(dirname "$0")/.."
dir=target/keys
[ -f $dir/cacert.jks ] && exit 0
mkdir -p $dir
keytool -genkeypair -alias keyservice -keyalg RSA -keysize 2048 -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 \
  -validity 3650 -storetype JKS -keystore $dir/server.jks -storepass changeit -keypass changeit
keytool -exportcert -alias keyservice -keystore $dir/server.jks -storepass changeit -file $dir/server.cer
keytool -importcert -noprompt -alias keyservice -file $dir/server.cer -storetype JKS -keystore $dir/cacert.jks -storepass changeit
