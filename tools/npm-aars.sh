#!/usr/bin/env bash
# Fetches the chart library (served on npm as nativescript-ui-chart and nativescript-ui-core) with `npm pack`
# into target/npm/ and copies the AAR each holds under package/platforms/android/ to target/npm/aars/,
# for resources.sh to unpack with the Maven AARs. Nothing of them is committed. Does nothing when already done.
set -euo pipefail
cd "$(dirname "$0")/.."
version=15.2.3
d=target/npm
mkdir -p $d/aars
for name in nativescript-ui-chart nativescript-ui-core; do
  tgz=$d/$name-$version.tgz
  [ -f "$tgz" ] || (cd $d && npm pack --silent "$name@$version" >/dev/null)
  stamp=$d/$name-$version.done
  [ -f "$stamp" ] && continue
  rm -rf "$d/$name" && mkdir -p "$d/$name"
  tar xzf "$tgz" -C "$d/$name"
  cp "$d/$name"/package/platforms/android/*.aar $d/aars/
  touch "$stamp"
done
