// Stand-in for the app's backend (the /v5/ ordering API) and the menu-systems host (AUTH_API, POSTCODE_SEARCH):
// a JDK HTTP server on 127.0.0.1 answering the app's network/ApiUtils calls. This file: HTTP, body parsing, file serving.
package stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {
    private final HttpServer http;
    private final ExecutorService pool;
    final Path uploads;
    volatile Handlers handlers;
    /** A 16x16 plain-colour PNG. */
    private static final byte[] PLACEHOLDER = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR42mN4kGBFEmIY1TCqYfhqAACa/XoQoCiYVwAAAABJRU5ErkJggg==");

    private BackendServer(int port) throws IOException {
        uploads = Files.createTempDirectory("alrovik-stub-uploads");
        handlers = seeded();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        http.start();
    }

    /** Endpoints over a state freshly seeded from the data file. */
    static Handlers seeded() {
        return new Handlers(new Store(Path.of(System.getProperty("alrovik.stub.data", "stubs/server/data.json"))));
    }

    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        try (java.util.stream.Stream<Path> files = Files.list(uploads)) {
            files.forEach(f -> f.toFile().delete());
            Files.delete(uploads);
        } catch (IOException ignored) {
        }
    }

    public static void main(String[] args) {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in listening on http://127.0.0.1:" + s.port());
        try {
            Thread.currentThread().join();
        } catch (InterruptedException ignored) {
        }
    }

    /** A parsed request: every text field in one flat map, uploaded files by part name (stored file names). */
    static class Req {
        final Map<String, String> p = new HashMap<>();
        final Map<String, List<String>> files = new HashMap<>();
        String path, base;

        String s(String k) {
            String v = p.get(k);
            return v == null ? "" : v.trim();
        }

        int i(String k) {
            return (int) f(k);
        }

        float f(String k) {
            try {
                return Float.parseFloat(s(k).replace(',', '.'));
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        String file(String k) {
            List<String> l = files.get(k);
            return l == null || l.isEmpty() ? null : l.get(0);
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if ("GET".equals(ex.getRequestMethod()) && path.startsWith("/files/")) {
                sendFile(ex, path.substring(path.lastIndexOf('/') + 1));
                return;
            }
            Req q = new Req();
            q.path = path;
            q.base = "http://" + ex.getRequestHeaders().getFirst("Host");
            parse(ex, q);
            JsonObject out = handlers.handle(q);
            if (out == null) {
                send(ex, 404, "application/json", "{\"status\":\"NOT_FOUND\"}".getBytes(StandardCharsets.UTF_8));
                System.out.println("[backend] " + path + " -> 404");
                return;
            }
            send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void parse(HttpExchange ex, Req q) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = ex.getRequestBody().readAllBytes();
        if (ex.getRequestURI().getRawQuery() != null) parseForm(ex.getRequestURI().getRawQuery(), q);
        if (type.startsWith("application/json")) {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.isEmpty()) return;
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(text).getAsJsonObject().entrySet()) {
                JsonElement v = e.getValue();
                if (!v.isJsonNull()) q.p.put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
            }
        } else if (type.startsWith("multipart/")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), q);
        } else {
            parseForm(new String(body, StandardCharsets.UTF_8), q);
        }
    }

    private static void parseForm(String s, Req q) {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            q.p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private void parseMultipart(byte[] body, String boundary, Req q) throws IOException {
        String raw = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : raw.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split), content = part.substring(split + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            String name = attr(head, "name"), fileName = attr(head, "filename");
            if (name == null) continue;
            if (fileName == null) {
                q.p.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            } else if (!fileName.isEmpty()) {
                String stored = System.nanoTime() + "_" + fileName.replaceAll("[^A-Za-z0-9._-]", "_");
                Files.write(uploads.resolve(stored), content.getBytes(StandardCharsets.ISO_8859_1));
                q.files.computeIfAbsent(name, k -> new ArrayList<>()).add(stored);
            }
        }
    }

    private static String attr(String head, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    /** Uploaded files by their stored name; any other image name gets a plain placeholder picture. */
    private void sendFile(HttpExchange ex, String name) throws IOException {
        Path f = uploads.resolve(name.replaceAll("[^A-Za-z0-9._-]", "_"));
        if (!name.isEmpty() && Files.isRegularFile(f)) {
            String type = Files.probeContentType(f);
            send(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(f));
            return;
        }
        send(ex, 200, "image/png", PLACEHOLDER);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
