#!/bin/bash
# checkSite.sh <port> <os>: waits (up to 5 minutes) until localhost:<port> accepts TCP, then opens
# https://localhost:<port> in the browser (os 0 Linux: xdg-open, os 1 Mac OS X: open; else nothing).
port="$1"
os="$2"
tries=0
until (exec 3<>"/dev/tcp/localhost/$port") 2>/dev/null || [ $tries -ge 300 ]; do
  tries=$((tries + 1))
  sleep 1
done
case "$os" in
  0) xdg-open "https://localhost:$port" ;;
  1) open "https://localhost:$port" ;;
esac
