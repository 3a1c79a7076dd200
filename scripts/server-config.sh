#!/bin/sh
# Lays out on Linux the server files that the administration programs (adminui.AdminUI,
# adminui.cli.AdminCLI) read, from src/main/app/server (the build copies it to target/app/server):
#   /etc/sphinx/dbusers.cfg                the database settings (DbUsersCfg): this machine's MariaDB
#   /etc/sphinx/visit-request-service.cfg  from server/sphinxd
#   /usr/share/sphinx/sounds, /usr/share/sphinx/indication
#                                          the standard indication sounds and profiles that
#                                          "Init database" imports, from server/sounds, server/indication
# and sets AdminUI.SuppressCheckInstallation=1 in ~/.sphinxclient/tcgui.cfg: the server program
# itself (sphinxd) is not installed here. dbusers.cfg and visit-request-service.cfg are kept when
# they exist.
# Settings (environment): TC_DB_HOST (127.0.0.1), TC_DB_PORT (3306), TC_DB_USER (tc, no password;
# see scripts/db-start.sh).
set -e
cd "$(dirname "$0")/.."
APP=src/main/app/server
SUDO=""
[ "$(id -u)" -ne 0 ] && SUDO=sudo

$SUDO mkdir -p /etc/sphinx /usr/share/sphinx
if [ ! -f /etc/sphinx/dbusers.cfg ]; then
  printf 'dbServerType=mysql\nmysql.host=%s\nmysql.port=%s\nmysql.login=%s\nmysql.pass=\n' \
    "${TC_DB_HOST:-127.0.0.1}" "${TC_DB_PORT:-3306}" "${TC_DB_USER:-tc}" | $SUDO tee /etc/sphinx/dbusers.cfg >/dev/null
fi
[ -f /etc/sphinx/visit-request-service.cfg ] || $SUDO cp $APP/sphinxd/visit-request-service.cfg /etc/sphinx/
$SUDO cp -r $APP/sounds $APP/indication /usr/share/sphinx/

CFG="$HOME/.sphinxclient/tcgui.cfg"
mkdir -p "$HOME/.sphinxclient"
grep -q '^AdminUI.SuppressCheckInstallation=' "$CFG" 2>/dev/null || echo 'AdminUI.SuppressCheckInstallation=1' >> "$CFG"
echo "server configuration in /etc/sphinx, indication sounds and profiles in /usr/share/sphinx"
