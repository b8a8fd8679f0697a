#!/bin/bash
# Unpacks the AAR libraries (classes into target/classes, test-only ones into target/test-classes)
# and links the app's and their resources: R for every package, and the resource table that
# Robolectric reads.
set -e
target=$1; res=(); pkgs=()
mkdir -p "$target/classes" "$target/test-classes"
for aar in "$target"/test-aar/*.aar; do
  [ -f "$aar" ] && unzip -q -o -p "$aar" classes.jar > "$target/test.jar" && unzip -q -o "$target/test.jar" -d "$target/test-classes"
done
for aar in "$target"/aar/*.aar; do
  dir=${aar%.aar}; rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); find "$dir/res" -name "*.xml" -exec sed -i -E -e "s#<id name=\"([^\"]*)\"\s*/>#<item type=\"id\" name=\"\1\"/>#g" -e "s#\"@id/#\"@+id/#g" -e "s#<attr format=\"[^\"]*\" name=\"android:#<attr name=\"android:#g" {} +; fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1); [ -n "$pkg" ] && pkgs+=("$pkg")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
