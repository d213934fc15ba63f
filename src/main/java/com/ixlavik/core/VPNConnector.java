/*
 * The constructor optionally starts OpenVpnService, then binds it. On connect, poll runs at once
 * and reposts itself every second on the main looper until the service disconnects or unbind is
 * called. Subclasses implement onUpdate and read newStats and deltaStats from this object.
 */
package com.ixlavik.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Binds OpenVpnService and, once a second on the main thread, reads its traffic counters into
 * newStats (totals) and deltaStats (the change since the last second). onUpdate runs while a
 * connection is up and whenever its state changes.
 */
public abstract class VPNConnector {
    public OpenVpnService service;
    public final Stats newStats = new Stats();
    public final Stats deltaStats = new Stats();
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int lastState = -1;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            if (service == null)
                return;
            long rx = service.getRxBytes(), tx = service.getTxBytes();
            // Clamped at 0 so a counter that goes down gives no negative delta, e.g. a total of
            // 500 after 800 gives 0 rather than -300. On the first poll the delta equals the
            // totals.
            deltaStats.rxBytes = Math.max(0, rx - newStats.rxBytes);
            deltaStats.txBytes = Math.max(0, tx - newStats.txBytes);
            newStats.rxBytes = rx;
            newStats.txBytes = tx;
            int state = service.getConnectionState();
            // Fires each second while the state is anything but DISCONNECTED, and once on the poll
            // where it becomes DISCONNECTED. lastState -1 makes the first poll fire too.
            if (state != lastState || state != OpenVpnService.STATE_DISCONNECTED) {
                lastState = state;
                onUpdate(service);
            }
            // Reposted only when a service was present; once service is null the early return
            // above ends the loop.
            handler.postDelayed(this, 1000);
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((OpenVpnService.LocalBinder) binder).getService();
            // Runs on the main thread, so the first poll happens synchronously inside the bind
            // callback.
            poll.run();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            handler.removeCallbacks(poll);
            service = null;
        }
    };

    public VPNConnector(Context context, boolean startService) {
        this.context = context;
        Intent intent = new Intent(context, OpenVpnService.class);
        if (startService)
            context.startService(intent);
        // BIND_AUTO_CREATE creates the service if needed. Without startService it lives only while
        // bound.
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public abstract void onUpdate(OpenVpnService service);

    public void unbind() {
        handler.removeCallbacks(poll);
        // Callbacks are removed first so a queued poll cannot run afterwards. A second unbind
        // makes unbindService throw IllegalArgumentException.
        context.unbindService(connection);
        service = null;
    }

    public static class Stats {
        public long rxBytes;
        public long txBytes;
    }
}
