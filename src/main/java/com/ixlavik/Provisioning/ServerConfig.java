package com.ixlavik.Provisioning;

import java.util.ArrayList;

/**
 * The server list of the stored provisioning response.
 */
public class ServerConfig {
    public ArrayList<ServerDetails> servers = new ArrayList<>();
}
