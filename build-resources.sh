#!/bin/bash
# Unpacks the AARs' classes onto the class path; links all resources into target/resources.ap_ and R classes.
set -e
cd target
cap=../node_modules/@capacitor/android/capacitor/src/main
res=() packages=
for aar in aar/*.aar; do
  dir=${aar%.aar}
  unzip -qo "$aar" -d "$dir"
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d classes
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
  [ ! -d "$dir/res" ] || res+=(-S "$dir/res")
done
# aapt 1 does not read the short form <id name="x"/>.
find aar -path '*/res/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
mkdir -p generated-sources/r
aapt package -f --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res -S $cap/res "${res[@]}" \
  -A ../src/main/assets -A $cap/assets -I /usr/share/android-framework-res/framework-res.apk \
  -F resources.ap_ -m -J generated-sources/r --custom-package com.getcapacitor.android --extra-packages "${packages#:}"
