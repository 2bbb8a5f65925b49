#!/bin/bash
# DBCPBrokenConnectionTest: accepts the connections to MySQL (port 3306) that drop_mysql.sh dropped
sudo /sbin/iptables -D INPUT -p tcp --dport 3306 -j DROP
