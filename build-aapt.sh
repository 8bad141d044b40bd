#!/usr/bin/env bash
# Run by Maven in generate-sources (see pom.xml): JPush's Android client from npm, every AAR's
# classes into target/classes, and aapt's R classes and resource apk.
set -euo pipefail
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
mkdir -p "$NPM_DIR" "$CLASSES_DIR" "$R_DIR"
cd "$NPM_DIR"
for p in jpush-react-native@3.1.1 jcore-react-native@2.2.3; do
  [ -d "${p%@*}" ] || { npm pack --silent "$p" >/dev/null; mkdir "${p%@*}"; tar xzf "${p%@*}"-*.tgz -C "${p%@*}"; }
  for j in "${p%@*}"/package/android/libs/*.jar; do unzip -qo "$j" -d "$CLASSES_DIR"; done
done
cd "$AAR_DIR"
for f in *.aar; do
  d="${f%.aar}"; rm -rf "$d"; unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$CLASSES_DIR"; done
done
# aapt 1 does not know the <id name=".."/> shorthand that newer AARs use
find . -path '*/res/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' {} +
# and a few forms that it refuses in constraintlayout and pictureselector
sed -i -E 's|<attr format="[^"]*" (name="android:translation[XYZ]")|<attr \1|' androidx.constraintlayout.constraintlayout/res/values/values.xml
find io.github.lucksiege.*/res/layout* -name '*.xml' -exec sed -i 's|"@id/|"@+id/|g' {} +
S=$(for d in */res; do printf ' -S %s' "$AAR_DIR/$d"; done)
PKGS=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' */AndroidManifest.xml | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay \
  -M "$BASEDIR/src/main/AndroidManifest.xml" \
  -S "$BASEDIR/src/main/res" $S \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$R_DIR" --extra-packages "$PKGS" \
  -F "$APK"
