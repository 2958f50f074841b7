#!/usr/bin/env bash
# Starts the game in MicroEmulator's window (--headless: without one), on the project's 240x320
# device, with the JAD's properties and the stand-in server on 127.0.0.1:8080.
set -e
cd "$(dirname "$0")"
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP=target/classes:$(cat target/classpath.txt)
java -cp "$CP" server.StandInServer 8080 &
trap "kill $!" EXIT
MAIN=org.microemu.app.Main
if [ "$1" = --headless ]; then
    MAIN="-Djava.awt.headless=true org.microemu.app.Headless"
fi
java -cp "$CP" $MAIN --appclassloader system --rms file --propertiesjad pierreKN_P5.jad -d device/device.xml unnamed.pierreKN_P5
