#!/usr/bin/env bash
# Stand-in for the company's chat server: Debian's prosody on 127.0.0.1 with a MUC component, run as a
# private instance (config, data, log and pid in $VANTOP_XMPP_DIR, default /tmp/vantop-xmpp), with one
# account per staff member of the HR stand-in's data file: user = the staff number in lower case,
# password = the x_secret that the HR stand-in returns at login; domain and port = its xmpp_server/xmpp_port.
# Usage: bash stubs/xmpp/prosody.sh [stop]
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
dir=${VANTOP_XMPP_DIR:-/tmp/vantop-xmpp}
cfg=$dir/prosody.cfg.lua
pid=$dir/prosody.pid

running() { [ -f "$pid" ] && kill -0 "$(cat "$pid")" 2>/dev/null; }
if [ "${1:-}" = stop ]; then
  running && kill "$(cat "$pid")"
  exit 0
fi

if ! command -v prosody >/dev/null; then
  sudo=; [ "$(id -u)" = 0 ] || sudo=sudo
  $sudo apt-get update -qq
  $sudo apt-get install -y -qq prosody
  # the package's own service is not used
  $sudo service prosody stop >/dev/null 2>&1 || true
fi

# host, port, then "user password" lines, from the HR stand-in's data file
mapfile -t lines < <(python3 - "$here/../server/hr-data.json" <<'PY'
import json, sys
d = json.load(open(sys.argv[1]))
print(d['company']['xmppServer']); print(d['company']['xmppPort'])
for s in d['staff']:
    print(s['no'].lower(), s['xmppPassword'])
PY
)
host=${lines[0]}; port=${lines[1]}

mkdir -p "$dir/data"
new=$(cat <<CFG
run_as_root = true
data_path = "$dir/data"
certificates = "$dir"
pidfile = "$pid"
log = { info = "$dir/prosody.log" }
interfaces = { "127.0.0.1" }
c2s_ports = { $port }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_hashed"
c2s_stanza_size_limit = 10*1024*1024
modules_enabled = { "roster", "saslauth", "disco", "ping", "posix", "offline" }
modules_disabled = { "s2s" }
VirtualHost "$host"
Component "conference.$host" "muc"
CFG
)
# a changed setup (another port, say) needs a restart
if [ "$(cat "$cfg" 2>/dev/null)" != "$new" ] && running; then
  kill "$(cat "$pid")"; sleep 1
fi
printf '%s\n' "$new" > "$cfg"

for l in "${lines[@]:2}"; do
  read -r user pass <<< "$l"
  prosodyctl --config "$cfg" register "$user" "$host" "$pass" >/dev/null 2>&1
done

if ! running; then
  prosody --config "$cfg" -D
  for _ in $(seq 50); do
    (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break
    sleep 0.2
  done
fi
running || { cat "$dir/prosody.log"; exit 1; }
echo "prosody: $host:$port, $((${#lines[@]} - 2)) accounts, data in $dir"
