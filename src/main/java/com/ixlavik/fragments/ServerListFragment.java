/*
 * Shows the servers from the stored provisioning config in a RecyclerView and starts or stops a
 * VPN connection for the row the user taps. A tap goes through startConnection, which first resets
 * state with disconnectConnection. In VPN mode "0" it then starts a worker AsyncTask that runs
 * executeTask. For protocols other than 5 and 6, executeTask starts a local TcpProxy.
 * configureAndStartVpn then builds an OpenVPN config text, saveProfile parses and stores it, and
 * startVPN launches LaunchVPN. In mode "1" the row tap goes through startOpenconnectVPN instead,
 * and the VPNConnector pushes updates back to the UI. The parts share the selection indices, the
 * worker, the proxy tp guarded by a lock on this fragment, the bound mService, and the connection
 * state and server name kept in PrefManager.
 */
package com.ixlavik.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.techs.ixlavik.R;
import com.ixlavik.Configuration.ClientConfig;
import com.ixlavik.NewDashboard.ConnectActivity;
import com.ixlavik.Provisioning.Information;
import com.ixlavik.Provisioning.ServerConfig;
import com.ixlavik.Provisioning.ServerDetails;
import com.ixlavik.Tunnel.Config;
import com.ixlavik.Tunnel.Constants;
import com.ixlavik.Tunnel.LaunchVPN;
import com.ixlavik.core.GrantPermissionsActivity;
import com.ixlavik.core.OpenVpnService;
import com.ixlavik.core.ProfileManager;
import com.ixlavik.core.UpdateStats;
import com.ixlavik.core.VPNConnector;
import com.ixlavik.core.VpnProfile;
import com.ixlavik.ssldroid.TcpProxy;
import com.ixlavik.utilities.CredentialCheck;
import com.ixlavik.utilities.PrefManager;
import com.ixlavik.utilities.Studio;

import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.OpenVPNService;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Random;

import opt.log.OmLogger;

/**
 * This class is used to show the server list
 */
