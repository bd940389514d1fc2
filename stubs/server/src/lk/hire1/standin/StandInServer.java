package lk.hire1.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the app's back end and for the Places autocomplete web service: a small HTTP server
 * on this machine that keeps passengers and jobs in memory, checks every request's signature the
 * way Hire1App signs it, and answers with the JSON that the app's data classes read. Its data
 * (fleet, rates, places, settings, seed passengers, company pages) comes from stubs/server/data;
 * the app's own keys and the port come from the app's strings.xml, so both sides always agree.
 *
 * Run alone: see README. Tests start it in-process with {@link #start()}.
 */
public class StandInServer {

    static final String GET_MD5_BODY = "\"\"";

    private final Settings settings;
    private Dispatch dispatch;
    private final List<Planted> planted = new ArrayList<>();

    public StandInServer(File stringsXml) throws Exception {
        settings = new Settings(stringsXml);
        dispatch = new Dispatch(new World(settings));
    }

    /** The jobs and passengers, for a test that checks what the app sent. */
    public World world() {
        return dispatch.world;
    }

    /** Forgets all jobs and sign-ups: the server is as its data files describe it. */
    public synchronized void reset() {
        dispatch = new Dispatch(new World(settings));
        planted.clear();
    }

    /**
     * For a test: the next request whose path and query hold the given text gets this status and
     * body after the delay, in place of its own answer.
     */
    public synchronized void answerNext(String part, int status, String body, long delayMillis) {
        planted.add(new Planted(part, status, body, delayMillis));
    }

    public int port() {
        return settings.port;
    }

    public StandInServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", settings.port), 0);
        http.createContext("/", this::handle);
        // One thread a request, so a delayed answer holds back no other.
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        return this;
    }

    public static void main(String[] args) throws Exception {
        String strings = args.length > 0 ? args[0] : "src/main/res/values/strings.xml";
        StandInServer server = new StandInServer(new File(strings)).start();
        System.out.println("Stand-in server listening on http://127.0.0.1:" + server.port());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = readAll(exchange.getRequestBody());
            Reply reply;
            Planted plant = null;
            synchronized (this) {
                for (Planted p : planted) {
                    if (plant == null && exchange.getRequestURI().toString().contains(p.part)) plant = p;
                }
                planted.remove(plant);
                reply = plant != null ? new Reply(plant.status, plant.body, "application/json")
                        : dispatch.serve(exchange.getRequestMethod(), exchange.getRequestURI(),
                                exchange.getRequestHeaders(), new String(body, StandardCharsets.UTF_8));
            }
            if (plant != null) Thread.sleep(plant.delayMillis);
            byte[] out = reply.body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            exchange.sendResponseHeaders(reply.status, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        } catch (RuntimeException | InterruptedException e) {
            byte[] out = Reply.error(500, 1101, "Couldn't perform the request: " + e).body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) buffer.write(chunk, 0, n);
        return buffer.toByteArray();
    }

    static JsonElement readJson(String resource) {
        InputStream in = StandInServer.class.getClassLoader().getResourceAsStream(resource);
        if (in == null) throw new IllegalStateException(resource + " is not on the class path");
        return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hmacSha1(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app's settings that the server must share: its own keys, the API prefix and the port. */
    static final class Settings {
        final String accessKey;
        final String secretKey;
        final String apiVersion;
        final int port;
        final JsonObject server = readJson("settings.json").getAsJsonObject();

        Settings(File stringsXml) throws Exception {
            Map<String, String> strings = new HashMap<>();
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stringsXml)
                    .getElementsByTagName("string");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element e = (Element) nodes.item(i);
                strings.put(e.getAttribute("name"), e.getTextContent());
            }
            accessKey = strings.get("access_key");
            secretKey = strings.get("secret_key");
            apiVersion = strings.get("api_version");
            port = URI.create(strings.get("baseURL")).getPort();
        }
    }

    /** One HTTP answer. */
    static final class Reply {
        final int status;
        final String body;
        final String contentType;

        Reply(int status, String body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }

        static Reply data(JsonElement data) {
            JsonObject o = new JsonObject();
            o.add("data", data);
            return new Reply(200, o.toString(), "application/json");
        }

        static Reply error(int status, int code, String message) {
            JsonObject error = new JsonObject();
            error.addProperty("message", message);
            error.addProperty("code", code);
            error.addProperty("httpCode", status);
            JsonArray errors = new JsonArray();
            errors.add(error);
            JsonObject o = new JsonObject();
            o.add("errors", errors);
            return new Reply(status, o.toString(), "application/json");
        }
    }

    /** Routes a request, after checking its signature, to the World. */
    final class Dispatch {
        final World world;
        private final List<Route> routes = new ArrayList<>();

        Dispatch(World world) {
            this.world = world;
            route("POST", "/passenger/login", true, (m, q, b, p) -> world.login(b));
            route("POST", "/passenger/signup", true, (m, q, b, p) -> world.signUp(b));
            route("POST", "/passenger/password-reset-request", true, (m, q, b, p) -> world.resetPassword(b));
            route("GET", "/passenger/self-check/([^/]+)", false, (m, q, b, p) -> world.selfCheck(p));
            route("GET", "/customer/booking/history/([^/]+)", false,
                    (m, q, b, p) -> world.history(p, intParam(q, "page", 1), intParam(q, "recs", 20)));
            route("POST", "/passenger/device-token/([^/]+)", false, (m, q, b, p) -> world.deviceToken(p, b));
            route("GET", "/passenger/show-nearby-vehicles/([^/]+)/([^/]+)/([^/]+)", false,
                    (m, q, b, p) -> world.nearby(m.group(3), Double.parseDouble(q.get("latitude")), Double.parseDouble(q.get("longitude"))));
            route("GET", "/passenger/courier/fare-estimate/([^/]+)", false,
                    (m, q, b, p) -> world.fareEstimate(m.group(1), Double.parseDouble(q.get("pickupLat")), Double.parseDouble(q.get("pickupLng")),
                            Double.parseDouble(q.get("dropOffLat")), Double.parseDouble(q.get("dropOffLng"))));
            route("GET", "/customer/shop/estimate/fare", false, (m, q, b, p) -> {
                String[] from = q.get("pickup").replace("\"", "").split(",");
                String[] to = q.get("drop_off").replace("\"", "").split(",");
                return world.fareEstimate("BIKE_BOX", Double.parseDouble(from[0]), Double.parseDouble(from[1]),
                        Double.parseDouble(to[0]), Double.parseDouble(to[1]));
            });
            route("POST", "/passenger/corp-code/([^/]+)", false, (m, q, b, p) -> world.corporateCode(b));
            route("POST", "/passenger/request-driver/([^/]+)", false, (m, q, b, p) -> world.requestDriver(p, b));
            route("POST", "/passenger/request-courier/([^/]+)", false, (m, q, b, p) -> world.requestCourier(p, b));
            route("POST", "/customer/shop/request", false, (m, q, b, p) -> world.requestShop(p, b));
            route("GET", "/passenger/job-status/([^/]+)/([^/]+)", false, (m, q, b, p) -> world.jobStatus(p, m.group(2), false));
            route("GET", "/passenger/job-progress/([^/]+)/([^/]+)", false, (m, q, b, p) -> world.jobStatus(p, m.group(2), true));
            route("GET", "/passenger/job/summary/([^/]+)/([^/]+)", false, (m, q, b, p) -> world.summary(p, m.group(2)));
            route("POST", "/passenger/job/feedback/([^/]+)/([^/]+)", false, (m, q, b, p) -> world.feedback(p, m.group(2), b));
            route("POST", "/passenger/job/cancel/([^/]+)", false, (m, q, b, p) -> world.cancel(p, m.group(1)));
        }

        private void route(String method, String path, boolean appKeys, Handler handler) {
            routes.add(new Route(method, Pattern.compile(Pattern.quote(settings.apiVersion) + path), appKeys, handler));
        }

        Reply serve(String method, URI uri, Map<String, List<String>> headers, String body) {
            String path = uri.getRawPath();
            Map<String, String> query = parseQuery(uri.getRawQuery());
            // Only input is read and no signature or key is checked, where the Places web service
            // refuses a request without a valid key.
            if (path.equals("/maps/api/place/autocomplete/json")) {
                return new Reply(200, world.autocomplete(query.get("input")).toString(), "application/json");
            }
            if (path.startsWith("/pages/")) {
                InputStream page = StandInServer.class.getClassLoader().getResourceAsStream(path.substring(1));
                if (page == null) return new Reply(404, "<html><body>Not found</body></html>", "text/html");
                try {
                    return new Reply(200, new String(readAll(page), StandardCharsets.UTF_8), "text/html; charset=utf-8");
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
            for (Route route : routes) {
                Matcher m = route.pattern.matcher(path);
                if (!route.method.equals(method) || !m.matches()) continue;
                World.Passenger passenger = null;
                String secret;
                String access = header(headers, "X-Access");
                if (route.appKeys) {
                    secret = settings.accessKey.equals(access) ? settings.secretKey : null;
                } else {
                    passenger = world.passengerByAccessKey(access);
                    secret = passenger == null ? null : passenger.secretKey;
                }
                String md5 = md5(method.equals("GET") ? GET_MD5_BODY : body);
                String toSign = method + "\n" + md5 + "\n" + header(headers, "X-Date") + "\n" + path;
                if (secret == null || !md5.equals(header(headers, "Content-MD5"))
                        || !hmacSha1(secret, toSign).equals(header(headers, "Authorization"))) {
                    return Reply.error(401, 401, "Your session is not valid. Please log in again.");
                }
                JsonObject json = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
                return route.handler.handle(m, query, json, passenger);
            }
            return Reply.error(404, 1030, "No such call: " + method + " " + path);
        }

        private String header(Map<String, List<String>> headers, String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) return e.getValue().get(0);
            }
            return "";
        }

        private Map<String, String> parseQuery(String raw) {
            Map<String, String> query = new HashMap<>();
            if (raw == null) return query;
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                try {
                    query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
            return query;
        }

        private int intParam(Map<String, String> query, String name, int fallback) {
            String value = query.get(name);
            return value == null ? fallback : Integer.parseInt(value);
        }
    }

    /** An answer that a test put in place of the next one to a path. */
    static final class Planted {
        final String part;
        final int status;
        final String body;
        final long delayMillis;

        Planted(String part, int status, String body, long delayMillis) {
            this.part = part;
            this.status = status;
            this.body = body;
            this.delayMillis = delayMillis;
        }
    }

    interface Handler {
        Reply handle(Matcher path, Map<String, String> query, JsonObject body, World.Passenger passenger);
    }

    static final class Route {
        final String method;
        final Pattern pattern;
        final boolean appKeys;
        final Handler handler;

        Route(String method, Pattern pattern, boolean appKeys, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.appKeys = appKeys;
            this.handler = handler;
        }
    }
}
