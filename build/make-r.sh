#!/usr/bin/env bash
# Unpacks the support-library AARs onto the class path, makes R with Debian's aapt,
# writes Robolectric's test_config.properties and the stub server's self-signed certificate.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res_args=(-S src/main/res -S stubs/res)
packages=com.longtailvideo.jwplayer.vr:android.support.v7.mediarouter
for aar in $T/aar/*.aar; do
  d=${aar%.aar}
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
    # exit code 11: the jar holds nothing but META-INF
    if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -x 'META-INF/*' -d $T/classes || [ $? -eq 11 ]; fi
  fi
  if [ -d "$d/res" ]; then
    res_args+=(-S "$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    packages=$packages:$p
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  -F $T/resources.ap_ --custom-package com.calvabex.mflib_common --extra-packages "$packages"
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.calvabex.telegraph
P
if ! keytool -list -v -keystore $T/stub-server.jks -storepass changeit 2>/dev/null | grep -q data.actnx.com; then
  rm -f $T/stub-server.jks
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext SAN=dns:localhost,dns:data.actnx.com,dns:tinyurl.com,ip:127.0.0.1 -keystore $T/stub-server.jks -storepass changeit -keypass changeit >/dev/null 2>&1
fi