public class ServerListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Index into serversDetailList of the row whose server carries the selection flag; -1 means
     * none. configureRow shows a connect or disconnect button only on this row.
     * disconnectConnection and connectionConnected clear the flag at this index and reset it to
     * -1, so any value other than -1 must be a valid index.
     */
    public int selectedPosition = -1;
    public int imageType = 0;
    public int connectedPosition = -1;
    /**
     * Same -1 convention as selectedPosition; the reset paths clear the flag at this index too, so
     * any other value must also be a valid index.
     */
    public int prevSelectedPosition = -1;
    public String strName;
    public VPNConnector mConn;
    public FloatingActionButton floating_action_button;
    /**
     * Host callback that receives the service and connector for its stats display. It is set by
     * the first constructor, or in onCreate from the host activity when the no-argument
     * constructor was used.
     */
    UpdateStats stats;
    /**
     * Local TLS proxy for the current connection, one at a time. It is created, replaced and
     * stopped only inside synchronized (this) blocks, so the worker thread and the UI thread do
     * not touch it at the same moment.
     */
    TcpProxy tp;
    /**
     * Servers shown by the adapter. setRecyclerView replaces it from the stored server config,
     * either with a copy or with the config's own list object.
     */
    ArrayList<ServerDetails> serversDetailList = new ArrayList<>();
    /**
     * Holds one worker; it stays non-null after finishing. startVPN and executeTask read its
     * cancelled flag so that work abandoned by a disconnect launches nothing.
     */
    AsyncTask<Object, Integer, Integer> workerAsyncTask = null;
    Config config = new Config();
    boolean mBound = false;
    PrefManager prefManager;
    /**
     * Set by whichever of the two service bindings connects and cleared when either reports a lost
     * connection; stopVPN reads it.
     */
    protected OpenVPNService mService;
    private final String TAG = "ServerListFragment";
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView noServerText;
    /**
     * Current VPN Connection state.
     */
    private int mConnectionState = OpenVpnService.STATE_DISCONNECTED;
    private RecyclerView serverListContainer;
    private RecyclerView.LayoutManager mLayoutManager;
    private ServerListAdapterOLD mAdapter;
    private Random randomGenerator;
    /**
     * Guards onRefreshOnClickButoon so a second tap inside its 3000 ms window sends no new
     * request.
     */
    private boolean isRefreshList = false;

    /**
     * Constructor
     *
     * @param stats {@link UpdateStats} object.
     */
    public ServerListFragment(UpdateStats stats) {
        this.stats = stats;
    }

    /**
     * Used when the system restores the fragment; onCreate then takes the host as stats.
     */
    public ServerListFragment() {
    }

    /**
     * Initializing the prefmanager and VpnConnector
     *
     * @param savedInstanceState used by fragment lifecycle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The restore path has no stats argument, so the host activity is cast to UpdateStats; the
        // cast throws ClassCastException if the activity does not implement it.
        if (stats == null)
            stats = (UpdateStats) getActivity();

        // Both ServiceConnection objects bind to the same OpenVPNService with BIND_AUTO_CREATE,
        // which creates the service if it is not running; onDestroy unbinds each one.
        Intent intent = new Intent(getContext(), OpenVPNService.class);
        intent.setAction(OpenVPNService.START_SERVICE);
        getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        getActivity().bindService(intent, serviceCon, Context.BIND_AUTO_CREATE);
        prefManager = new PrefManager(getActivity());
        // The connector's onUpdate forwards service state to the UI only in VPN mode "1", the mode
        // a row tap sets when that server's server_mode is "1".
        mConn = new VPNConnector(getActivity(), false) {
            @Override
            public void onUpdate(OpenVpnService service) {
                if (prefManager.getVpnMode().equals("1")) {
                    updateUI(service);
                }
                service.getConnectionState();
            }
        };
    }

    /**
     * Calls the call to update the ui for a particular connection.
     *
     * @param service the instance of {@link OpenVpnService} from onUpdate.
     */
    private void updateUI(OpenVpnService service) {
        // Hands the live service and this connector to the host for its stats display, then opens
        // the service's dialog against the current activity.
        stats.updateUIStats(service, mConn);
        int connectionState = service.getConnectionState();
        Log.e("updateUI", connectionState + "");
        service.startActiveDialog(getActivity());
        // mConnectionState starts at STATE_DISCONNECTED, the same value stopOpenconnect treats as nothing to stop.
        if (mConnectionState != connectionState) {
            mConnectionState = connectionState;
        }
    }

    /*
     * Openconnect mode selected then passes the details and starts connection to openconnect
     */
    private void startOpenconnectVPN(ServerDetails serverConfiguration) {
        // The profile is keyed by "address:port", so a domain a.b with port 443 gives the key
        // "a.b:443".
        String packageName = getActivity().getPackageName();
        String serverAddr = serverConfiguration.getServerDomain();
        int serverPort = serverConfiguration.getPort();
        // The credentials go into static fields on ConnectActivity rather than into the intent, so
        // they are shared across the process and remain there after this call returns.
        ConnectActivity.AuthKey = serverConfiguration.getUserName();
        ConnectActivity.AuthPass = serverConfiguration.getPassword();
        String authgroup = serverAddr + ":" + serverPort;

        VpnProfile vpnProfile = ProfileManager.create(authgroup);
        Log.e("pkg", "" + packageName);
        // Only the profile UUID travels in the intent, under a key prefixed with the package name;
        // the receiving activity has to read it with that same key.
        Intent i = new Intent(getActivity(), GrantPermissionsActivity.class);
        i.putExtra(packageName + ".UUID", vpnProfile.getUUID().toString());

        i.setAction(Intent.ACTION_MAIN);
        getActivity().startActivity(i);
    }

    /**
     * Disconnects from the Openconnect service
     */
    public void stopOpenconnect() {
        // STATE_DISCONNECTED skips both the stop and the activity callback.
        if (mConn.service.getConnectionState() != OpenVpnService.STATE_DISCONNECTED) {
            // mConn.service must already be set by the connector, or the state check above throws
            // before anything is stopped.
            mConn.service.stopVPN();
            ((ConnectActivity) getActivity()).disconenctConnection(false);
        }
    }

    /**
     * Layout inflater
     *
     * @param inflater           inflates the view form layout_server_list_fragment
     * @param container          used by fragments life cycle
     * @param savedInstanceState used by fragments life cycle
     * @return view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_server_list_fragment, container, false);
    }

    private void setEventListner(View vw) {
        // Finds the swipe container and list and makes this fragment the swipe listener. It then
        // clears any leftover spinner; the floating button only logs the refresh flag.
        swipeRefreshLayout = vw.findViewById(R.id.swipe_refresh_layout);
        serverListContainer = vw.findViewById(R.id.list_view_server_list);

        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setRefreshing(false);

        floating_action_button = vw.findViewById(R.id.floating_action_button);
        floating_action_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("onClick", "floating_action_button" + isRefreshList);
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Intent intent = new Intent(getActivity(), OpenVPNService.class);
        intent.setAction(OpenVPNService.START_SERVICE);
        getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        // noServerText and the views found by setEventListner must exist before setRecyclerView
        // runs, because it sets the text's visibility and attaches the adapter and layout manager.
        noServerText = view.findViewById(R.id.no_server_text);
        OmLogger.logger.info("ServerList", "On view created");
        setEventListner(view);
        setRecyclerView();
    }

    /**
     * Stops vpn and unbind it.
     */
    @Override
    public void onDestroy() {
        // Teardown stops the OpenVPN session and then the proxy before unbinding. Each
        // ServiceConnection is nulled after it is unbound, so the unbind blocks cannot run twice
        // for the same object.
        super.onDestroy();
        OmLogger.logger.info(TAG, "onDestroy: ");
        stopVPN();
        // Same lock that executeTask holds while replacing tp, so this stop does not overlap the
        // worker's tunnel replacement.
        synchronized (this) {
            if (tp != null)
                tp.stop();
        }
        if (serviceCon != null) {
            getActivity().unbindService(serviceCon);
            serviceCon = null;
        }
        if (mConnection != null) {
            getActivity().unbindService(mConnection);
            mConnection = null;
        }
    }

    /**
     * Recyle Adapter Initialize
     */
    public void setRecyclerView() {
        // Activity.runOnUiThread runs the Runnable at once when it is called on the UI thread. So
        // from onViewCreated or onResume the list is reloaded before the adapter below is built.
        // Called from another thread, the adapter may be built over the previous list.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                ServerConfig serverConfig = Information.fetchServerConfig(getContext());
                // When no config is stored, the current list and the empty-text visibility stay as
                // they were.
                if (serverConfig != null) {
                    OmLogger.logger.info("ServerList", "ServerConfig not null");
                    // With networkStatus 1 the servers are copied into a new list, so later
                    // in-place changes to the config's list do not reach the adapter. Otherwise
                    // the adapter shares the config's list object.
                    if (ConnectActivity.networkStatus == 1) {
                        ArrayList<ServerDetails> serverDetails = new ArrayList<>();
                        for (int i = 0; i < serverConfig.servers.size(); i++) {
                            serverDetails.add(serverConfig.servers.get(i));
                        }
                        serversDetailList = serverDetails;
                    } else {
                        serversDetailList = serverConfig.servers;
                    }
                    OmLogger.logger.info("ServerList", "Server Detail size ==" + serversDetailList.size());
                    if (serversDetailList.size() > 0) {
                        noServerText.setVisibility(View.GONE);
                    } else {
                        noServerText.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        // A new adapter is built on every call, over the list reference held at this moment.
        mAdapter = new ServerListAdapterOLD(getActivity(), serversDetailList);
        mLayoutManager = new LinearLayoutManager(getActivity());
        serverListContainer.setLayoutManager(mLayoutManager);
        serverListContainer.setItemAnimator(new DefaultItemAnimator());
        serverListContainer.setAdapter(mAdapter);
        // Clears a spinner started by a swipe or by onRefreshOnClickButoon once the list has been
        // rebuilt.
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * On refresh of the server list.
     */
    @Override
    public void onRefresh() {
        ((ConnectActivity) getActivity()).sendProvisiningRequest();
    }

    /**
     * On refresh of the server list on tap of button
     */
    public void onRefreshOnClickButoon() {
        // Refreshes only while the stored state is NOT_CONNECTED and no refresh is already
        // running. The list is made unclickable and the spinner shown until the delayed Runnable
        // restores both after 3000 ms, whether or not a provisioning response has arrived.
        if (prefManager.getConnectionState() == ConnectActivity.VPN_CONNECTION_STATE.NOT_CONNECTED && !isRefreshList) {
            isRefreshList = true;
            serverListContainer.setClickable(false);
            swipeRefreshLayout.setRefreshing(true);
            ((ConnectActivity) getActivity()).sendProvisiningRequest();
            // new Handler() attaches to the calling thread's looper, so this method must run on a
            // thread that has one, such as the UI thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                    serverListContainer.setClickable(true);
                    isRefreshList = false;
                }
            }, 3000);
        }
    }

    /**
     * Makes the view visible
     *
     * @param view : view to show
     */
    public void slideIn(View view) {
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Makes the view invisible
     *
     * @param view: view to hide
     */

    public void slideOut(View view) {
        // INVISIBLE keeps the button's space in the row layout, unlike GONE, so the row does not
        // shift when buttons swap.
        view.setVisibility(View.INVISIBLE);
    }

    /**
     * Initiate the connection for a given server.
     *
     * @param server : {@link ServerDetails} item for which the connection is initiated.
     */
    public void startConnection(ServerDetails server) {
        // Resets everything first: it cancels any worker, clears row selection, and stops the
        // OpenVPN session and the proxy. Because true is passed, the stored state is left as
        // CONNECTING rather than NOT_CONNECTED.
        disconnectConnection(true);
        // configureRow compares this stored name, ignoring case, with each row's text to mark the
        // connected row.
        prefManager.setConnectionWithServer(server.getName());
        SelectedServer selectedServer = new SelectedServer(server.getIp(), server.getPort(), server.getProtocol(), server.getSniList(), server.getCertificate());
        Studio.log(TAG, "startConnection: ServerDetails:- " + server.getIp() + " port:- " + server.getPort() + " sniList:- " + server.getSniList() + " Protocol:- " + server.getProtocol());
        // Only mode "0" starts the worker. In mode "1" the connection was launched by
        // startOpenconnectVPN, so this method only records state and notifies the activity.
        if (prefManager.getVpnMode().equals("0"))
            createWorkerAsyncTask(selectedServer, getActivity(), CredentialCheck.RequestType.SELECTED_SERVER);
        // Set after the worker is started, so the stored state reads CONNECTING whichever mode
        // ran.
        prefManager.setConnectionState(ConnectActivity.VPN_CONNECTION_STATE.CONNECTING);
        ((ConnectActivity) getActivity()).connecting(server.getName(), 0);
    }

    /**
     * Stops after connection was disconnectd from server.
     */
    private void stopVPN() {
        // Marks the library's connected profile disconnected, then asks its management interface
        // to stop. Any exception, such as mService not yet bound, is printed and ignored so
        // callers continue their teardown.
        OmLogger.logger.info("HomeFragment", "Stopping Vpn");
        try {
            de.blinkt.openvpn.core.ProfileManager.setConntectedVpnProfileDisconnected(getActivity());
            if (mService.getManagement() != null)
                mService.getManagement().stopVPN(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Disconnects from a particular server
     *
     * @param isSameServerClicked : Tells if the same server is clicked twice or not.
     */
    public void disconnectConnection(boolean isSameServerClicked) {
        // cancel(true) also interrupts the worker thread. executeTask and both startVPN methods
        // check the cancelled flag, so a cancelled worker launches no new tunnel or VPN after this
        // point.
        if (workerAsyncTask != null)
            workerAsyncTask.cancel(true);
        /*After disconnectd marks all the server selection to false.*/
        if (prevSelectedPosition != -1)
            serversDetailList.get(prevSelectedPosition).setSelected(false);
        if (selectedPosition != -1)
            serversDetailList.get(selectedPosition).setSelected(false);
        // The flags are cleared before the indices are reset because the indices are the only way
        // to find the flagged servers.
        prevSelectedPosition = -1;
        selectedPosition = -1;
        /*Sets the connection state to not connected */
        prefManager.setConnectionState(ConnectActivity.VPN_CONNECTION_STATE.NOT_CONNECTED);
        // Clearing the stored server name removes the connected highlight on the next bind.
        prefManager.setConnectionWithServer("");
        selectedPosition = -1;
        imageType = 0;
        // Rebinding now hides every row's buttons, because selectedPosition is -1.
        mAdapter.notifyDataSetChanged();
        stopVPN();
        // The proxy stop takes the same lock executeTask holds while it replaces tp.
        synchronized (this) {
            if (tp != null)
                tp.stop();
        }
        // With true, the state ends as CONNECTING instead of NOT_CONNECTED, for callers that
        // connect again right after.
        if (isSameServerClicked)
            prefManager.setConnectionState(ConnectActivity.VPN_CONNECTION_STATE.CONNECTING);
    }

    /**
     * Gets called when connection is connected
     */
    public void connectionConnected() {
        // Clears row selection after a connection succeeds, without touching stored state. The
        // buttons hide, and the connected highlight then comes only from the stored name and the
        // CONNECTED state.
        if (prevSelectedPosition != -1)
            serversDetailList.get(prevSelectedPosition).setSelected(false);
        if (selectedPosition != -1)
            serversDetailList.get(selectedPosition).setSelected(false);
        prevSelectedPosition = -1;
        selectedPosition = -1;
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Runs on the worker thread from doInBackground, and only SELECTED_SERVER requests do
     * anything. It builds the tunnel config, starts the local proxy when the protocol needs one,
     * then hands off to configureAndStartVpn.
     */
    public void executeTask(SelectedServer server, Context ctx, CredentialCheck.RequestType requestType) {

        if (requestType == CredentialCheck.RequestType.SELECTED_SERVER) {
            Config connectionConfig = new Config();
            connectionConfig.setLocalIp("0.0.0.0");
            randomGenerator = new Random();
            // nextInt(19) gives 0 to 18, so the local port lies between 1196 and 1214; a draw of 4
            // gives 1195 + 4 + 1 = 1200.
            connectionConfig.setLocalPort(1195 + randomGenerator.nextInt(19) + 1);
            connectionConfig.setClientChildCount(1);
            connectionConfig.setClientMppc(20000);
            connectionConfig.setRemoteIp(server.ip);
            connectionConfig.setRemotePort(server.port);
            // Only the first SNI entry is used. The list must hold at least one entry, or get(0)
            // throws on the worker thread.
            connectionConfig.setSni(server.sniList.get(0));
            // Protocols 5 and 6 connect directly; the others go through the local TLS tunnel
            if (server.protocol != 5 && server.protocol != 6) {
                OmLogger.logger.info(TAG, "InLocalTunnel");
                // Only one proxy is kept in tp, so any earlier one is stopped before being
                // replaced. A disconnect cancels this worker, then stops tp under the same lock.
                synchronized (this) {
                    // Checked under the lock: if disconnectConnection has already cancelled this
                    // worker, no new proxy is made and configureAndStartVpn is skipped as well.
                    if (workerAsyncTask != null && workerAsyncTask.isCancelled())
                        return;
                    if (tp != null) {
                        OmLogger.logger.info("[TUNNEL] :: Stopping previous tunnel...");
                        tp.stop();
                    }
                    OmLogger.logger.info("[TUNNEL] :: About to start tunnel...");
                    OmLogger.logger.info("[TUNNEL] : " + connectionConfig.getRemoteIp());
                    OmLogger.logger.info("[TUNNEL] : " + connectionConfig.getRemotePort());
                    OmLogger.logger.info("[TUNNEL] : " + connectionConfig.getSni());
                    tp = new TcpProxy("testVpn",
                            connectionConfig.getLocalPort(), connectionConfig.getRemoteIp(),
                            connectionConfig.getRemotePort(), "", "", connectionConfig.getSni(), ctx);
                    try {

                        // A failure to serve is only logged, and the VPN is still configured below
                        // against the local port.
                        tp.serve();
                    } catch (Exception e) {
                        OmLogger.logger.debug("HomeActivity", "Exception ===" + Log.getStackTraceString(e));
                    }
                }
            }
            // Reached for every protocol once the proxy step is done or skipped, unless the
            // cancelled check above returned.
            configureAndStartVpn(server, connectionConfig, ctx, server.cert);
        }

    }

    /*
     * Creates a worker task
     */
    private void createWorkerAsyncTask(final SelectedServer selectedServer, final Context ctx, final CredentialCheck.RequestType requestType) {
        // Keeps a single worker field. An existing worker, running or finished, is cancelled and
        // dropped, and the method calls itself once so that the first branch builds the new one.
        if (workerAsyncTask == null) {
            workerAsyncTask = new AsyncTask<Object, Integer, Integer>() {
                @Override
                protected void onCancelled(Integer integer) {
                    // AsyncTask's default onCancelled(Integer) calls onCancelled(), so a cancelled
                    // worker logs from both overrides.
                    super.onCancelled(integer);

                    Log.d("AsynkTask", "Oncancelled ==" + integer);
                }

                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    Log.e("AsynkTask", "Oncancelled ==");
                }

                @Override
                protected Integer doInBackground(Object[] params) {
                    OmLogger.logger.debug("WorkerAsynk", "Thread Start Running");
                    // doInBackground returns null; its outcome shows only through the activities
                    // that startVPN launches.
                    executeTask(selectedServer, ctx, requestType);
                    return null;
                }
            };
            // execute() uses AsyncTask's default serial executor, so a new worker waits until the
            // previous doInBackground has returned.
            workerAsyncTask.execute();
        } else {
            workerAsyncTask.cancel(true);
            OmLogger.logger.debug("WorkerAsynk", "Thread isCancelled==" + workerAsyncTask.isCancelled());
            workerAsyncTask = null;
            createWorkerAsyncTask(selectedServer, ctx, requestType);
        }
    }

    /*
     *Accroding to the selected server and protocl configures and start vpn
     */
    private void configureAndStartVpn(SelectedServer server, Config connectionConfig, Context ctx, String cert) {
        OmLogger.logger.info("[TUNNEL] :: VPN Configure");
        try {
            // Chooses the OpenVPN config by protocol. 6 is TCP and 5 is UDP, both straight to the
            // server. 1 or 2 with a certificate uses createConfig1 through the local proxy. Every
            // other case uses createConfig through the local proxy.
            if (server.protocol == 6) {

                ClientConfig clientConfig = new ClientConfig();
                clientConfig.setClientName("client");
                clientConfig.setProtocol("tcp");
                // The direct modes dial the server's own address and port, with no local proxy in
                // between.
                clientConfig.setLocalPort(server.port);
                clientConfig.setCipherMethod("AES-256-CBC");
                clientConfig.setCompression(true);
                clientConfig.setReplay(true);
                clientConfig.setVerbLevel(3);
                clientConfig.setIp(server.ip);
                clientConfig.setSubnet("255.255.255.0");
                // The server's remote address is passed to the config as an excluded route.
                clientConfig.setExcludedRoutes(connectionConfig.getRemoteIp());

                // These come after the earlier cipher, compression and replay calls on the same
                // object, so they are the last values set before the config text is built.
                clientConfig.setCipherMethod("AES-128-CBC");
                clientConfig.setCompression(false);
                clientConfig.setReplay(false);

                Log.d(TAG, "configureAndStartVpn: InTcp");
                String configText = clientConfig.createConfig(ctx, cert).toString();
                OmLogger.logger.debug("HomeActivity", "ng == " + configText);
                // Empty text falls back to the profile saved earlier under the shared name. Text
                // that fails to parse leaves vp null, and nothing is started.
                if (configText != null && configText.trim().length() > 0) {
                    de.blinkt.openvpn.VpnProfile vp = saveProfile(configText.getBytes(), ctx);
                    if (vp != null) {
                        Log.d(TAG, "configureAndStartVpn: VpProfile is not null!");
                        startVPN(vp, ctx);
                    }
                } else {
                    startVPN(ctx);
                }
            } else if (server.protocol == 5) {

                ClientConfig clientConfig = new ClientConfig();
                clientConfig.setClientName("client");
                clientConfig.setProtocol("udp");
                clientConfig.setLocalPort(server.port);
                Studio.log("TESTINGG UDPPort", String.valueOf(server.port));
                clientConfig.setCipherMethod("AES-256-CBC");
                clientConfig.setCompression(true);
                clientConfig.setReplay(true);
                clientConfig.setVerbLevel(3);
                clientConfig.setSubnet("255.255.255.0");
                clientConfig.setIp(server.ip);
                clientConfig.setExcludedRoutes(connectionConfig.getRemoteIp());
                clientConfig.setCipherMethod("AES-128-CBC");
                clientConfig.setCompression(false);
                clientConfig.setReplay(false);

                // Same flow as the TCP branch, differing in the UDP protocol.
                String configText = clientConfig.createConfig(ctx, cert).toString();
                OmLogger.logger.debug("HomeActivity", "ng ==" + configText);
                if (configText != null && configText.trim().length() > 0) {
                    de.blinkt.openvpn.VpnProfile vp = saveProfile(configText.getBytes(), ctx);
                    if (vp != null) {
                        Log.d(TAG, "configureAndStartVpn: VpProfile is not null!");
                        startVPN(vp, ctx);
                    }
                } else {

                    startVPN(ctx);
                }
            } else if ((server.protocol == 1 || server.protocol == 2) && server.cert != null) {

                // Protocols 1 and 2 take this branch only with a certificate; with a null
                // certificate they fall through to the last branch.
                Log.e("inside ", "protocol tls");
                ClientConfig clientConfig = new ClientConfig();
                clientConfig.setClientName("client");
                clientConfig.setProtocol("tcp");
                clientConfig.setLocalPort(1195);
                clientConfig.setSubnet("255.255.255.255");
                clientConfig.setVerbLevel(3);
                clientConfig.setIp("127.0.0.1");
                clientConfig.setLocalPort(connectionConfig.getLocalPort());
                clientConfig.setExcludedRoutes(connectionConfig.getRemoteIp());
                clientConfig.setCipherMethod("AES-128-CBC");
                clientConfig.setCompression(false);
                clientConfig.setReplay(false);
                String configText = clientConfig.createConfig1(ctx, cert).toString();
                OmLogger.logger.debug("HomeActivity", "ng ==" + configText);
                // Unlike the other branches, empty text here has no fallback and starts nothing.
                if (configText != null && configText.trim().length() > 0) {
                    de.blinkt.openvpn.VpnProfile vp = saveProfile(configText.getBytes(), ctx);
                    if (vp != null) {
                        Log.d(TAG, "configureAndStartVpn: VpProfile is not null!");
                        startVPN(vp, ctx);
                    }
                }
            } else {
                // Every other protocol, including 1 or 2 without a certificate, connects to the
                // same loopback proxy endpoint and ends with the same overrides as the branch
                // above, but is built with createConfig.
                ClientConfig clientConfig = new ClientConfig();
                clientConfig.setClientName("client");
                clientConfig.setProtocol("tcp");
                clientConfig.setLocalPort(1195);
                clientConfig.setCipherMethod("AES-256-CBC");
                clientConfig.setSubnet("255.255.255.255");
                clientConfig.setCompression(true);
                clientConfig.setReplay(true);
                clientConfig.setVerbLevel(3);
                clientConfig.setIp("127.0.0.1");
                clientConfig.setLocalPort(connectionConfig.getLocalPort());
                clientConfig.setExcludedRoutes(connectionConfig.getRemoteIp());
                clientConfig.setCipherMethod("AES-128-CBC");
                clientConfig.setCompression(false);
                clientConfig.setReplay(false);

                String configText = clientConfig.createConfig(ctx, cert).toString();
                OmLogger.logger.debug("HomeActivity", "ng ==" + configText);
                if (configText != null && configText.trim().length() > 0) {
                    de.blinkt.openvpn.VpnProfile vp = saveProfile(configText.getBytes(), ctx);
                    if (vp != null) {
                        Log.d(TAG, "configureAndStartVpn: VpProfile is not null!");
                        startVPN(vp, ctx);
                    }
                } else {
                    startVPN(ctx);
                }
            }
        } catch (Exception e) {
            // Any exception while building, saving or launching is printed, and the worker ends
            // without starting a VPN.
            e.printStackTrace();
        }
    }

    /*
     * Start vpn connection
     * */
    public void startVPN(de.blinkt.openvpn.VpnProfile vp, Context ctx) {
        // A worker cancelled by a disconnect launches nothing.
        if (workerAsyncTask != null && workerAsyncTask.isCancelled())
            return;

        // LaunchVPN receives the profile only by UUID under this extra key, so the profile must
        // already be in the ProfileManager, which saveProfile does before this call.
        Intent startVPN = new Intent(ctx, LaunchVPN.class);
        startVPN.putExtra("com.example.vpn.shortcutProfileUUID", vp.getUUID().toString());
        startVPN.setAction(Intent.ACTION_MAIN);
        ctx.startActivity(startVPN);
    }

    /**
     * Fallback for empty config text: it reuses the profile that saveProfile last stored under
     * Constants.VPN_PROFILE_NAME and returns silently if none exists. It also skips the launch
     * when the worker was cancelled.
     */
    private void startVPN(Context ctx) {
        if (workerAsyncTask != null && workerAsyncTask.isCancelled())
            return;
        de.blinkt.openvpn.core.ProfileManager vpManager = de.blinkt.openvpn.core.ProfileManager.getInstance(ctx);

        de.blinkt.openvpn.VpnProfile vp = vpManager.getProfileByName(Constants.VPN_PROFILE_NAME);
        if (vp == null) {

            return;
        }
        Intent startVPN = new Intent(ctx, LaunchVPN.class);
        startVPN.putExtra("com.example.vpn.shortcutProfileUUID", vp.getUUID().toString());
        startVPN.setAction(Intent.ACTION_MAIN);
        ctx.startActivity(startVPN);
    }


    /**
     * Parses the config text and names the profile with the shared constant so the fallback
     * startVPN can find it by name. It then saves both the profile and the profile list. Any parse
     * or storage error returns null, which callers treat as nothing to start.
     */
    private de.blinkt.openvpn.VpnProfile saveProfile(byte[] conf, Context ctx) {
        ConfigParser configParser = new ConfigParser();
        try {
            // getBytes() and this reader both use the platform default charset, so the encoding
            // and the decoding agree.
            InputStreamReader isr = new InputStreamReader(new ByteArrayInputStream(conf));
            configParser.parseConfig(isr);
            de.blinkt.openvpn.VpnProfile profile = configParser.convertProfile();
            de.blinkt.openvpn.core.ProfileManager vpManager = de.blinkt.openvpn.core.ProfileManager.getInstance(ctx);
            profile.mName = Constants.VPN_PROFILE_NAME;
            vpManager.addProfile(profile);
            vpManager.saveProfile(ctx, profile);
            vpManager.saveProfileList(ctx);
            return profile;
        } catch (Exception e) {
            return null;
        }
    }

    public void startQuickConnection() {
        // Picks a uniform random index from 0 to size - 1, so with 3 servers it is 0, 1 or 2, then
        // runs the normal startConnection path.
        if (serversDetailList.size() > 0) {
            randomGenerator = new Random();
            int randomServer = randomGenerator.nextInt(serversDetailList.size());
            startConnection(serversDetailList.get(randomServer));
        } else {
            Toast.makeText(getActivity(), "Server list is empty", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Rebuilds the list only when no fragment tagged "CF" is attached; the cast means any fragment
     * under that tag must be a ConnectionFragment.
     */
    public void gotProvisiongResponse() {
        Log.e("ServerList", "Setting recycle view");
        ConnectionFragment oldFragment = (ConnectionFragment) getActivity().getSupportFragmentManager().findFragmentByTag("CF");
        if (oldFragment == null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // This visibility uses the list before setRecyclerView reloads it;
                    // setRecyclerView sets it again from the reloaded list when a config is
                    // stored.
                    if (serversDetailList.size() > 0) {
                        noServerText.setVisibility(View.GONE);
                    } else {
                        noServerText.setVisibility(View.VISIBLE);
                    }

                    setRecyclerView();
                    // setRecyclerView has already attached a fresh adapter, so this notify only
                    // repeats the bind.
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Same reload as gotProvisiongResponse, without the early visibility step, so a changed
        // server config is picked up when the screen returns.
        Log.e("ServerList", "Setting recycle view");
        ConnectionFragment oldFragment = (ConnectionFragment) getActivity().getSupportFragmentManager().findFragmentByTag("CF");
        if (oldFragment == null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setRecyclerView();
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * OpenVPN service connection
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        // Both ServiceConnection objects write the same mService and mBound, so the fields reflect
        // whichever binding reported last.
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // onServiceDisconnected signals a lost service process, not an unbind; after it,
            // stopVPN's catch absorbs the null mService.
            mService = null;
            mBound = false;
        }
    };

    /* OpenVPN service connection */
    private ServiceConnection serviceCon = new ServiceConnection() {
        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        // Called when the connection with the service disconnects unexpectedly
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
            mBound = false;
        }
    };

    /**
     * Server list view adapter
     */
    public class ServerListAdapterOLD extends RecyclerView.Adapter<MyViewHolder> {
        private final Context mContext;
        private ArrayList<ServerDetails> list = new ArrayList<>();

        /**
         * The adapter holds the list reference it was given, so in-place changes to
         * serversDetailList show after a notify. A replaced list needs a new adapter, which
         * setRecyclerView builds.
         */
        public ServerListAdapterOLD(Context context, ArrayList<ServerDetails> serverDetails) {
            this.mContext = context;
            this.list = serverDetails;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row is inflated from server_list_item, and its child views are looked up once
            // in MyViewHolder.
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.server_list_item, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            // The bind position indexes the list directly and is also captured by the click
            // handlers set in configureRow.
            final ServerDetails server = list.get(position);

            configureRow(holder, server, position);
        }

        @Override
        public int getItemCount() {
            // A null list counts as zero rows.
            return list == null ? 0 : list.size();
        }

        private void configureRow(final MyViewHolder holder, final ServerDetails server, final int position) {
            holder.getTvServerName().setText(server.getName());
            // The row's position is shown as a 0-based number.
            holder.getPositionText().setText(Integer.toString(position));
            // The logo is chosen from lowercase substrings, "eti" checked before "du", each with a
            // wifi variant. For example, "Edu Wifi" becomes "edu wifi", which lacks "eti" but has
            // "du" and "wifi", so the wifi variant of the second logo is shown. Names with neither
            // substring get the default flag.
            if (server.getName().toLowerCase().contains("eti")) {
                holder.serverLogo.setImageDrawable(server.getName().toLowerCase().contains("wifi") ? ContextCompat.getDrawable(getActivity(), R.drawable.etisalat_wifi) : ContextCompat.getDrawable(getActivity(), R.drawable.etisalat));
            } else if (server.getName().toLowerCase().contains("du")) {
                holder.serverLogo.setImageDrawable(server.getName().toLowerCase().contains("wifi") ? ContextCompat.getDrawable(getActivity(), R.drawable.du_wifi) : ContextCompat.getDrawable(getActivity(), R.drawable.du));
            } else {
                holder.serverLogo.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.default_flag));
            }
            // The connect button hides itself at once, then connects only when validity has not
            // expired and the password is still valid; otherwise a toast names the check that
            // failed.
            holder.connectImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    slideOut(holder.connectImage);
                    if (!prefManager.isValidityExpired() && !prefManager.isPasswordInvalid()) {
                        // Uses the fragment's current list at the bound position, not the server
                        // captured for this row.
                        startConnection(serversDetailList.get(position));
                    } else if (prefManager.isValidityExpired()) {
                        Toast.makeText(getActivity(), "Your validity expired", Toast.LENGTH_LONG).show();
                    } else if (prefManager.isPasswordInvalid()) {
                        Toast.makeText(getActivity(), "Password has changed,please logout and login again with changed password", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getActivity(), "Reattempt exceeded specified number", Toast.LENGTH_LONG).show();
                    }
                }
            });
            holder.disconnectImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Mode "1" stops through the connector's service. Mode "0" runs the full reset
                    // with NOT_CONNECTED as the final state, then tells the activity.
                    if (prefManager.getVpnMode().equals("1")) {
                        stopOpenconnect();
                    } else {
                        disconnectConnection(false);
                        ((ConnectActivity) getActivity()).disConencted(false);

                    }
                }
            });
            // A row tap sets the VPN mode from the server: server_mode "1" gives mode "1",
            // anything else gives "0". Mode "1" launches startOpenconnectVPN first, then
            // startConnection records state without starting the worker.
            holder.connecLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!prefManager.isValidityExpired() && !prefManager.isPasswordInvalid()) {
                        if (server.getServer_mode().equals("1"))
                            prefManager.setVpnMode("1");
                        else
                            prefManager.setVpnMode("0");
                        if (prefManager.getVpnMode().equals("1"))
                            startOpenconnectVPN(server);
                        startConnection(serversDetailList.get(position));
                    } else if (prefManager.isValidityExpired()) {
                        Toast.makeText(getActivity(), "Your validity expired", Toast.LENGTH_LONG).show();
                    } else if (prefManager.isPasswordInvalid()) {
                        Toast.makeText(getActivity(), "Password has changed,please logout and login again with changed password", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getActivity(), "Reattempt exceeded specified number", Toast.LENGTH_LONG).show();
                    }


                }
            });
            // The connected highlight needs both the stored server name, compared with the row's
            // text ignoring case, and the CONNECTED state. Every other row is reset to
            // transparent, because recycled holders keep the colors from earlier binds.
            if (prefManager.getConnectionWithServer().equalsIgnoreCase(holder.getTvServerName().getText().toString()) &&
                    (prefManager.getConnectionState() == ConnectActivity.VPN_CONNECTION_STATE.CONNECTED)) {
                holder.getConnectedText().setVisibility(View.VISIBLE);
                holder.clickedRowSideLine.setBackgroundColor(getResources().getColor(R.color.madeena_yellow_color));
                holder.rowContent.setBackgroundColor(getResources().getColor(R.color.madeena_selection_background));
            } else {
                holder.clickedRowSideLine.setBackgroundColor(getResources().getColor(R.color.transparent));
                holder.rowContent.setBackgroundColor(getResources().getColor(R.color.transparent));
                holder.getConnectedText().setVisibility(View.GONE);
            }
            // Buttons show only on the row at selectedPosition whose server is flagged selected:
            // disconnect if it is the stored server, connect otherwise. All other rows hide both
            // buttons, including recycled ones.
            if (position == selectedPosition) {
                if (server.isSelected) {
                    if (prefManager.getConnectionWithServer().equalsIgnoreCase(holder.getTvServerName().getText().toString())) {
                        slideOut(holder.connectImage);
                        slideIn(holder.disconnectImage);
                    } else {
                        slideOut(holder.disconnectImage);
                        slideIn(holder.connectImage);
                    }

                } else {
                    slideOut(holder.disconnectImage);
                    slideOut(holder.connectImage);
                }
            } else {
                slideOut(holder.disconnectImage);
                slideOut(holder.connectImage);
            }
        }
    }

    /**
     * View holder class for recyclerview.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final boolean isServerSelected = false;

        private final TextView tvServerName;
        private final TextView positionText;
        private final ImageView connectImage;
        private final ImageView disconnectImage;
        private final RelativeLayout clickableRow;
        private final TextView connectedText;
        private final LinearLayout clickedRowSideLine;
        private final RelativeLayout rowContent;
        private final RelativeLayout connecLayout;
        private final ImageView serverLogo;

        /**
         * Looks up each child view once from server_list_item; the adapter reads the private
         * fields directly because both classes are nested in the fragment.
         */
        public MyViewHolder(View view) {
            super(view);
            tvServerName = view.findViewById(R.id.tv_server_name);
            positionText = view.findViewById(R.id.position_text);
            connectImage = view.findViewById(R.id.connect_button);
            disconnectImage = view.findViewById(R.id.disconnect_button);
            clickableRow = view.findViewById(R.id.clickable_row);
            connectedText = view.findViewById(R.id.connected_text);
            clickedRowSideLine = view.findViewById(R.id.clicked_row_side_line);
            rowContent = view.findViewById(R.id.row_content);
            connecLayout = view.findViewById(R.id.connect_layout);
            serverLogo = view.findViewById(R.id.server_logo);
        }

        public TextView getTvServerName() {
            return tvServerName;
        }

        public TextView getPositionText() {
            return positionText;
        }

        public TextView getConnectedText() {
            return connectedText;
        }

        @Override
        public void onClick(View v) {

        }
    }
}
