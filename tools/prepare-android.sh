#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AAR dependencies onto the class paths,
# packs the expansion zip and the assets, makes R and the resources package with Debian's aapt,
# and builds the native stand-in library. Usage: prepare-android.sh <target dir>
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target=${1:-$root/target}
aars=$target/aar
mkdir -p "$aars" "$target/classes" "$target/test-aar-classes" "$target/generated-sources/r" "$target/native"

unpack() { # aar file, classes dir
	local name dir
	name=$(basename "$1" .aar)
	dir=$aars/$name
	if [ ! -f "$dir/.done" ]; then
		rm -rf "$dir"; mkdir -p "$dir"
		unzip -qo "$1" -d "$dir"
		touch "$dir/.done"
	fi
	[ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2" -x 'META-INF/*'
	for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'; done
	return 0
}
for aar in "$target"/aar-files/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aar-files/test/*.aar; do
	[ -f "$target/aar-files/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-aar-classes"
done

# assets: the APK's own assets plus the expansion zip built from src/main/obb
rm -rf "$target/assets"; mkdir -p "$target/assets"
[ -d "$root/src/main/assets" ] && cp -r "$root/src/main/assets/." "$target/assets/"
if [ -d "$root/src/main/obb" ]; then
	python3 - "$root/src/main/obb" "$target/assets/main.obb" <<'PY'
import os, sys, zipfile
src, out = sys.argv[1], sys.argv[2]
with zipfile.ZipFile(out, "w", zipfile.ZIP_STORED) as z:
	for d, _, files in sorted(os.walk(src)):
		for f in sorted(files):
			p = os.path.join(d, f)
			z.write(p, os.path.relpath(p, src))
PY
fi

# resources: R for the app and every AAR that has resources
res_args=(); pkgs=()
for dir in "$aars"/*/; do
	[ -f "$dir/main.obb" ] && continue
	if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
		res_args+=(-S "$dir/res")
		pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
	fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -0 mp3 -0 obb -0 wav \
	-M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
	-A "$target/assets" -I /usr/share/android-framework-res/framework-res.apk \
	-J "$target/generated-sources/r" -F "$target/resources.ap_" \
	--custom-package com.norvelin.skysafari ${extra:+--extra-packages "$extra"}
# the app's Manifest class is in the sources already
rm -f "$target/generated-sources/r/com/norvelin/skysafari/Manifest.java"

# the native plate-solving stand-in
if [ -f "$root/stubs/native/skybox.c" ]; then
	jhome=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
	gcc -shared -fPIC -O2 -I"$jhome/include" -I"$jhome/include/linux" \
		"$root/stubs/native/skybox.c" -o "$target/native/libskybox.so"
fi
