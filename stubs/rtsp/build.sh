#!/usr/bin/env bash
# Builds the stand-in for the native library "rtsp" (rtsp.c, linked against FFmpeg's libavformat)
# for this machine's architecture into <out dir>/librtsp.so. Usage: build.sh <out dir>
set -euo pipefail
out=${1:-$(dirname "$0")/../../target/native}
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" "$(dirname "$0")/rtsp.c" \
  -o "$out/librtsp.so" $(pkg-config --cflags --libs libavformat libavcodec libavutil)
