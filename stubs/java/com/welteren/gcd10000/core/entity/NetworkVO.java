// Stand-in for the camera P2P SDK: settings of one network interface of a camera (RET_GET_NETCFG "network").
package com.welteren.gcd10000.core.entity;

import java.io.Serializable;

public class NetworkVO implements Serializable {

    private final String type, ip, netmask, gw, mac, dhcp, dns1, dns2;

    /** type "wire" or "wireless"; dhcp "true"/"false". */
    public NetworkVO(String type, String ip, String netmask, String gw, String mac, String dhcp, String dns1, String dns2) {
        this.type = type;
        this.ip = ip;
        this.netmask = netmask;
        this.gw = gw;
        this.mac = mac;
        this.dhcp = dhcp;
        this.dns1 = dns1;
        this.dns2 = dns2;
    }

    public String getType() {
        return type;
    }

    public String getIp() {
        return ip;
    }

    public String getNetmask() {
        return netmask;
    }

    public String getGw() {
        return gw;
    }

    public String getMac() {
        return mac;
    }

    public String getDhcp() {
        return dhcp;
    }

    public String getDns1() {
        return dns1;
    }

    public String getDns2() {
        return dns2;
    }
}
