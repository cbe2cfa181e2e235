#!/usr/bin/env bash
# Starts, on this machine only, the services the repository browser and its tests use: Apache
# serving a fresh Subversion repository over HTTP (DAV; reads open, writes need the user) and a
# mosquitto broker. Ports, user and password come from the settings file (default: the tests' one).
# Installs Debian's packages when missing. Run again to start afresh.
set -eu
cd "$(dirname "$0")/.."
settings=$(realpath "${1:-src/test/resources/services.properties}")
dir=${JDDD_SERVICES_DIR:-/tmp/jddd-services}
prop() { sed -n "s/^$1=//p" "$settings"; }
svnUrl=$(prop svnRepository); broker=$(prop mqttBroker)
svnPort=$(echo "$svnUrl" | sed 's#.*:\([0-9]*\)/.*#\1#'); svnLoc=/${svnUrl#*://*/}
mqttPort=${broker##*:}

if ! command -v svnadmin >/dev/null || ! command -v mosquitto >/dev/null || ! command -v htpasswd >/dev/null \
   || [ ! -f /usr/lib/apache2/modules/mod_dav_svn.so ]; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q apache2 libapache2-mod-svn subversion mosquitto
fi

# stop what an earlier run of this script started
ours() { [ -f "$dir/$1.pid" ] && [ "$(ps -p "$(cat "$dir/$1.pid")" -o comm= 2>/dev/null)" = "$2" ]; }
ours httpd apache2 && kill "$(cat "$dir/httpd.pid")"
ours mosquitto mosquitto && kill "$(cat "$dir/mosquitto.pid")"
for i in $(seq 50); do
  ! ours httpd apache2 && ! ours mosquitto mosquitto && break; sleep 0.1
done
rm -rf "$dir" && mkdir -p "$dir"

# the repository: templates/ with the template panels, panels/ with an example and a link to it
svnadmin create "$dir/repo"
mkdir -p "$dir/seed/templates" "$dir/seed/panels"
cp scripts/templates/*.xml examples/shapes.xml "$dir/seed/templates/"
cp examples/shapes.xml "$dir/seed/panels/"
printf 'link shapes.xml' > "$dir/seed/panels/current.xml"
svn import -q -m "templates and example panels" --username "$(prop svnName)" "$dir/seed" "file://$dir/repo"
htpasswd -cbB "$dir/htpasswd" "$(prop svnName)" "$(prop svnPassword)" 2>/dev/null

user=""
if [ "$(id -u)" = 0 ]; then
  chown -R www-data:www-data "$dir/repo"; user="User www-data
Group www-data"
fi
m=/usr/lib/apache2/modules
cat > "$dir/httpd.conf" <<CONF
ServerRoot "$dir"
DefaultRuntimeDir "$dir"
PidFile "$dir/httpd.pid"
Listen 127.0.0.1:$svnPort
ServerName 127.0.0.1
$user
ErrorLog "$dir/error.log"
LoadModule mpm_event_module $m/mod_mpm_event.so
LoadModule authz_core_module $m/mod_authz_core.so
LoadModule authz_user_module $m/mod_authz_user.so
LoadModule authn_core_module $m/mod_authn_core.so
LoadModule authn_file_module $m/mod_authn_file.so
LoadModule auth_basic_module $m/mod_auth_basic.so
LoadModule dav_module $m/mod_dav.so
LoadModule dav_svn_module $m/mod_dav_svn.so
<Location $svnLoc>
  DAV svn
  SVNPath "$dir/repo"
  AuthType Basic
  AuthName "jddd panels"
  AuthUserFile "$dir/htpasswd"
  <LimitExcept GET PROPFIND OPTIONS REPORT>
    Require valid-user
  </LimitExcept>
</Location>
CONF
apache2 -f "$dir/httpd.conf" -k start

cat > "$dir/mosquitto.conf" <<CONF
listener $mqttPort 127.0.0.1
allow_anonymous true
CONF
setsid mosquitto -c "$dir/mosquitto.conf" >"$dir/mosquitto.log" 2>&1 < /dev/null &
echo $! > "$dir/mosquitto.pid"

for i in $(seq 100); do
  (exec 3<>/dev/tcp/127.0.0.1/$svnPort) 2>/dev/null && (exec 3<>/dev/tcp/127.0.0.1/$mqttPort) 2>/dev/null && break
  sleep 0.1
done
svn ls -R "$svnUrl" >/dev/null
echo "services: $svnUrl (user $(prop svnName)), $broker; state in $dir"
