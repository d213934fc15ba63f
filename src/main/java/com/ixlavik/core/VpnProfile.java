package com.ixlavik.core;

import java.util.UUID;

/**
 * An OpenConnect profile; its name is the server's "domain:port".
 */
public class VpnProfile {
    public final String name;
    private final UUID uuid = UUID.randomUUID();

    public VpnProfile(String name) {
        this.name = name;
    }

    public UUID getUUID() {
        return uuid;
    }
}
