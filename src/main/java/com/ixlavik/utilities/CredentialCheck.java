package com.ixlavik.utilities;

public class CredentialCheck {
    /**
     * What the worker task is started for.
     */
    public enum RequestType {
        SELECTED_SERVER
    }
}
