#!/bin/sh
# Builds libnomla_native.so, the JNI library NomlaNativeLibrary loads, from the C and C++ files in
# this directory and the RNNoise stand-in in stubs/rnnoise, against Debian's Opus, SpeexDSP and
# webrtc-audio-processing 0.3 (flags from pkg-config). app/pom.xml runs it before the tests.
# Usage: build.sh JAVA_HOME OUTPUT_DIR
set -eu
java_home=$1
out=$2
src=$(cd "$(dirname "$0")" && pwd)
rnnoise=$src/../../../stubs/rnnoise
obj=$out/obj
mkdir -p "$obj"

jni="-I$java_home/include -I$java_home/include/linux"
cflags="-O2 -fPIC -Wall $jni -I$rnnoise $(pkg-config --cflags opus speexdsp)"
cxxflags="-O2 -fPIC -Wall $jni $(pkg-config --cflags webrtc-audio-processing)"

for c in "$src"/*.c "$rnnoise"/rnnoise.c; do
    gcc $cflags -c "$c" -o "$obj/$(basename "$c" .c).o"
done
g++ $cxxflags -c "$src/webrtc_apm_jni.cpp" -o "$obj/webrtc_apm_jni.o"
# --no-undefined: a missing symbol fails here, not when the tests load the library.
g++ -shared -Wl,--no-undefined -o "$out/libnomla_native.so" "$obj"/*.o \
    $(pkg-config --libs opus speexdsp webrtc-audio-processing) -lm
