#!/usr/bin/env bash
# Android resource step of the Maven build (generate-sources): unpacks the resolved AARs (their classes
# onto the class path, their res for aapt), then runs Debian's aapt once over the app's manifest, res and
# assets with every library's res. Makes target/generated-sources/r (R for the app and each library package)
# and target/resources.ap_ (the resource package Robolectric loads).
# Usage: resources.sh <app package> <framework-res.apk>
set -euo pipefail
pkg=$1 framework=$2
cd "$(dirname "$0")/.."
t=target
list() { [ -f "$1" ] && tr ':' '\n' < "$1" | grep -v '^$' || true; }
bash tools/npm-aars.sh
main_aars="$(list $t/aar-main.txt) $(ls $t/npm/aars/*.aar)"
test_aars=$(list $t/aar-test.txt)
stamp=$t/aar-set.txt
set_now=$(printf '%s\n' $main_aars $test_aars)

# A changed AAR set (a version bump) starts the unpacked classes afresh.
if [ ! -f $stamp ] || [ "$(cat $stamp)" != "$set_now" ]; then
  rm -rf $t/aar $t/classes $t/test-classes $t/resources.ap_
  mkdir -p $t/aar $t/classes $t/test-classes
  unpack() { # aar, classes dir
    local name dir
    name=$(basename "$1" .aar)
    dir=$t/aar/$name
    mkdir -p "$dir"
    unzip -qo "$1" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2" -x 'META-INF/*'
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*'; done
    # aapt2-only constructs that aapt1 rejects, rewritten in target/ only
    if [ -d "$dir/res" ]; then
      find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<id name="([^"]*)"[[:space:]]*>[[:space:]]*</id>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*"[[:space:]]+(name="android:[^"]*")#<attr \1#g' {} +
    fi
    return 0
  }
  for a in $main_aars; do unpack "$a" $t/classes; done
  for a in $test_aars; do unpack "$a" $t/test-classes; done
  # forward @id references (aapt1 wants ids declared before use)
  mkdir -p $t/aapt1-ids/values
  { echo '<resources>'
    grep -rhoE '@id/[A-Za-z0-9_]+' $t/aar/*/res 2>/dev/null | sort -u | sed -E 's#@id/(.*)#  <item type="id" name="\1"/>#'
    echo '</resources>'; } > $t/aapt1-ids/values/aapt1-ids.xml
  printf '%s\n' "$set_now" > $stamp
fi

# aapt runs again only when the manifest, res or assets changed.
out=$t/resources.ap_
files=$(find src/main/res src/main/assets -type f 2>/dev/null | sort)
if [ -f $out ] && [ "$files" = "$(cat $t/res-files.txt 2>/dev/null)" ] && \
   [ -z "$(find src/main/AndroidManifest.xml src/main/res src/main/assets -newer $out 2>/dev/null | head -1)" ]; then
  exit 0
fi
printf '%s\n' "$files" > $t/res-files.txt
res=(-S src/main/res)
extra=()
for a in $main_aars; do
  dir=$t/aar/$(basename "$a" .aar)
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && extra+=("$p")
done
res+=(-S $t/aapt1-ids)
rm -rf $t/generated-sources/r
mkdir -p $t/generated-sources/r
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
(IFS=:; echo "aapt package ... --extra-packages ${extra[*]}") > $t/aapt-command.txt
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$framework" \
  -J $t/generated-sources/r -F $out "${assets[@]}" "${res[@]}" \
  --custom-package "$pkg" --extra-packages "$(IFS=:; echo "${extra[*]}")"
