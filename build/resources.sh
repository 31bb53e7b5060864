#!/usr/bin/env bash
# Unpacks the support-library AARs and the viewpagerindicator apklib that Maven copied into
# target/, puts their classes on the class path (target/classes; test-scope AARs in
# target/test-aar-classes, which surefire adds), runs aapt
# over the app's and the libraries' resources to make R and target/resources.ap_, and writes the
# test_config.properties through which Robolectric finds them.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t=${1:-$base/target}
mkdir -p "$t/unpacked" "$t/classes" "$t/test-aar-classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

unpack() { # dir-of-archives classes-dir unpack-dir
  for a in "$1"/*; do
    [ -f "$a" ] || continue
    name=$(basename "$a"); name=${name%.*}
    d=$3/$name
    if [ ! -d "$d" ]; then mkdir -p "$d"; unzip -qo "$a" -d "$d"; fi
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$2" -x "META-INF/*" || [ $? = 11 ]; fi
  done
}
unpack "$t/aars" "$t/classes" "$t/unpacked"
unpack "$t/test-aars" "$t/test-aar-classes" "$t/unpacked-test"

res=(-S "$base/src/main/res")
pkgs=()
for d in "$t"/unpacked/*; do
  [ -d "$d/res/values" ] || continue
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$extra" -J "$t/generated-sources/r" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.velrator.plingd
PROPS
