#!/usr/bin/env bash
# Build step called by pom.xml: unpacks the support-library AARs (Maven puts no AAR on a class
# path) into one class jar, makes R.java and the resource apk with aapt, and tells Robolectric
# where they are.
set -euo pipefail
target=$1
aars=$target/aar
rm -rf "$aars/unpacked" "$aars/classes" "$target/generated-sources/r"
mkdir -p "$aars/unpacked" "$aars/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res=() packages=()
for aar in "$aars"/files/*.aar; do
    dir=$aars/unpacked/$(basename "$aar" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    if [ -f "$dir/classes.jar" ]; then (cd "$aars/classes" && jar xf "$dir/classes.jar"); fi
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
rm -rf "$aars/classes/META-INF"
jar cf "$aars/aar-classes.jar" -C "$aars/classes" .
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.velvario.zipandunzipfiles
PROPS
