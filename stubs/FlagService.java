// Stand-in for the remote flag service (configuration API and CDN, state store
// and its CDN, analytics collector, push notifications, error reporting),
// written for local runs and tests. It is not the real service.
// Usage: java stubs/FlagService.java <port> <folder>   (folder holds <app key>.json)
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;

public class FlagService {
    static Path folder;
    static final Set<String> served = ConcurrentHashMap.newKeySet(); // "<key>/<buid>" given by the API
    static final Set<String> states = ConcurrentHashMap.newKeySet(); // "<key>/<md5>" posted
    static final Map<String, List<OutputStream>> streams = new ConcurrentHashMap<>();
    static final Map<String, String> stamps = new ConcurrentHashMap<>(); // key -> "mtime/size" last seen

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        folder = Paths.get(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool()); // SSE handlers must not block others
        server.createContext("/", FlagService::handle);
        Thread watcher = new Thread(FlagService::watch, "watcher");
        watcher.setDaemon(true);
        watcher.start();
        server.start();
        log("FlagService listening on port " + port + ", folder " + folder.toAbsolutePath());
    }

    static void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String[] p = path.split("/"); // "/a/b/c" -> ["", "a", "b", "c"]
        boolean post = method.equals("POST"), get = method.equals("GET");
        String out = null;
        if (post && p.length == 5 && p[1].equals("device") && p[2].equals("get_configuration") && safe(p[3])) {
            out = config(p[3]);
            if (out != null) served.add(p[3] + "/" + p[4]);
        } else if (get && p.length == 4 && p[1].equals("cdn") && safe(p[2])) {
            if (served.contains(p[2] + "/" + p[3])) out = config(p[2]);
        } else if (post && p.length == 5 && p[1].equals("device") && p[2].equals("update_state_store")) {
            states.add(p[3] + "/" + p[4]);
            out = "{}";
        } else if (get && p.length == 4 && p[1].equals("state-cdn")) {
            if (states.contains(p[2] + "/" + p[3])) out = "{}";
        } else if (post && (path.equals("/analytics/impressions") || path.equals("/errors"))) {
            out = "{}";
        } else if (get && p.length == 3 && p[1].equals("sse") && safe(p[2])) {
            logRequest(method, path, query, body, 200);
            openStream(ex, p[2]);
            return;
        }
        int status = out != null ? 200 : 404;
        logRequest(method, path, query, body, status);
        byte[] bytes = (out == null ? "" : out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
    }

    // App keys become file names, so allow only plain names.
    static boolean safe(String key) {
        return key.matches("[\\w-]+");
    }

    // The configuration body for a key, or null when there is no payload file.
    static String config(String key) {
        Path f = folder.resolve(key + ".json");
        try {
            String data = new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
            long signed = Files.getLastModifiedTime(f).toMillis();
            return "{\"data\": \"" + escape(data) + "\", \"signature\": \"\", \"signedDate\": " + signed + "}";
        } catch (IOException e) {
            return null;
        }
    }

    // Keeps the exchange open (chunked); the watcher thread writes events to it later.
    static void openStream(HttpExchange ex, String key) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/event-stream");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(200, 0);
        OutputStream os = ex.getResponseBody();
        os.write(": connected\n\n".getBytes(StandardCharsets.UTF_8));
        os.flush();
        stamps.putIfAbsent(key, stamp(key));
        streams.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(os);
    }

    static String stamp(String key) {
        File f = folder.resolve(key + ".json").toFile();
        return f.lastModified() + "/" + f.length();
    }

    static void watch() {
        while (true) {
            try { Thread.sleep(500); } catch (InterruptedException e) { return; }
            for (String key : stamps.keySet()) {
                String now = stamp(key);
                if (now.equals(stamps.put(key, now))) continue;
                List<OutputStream> list = streams.getOrDefault(key, List.of());
                int sent = 0;
                for (OutputStream os : list) {
                    try {
                        os.write("event: changed\ndata: {}\n\n".getBytes(StandardCharsets.UTF_8));
                        os.flush();
                        sent++;
                    } catch (IOException e) {
                        list.remove(os);
                        try { os.close(); } catch (IOException ignored) { }
                    }
                }
                log("PUSH changed " + key + " -> " + sent + " connection(s)");
            }
        }
    }

    static String escape(String s) {
        StringBuilder b = new StringBuilder(s.length() + 16);
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (c < 0x20) b.append(String.format("\\u%04x", (int) c)); else b.append(c);
            }
        }
        return b.toString();
    }

    static void logRequest(String method, String path, String query, String body, int status) {
        String line = method + " " + path + (query == null ? "" : " ?" + query)
                + (body.isEmpty() ? "" : " body=" + body.replace("\r", "\\r").replace("\n", "\\n"));
        log(line + " -> " + status);
    }

    static synchronized void log(String line) {
        System.out.println(line);
        System.out.flush();
    }
}
