#!/bin/bash
# Stand-in for the product's CD component: blanks the rewritable medium of the drive (the folder
# of the CD_DRIVE setting, see cddetect.sh). Usage: doErase.sh fast|full. Removes medium.iso from
# the drive; "full" takes a few seconds longer, as scanning the whole medium does. Exit code 1
# when there is no medium or it is not rewritable.
. "$(dirname "$0")/settings.sh"

drive=$(setting_path CD_DRIVE)
case "$1" in fast|full) ;; *) echo "usage: doErase.sh fast|full" >&2; exit 2 ;; esac
[ -f "$drive/medium" ] || { echo "doErase: no medium in the drive" >&2; exit 1; }
case "$(head -n 1 "$drive/medium")" in
    *RW) ;;
    *) echo "doErase: the medium is not rewritable" >&2; exit 1 ;;
esac

[ "$1" = full ] && sleep 3
sleep 1
rm -f "$drive/medium.iso"
echo "Erased ($1)."
