#!/usr/bin/env bash
# Stand-in for the platform's metadata database, not the worker's own code: installs and starts
# Debian's PostgreSQL, makes sure role and database "sparky" (password "sparky") exist on
# localhost:5432, then rebuilds schemas meta and sparky by applying every stubs/metadata/*.sql in
# name order (00_base.sql drops and recreates both schemas). Idempotent; run it as root.
set -euo pipefail

here="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"

as_postgres() {
    if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else sudo -u postgres "$@"; fi
}

if ! command -v pg_lsclusters >/dev/null 2>&1 || ! command -v psql >/dev/null 2>&1; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi

# the cluster on port 5432 (create one if the install left none)
cluster="$(pg_lsclusters --no-header | awk '$3 == 5432 { print $1 " " $2; exit }')"
if [ -z "$cluster" ]; then
    version="$(ls /usr/lib/postgresql | sort -n | tail -1)"
    pg_createcluster --port 5432 "$version" main
    cluster="$version main"
fi
set -- $cluster
# a server that already answers on the port is used as it is, even one that pg_lsclusters can't see
if ! pg_isready -q -h localhost -p 5432 && ! pg_lsclusters --no-header "$1" "$2" | grep -q online; then
    # a socket lock left by a server that no longer runs stops the start while its pid is still taken, by
    # another process or by the old server's zombie: pg_ctlcluster's own test (no postgres in its cmdline)
    # clears it; an old server still shutting down is waited for
    lock=/var/run/postgresql/.s.PGSQL.5432.lock
    for _ in $(seq 1 30); do
        pid="$(head -1 "$lock" 2>/dev/null || true)"
        if [ -n "$pid" ] && ! grep -qa postgres "/proc/$pid/cmdline" 2>/dev/null; then rm -f "$lock"; fi
        pg_ctlcluster "$1" "$2" start && break
        sleep 1
    done
fi
for _ in $(seq 1 30); do
    pg_isready -q -h localhost -p 5432 && break
    sleep 1
done
pg_isready -h localhost -p 5432

if [ "$(as_postgres psql -p 5432 -tAc "SELECT 1 FROM pg_roles WHERE rolname = 'sparky'")" != 1 ]; then
    as_postgres psql -p 5432 -v ON_ERROR_STOP=1 -c "CREATE ROLE sparky LOGIN SUPERUSER PASSWORD 'sparky'"
fi
if [ "$(as_postgres psql -p 5432 -tAc "SELECT 1 FROM pg_database WHERE datname = 'sparky'")" != 1 ]; then
    as_postgres psql -p 5432 -v ON_ERROR_STOP=1 -c "CREATE DATABASE sparky OWNER sparky"
fi

export PGPASSWORD=sparky PGOPTIONS="-c client_min_messages=warning"
for f in "$here"/*.sql; do
    echo "applying $(basename "$f")"
    psql -q -h localhost -p 5432 -U sparky -d sparky -v ON_ERROR_STOP=1 -f "$f"
done
