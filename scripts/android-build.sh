#!/usr/bin/env bash
# Run by Maven in generate-sources: takes each AAR's classes into target/classes, fixes the AAR
# resources Debian's aapt can't read, and makes R and the resources apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/aar" "$T/generated-sources/r"
packages=()
res_args=()
for aar in "$T"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$T/aar/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        (cd "$dir" && jar xf "../../aars/$name.aar")
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && (cd "$T/classes" && jar xf "../../$jar")
        done
        for values in "$dir"/res/values*/values*.xml; do
            [ -f "$values" ] || continue
            sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
                -e 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|g' "$values"
        done
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        [ -n "$pkg" ] && packages+=("$pkg")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --custom-package com.garrorel.animeradio.base \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    --extra-packages "$extra" -I "$FRAMEWORK" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
