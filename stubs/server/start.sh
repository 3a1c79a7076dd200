#!/bin/sh
# Builds (if needed) and starts the stand-in server in the background on 127.0.0.1:3308.
# Its output goes to stubs/server/target/standin-server.log, its process id to
# stubs/server/target/standin-server.pid. "stubs/server/start.sh stop" stops it.
# Extra settings: STANDIN_OPTS (e.g. "-Dstandin.port=3308 -Dstandin.db.user=tc").
set -e
cd "$(dirname "$0")"
ROOT="$(cd ../.. && pwd)"
PIDFILE=target/standin-server.pid
JAVA="${JAVA_HOME:-/usr/lib/jvm/temurin-25-jdk-amd64}/bin/java"

if [ -f "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null; then
  if [ "$1" = "stop" ]; then
    kill "$(cat "$PIDFILE")" && rm -f "$PIDFILE" && echo "stand-in server stopped"
    exit 0
  fi
  echo "stand-in server already running (pid $(cat "$PIDFILE"))"
  exit 0
fi
[ "$1" = "stop" ] && exit 0

if [ ! -f target/standin-server.jar ] || [ -n "$(find src pom.xml -newer target/standin-server.jar)" ]; then
  if ! out=$(JAVA_HOME="${JAVA_HOME:-/usr/lib/jvm/temurin-25-jdk-amd64}" mvn -q -B package 2>&1); then
    echo "$out"; exit 1
  fi
fi

nohup "$JAVA" -Dstandin.versionDir="$ROOT/src/main/resources/resources" $STANDIN_OPTS \
  -jar target/standin-server.jar > target/standin-server.log 2>&1 &
echo $! > "$PIDFILE"
for i in $(seq 1 30); do
  grep -q "listening on" target/standin-server.log 2>/dev/null && break
  sleep 0.5
done
cat target/standin-server.log
