#!/bin/bash
# DBCPBrokenConnectionTest: drops the connections to MySQL (port 3306); accept_mysql.sh accepts them again
sudo /sbin/iptables -I INPUT -p tcp --dport 3306 -j DROP
