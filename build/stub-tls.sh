#!/usr/bin/env bash
# Makes, once per build folder, what a run needs to reach the cloud replacements under the real
# host names: a key and certificate for those names, a trust store holding the certificate, and a
# hosts file mapping the names to this machine (for -Djdk.net.hosts.file).
set -euo pipefail
dir=$1/stub-tls
[[ -f $dir/truststore.p12 ]] && exit 0
mkdir -p "$dir"
hosts="cloud-api.yandex.net oauth.yandex.com graph.microsoft.com login.microsoftonline.com api.box.com upload.box.com app.box.com www.box.com www.googleapis.com oauth2.googleapis.com accounts.google.com drive.google.com"
san=$(for h in $hosts; do printf 'dns:%s,' "$h"; done)
keytool -genkeypair -alias clouds -keyalg RSA -keysize 2048 -validity 3650 -dname CN=cloud-replacements \
  -ext "SAN=${san%,}" -keystore "$dir/clouds.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias clouds -keystore "$dir/clouds.p12" -storepass changeit -file "$dir/clouds.cer"
keytool -importcert -noprompt -alias clouds -file "$dir/clouds.cer" -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass changeit
printf '127.0.0.1 localhost %s\n' "$hosts" > "$dir/hosts"
