#!/usr/bin/env bash
# The start command: starts the app under Robolectric, its host here (stubs/java/stubs/HostStart.java).
# Usage: bash stubs/start.sh LANG [interstitial:UNIT | rewarded:UNIT]
# With PANEL=off the mod panel stand-in is not started and its host refuses connections.
cd "$(dirname "$0")/.." || exit 1
exec mvn -q test -Dtest=HostStart -Dsurefire.failIfNoSpecifiedTests=false \
    -Dlang="${1:-en}" -Dad="${2:-}" -Dpanel="${PANEL:-on}"
