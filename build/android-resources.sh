#!/usr/bin/env bash
# Unpacks the AARs (Maven puts none on a class path) and makes R and the resource APK with Debian's aapt.
# Called by maven-antrun-plugin: $1 = target dir, $2 = the main AARs, $3 = the test AARs (space-separated paths).
set -euo pipefail
target=$1; main_aars=$2; test_aars=$3
cd "$(dirname "$0")/.."
mkdir -p "$target/aars" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

unpack() { # $1 = AARs, $2 = where their classes go
    for aar in $1; do
        dir="$target/aars/$(basename "$aar" .aar)"
        if [ ! -d "$dir" ]; then unzip -q -o "$aar" -d "$dir"; fi
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2" -x 'META-INF/*'; fi
        done
    done
}
unpack "$main_aars" "$target/classes"
unpack "$test_aars" "$target/test-classes"

res=(-S src/main/res); assets=(-A src/main/assets); packages=com.mitavio.ydentity_authenticator2.library
for aar in $main_aars; do
    dir="$target/aars/$(basename "$aar" .aar)"
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    if [ -d "$dir/assets" ]; then assets+=(-A "$dir/assets"); fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    if [ -n "$pkg" ]; then packages="$packages:$pkg"; fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${assets[@]}" "${res[@]}" \
    --extra-packages "$packages" -J "$target/generated-sources/r" -F "$target/resources.ap_"
