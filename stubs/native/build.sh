#!/bin/sh
# Builds the native stand-ins into the folder given as $1 (the build uses target/native, which
# the tests put on java.library.path):
#   libmsc.so               the iFlytek MSC SDK stand-in (msc.c)
#   libxunfei_jni.so        the JNI glue behind com.jalnevia.app.XunfeiNative (xunfei_jni.c)
#   libxiangqi_engine.so    the Xiangqi UCI engine, an executable as the app runs it (xiangqi_engine.c)
set -eu
# $2, optional: the JDK whose include/jni.h to use (the build passes ${java.home}).
out=${1:?usage: build.sh OUTPUT_DIR [JDK_HOME]}
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$out"
cc=${CC:-gcc}
# jni.h and jni_md.h from the JDK that runs the build.
java_home=${2:-${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}}
$cc -O2 -Wall -fPIC -shared -Wl,-soname,libmsc.so -o "$out/libmsc.so" "$here/msc.c" -lm -lpthread
$cc -O2 -Wall -fPIC -shared -Wl,-soname,libxunfei_jni.so -Wl,-rpath,'$ORIGIN' \
    -I"$java_home/include" -I"$java_home/include/linux" -I"$here" \
    -o "$out/libxunfei_jni.so" "$here/xunfei_jni.c" -L"$out" -lmsc -lpthread
$cc -O2 -Wall -o "$out/libxiangqi_engine.so" "$here/xiangqi_engine.c"
