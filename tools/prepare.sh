#!/bin/bash
# Run by exec-maven-plugin in generate-sources (after dependency:copy-dependencies).
# 1) unpack every AAR; put its classes.jar (+ libs/*.jar) classes into target/classes (main) or target/test-classes (test-only)
# 2) aapt (v1, Debian) packages app res + library res into target/resources.ap_ and generates R.java for app + library packages
# 3) writes com/android/tools/test_config.properties for Robolectric (binary resources mode)
set -euo pipefail
B=$(pwd); T=$B/target
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
rm -rf "$T/aar" "$T/generated-sources/r" "$T/resources.ap_"; mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
mkdir -p "$B/src/main/assets"

unpack() { # $1 = dir of .aar files, $2 = classes destination
  [ -d "$1" ] || return 0
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    d=$T/aar/$(basename "$f" .aar)
    [ -d "$d" ] && continue          # test-scope copy also lists the main AARs: unpack each once
    mkdir -p "$d"; unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -e "$j" ]; then unzip -q -o "$j" -d "$2"; fi
    done
  done
  rm -f "$2/META-INF/MANIFEST.MF"
}
unpack "$T/aar-files/main" "$T/classes"
unpack "$T/aar-files/test" "$T/test-classes"

# aapt v1 (Android 10) does not know newer aapt2-only syntax in AAR values files: rewrite it
#   <id name="x"/>  ->  <item name="x" type="id"/>
find "$T"/aar/*/res -path '*/values*/*.xml' -print0 2>/dev/null | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g'
# drop uses of framework attributes newer than Debian's framework-res (API 29), e.g. android:lStar (API 31)
aapt dump resources "$FW" 2>/dev/null | grep -o 'android:attr/[A-Za-z_0-9]*' | sed 's#android:attr/##' | sort -u > "$T/fw-attrs.txt"
for a in $(grep -rhoE '(attr|item) name="android:[A-Za-z_0-9]+"' --include=*.xml "$T"/aar/*/res 2>/dev/null \
           | sed -E 's/.*android:([A-Za-z_0-9]+).*/\1/' | sort -u | comm -23 - "$T/fw-attrs.txt"); do
  echo "prepare.sh: dropping android:$a (unknown to framework-res.apk)"
  grep -rlE "name=\"android:$a\"" --include=*.xml "$T"/aar/*/res | xargs -r sed -i -E \
    -e "/<attr name=\"android:$a\"[^>]*\/>/d" \
    -e "/<item name=\"android:$a\"[^<]*<\/item>/d"
done

# library resources: every AAR with a non-empty res/ ; package name from its manifest
RES_ARGS=(); PKGS=()
for d in "$T"/aar/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES_ARGS+=(-S "$d/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ -f "$d/R.txt" ] && [ -s "$d/R.txt" ] && PKGS+=("$p")
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
# aapt v1 knows no foregroundServiceType newer than API 29 (specialUse): it packages a copy without it,
# while Robolectric reads the manifest itself
mkdir -p "$T/aapt-manifest"; sed 's/android:foregroundServiceType="specialUse"//' "$B/src/main/AndroidManifest.xml" > "$T/aapt-manifest/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$T/aapt-manifest/AndroidManifest.xml" -S "$B/src/main/res" "${RES_ARGS[@]}" -A "$B/src/main/assets" \
  -I "$FW" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$EXTRA" 2>&1 | grep -v '^\s*$' || true
[ -f "$T/resources.ap_" ] || { echo "aapt failed" >&2; exit 1; }
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_resources=$B/src/main/res
android_resource_apk=$T/resources.ap_
android_merged_assets=$B/src/main/assets
android_custom_package=com.galteBex.gxDisplay
P
echo "prepare.sh: $(ls "$T"/aar | wc -l) AARs unpacked, ${#PKGS[@]} R packages"
