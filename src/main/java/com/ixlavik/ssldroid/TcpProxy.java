/*
 * serve binds the loopback listener and runs an accept loop on a thread named after the proxy,
 * starting one tunnel thread per accepted socket. Each tunnel opens a TLS socket to host:port,
 * sets the SNI and completes the handshake. It then pumps bytes both ways with two copy loops: one
 * on a new thread and one on the tunnel thread. Local and remote sockets go into a shared
 * synchronized list, so stop can close the listener and those sockets, ending the accept and copy
 * loops through their IOExceptions.
 */
package com.ixlavik.ssldroid;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import opt.log.OmLogger;

/**
 * Listens on 127.0.0.1:listenPort and carries each connection over TLS to host:port, sending
 * sni as the server name. The OpenVPN inside authenticates the server, so the tunnel takes the
 * server's certificate as it is. A PKCS12 keyFile, when given, is the client key.
 */
public class TcpProxy {
    private static final String TAG = "TcpProxy";
    private final String name;
    private final int listenPort;
    private final String host;
    private final int port;
    private final String keyFile;
    private final String keyPass;
    private final String sni;
    private final Context ctx;
    /**
     * Synchronized so tunnel threads can add while stop clears it. Sockets leave the list only
     * when stop clears it.
     */
    private final List<Socket> sockets = Collections.synchronizedList(new ArrayList<Socket>());
    private ServerSocket listener;

    public TcpProxy(String name, int listenPort, String host, int port, String keyFile, String keyPass, String sni, Context ctx) {
        this.name = name;
        this.listenPort = listenPort;
        this.host = host;
        this.port = port;
        this.keyFile = keyFile;
        this.keyPass = keyPass;
        this.sni = sni;
        this.ctx = ctx;
    }

    public void serve() throws IOException {
        // Binds before returning, so a port already in use throws to the caller rather than on the
        // thread. Backlog 50, reachable only from this device.
        listener = new ServerSocket(listenPort, 50, InetAddress.getByName("127.0.0.1"));
        // Captured in a final local so the loop keeps its own socket even if a later serve
        // replaces listener.
        final ServerSocket serverSocket = listener;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket local = serverSocket.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                tunnel(local);
                            }
                        }, name + "-tunnel").start();
                    }
                } catch (IOException e) {
                    // accept throws once stop closes the listener, which is how this loop normally
                    // ends.
                    OmLogger.logger.info(TAG, name + " stopped listening: " + e);
                }
            }
        }, name).start();
    }

    private void tunnel(final Socket local) {
        // Added before connecting so stop can close the local side while the remote connect or
        // handshake is still pending.
        sockets.add(local);
        try {
            // A new SSLContext per tunnel, so the key file is read again for each connection.
            final SSLSocket remote = (SSLSocket) sslContext().getSocketFactory().createSocket(host, port);
            sockets.add(remote);
            SSLParameters params = remote.getSSLParameters();
            // Replaces the server names the socket would send with sni. SNIHostName throws on a
            // null or malformed name, which lands in the catch below.
            params.setServerNames(Collections.singletonList(new SNIHostName(sni)));
            remote.setSSLParameters(params);
            // Handshaking before copying makes a TLS failure close local here instead of surfacing
            // later as a copy error.
            remote.startHandshake();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    copy(local, remote);
                }
            }, name + "-out").start();
            // This thread copies remote to local. Each copy closes both sockets when it ends, so
            // the other direction's read then fails and its thread ends too.
            copy(remote, local);
        } catch (Exception e) {
            OmLogger.logger.error(TAG, "Tunnel to " + host + ":" + port + " failed: " + e);
            close(local);
        }
    }

    private void copy(Socket from, Socket to) {
        byte[] buffer = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                // Flushed per chunk so small writes are sent at once instead of waiting in a
                // buffer.
                out.flush();
            }
        } catch (IOException e) {
            // An IOException is the usual end when the other direction has closed a socket, hence
            // debug level.
            OmLogger.logger.debug(TAG, "Copy ended: " + e);
        }
        // Closing an already closed socket does nothing more, so both copy loops and stop may
        // close the same sockets.
        close(from);
        close(to);
    }

    private SSLContext sslContext() throws Exception {
        KeyManager[] keyManagers = null;
        // Without a key file no client certificate is offered. keyPass must be non-null whenever
        // keyFile is set, since it unlocks both the store and the key.
        if (keyFile != null && keyFile.length() > 0) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keyFile)) {
                keyStore.load(in, keyPass.toCharArray());
            }
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keyStore, keyPass.toCharArray());
            keyManagers = factory.getKeyManagers();
        }
        // Both check methods return without throwing, so any server chain is accepted;
        // getAcceptedIssuers returns an empty array rather than null.
        TrustManager takeAsIs = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        // A null SecureRandom lets the provider choose its default source.
        context.init(keyManagers, new TrustManager[]{takeAsIs}, null);
        return context;
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    public void stop() {
        try {
            if (listener != null)
                listener.close();
        } catch (IOException ignored) {
        }
        // Iterating a synchronized list must hold its lock, or a tunnel thread adding a socket
        // would cause ConcurrentModificationException.
        synchronized (sockets) {
            for (Socket socket : sockets)
                close(socket);
            sockets.clear();
        }
    }
}
