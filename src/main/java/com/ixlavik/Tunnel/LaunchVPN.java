/*
 * Short-lived activity that puts the OpenVPN service behind Android's VPN consent.
 * VpnService.prepare returns an intent only while consent is missing. Otherwise onCreate calls
 * onActivityResult itself with RESULT_OK. The activity finishes on both paths.
 */
package com.ixlavik.Tunnel;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import de.blinkt.openvpn.core.OpenVPNService;

/**
 * Asks for the VPN permission, then starts the OpenVPN service with the profile whose UUID is in
 * the extra EXTRA_KEY.
 */
public class LaunchVPN extends Activity {
    private static final String EXTRA_KEY = "com.example.vpn.shortcutProfileUUID";
    private static final int START_VPN_PROFILE = 70;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent prepare = VpnService.prepare(this);
        if (prepare != null)
            startActivityForResult(prepare, START_VPN_PROFILE);
        else
            onActivityResult(START_VPN_PROFILE, RESULT_OK, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A refused dialog ends without starting the service. The UUID comes from the launching
        // intent, not from data, which is null on the direct path.
        if (requestCode == START_VPN_PROFILE && resultCode == RESULT_OK) {
            Intent service = new Intent(this, OpenVPNService.class);
            service.putExtra(OpenVPNService.EXTRA_PROFILE_UUID, getIntent().getStringExtra(EXTRA_KEY));
            startService(service);
        }
        finish();
    }
}
