#!/usr/bin/env bash
# Called by the pom in target/: unpacks each AAR (its classes into target/classes), mends the
# aapt2-only syntax in its resources, then Debian's aapt makes every R class and the resources apk.
set -e
S=; P=
for a in aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || unzip -qo "$j" -d classes; done
  [ -d "$d/res" ] || continue
  S="$S -S $d/res"
  [ ! -s "$d/R.txt" ] || P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's/<id name="([^"]*)"/<item type="id" name="\1"/g' \
    -e 's/<attr format="[^"]*" (name="android:)/<attr \1/g' -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g' {} +
  find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
  --extra-packages "${P#:}" -F resources.ap_ 2>&1
