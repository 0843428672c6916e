#!/usr/bin/env bash
# Builds the MIDlet and starts it in MicroEmulator's window, with the score server stand-in beside it
# as the emulator's HTTP proxy, so the online score submission reaches it.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B -DskipTests package
PORT=${SCORE_PORT:-8642}
java stubs/ScoreServer.java "$PORT" &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
java -Duser.language=en -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -cp "$(cat target/emulator.classpath)" \
    org.microemu.app.Main --propertiesjad target/game.jad --appclasspath target/game.jar MainClass
