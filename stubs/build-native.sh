#!/usr/bin/env bash
# Builds the native stand-ins under stubs/native/<name>/*.c into <outdir>/lib<name>.so for the machine's
# own CPU (x86_64 or Arm), so that System.loadLibrary("<name>") finds them on java.library.path.
set -euo pipefail
OUT=$1
HERE=$(cd "$(dirname "$0")" && pwd)
JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$OUT"
for dir in "$HERE"/native/*/; do
  [ -d "$dir" ] || continue
  name=$(basename "$dir")
  ls "$dir"*.c >/dev/null 2>&1 || continue
  gcc -shared -fPIC -O1 -I"$JH/include" -I"$JH/include/linux" -o "$OUT/lib$name.so" "$dir"*.c
done
