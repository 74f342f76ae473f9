#!/bin/bash
# Android build steps that Maven has no plugin for here, run by exec-maven-plugin in
# generate-sources: unpacks the AARs' classes, makes R and the resource APK with Debian's aapt,
# builds the native library YLApp and writes Robolectric's test_config.properties.
# Arguments: the project folder and the JDK's home.
set -euo pipefail
base=$1
jdk=$2
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/classes" "$target/aar-test-classes" "$target/aar-res" "$target/generated-sources/r" \
    "$target/native" "$target/test-classes/com/android/tools"

# The app's AARs go into target/classes; those only the tests need into aar-test-classes.
res_args=()
packages=()
for aar in "$target"/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    if [ -e "$target/aar/main/$name.aar" ]; then
        out=$target/classes
        if unzip -l "$aar" 'res/*' >/dev/null 2>&1; then
            rm -rf "$target/aar-res/$name"
            unzip -q -o "$aar" 'res/*' -d "$target/aar-res/$name"
            res_args+=(-S "$target/aar-res/$name/res")
        fi
        if [ -n "$(unzip -p "$aar" R.txt 2>/dev/null)" ]; then
            packages+=("$(unzip -p "$aar" AndroidManifest.xml | sed -n 's/.*package="\([^"]*\)".*/\1/p' | head -1)")
        fi
    else
        out=$target/aar-test-classes
    fi
    unzip -p "$aar" classes.jar > "$target/aar-classes.jar"
    # exit code 11: a classes.jar with nothing but META-INF (support-v4 is only a bundle)
    unzip -q -o "$target/aar-classes.jar" -x 'META-INF/*' -d "$out" 2>/dev/null || [ $? -eq 11 ]
done
rm -f "$target/aar-classes.jar"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -0 wav \
    -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    -S "$base/src/main/res" "${res_args[@]}" --extra-packages "$extra"

gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" \
    "$base/src/main/jni/ylapp.c" -lcrypto -o "$target/native/libYLApp.so"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.yl.ylapp
PROPS
