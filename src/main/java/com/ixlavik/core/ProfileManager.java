/*
 * Process-wide registry mapping each profile's random UUID text to the profile. create registers
 * and returns a new profile and get looks one up; both lock on the class, so callers on different
 * threads see a consistent map. Entries are never removed.
 */
package com.ixlavik.core;

import java.util.HashMap;

/**
 * The OpenConnect profiles of this process, by UUID.
 */
public class ProfileManager {
    private static final HashMap<String, VpnProfile> profiles = new HashMap<>();

    public static synchronized VpnProfile create(String name) {
        VpnProfile profile = new VpnProfile(name);
        profiles.put(profile.getUUID().toString(), profile);
        return profile;
    }

    public static synchronized VpnProfile get(String uuid) {
        return profiles.get(uuid);
    }
}
