#!/usr/bin/env bash
# The start: runs the plug-in class named by $1 on the request JSON $2 through the USSD engine
# stand-in, after making sure MariaDB (db/setup.sh) and the MoMo and SMS gateway stand-in are
# running. Builds first when a source is newer than the last build.
set -e
cd "$(dirname "$0")/.."
bash db/setup.sh
if [ ! -f target/classpath.txt ] || [ -n "$(find src stubs pom.xml -newer target/classpath.txt -type f | head -n 1)" ]; then
	mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
fi
cp="target/classes:target/test-classes:$(cat target/classpath.txt)"
port=$(sed -n 's|^SMS_URL=http://127.0.0.1:\([0-9]*\)/.*|\1|p' cfg/momo.properties)
up() { (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; }
if ! up; then
	mkdir -p log
	nohup java -cp "$cp" com.velsalin.mop.stubs.MomoGatewayStub >>log/gateway.log 2>&1 &
	for i in $(seq 40); do up && break; sleep 0.5; done
fi
java -cp "$cp" com.velsalin.mop.stubs.UssdEngineStub "$1" "$2"
