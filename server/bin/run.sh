#!/bin/sh
# Starts the help desk with its database: PostgreSQL, then the web application on the address and
# port of ../conf/servicedesk.properties. Runs with this folder as working directory.
set -e
cd "$(dirname "$0")"
sh ./startdb.sh
mkdir -p ../logs
exec mvn -q -f ../../pom.xml compile exec:exec
