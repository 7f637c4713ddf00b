#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin copy-dependencies
# put every AAR (transitive too) in target/aar/<scope>/.
# 1) unzips each AAR; its classes.jar goes onto the class path (target/classes; test scope:
#    target/test-classes);
# 2) aapt: R.java for the app and for every AAR package that has an R.txt, plus the resource APK;
# 3) writes com/android/tools/test_config.properties for Robolectric's binary resources.
set -euo pipefail
cd "$(dirname "$0")"
B=$PWD T=$PWD/target PKG=com.cysavik.core
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res=(-S src/main/res) extra=()
for aar in "$T"/aar/*/*.aar; do
  d=${aar%.aar} scope=$(basename "$(dirname "$aar")")
  rm -rf "$d" && mkdir -p "$d" && (cd "$d" && jar xf "$aar")
  dest=$T/classes; if [ "$scope" = test ]; then dest=$T/test-classes; fi
  if [ -f "$d/classes.jar" ]; then (cd "$dest" && jar xf "$d/classes.jar"); fi
  if [ "$scope" = test ]; then continue; fi
  if [ -d "$d/res" ]; then
    # aapt (v1) rejects aapt2's short form <id name="x"/>: rewrite it as <item type="id" .../>
    sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$d"/res/values*/*.xml
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    extra+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
rm -f "$T/classes/META-INF/MANIFEST.MF" "$T/test-classes/META-INF/MANIFEST.MF"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I "$FW" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${extra[*]}")"
# copy-dependencies re-copies the current AARs each build: drop these so a changed version leaves
# no stale .aar behind (the unzipped folders stay for inspection; only *.aar is read above)
rm -f "$T"/aar/*/*.aar
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$PKG
PROPS
