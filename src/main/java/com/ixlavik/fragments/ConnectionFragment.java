/*
 * Shows the progress and traffic of a VPN connection inside ConnectActivity and forwards its
 * cancel and disconnect buttons to that activity. Two status feeds write the shared progress field
 * and the donut. updateStatsForMode1 reads the state of an OpenVpnService and the byte counts of a
 * VPNConnector. connectionState maps the static VpnStatus.currentState text to a percentage on the
 * UI thread. Both feeds call connected() to swap layouts and start the session chronometer, while
 * receiveTraffic fills the traffic fields. Views are bound in onCreateView and prefManager in
 * onCreate, so the update methods depend on both having run.
 */
package com.ixlavik.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.techs.ixlavik.R;
import com.ixlavik.NewDashboard.ConnectActivity;
import com.ixlavik.core.OpenVpnService;
import com.ixlavik.core.VPNConnector;
import com.ixlavik.utilities.PrefManager;

import de.blinkt.openvpn.core.VpnStatus;

import opt.log.OmLogger;

public class ConnectionFragment extends Fragment implements View.OnClickListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    public PrefManager prefManager;
    OpenVpnService openVpnServiceForMode1;
    String strName;
    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener mListener;
    private View notConnectedLayout, connectingLayout, connectedLayout;
    private RelativeLayout cancelConnection, disConnectConnection;
    private TextView connectingText, downloadVolumeText, uploadVolumeText, downloadSpeedText, uploadSpeedText;
    private Chronometer sessionTimeText;
    private TextView textTimeUnit, validityText;
    private DonutProgress connectionProgress;
    /**
     * Last percentage drawn in the donut, in the range 0 to 100 to match setMax(100); both status
     * feeds write it, and a state neither feed matches leaves the previous value on screen.
     */
    private int progress = 0;
    private Button quickConnect;
    private ImageView actionSettings, infobtnCancel, helpbtnCancel, btnCancel;
    private TextView userId;
    private TextView serverNameText;
    private Chronometer connectedTimeMainChorono;


    public ConnectionFragment() {
        // Required empty public constructor
    }

    /**
     * connectionProgress is not null-checked, so this must only be called after onCreateView.
     * States other than authenticating, authenticated and connected keep the previous progress
     * value but still redraw it.
     */
    public void updateStatsForMode1(OpenVpnService openVpnService, VPNConnector vpnConnector, String strName) {

        openVpnServiceForMode1 = openVpnService;
        this.strName = strName;

        // Only the three states below change the text or progress; for example STATE_AUTHENTICATED
        // sets progress to 75, so the donut reads "75%".
        int connectionStatus = openVpnService.getConnectionState();

        switch (connectionStatus) {
            case OpenVpnService.STATE_AUTHENTICATING:
                progress = 25;
                if (connectingText != null) {
                    connectingText.setText(" Authenticating...");
                }
                break;
            case OpenVpnService.STATE_AUTHENTICATED:
                progress = 75;
                if (connectingText != null) {
                    connectingText.setText(" Authenticated...");
                }
                break;
            case OpenVpnService.STATE_CONNECTED:
                progress = 100;
                connected();
                if (connectingText != null) {
                    connectingText.setText(" Connected...");
                }

                // The speed fields take deltaStats and the volume fields take newStats, each
                // formatted through humanReadableByteCount and a string resource.
                writeStatusField(uploadSpeedText, R.string.tx, getString(R.string.oneway_bytecount1, OpenVpnService.humanReadableByteCount(vpnConnector.deltaStats.txBytes, true)));

                writeStatusField(uploadVolumeText, R.string.tx, getString(R.string.oneway_bytecount2, OpenVpnService.humanReadableByteCount(vpnConnector.newStats.txBytes, true)));

                writeStatusField(downloadSpeedText, R.string.tx, getString(R.string.oneway_bytecount1, OpenVpnService.humanReadableByteCount(vpnConnector.deltaStats.rxBytes, true)));

                writeStatusField(downloadVolumeText, R.string.tx, getString(R.string.oneway_bytecount2, OpenVpnService.humanReadableByteCount(vpnConnector.newStats.rxBytes, true)));

                break;
        }

        connectionProgress.setProgress(progress);
        connectionProgress.setText(progress + "%");

    }

    private void writeStatusField(TextView textView, int key, String status) {
        textView.setText(status);
    }

    /**
     * The two parameters go into the arguments Bundle rather than fields, so onCreate can read
     * them back whenever the framework recreates the fragment.
     */
    public static ConnectionFragment newInstance(String param1, String param2) {
        ConnectionFragment fragment = new ConnectionFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is built with the plain constructor instead of
        // newInstance, and then both params stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // connectionState reads prefManager without a null check, so it must not be called before
        // onCreate.
        prefManager = new PrefManager(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_connection, container, false);
        setEventListner(view);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails here at attach time with a
        // RuntimeException; onDetach clears the reference again.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        // Matches the clicked view by identity against the two bound layouts and casts the host to
        // ConnectActivity, so the host must be that activity, not just any listener; after a
        // disconnect, actionRefresh is clickable again at full opacity.
        if (v == cancelConnection) {
            ((ConnectActivity) getActivity()).cancelConnection();


        } else if (v == disConnectConnection) {

            ((ConnectActivity) getActivity()).disconenctConnection(false);
            ((ConnectActivity) getActivity()).actionRefresh.setClickable(true);
            ((ConnectActivity) getActivity()).actionRefresh.setAlpha(1f);

        }
    }

    /**
     * Binds every view field and sets up the donut; connectionProgress and serverNameText are used
     * without null checks, so the layout must contain those ids.
     */
    private void setEventListner(View view) {
        notConnectedLayout = view.findViewById(R.id.not_connected_layout);
        connectingLayout = view.findViewById(R.id.connecting_layout);
        connectedLayout = view.findViewById(R.id.connected_layout);
        cancelConnection = view.findViewById(R.id.cancel_connection);
        disConnectConnection = view.findViewById(R.id.disconnect_connection);
        connectingText = view.findViewById(R.id.connecting_text);
        downloadVolumeText = view.findViewById(R.id.download_volume_text);
        uploadVolumeText = view.findViewById(R.id.upload_volume_text);
        downloadSpeedText = view.findViewById(R.id.download_speed_text);
        uploadSpeedText = view.findViewById(R.id.upload_speed_text);
        sessionTimeText = view.findViewById(R.id.session_time_text);


        connectionProgress = view.findViewById(R.id.connection_progress);
        connectionProgress.setFinishedStrokeColor(getResources().getColor(R.color.colorPrimary));
        connectionProgress.setUnfinishedStrokeColor(getResources().getColor(R.color.expiry_view_text));
        connectionProgress.setTextColor(getResources().getColor(R.color.colorPrimary));
        connectionProgress.setUnfinishedStrokeWidth(10f);
        connectionProgress.setFinishedStrokeWidth(30f);
        // The donut starts at 0 and "0%" until a status feed reports progress.
        connectionProgress.setProgress(0);
        connectionProgress.setText("0%");
        connectionProgress.setMax(100);
        serverNameText = view.findViewById(R.id.server_name_text);
        serverNameText.setSelected(true);


        cancelConnection.setOnClickListener(this);
        disConnectConnection.setOnClickListener(this);
    }

    public void connectionState(final VpnStatus.ConnectionStatus status) {

        // Status updates are ignored unless the stored state is CONNECTED or CONNECTING; the
        // status argument is only logged, and the mapping below reads VpnStatus.currentState.
        if (prefManager.getConnectionState() == ConnectActivity.VPN_CONNECTION_STATE.CONNECTED || prefManager.getConnectionState() == ConnectActivity.VPN_CONNECTION_STATE.CONNECTING) {
            // Views may only be touched on the UI thread, and getActivity() is used unguarded, so
            // the fragment must still be attached when this is called.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    OmLogger.logger.info("CheckStatus", "Status ===" + status);
                    OmLogger.logger.info("CheckStatus", "vpn current state ===" + VpnStatus.currentState);

                    // Map the OpenVPN state name to a progress percentage
                    if (VpnStatus.currentState.equalsIgnoreCase("CONNECTING")) {
                        progress = 0;
                    } else if (VpnStatus.currentState.equalsIgnoreCase("TCP_CONNECT")) {
                        progress = 15;
                    } else if (VpnStatus.currentState.equalsIgnoreCase("WAIT")) {
                        progress = 25;
                    } else if (VpnStatus.currentState.equalsIgnoreCase("AUTH")) {
                        progress = 45;
                    } else if (VpnStatus.currentState.equalsIgnoreCase("GET_CONFIG")) {
                        progress = 60;
                    } else if (VpnStatus.currentState.equalsIgnoreCase("ASSIGN_IP")) {
                        progress = 75;
                    } else if (VpnStatus.currentState.equalsIgnoreCase("ADD_ROUTES")) {
                        progress = 90;
                    } else if (VpnStatus.currentState.equalsIgnoreCase("CONNECTED")) {
                        // On connect, actionRefresh is made clickable but left at half opacity,
                        // unlike the full opacity a disconnect restores.
                        progress = 100;
                        ((ConnectActivity) getActivity()).actionRefresh.setClickable(true);
                        ((ConnectActivity) getActivity()).actionRefresh.setAlpha(0.5f);
                    } else if (VpnStatus.currentState.equalsIgnoreCase("RECONNECTING")) {

                    }

                    // For example currentState "AUTH" gives progress 45 and "45%", while
                    // RECONNECTING and any unlisted state keep the previous percentage.
                    connectionProgress.setProgress(progress);
                    connectionProgress.setText(progress + "%");

                    if (connectingText != null) {
                        // The status text shows the raw state name from VpnStatus, whatever its
                        // case, even when it matched none of the branches above.
                        connectingText.setText("Cute VPN " + VpnStatus.currentState + "...");
                    }


                    OmLogger.logger.info("ConnectActivity", "Vpn status===" + VpnStatus.currentState);
                    // connected() runs after the donut has been set to 100, so the completed ring
                    // is already drawn when the layout switches.
                    if (VpnStatus.currentState.equalsIgnoreCase("CONNECTED")) {

                        OmLogger.logger.info("ConnectActivity", "Changing to connected from status");
                        connected();

                    }

                }
            });
        }

    }


    public void connected() {
        // The session time counts from the first call, while the connected layout is not shown.
        if (connectedLayout.getVisibility() != View.VISIBLE)
            sessionTimeText.setBase(SystemClock.elapsedRealtime());
        // Hides the connecting views and shows the connected ones; calling this again changes
        // nothing visible and does not reset the timer.
        connectingLayout.setVisibility(View.GONE);
        connectedLayout.setVisibility(View.VISIBLE);
        // Any exception raised while reaching the activity's connect_text is ignored, so the
        // chronometer below still starts.
        try {
            ((ConnectActivity) getActivity()).connect_text.setVisibility(View.VISIBLE);
        } catch (Exception e) {

        }
        sessionTimeText.start();
    }


    /**
     * in and out fill the speed fields, while inTotal and outTotal fill the volume fields. A null
     * value leaves that field's previous text in place.
     */
    public void receiveTraffic(final String inTotal, final String outTotal, final String in, final String out) {


        // Runs on the UI thread because a traffic source may call from a background thread;
        // getActivity() must be non-null here too.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (downloadSpeedText != null && in != null) {
                    downloadSpeedText.setText(in);
                }
                if (uploadSpeedText != null && out != null) {
                    uploadSpeedText.setText(out);
                }
                if (downloadVolumeText != null && inTotal != null) {
                    downloadVolumeText.setText(inTotal);
                }
                if (uploadVolumeText != null && outTotal != null) {
                    uploadVolumeText.setText(outTotal);
                }
            }
        });

    }

    public void showConnectingLayout() {
    }

    public void showconnectedLayout() {
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void conenctionFragmentCancelConnection();

        void conenctionFragmentDisconnectConnection();
    }
}
