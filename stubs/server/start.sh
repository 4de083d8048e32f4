#!/bin/sh
# Stand-in for the FPS search server and its FIO file service (see java/stubserver/FpsServer.java):
# compiles it with javac into a folder under $TMPDIR (or /tmp) and runs it alone, in the foreground, on 127.0.0.1.
# Usage: stubs/server/start.sh PORT DATA_FOLDER
# The server writes its state into DATA_FOLDER; if that folder does not exist yet it starts as a copy
# of the sample data (stubs/server/data), so the sample itself stays unchanged.
set -e
if [ $# -ne 2 ]; then
    echo "usage: $0 PORT DATA_FOLDER" >&2
    exit 2
fi
here=$(cd "$(dirname "$0")" && pwd)
if [ ! -e "$2" ]; then
    cp -R "$here/data" "$2"
fi
classes="${TMPDIR:-/tmp}/fps-stub-server-classes-$(id -u)"
rm -rf "$classes"
javac -d "$classes" "$here"/java/stubserver/*.java
exec java -cp "$classes" stubserver.FpsServer "$1" "$2"
