/*
 * Started and bound service around LibOpenConnect. onStartCommand looks up the profile by UUID,
 * cancels the running connection and runs the new one on its own thread. runConnection splits the
 * profile name into host and port, connects, then blocks in mainloop. The vpn field marks the
 * current connection, and setState ignores a superseded one, so a late-finishing old thread cannot
 * overwrite the new state. VPNConnector polls the state and counters, and an error waits in
 * pendingDialog until startActiveDialog shows it.
 */
package com.ixlavik.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.ixlavik.NewDashboard.ConnectActivity;

import org.infradead.libopenconnect.LibOpenConnect;

import java.io.IOException;
import java.util.Locale;

import opt.log.OmLogger;

/**
 * Runs the OpenConnect connection of the profile it is started with, logging in with
 * ConnectActivity.AuthKey and AuthPass. Its connection state goes 1 (authenticating), 3
 * (authenticated), 5 (connected) and 6 (disconnected).
 */
public class OpenVpnService extends Service {
    public static final int STATE_AUTHENTICATING = 1;
    public static final int STATE_AUTHENTICATED = 3;
    public static final int STATE_CONNECTED = 5;
    public static final int STATE_DISCONNECTED = 6;
    private static final String TAG = "OpenVpnService";
    /**
     * Binders get this very instance through LocalBinder, which works only for clients in the same
     * process.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * volatile because the connection thread writes these while the main thread reads them.
     */
    private volatile int connectionState = STATE_DISCONNECTED;
    private volatile LibOpenConnect vpn;
    private volatile String pendingDialog;

    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a UUID not held by ProfileManager starts nothing and leaves any running
        // connection alone.
        final VpnProfile profile = intent == null ? null : ProfileManager.get(intent.getStringExtra(getPackageName() + ".UUID"));
        if (profile != null) {
            // The old connection is cancelled before vpn points at the new one; from then on
            // setState only accepts the new connection.
            stopVPN();
            final LibOpenConnect connection = new LibOpenConnect();
            vpn = connection;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    runConnection(connection, profile);
                }
            }, "OpenConnect " + profile.name).start();
        }
        // START_NOT_STICKY: after killing the service the system does not recreate it to redo the
        // connection.
        return START_NOT_STICKY;
    }

    private void runConnection(LibOpenConnect connection, VpnProfile profile) {
        setState(connection, STATE_AUTHENTICATING);
        try {
            // The name is host:port split at the last colon, e.g. "host:443" gives host "host" and
            // port 443. A name without a colon makes substring throw, which the catch turns into a
            // failed connection.
            int colon = profile.name.lastIndexOf(':');
            connection.connect(profile.name.substring(0, colon), Integer.parseInt(profile.name.substring(colon + 1)),
                    ConnectActivity.AuthKey, ConnectActivity.AuthPass);
            // Both states are set back to back once connect returns; mainloop then holds this
            // thread until cancel or an error.
            setState(connection, STATE_AUTHENTICATED);
            setState(connection, STATE_CONNECTED);
            connection.mainloop();
        } catch (IOException | RuntimeException e) {
            OmLogger.logger.error(TAG, "Connection to " + profile.name + " ended: " + e);
            // Only an error on the current connection that stopVPN did not end is reported.
            // stopVPN sets DISCONNECTED before cancelling, which keeps this silent.
            if (vpn == connection && connectionState != STATE_DISCONNECTED)
                pendingDialog = "Connection to " + profile.name + " failed: " + e.getMessage();
        }
        // Reached after a normal mainloop return as well as after an error; ignored when a newer
        // connection has taken over.
        setState(connection, STATE_DISCONNECTED);
    }

    private void setState(LibOpenConnect connection, int state) {
        if (vpn == connection)
            connectionState = state;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public long getRxBytes() {
        LibOpenConnect connection = vpn;
        // vpn is read once into a local so a concurrent swap cannot change it between the null
        // check and the read.
        return connection == null ? 0 : connection.rxBytes;
    }

    public long getTxBytes() {
        LibOpenConnect connection = vpn;
        return connection == null ? 0 : connection.txBytes;
    }

    public void stopVPN() {
        LibOpenConnect connection = vpn;
        if (connection != null) {
            // vpn is kept after stopping, so the counters keep reporting the last connection's
            // totals.
            connectionState = STATE_DISCONNECTED;
            connection.cancel();
        }
    }

    /**
     * Shows on the activity the dialog that the connection waits on, such as its error, once.
     */
    public void startActiveDialog(Activity activity) {
        String message = pendingDialog;
        // Cleared only when shown, so the message waits for an activity that is not finishing. The
        // method builds a dialog, so it must run on the UI thread.
        if (message != null && !activity.isFinishing()) {
            pendingDialog = null;
            new AlertDialog.Builder(activity).setTitle("OpenConnect").setMessage(message)
                    .setPositiveButton(android.R.string.ok, null).show();
        }
    }

    /**
     * For example 1536 bytes are "1.5 kB" with si and "1.5 KiB" without.
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit)
            return bytes + " B";
        // exp is the power of unit the value reaches. For example, 2500000 with si gives log ratio
        // ≈ 2.13, so exp 2, prefix "M" and "2.5 MB". Locale.US keeps the dot as decimal separator.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }
}
