#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (classes into target/classes, resources for aapt),
# the test-scope ones into target/test-classes, and compiles the app's resources with Debian's aapt
# into target/resources.ap_ and the R classes of the app and of each library.
set -euo pipefail
out=target
mkdir -p $out/classes $out/test-classes $out/generated-sources/r $out/aar-x
res=(-S src/main/res)
pkgs=()
for aar in $out/aar/*.aar; do
  dir=$out/aar-x/$(basename "$aar" .aar)
  rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && { unzip -qqo "$jar" -d $out/classes -x 'META-INF/*' || [ $? -eq 11 ]; }  # 11: only META-INF
  done
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
for aar in $out/test-aar/*.aar; do
  [ -f "$out/aar/$(basename "$aar")" ] && continue
  dir=$out/aar-x/test-$(basename "$aar" .aar)
  rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && { unzip -qqo "$dir/classes.jar" -d $out/test-classes -x 'META-INF/*' || [ $? -eq 11 ]; }
done
extra=$(IFS=:; echo "${pkgs[*]}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  -J $out/generated-sources/r -F $out/resources.ap_
