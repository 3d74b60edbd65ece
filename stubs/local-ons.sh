#!/bin/bash
# Stand-in set-up, not part of the tool: makes this machine the local ONS that
# ONSProvisioning provisions over SSH (OpenSSH and BIND 9 from Debian's packages,
# both on 127.0.0.1 only). Run as root; it can run again.
# ONS_USER and ONS_PASSWORD name the SSH user it makes (default ons / ons-password).
set -e
ONS_USER=${ONS_USER:-ons}
ONS_PASSWORD=${ONS_PASSWORD:-ons-password}

if [ ! -x /usr/sbin/sshd ] || [ ! -x /usr/sbin/named ] || [ ! -x /usr/bin/dig ] || [ ! -x /usr/bin/sudo ]; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q openssh-server bind9 sudo dnsutils
fi

# BIND: the layout the tool looks for, loopback only, nothing sent off the machine
touch /etc/default/bind9
mkdir -p /etc/bind/db
cat > /etc/bind/named.conf.options <<'CONF'
options {
	directory "/var/cache/bind";
	listen-on { 127.0.0.1; };
	listen-on-v6 { none; };
	recursion no;
	dnssec-validation no;
};
CONF

# SSH: loopback only, password login, /usr/sbin on the PATH (for rndc)
cat > /etc/ssh/sshd_config.d/local-ons.conf <<CONF
ListenAddress 127.0.0.1
PasswordAuthentication yes
SetEnv PATH=/usr/local/bin:/usr/bin:/bin:/usr/local/sbin:/usr/sbin:/sbin
CONF
id "$ONS_USER" >/dev/null 2>&1 || useradd -m -s /bin/bash "$ONS_USER"
echo "$ONS_USER:$ONS_PASSWORD" | chpasswd
echo "$ONS_USER ALL=(ALL) NOPASSWD: ALL" > /etc/sudoers.d/local-ons
chmod 440 /etc/sudoers.d/local-ons

/etc/init.d/ssh restart
/etc/init.d/named restart
