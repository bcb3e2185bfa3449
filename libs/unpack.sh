#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into $1 (target/): classes into one jar per use, and each library's res/,
# R.txt and package name for aapt (see app/aapt.sh).
set -euo pipefail
out=$1
rm -rf "$out/aar" "$out/merge" && mkdir -p "$out/aar"

# merge JAR DIR...: one jar of every classes.jar and plain jar found in the DIRs.
merge() {
    local jar=$1; shift
    rm -rf "$out/merge" && mkdir -p "$out/merge"
    for f in $(ls "$@"/*.aar "$@"/*.jar 2>/dev/null); do
        if [[ $f == *.aar ]]; then
            local name; name=$(basename "$f" .aar)
            mkdir -p "$out/aar/$name"
            (cd "$out/aar/$name" && unzip -qo "$f" classes.jar 'res/*' R.txt AndroidManifest.xml 2>/dev/null || true)
            [ -f "$out/aar/$name/classes.jar" ] && (cd "$out/merge" && unzip -qo "$out/aar/$name/classes.jar" -x 'META-INF/*')
        else
            (cd "$out/merge" && unzip -qo "$f" -x 'META-INF/*')
        fi
    done
    (cd "$out/merge" && jar cf "$out/$jar" .)
}

merge android-libs.jar "$out/runtime"
: > "$out/res-dirs.txt"
: > "$out/packages.txt"
for d in "$out"/aar/*/; do
    # Debian's aapt rejects <id name=".."/> (lifecycle, savedstate): those ids are declared in the app's values.
    if [ -d "$d/res" ] && ! grep -rqs '<id name=' "$d/res"; then echo "${d}res" >> "$out/res-dirs.txt"; fi
    if [ -s "$d/R.txt" ]; then sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" >> "$out/packages.txt"; fi
done
merge compile-only.jar "$out/compileonly"
merge test-libs.jar "$out/test"
