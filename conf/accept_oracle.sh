#!/bin/bash
# DBCPBrokenConnectionTest: accepts the connections to Oracle (port 1521) that drop_oracle.sh dropped
sudo /sbin/iptables -D INPUT -p tcp --dport 1521 -j DROP
