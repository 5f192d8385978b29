#!/bin/sh
# Starts the help desk with its database and cache: PostgreSQL, Redis, then the web application on
# the address and port of ../conf/servicedesk.properties. Runs with this folder as working directory.
set -e
cd "$(dirname "$0")"
sh ./startdb.sh
sh ./startredis.sh
mkdir -p ../logs
exec mvn -q -f ../../pom.xml compile exec:exec
