#!/bin/sh
# Starts the GX device stand-in until killed (see src/main/java/stubs/gxdevice/GxDevice.java):
#   stubs/gx-device/run.sh ADDRESS SERIAL PORTAL_ID [CERT_NAME]
# e.g. stubs/gx-device/run.sh 127.0.0.2 HQ0000TEST1 c0619ab00001
# or on the test network: ip netns exec gxlan stubs/gx-device/run.sh 10.77.0.2 HQ0000TEST1 c0619ab00001
# Ports 80 and 443: run as root.
set -e
here=$(dirname "$0")
out=$(mktemp -d)
m2=$HOME/.m2/repository
cp=$m2/org/jmdns/jmdns/3.6.0/jmdns-3.6.0.jar:$m2/org/slf4j/slf4j-api/2.0.7/slf4j-api-2.0.7.jar
javac -cp "$cp" -d "$out" $(find "$here/src/main/java" -name '*.java')
exec java -cp "$out:$cp" stubs.gxdevice.GxDevice "$@"
