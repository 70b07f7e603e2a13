#!/usr/bin/env bash
# Machine setup (not a stand-in): a real FTP server for the FTP deployment (FtpDeploy) on this machine.
# Installs vsftpd from Debian's packages and runs it on 127.0.0.1:21 with plain FTP and FTPS (explicit TLS,
# AUTH TLS), passive mode only, for the local user kdtftp (password kdtftp-local, files in /srv/knuddels-ftp).
# The certificate is self-signed for FtpDeploy's two upload hosts; /etc/knuddels-ftp/truststore.p12 holds the
# JDK's trusted certificates plus this one (password changeit) for -Djavax.net.ssl.trustStore. /etc/hosts maps
# both host names to 127.0.0.1. Uploads are throttled to 1 MB/s so that a running upload can be followed and
# cancelled. Idempotent; run as root. `.ci/run` calls it; the README says how to use it.
set -euo pipefail
trap 'echo "ftp-setup.sh: failed at line $LINENO" >&2' ERR
NAMES="devappupload.knuddels.de appupload.knuddels.de"
USER_NAME=kdtftp USER_PASS=kdtftp-local ROOT=/srv/knuddels-ftp DIR=/etc/knuddels-ftp

command -v vsftpd >/dev/null && command -v openssl >/dev/null || { apt-get update -q; DEBIAN_FRONTEND=noninteractive apt-get install -y -q vsftpd openssl; }

# The user logs in by FTP only: no shell, its own PAM service without the shell check, jailed in its folder.
id "$USER_NAME" >/dev/null 2>&1 || useradd -M -d "$ROOT" -s /usr/sbin/nologin "$USER_NAME"
echo "$USER_NAME:$USER_PASS" | chpasswd
mkdir -p "$ROOT" "$DIR" /var/run/vsftpd/empty
chown "$USER_NAME:" "$ROOT"
echo "$USER_NAME" > "$DIR/users"
printf '@include common-auth\n@include common-account\n@include common-session\n' > /etc/pam.d/vsftpd-knuddels

if [ ! -s "$DIR/cert.pem" ] || [ ! -s "$DIR/key.pem" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=devappupload.knuddels.de" \
    -addext "subjectAltName=DNS:devappupload.knuddels.de,DNS:appupload.knuddels.de" \
    -keyout "$DIR/key.pem" -out "$DIR/cert.pem" 2>/dev/null
  chmod 600 "$DIR/key.pem"
fi

JAVA_HOME_DIR=$(java -XshowSettings:properties -version 2>&1 | sed -n 's/^ *java.home = //p')
rm -f "$DIR/truststore.tmp"
keytool -importkeystore -noprompt -srckeystore "$JAVA_HOME_DIR/lib/security/cacerts" -srcstorepass changeit \
  -destkeystore "$DIR/truststore.tmp" -deststoretype PKCS12 -deststorepass changeit >/dev/null 2>&1
keytool -importcert -noprompt -alias knuddels-ftp -file "$DIR/cert.pem" -keystore "$DIR/truststore.tmp" \
  -storetype PKCS12 -storepass changeit >/dev/null 2>&1
chmod 644 "$DIR/truststore.tmp"
mv -f "$DIR/truststore.tmp" "$DIR/truststore.p12"

grep -q "devappupload.knuddels.de" /etc/hosts || echo "127.0.0.1 $NAMES" >> /etc/hosts

[ -e /etc/vsftpd.conf.debian ] || cp /etc/vsftpd.conf /etc/vsftpd.conf.debian
cat > /etc/vsftpd.conf <<EOF
# Written by .ci/ftp-setup.sh (Debian's original: /etc/vsftpd.conf.debian).
listen=YES
listen_ipv6=NO
listen_address=127.0.0.1
anonymous_enable=NO
local_enable=YES
write_enable=YES
local_umask=022
chroot_local_user=YES
allow_writeable_chroot=YES
userlist_enable=YES
userlist_deny=NO
userlist_file=$DIR/users
pam_service_name=vsftpd-knuddels
secure_chroot_dir=/var/run/vsftpd/empty
seccomp_sandbox=NO
isolate_network=NO
pasv_enable=YES
pasv_min_port=40000
pasv_max_port=40199
local_max_rate=1048576
xferlog_enable=YES
utf8_filesystem=YES
# FTPS (explicit TLS) and plain FTP on the same port; FtpDeploy opens each data connection with a new TLS session.
ssl_enable=YES
force_local_logins_ssl=NO
force_local_data_ssl=NO
allow_anon_ssl=NO
ssl_sslv2=NO
ssl_sslv3=NO
ssl_tlsv1=YES
require_ssl_reuse=NO
ssl_ciphers=HIGH
rsa_cert_file=$DIR/cert.pem
rsa_private_key_file=$DIR/key.pem
EOF

service vsftpd restart >/dev/null
for i in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/21) 2>/dev/null && exit 0; sleep 0.2; done
echo "vsftpd did not start on 127.0.0.1:21" >&2; exit 1
