package server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the provisioning and account server: on 127.0.0.1 it answers every GET with the
 * server list of a JSON data file, read anew each time. As the account side it always answers
 * with a validity already past, so the app's expiry check stays in force.
 * Usage: java server.ProvisioningServer PORT DATA_FILE
 */
public class ProvisioningServer {
    public static HttpServer start(int port, final Path dataFile) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            System.out.println("Provisioning: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
            String servers = new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8);
            long pastValidity = System.currentTimeMillis() - 24 * 3600 * 1000L;
            byte[] body = ("{\"validity\": " + pastValidity + ", \"password_invalid\": false, \"servers\": " + servers + "}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Provisioning on http://127.0.0.1:" + server.getAddress().getPort() + "/provisioning");
    }
}
