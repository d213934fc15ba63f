/*
 * Holder filled field by field by Information.fetchServerConfig, which writes the package-private
 * fields directly; other code reads them through the getters. isSelected is the one field that can
 * change after loading, through setSelected or direct access.
 */
package com.ixlavik.Provisioning;

import java.util.ArrayList;

/**
 * One VPN server of the provisioning response. server_mode "1" is OpenConnect to
 * server_domain:port; any other mode is OpenVPN to ip:port with the given protocol.
 */
public class ServerDetails {
    public boolean isSelected = false;
    String name;
    String server_mode;
    String server_domain;
    int port;
    String username;
    String password;
    String ip;
    int protocol;
    /**
     * getSniList returns this list itself, so a caller's changes alter this server's list.
     */
    ArrayList<String> sniList = new ArrayList<>();
    /**
     * Null when the response had no certificate or held JSON null.
     */
    String certificate;

    public String getName() {
        return name;
    }

    public String getServer_mode() {
        return server_mode;
    }

    public String getServerDomain() {
        return server_domain;
    }

    public int getPort() {
        return port;
    }

    public String getUserName() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getIp() {
        return ip;
    }

    public int getProtocol() {
        return protocol;
    }

    public ArrayList<String> getSniList() {
        return sniList;
    }

    public String getCertificate() {
        return certificate;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
