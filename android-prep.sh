#!/bin/sh
# Run by Maven in generate-sources (cwd = project dir, $1 = target dir) after maven-dependency-plugin
# has copied every AAR dependency to $1/aar/<scope>/. Maven puts no AAR on a class path, so:
#  1. each AAR's classes.jar is unpacked into target/classes (test-scope AARs: target/test-classes);
#  2. aapt writes R.java for the app and for every library package (library code reads its own
#     R.styleable/R.dimen...) into target/generated-sources/r, plus the binary resource apk
#     target/resources.ap_ that Robolectric loads (src/test/resources/com/android/tools/test_config.properties).
set -e
out=$1 res= pkgs= assets=
for aar in "$out"/aar/*/*.aar; do
  dir=${aar%.aar}
  unzip -qo "$aar" -d "$dir"
  case $aar in
    "$out"/aar/test/*) unzip -qo "$dir/classes.jar" -d "$out/test-classes" ;;
    *) unzip -qo "$dir/classes.jar" -d "$out/classes"
       if [ -d "$dir/res" ]; then res="$res -S $dir/res"; fi
       pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)" ;;
  esac
done
if [ -d src/main/assets ]; then assets="-A src/main/assets"; fi
mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res $assets \
  ${pkgs:+--extra-packages "${pkgs#:}"} -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"
