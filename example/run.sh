#!/usr/bin/env bash
# Starts the example: builds the mod once, then runs a player's client with the mod, loaded through
# the Fabric Loader stand-in's mixin agent, against the LAVA server that the example plays.
set -euo pipefail
cd "$(dirname "$0")/.."
[ -f example/target/classpath.txt ] || mvn -B -q package -DskipTests
exec java -Dfile.encoding=UTF-8 -javaagent:stubs/target/lava-stubs.jar \
  -cp "example/target/classes:$(cat example/target/classpath.txt)" win.lava.mod.example.LavaExampleKt "$@"
