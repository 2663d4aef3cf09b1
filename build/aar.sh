#!/usr/bin/env bash
# Puts each unpacked AAR's classes on the class path (target/classes) and builds the app's
# resources with Debian's aapt: resources.ap_ for Robolectric, R classes of the libraries.
set -euo pipefail
cd "$(dirname "$0")/.."
out=${1:-target}
mkdir -p $out/classes $out/generated-sources/r
res_args=() packages=()
for file in $out/aars/*.aar; do
  aar=${file%.aar}/
  [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d $out/classes -x 'META-INF/*' 2>/dev/null || [ $? = 11 ]; fi
  done
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res_args+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
python3 build/public.py $out/public-res src/main/res $(for a in "${res_args[@]}"; do [ "$a" != -S ] && echo "$a"; done)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S $out/public-res -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  ${extra:+--extra-packages "$extra"} \
  -J $out/generated-sources/r -F $out/resources.ap_
# The app's own R is the first commit's R.java, compiled as it is.
rm -f $out/generated-sources/r/de/valdario/viewneo/player/R.java
