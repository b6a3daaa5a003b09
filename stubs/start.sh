#!/bin/bash
# Starts the ERP stand-in (stubs/erp_server.py): makes a fresh self-signed certificate, a trust
# store and a hosts file for the JVM (erp.fleet.test -> 127.0.0.1), then serves HTTPS on port 8443.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"; run="$here/run"
rm -rf "$run"; mkdir -p "$run"
openssl req -x509 -newkey rsa:2048 -nodes -days 2 -subj /CN=erp.fleet.test \
  -addext "subjectAltName=DNS:erp.fleet.test,DNS:app.inspection-server.example" \
  -keyout "$run/key.pem" -out "$run/cert.pem" 2>/dev/null
keytool -importcert -noprompt -alias stub -file "$run/cert.pem" -keystore "$run/trust.p12" -storetype PKCS12 -storepass changeit >/dev/null
printf '127.0.0.1 erp.fleet.test\n127.0.0.1 app.inspection-server.example\n' > "$run/hosts"
exec python3 "$here/erp_server.py" "$run/cert.pem" "$run/key.pem" "${STUB_PORT:-8443}"
