#!/bin/sh
# Android steps of the Maven build (generate-sources): puts the AARs' classes where javac and surefire
# find them, and makes R (ru.soltetix.gps_iot.R and the libraries' R classes) and the resource APK with aapt2.
set -e
T=$1
B=$(cd "$(dirname "$0")/.." && pwd)
FW=/usr/share/android-framework-res/framework-res.apk
W=$T/android
mkdir -p "$W/aar" "$W/flat" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
LIBS=""
PKGS=""
for kind in main test; do
  out=$T/classes; [ $kind = test ] && out=$T/test-classes
  for a in "$T"/aars/$kind/*.aar; do
    [ -f "$a" ] || continue
    [ $kind = test ] && [ -f "$T/aars/main/$(basename "$a")" ] && continue
    n=$(basename "$a" .aar); d=$W/aar/$n
    if [ ! -d "$d" ]; then
      mkdir -p "$d" && unzip -qo "$a" -d "$d"
    fi
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$out"
    done
    [ $kind = test ] && continue
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      [ -f "$W/flat/$n.zip" ] || aapt2 compile --dir "$d/res" -o "$W/flat/$n.zip"
      LIBS="$LIBS -R $W/flat/$n.zip"
    fi
    if [ -s "$d/R.txt" ]; then
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      PKGS="$PKGS:$p"
    fi
  done
done
rm -f "$W/flat/app.zip"
aapt2 compile --dir "$B/src/main/res" -o "$W/flat/app.zip"
rm -rf "$T/generated-sources/r" && mkdir -p "$T/generated-sources/r"
ASSETS=""
[ -d "$B/src/main/assets" ] && ASSETS="-A $B/src/main/assets"
aapt2 link -o "$W/resources.ap_" -I "$FW" --manifest "$B/src/main/AndroidManifest.xml" $ASSETS \
  --auto-add-overlay $LIBS -R "$W/flat/app.zip" --java "$T/generated-sources/r" \
  ${PKGS:+--extra-packages ${PKGS#:}}
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$W/resources.ap_
android_custom_package=ru.soltetix.gps_iot
P
