package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * STAND-IN for the taxi company's servers and the outside web APIs the app calls. It is not the
 * company's software: a small in-process HTTP server (the JDK's com.sun.net.httpserver) with
 * in-memory state, seeded from the data files in stubs/data (standin.json and one per area), that does the real work of each request
 * the app sends. The app finds it through its settings: R.string.base_url_eu / base_url_com /
 * test_url / map_route point at http://localhost:18080/, and the settings page answers
 * ServerInfo.web_server_url = the same place. Hosts the app hard-codes (referrers portal, flag
 * images, about page, terms, Foursquare, directions) reach it through the host's proxy setting
 * (http.proxyHost, see host.Phone); those requests are routed on their Host header.
 *
 * Routing: a request goes to the handler registered for "page:calltype:tp", else "page:calltype",
 * else "page:tp", else "page", where page is the last path segment (client.aspx, Campains.aspx,
 * UserDriverFav.aspx, payments.aspx, ...); then to "host:<host>" for a hard-coded outside host,
 * then to the longest matching "prefix:<path>". Each area class registers its own routes and
 * keeps its own state (register/reset below).
 *
 * Protocol of the requests whose format lives only in classes the first commit lacked (placing a
 * call, its status, cancelling, choosing a driver, messages to drivers): see the area class that
 * serves them (Calls, Messages), each documents its requests at its top.
 */
public class StandInServer {

    /** The address the app's settings name (strings.xml: http://localhost:18080/). */
    public static final int PORT = 18080;
    /** Where it really listens: PORT, or a free port when another server (a second checkout's
     * tests) holds PORT; the phone's proxy setting then sends every http request here. */
    private static int listening;

    public interface Handler {
        void handle(Request request) throws Exception;
    }

    private static final Map<String, Handler> routes = new LinkedHashMap<>();
    private static HttpServer server;
    private static JSONObject data;
    /** Every request served, newest last ("METHOD host/path?query"), for the host's checks. */
    public static final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    /** Pages that answer 503 (e.g. "eu/client.aspx"), to try the app's fallbacks. */
    public static final List<String> failing = Collections.synchronizedList(new ArrayList<String>());

    /** Starts the server once per class loader; a server of an earlier test sandbox is stopped. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        Object previous = System.getProperties().get("standin.stop");
        if (previous instanceof Runnable) {
            ((Runnable) previous).run();
        }
        try {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
            } catch (java.net.BindException busy) {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 50);
            }
        } catch (IOException e) {
            throw new IllegalStateException("the stand-in server can't listen", e);
        }
        listening = server.getAddress().getPort();
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", StandInServer::serve);
        server.start();
        System.getProperties().put("standin.stop", (Runnable) StandInServer::stop);
        reset();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Back to the data file's state. */
    public static synchronized void reset() {
        data = loadData();
        routes.clear();
        log.clear();
        failing.clear();
        Settings.register(data);
        Accounts.register(data);
        Fleet.register(data);
        Calls.register(data);
        History.register(data);
        Payments.register(data);
        Messages.register(data);
        Places.register(data);
        Appointments.register(data);
        Campaigns.register(data);
        Info.register(data);
        Push.register(data);
    }

    public static void route(String key, Handler handler) {
        routes.put(key, handler);
    }

    /** The port the server listens on (see listening). */
    public static int port() {
        return listening;
    }

    public static JSONObject data() {
        return data;
    }

    /** "http://localhost:18080/" */
    public static String base() {
        return "http://localhost:" + PORT + "/";
    }

    /** Area data files, each merged into the main one by its top-level keys. */
    private static final String[] DATA_FILES = {"standin", "fleet", "calls", "history", "payments", "messages",
            "places", "appointments", "campaigns", "info"};

