#!/bin/bash
# Starts the Server Edition: the example database, the Asterisk stand-in playing a scenario,
# the war built and deployed as /orderly in Tomcat 7.0.109 (NIO connector) under target/.
# Logs: target/standin.log; target/apache-tomcat-7.0.109/logs/catalina.out (the per-account
# "A1:" and per-queue "Q1" lines among them).
# Stop: CATALINA_PID=target/tomcat.pid target/apache-tomcat-7.0.109/bin/catalina.sh stop 10 -force; kill $(cat target/standin.pid)
# Overridable: SCENARIO (stubs/scenario-basic.txt), AMI_PORT (5038), HTTP_PORT (8080),
# SHUTDOWN_PORT (8005), DB (orderly: recreated by db.sh; another name is created alongside).
set -e
cd "$(dirname "$0")"
SCENARIO=${SCENARIO:-stubs/scenario-basic.txt}
AMI_PORT=${AMI_PORT:-5038}
HTTP_PORT=${HTTP_PORT:-8080}
SHUTDOWN_PORT=${SHUTDOWN_PORT:-8005}
DB=${DB:-orderly}
TC=target/apache-tomcat-7.0.109

if [ "$DB" = orderly ]; then
  bash db.sh example
else
  su postgres -c "psql -q -c \"DROP DATABASE IF EXISTS $DB\"" && su postgres -c "createdb -O orderly $DB"
  PGPASSWORD=orderly psql -q -h localhost -U orderly $DB -f src/main/resources/schema.sql -f src/main/resources/example.sql
fi
PGPASSWORD=orderly psql -q -h localhost -U orderly $DB -c "update account set managerport=$AMI_PORT where id=1"

mkdir -p target
java stubs/AsteriskStandIn.java ami $AMI_PORT manager secret $SCENARIO > target/standin.log 2>&1 &
echo $! > target/standin.pid

mvn -q -B package -Dmaven.test.skip=true

ZIP=~/.m2/repository/org/apache/tomcat/tomcat/7.0.109/tomcat-7.0.109.zip
[ -f $ZIP ] || mvn -q -B dependency:get -Dartifact=org.apache.tomcat:tomcat:7.0.109:zip
rm -rf $TC && unzip -q -d target $ZIP && chmod +x $TC/bin/*.sh
sed -i -e "s/protocol=\"HTTP\/1.1\"/protocol=\"org.apache.coyote.http11.Http11NioProtocol\"/" \
  -e "s/port=\"8080\"/port=\"$HTTP_PORT\"/" -e "s/port=\"8005\"/port=\"$SHUTDOWN_PORT\"/" \
  -e "/<Connector port=\"8009\"/d" $TC/conf/server.xml
# javax.mail is provided by Tomcat (the mail/Session resource of META-INF/context.xml)
mvn -q -B dependency:copy -Dartifact=com.sun.mail:javax.mail:1.6.2 -DoutputDirectory=$TC/lib
mvn -q -B dependency:copy -Dartifact=javax.activation:activation:1.1 -DoutputDirectory=$TC/lib
rm -rf $TC/webapps/*
mkdir $TC/webapps/orderly && (cd $TC/webapps/orderly && unzip -q ../../../backend-1.0.war)
sed -i "s/localhost\/orderly\"/localhost\/$DB\"/" $TC/webapps/orderly/WEB-INF/OrderlyStatsSE.xml
# the statistics listener: a second context /stats from the same war, with WEB-INF/stats-web.xml
mkdir $TC/stats && (cd $TC/stats && unzip -q ../../backend-1.0.war)
sed -i "s/localhost\/orderly\"/localhost\/$DB\"/" $TC/stats/WEB-INF/classes/stats/OrderlyCalls.xml
mkdir -p $TC/conf/Catalina/localhost
echo '<Context docBase="${catalina.base}/stats" altDDName="${catalina.base}/stats/WEB-INF/stats-web.xml"/>' > $TC/conf/Catalina/localhost/stats.xml
CATALINA_PID=$PWD/target/tomcat.pid $TC/bin/catalina.sh start
