#!/bin/sh
# Makes sure Redis answers on the external cache's host and port of ../conf/servicedesk.properties,
# installing Debian's redis-server if it is missing and starting it there without persistence if
# none answers.
set -e
cd "$(dirname "$0")"
setting() { sed -n "s/^$1=//p" ../conf/servicedesk.properties; }
host=$(setting externalcache.host)
port=$(setting externalcache.port)
if ! command -v redis-server >/dev/null 2>&1; then
    apt-get update && apt-get install -y redis-server
fi
if ! redis-cli -h "$host" -p "$port" ping >/dev/null 2>&1; then
    redis-server --bind "$host" --port "$port" --save '' --appendonly no --daemonize yes
    for i in $(seq 100); do
        redis-cli -h "$host" -p "$port" ping >/dev/null 2>&1 && break
        sleep 0.1
    done
fi
