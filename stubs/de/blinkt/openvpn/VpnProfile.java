package de.blinkt.openvpn;

import java.io.Serializable;
import java.util.UUID;

/**
 * Stand-in for OpenVPN for Android, which no registry serves: a profile as ConfigParser reads it
 * from a client config.
 */
public class VpnProfile implements Serializable {
    public String mName;
    public String mServerName;
    public int mServerPort = 1194;
    public boolean mUseUdp = true;
    public String mCaFilename;
    private final UUID mUuid = UUID.randomUUID();

    public UUID getUUID() {
        return mUuid;
    }
}
