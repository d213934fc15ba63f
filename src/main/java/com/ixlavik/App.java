/*
 * Installs MyDroidLogger as the shared OmLogger when the process starts, before any component
 * logs.
 */
package com.ixlavik;

import android.app.Application;

import com.ixlavik.ssldroid.MyDroidLogger;

import opt.log.OmLogger;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        OmLogger.logger = new MyDroidLogger();
    }
}
