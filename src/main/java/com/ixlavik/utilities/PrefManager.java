package com.ixlavik.utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixlavik.NewDashboard.ConnectActivity;
import com.ixlavik.Provisioning.Information;
import com.techs.ixlavik.R;

import org.json.JSONObject;

/**
 * The app's stored settings: connection state, VPN mode and server, the provisioning URL, and
 * the account checks read from the stored provisioning response.
 */
public class PrefManager {
    private static final String PREFS_NAME = "ixlavik";
    private final Context context;
    private final SharedPreferences pref;

    public PrefManager(Context context) {
        this.context = context;
        pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public ConnectActivity.VPN_CONNECTION_STATE getConnectionState() {
        return ConnectActivity.VPN_CONNECTION_STATE.valueOf(pref.getString("connection_state", ConnectActivity.VPN_CONNECTION_STATE.NOT_CONNECTED.name()));
    }

    public void setConnectionState(ConnectActivity.VPN_CONNECTION_STATE state) {
        pref.edit().putString("connection_state", state.name()).commit();
    }

    public String getVpnMode() {
        return pref.getString("vpn_mode", "0");
    }

    public void setVpnMode(String mode) {
        pref.edit().putString("vpn_mode", mode).commit();
    }

    public String getConnectionWithServer() {
        return pref.getString("connected_server", "");
    }

    public void setConnectionWithServer(String name) {
        pref.edit().putString("connected_server", name).commit();
    }

    /**
     * The string resource provisioning_url, unless a "provisioning_url" setting is stored.
     */
    public String getProvisioningUrl() {
        return pref.getString("provisioning_url", context.getString(R.string.provisioning_url));
    }

    /**
     * The response's "validity" (milliseconds since the epoch) against now; none counts as expired.
     */
    public boolean isValidityExpired() {
        JSONObject response = Information.fetchResponse(context);
        return response == null || response.optLong("validity", 0) <= System.currentTimeMillis();
    }

    public boolean isPasswordInvalid() {
        JSONObject response = Information.fetchResponse(context);
        return response != null && response.optBoolean("password_invalid", false);
    }
}
