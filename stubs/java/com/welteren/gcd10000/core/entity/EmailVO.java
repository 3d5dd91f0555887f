// Stand-in for the camera P2P SDK: e-mail alarm settings of a camera (12 text fields).
package com.welteren.gcd10000.core.entity;

import java.io.Serializable;

public class EmailVO implements Serializable {

    private String enable, host, port, auth_enable, security, sender_addr, sender_psw, receiver_1, receiver_2, receiver_3, attach_snapshot, interval;

    public EmailVO() {
    }

    public EmailVO(String enable, String host, String port, String auth_enable, String security, String sender_addr, String sender_psw, String receiver_1, String receiver_2, String receiver_3, String attach_snapshot, String interval) {
        this.enable = enable;
        this.host = host;
        this.port = port;
        this.auth_enable = auth_enable;
        this.security = security;
        this.sender_addr = sender_addr;
        this.sender_psw = sender_psw;
        this.receiver_1 = receiver_1;
        this.receiver_2 = receiver_2;
        this.receiver_3 = receiver_3;
        this.attach_snapshot = attach_snapshot;
        this.interval = interval;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getAuth_enable() {
        return auth_enable;
    }

    public void setAuth_enable(String auth_enable) {
        this.auth_enable = auth_enable;
    }

    public String getSecurity() {
        return security;
    }

    public void setSecurity(String security) {
        this.security = security;
    }

    public String getSender_addr() {
        return sender_addr;
    }

    public void setSender_addr(String sender_addr) {
        this.sender_addr = sender_addr;
    }

    public String getSender_psw() {
        return sender_psw;
    }

    public void setSender_psw(String sender_psw) {
        this.sender_psw = sender_psw;
    }

    public String getReceiver_1() {
        return receiver_1;
    }

    public void setReceiver_1(String receiver_1) {
        this.receiver_1 = receiver_1;
    }

    public String getReceiver_2() {
        return receiver_2;
    }

    public void setReceiver_2(String receiver_2) {
        this.receiver_2 = receiver_2;
    }

    public String getReceiver_3() {
        return receiver_3;
    }

    public void setReceiver_3(String receiver_3) {
        this.receiver_3 = receiver_3;
    }

    public String getAttach_snapshot() {
        return attach_snapshot;
    }

    public void setAttach_snapshot(String attach_snapshot) {
        this.attach_snapshot = attach_snapshot;
    }

    public String getInterval() {
        return interval;
    }

    public void setInterval(String interval) {
        this.interval = interval;
    }
}
