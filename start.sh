#!/bin/sh
# The start: the app under Robolectric, with the stand-in UHF reader and 2D scanner on socat pty pairs.
# ./start.sh [Activity [view-id,...]]   (no arguments: WebViewActivity, then a click on its "start" button)
cd "$(dirname "$0")" || exit 1
[ $# -eq 0 ] && set -- WebViewActivity buttonReaderStart
exec mvn -B -o -q test -Dtest=StartApp -Dstart.activity="$1" -Dstart.click="$2"
