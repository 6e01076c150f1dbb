#!/bin/bash
# Builds the program and starts it in MicroEmulator with the JSR-75 file system registered.
# Without a display (no $DISPLAY) it runs under Xvfb (Debian package xvfb).
set -e
cd "$(dirname "$0")"
mvn -q -ntp compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP=target/classes:$(cat target/classpath.txt)
RUN=(java -cp "$CP" org.microemu.app.Main --impl org.microemu.cldc.file.FileSystem
     com.fenbelix.j2me.midp1generic.WinduMIDlet)
if [ -z "${DISPLAY:-}" ]; then
    exec xvfb-run -a -s "-screen 0 800x600x24" "${RUN[@]}"
fi
exec "${RUN[@]}"
