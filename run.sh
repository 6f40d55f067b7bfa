#!/usr/bin/env bash
# Builds the game and opens it in the emulator window (MicroEmulator, with the handset device).
set -e
cd "$(dirname "$0")"
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=runtime
exec java --patch-module java.base=src/main/resources -cp "target/classes:$(cat target/cp.txt)" org.microemu.app.Main \
    --device handset/device.xml --propertiesjad stubs/game.jad --appclassloader system cMIDlet
