#!/bin/sh
# Starts PostgreSQL on this machine's loopback, installing it if it is missing, and makes sure that
# the role and the database of ../conf/servicedesk.properties exist; a new database gets
# ../conf/schema.sql. With --fresh the database is dropped and made anew.
set -e
cd "$(dirname "$0")"
setting() { sed -n "s/^$1=//p" ../conf/servicedesk.properties; }
if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
    apt-get update && apt-get install -y postgresql
fi
version=$(ls /usr/lib/postgresql | sort -n | tail -n 1)
pg_ctlcluster "$version" main status >/dev/null 2>&1 || pg_ctlcluster "$version" main start
admin() { runuser -u postgres -- psql -v ON_ERROR_STOP=1 -qtA -v db="$(setting db.name)" -v user="$(setting db.user)" -v password="$(setting db.password)" "$@"; }
if [ -z "$(echo "SELECT 1 FROM pg_roles WHERE rolname = :'user'" | admin)" ]; then
    echo "CREATE ROLE :\"user\" LOGIN PASSWORD :'password'" | admin
fi
if [ "$1" = "--fresh" ]; then
    echo "DROP DATABASE IF EXISTS :\"db\" WITH (FORCE)" | admin
fi
if [ -z "$(echo "SELECT 1 FROM pg_database WHERE datname = :'db'" | admin)" ]; then
    echo "CREATE DATABASE :\"db\" OWNER :\"user\"" | admin
    PGPASSWORD="$(setting db.password)" psql -v ON_ERROR_STOP=1 -q -h "$(setting db.host)" -p "$(setting db.port)" \
        -U "$(setting db.user)" -d "$(setting db.name)" -f ../conf/schema.sql
fi
