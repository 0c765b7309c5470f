/*
 * Stand-in for the desktop program that Wi-Fi sync talks to, which is not here: a small HTTP
 * server on 127.0.0.1 (a free port). SyncWiFiActivity POSTs its sync XML as the raw body
 * (Content-Type text/plain; charset=utf-8) to http://Addr:Port; this server keeps that body and
 * answers 200 with the vault XML it holds, as a desktop side that has merged would; until
 * setVaultXml is called it holds no other data, so the merge gives back what it got.
 * From a test: WiFiSyncServer server = WiFiSyncServer.start(); server.setVaultXml(xml);
 * set the options Addr "127.0.0.1" and Port server.getPort(); ... server.getReceived(); server.stop();
 */
package co.talravio.DataVaultPasswordManager.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Every request, on any path and with any method, goes to handle, which overwrites received and
 * answers 200 with the held vault XML or, while that is empty, echoes the body; an empty answer is
 * sent with length -1, meaning no body.
 */
public class WiFiSyncServer {

    private final HttpServer server;
    private volatile String vaultXml = "";
    private volatile String received;

    private WiFiSyncServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
    }

    public static WiFiSyncServer start() throws IOException {
        WiFiSyncServer sync = new WiFiSyncServer();
        sync.server.start();
        return sync;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The vault XML (a <datavault> document) answered to every POST from now on. */
    public void setVaultXml(String xml) {
        vaultXml = xml;
    }

    /** The body of the last POST, or null when none came. */
    public String getReceived() {
        return received;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            received = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] data = (vaultXml.isEmpty() ? received : vaultXml).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        } finally {
            exchange.close();
        }
    }
}
