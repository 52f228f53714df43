#!/bin/bash
# checkSite.sh <os> <host> <port> <url>: waits (at most 5 minutes) until <host>:<port> accepts TCP,
# then opens <url> with xdg-open (os 0, Linux) or open (os 1, Mac OS X); any other os does nothing.
os=$1 host=$2 port=$3 url=$4
for i in $(seq 1 100); do
  (exec 3<>"/dev/tcp/$host/$port") 2>/dev/null && break
  sleep 3
done
case "$os" in
  0) xdg-open "$url" ;;
  1) open "$url" ;;
esac
