package de.blinkt.openvpn.core;

/**
 * Stand-in for OpenVPN for Android, which no registry serves: control of a running connection.
 */
public interface OpenVPNManagement {
    boolean stopVPN(boolean replaceConnection);
}
