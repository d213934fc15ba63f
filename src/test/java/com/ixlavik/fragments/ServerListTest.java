/*
 * Robolectric tests of the server list against a local provisioning server. They cover rows built
 * from the response, a failed refresh, the refresh button's lock and its connection-state check,
 * and the validity and password checks a row tap makes before connecting. start serves a response
 * and waits for its three rows, and the server is stopped after each test.
 */
package com.ixlavik.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ixlavik.Host;
import com.ixlavik.NewDashboard.ConnectActivity;
import com.ixlavik.utilities.PrefManager;
import com.sun.net.httpserver.HttpServer;
import com.techs.ixlavik.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ServerListTest {
    /**
     * Only the first entry has an address. The rows show the logos etisalat_wifi, du and
     * default_flag for these names.
     */
    private static final String SERVERS = "[{\"name\": \"Etisalat WiFi\", \"ip\": \"127.0.0.1\", \"port\": 1, \"protocol\": 6, \"sni\": [\"a.test\"]},"
            + " {\"name\": \"du Dubai\", \"protocol\": 6, \"sni\": [\"b.test\"]}, {\"name\": \"Berlin\", \"protocol\": 6, \"sni\": [\"c.test\"]}]";
    private final AtomicReference<String> body = new AtomicReference<>();
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private Host host;

    /**
     * A validity of 0 counts as expired, since 0 is never later than now.
     */
    private static String response(long validity, boolean passwordInvalid) {
        return "{\"validity\": " + validity + ", \"password_invalid\": " + passwordInvalid + ", \"servers\": " + SERVERS + "}";
    }

    private void start(String response) throws Exception {
        body.set(response);
        server = Host.provisioning(body, requests);
        host = new Host(Host.url(server));
        Host.await(() -> host.rows().getChildCount() == 3);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void provisioningResponseReachesTheRows() throws Exception {
        start(response(0, false));
        // The first two screen lines are other texts, so the three rows sit at indices 2 to 4,
        // each giving its logo, position and name.
        assertEquals(Arrays.asList("[etisalat_wifi] 0 Etisalat WiFi", "[du] 1 du Dubai", "[default_flag] 2 Berlin"),
                host.screen().subList(2, 5));

        // One fragment after recreation shows that the restored list fragment is not added a
        // second time.
        ConnectActivity restored = host.controller.recreate().get(); // as after a rotation
        Host.await(() -> ((RecyclerView) restored.findViewById(R.id.list_view_server_list)).getChildCount() == 3);
        assertEquals(1, restored.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void failedRequestKeepsTheListAndStopsTheSpinner() throws Exception {
        start(response(0, false));
        // With the server gone the refresh fails, yet the spinner must stop and the three rows
        // must stay.
        server.stop(0);
        SwipeRefreshLayout swipe = host.activity.findViewById(R.id.swipe_refresh_layout);
        swipe.setRefreshing(true);
        host.list.onRefresh();
        Host.await(() -> !swipe.isRefreshing());
        assertEquals(3, host.rows().getChildCount());
    }

    @Test
    public void refreshButtonActsOnlyWhenNotConnectedAndLocksFor3000ms() throws Exception {
        start(response(0, false));
        host.activity.actionRefresh.performClick();
        // The click makes request 2, after the one sent at start; this polls up to 5 s of real
        // time for it.
        for (int i = 0; requests.get() < 2 && i < 100; i++)
            Thread.sleep(50);
        // 2900 ms after the click the lock still holds, so the next click sends nothing. 100 ms
        // more reaches 3000 ms, and the click after that sends request 3.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2900));
        host.activity.actionRefresh.performClick();
        Thread.sleep(500);
        assertEquals(2, requests.get());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        host.activity.actionRefresh.performClick();
        Host.await(() -> requests.get() == 3);

        // Once the state is CONNECTING, a click after the lock has run out still sends nothing.
        new PrefManager(host.app).setConnectionState(ConnectActivity.VPN_CONNECTION_STATE.CONNECTING);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3000));
        host.activity.actionRefresh.performClick();
        Thread.sleep(500);
        assertEquals(3, requests.get());
    }

    @Test
    public void rowClickChecksValidityThenPasswordThenConnects() throws Exception {
        long later = System.currentTimeMillis() + 3600 * 1000L;
        start(response(0, false));
        // Validity 0 makes the tap stop at the validity toast.
        host.tap("Berlin");
        assertEquals("Your validity expired", ShadowToast.getTextOfLatestToast());

        // Validity is now an hour ahead with password_invalid set, so the tap stops at the
        // password toast and opens no connection screen.
        body.set(response(later, true));
        host.activity.sendProvisiningRequest();
        // Waits for the stored response to change rather than assuming the request is done when
        // the call returns.
        Host.await(() -> new PrefManager(host.app).isPasswordInvalid());
        host.tap("Berlin");
        assertEquals("Password has changed,please logout and login again with changed password", ShadowToast.getTextOfLatestToast());
        assertFalse(host.activity.getSupportFragmentManager().findFragmentByTag("CF") != null);

        // With both checks passing, the tap opens the connection screen and stores CONNECTING.
        body.set(response(later, false));
        host.activity.sendProvisiningRequest();
        Host.await(() -> !new PrefManager(host.app).isPasswordInvalid());
        host.tap("Berlin");
        assertNotNull(host.activity.getSupportFragmentManager().findFragmentByTag("CF"));
        assertEquals(ConnectActivity.VPN_CONNECTION_STATE.CONNECTING, new PrefManager(host.app).getConnectionState());
    }
}
