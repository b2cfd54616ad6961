#!/usr/bin/env bash
# Unpacks the AARs that copy-dependencies put in target/aar (and target/aar-test), puts their classes
# on the class paths, and makes R and the resource table with Debian's aapt (see README).
set -euo pipefail
t=target
rm -rf $t/aar-x
mkdir -p $t/aar-x $t/classes $t/test-classes $t/generated-sources/r
res=()
pkgs=()
for aar in $t/aar/*.aar $t/aar-test/*.aar; do
  [ -f "$aar" ] || continue
  n=$(basename "$aar" .aar)
  d=$t/aar-x/$n
  unzip -qo "$aar" -d "$d"
  out=$t/classes
  [[ $aar == $t/aar-test/* ]] && out=$t/test-classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$out"
  done
  [[ $aar == $t/aar-test/* ]] && continue
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  # androidx resources clash with the support library's: their R classes are made, their res is left out
  if [[ $n != androidx.* && -d $d/res ]]; then res+=(-S "$d/res"); fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$extra" \
  -S src/main/res "${res[@]}"
