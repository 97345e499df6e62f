# LDAP servers for LdapJobsTest (loopback only). Needs `apt-get update` done once before.
set -euo pipefail
export DEBIAN_FRONTEND=noninteractive
# S6: OpenLDAP slapd, dc=example,dc=com on ldap://127.0.0.1:3890/, rootdn cn=admin,dc=example,dc=com / secret
[ -x /usr/sbin/slapd ] || { echo "slapd slapd/no_configuration boolean true" | debconf-set-selections; apt-get install -y -qq slapd ldap-utils; }
D=/tmp/ci-slapd
[ -f $D/slapd.pid ] && kill "$(cat $D/slapd.pid)" 2>/dev/null && sleep 1
rm -rf $D && mkdir -p $D/db
printf '%s\n' 'include /etc/ldap/schema/core.schema' 'include /etc/ldap/schema/cosine.schema' 'include /etc/ldap/schema/inetorgperson.schema' \
  'modulepath /usr/lib/ldap' 'moduleload back_mdb' "pidfile $D/slapd.pid" 'database mdb' 'maxsize 104857600' 'suffix "dc=example,dc=com"' \
  'rootdn "cn=admin,dc=example,dc=com"' 'rootpw secret' "directory $D/db" > $D/slapd.conf
printf 'dn: dc=example,dc=com\nobjectClass: dcObject\nobjectClass: organization\ndc: example\no: Example\n' | /usr/sbin/slapadd -f $D/slapd.conf
/usr/sbin/slapd -f $D/slapd.conf -h ldap://127.0.0.1:3890/
# S7: 389 Directory Server (persistent search), dc=example,dc=com on ldap://127.0.0.1:3891/, cn=Directory Manager / secret-389
[ -x /usr/sbin/ns-slapd ] || apt-get install -y -qq 389-ds-base
P=/run/dirsrv/slapd-s7.pid
[ -f $P ] && kill "$(cat $P)" 2>/dev/null && while kill -0 "$(cat $P)" 2>/dev/null; do sleep 0.5; done
if [ ! -d /etc/dirsrv/slapd-s7 ]; then
  printf '[general]\nfull_machine_name = localhost\nsystemd = False\nstrict_host_checking = False\n[slapd]\ninstance_name = s7\nport = 3891\nsecure_port = 6391\nroot_password = secret-389\nself_sign_cert = False\n[backend-userroot]\nsuffix = dc=example,dc=com\ncreate_suffix_entry = True\n' > /tmp/ds389-s7.inf
  # dscreate starts the new instance through systemctl: run its setup with a plain ns-slapd start, bound to loopback
  /usr/bin/python3 - /tmp/ds389-s7.inf <<'EOF'
import sys, logging, lib389
from lib389.instance.setup import SetupDs
def start(self, *args, **kwargs):
    dse = self.ds_paths.config_dir + '/dse.ldif'
    text = open(dse).read()
    if 'nsslapd-listenhost' not in text:
        open(dse, 'w').write(text.replace('nsslapd-port: 3891\n', 'nsslapd-port: 3891\nnsslapd-listenhost: 127.0.0.1\n'))
    return plain_start(self, *args, **kwargs)
plain_start = lib389.DirSrv.start
lib389.DirSrv.with_systemd = lambda self: False
lib389.DirSrv.start = start
sys.exit(0 if SetupDs(log=logging.getLogger('dscreate')).create_from_inf(sys.argv[1]) else 1)
EOF
  kill "$(cat $P)"; while kill -0 "$(cat $P)" 2>/dev/null; do sleep 0.5; done
fi
mkdir -p /run/dirsrv /run/lock/dirsrv/slapd-s7 && chown dirsrv:dirsrv /run/dirsrv /run/lock/dirsrv/slapd-s7
/usr/sbin/ns-slapd -D /etc/dirsrv/slapd-s7 -i $P
for port in 3890 3891; do for i in $(seq 1 60); do ldapsearch -x -H ldap://127.0.0.1:$port/ -b '' -s base >/dev/null 2>&1 && break; sleep 0.5; done; done
