#!/bin/bash
# Stand-in for the product's CD component: ends a media session by removing its folder
# $TMP/mediasession_<sessionId>. Usage: cleanup.sh <sessionId>.
. "$(dirname "$0")/settings.sh"

id=$1
tmp=$(setting_path TMP)
case "$id" in ""|.|..|*/*) echo "usage: cleanup.sh <sessionId>" >&2; exit 2 ;; esac
rm -rf "$tmp/mediasession_$id"
