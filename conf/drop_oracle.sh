#!/bin/bash
# DBCPBrokenConnectionTest: drops the connections to Oracle (port 1521); accept_oracle.sh accepts them again
sudo /sbin/iptables -I INPUT -p tcp --dport 1521 -j DROP
