/*
 * Same consent flow as LaunchVPN, but it starts this app's OpenVpnService. The consent dialog
 * appears only when prepare returns an intent, and the activity finishes whether or not the
 * service was started.
 */
package com.ixlavik.core;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

/**
 * Asks for the VPN permission, then starts OpenVpnService with the profile in the extra
 * "&lt;package&gt;.UUID".
 */
public class GrantPermissionsActivity extends Activity {
    private static final int REQUEST_VPN = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent prepare = VpnService.prepare(this);
        if (prepare != null)
            startActivityForResult(prepare, REQUEST_VPN);
        else
            onActivityResult(REQUEST_VPN, RESULT_OK, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_VPN && resultCode == RESULT_OK) {
            // The key is built from the package name, matching the key
            // OpenVpnService.onStartCommand reads, so the UUID passes through unchanged.
            String key = getPackageName() + ".UUID";
            Intent service = new Intent(this, OpenVpnService.class);
            service.putExtra(key, getIntent().getStringExtra(key));
            startService(service);
        }
        finish();
    }
}
