#!/usr/bin/env bash
# Unpacks the AARs in target/aar into target/classes and links their res, Capacitor's and the
# app's with Debian's aapt into R classes and the resource apk that Robolectric loads.
set -e
t=target; res=(-S src/main/res -S node_modules/@capacitor/android/capacitor/src/main/res)
mkdir -p $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
for aar in $t/aar/*.aar; do
  d=${aar%.aar}; rm -rf "$d"; unzip -qo "$aar" -d "$d"
  unzip -qo "$d/classes.jar" -d $t/classes
  if [ -d "$d/res" ]; then
    # aapt v1 knows neither <id name="x"/> nor the API 31 attribute android:lStar.
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
      -e 's#"android:lStar"#"android_lStar" format="float"#' {} +
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay --no-crunch -J $t/generated-sources/r -F $t/resources.apk \
  -M src/main/AndroidManifest.xml "${res[@]}" -A node_modules/@capacitor/android/capacitor/src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk --custom-package com.getcapacitor.android \
  --extra-packages androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.apk
P
