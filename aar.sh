#!/usr/bin/env bash
# Build step run by the pom (generate-sources): unpacks the AARs that maven-dependency-plugin copied into
# target/aar, puts their classes in target/classes, and has Debian's aapt make the R classes (target/r) and
# the resource apk (target/wallpage.apk) from src/main/res and every AAR's res.
set -e
mkdir -p target/classes target/r
res=""
pkgs=""
for a in target/aar/*.aar; do
  d=target/aar/$(basename "$a" .aar)
  rm -rf "$d" && mkdir -p "$d"
  (cd "$d" && jar xf "../$(basename "$a")")
  if [ -f "$d/classes.jar" ]; then (cd target/classes && jar xf "../../$d/classes.jar"); fi
  if [ -d "$d/res" ]; then res="$res -S $d/res"; fi
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J target/r -F target/wallpage.apk \
  --extra-packages "${pkgs#:}"
