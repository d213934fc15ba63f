/*
 * Robolectric tests of the OpenVPN path: a quick connect through a local TLS tunnel, the profile
 * each protocol number produces, TcpProxy relaying both ways, and the connection screen's progress
 * for an unknown state name. profile reads back the VpnProfile the worker saved under
 * Constants.VPN_PROFILE_NAME. Conscrypt is off so that the JDK's TLS serves the local server and
 * reports the SNI name.
 */
package com.ixlavik.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.ixlavik.Host;
import com.ixlavik.NewDashboard.ConnectActivity;
import com.ixlavik.Tunnel.Constants;
import com.ixlavik.Tunnel.LaunchVPN;
import com.ixlavik.ssldroid.TcpProxy;
import com.ixlavik.utilities.CredentialCheck;
import com.ixlavik.utilities.PrefManager;
import com.techs.ixlavik.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.io.DataInputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class OpenVpnConnectionTest {
    /**
     * The SNI list handed to each SelectedServer in eachProtocolTakesItsOwnConfigBranch.
     */
    private final ArrayList<String> sni = new ArrayList<>(Arrays.asList("vpn.example.test"));

    private VpnProfile profile(Host host) {
        return ProfileManager.getInstance(host.app).getProfileByName(Constants.VPN_PROFILE_NAME);
    }

    @Test
    public void connectsThroughTheTunnelAndDisconnects() throws Exception {
        AtomicReference<String> seenSni = new AtomicReference<>();
        int tlsPort = Host.tlsServer("hello".getBytes(), seenSni);
        String servers = "[{\"name\": \"Tunnel\", \"ip\": \"127.0.0.1\", \"port\": " + tlsPort + ", \"protocol\": 3, \"sni\": [\"vpn.example.test\"]}]";
        long later = System.currentTimeMillis() + 3600 * 1000L;
        Host host = new Host(Host.url(Host.provisioning(new AtomicReference<>("{\"validity\": " + later + ", \"servers\": " + servers + "}"), new AtomicInteger())));
        Host.await(() -> host.rows().getChildCount() == 1);

        host.activity.findViewById(R.id.quick_connect).performClick();
        // Taken right after the click; a chronometer base above it shows the session timer was set
        // later than this moment.
        long shown = SystemClock.elapsedRealtime();
        // The worker is an AsyncTask, so the LaunchVPN request is awaited rather than expected
        // when the click returns.
        Host.await(() -> shadowOf(host.app).peekNextStartedActivity() != null);
        assertEquals(LaunchVPN.class.getName(), shadowOf(host.app).peekNextStartedActivity().getComponent().getClassName());
        assertEquals(profile(host).getUUID().toString(), shadowOf(host.app).peekNextStartedActivity().getStringExtra("com.example.vpn.shortcutProfileUUID"));
        host.startRequested();

        View screen = host.activity.getSupportFragmentManager().findFragmentByTag("CF").getView();
        TextView downloaded = screen.findViewById(R.id.download_volume_text);
        // 5 B counts the five bytes of hello that the TLS server sends.
        Host.await(() -> ((DonutProgress) screen.findViewById(R.id.connection_progress)).getProgress() == 100 && "5 B".contentEquals(downloaded.getText()));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.connected_layout).getVisibility());
        assertTrue(((Chronometer) screen.findViewById(R.id.session_time_text)).getBase() > shown);
        // The TLS server recorded the name from the entry's sni list, so the connection reached it
        // through the tunnel.
        assertEquals("vpn.example.test", seenSni.get());

        screen.findViewById(R.id.disconnect_connection).performClick();
        Host.await(() -> host.activity.getSupportFragmentManager().findFragmentByTag("CF") == null);
        assertEquals(ConnectActivity.VPN_CONNECTION_STATE.NOT_CONNECTED, new PrefManager(host.app).getConnectionState());
        // The profile's server port is the tunnel's local port; a refused connection shows the
        // tunnel stopped listening on disconnect.
        try {
            new Socket("127.0.0.1", profile(host).mServerPort).close();
            fail("the tunnel still listens");
        } catch (ConnectException expected) {
        }

        synchronized (ProfileManager.class) { // holds the next worker before it saves the profile
            host.activity.findViewById(R.id.quick_connect).performClick();
            // While the class lock is held, this await finds a blocked thread whose top frame is
            // in ProfileManager. The disconnect below then runs before that worker can go on.
            Host.await(() -> Thread.getAllStackTraces().entrySet().stream().anyMatch(t -> t.getKey().getState() == Thread.State.BLOCKED
                    && t.getValue()[0].getClassName().equals(ProfileManager.class.getName())));
            host.activity.disconenctConnection(false);
        }
        // Once the lock is released the worker finishes. No LaunchVPN request follows, so a
        // disconnect during the worker keeps it from launching.
        Host.await(() -> host.list.workerAsyncTask.getStatus() == AsyncTask.Status.FINISHED);
        assertNull(shadowOf(host.app).peekNextStartedActivity());
    }

    @Test
    public void eachProtocolTakesItsOwnConfigBranch() throws Exception {
        Host host = new Host("http://127.0.0.1:1/");
        // Protocols 6 and 5 point the profile straight at the server, with UDP only for 5, and
        // create no TcpProxy.
        host.list.executeTask(new SelectedServer("127.0.0.1", 7006, 6, sni, null), host.activity, CredentialCheck.RequestType.SELECTED_SERVER);
        assertEquals("127.0.0.1 7006 false null", describe(profile(host)));
        host.list.executeTask(new SelectedServer("127.0.0.1", 7005, 5, sni, null), host.activity, CredentialCheck.RequestType.SELECTED_SERVER);
        assertEquals("127.0.0.1 7005 true null", describe(profile(host)));
        assertNull(host.list.tp);

        // Protocols 1 and 3 start a TcpProxy and point the profile at its local port, which falls
        // between 1196 and 1214 here. The CA value given with protocol 1 is stored with a trailing
        // newline. Each proxy is stopped at once so its port is freed.
        host.list.executeTask(new SelectedServer("127.0.0.1", 7001, 1, sni, "CERT"), host.activity, CredentialCheck.RequestType.SELECTED_SERVER);
        host.list.tp.stop();
        int localPort = profile(host).mServerPort;
        assertTrue(localPort >= 1196 && localPort <= 1214);
        assertEquals("127.0.0.1 " + localPort + " false CERT\n", describe(profile(host)));
        host.list.executeTask(new SelectedServer("127.0.0.1", 7003, 3, sni, null), host.activity, CredentialCheck.RequestType.SELECTED_SERVER);
        host.list.tp.stop();
        assertEquals("127.0.0.1 " + profile(host).mServerPort + " false null", describe(profile(host)));
        // The four configs above each queued one LaunchVPN start, consumed here in order.
        for (int i = 0; i < 4; i++)
            assertEquals(LaunchVPN.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());

        // An empty address starts nothing.
        host.list.executeTask(new SelectedServer("", 7006, 6, sni, null), host.activity, CredentialCheck.RequestType.SELECTED_SERVER);
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    private static String describe(VpnProfile profile) {
        return profile.mServerName + " " + profile.mServerPort + " " + profile.mUseUdp + " " + profile.mCaFilename;
    }

    @Test
    public void tcpProxyCopiesBothWays() throws Exception {
        // A null reply makes the server echo whatever it reads.
        int tlsPort = Host.tlsServer(null, new AtomicReference<>());
        int localPort;
        // Opening and closing a ServerSocket on port 0 yields a port number for the proxy to
        // listen on.
        try (ServerSocket free = new ServerSocket(0)) {
            localPort = free.getLocalPort();
        }
        TcpProxy proxy = new TcpProxy("test", localPort, "127.0.0.1", tlsPort, "", "", "echo.example.test", null);
        // The test connects as soon as serve returns, so it relies on the port listening by then.
        proxy.serve();
        try (Socket socket = new Socket("127.0.0.1", localPort)) {
            // A 10 s read timeout makes a stalled relay fail the test instead of hanging it.
            socket.setSoTimeout(10000);
            socket.getOutputStream().write("ping".getBytes());
            byte[] echoed = new byte[4];
            // readFully waits for all 4 bytes even if they arrive in pieces.
            new DataInputStream(socket.getInputStream()).readFully(echoed);
            assertArrayEquals("ping".getBytes(), echoed);
        }
        proxy.stop();
    }

    @Test
    public void connectionStateKeepsTheLastProgressForAnUnknownName() throws Exception {
        Host host = new Host("http://127.0.0.1:1/");
        host.activity.connecting("Tunnel", 0);
        // Stored as a connect in progress would leave it, before the state updates are fed in.
        new PrefManager(host.app).setConnectionState(ConnectActivity.VPN_CONNECTION_STATE.CONNECTING);
        ConnectionFragment screen = (ConnectionFragment) host.activity.getSupportFragmentManager().findFragmentByTag("CF");
        DonutProgress progress = screen.getView().findViewById(R.id.connection_progress);
        // AUTH moves the progress first. The unknown name that follows must leave it at that
        // value, 45 as asserted, with the connected layout still hidden.
        VpnStatus.currentState = "AUTH";
        screen.connectionState(VpnStatus.ConnectionStatus.LEVEL_CONNECTING);
        VpnStatus.currentState = "UNKNOWN_STATE";
        screen.connectionState(VpnStatus.ConnectionStatus.LEVEL_CONNECTING);
        assertEquals(45, (int) progress.getProgress());
        assertFalse(screen.getView().findViewById(R.id.connected_layout).isShown());
    }
}
