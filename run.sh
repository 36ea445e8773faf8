#!/bin/sh
# The start: the application server stand-in (com.adventnet.mfw.Server) for one call.
#   ./run.sh <class> <method> [args...]      e.g. ./run.sh com.adventnet.sas.signup.SASUtil checkAndAddSpace
# Builds the program first when it has not been built. JAVA_OPTS="-Dkey=value" overrides a setting;
# CLASSPATH adds to the class path (e.g. an upgrade handler).
set -e
cd "$(dirname "$0")"
[ -d target/classes ] && [ -f target/classpath.txt ] || mvn -q -B compile dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/classpath.txt
exec java $JAVA_OPTS -cp "target/classes:$(cat target/classpath.txt)${CLASSPATH:+:$CLASSPATH}" com.adventnet.mfw.Server "$@"
