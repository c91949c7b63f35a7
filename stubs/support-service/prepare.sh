#!/usr/bin/env bash
# Prepares the support service stand-in (server.js): its npm packages, and in DIR a key pair whose
# certificate names support-service.example and ipapi.co, and which the tests' JVM trusts.
# Usage: prepare.sh DIR
set -e
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$1"
[ -d "$here/node_modules" ] || npm ci --prefix "$here" --no-audit --no-fund
[ -f "$1/stand-in.p12" ] || keytool -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=support-service.example -ext SAN=dns:support-service.example,dns:ipapi.co \
    -storetype PKCS12 -keystore "$1/stand-in.p12" -storepass stand-in -keypass stand-in
