#!/bin/bash
# Puts the classes of the AARs that Maven copied to target/aar on the class path (target/classes),
# then links the app's, Capacitor's and the AARs' resources with aapt into target/resources.ap_,
# writing the R classes of Capacitor and of each AAR package.
set -e
cd target
cap=../node_modules/@capacitor/android/capacitor/src/main
res=() packages=com.getcapacitor.android
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
  [[ ":$packages:" == *":$package:"* ]] || packages+=":$package"
  if [ -d "$dir/res" ]; then
    # aapt 1 does not read the short form <id name="x"/>.
    find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
  fi
done
mkdir -p generated-sources/r
aapt package -f --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res -S $cap/res "${res[@]}" \
  -A ../src/main/assets -A $cap/assets -I /usr/share/android-framework-res/framework-res.apk \
  -F resources.ap_ -m -J generated-sources/r --custom-package com.getcapacitor.android --extra-packages "${packages#*:}"
