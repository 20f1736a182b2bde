#!/usr/bin/env bash
# Installs Debian's aapt, android-framework-res and unzip where they are missing.
set -euo pipefail
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null ||
   [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip
fi
