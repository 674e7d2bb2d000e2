#!/bin/bash
# Starts the local PostgreSQL cluster and (re)creates the database "orderly"
# (user orderly, password orderly) with the schema and, given "example", the example data.
set -e
cd "$(dirname "$0")"
pg_ctlcluster $(ls /etc/postgresql | tail -1) main start 2>/dev/null || true
su postgres -c "psql -q -c \"DROP DATABASE IF EXISTS orderly WITH (FORCE)\""
su postgres -c "psql -tc \"SELECT 1 FROM pg_roles WHERE rolname = 'orderly'\"" | grep -q 1 ||
  su postgres -c "psql -q -c \"CREATE ROLE orderly LOGIN PASSWORD 'orderly'\""
su postgres -c "psql -q -c \"CREATE DATABASE orderly OWNER orderly\""
PGPASSWORD=orderly psql -q -h localhost -U orderly orderly -f src/main/resources/schema.sql
if [ "$1" = example ]; then
  PGPASSWORD=orderly psql -q -h localhost -U orderly orderly -f src/main/resources/example.sql
fi
