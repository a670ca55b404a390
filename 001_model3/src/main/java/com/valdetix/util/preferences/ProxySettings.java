/*
 * Holds a proxy's host, port, user name and password as mutable strings; each field stays null
 * until its setter is called, and no setter checks its value.
 */
package com.valdetix.util.preferences;

/**
 * Proxy server settings (host, port and optional login), kept in the user's preferences by
 * {@link RegistryPreferencesHelper}.
 */
public class ProxySettings {
    private String proxyHost;
    /**
     * The port is text, so a caller needing a number must parse it and handle blank or non-numeric
     * values.
     */
    private String proxyPort;
    private String proxyUser;
    private String proxyPassword;

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public String getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(String proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public void setProxyUser(String proxyUser) {
        this.proxyUser = proxyUser;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }
}
