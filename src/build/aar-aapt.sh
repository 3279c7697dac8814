#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (classes onto the class path, res and manifest for aapt),
# then makes R and the resources APK with Debian's aapt.  Usage: aar-aapt.sh <target dir> <framework-res.apk>
set -e
out=$1; aars=$out/aars
mkdir -p "$out/classes" "$out/test-classes" "$out/generated-sources/r"
unpack() {
  for a in "$aars"/$1/*/*.aar; do
    [ -f "$a" ] || continue
    d=${a%.aar}.x; rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$2" -x 'META-INF/*' >/dev/null; fi
    done
  done
}
unpack main "$out/classes"; unpack test "$out/test-classes"
res=(); pkgs=''
for d in "$aars"/main/*/*.x; do
  [ -d "$d/res" ] || continue
  # aapt v1 rejects <id name="x"/> in values; it reads <item type="id" name="x"/>.
  find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)" ?/>#<item type="id" name="\1"/>#g' {} +
  res+=(-S "$d/res")
  pkgs="$pkgs:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"
done
aapt package -f -m --auto-add-overlay --min-sdk-version 21 -M src/main/AndroidManifest.xml -I "$2" \
  -S src/main/res "${res[@]}" --extra-packages "${pkgs#:}" -J "$out/generated-sources/r" -F "$out/resources.ap_"
