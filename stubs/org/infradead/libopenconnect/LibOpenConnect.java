package org.infradead.libopenconnect;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Stand-in for the OpenConnect protocol engine and its VPN device, which are not rebuilt: it takes
 * the user name and password, opens a TLS connection to the server and counts the bytes that
 * arrive until the server or cancel() closes it. It runs no VPN protocol and checks no
 * certificate.
 */
public class LibOpenConnect {
    public volatile long rxBytes;
    public volatile long txBytes;
    private volatile SSLSocket socket;

    public void connect(String host, int port, String username, String password) throws IOException {
        if (username == null || username.isEmpty() || password == null || password.isEmpty())
            throw new IOException("No user name or password");
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            socket = (SSLSocket) context.getSocketFactory().createSocket(host, port);
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
        socket.startHandshake();
    }

    /**
     * Counts what arrives until the connection closes.
     */
    public void mainloop() throws IOException {
        InputStream in = socket.getInputStream();
        byte[] buffer = new byte[16384];
        int n;
        while ((n = in.read(buffer)) != -1)
            rxBytes += n;
    }

    public void cancel() {
        try {
            if (socket != null)
                socket.close();
        } catch (IOException ignored) {
        }
    }
}
