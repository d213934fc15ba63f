/*
 * Collects OpenVPN client settings through setters and renders them as config text. Both
 * createConfig variants start from common() and append a CA block; createConfig1 also adds the
 * remote-cert-tls line. Setters should run before createConfig, since an unset string field is
 * appended as the text "null" and an unset int as 0.
 */
package com.ixlavik.Configuration;

import android.content.Context;

/**
 * Writes the OpenVPN client config from the values set. No remote line is written without an ip.
 */
public class ClientConfig {
    private String clientName;
    private String protocol;
    /**
     * Written as the port of the remote line, not as a port to listen on.
     */
    private int localPort;
    private String cipherMethod;
    private boolean compression;
    private boolean replay;
    private int verbLevel;
    private String ip;
    private String subnet;
    private String excludedRoutes;

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    public void setCipherMethod(String cipherMethod) {
        this.cipherMethod = cipherMethod;
    }

    public void setCompression(boolean compression) {
        this.compression = compression;
    }

    public void setReplay(boolean replay) {
        this.replay = replay;
    }

    public void setVerbLevel(int verbLevel) {
        this.verbLevel = verbLevel;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setSubnet(String subnet) {
        this.subnet = subnet;
    }

    public void setExcludedRoutes(String excludedRoutes) {
        this.excludedRoutes = excludedRoutes;
    }

    /**
     * The certificate, when there is one, is inlined as the CA.
     */
    public StringBuilder createConfig(Context ctx, String cert) {
        // A null, empty or whitespace-only cert leaves the config without a <ca> block. The cert
        // is trimmed so the closing tag sits on its own line.
        StringBuilder config = common();
        if (cert != null && cert.trim().length() > 0)
            config.append("<ca>\n").append(cert.trim()).append("\n</ca>\n");
        return config;
    }

    /**
     * For a server that must show the given certificate's TLS server certificate.
     */
    public StringBuilder createConfig1(Context ctx, String cert) {
        // cert must be non-null here, since it is trimmed without a check. The remote-cert-tls
        // line comes before the CA block.
        return common().append("remote-cert-tls server\n")
                .append("<ca>\n").append(cert.trim()).append("\n</ca>\n");
    }

    private StringBuilder common() {
        StringBuilder config = new StringBuilder();
        config.append("# ").append(clientName).append("\n");
        config.append("client\ndev tun\n");
        config.append("proto ").append(protocol).append("\n");
        if (ip != null && ip.length() > 0)
            config.append("remote ").append(ip).append(" ").append(localPort).append("\n");
        // resolv-retry infinite keeps retrying name resolution of the remote, and nobind leaves
        // the local port to the system.
        config.append("resolv-retry infinite\nnobind\n");
        config.append("cipher ").append(cipherMethod).append("\n");
        if (compression)
            config.append("comp-lzo\n");
        // no-replay is written only when replay is false, so replay protection follows the flag.
        if (!replay)
            config.append("no-replay\n");
        config.append("verb ").append(verbLevel).append("\n");
        // The server itself is reached outside the tunnel.
        config.append("route ").append(excludedRoutes).append(" ").append(subnet).append(" net_gateway\n");
        // Each call builds a new builder, so the CA blocks that createConfig and createConfig1
        // append never reach another call's result.
        return config;
    }
}
