#!/usr/bin/env bash
# For the stand-in server (stubs/Server.java): its certificate for the hosts in stubs/hosts, a
# trust store with it for the app's JVM, and signed APKs (this app's and other packages') for the
# update's check.
set -euo pipefail
cd "$(dirname "$0")/.."
if [ ! -f target/stub-trust.p12 ]; then
  rm -f target/stub.p12
  keytool -genkeypair -keystore target/stub.p12 -storetype PKCS12 -storepass stubpass -alias stub \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext SAN=dns:localhost,dns:raw.githubusercontent.com,dns:api.github.com,dns:faucet-stats.example,ip:127.0.0.1 2>/dev/null
  keytool -exportcert -keystore target/stub.p12 -storepass stubpass -alias stub -file target/stub.cer 2>/dev/null
  keytool -importcert -noprompt -keystore target/stub-trust.p12 -storetype PKCS12 -storepass stubpass \
    -alias stub -file target/stub.cer 2>/dev/null
fi
# The builds carry the app's key (release); foreign.apk is this app's build under another key.
for key in release foreign; do
  [ -f "target/$key.p12" ] || keytool -genkeypair -keystore "target/$key.p12" -storetype PKCS12 -storepass stubpass \
    -alias "$key" -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=$key" 2>/dev/null
done
sign() { jarsigner -keystore "target/$2.p12" -storepass stubpass "$1" "$2" >/dev/null; }
cp target/resources.ap_ target/dorsatix.apk; sign target/dorsatix.apk release
cp target/resources.ap_ target/foreign.apk; sign target/foreign.apk foreign
for pkg in com.example.other com.claimloop; do
  mkdir -p "target/$pkg"
  printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="%s"/>\n' "$pkg" > "target/$pkg/AndroidManifest.xml"
  aapt package -f -M "target/$pkg/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk -F "target/$pkg.apk"
  sign "target/$pkg.apk" release
done
