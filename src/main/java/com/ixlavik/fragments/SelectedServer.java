/*
 * Value holder filled in one constructor call. sniList is stored as passed, so it is the same list
 * object the caller holds.
 */
package com.ixlavik.fragments;

import java.util.ArrayList;

/**
 * The server that the worker connects to.
 */
public class SelectedServer {
    public String ip;
    public int port;
    public int protocol;
    public ArrayList<String> sniList;
    public String cert;

    public SelectedServer(String ip, int port, int protocol, ArrayList<String> sniList, String cert) {
        this.ip = ip;
        this.port = port;
        this.protocol = protocol;
        this.sniList = sniList;
        this.cert = cert;
    }
}
