#!/bin/sh
# Runs a program of this project against the card reader stand-in (standin.CardReaderStandIn):
# makes a socat pseudo-terminal pair whose near end is the port COM3, starts the stand-in on its far
# end with the given reader model and card file, runs java with the remaining arguments (a main
# class and its arguments) beside COM3, then stops both.
# Usage: stubs/with-reader.sh <model 1|2> <card file> <main class> [arguments...]
# Needs socat, and a build: mvn -B package -DskipTests
set -e
root=$(cd "$(dirname "$0")/.." && pwd)
model=$1
card=$(realpath "$2")
shift 2
dir=$(mktemp -d)
cd "$dir"
socat pty,raw,echo=0,link=COM3 pty,raw,echo=0,link=reader &
socat_pid=$!
while [ ! -e COM3 ] || [ ! -e reader ]; do sleep 0.1; done
cp="$root/target/classes:$root/target/lib/*"
java --limit-modules java.se,jdk.unsupported,jdk.httpserver -cp "$cp" standin.CardReaderStandIn "$model" reader "$card" &
standin_pid=$!
status=0
java --limit-modules java.se,jdk.unsupported,jdk.httpserver -Dgnu.io.rxtx.SerialPorts=COM3 -cp "$cp" "$@" || status=$?
kill $standin_pid $socat_pid 2>/dev/null || true
cd / && rm -rf "$dir"
exit $status
