#!/usr/bin/env bash
# 개발 실행: 대역 서버(stubs/server)를 띄우고, 앱을 001_desktop/dev/ttc-dev-run.properties로 그 서버에 붙여 켠다.
# 이 명령이 띄운 서버는 앱을 닫으면 함께 멈춘다.
set -euo pipefail
cd "$(dirname "$0")"
export JAVA_HOME="${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-* | tail -1)}"
mvn -B -q install -Dmaven.test.skip=true
mvn -B -q -pl stubs/server,001_desktop dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
# 이미 떠 있는 대역 서버가 있으면 그것을 쓰고 그대로 둔다(로그인 유지는 같은 서버가 살아 있어야 재시작 뒤에도 남는다).
stub=
if ! curl -s -o /dev/null http://127.0.0.1:18080/; then
    "$JAVA_HOME/bin/java" -cp "stubs/server/target/classes:$(cat stubs/server/target/classpath.txt)" org.selnonia.app.stub.StubServerKt &
    stub=$!
fi
trap 'if [ -n "$stub" ]; then kill $stub 2>/dev/null; fi' EXIT
for _ in $(seq 60); do
    curl -s -o /dev/null http://127.0.0.1:18080/ && break
    sleep 0.5
done
"$JAVA_HOME/bin/java" -cp "001_desktop/dev:001_desktop/target/classes:$(cat 001_desktop/target/classpath.txt)" org.selnonia.app.desktop.MainKt
