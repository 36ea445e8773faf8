#!/usr/bin/env bash
# The grid's servers on this machine, for a run or the tests (as root, MariaDB and Redis installed).
#   ./grid.sh start   starts MariaDB (127.0.0.1:3306, root password db.password of the settings) and Redis
#                     (the grid's on 127.0.0.1:6379 and a second redis node on 127.0.0.2:6379, each with a config file)
#   ./grid.sh reset   drops the grid's databases, then loads the schema and the seed anew
set -e
cd "$(dirname "$0")"
setting() { sed -n "s/^$1=//p" src/main/resources/server.properties; }
sql() { mariadb -uroot "$@"; }

case "$1" in
start)
	if ! mariadb-admin -uroot status >/dev/null 2>&1; then
		service mariadb start >/dev/null
	fi
	sql -e "ALTER USER root@localhost IDENTIFIED VIA unix_socket OR mysql_native_password USING PASSWORD('$(setting db.password)')"
	for ip in 127.0.0.1 127.0.0.2; do
		if ! redis-cli -h $ip ping >/dev/null 2>&1; then
			printf 'bind %s\nport 6379\nsave ""\ndaemonize yes\ndir /tmp\npidfile /tmp/sas-redis-%s.pid\n' $ip $ip > /tmp/sas-redis-$ip.conf
			redis-server /tmp/sas-redis-$ip.conf >/dev/null
		fi
	done
	;;
reset)
	for db in $(sql -N -e "SHOW DATABASES" | grep -E '^(jbossdb|gridconfigdb|sasdb[0-9]+)$'); do
		sql -e "DROP DATABASE $db"
	done
	sql -e "CREATE DATABASE jbossdb"
	cat src/main/resources/sql/jbossdb.sql stubs/scheduler.sql src/main/resources/sql/seed.sql | sql jbossdb
	sql -e "CREATE DATABASE gridconfigdb"
	sql gridconfigdb < src/main/resources/sql/gridconfigdb.sql
	;;
*)
	echo "usage: $0 start|reset" >&2
	exit 2
	;;
esac
