#!/usr/bin/env bash
# Android resource + AAR step for the Maven build (run by exec-maven-plugin in generate-sources).
#  1. unpacks the AARs that maven-dependency-plugin copied to target/aar-files/{main,all}
#  2. puts their classes.jar (+ libs/*.jar) on the class path: main -> target/classes, test-only -> target/test-classes
#  3. copies every AAR's res/ (patched for aapt v1) and runs Debian's aapt v1 once over app res + library res,
#     with --extra-packages so that every library package gets its R class (same ids as the app's R)
#  4. compiles the R classes into target/classes and writes com/android/tools/test_config.properties for Robolectric
set -euo pipefail
B=$(cd "${1:-.}" && pwd); T=$B/target
APP_PKG=${APP_PKG:-com.welvono.companion}
MANIFEST=$B/src/main/AndroidManifest.xml
FW=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
command -v "$AAPT" >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install -y android-framework-res" >&2; exit 1; }
mkdir -p "$T/aar/main" "$T/aar/test" "$T/aar-res" "$T/classes" "$T/test-classes" "$T/generated-sources/r"

unpack() { # $1=aar $2=dir $3=classes dir
  local d=$2/$(basename "$1" .aar)
  if [ ! -f "$d/.stamp" ] || [ "$1" -nt "$d/.stamp" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$1" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && { unzip -qq -o "$j" -d "$3" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*' 2>/dev/null || [ $? -eq 11 ]; }
    done
    touch "$d/.stamp"; echo changed > "$T/aar/.changed"
  fi
}
for f in "$T"/aar-files/main/*.aar; do unpack "$f" "$T/aar/main" "$T/classes"; done
for f in "$T"/aar-files/all/*.aar; do
  [ -f "$T/aar-files/main/$(basename "$f")" ] || unpack "$f" "$T/aar/test" "$T/test-classes"
done

# Library resources: copy + patch what aapt v1 (framework API 29) cannot read
RES_ARGS=(); PKGS=()
for d in "$T"/aar/main/* "$T"/aar/test/*; do
  n=$(basename "$d")
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2 || true)
  [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] && [ -s "$d/R.txt" ] && PKGS+=("$pkg")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    r=$T/aar-res/$n
    if [ ! -f "$r.stamp" ] || [ "$d/.stamp" -nt "$r.stamp" ]; then
      rm -rf "$r"; mkdir -p "$r"; cp -r "$d/res/." "$r/"
      # android:lStar (API 31) is unknown to the API-29 framework-res.apk that aapt v1 links against
      grep -rlZ 'lStar' "$r" 2>/dev/null | xargs -0 -r sed -i -e 's/<attr name="android:lStar"\/>//g' -e 's/ android:lStar="[^"]*"//g' || true
      # aapt v1 knows <item type="id" name=".."/> but not aapt2's short form <id name=".."/>
      grep -rlZ '<id name=' "$r" 2>/dev/null | xargs -0 -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' || true
      touch "$r.stamp"
    fi
    RES_ARGS+=(-S "$r")
  fi
done
PKGS_UNIQ=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)

AP=$T/app-resources.ap_
if [ ! -f "$AP" ] || [ -f "$T/aar/.changed" ] || [ -n "$(find "$B/src/main/res" "$MANIFEST" "$0" -newer "$AP" | head -1)" ]; then
  rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
  "$AAPT" package -f -m --auto-add-overlay --no-crunch --min-sdk-version 26 --target-sdk-version 35 \
     -M "$MANIFEST" -I "$FW" -S "$B/src/main/res" "${RES_ARGS[@]}" \
     --extra-packages "$PKGS_UNIQ" -J "$T/generated-sources/r" -F "$AP"
  javac -nowarn -encoding UTF-8 --release 8 -d "$T/classes" $(find "$T/generated-sources/r" -name R.java) 2>&1 | grep -v -E '^warning|^1 warning|bootstrap' || true
  rm -f "$T/aar/.changed"
fi

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$AP
android_custom_package=$APP_PKG
PROPS
