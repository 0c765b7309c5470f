/*
 * Stand-in for the Dropbox API v2 service, which cannot be reached here: a small HTTP server on
 * 127.0.0.1 (a free port) that keeps the uploaded files in a folder, a Dropbox path "/A/b.dvx"
 * being the file A/b.dvx there. It answers the calls the app makes through the real
 * dropbox-core-sdk: users/get_current_account, files/upload, files/download, files/list_folder,
 * files/get_metadata and files/delete. While it runs, ShadowDbxRequestUtil sends the SDK's
 * requests here.
 * The access token names the account: its display name is the token's text after the first "-"
 * ("tok-Alice" gives "Alice"), or the whole token when it has no "-". A missing or blank
 * "Authorization: Bearer" token gets 401.
 * From a test: DropboxServer server = DropboxServer.start(folder); ... server.stop();
 */
package co.talravio.DataVaultPasswordManager.host;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.json.JsonWriteFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DropboxServer {

    // ASCII only, as the Dropbox-API-Result header needs
    private static final JsonFactory JSON = JsonFactory.builder().enable(JsonWriteFeature.ESCAPE_NON_ASCII).build();

    private final HttpServer server;
    private final File folder;

    private DropboxServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/2/", this::handle);
    }

    /** Starts a server keeping its files in folder and points the SDK at it. */
    public static DropboxServer start(File folder) throws IOException {
        DropboxServer dropbox = new DropboxServer(folder);
        dropbox.server.start();
        ShadowDbxRequestUtil.baseUrl = "http://127.0.0.1:" + dropbox.getPort() + "/";
        return dropbox;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Stops the server; the SDK's calls fail again until the next start. */
    public void stop() {
        ShadowDbxRequestUtil.baseUrl = null;
        server.stop(0);
    }

    private interface Json {
        void write(JsonGenerator g) throws IOException;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // Any non-blank bearer token is accepted and names the account, where the real service
            // answers 401 to a token it did not issue.
            if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()) {
                send(exchange, 401, json(g -> {
                    g.writeStartObject();
                    g.writeStringField("error_summary", "invalid_access_token/");
                    g.writeObjectFieldStart("error");
                    g.writeStringField(".tag", "invalid_access_token");
                    g.writeEndObject();
                    g.writeEndObject();
                }));
                return;
            }
            String token = auth.substring(7).trim();
            String endpoint = exchange.getRequestURI().getPath();
            String arg = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");

            switch (endpoint) {
                case "/2/users/get_current_account":
                    send(exchange, 200, account(token));
                    break;
                case "/2/files/upload": {
                    String path = path(arg);
                    File file = file(path);
                    file.getParentFile().mkdirs();
                    // This always overwrites, ignoring the mode and autorename in the argument. By
                    // default Dropbox adds the file and fails with a conflict when a different
                    // file is already at that path.
                    Files.write(file.toPath(), body);
                    send(exchange, 200, json(g -> metadata(g, path, file)));
                    break;
                }
                case "/2/files/download": {
                    String path = path(arg);
                    File file = file(path);
                    if (!file.isFile()) {
                        send(exchange, 409, notFound("path"));
                        break;
                    }
                    byte[] data = Files.readAllBytes(file.toPath());
                    exchange.getResponseHeaders().set("Dropbox-API-Result", json(g -> metadata(g, path, file)));
                    exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                    exchange.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(data);
                    }
                    break;
                }
                case "/2/files/list_folder": {
                    String path = path(new String(body, StandardCharsets.UTF_8));
                    File dir = file(path);
                    if (!dir.isDirectory()) {
                        send(exchange, 409, notFound("path"));
                        break;
                    }
                    File[] children = dir.listFiles();
                    send(exchange, 200, json(g -> {
                        g.writeStartObject();
                        g.writeArrayFieldStart("entries");
                        for (File child : children) {
                            metadata(g, path + "/" + child.getName(), child);
                        }
                        g.writeEndArray();
                        g.writeStringField("cursor", "cursor");
                        // Every child comes in one page with a fixed cursor and has_more false.
                        // The real service pages large folders, and its cursor feeds
                        // list_folder/continue, which this server answers with 404.
                        g.writeBooleanField("has_more", false);
                        g.writeEndObject();
                    }));
                    break;
                }
                case "/2/files/get_metadata": {
                    String path = path(new String(body, StandardCharsets.UTF_8));
                    File file = file(path);
                    if (!file.exists()) {
                        send(exchange, 409, notFound("path"));
                        break;
                    }
                    send(exchange, 200, json(g -> metadata(g, path, file)));
                    break;
                }
                case "/2/files/delete": {
                    String path = path(new String(body, StandardCharsets.UTF_8));
                    File file = file(path);
                    if (!file.exists()) {
                        send(exchange, 409, notFound("path_lookup"));
                        break;
                    }
                    String answer = json(g -> metadata(g, path, file));
                    delete(file);
                    send(exchange, 200, answer);
                    break;
                }
                default:
                    send(exchange, 404, "Unknown endpoint " + endpoint);
            }
        } catch (Exception e) {
            send(exchange, 500, "Stand-in Dropbox failed: " + e);
        } finally {
            exchange.close();
        }
    }

    private File file(String path) {
        // Dropbox paths are case-insensitive, but here the host file system decides whether
        // /A/b.dvx and /a/B.dvx are one file.
        return new File(folder, path);
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** The "path" field of a JSON argument ("" when absent, meaning the root folder). */
    private static String path(String arg) throws IOException {
        try (JsonParser p = JSON.createParser(arg)) {
            p.nextToken();
            while (p.nextToken() == JsonToken.FIELD_NAME) {
                String field = p.currentName();
                p.nextToken();
                if (field.equals("path")) {
                    return p.getText();
                }
                p.skipChildren();
            }
        }
        return "";
    }

    private static String account(String token) throws IOException {
        int dash = token.indexOf('-');
        String name = dash >= 0 ? token.substring(dash + 1) : token;
        // account_id must be exactly 40 characters
        String accountId = String.format(Locale.US, "dbid:%035d", name.hashCode() & 0xffffffffL);
        return json(g -> {
            g.writeStartObject();
            g.writeStringField("account_id", accountId);
            g.writeObjectFieldStart("name");
            g.writeStringField("given_name", name);
            g.writeStringField("surname", "");
            g.writeStringField("familiar_name", name);
            g.writeStringField("display_name", name);
            g.writeStringField("abbreviated_name", name.isEmpty() ? "" : name.substring(0, 1));
            g.writeEndObject();
            // Every token gets the same fixed email, where a real account has its own.
            g.writeStringField("email", "user@example.com");
            g.writeBooleanField("email_verified", true);
            g.writeBooleanField("disabled", false);
            g.writeStringField("locale", "en");
            g.writeStringField("referral_link", "https://www.dropbox.com/referrals/stand-in");
            g.writeBooleanField("is_paired", false);
            g.writeObjectFieldStart("account_type");
            g.writeStringField(".tag", "basic");
            g.writeEndObject();
            g.writeObjectFieldStart("root_info");
            g.writeStringField(".tag", "user");
            g.writeStringField("root_namespace_id", "1");
            g.writeStringField("home_namespace_id", "1");
            g.writeEndObject();
            g.writeEndObject();
        });
    }

    /** Tagged metadata of a file or folder, as the SDK reads FileMetadata, FolderMetadata and Metadata. */
    private static void metadata(JsonGenerator g, String path, File file) throws IOException {
        g.writeStartObject();
        g.writeStringField(".tag", file.isDirectory() ? "folder" : "file");
        g.writeStringField("name", file.getName());
        // The id comes from the lower-cased path, so it changes on a move, where Dropbox keeps a
        // file's id across moves and renames.
        g.writeStringField("id", "id:" + Integer.toHexString(path.toLowerCase(Locale.ROOT).hashCode()));
        g.writeStringField("path_lower", path.toLowerCase(Locale.ROOT));
        g.writeStringField("path_display", path);
        if (!file.isDirectory()) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String modified = format.format(new Date(file.lastModified()));
            // Both times are the file's modification time on disk, where Dropbox keeps the client
            // time given at upload apart from its own.
            g.writeStringField("client_modified", modified);
            g.writeStringField("server_modified", modified);
            // rev: at least 9 hex digits
            g.writeStringField("rev", String.format(Locale.US, "%012x", file.lastModified()));
            g.writeNumberField("size", file.length());
        }
        g.writeEndObject();
    }

    private static String notFound(String tag) throws IOException {
        return json(g -> {
            g.writeStartObject();
            g.writeStringField("error_summary", tag + "/not_found/");
            g.writeObjectFieldStart("error");
            g.writeStringField(".tag", tag);
            g.writeObjectFieldStart(tag);
            g.writeStringField(".tag", "not_found");
            g.writeEndObject();
            g.writeEndObject();
            g.writeEndObject();
        });
    }

    private static String json(Json body) throws IOException {
        StringWriter out = new StringWriter();
        try (JsonGenerator g = JSON.createGenerator(out)) {
            body.write(g);
        }
        return out.toString();
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", text.startsWith("{") ? "application/json" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
