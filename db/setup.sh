#!/usr/bin/env bash
# Installs Debian's mariadb-server when it is missing, starts it, makes database qr and the user of
# cfg/momo.properties, and loads db/schema.sql. Running it twice is harmless.
set -e
cd "$(dirname "$0")/.."
if ! command -v mariadbd >/dev/null && [ ! -x /usr/sbin/mariadbd ]; then
	apt-get update -q
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi
mariadb-admin ping >/dev/null 2>&1 || service mariadb start
setting() { sed -n "s/^$1=//p" cfg/momo.properties; }
user=$(setting QR_DB_USER)
password=$(setting QR_DB_PASSWORD)
for host in localhost 127.0.0.1; do
	mariadb -e "CREATE USER IF NOT EXISTS '$user'@'$host' IDENTIFIED BY '$password';
		GRANT ALL ON qr.* TO '$user'@'$host';"
done
mariadb -e "CREATE DATABASE IF NOT EXISTS qr"
mariadb qr <db/schema.sql
