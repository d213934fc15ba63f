/*
 * Robolectric tests of the OpenConnect path through ConnectActivity. One test taps a row, connects
 * to a local TLS server, watches the connection screen reach full progress and count the reply
 * bytes, then disconnects. The other calls stopOpenconnect on a screen that is still connecting.
 * Conscrypt is off so that the JDK's TLS serves the local server.
 */
package com.ixlavik.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.ixlavik.Host;
import com.ixlavik.NewDashboard.ConnectActivity;
import com.ixlavik.utilities.PrefManager;
import com.techs.ixlavik.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class OpenConnectTest {
    @Test
    public void connectsShowsStatsAndDisconnects() throws Exception {
        // The server sends hello, which is 5 bytes: the 5 B awaited on the download counter.
        int tlsPort = Host.tlsServer("hello".getBytes(), new AtomicReference<>());
        String servers = "[{\"name\": \"Frankfurt\", \"server_mode\": \"1\", \"server_domain\": \"127.0.0.1\", \"port\": " + tlsPort
                + ", \"username\": \"user\", \"password\": \"secret\", \"sni\": [\"oc.test\"]}]";
        // An hour ahead, so isValidityExpired is false and the tap is not refused.
        long later = System.currentTimeMillis() + 3600 * 1000L;
        Host host = new Host(Host.url(Host.provisioning(new AtomicReference<>("{\"validity\": " + later + ", \"servers\": " + servers + "}"), new AtomicInteger())));
        Host.await(() -> host.rows().getChildCount() == 1);

        host.tap("Frankfurt");
        // peek leaves the intent queued, so startRequested below still starts it.
        assertEquals(GrantPermissionsActivity.class.getName(), shadowOf(host.app).peekNextStartedActivity().getComponent().getClassName());
        host.startRequested();
        View screen = host.activity.getSupportFragmentManager().findFragmentByTag("CF").getView();
        Host.await(() -> ((DonutProgress) screen.findViewById(R.id.connection_progress)).getProgress() == 100
                && "5 B".contentEquals(((TextView) screen.findViewById(R.id.download_volume_text)).getText()));
        assertEquals("user", ConnectActivity.AuthKey);

        screen.findViewById(R.id.disconnect_connection).performClick();
        // Checked right after the click without awaiting, so both states are expected to change
        // within the click itself.
        assertEquals(OpenVpnService.STATE_DISCONNECTED, host.openConnect.get().getConnectionState());
        assertEquals(ConnectActivity.VPN_CONNECTION_STATE.NOT_CONNECTED, new PrefManager(host.app).getConnectionState());
    }

    @Test
    public void stopOpenconnectDoesNothingInState6() throws Exception {
        Host host = new Host("http://127.0.0.1:1/");
        // Waits until the list fragment's service connection holds a service.
        Host.await(() -> host.list.mConn.service != null);
        host.activity.connecting("Frankfurt", 0);
        host.list.stopOpenconnect();
        // With a condition that holds at once, this runs one 50 ms looper step so posted work runs
        // before the check.
        Host.await(() -> true);
        assertNotNull(host.activity.getSupportFragmentManager().findFragmentByTag("CF"));
    }
}
