/*
 * Plain holder for one network's SSID, network type, signal, security type and encryption type.
 * Every string field starts empty and each string setter turns null into an empty string, so the
 * string getters never return null.
 */
package com.ralvazo.m7.data;

/**
 * One Wi-Fi network as a camera reports it in a scan or in its current settings.
 */
public class M7WifiInfo {
    private String ssid = "";
    private String network_type = "";
    /**
     * signal defaults to 0, and setSignal stores any value as given, with no range check.
     */
    private int signal;
    private String security_type = "";
    private String encrypt_type = "";

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid == null ? "" : ssid;
    }

    public String getNetwork_type() {
        return network_type;
    }

    public void setNetwork_type(String network_type) {
        this.network_type = network_type == null ? "" : network_type;
    }

    public int getSignal() {
        return signal;
    }

    public void setSignal(int signal) {
        this.signal = signal;
    }

    public String getSecurity_type() {
        return security_type;
    }

    public void setSecurity_type(String security_type) {
        this.security_type = security_type == null ? "" : security_type;
    }

    public String getEncrypt_type() {
        return encrypt_type;
    }

    public void setEncrypt_type(String encrypt_type) {
        this.encrypt_type = encrypt_type == null ? "" : encrypt_type;
    }
}
