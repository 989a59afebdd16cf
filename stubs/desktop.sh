#!/usr/bin/env bash
# Stand-in for a desktop's screen and sound card, for machines that have neither.
# Where none is running yet it starts Xvfb (a virtual 1920x1080 screen) and PulseAudio (which
# plays into its null sink at real-time pace, so the song position, the demo's clock, advances
# at real speed), then runs the command it is given on that screen.
# Usage: bash stubs/desktop.sh COMMAND [ARGS...]
set -u
if [ -z "${DISPLAY:-}" ]; then
  export DISPLAY=:99
  # Xvfb clears a stale lock of :99 itself and writes the display number once it takes
  # connections; where a live server already holds :99 it exits at once and that one is used.
  exec 3< <(Xvfb :99 -screen 0 1920x1080x24 -nolisten tcp -displayfd 1 2>/dev/null)
  read -r -t 10 -u 3 _ || true
  exec 3<&-
fi
pulseaudio --check 2>/dev/null || pulseaudio -D --exit-idle-time=-1 2>/dev/null
exec "$@"
