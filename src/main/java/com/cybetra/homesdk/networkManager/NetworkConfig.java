/*
 * Holds the settings for one network: type, security, credentials, proxy, static addressing, DNS
 * and Wi-Fi options. It checks nothing and only stores what it is given. Fields start at non-null
 * defaults, so unset values read as empty strings, false, -1 or an empty list unless a caller
 * passes null.
 */
package com.cybetra.homesdk.networkManager;

import java.util.ArrayList;
import java.util.List;

public class NetworkConfig {
    /**
     * Fixed at construction by either constructor; it is the only field with no setter.
     */
    private final NetworkType networkType;
    /**
     * Null when the one-argument constructor is used, until setSecurityType is called.
     */
    private NetworkSecurityType securityType;
    private String name = "";
    private String password = "";
    private String proxyHost = "";
    /**
     * Defaults to -1 rather than null, so reading it before it is set does not need a null check.
     */
    private Integer proxyPort = -1;
    private String staticIp = "";
    private String gateway = "";
    private String networkPrefix = "";
    private String dns1 = "";
    private String dns2 = "";
    /**
     * The getter returns this same list and the setter stores the caller's list, so changes made
     * through either reference change this config.
     */
    private List<String> proxyExclusion = new ArrayList<>();
    // used with Wifi
    private Boolean avoidPoorWifi = false;
    /**
     * Like avoidPoorWifi, this is a Boolean wrapper: a setter can store null, and unboxing that
     * getter result into a boolean then throws NullPointerException.
     */
    private Boolean defaultExclude = false;
    private String certAlias= "";

    public NetworkConfig(NetworkType networkType) {
        this.networkType = networkType;
    }

    /**
     * networkName is stored in name; any argument passed as null replaces the empty-string
     * default, and every field not taken here keeps its default.
     */
    public NetworkConfig(NetworkType networkType, NetworkSecurityType securityType, String networkName, String password) {
        this.networkType = networkType;
        this.name = networkName;
        this.securityType = securityType;
        this.password = password;
    }

    public NetworkType getNetworkType() {
        return networkType;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public NetworkSecurityType getSecurityType() {
        return securityType;
    }

    public void setSecurityType(NetworkSecurityType securityType) {
        this.securityType = securityType;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Integer getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(Integer proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getStaticIp() {
        return staticIp;
    }

    public void setStaticIp(String staticIp) {
        this.staticIp = staticIp;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public String getNetworkPrefix() {
        return networkPrefix;
    }

    public void setNetworkPrefix(String networkPrefix) {
        this.networkPrefix = networkPrefix;
    }

    public String getDns1() {
        return dns1;
    }

    public void setDns1(String dns1) {
        this.dns1 = dns1;
    }

    public String getDns2() {
        return dns2;
    }

    public void setDns2(String dns2) {
        this.dns2 = dns2;
    }

    public List<String> getProxyExclusion() {
        return proxyExclusion;
    }

    public void setProxyExclusion(List<String> proxyExclusion) {
        this.proxyExclusion = proxyExclusion;
    }

    public Boolean getAvoidPoorWifi() {
        return avoidPoorWifi;
    }

    public void setAvoidPoorWifi(Boolean avoidPoorWifi) {
        this.avoidPoorWifi = avoidPoorWifi;
    }

    public Boolean getDefaultExclude() {
        return defaultExclude;
    }

    public void setDefaultExclude(Boolean defaultExclude) {
        this.defaultExclude = defaultExclude;
    }



    public String getCertAlias() {
        return certAlias;
    }

    public void setCertAlias(String certAlias) {
        this.certAlias = certAlias;
    }
}
