#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aars-main and target/aars-test,
# puts their classes on the class path, and runs Debian's aapt once to make every R and the
# resource apk. Robolectric finds that apk and the manifest through test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

resDirs=()
packages=()
for scope in main test; do
  classes=$target/classes
  [ "$scope" = test ] && classes=$target/test-classes
  for aar in "$target/aars-$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$target/aar/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/*'
    done
    if [ "$scope" = main ] && [ -d "$dir/res" ]; then
      # aapt 1 does not know aapt2's <id name="x"/> shorthand.
      { grep -rlZ '<id name=' "$dir/res" || true; } | xargs -0 -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
      resDirs+=(-S "$dir/res")
      if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
      fi
    fi
  done
done

# The manifest as an app's build merges it, here with this library's own package as the app's.
sed 's/${applicationId}/com.evlaza.fileselect/g' src/main/AndroidManifest.xml > "$target/AndroidManifest.xml"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$target/AndroidManifest.xml" -S src/main/res "${resDirs[@]}" -I "$framework" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --custom-package com.evlaza.fileselect --extra-packages "$extra"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$target/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.evlaza.fileselect
EOF
