#!/usr/bin/env bash
# The project's own test network: a network namespace "gxlan" (the stand-in GX lives there, 10.77.0.2)
# joined to this machine by a veth pair (10.77.0.1 here), with multicast (mDNS 224.0.0.251, SSDP
# 239.255.255.250) routed onto that link, so that discovery traffic never leaves the machine.
# usage: tools/testnet.sh up|down   (root)
set -u
case "${1:-up}" in
  up)
    ip netns list | grep -q '^gxlan' && exit 0
    ip netns add gxlan
    ip link add gxhost type veth peer name gxdev
    ip link set gxdev netns gxlan
    ip addr add 10.77.0.1/24 dev gxhost; ip link set gxhost multicast on up
    ip netns exec gxlan ip addr add 10.77.0.2/24 dev gxdev
    ip netns exec gxlan ip link set gxdev multicast on up
    ip netns exec gxlan ip link set lo up
    ip route replace 224.0.0.0/4 dev gxhost
    ip netns exec gxlan ip route replace 224.0.0.0/4 dev gxdev
    ;;
  down)
    ip route del 224.0.0.0/4 dev gxhost 2>/dev/null
    ip link del gxhost 2>/dev/null; ip netns del gxlan 2>/dev/null; true ;;
esac
