#!/bin/bash
# Stand-in for the product's CD component: compiles a media session (CD/DVD image or USB/card zip).
# Usage: createcd0.sh <sessionDir> [-v [-p <productPrefix>]] [-s] -t <mediaType> -c <compression>
#        -u <user> [-U <profileUser>] -i <mediaID> -m <mediaKey> <study...>
# Starts the work in the background and returns at once. The work copies each study's objects
# (the files of its folder in the data repository, see study_folder) into <sessionDir>/content/<study>/
# (-s leaves out structured reports: objects whose Modality is SR; the compression is not applied),
# adds info.txt, an index.txt listing the objects and, with -v, a viewer folder and autorun.inf;
# then builds content/cdimage.iso with genisoimage, or content/media.zip with zip for the media
# types CF, MMC, SD and USB. session.log gets the lines DicomMediaSession.calcProgress reads
# ("Preparing Study:", "Copying File:", "Creating ISO file" or "Creating ZIP file", then the
# builder's output). The compilation parameters go to the first line of $TMP/cdlog<sessionId>.log
# (DicomMediaSession.delete looks them up by the session id); the end is cdimage.done holding
# "DONE" or "ERROR: <reason>".
. "$(dirname "$0")/settings.sh"

usage() { echo "usage: createcd0.sh <sessionDir> [-v [-p prefix]] [-s] -t type -c compression -u user [-U profileUser] -i mediaID -m mediaKey study..." >&2; exit 2; }

dir=$1
[ -d "$dir" ] || usage
shift
viewer=no; prefix=""; reports=yes; type=""; compression=""; user=""; profileUser=""; mediaID=""
while getopts "vp:st:c:u:U:i:m:" opt; do
    case "$opt" in
        v) viewer=yes ;;
        p) prefix=$OPTARG ;;
        s) reports=no ;;
        t) type=$OPTARG ;;
        c) compression=$OPTARG ;;
        u) user=$OPTARG ;;
        U) profileUser=$OPTARG ;;
        i) mediaID=$OPTARG ;;
        m) ;;
        *) usage ;;
    esac
done
shift $((OPTIND - 1))
[ $# -gt 0 ] && [ -n "$mediaID" ] || usage

dir=$(cd "$dir" && pwd)
name=$(basename "$dir")
sessionId=${name#mediasession_}
tmp=$(dirname "$dir")
repository=$(setting_path REPOSITORY_DATA)

# study_folder UID: the study's folder in the data repository, the folder of the REPOSITORY_DATA
# setting (as RepositoryHandler.getLocation(RepositoryHandler.DATA, study))
study_folder() {
    echo "$repository/$1"
}

# is_report FILE: true for a DICOM structured report (Modality element (0008,0060) "SR", with
# explicit or implicit VR little endian)
is_report() {
    LC_ALL=C grep -qaP '\x08\x00\x60\x00(CS\x02\x00|\x02\x00\x00\x00)SR' "$1"
}

case "$type" in CF|MMC|SD|USB) format=ZIP ;; *) format=ISO ;; esac

printf '%-16s%s\n' "$(date '+%Y%m%d %H%M%S')" \
    "mediaID=$mediaID type=$type format=$format compression=$compression viewer=$viewer${prefix:+ prefix=$prefix} reports=$reports user=$user${profileUser:+ profileUser=$profileUser} studies=$*" \
    > "$tmp/cdlog$sessionId.log"

# The work: runs in the background, its output only in the session's files.
build() {
    local log="$dir/session.log" content="$dir/content" study src f n=0

    finish() {
        echo "$1" > "$dir/cdimage.done.part"
        mv "$dir/cdimage.done.part" "$dir/cdimage.done"
        echo "result: $1" >> "$tmp/cdlog$sessionId.log"
        exit 0
    }

    : > "$log"
    mkdir -p "$content" || finish "ERROR: cannot create $content"
    for study in "$@"; do
        echo "Preparing Study: $study" >> "$log"
        src=$(study_folder "$study")
        [ -d "$src" ] || finish "ERROR: study $study not found in the data repository"
        mkdir -p "$content/$study"
        for f in "$src"/*; do
            [ -f "$f" ] || continue
            if [ "$reports" = no ] && is_report "$f"; then
                echo "Skipping report: $(basename "$f")" >> "$log"
                continue
            fi
            echo "Copying File: $(basename "$f")" >> "$log"
            cp "$f" "$content/$study/" || finish "ERROR: cannot copy $f"
            echo "$study/$(basename "$f")" >> "$content/index.txt"
            n=$((n + 1))
        done
    done
    [ $n -gt 0 ] || finish "ERROR: no objects to compile"
    cp "$dir/info.txt" "$content/info.txt" 2>/dev/null || echo "DICOM CD content" > "$content/info.txt"
    if [ "$viewer" = yes ]; then
        mkdir -p "$content/viewer"
        echo "${prefix:+$prefix }DICOM viewer of this medium: open index.html." > "$content/viewer/README.txt"
        echo "<html><body><h1>${prefix:+$prefix }DICOM viewer</h1><p>See ../index.txt.</p></body></html>" > "$content/viewer/index.html"
        printf '[autorun]\r\nopen=viewer\\index.html\r\n' > "$content/autorun.inf"
    fi

    if [ "$format" = ZIP ]; then
        echo "Creating ZIP file" >> "$log"
        (cd "$content" && zip -r media.zip . -x media.zip) >> "$log" 2>&1 || finish "ERROR: zip failed"
    else
        echo "Creating ISO file" >> "$log"
        genisoimage -input-charset utf-8 -J -R -V "$mediaID" -o "$content/cdimage.iso" -m cdimage.iso "$content" \
            >> "$log" 2>&1 || finish "ERROR: genisoimage failed"
    fi
    finish "DONE"
}

build "$@" < /dev/null > /dev/null 2>&1 &
exit 0
