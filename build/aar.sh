#!/usr/bin/env bash
# Run by Maven (generate-sources) from the project folder, after copy-dependencies has put the
# AARs in target/aar. Maven puts no AAR on a class path, so this unpacks their classes, compiles
# the app's resources with appcompat's into R.java and an .ap_ for Robolectric, and builds the
# WebP JNI stand-in (stubs/webp) into target/native.
set -euo pipefail
T=target
mkdir -p $T/classes $T/generated-sources/aapt $T/native
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  # androidx.test (Robolectric's own AARs) goes on the test class path only
  case "$name" in monitor-*|espresso-*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
done
appcompat=$(ls -d $T/aar/appcompat-v7-*/)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -S src/main/res -S "$appcompat/res" \
  --extra-packages android.support.v7.appcompat \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/aapt -F $T/resources.ap_
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.fenneza.app
EOF
JH=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" stubs/webp/webpbackport.c \
  -lwebp -o $T/native/libwebpbackport.so
