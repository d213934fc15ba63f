package com.ixlavik;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.techs.ixlavik.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.time.Duration;

import server.ProvisioningServer;

/**
 * Starts the program: the stand-in provisioning server of stubs/ with its data file, then
 * ConnectActivity under Robolectric, its host, printing what the screen shows. The property
 * "try" lists, comma-separated, what a user does next: pull, refresh, quick, or a server's name
 * to tap its row.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void run() throws Exception {
        HttpServer server = ProvisioningServer.start(0, Paths.get("stubs/server/servers.json"));
        Host host = new Host(Host.url(server));
        Host.await(() -> host.rows().getChildCount() > 0);
        print(host, "start");
        for (String action : System.getProperty("try", "").split(",")) {
            if (action.equals("pull"))
                host.list.onRefresh();
            else if (action.equals("refresh"))
                host.activity.actionRefresh.performClick();
            else if (action.equals("quick"))
                host.activity.findViewById(R.id.quick_connect).performClick();
            else if (!action.isEmpty())
                host.tap(action);
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            host.startRequested();
            print(host, action);
        }
        server.stop(0);
    }

    private static void print(Host host, String after) {
        System.out.println("== screen after " + after);
        for (String line : host.screen())
            System.out.println(line);
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
    }
}
