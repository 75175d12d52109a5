/*
 * Proxy connection settings (address, port, credentials and domain), compared by value and printed
 * as JSON.
 */
package com.solmeto.thormobile.domain.grouppolicy;

import com.solmeto.thormobile.helpers.GsonSerializer;

import java.util.Objects;

public class ProxyInfo {
    public String address;
    public int port;
    public String username;
    public String password;
    public String domain;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ProxyInfo proxyInfo = (ProxyInfo) o;
        // All five fields must match, and the string fields may be null on both sides.
        return port == proxyInfo.port &&
                Objects.equals(address, proxyInfo.address) &&
                Objects.equals(username, proxyInfo.username) &&
                Objects.equals(password, proxyInfo.password) &&
                Objects.equals(domain, proxyInfo.domain);
    }

    @Override
    public int hashCode() {
        // The hash covers the same five fields as equals.
        return Objects.hash(address, port, username, password, domain);
    }

    @Override
    public String toString() {
        // The JSON includes username and password as they are stored.
        return GsonSerializer.serialize(this, ProxyInfo.class);
    }
}
