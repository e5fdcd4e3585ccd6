#!/bin/bash
# Called by the pom (generate-sources): unpacks the AARs and the apklib that maven-dependency-plugin
# copied into target/aar, puts their classes into target/classes, runs Debian's aapt over the app's
# and the libraries' resources (R for every package, constant ids, and target/resources.ap_), and
# writes the files that the tests' JVM reads: Robolectric's test_config.properties, a hosts file
# that maps the cloud's name to this machine, and a trust store for the cloud stand-in's certificate.
set -e
cd "$(dirname "$0")/.."
T=$PWD/target
mkdir -p "$T" && exec 9>"$T/.resources.lock" && flock 9
rm -rf "$T/generated-sources/r" "$T/generated-sources/vpi"
mkdir -p "$T/aar-x" "$T/classes" "$T/generated-sources/r" "$T/generated-sources/vpi" \
         "$T/test-classes/com/android/tools"
RES=() PKGS=()
for aar in "$T"/aar/*.aar; do
  d="$T/aar-x/$(basename "$aar" .aar)"
  if [ ! -d "$d" ]; then
    unzip -q -o "$aar" -d "$d.tmp" && mv "$d.tmp" "$d"
  fi
  [ -f "$d/classes.jar" ] && unzip -q -n "$d/classes.jar" -d "$T/classes"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES+=(-S "$d/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# viewpagerindicator: only the two sources the app uses, and its res/
v="$T/aar-x/vpi"
[ -d "$v" ] || unzip -q -o "$T"/aar/com.viewpagerindicator.library-*.apklib -d "$v"
mkdir -p "$T/generated-sources/vpi/com/viewpagerindicator"
cp "$v"/src/com/viewpagerindicator/{LinePageIndicator,PageIndicator}.java "$T/generated-sources/vpi/com/viewpagerindicator/"
RES+=(-S "$v/res")
PKGS+=(com.viewpagerindicator)
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" --extra-packages "$EXTRA" \
  -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=talnerex.cbw.android
PROPS
# the cloud's name on this machine, and its certificate trusted by the tests and the start
printf '127.0.0.1 api.devicecloud.example localhost\n' > "$T/hosts"
if [ ! -f "$T/standin.jks" ]; then
  keytool -genkeypair -keyalg RSA -keysize 2048 -validity 3650 -alias standin \
    -dname CN=api.devicecloud.example -ext SAN=dns:api.devicecloud.example,dns:localhost \
    -keystore "$T/standin.jks" -storepass standin -keypass standin -storetype PKCS12 >/dev/null 2>&1
fi
