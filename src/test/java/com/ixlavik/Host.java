/*
 * Drives ConnectActivity under Robolectric for tests. The constructor points the app's stored
 * provisioning URL at a test server, registers the two VPN services so that binds reach them, and
 * builds the activity and its server-list fragment. Static helpers start a local HTTP provisioning
 * server and a local TLS server, and await runs the main looper until a condition holds. After an
 * app action, startRequested starts the activities and services the app recorded, in the system's
 * place. rows, tap and screen find, click and read the list and the screen as text.
 */
package com.ixlavik;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixlavik.NewDashboard.ConnectActivity;
import com.ixlavik.core.OpenVpnService;
import com.ixlavik.fragments.ServerListFragment;
import com.sun.net.httpserver.HttpServer;
import com.techs.ixlavik.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.net.ssl.ExtendedSSLSession;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import de.blinkt.openvpn.core.OpenVPNService;

/**
 * Plays the host's part for ConnectActivity under Robolectric: binds and starts the services and
 * starts the activities that the app asks for, and reads the screen.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ServiceController<OpenVPNService> openVpn = Robolectric.buildService(OpenVPNService.class).create();
    public final ServiceController<OpenVpnService> openConnect = Robolectric.buildService(OpenVpnService.class).create();
    public final ActivityController<ConnectActivity> controller;
    public final ConnectActivity activity;
    public final ServerListFragment list;

    public Host(String provisioningUrl) {
        ShadowVpnService.setPrepareResult(null); // the user has allowed the VPN
        // Writes the same preferences file and key that PrefManager reads, so getProvisioningUrl
        // returns the test server instead of the string resource. It is stored before setup below,
        // so the activity sees it from creation on.
        app.getSharedPreferences("ixlavik", 0).edit().putString("provisioning_url", provisioningUrl).commit();
        Intent openVpnIntent = new Intent(app, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE);
        // Robolectric returns this binder only to a bindService call whose intent equals this one,
        // action included.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(openVpnIntent,
                new ComponentName(app, OpenVPNService.class), openVpn.get().onBind(openVpnIntent));
        Intent openConnectIntent = new Intent(app, OpenVpnService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(openConnectIntent,
                new ComponentName(app, OpenVpnService.class), openConnect.get().onBind(openConnectIntent));
        // setup drives the activity through create, start and resume, so its fragments exist for
        // the lookup below.
        controller = Robolectric.buildActivity(ConnectActivity.class).setup();
        activity = controller.get();
        list = (ServerListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.list_container);
    }

    /**
     * A provisioning server on a free port of this machine answering with the body; count counts
     * its requests.
     */
    public static HttpServer provisioning(final AtomicReference<String> body, final AtomicInteger count) throws Exception {
        // Port 0 takes a free port and backlog 0 leaves the system default; url reads the chosen
        // port back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            count.incrementAndGet();
            // The body is read on each request, so a test can change it between requests and the
            // next request answers with the new text.
            byte[] bytes = body.get().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    /**
     * A TLS server on a free port of this machine; its tests run with @ConscryptMode(OFF), as the
     * JDK's own TLS tells a server the SNI name. It keeps each connection's SNI name in sni, and
     * sends it the reply, or with no reply echoes what it reads, until it closes.
     */
    public static int tlsServer(final byte[] reply, final AtomicReference<String> sni) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Host.class.getResourceAsStream("/server.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        // Port 0 picks a free port; only the loopback address accepts connections, with up to 50
        // waiting.
        final ServerSocket server = context.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // One thread serves connections one after another, so a second client waits until the
        // first closes.
        Thread thread = new Thread(() -> {
            while (true) {
                try (SSLSocket socket = (SSLSocket) server.accept()) {
                    // The handshake runs first so that the session holds the client's requested
                    // server names; with several names, the last one read stays in sni.
                    socket.startHandshake();
                    for (SNIServerName name : ((ExtendedSSLSession) socket.getSession()).getRequestedServerNames())
                        sni.set(((SNIHostName) name).getAsciiName());
                    // The reply goes out once, right after the handshake. The loop then reads
                    // until the client closes, dropping the data when there is a reply and echoing
                    // it back otherwise.
                    if (reply != null)
                        socket.getOutputStream().write(reply);
                    byte[] buffer = new byte[1024];
                    for (int n; (n = socket.getInputStream().read(buffer)) != -1; )
                        if (reply == null)
                            socket.getOutputStream().write(buffer, 0, n);
                } catch (Exception e) {
                    // Any failure ends only that connection; the thread leaves its loop only once
                    // the server socket has been closed.
                    if (server.isClosed())
                        return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }

    public static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/provisioning";
    }

    /**
     * Runs the main looper, its clock included, until the condition holds, for at most 15 s.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Each round advances the Robolectric clock by 50 ms and then sleeps 50 ms of real time.
        // So 300 rounds give background threads 15 s to deliver and the looper 15 s of posted
        // delays.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean())
                return;
            Thread.sleep(50);
        }
        fail("timed out");
    }

    /**
     * Starts the activities, then the services, that the app asked for (binding asks too).
     */
    public void startRequested() throws Exception {
        Intent intent;
        // getNextStartedActivity removes each intent it returns, so nothing is started twice.
        // Activities come first, so any services they ask for during setup are already queued for
        // the second loop.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null)
            Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            (intent.getComponent().getClassName().equals(OpenVPNService.class.getName()) ? openVpn : openConnect)
                    .withIntent(intent).startCommand(0, 1);
    }

    public RecyclerView rows() {
        return activity.findViewById(R.id.list_view_server_list);
    }

    /**
     * Taps the row of the server with that name.
     */
    public void tap(String name) {
        // Only rows the RecyclerView has laid out are its children. Each row whose name matches is
        // clicked on its connect_layout, not on the row itself.
        for (int i = 0; i < rows().getChildCount(); i++) {
            View row = rows().getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.tv_server_name)).getText().toString()))
                row.findViewById(R.id.connect_layout).performClick();
        }
    }

    /**
     * Each line a visible text; a list row is one line, its logo's resource name first.
     */
    public List<String> screen() {
        List<String> lines = new ArrayList<>();
        read(activity.getWindow().getDecorView(), lines, null);
        return lines;
    }

    /**
     * Walks the view tree depth-first, skipping views that are not shown and everything under
     * them. Outside a RecyclerView, row is null and each text becomes its own line. Each child of
     * a RecyclerView gets a fresh builder that collects its texts and image resource names in tree
     * order, giving one trimmed line per row. For example, a row with the du logo, the text 1 and
     * the name du Dubai becomes [du] 1 du Dubai.
     */
    private void read(View view, List<String> lines, StringBuilder row) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString();
            if (row != null)
                row.append(text).append(" ");
            else
                lines.add(text);
        }
        if (row != null && view instanceof ImageView && ((ImageView) view).getDrawable() != null)
            row.append("[").append(app.getResources().getResourceEntryName(shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId())).append("] ");
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                StringBuilder childRow = view instanceof RecyclerView ? new StringBuilder() : row;
                read(group.getChildAt(i), lines, childRow);
                if (view instanceof RecyclerView)
                    lines.add(childRow.toString().trim());
            }
        }
    }
}
