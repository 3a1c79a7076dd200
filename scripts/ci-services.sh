#!/bin/sh
# Starts what the login tests need before "mvn verify": MariaDB with the program's schema
# (scripts/db-start.sh), the server configuration the administration programs read
# (scripts/server-config.sh) and the stand-in server on 127.0.0.1:3308 (stubs/server/start.sh).
# "scripts/ci-services.sh stop" stops the stand-in server again.
set -e
cd "$(dirname "$0")/.."
if [ "$1" = "stop" ]; then
  stubs/server/start.sh stop
  exit 0
fi
scripts/db-start.sh
scripts/server-config.sh
stubs/server/start.sh
