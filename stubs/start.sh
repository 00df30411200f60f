#!/usr/bin/env bash
# Starts the KIDICAP agent's outside servers on this machine, on the ports of application.yml:
#   perview REST API stand-in   http://127.0.0.1:8090  (stubs/perview.py)
#   WebDAV                      http://127.0.0.1:8091  (rclone serve webdav, Debian package rclone)
#   monitoring stand-in         http://127.0.0.1:8092  (stubs/monitor.py)
#   SMTP                        127.0.0.1:8025         (aiosmtpd, Debian package python3-aiosmtpd;
#                                                       prints each mail it gets)
# WebDAV serves $WEBDAV_DIR (default ./webdav): the agent reads import/kidicap.csv and writes to
# export/. rclone forgets folder listings at once (--dir-cache-time 0s), so a csv replaced or
# removed on disk is served as it now is. Runs until Ctrl-C, which stops them all.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
webdav_dir=${WEBDAV_DIR:-$PWD/webdav}
missing=""
command -v rclone >/dev/null || missing="$missing rclone"
/usr/bin/python3 -c "import aiosmtpd" 2>/dev/null || missing="$missing python3-aiosmtpd"
if [ -n "$missing" ]; then
    echo "installing:$missing"
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $missing
fi
mkdir -p "$webdav_dir/import" "$webdav_dir/export"

trap 'kill $(jobs -p) 2>/dev/null' EXIT
python3 "$here/perview.py" --port 8090 --user kidicap --password secret &
python3 "$here/monitor.py" --port 8092 &
rclone serve webdav "$webdav_dir" --addr 127.0.0.1:8091 --user kidicap --pass secret \
    --dir-cache-time 0s &
/usr/bin/python3 -m aiosmtpd -n -l 127.0.0.1:8025 &
echo "WebDAV folder: $webdav_dir"
wait
