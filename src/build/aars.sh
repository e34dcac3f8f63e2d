#!/bin/bash
# Run by maven-antrun-plugin in generate-sources: Maven puts no AAR on a class path, so this unpacks
# each AAR's classes into target/classes (the test AARs' into target/test-classes), makes R with
# Debian's aapt from the app's res and the AARs' res, and tells Robolectric where the result is.
# Arguments: the main AARs and the test AARs, each a ':'-separated list of paths.
set -euo pipefail
cd "$(dirname "$0")/../.."
top=$PWD
out=target/aar
rm -rf "$out" target/generated-sources/r
mkdir -p "$out" target/classes target/test-classes target/generated-sources/r
res=()
pkgs=()

unpack() {
    local aar=$1 classes=$2 dir
    dir=$out/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"); fi
}

IFS=: read -ra main_aars <<< "$1"
IFS=: read -ra test_aars <<< "${2:-}"
for aar in "${main_aars[@]}"; do unpack "$aar" target/classes; done
for aar in "${test_aars[@]}"; do unpack "$aar" target/test-classes; done

aapt package -f -m --auto-add-overlay --no-version-vectors --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r -F target/resources.ap_ \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$top/target/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
PROPS
