// Stand-in for the GIS server used in tests/runs: answers the app's HTTPS form POSTs
// from the small data files in stubs/data and stores uploaded files under target/standin-uploads.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StandInServer {
    private static final Pattern BOUNDARY = Pattern.compile("boundary=(?:\"([^\"]+)\"|([^;\\s]+))");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
    private static HttpsServer server;

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            int port = Integer.getInteger("standin.port", 443);
            char[] password = "changeit".toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(Path.of(System.getProperty("standin.keystore", "stubs/ssl/server.p12")))) {
                keyStore.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(kmf.getKeyManagers(), null, null);

            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext));
            https.createContext("/", StandInServer::handle);
            https.setExecutor(Executors.newFixedThreadPool(4, task -> {
                Thread thread = new Thread(task, "standin-worker");
                thread.setDaemon(true);
                return thread;
            }));
            // The server's dispatcher thread inherits daemon status from the thread that starts it.
            Thread starter = new Thread(https::start, "standin-starter");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            // Warm-up: without it the JDK TLS server dies on its first connection once
            // another library has put Conscrypt first among the security providers.
            sslContext.createSSLEngine();
            server = https;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in GIS server failed to start", e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Stand-in GIS server listening on https://127.0.0.1:" + server.getAddress().getPort());
        new CountDownLatch(1).await();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            switch (path) {
                case "/mobile.imeiCheck" -> reply(exchange, 200, imeiCheck(form(body)));
                case "/populate.GroupAndLayer" -> reply(exchange, 200, groupAndLayer(form(body)));
                case "/populate.ObjectNames" -> reply(exchange, 200, objectNames(form(body)));
                case "/basemap.update", "/basemapLinear.update", "/Tubewell.Update" -> upload(exchange, path.substring(1), body);
                default -> reply(exchange, 404, "not found");
            }
        } catch (Exception e) {
            reply(exchange, 500, "stand-in error: " + e);
        }
    }

    private static String imeiCheck(Map<String, String> form) throws IOException {
        boolean known = records("devices.txt").stream()
                .anyMatch(r -> r[0].equals(form.get("imei")) && r.length > 1 && r[1].equals(form.get("gp_code")));
        return known ? "DONE" : "FAILED";
    }

    private static String groupAndLayer(Map<String, String> form) throws IOException {
        String gp = form.get("gp_code");
        if (records("gps.txt").stream().noneMatch(r -> r[0].equals(gp))) {
            return "no data";
        }
        List<String[]> objects = objects(gp, null);
        return table(records("groups.txt"), 2) + "$" + table(records("layers.txt"), 4) + "#"
                + table(records("offices.txt"), 1) + "!" + table(objects, 4);
    }

    private static String objectNames(Map<String, String> form) throws IOException {
        if (records("layers.txt").stream().noneMatch(r -> r[1].equals(form.get("layer_id")))) {
            return "Error";
        }
        List<String[]> objects = objects(form.get("gp_code"), form.get("layer_id"));
        return objects.isEmpty() ? "no data" : table(objects, 4);
    }

    /** The GP's objects (obj_id, obj_nm, lyr_id, gp_code), only of the given layer unless it is null. */
    private static List<String[]> objects(String gp, String layer) throws IOException {
        return records("objects.txt").stream()
                .filter(r -> r[3].equals(gp) && (layer == null || r[2].equals(layer)))
                .collect(Collectors.toList());
    }

    /** "rows^cols~" followed by every cell, each terminated by "^"; "0^0~^" when there are no rows. */
    private static String table(List<String[]> rows, int cols) {
        if (rows.isEmpty()) {
            return "0^0~^";
        }
        StringBuilder sb = new StringBuilder(rows.size() + "^" + cols + "~");
        for (String[] row : rows) {
            for (int i = 0; i < cols; i++) {
                sb.append(row[i]).append('^');
            }
        }
        return sb.toString();
    }

    private static void upload(HttpExchange exchange, String endpoint, byte[] body) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher m = BOUNDARY.matcher(contentType == null ? "" : contentType);
        if (!m.find()) {
            reply(exchange, 400, "no file");
            return;
        }
        String delimiter = "\r\n--" + (m.group(1) != null ? m.group(1) : m.group(2));
        // ISO-8859-1 maps every byte to one char, so the file bytes survive the round trip.
        String s = "\r\n" + new String(body, ISO_8859_1);
        Path folder = Path.of(System.getProperty("standin.uploads", "target/standin-uploads"), endpoint);
        int saved = 0;
        int pos = s.indexOf(delimiter);
        while (pos >= 0 && !s.startsWith("--", pos + delimiter.length())) {
            int headersStart = s.indexOf("\r\n", pos + delimiter.length()) + 2;
            int headersEnd = s.indexOf("\r\n\r\n", headersStart);
            int next = headersEnd < 0 ? -1 : s.indexOf(delimiter, headersEnd + 4);
            if (next < 0) {
                break;
            }
            String headers = new String(s.substring(headersStart, headersEnd).getBytes(ISO_8859_1), UTF_8);
            Matcher f = FILENAME.matcher(headers);
            if (f.find()) {
                String name = f.group(1);
                name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
                if (!name.matches("\\.*")) {
                    Files.createDirectories(folder);
                    Files.write(folder.resolve(name), s.substring(headersEnd + 4, next).getBytes(ISO_8859_1));
                    saved++;
                }
            }
            pos = next;
        }
        reply(exchange, saved > 0 ? 200 : 400, saved > 0 ? "OK" : "no file");
    }

    private static Map<String, String> form(byte[] body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body, UTF_8).split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                form.put(URLDecoder.decode(key, UTF_8), URLDecoder.decode(value, UTF_8));
            }
        }
        return form;
    }

    /** The records of a data file: fields split at "|", blank lines and # comments skipped. */
    private static List<String[]> records(String file) throws IOException {
        List<String[]> records = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of(System.getProperty("standin.data", "stubs/data"), file), UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                records.add(line.strip().split("\\|", -1));
            }
        }
        return records;
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
