package com.ixlavik.ssldroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.ixlavik.ssldroid.db.SSLDroidDbAdapter;

import opt.log.OmLogger;

public class BootStartupReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {}

    /**
     * Returns true when at least one stop-status row exists; the exact count is only logged. The
     * cursor and database are closed before returning.
     */
    private boolean isStopped(Context context) {
        Boolean res = false;
        SSLDroidDbAdapter settings = new SSLDroidDbAdapter(context);
        // Open readable database
        settings.open();
        // Look up entries in DB
        Cursor c = settings.getStopStatus();
        
        // How many tunnel shutdown flags are in DB
        int tunnelcount = c.getCount();
        OmLogger.logger.info("SSLDroid", "Tunnelcount: " + tunnelcount);
        
        // If it's non-zero, we shutdown
        if(tunnelcount != 0)
        	res = true;
        // Close the cursor
        c.close();
        // Close the database
        settings.close();
        return res;
    }
}
