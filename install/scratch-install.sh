#!/bin/bash
# Makes a scratch BASE from this folder and three archives made from the real packages (Tomcat
# 7.0.109 with its ports moved to HTTP_PORT/8105, HSQLDB 2.7.4, the built war as the webapp
# orderlystatsse), then runs UnixInstaller and ElastixInstaller, each into its own scratch folder
# under SCRATCH, checks that the installed Tomcat answers with the webapp deployed, and stops it
# with the installed init script. The installers' log goes to a local listener (SCRATCH/log.txt).
# Overridable: SCRATCH (target/install), HTTP_PORT (8180), LOG_PORT (8199).
set -e
cd "$(dirname "$0")/.."
SCRATCH=$(realpath -m ${SCRATCH:-target/install})
HTTP_PORT=${HTTP_PORT:-8180}
LOG_PORT=${LOG_PORT:-8199}
BASE=$SCRATCH/base
M2=~/.m2/repository
rm -rf $SCRATCH && mkdir -p $BASE/tomcat $BASE/orderlystatsse $SCRATCH/pack && cp -r install/installer install/hsqldb $BASE/

# Tomcat, its zip repacked as the tar.gz the installer unpacks
[ -f $M2/org/apache/tomcat/tomcat/7.0.109/tomcat-7.0.109.zip ] || mvn -q -B dependency:get -Dartifact=org.apache.tomcat:tomcat:7.0.109:zip
TC=$SCRATCH/pack/apache-tomcat-7.0.109
unzip -q -d $SCRATCH/pack $M2/org/apache/tomcat/tomcat/7.0.109/tomcat-7.0.109.zip && chmod +x $TC/bin/*.sh
sed -i -e "s/port=\"8080\"/port=\"$HTTP_PORT\"/" -e "s/port=\"8005\"/port=\"8105\"/" -e "/<Connector port=\"8009\"/d" $TC/conf/server.xml
# javax.mail is provided by Tomcat (the webapp's mail/Session resource)
mvn -q -B dependency:copy -Dartifact=com.sun.mail:javax.mail:1.6.2 -DoutputDirectory=$TC/lib
mvn -q -B dependency:copy -Dartifact=javax.activation:activation:1.1 -DoutputDirectory=$TC/lib
rm -rf $TC/webapps/*
tar -C $SCRATCH/pack -czf $BASE/tomcat/apache-tomcat-7.0.109.tar.gz apache-tomcat-7.0.109

# HSQLDB, in the layout of its distribution zip
H=$SCRATCH/pack/hsqldb-2.7.4/hsqldb
mkdir -p $H/lib $H/data
for a in hsqldb sqltool; do
  mvn -q -B dependency:copy -Dartifact=org.hsqldb:$a:2.7.4 -DoutputDirectory=$H/lib
  mv $H/lib/$a-2.7.4.jar $H/lib/$a.jar
done
jar -c -M -f $BASE/hsqldb/hsqldb-2.7.4.zip -C $SCRATCH/pack hsqldb-2.7.4

# the webapp: the built war, unpacked as orderlystatsse
mvn -q -B package -Dmaven.test.skip=true
mkdir $SCRATCH/pack/orderlystatsse && (cd $SCRATCH/pack/orderlystatsse && unzip -q $OLDPWD/target/backend-1.0.war)
tar -C $SCRATCH/pack -czf $BASE/orderlystatsse/orderlystatsseAllInOneCore.tar.gz orderlystatsse

mvn -q -B dependency:build-classpath -Dmdep.outputFile=$SCRATCH/cp.txt
CP=$PWD/target/classes:$(cat $SCRATCH/cp.txt)
python3 -c 'import http.server as h,sys
class L(h.BaseHTTPRequestHandler):
 def do_POST(s):
  print(s.rfile.read(int(s.headers["Content-Length"])).decode(),flush=True);s.send_response(200);s.end_headers()
h.HTTPServer(("127.0.0.1",int(sys.argv[1])),L).serve_forever()' $LOG_PORT > $SCRATCH/log.txt 2>/dev/null &
LISTENER=$!
trap "kill $LISTENER" EXIT
until curl -s -o /dev/null http://127.0.0.1:$LOG_PORT/; do sleep 0.2; done
ARGS="$BASE HOME apache-tomcat-7.0.109.tar.gz hsqldb-2.7.4.zip orderlystatsseAllInOneCore.tar.gz"

check() { # $1: the install's folder
  for i in $(seq 60); do curl -s -o /dev/null http://127.0.0.1:$HTTP_PORT/ && break; sleep 1; done
  ls -l $1/home/hsqldb/data/orderlystats.data
  grep "Deployment of web application directory" $1/home/tomcat/logs/catalina.out
  echo "HTTP $(curl -s -o /dev/null -w %{http_code} http://127.0.0.1:$HTTP_PORT/orderlystatsse/realtime/ActiveComet)" \
    "from /orderlystatsse/realtime/ActiveComet on port $HTTP_PORT"
  $1/etc/init.d/orderlystatsse stop
  sleep 2
  curl -s http://127.0.0.1:$HTTP_PORT/ >/dev/null && echo "still answering" && exit 1
  echo "stopped: nothing answers on port $HTTP_PORT"
}

U=$SCRATCH/unix
mkdir -p $U/home $U/etc/init.d $U/etc/logrotate.d
printf "$U/etc/init.d\n$U/etc/logrotate.d\n" | java -Dinstall.log=http://127.0.0.1:$LOG_PORT/log.php -cp $CP \
  com.evdelix.install.UnixInstaller ${ARGS/HOME/$U/home}
check $U

E=$SCRATCH/elastix
mkdir -p $E/home $E/etc/init.d $E/etc/logrotate.d
java -Dinstall.root=$E -Dinstall.log=http://127.0.0.1:$LOG_PORT/log.php -cp $CP \
  com.evdelix.install.ElastixInstaller ${ARGS/HOME/$E/home} < /dev/null
check $E
