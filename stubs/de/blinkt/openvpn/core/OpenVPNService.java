package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import de.blinkt.openvpn.VpnProfile;

/**
 * Stand-in for OpenVPN for Android's engine, which no registry serves, and its VPN device, which
 * is not rebuilt. Started with a profile, it opens the profile's remote (TCP or UDP), reports the
 * states CONNECTING, TCP_CONNECT, CONNECTED and NOPROCESS through VpnStatus, and counts the bytes
 * it receives. It speaks no OpenVPN protocol and carries no traffic of the device.
 */
public class OpenVPNService extends Service {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    public static final String EXTRA_PROFILE_UUID = "de.blinkt.openvpn.profileUUID";
    private final IBinder binder = new LocalBinder();
    private Connection connection;

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    /**
     * The binder is returned for any intent, whereas the library's service returns it only for the
     * START_SERVICE action.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = intent == null ? null : ProfileManager.get(this, intent.getStringExtra(EXTRA_PROFILE_UUID));
        if (profile != null) {
            if (connection != null)
                connection.stopVPN(true);
            ProfileManager.setConnectedVpnProfile(this, profile);
            connection = new Connection(profile);
            connection.start();
        }
        return START_NOT_STICKY;
    }

    /**
     * The running connection, or null when none runs.
     */
    public OpenVPNManagement getManagement() {
        return connection != null && connection.isAlive() ? connection : null;
    }

    private static class Connection extends Thread implements OpenVPNManagement {
        private final VpnProfile profile;
        private volatile boolean stopped;
        private volatile boolean replaced;
        private volatile Closeable socket;

        Connection(VpnProfile profile) {
            super("OpenVPN " + profile.mServerName);
            this.profile = profile;
        }

        @Override
        public void run() {
            VpnStatus.updateStateString("CONNECTING", VpnStatus.ConnectionStatus.LEVEL_CONNECTING);
            InetSocketAddress remote = new InetSocketAddress(profile.mServerName, profile.mServerPort);
            byte[] buffer = new byte[16384];
            long in = 0, lastReport = 0;
            try {
                DatagramSocket udp = null;
                Socket tcp = null;
                if (profile.mUseUdp) {
                    socket = udp = new DatagramSocket();
                    udp.connect(remote);
                    udp.setSoTimeout(1000);
                } else {
                    VpnStatus.updateStateString("TCP_CONNECT", VpnStatus.ConnectionStatus.LEVEL_CONNECTING);
                    socket = tcp = new Socket();
                    tcp.connect(remote, 10000);
                    tcp.setSoTimeout(1000);
                }
                // CONNECTED is reported as soon as the socket is open, whereas the library reports
                // it only once the OpenVPN handshake is done.
                VpnStatus.updateStateString("CONNECTED", VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
                VpnStatus.updateByteCount(0, 0);
                while (!stopped) {
                    try {
                        int n;
                        if (udp != null) {
                            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                            udp.receive(packet);
                            n = packet.getLength();
                        } else {
                            n = tcp.getInputStream().read(buffer);
                        }
                        if (n < 0)
                            break;
                        in += n;
                    } catch (SocketTimeoutException e) {
                        // no data this second
                    }
                    if (System.currentTimeMillis() - lastReport >= 1000) {
                        // Sent bytes are always reported as 0 here, unlike the library, which
                        // counts both directions.
                        VpnStatus.updateByteCount(in, 0);
                        lastReport = System.currentTimeMillis();
                    }
                }
            } catch (IOException e) {
                if (!stopped)
                    Log.e("OpenVPNService", "Connection to " + remote + " failed", e);
            } finally {
                close();
            }
            if (!replaced)
                VpnStatus.updateStateString("NOPROCESS", VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        }

        private void close() {
            try {
                if (socket != null)
                    socket.close();
            } catch (IOException ignored) {
            }
        }

        @Override
        public boolean stopVPN(boolean replaceConnection) {
            stopped = true;
            replaced = replaceConnection;
            close();
            return true;
        }
    }
}
