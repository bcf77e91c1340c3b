#!/bin/sh
# Called by the pom in generate-sources: unpacks the AARs that Maven copied, puts the classes of
# those in target/aar into target/classes and of the test libraries' in target/test-aar into
# target/test-classes, builds R and target/resources.ap_ with aapt from src/main/res
# and their res/, and writes Robolectric's test_config.properties.
set -e
cd "$(dirname "$0")/../.."
unpack() { # an AAR, and the folder that takes its classes
  dir=${1%.aar}
  rm -rf "$dir"; unzip -q "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ ! -f "$jar" ] || unzip -q -o "$jar" -d "$2"
  done
}
for aar in target/test-aar/*.aar; do unpack "$aar" target/test-classes; done
res=; pkgs=
for aar in target/aar/*.aar; do
  unpack "$aar" target/classes
  [ ! -d "$dir/res" ] || res="$res -S $dir/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
mkdir -p target/generated-sources/r target/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" \
  -J target/generated-sources/r -F target/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n' \
  "$PWD/target/resources.ap_" "$PWD/src/main/AndroidManifest.xml" solnono.autorotate.settings \
  > target/test-classes/com/android/tools/test_config.properties
