#!/bin/bash
# Stand-in for the product's CD component: medium detection of the CD/DVD drive (cdrecord -atip
# and -toc). Usage: cddetect.sh <sessionId>. The drive is the folder of the CD_DRIVE setting: the
# file "medium" in it means a medium is inserted and holds its type (CD-R, CD-RW, DVD+RW, ...; a
# type ending in RW is rewritable); the file "medium.iso" is what was written on it (none: blank).
# Writes $TMP/mediasession_<sessionId>/cddetect.log in the form CDBurnToolbox.prepareBurn reads:
# an "Is erasable" line for a rewritable medium, ATIP lines when a medium is found, a
# "first: 1 last 1" track line when it is written, and "done." at the end.
. "$(dirname "$0")/settings.sh"

id=$1
tmp=$(setting_path TMP)
drive=$(setting_path CD_DRIVE)
case "$id" in ""|*/*) echo "usage: cddetect.sh <sessionId>" >&2; exit 2 ;; esac
log="$tmp/mediasession_$id/cddetect.log"
[ -d "$tmp/mediasession_$id" ] || { echo "cddetect: no session $id" >&2; exit 1; }

{
    echo "Device type    : Removable CD-ROM"
    echo "Drive          : $drive"
    if [ ! -f "$drive/medium" ]; then
        echo "cdrecord: No disk / Wrong disk!"
    else
        type=$(head -n 1 "$drive/medium")
        echo "ATIP info from disk ($type):"
        echo "  Indicated writing power: 5"
        case "$type" in *RW) echo "  Is erasable" ;; esac
        echo "  ATIP start of lead in:  -11634 (97:26/66)"
        echo "  ATIP start of lead out: 359846 (79:59/71)"
        if [ -f "$drive/medium.iso" ]; then
            echo "first: 1 last 1"
            echo "track:   1 lba:         0 (        0) 00:02:00 adr: 1 control: 4 mode: 1"
        fi
    fi
    echo "done."
} > "$log"
