#!/bin/sh
# Installs the non-Maven build tools (Debian's aapt + framework-res.apk, unzip) if missing,
# then runs the Maven build. README and CI call this; extra args go to mvn.
set -eu
need=""
command -v aapt  >/dev/null 2>&1 || need="$need aapt"
command -v unzip >/dev/null 2>&1 || need="$need unzip"
[ -f /usr/share/android-framework-res/framework-res.apk ] || need="$need android-framework-res"
if [ -n "$need" ]; then
  SUDO=""; [ "$(id -u)" -eq 0 ] || SUDO=sudo
  $SUDO apt-get update -qq
  DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -qq $need
fi
cd "$(dirname "$0")"
exec mvn -B test "$@"
