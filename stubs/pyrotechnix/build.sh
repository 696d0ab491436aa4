#!/bin/sh
# Builds libPyrotechnix.so, the file-based stand-in for the audio device (see pyrotechnix.c).
# Run from anywhere; the JNI header (with RtAudio's RES_* constants) is generated from RtAudio.java.
set -e
here=$(cd "$(dirname "$0")" && pwd)
src="$here/../../src/main/java"
JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
"$JAVA_HOME/bin/javac" -nowarn -h "$tmp" -d "$tmp" \
	"$src/org/welrano/decklight/audio/device/RtAudio.java" "$src/org/welrano/utils/LibraryLoader.java"
gcc -O2 -Wall -shared -fPIC -I"$tmp" -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
	-o "$here/libPyrotechnix.so" "$here/pyrotechnix.c"
