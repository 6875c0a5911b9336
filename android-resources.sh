#!/usr/bin/env bash
# Run by Maven in generate-sources (see pom.xml). Unpacks the AARs that copy-dependencies put in
# target/aar, puts their classes into target/classes so that they reach the compile and test class
# paths, and runs Debian's aapt over the app's resources and the AARs' resources: R.java for the
# app and for each library package, and the resource apk that Robolectric loads.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")" && pwd)
unpacked=$target/aar-unpacked
gen=$target/generated-sources/r
rm -rf "$unpacked" "$gen"
mkdir -p "$target/classes" "$gen" "$unpacked" "$target/assets"

res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$unpacked/$name
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes" -x 'META-INF/*'
  done
  # AndroidX reaches the app only through EasyPermissions' classes; its resources would clash
  # with the support library's.
  case $name in androidx.*) continue ;; esac
  if [ -d "$dir/res" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" \
  -J "$gen" -F "$target/resources.apk"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_resource_apk=$target/resources.apk
android_custom_package=com.dalnovan.cloud.gravity.gravity
PROPS

# The HTTPS stand-in of stubs/ (see README): its key store, the trust store and the hosts file
# that the test JVM is given, so that the cloud hosts' names reach it on 127.0.0.1.
if [ ! -f "$target/standin-trust.jks" ]; then
  keytool -genkeypair -keystore "$target/standin.jks" -storepass changeit -keypass changeit \
    -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
    -ext SAN=dns:api.dropboxapi.com,dns:content.dropboxapi.com,dns:api.dropbox.com,dns:api-content.dropbox.com,dns:www.googleapis.com,ip:127.0.0.1
  keytool -exportcert -keystore "$target/standin.jks" -storepass changeit -alias standin -file "$target/standin.crt"
  keytool -importcert -noprompt -keystore "$target/standin-trust.jks" -storepass changeit -alias standin -file "$target/standin.crt"
fi
echo "127.0.0.1 localhost api.dropboxapi.com content.dropboxapi.com api.dropbox.com api-content.dropbox.com www.googleapis.com" > "$target/hosts"
