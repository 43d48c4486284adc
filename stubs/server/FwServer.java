/*
 * Stand-in for the app's backend, which is not part of this project and can't be had. The JDK's
 * built-in HTTP server on 127.0.0.1, serving from a folder, with a settings file (read at each
 * request) beside it:
 *   GET /api/v1/appconfig   {"payload": base64 of appconfig.json, "sig": its SHA256withECDSA
 *                           signature}, signed at request time with a key made at start
 *   GET <events.path>       {"v": <events.v>}
 *   GET /api/v1/heartbeat   ?app=<app.id>&vc=N with the cookie fw_device=<token>: 200 when the
 *                           token is one of <sessions>, 401 when not, 400 for another app
 *   GET /<file>             a file under the folder (terminal.html, app/<name>.apk)
 * By hand: java stubs/server/FwServer.java stubs/server/data stubs/server/data/server.properties
 * It prints the settings that point the app at it.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FwServer {
    public final Path dir;
    public final Path settingsFile;
    public final KeyPair keys;
    public final HttpServer http;
    /** Each request's path and query, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public FwServer(Path dir, Path settingsFile) throws Exception {
        this.dir = dir.toAbsolutePath().normalize();
        this.settingsFile = settingsFile;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        keys = generator.generateKeyPair();
        int port = Integer.parseInt(settings().getProperty("port", "0"));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public Properties settings() throws IOException {
        Properties settings = new Properties();
        try (Reader in = Files.newBufferedReader(settingsFile)) {
            settings.load(in);
        }
        return settings;
    }

    /** The settings that point the app at this server (the vault stand-in reads them). */
    public Map<String, String> appSettings() throws IOException {
        Properties settings = settings();
        return Map.of("fwsec.BASE_URL", "http://127.0.0.1:" + http.getAddress().getPort(),
                "fwsec.APPCONFIG_PUBKEY", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()),
                "fwsec.PATH_EVENTS", settings.getProperty("events.path", ""),
                "fwsec.APP_ID", settings.getProperty("app.id", ""));
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            requests.add(exchange.getRequestURI().toString());
            Properties settings = settings();
            int status = 200;
            byte[] body;
            if (path.equals("/api/v1/appconfig")) {
                byte[] payload = Files.readAllBytes(dir.resolve("appconfig.json"));
                Signature signature = Signature.getInstance("SHA256withECDSA");
                signature.initSign(keys.getPrivate());
                signature.update(payload);
                body = ("{\"payload\":\"" + Base64.getEncoder().encodeToString(payload) + "\",\"sig\":\""
                        + Base64.getEncoder().encodeToString(signature.sign()) + "\"}").getBytes(StandardCharsets.UTF_8);
            } else if (path.equals(settings.getProperty("events.path"))) {
                body = ("{\"v\": " + Long.parseLong(settings.getProperty("events.v", "0")) + "}").getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/api/v1/heartbeat")) {
                Map<String, String> query = new HashMap<>();
                String raw = exchange.getRequestURI().getRawQuery();
                for (String pair : (raw == null ? "" : raw).split("&")) {
                    String[] kv = pair.split("=", 2);
                    query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
                String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
                String token = cookie.contains("fw_device=") ? cookie.replaceAll(".*fw_device=([^;]*).*", "$1") : "";
                List<String> sessions = Arrays.asList(settings.getProperty("sessions", "").split(","));
                status = !settings.getProperty("app.id", "").equals(query.get("app")) ? 400
                        : sessions.contains(token) ? 200 : 401;
                body = "{}".getBytes(StandardCharsets.UTF_8);
            } else {
                Path file = dir.resolve(path.substring(1)).normalize();
                boolean served = file.startsWith(dir) && Files.isRegularFile(file);
                status = served ? 200 : 404;
                body = served ? Files.readAllBytes(file) : new byte[0];
            }
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) exchange.getResponseBody().write(body);
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    public static void main(String[] args) throws Exception {
        FwServer server = new FwServer(Path.of(args[0]), Path.of(args[1]));
        server.appSettings().forEach((key, value) -> System.out.println("-D" + key + "=" + value));
    }
}
