#!/bin/bash
# NAS stand-in for Photosynthesis: a WebDAV server (rclone `serve webdav`, Debian package rclone)
# with Basic auth on 127.0.0.1, serving ${PHOSY_NAS_ROOT:-/tmp/phosy-nas}; the share folder
# photos/ lives inside it.
#   HTTP  base URL http://127.0.0.1:18080/photos/
#   HTTPS base URL https://127.0.0.1:18443/photos/  (self-signed certificate made at start by openssl)
#   user phosy, password phosy-pass
# usage: stubs/nas.sh start | stop
set -e
ROOT=${PHOSY_NAS_ROOT:-/tmp/phosy-nas}
RUN=${PHOSY_NAS_RUN:-/tmp/phosy-nas-run}
OPTS=(--user phosy --pass phosy-pass --dir-cache-time 0s --poll-interval 0 --log-level ERROR)

stop() {
  for p in http https; do
    if [ -f "$RUN/$p.pid" ]; then
      kill "$(cat "$RUN/$p.pid")" 2>/dev/null || true
      rm -f "$RUN/$p.pid"
    fi
  done
}

wait_port() {
  for _ in $(seq 50); do
    (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null && return 0
    sleep 0.2
  done
  echo "nas.sh: port $1 did not open (see $RUN/*.log)" >&2
  return 1
}

case "$1" in
  start)
    stop
    mkdir -p "$ROOT/photos" "$RUN"
    openssl req -x509 -newkey rsa:2048 -nodes -days 365 -subj "/CN=phosy-nas" \
      -keyout "$RUN/key.pem" -out "$RUN/cert.pem" 2>/dev/null
    rclone serve webdav "$ROOT" --addr 127.0.0.1:18080 "${OPTS[@]}" >"$RUN/http.log" 2>&1 &
    echo $! >"$RUN/http.pid"
    rclone serve webdav "$ROOT" --addr 127.0.0.1:18443 --cert "$RUN/cert.pem" --key "$RUN/key.pem" \
      "${OPTS[@]}" >"$RUN/https.log" 2>&1 &
    echo $! >"$RUN/https.pid"
    wait_port 18080
    wait_port 18443
    echo "NAS stand-in: http://127.0.0.1:18080/photos/ and https://127.0.0.1:18443/photos/ (phosy / phosy-pass), root $ROOT"
    ;;
  stop)
    stop
    ;;
  *)
    echo "usage: $0 start|stop" >&2
    exit 2
    ;;
esac
