#!/bin/bash
# Stand-in for the product's CD component: burns a session's image onto the medium of the drive.
# Usage: doBurn.sh <sessionId>. Copies $TMP/mediasession_<sessionId>/content/cdimage.iso onto the
# drive (the folder of the CD_DRIVE setting, see cddetect.sh) as medium.iso, and like a drive keeps
# running a few seconds while writing and fixating. Logs to burn.log in the session folder; ends
# at once with exit code 1 when the image is missing or the medium is absent or not blank.
. "$(dirname "$0")/settings.sh"

id=$1
tmp=$(setting_path TMP)
drive=$(setting_path CD_DRIVE)
case "$id" in ""|*/*) echo "usage: doBurn.sh <sessionId>" >&2; exit 2 ;; esac
dir="$tmp/mediasession_$id"
[ -d "$dir" ] || { echo "doBurn: no session $id" >&2; exit 1; }
log="$dir/burn.log"

fail() { echo "ERROR: $*" >> "$log"; echo "doBurn: $*" >&2; exit 1; }

echo "Burning session $id onto $drive" > "$log"
[ -f "$dir/content/cdimage.iso" ] || fail "image $dir/content/cdimage.iso not found"
[ -f "$drive/medium" ] || fail "no medium in the drive"
[ ! -f "$drive/medium.iso" ] || fail "the medium is not blank"

echo "Starting to write ($(stat -c %s "$dir/content/cdimage.iso") bytes)" >> "$log"
sleep 1
cp "$dir/content/cdimage.iso" "$drive/medium.iso.part" || fail "writing failed"
mv "$drive/medium.iso.part" "$drive/medium.iso"
echo "Fixating..." >> "$log"
sleep 2
echo "done." >> "$log"
