#!/bin/bash
# Installs what the build needs (Debian's aapt and framework-res), then:
#   bash build/esegui.sh          builds and runs all tests
#   bash build/esegui.sh avvia    starts the app (AppTrascrivi + MainActivity) under Robolectric,
#                                 prints the texts on screen and writes target/schermata.png
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ] || ! command -v unzip >/dev/null; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi
if [ "${1:-}" = avvia ]; then
  mvn -B -q test -Dtest=AvviaAppTest -Dsurefire.failIfNoSpecifiedTests=false
else
  mvn -B test
fi
