#!/bin/sh
# Starts the reports-server stand-in on the port of ../conf/reportsserver.properties (Ctrl-C stops it).
set -e
cd "$(dirname "$0")"
mvn -q -f ../../pom.xml compile dependency:build-classpath -Dmdep.outputFile=target/classpath
exec java -cp ../../target/classes:$(cat ../../target/classpath) com.zoho.reports.server.ReportsServer ../conf/reportsserver.properties
