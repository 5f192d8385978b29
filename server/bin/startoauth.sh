#!/bin/sh
# Starts the OAuth provider stand-in on oauthprovider.port of ../conf/servicedesk.properties (Ctrl-C stops it).
set -e
cd "$(dirname "$0")"
mvn -q -f ../../pom.xml compile dependency:build-classpath -Dmdep.outputFile=target/classpath
exec java -cp ../../target/classes:$(cat ../../target/classpath) oauthprovider.OauthProvider ../conf/servicedesk.properties
