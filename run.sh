#!/bin/sh
# Builds SmsBox and starts it in MicroEmulator on a 240x320 screen, with the shop stand-in of
# stubs/ serving on localhost:8765 and the SMS stand-in printing each message sent.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
CP=target/test-classes:target/classes:$(cat target/classpath.txt)
java -cp "$CP" shop.ShopServer 8765 stubs/shop &
SHOP=$!
trap 'kill $SHOP' EXIT
RUN="java -cp $CP org.microemu.app.Main --resizableDevice 240 320 --propertiesjad target/SmsBox.jad box.SmsBox"
if [ -z "$DISPLAY" ]; then xvfb-run -a $RUN; else $RUN; fi
