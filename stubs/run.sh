#!/usr/bin/env bash
# The README's start: the switch stand-in's DNS answer for the fallback domain (Debian's dnsmasq,
# when installed), then the app under Robolectric with the switch stand-in (stubs/host/HostRunner)
# for the given seconds. Extra -D options go on to Maven (see README).
cd "$(dirname "$0")/.."
seconds=${1:-30}
shift || true
if command -v dnsmasq >/dev/null; then
  dnsmasq --keep-in-foreground --no-resolv --no-hosts --bind-interfaces --listen-address=127.0.0.1 \
    --port=5353 --address=/switch.test/127.0.0.1 &
  dns=$!
  trap 'kill $dns' EXIT
fi
mvn -B test-compile surefire:test -Dtest=HostRunner -Drun.seconds="$seconds" -Ddns.servers=127.0.0.1:5353 "$@" \
  | grep -v -e '^\[INFO\] Download' -e '^Progress'
