#!/bin/bash
# Unpacks the AAR libraries (classes into target/classes, test-only ones into target/test-classes)
# and links the app's and their resources: R for every package, and the resource table that
# Robolectric reads.
set -e
t=$1; res=(); pkgs=()
mkdir -p "$t/classes" "$t/test-classes"
for a in "$t"/test-aar/*.aar; do
  [ -f "$a" ] && unzip -q -o -p "$a" classes.jar > "$t/test.jar" && unzip -q -o "$t/test.jar" -d "$t/test-classes"
done
for a in "$t"/aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$t/classes"
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); find "$d/res" -name "*.xml" -exec sed -i -E -e "s#<id name=\"([^\"]*)\"\s*/>#<item type=\"id\" name=\"\1\"/>#g" -e "s#\"@id/#\"@+id/#g" -e "s#<attr format=\"[^\"]*\" name=\"android:#<attr name=\"android:#g" {} +; fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1); [ -n "$p" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_"
