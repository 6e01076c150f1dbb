#!/bin/bash
# Builds the program, starts the portal stand-in (stubs/portal) and then WinduMIDlet in MicroEmulator
# with the JSR-75 file system registered. Every HTTP request of the emulator goes to the stand-in
# through -Dhttp.proxyHost/-Dhttp.proxyPort. Without a display ($DISPLAY unset) it runs under Xvfb.
# PORT (default 8765) sets the stand-in's port; its data is copied once to target/portal-data.
set -e
cd "$(dirname "$0")"
PORT=${PORT:-8765}
mvn -q -ntp compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP=target/classes:$(cat target/classpath.txt)
mkdir -p target/stubs
javac -nowarn -d target/stubs stubs/portal/PortalServer.java
javac -nowarn --release 8 -cp "$CP" -d target/stubs stubs/midp/javax/microedition/lcdui/Command.java stubs/sms/*.java
[ -d target/portal-data ] || cp -r stubs/portal/data target/portal-data
java -cp target/stubs PortalServer "$PORT" target/portal-data > target/portal.log 2>&1 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
RUN=(java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -cp "target/stubs:$CP" org.microemu.app.Main
     --impl org.microemu.cldc.file.FileSystem --impl SmsDevice com.fenbelix.j2me.midp1generic.WinduMIDlet --propertiesjad WinduMIDlet.jad)
if [ -z "${DISPLAY:-}" ]; then
    xvfb-run -a -s "-screen 0 800x600x24" "${RUN[@]}"
else
    "${RUN[@]}"
fi
