#!/usr/bin/env bash
# Run by Maven in process-sources: unzips the AARs that copy-dependencies put in target/aar,
# puts their classes in target/classes, links their resources with the app's by Debian's aapt
# into R and target/resources.ap_, and compiles the R classes over the AARs' own.
set -euo pipefail
out=target gen=target/generated-sources/r
rm -rf "$out/aar-unzipped" "$gen"
mkdir -p "$out/classes" "$out/aar-unzipped" "$gen"
res=(-S src/main/res) packages=()
for aar in "$out"/aar/*.aar; do
  dir=$out/aar-unzipped/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out/classes"
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$out/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
find "$gen" -name R.java -print0 | xargs -0 javac -nowarn -d "$out/classes"
