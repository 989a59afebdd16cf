#!/usr/bin/env bash
# Stand-in for a desktop's screen and sound card, for machines that have neither.
# Where none is running yet it starts Xvfb (a virtual 1920x1080 screen) and PulseAudio (which
# plays into its null sink at real-time pace, so the song position, the demo's clock, advances
# at real speed), then runs the command it is given on that screen.
# Usage: bash stubs/desktop.sh COMMAND [ARGS...]
set -u
export DISPLAY="${DISPLAY:-:99}"
socket="/tmp/.X11-unix/X${DISPLAY#:}"
if [ ! -e "$socket" ]; then
  Xvfb "$DISPLAY" -screen 0 1920x1080x24 -nolisten tcp >/dev/null 2>&1 &
  for _ in $(seq 50); do [ -e "$socket" ] && break; sleep 0.1; done
fi
pulseaudio --check 2>/dev/null || pulseaudio -D --exit-idle-time=-1 2>/dev/null
exec "$@"
