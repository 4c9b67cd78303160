# Part of the stand-in for the product's CD component (sourced by the scripts beside it): reads the
# product's settings from its environment file (NAME=value lines, '#' comments). The file is the
# one the calling Java process reads: its -Dmellevex.env option, as in IMEnvBase, else
# conf/mellevex.env in the working directory (the project root, inherited from the caller). The
# Java code starts createcd0.sh and cleanup.sh with only HOME (and REGUSER) in their environment,
# so the option is read from the caller's command line, /proc/$PPID/cmdline.

cd_env_file() {
    local f=""
    if [ -r "/proc/$PPID/cmdline" ]; then
        f=$(tr '\0' '\n' < "/proc/$PPID/cmdline" | sed -n 's/^-Dmellevex\.env=//p' | head -n 1)
    fi
    echo "${f:-conf/mellevex.env}"
}

# setting_path NAME: the value of NAME in the environment file (the last line wins), else of the
# variable NAME; a relative path is made absolute against the working directory.
setting_path() {
    local v
    v=$(sed -n "s/^[[:space:]]*$1[[:space:]]*=[[:space:]]*//p" "$(cd_env_file)" 2>/dev/null | tail -n 1 | sed 's/[[:space:]]*$//')
    [ -n "$v" ] || v=${!1}
    case "$v" in
        ""|/*) echo "$v" ;;
        *) echo "$PWD/$v" ;;
    esac
}
