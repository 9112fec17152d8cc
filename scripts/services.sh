#!/bin/bash
# Starts the uSearch backend on this machine (as root): PostgreSQL + PostGIS with an
# empty database, Parse Server (server/) and the CamFind stand-in (stubs/camfind/).
# Installs what is missing first. Run or source it; `services.sh stop` stops both.
# Each run stops the servers of an earlier run and starts from an empty database.

usearch_services() (
  set -euo pipefail
  ROOT=$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)
  RUN_DIR=${USEARCH_RUN_DIR:-/tmp/usearch-services}
  export PORT=${PORT:-1337}
  export PARSE_MOUNT=${PARSE_MOUNT:-/parse}
  export DATABASE_URI=${DATABASE_URI:-postgres://usearch:usearch@localhost:5432/usearch}
  export APP_ID=${APP_ID:-usearch}
  export CLIENT_KEY=${CLIENT_KEY:-usearch-client-key}
  export MASTER_KEY=${MASTER_KEY:-usearch-master-key}
  export SERVER_URL=${SERVER_URL:-http://localhost:$PORT$PARSE_MOUNT}
  export FILES_DIR=${FILES_DIR:-$ROOT/server/files}
  export CAMFIND_PORT=${CAMFIND_PORT:-8090}
  export CAMFIND_KEY=${CAMFIND_KEY:-usearch-mashape-key}
  CAMFIND_URL=http://localhost:$CAMFIND_PORT

  fail() { echo "services.sh: $*" >&2; exit 1; }

  # answers URL [WORD]: the URL answers (any HTTP status), and its body has WORD if given.
  answers() {
    node -e 'fetch(process.argv[1]).then(r => r.text()).then(t => process.exit(t.includes(process.argv[2] || "") ? 0 : 1), () => process.exit(1))' "$1" "${2:-}"
  }

  stop_one() { # name
    local pidfile=$RUN_DIR/$1.pid pid
    [ -f "$pidfile" ] || return 0
    pid=$(cat "$pidfile")
    if kill -0 "$pid" 2>/dev/null && grep -qa index.js "/proc/$pid/cmdline" 2>/dev/null; then
      kill "$pid"
      for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.2; done
      kill -9 "$pid" 2>/dev/null || true
      echo "stopped $1 (pid $pid)"
    fi
    rm -f "$pidfile"
  }

  start_one() { # name dir script url word
    local log=$RUN_DIR/$1.log
    answers "$4" && fail "$4 already answers (not started by this script?); stop it first"
    cd "$2"
    nohup node "$3" >"$log" 2>&1 </dev/null &
    echo $! >"$RUN_DIR/$1.pid"
    for _ in $(seq 120); do
      if answers "$4" "$5"; then echo "$1 is up: $4 (log $log)"; return 0; fi
      kill -0 "$(cat "$RUN_DIR/$1.pid")" 2>/dev/null || break
      sleep 0.5
    done
    cat "$log" >&2
    fail "$1 did not come up at $4"
  }

  mkdir -p "$RUN_DIR"
  stop_one parse-server
  stop_one camfind
  [ "${1:-}" = stop ] && return 0

  # Install what is missing.
  local missing=()
  for p in postgresql postgresql-15-postgis-3; do
    dpkg-query -W -f='${Status}' "$p" 2>/dev/null | grep -q 'install ok installed' || missing+=("$p")
  done
  if [ ${#missing[@]} -gt 0 ]; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y "${missing[@]}"
  fi
  if [ ! -f "$ROOT/server/node_modules/.package-lock.json" ] ||
     [ "$ROOT/server/package-lock.json" -nt "$ROOT/server/node_modules/.package-lock.json" ]; then
    (cd "$ROOT/server" && npm ci --no-audit --no-fund)
  fi

  # PostgreSQL with an empty database usearch (owner usearch) and PostGIS.
  pg_ctlcluster 15 main status >/dev/null 2>&1 || pg_ctlcluster 15 main start
  for _ in $(seq 60); do pg_isready -q && break; sleep 0.5; done
  pg_isready -q || fail "PostgreSQL does not answer"
  psql_() { runuser -u postgres -- psql -v ON_ERROR_STOP=1 -qAt "$@"; }
  [ "$(psql_ -c "SELECT 1 FROM pg_roles WHERE rolname = 'usearch'")" = 1 ] ||
    psql_ -c "CREATE ROLE usearch LOGIN PASSWORD 'usearch'"
  psql_ -c "DROP DATABASE IF EXISTS usearch WITH (FORCE)"
  psql_ -c "CREATE DATABASE usearch OWNER usearch"
  psql_ -d usearch -c "CREATE EXTENSION postgis"
  rm -rf "$FILES_DIR"

  start_one parse-server "$ROOT/server" index.js "$SERVER_URL/health" ok
  start_one camfind "$ROOT/stubs/camfind" index.js "$CAMFIND_URL/" ""

  echo "Parse Server: $SERVER_URL (app id $APP_ID, client key $CLIENT_KEY, master key $MASTER_KEY)"
  echo "CamFind stand-in: $CAMFIND_URL (X-Mashape-Key: $CAMFIND_KEY)"
  echo "Database: $DATABASE_URI; files: $FILES_DIR; logs and pids: $RUN_DIR"
)

if [ "${BASH_SOURCE[0]}" != "$0" ]; then
  usearch_services "$@"
else
  usearch_services "$@"; exit $?
fi
