#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unpacks the AARs that
# copy-dependencies put in target/aars and target/test-aars, makes R and
# target/resources.ap_ with Debian's aapt, and puts the AARs' classes on the
# class paths (target/classes, target/test-classes).
set -euo pipefail
target="$1"
base="$(cd "$target/.." && pwd)"
framework=/usr/share/android-framework-res/framework-res.apk
res_args=() packages=()
unpack() { # aar, classes folder
  local dir="$target/aar-x/$(basename "$1" .aar)"
  rm -rf "$dir" && mkdir -p "$dir" "$2"
  (cd "$dir" && jar xf "$1")
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$j" ] && (cd "$2" && jar xf "$j")
  done
  rm -rf "$2/META-INF"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
}
for aar in "$target"/aars/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/test-aars/*.aar; do [ -f "$aar" ] && unpack "$aar" "$target/test-classes"; done
mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res_args[@]}" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
