#!/usr/bin/env bash
# Starts the program here: the local MQTT broker (unless one runs), then the app under Robolectric
# with the back-end stand-in (launcher/AppLauncher), until stopped with Ctrl-C.
cd "$(dirname "$0")/.."
pgrep -x mosquitto >/dev/null || { mosquitto -c .ci/mosquitto.conf & }
exec mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
