#!/usr/bin/env bash
# Unpacks the support library AARs that Maven copied to target/aar-files: their classes go to
# target/classes (javac and surefire read that folder), and aapt makes R for the app and for each
# library package from src/main/res, the libraries' res and src/main/assets.
set -euo pipefail
out=target
mkdir -p "$out/classes" "$out/aar" "$out/generated-sources/r"
res_args=()
packages=()
for aar in "$out"/aar-files/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$out/aar/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        (cd "$dir" && jar xf "../../aar-files/$name.aar")
        if [ -f "$dir/classes.jar" ]; then
            (cd "$out/classes" && jar xf "../aar/$name/classes.jar")
        fi
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
rm -rf "$out/classes/META-INF"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$out/generated-sources/r" -F "$out/resources.ap_" --extra-packages "$extra"
