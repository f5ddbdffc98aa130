#!/usr/bin/env bash
# Puts the classes of the AAR dependencies (copied by Maven to target/aars/<main|test>) on the class
# path and, for main, links the app's resources with those of the libraries into
# target/resources.ap_ with Debian's aapt, then compiles the generated R classes.
# Usage: android.sh main|test <framework-res.apk>
set -euo pipefail
kind=$1
framework=$2
cd "$(dirname "$0")/.."
classes=target/classes
[ "$kind" = test ] && classes=target/test-classes
out=target/aar/$kind
rm -rf "$out"
mkdir -p "$out" "$classes"
for aar in target/aars/"$kind"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$out/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
    done
done
[ "$kind" = main ] || exit 0

res_args=()
packages=()
for dir in "$out"/*/; do
    [ -d "$dir/res" ] || continue
    # aapt v1 knows API 29: drop the API 30+ folders, keep the lStar field that core reads, and
    # spell out aapt2's <id name=""/> shorthand.
    rm -rf "$dir"/res/*-v3?
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<attr name="android:lStar" */>#<attr name="android_lStar" format="float"/>#g' \
        -e 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g' {} +
    res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
gen=target/generated-sources/r
rm -rf "$gen"
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$framework" --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$gen" -F target/resources.ap_
javac -nowarn -encoding UTF-8 -d "$classes" $(find "$gen" -name '*.java')
