#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the unpacked AARs' classes on the class path,
# makes R and the resource apk with Debian's aapt, writes Robolectric's test_config.properties and
# compiles the pc() stand-in library. Usage: build-android.sh <target dir> <java home>
set -euo pipefail
target=$1
java_home=$2
root=$(cd "$(dirname "$0")" && pwd)

mkdir -p "$target/classes" "$target/generated-sources/r" "$target/res" "$target/native" \
    "$target/test-classes/com/android/tools"

packages=com.lorvoro.bytebrewlibrary
res_args=()
for file in "$target"/aar/*.aar; do
    name=$(basename "$file" .aar)
    aar=$target/aar/$name
    rm -rf "$aar" && unzip -q -o "$file" -d "$aar"
    [ -f "$aar/classes.jar" ] && unzip -q -o "$aar/classes.jar" -d "$target/classes"
    if [ -d "$aar/res" ]; then
        # aapt rejects <id name="x"/> and the android:lStar attribute that its framework-res lacks.
        rm -rf "$target/res/$name" && cp -r "$aar/res" "$target/res/$name"
        find "$target/res/$name" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"/d' {} +
        res_args+=(-S "$target/res/$name")
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)"
    fi
done

aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" \
    "${res_args[@]}" -A "$root/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
    -F "$target/resources.ap_" -J "$target/generated-sources/r" --extra-packages "$packages"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.zalvolin.revolution
EOF

gcc -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$target/native/libpc.so" "$root/stubs/pc/pc.c"
