#!/usr/bin/env bash
# Run by Maven (generate-sources). Maven puts no AAR on a class path and runs no Android tooling, so
# this unpacks each AAR's classes into target/classes, packs the app's, Capacitor's and the AARs'
# resources and assets into one resource APK with Debian's aapt, makes their R classes, and tells
# Robolectric where the APK and manifest are.
set -euo pipefail
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
gen=$t/generated-sources/android
rm -rf $t/aar $gen $t/assets
mkdir -p $t/aar $gen $t/assets $t/classes $t/test-classes/com/android/tools

res=()
packages=com.getcapacitor.android
for aar in $t/aars/*.aar; do
  dir=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d $t/classes
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes; done
  if [ -d "$dir/res" ]; then
    # aapt 1 knows neither the framework's lStar (newer than its framework-res) nor <id name="x"/>
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' \
      -e 's|android:lStar|android_lStar|g' \
      -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' {} +
    res+=(-S "$dir/res")
    packages+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  fi
done

cp -r $cap/assets/. src/main/assets/. $t/assets/
aapt package -f -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -S $cap/res "${res[@]}" -A $t/assets \
  --auto-add-overlay --non-constant-id --extra-packages "$packages" \
  -m -J $gen -F $t/resources.apk
# the app's R.java is committed
rm $gen/com/sytenia/campfire/R.java
cp $t/proto/com/sytenia/campfire/GeofenceStore.java $gen/com/sytenia/campfire/

cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.apk
android_custom_package=com.sytenia.campfire
EOF
