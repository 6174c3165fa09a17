#!/bin/sh
# Starts the stand-ins (stubs/standin) and then the launcher, all in a loopback-only network
# namespace. Argument: the launcher's home directory (default ~/.launcher).
cd "$(dirname "$0")/.." || exit 1
[ -f target/launcher.jar ] || mvn -q -B package -DskipTests || exit 1
HOME_DIRECTORY="${1:-$HOME/.launcher}"
JAVA_HOME_DIRECTORY="$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")"
exec unshare -n bash -c '
ip link set lo up
java -cp target/launcher.jar standin.ServiceStandIn stubs/service-data.json target/standin.p12 &
STANDINS=$!
while ! (echo > /dev/tcp/127.0.0.1/443) 2>/dev/null; do sleep 0.2; done
java -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=target/standin.p12 -Djavax.net.ssl.trustStorePassword=changeit \
  -jar target/launcher.jar production 64 "$1" "$2" release
kill $STANDINS
' start "$JAVA_HOME_DIRECTORY" "$HOME_DIRECTORY"
