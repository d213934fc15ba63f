package com.ixlavik.NewDashboard;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.ixlavik.Provisioning.Information;
import com.ixlavik.core.OpenVpnService;
import com.ixlavik.core.UpdateStats;
import com.ixlavik.core.VPNConnector;
import com.ixlavik.fragments.ConnectionFragment;
import com.ixlavik.fragments.ServerListFragment;
import com.ixlavik.utilities.PrefManager;
import com.techs.ixlavik.R;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import de.blinkt.openvpn.core.VpnStatus;

import opt.log.OmLogger;

/**
 * The dashboard: the server list, and while connecting or connected the connection screen
 * (tagged "CF") above it. It fetches the server list and feeds the connection screen with the
 * OpenVPN states and byte counts and the OpenConnect stats.
 */
public class ConnectActivity extends AppCompatActivity implements ConnectionFragment.OnFragmentInteractionListener,
        UpdateStats, VpnStatus.StateListener, VpnStatus.ByteCountListener {
    private static final String TAG = "ConnectActivity";
    /**
     * The OpenConnect user name and password of the server being connected.
     */
    public static String AuthKey;
    public static String AuthPass;
    /**
     * With 1 the server list keeps its own copy of the provisioned list.
     */
    public static int networkStatus = 0;
    public View actionRefresh;
    public TextView connect_text;
    private ServerListFragment serverListFragment;
    private PrefManager prefManager;
    private String connectingServerName;

    public enum VPN_CONNECTION_STATE {
        NOT_CONNECTED, CONNECTING, CONNECTED
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);
        prefManager = new PrefManager(this);
        actionRefresh = findViewById(R.id.action_refresh);
        connect_text = findViewById(R.id.connect_text);
        // After a rotation the system has restored the list already.
        serverListFragment = (ServerListFragment) getSupportFragmentManager().findFragmentById(R.id.list_container);
        if (serverListFragment == null) {
            serverListFragment = new ServerListFragment(this);
            getSupportFragmentManager().beginTransaction().add(R.id.list_container, serverListFragment).commit();
        }
        actionRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                serverListFragment.onRefreshOnClickButoon();
            }
        });
        findViewById(R.id.quick_connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prefManager.isValidityExpired()) {
                    Toast.makeText(ConnectActivity.this, "Your validity expired", Toast.LENGTH_LONG).show();
                } else if (prefManager.isPasswordInvalid()) {
                    Toast.makeText(ConnectActivity.this, "Password has changed,please logout and login again with changed password", Toast.LENGTH_LONG).show();
                } else {
                    serverListFragment.startQuickConnection();
                }
            }
        });
        VpnStatus.addStateListener(this);
        VpnStatus.addByteCountListener(this);
        sendProvisiningRequest();
    }

    @Override
    protected void onDestroy() {
        VpnStatus.removeStateListener(this);
        VpnStatus.removeByteCountListener(this);
        serverListFragment.mConn.unbind();
        super.onDestroy();
    }

    /**
     * Fetches the provisioning response off the main thread and stores it when it is JSON. The
     * list is told either way, so a failed request keeps the stored list and stops the spinner.
     */
    public void sendProvisiningRequest() {
        final String url = prefManager.getProvisioningUrl();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        ByteArrayOutputStream body = new ByteArrayOutputStream();
                        try (InputStream in = connection.getInputStream()) {
                            byte[] buffer = new byte[8192];
                            int n;
                            while ((n = in.read(buffer)) != -1)
                                body.write(buffer, 0, n);
                        }
                        String response = body.toString("UTF-8");
                        new JSONObject(response);
                        Information.saveResponse(ConnectActivity.this, response);
                    } else {
                        OmLogger.logger.error(TAG, "Provisioning answered " + connection.getResponseCode());
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    OmLogger.logger.error(TAG, "Provisioning request failed: " + e);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (serverListFragment.getView() != null)
                            serverListFragment.gotProvisiongResponse();
                    }
                });
            }
        }, "Provisioning").start();
    }

    /**
     * The connection screen while its views exist, else null.
     */
    private ConnectionFragment connectionFragment() {
        ConnectionFragment connectionFragment = (ConnectionFragment) getSupportFragmentManager().findFragmentByTag("CF");
        return connectionFragment != null && connectionFragment.getView() != null ? connectionFragment : null;
    }

    /**
     * Shows a new connection screen for the server.
     */
    public void connecting(String name, int progress) {
        connectingServerName = name;
        actionRefresh.setClickable(false);
        actionRefresh.setAlpha(0.5f);
        connect_text.setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.connection_container, ConnectionFragment.newInstance(name, String.valueOf(progress)), "CF")
                .commitNow();
    }

    public void cancelConnection() {
        disconenctConnection(false);
    }

    /**
     * Tears down the list's connection, the OpenVPN engine and the tunnel, and a running
     * OpenConnect connection. The OpenConnect service is stopped directly: stopOpenconnect() calls
     * back into this method.
     */
    public void disconenctConnection(boolean isSameServerClicked) {
        serverListFragment.disconnectConnection(isSameServerClicked);
        OpenVpnService service = serverListFragment.mConn.service;
        if (service != null && service.getConnectionState() != OpenVpnService.STATE_DISCONNECTED)
            service.stopVPN();
        disConencted(isSameServerClicked);
    }

    /**
     * Removes the connection screen, after the click that may have called this, and frees the
     * refresh button.
     */
    public void disConencted(boolean isSameServerClicked) {
        Fragment connectionFragment = connectionFragment();
        if (connectionFragment != null)
            getSupportFragmentManager().beginTransaction().remove(connectionFragment).commit();
        connect_text.setVisibility(View.GONE);
        actionRefresh.setClickable(true);
        actionRefresh.setAlpha(1f);
    }

    @Override
    public void conenctionFragmentCancelConnection() {
        cancelConnection();
    }

    @Override
    public void conenctionFragmentDisconnectConnection() {
        disconenctConnection(false);
    }

    /**
     * OpenConnect (mode "1") stats; state 5 also marks the connection CONNECTED.
     */
    @Override
    public void updateUIStats(OpenVpnService service, VPNConnector connector) {
        ConnectionFragment connectionFragment = connectionFragment();
        if (connectionFragment == null)
            return;
        if (service.getConnectionState() == OpenVpnService.STATE_CONNECTED
                && prefManager.getConnectionState() == VPN_CONNECTION_STATE.CONNECTING) {
            prefManager.setConnectionState(VPN_CONNECTION_STATE.CONNECTED);
            serverListFragment.connectionConnected();
        }
        connectionFragment.updateStatsForMode1(service, connector, connectingServerName);
    }

    /**
     * OpenVPN (mode "0") states, from the engine's thread.
     */
    @Override
    public void updateState(String state, final VpnStatus.ConnectionStatus level) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ConnectionFragment connectionFragment = connectionFragment();
                if (connectionFragment == null)
                    return;
                if (level == VpnStatus.ConnectionStatus.LEVEL_CONNECTED
                        && prefManager.getConnectionState() == VPN_CONNECTION_STATE.CONNECTING) {
                    prefManager.setConnectionState(VPN_CONNECTION_STATE.CONNECTED);
                    serverListFragment.connectionConnected();
                }
                connectionFragment.connectionState(level);
            }
        });
    }

    /**
     * OpenVPN (mode "0") byte counts, from the engine's thread: speeds from the change, volumes
     * from the totals.
     */
    @Override
    public void updateByteCount(final long in, final long out, final long diffIn, final long diffOut) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ConnectionFragment connectionFragment = connectionFragment();
                if (connectionFragment == null)
                    return;
                connectionFragment.receiveTraffic(
                        getString(R.string.oneway_bytecount2, OpenVpnService.humanReadableByteCount(in, true)),
                        getString(R.string.oneway_bytecount2, OpenVpnService.humanReadableByteCount(out, true)),
                        getString(R.string.oneway_bytecount1, OpenVpnService.humanReadableByteCount(diffIn, true)),
                        getString(R.string.oneway_bytecount1, OpenVpnService.humanReadableByteCount(diffOut, true)));
            }
        });
    }
}
