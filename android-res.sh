#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unpacks the AARs that maven-dependency-plugin
# copied to <target>/aar, puts their classes on the class path and makes R and the resource apk
# with Debian's aapt.
set -euo pipefail
T=$1
rm -rf "$T/aar-x"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
res=()
pkgs=com.rentetec.rentetec
for aar in "$T"/aar/*.aar; do
  d="$T/aar-x/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$d"
  case $(basename "$aar") in androidx.test.*) out="$T/test-classes" ;; *) out="$T/classes" ;; esac
  if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d "$out" -x 'META-INF/*'; fi
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    res+=(-S "$d/res")
    pkgs+=":$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets \
  -S src/main/res "${res[@]}" --extra-packages "$pkgs" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
