#!/usr/bin/env bash
# Maven's generate-sources step: unpacks the AARs, puts their classes on the class path,
# makes R with Debian's aapt and writes the resource package that Robolectric reads.
set -euo pipefail
FRAMEWORK="$1"
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
RES=() PKGS=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aars/$name
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    dest=$T/classes
    [ "$name" = monitor ] && dest=$T/test-classes
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$dest" -x 'META-INF/*'
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    RES+=(-S "$dir/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${PKGS[*]}")
rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
if ! aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
    -I "$FRAMEWORK" -J $T/generated-sources/r --extra-packages "$extra" -F $T/atools.ap_ > $T/aapt.log 2>&1; then
  grep -iv 'warning' $T/aapt.log >&2; echo "aapt failed" >&2; exit 1
fi
printf 'android_resource_apk=%s\nandroid_custom_package=scd.atools\n' "$PWD/$T/atools.ap_" \
  > $T/test-classes/com/android/tools/test_config.properties
