#!/usr/bin/env bash
# Stand-in database: installs and starts Debian's MariaDB server, then gives a fresh database
# `pin` (user pin/pin) with the function utl_raw.cast_to_raw and the tables of stubs/pindb.sql.
set -e
cd "$(dirname "$0")"
if ! command -v mariadbd >/dev/null && ! command -v mysqld >/dev/null; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
mariadb-admin ping >/dev/null 2>&1 || service mariadb start
mariadb <<'SQL'
drop database if exists pin;
drop database if exists utl_raw;
create database pin;
create database utl_raw;
create function utl_raw.cast_to_raw(s text) returns blob deterministic return cast(s as binary);
create or replace user pin@localhost identified by 'pin';
grant all on pin.* to pin@localhost;
grant execute on utl_raw.* to pin@localhost;
SQL
mariadb pin < pindb.sql
