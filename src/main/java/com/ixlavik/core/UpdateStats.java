package com.ixlavik.core;

/**
 * Receives the OpenConnect service's state and stats as VPNConnector sees them change.
 */
public interface UpdateStats {
    void updateUIStats(OpenVpnService service, VPNConnector connector);
}
