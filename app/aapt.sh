#!/usr/bin/env bash
# Runs Debian's aapt over the app's manifest and res/ and the libraries' res/ (unpacked by libs/unpack.sh into $1):
# $2/resources.ap_ for Robolectric, and R classes for the libraries. The app keeps its own R.java from src/.
set -euo pipefail
libs=$1 out=$2 src=$(cd .. && pwd)/src/main
gen="$out/generated-sources/aapt"
rm -rf "$gen" && mkdir -p "$gen"
args=()
while read -r d; do args+=(-S "$d"); done < "$libs/res-dirs.txt"
# The first commit ships androidx.lifecycle.viewmodel.savedstate.R; the main R goes to androidx.appcompat.
extra=$(grep -vx -e androidx.appcompat -e androidx.lifecycle.viewmodel.savedstate "$libs/packages.txt" | sort -u | paste -sd: -)
aapt package -f -m -M "$src/AndroidManifest.xml" -S "$src/res" "${args[@]}" --auto-add-overlay \
    -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_" -J "$gen" \
    --custom-package androidx.appcompat --extra-packages "$extra"
cp "$src/AndroidManifest.xml" "$out/AndroidManifest.xml"
