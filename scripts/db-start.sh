#!/bin/sh
# Starts the local MariaDB (Debian's mariadb-server, installed if missing), creates the
# database user the stand-in server hands to the client and loads the program's schema
# (src/main/resources/resources/sql/mysql-init.sql) when the database does not exist yet.
#   scripts/db-start.sh          start, create and load if needed
#   scripts/db-start.sh --reset  drop the program's databases first and load the schema again
# Settings (environment): TC_DB_USER (default tc). The user has no password and may connect only
# from this machine; the stand-in server sends these settings to the client.
set -e
cd "$(dirname "$0")/.."
DB_USER="${TC_DB_USER:-tc}"
SQL=src/main/resources/resources/sql/mysql-init.sql
SUDO=""
[ "$(id -u)" -ne 0 ] && SUDO=sudo

if [ ! -x /usr/sbin/mariadbd ]; then
  $SUDO apt-get update -qq
  DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -qq mariadb-server >/dev/null
fi

# The program's SQL names some tables in upper and in lower case (ROLES and roles …).
CNF=/etc/mysql/mariadb.conf.d/99-tc.cnf
if [ ! -f $CNF ]; then
  printf '[mysqld]\nlower_case_table_names=1\n' | $SUDO tee $CNF >/dev/null
  if $SUDO mariadb-admin ping >/dev/null 2>&1; then
    $SUDO mariadb-admin shutdown
    while $SUDO mariadb-admin ping >/dev/null 2>&1; do sleep 1; done
  fi
fi

if ! $SUDO mariadb-admin ping >/dev/null 2>&1; then
  $SUDO service mariadb start >/dev/null 2>&1 || {
    $SUDO mkdir -p /run/mysqld && $SUDO chown mysql:mysql /run/mysqld
    ($SUDO mysqld_safe >/dev/null 2>&1 &)
  }
  for i in $(seq 1 60); do
    $SUDO mariadb-admin ping >/dev/null 2>&1 && break
    sleep 1
  done
fi
$SUDO mariadb-admin ping >/dev/null

if [ "$1" = "--reset" ]; then
  $SUDO mariadb -e 'DROP DATABASE IF EXISTS `TC-DB-MAIN`; DROP DATABASE IF EXISTS `TC-DB-LOG`;'
fi

if [ -z "$($SUDO mariadb -N -e "SHOW DATABASES LIKE 'TC-DB-MAIN'")" ]; then
  $SUDO mariadb < "$SQL"
  echo "schema loaded from $SQL"
fi

$SUDO mariadb <<SQL
CREATE USER IF NOT EXISTS '$DB_USER'@'localhost';
CREATE USER IF NOT EXISTS '$DB_USER'@'127.0.0.1';
GRANT ALL PRIVILEGES ON \`TC-DB-MAIN\`.* TO '$DB_USER'@'localhost', '$DB_USER'@'127.0.0.1';
GRANT ALL PRIVILEGES ON \`TC-DB-LOG\`.* TO '$DB_USER'@'localhost', '$DB_USER'@'127.0.0.1';
-- the web services' databases, which the administration programs' reset creates again
GRANT ALL PRIVILEGES ON auth.* TO '$DB_USER'@'localhost', '$DB_USER'@'127.0.0.1';
GRANT ALL PRIVILEGES ON events.* TO '$DB_USER'@'localhost', '$DB_USER'@'127.0.0.1';
GRANT ALL PRIVILEGES ON notification.* TO '$DB_USER'@'localhost', '$DB_USER'@'127.0.0.1';
GRANT ALL PRIVILEGES ON visitrequest.* TO '$DB_USER'@'localhost', '$DB_USER'@'127.0.0.1';
GRANT ALL PRIVILEGES ON sync.* TO '$DB_USER'@'localhost', '$DB_USER'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL
echo "MariaDB is running; database TC-DB-MAIN, user $DB_USER"
