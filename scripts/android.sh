#!/usr/bin/env bash
# Puts the AndroidX AARs on the class path (Maven puts none there) and makes R and the resource
# APK with aapt. Called by Maven: `android.sh main` before compiling, `android.sh test` before
# compiling the tests.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
if [ "$1" = test ]; then
  mkdir -p $T/test-classes
  for aar in $T/aars/test/*.aar; do
    unzip -o -q -p "$aar" classes.jar > $T/tmp.jar && unzip -o -q $T/tmp.jar -d $T/test-classes
  done
  exit 0
fi
rm -rf $T/aar-res $T/generated-sources/r
mkdir -p $T/classes $T/aar-res $T/generated-sources/r $T/test-classes/com/android/tools
res=(-S src/main/res)
pkgs=()
for aar in $T/aars/main/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-res/$name
  mkdir -p "$dir"
  unzip -o -q "$aar" -d "$dir"
  unzip -o -q "$dir/classes.jar" -d $T/classes
  for lib in "$dir"/libs/*.jar; do [ -f "$lib" ] && unzip -o -q "$lib" -d $T/classes; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 knows neither the <id name="x"/> shorthand nor API 31's android:lStar.
    find "$dir/res" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' -e '/android:lStar/d' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -J $T/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/resources.ap_
# The app's own R.java is checked in with the ids that public.xml pins.
rm -f $T/generated-sources/r/corp/bagshitter/balance/R.java
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=corp.bagshitter.balance
PROPS
