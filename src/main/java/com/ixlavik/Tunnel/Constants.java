package com.ixlavik.Tunnel;

public class Constants {
    /**
     * The name under which the generated OpenVPN profile is saved.
     */
    public static final String VPN_PROFILE_NAME = "IxlavikVPN";
}
