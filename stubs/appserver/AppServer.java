// Stand-in for the app's own server: serves the files under stubs/appserver/files on 127.0.0.1 (own code).
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * A small HTTP server on 127.0.0.1 and a free port. GET /a/b.json?k1=v1&k2=v2 is answered from
 * files/a/b_v1_v2.json, else files/a/b_v1.json, else files/a/b.json (query values, in order, select
 * a variant). In .json files "${base}" stands for the server's own address. Other stand-ins add a
 * path of their own with {@link #handle}, e.g. {@code AppServer.handle("/x", ex -> AppServer.reply(ex, 200, "ok"))}.
 */
public class AppServer {
    /** Where the served files live; the tests and the start command run from the project folder. */
    public static File root = new File(System.getProperty("appserver.root", "stubs/appserver/files"));

    private static final Map<String, HttpHandler> handlers = new LinkedHashMap<>();

    static {
        handlers.put("/translate", new TranslateHandler());
        handlers.put("/translate_a/t", new TranslateHandler());
        handlers.put("/spell/spelljs.php", new SpellHandler());
    }
    private static HttpServer server;

    /** Starts the server once and gives its base URL, e.g. http://127.0.0.1:41234. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "appserver");
                t.setDaemon(true);
                return t;
            }));
            server.createContext("/", AppServer::serveFile);
            for (Map.Entry<String, HttpHandler> e : handlers.entrySet())
                server.createContext(e.getKey(), e.getValue());
            server.start();
        }
        return baseUrl();
    }

    public static synchronized String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Answers requests under a path with the given handler, before or after the server starts. */
    public static synchronized void handle(String path, HttpHandler handler) {
        handlers.put(path, handler);
        if (server != null) {
            try {
                server.removeContext(path);
            } catch (IllegalArgumentException notThere) {
            }
            server.createContext(path, handler);
        }
    }

    public static void reply(HttpExchange ex, int status, String body) throws IOException {
        reply(ex, status, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static void serveFile(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        File file = path.contains("..") ? null : findFile(path, ex.getRequestURI().getRawQuery());
        if (file == null) {
            reply(ex, 404, "not found: " + path);
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        if (file.getName().endsWith(".json")) {
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            body = new String(body, StandardCharsets.UTF_8).replace("${base}", baseUrl())
                    .getBytes(StandardCharsets.UTF_8);
        }
        reply(ex, 200, body);
    }

    static File findFile(String path, String query) {
        File plain = new File(root, path);
        String name = plain.getName();
        int dot = name.lastIndexOf('.');
        String stem = dot < 0 ? name : name.substring(0, dot), ext = dot < 0 ? "" : name.substring(dot);
        List<String> values = new ArrayList<>();
        if (query != null)
            for (String pair : query.split("&"))
                if (pair.indexOf('=') > 0 && pair.indexOf('=') < pair.length() - 1)
                    values.add(pair.substring(pair.indexOf('=') + 1));
        for (int n = values.size(); n >= 0; n--) {
            File f = new File(plain.getParentFile(), stem + (n == 0 ? "" : "_" + String.join("_", values.subList(0, n))) + ext);
            if (f.isFile())
                return f;
        }
        return null;
    }
}
