#!/bin/bash
# Start command: builds the app and starts it under Robolectric (manifest application, launcher
# activity), then posts request JSON lines (from the file given, or standard input) to the main
# page's LinkNative bridge and prints every reply and event the app sends back to the page.
#   tools/start.sh [requests.jsonl] [screenshot.png]
# Example line: {"id":1,"client":"web","service":"xapp","method":"getAppVersion","params":[]}
set -e
cd "$(dirname "$0")/.."
REQ=$(mktemp /tmp/xcs-requests.XXXXXX)
if [ -n "${1:-}" ] && [ "$1" != "-" ]; then cat "$1" > "$REQ"; elif [ ! -t 0 ]; then cat > "$REQ"; fi
SHOT=$(realpath -m "${2:-target/xcs-screen.png}")
mkdir -p "$(dirname "$SHOT")"
mvn -B -ntp -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false \
  -Dxcs.requests="$REQ" -Dxcs.screenshot="$SHOT" 2>&1 | grep -E '^XCS-' || true
rm -f "$REQ"
