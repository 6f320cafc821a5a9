#!/bin/sh
# Certificate of the web stand-in (stubs.web.WebServer) for every host in stubs/hosts: target/web.p12 (password
# changeit) is the server's key store and the test JVM's trust store (-Djavax.net.ssl.trustStore).
cd "$(dirname "$0")/.." && mkdir -p target && [ -f target/web.p12 ] || exec keytool -genkeypair -keystore target/web.p12 \
	-storetype PKCS12 -storepass changeit -alias web -keyalg RSA -validity 3650 -dname CN=web-stand-in \
	-ext "SAN=$(awk '!/^#/{for(i=2;i<=NF;i++)printf "%sdns:%s",(n++?",":""),$i}' stubs/hosts)"