    private static JSONObject loadData() {
        JSONObject all = new JSONObject();
        for (String name : DATA_FILES) {
            try (InputStream in = StandInServer.class.getResourceAsStream("/stubs/" + name + ".json")) {
                if (in == null) {
                    continue;
                }
                JSONObject part = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
                for (java.util.Iterator<String> it = part.keys(); it.hasNext(); ) {
                    String key = it.next();
                    all.put(key, part.get(key));
                }
            } catch (Exception e) {
                throw new IllegalStateException("stubs/data/" + name + ".json can't be read", e);
            }
        }
        return all;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void serve(HttpExchange exchange) throws IOException {
        Request request;
        try {
            request = new Request(exchange);
        } catch (Exception e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        log.add(request.method + " " + request.host + request.path + (request.rawQuery == null ? "" : "?" + request.rawQuery));
        try {
            if (failing.contains(request.path.replaceFirst("^/", ""))) {
                request.status(503, "text/plain", "unavailable");
                return;
            }
            Handler handler = find(request);
            if (handler == null) {
                request.status(404, "text/plain", "no such page");
            } else {
                handler.handle(request);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (!request.answered) {
                request.status(500, "text/plain", String.valueOf(e));
            }
        } finally {
            if (!request.answered) {
                request.status(204, "text/plain", "");
            }
            exchange.close();
        }
    }

    private static Handler find(Request r) {
        String page = r.path.substring(r.path.lastIndexOf('/') + 1);
        String calltype = r.param("calltype");
        String tp = r.param("tp");
        boolean ownHost = r.host.isEmpty() || r.host.startsWith("localhost") || r.host.startsWith("127.0.0.1");
        if (ownHost) {
            String[] keys = {page + ":" + calltype + ":" + tp, page + ":" + calltype, page + "::" + tp, page};
            for (String key : keys) {
                Handler h = routes.get(key);
                if (h != null) {
                    return h;
                }
            }
        } else {
            Handler h = routes.get("host:" + r.host.replaceFirst(":\\d+$", ""));
            if (h != null) {
                return h;
            }
        }
        String best = null;
        for (String key : routes.keySet()) {
            if (key.startsWith("prefix:") && r.path.startsWith(key.substring(7)) && (best == null || key.length() > best.length())) {
                best = key;
            }
        }
        return best == null ? null : routes.get(best);
    }

    /** One request: its parameters from the query, a form body or a JSON body, and the answer. */
    public static class Request {
        public final String method;
        public final String host;
        public final String path;
        public final String rawQuery;
        public final String body;
        public final Map<String, String> params = new LinkedHashMap<>();
        private final HttpExchange exchange;
        boolean answered;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            URI uri = exchange.getRequestURI();
            String h = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
            host = h == null ? "" : h.toLowerCase();
            path = uri.getRawPath() == null ? "/" : uri.getRawPath();
            rawQuery = uri.getRawQuery();
            body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            parseQuery(rawQuery);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (!body.isEmpty()) {
                if (body.trim().startsWith("{")) {
                    try {
                        JSONObject json = new JSONObject(body);
                        for (java.util.Iterator<String> it = json.keys(); it.hasNext(); ) {
                            String k = it.next();
                            params.put(k, decodeOnce(String.valueOf(json.get(k))));
                        }
                    } catch (Exception ignored) {
                        // not JSON after all
                    }
                } else if (type != null && type.contains("form")) {
                    parseQuery(body);
                }
            }
        }

        private void parseQuery(String query) {
            if (query == null) {
                return;
            }
            for (String pair : query.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(decodeOnce(k), decodeOnce(v));
            }
        }

        /** The app sends some values percent-encoded and some raw: decode once, leniently. */
        static String decodeOnce(String s) {
            try {
                return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
            } catch (Exception e) {
                return s;
            }
        }

        public String param(String name) {
            return params.get(name);
        }

        public String param(String name, String fallback) {
            String v = params.get(name);
            return v == null ? fallback : v;
        }

        /** A number the app may send as 23727539, 23727539.0 or 2.3727539E7. */
        public double number(String name, double fallback) {
            String v = params.get(name);
            if (v == null || v.trim().isEmpty()) {
                return fallback;
            }
            try {
                return Double.parseDouble(v.trim().replace(',', '.'));
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        public void json(Object json) throws IOException {
            status(200, "application/json; charset=utf-8", json.toString());
        }

        public void text(String text) throws IOException {
            status(200, "text/plain; charset=utf-8", text);
        }

        public void html(String html) throws IOException {
            status(200, "text/html; charset=utf-8", html);
        }

        public void bytes(String type, byte[] content) throws IOException {
            answered = true;
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.getResponseHeaders().set("Cache-Control", "no-store");
            exchange.sendResponseHeaders(200, content.length == 0 ? -1 : content.length);
            if (content.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(content);
                }
            }
        }

        /** A plain placeholder picture: a PNG in one solid colour per name. */
        public void placeholder(String name, int width, int height) throws IOException {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            int rgb = new Color(Math.abs(name.hashCode()) % 0xFFFFFF).brighter().getRGB();
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    image.setRGB(x, y, rgb);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            bytes("image/png", png.toByteArray());
        }

        public void status(int code, String type, String text) throws IOException {
            answered = true;
            byte[] content = text.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.getResponseHeaders().set("Cache-Control", "no-store");
            exchange.sendResponseHeaders(code, content.length == 0 ? -1 : content.length);
            if (content.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(content);
                }
            }
        }
    }

    /** The records of the user with this mobile ("user"), oldest first. */
    public static List<JSONObject> ofUser(List<JSONObject> records, String mobile) {
        List<JSONObject> out = new ArrayList<>();
        synchronized (records) {
            for (JSONObject record : records) {
                if (mobile.equals(record.optString("user"))) {
                    out.add(record);
                }
            }
        }
        return out;
    }

    /** A copy of a data file array, so state can change without touching the data. */
    public static JSONArray copy(JSONArray array) {
        try {
            return array == null ? new JSONArray() : new JSONArray(array.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
