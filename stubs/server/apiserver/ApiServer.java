/*
 * Stand-in for the app's own API server: a small working replacement on the JDK's HTTP server.
 * Users, tokens, session keys, alert subscriptions and user resorts live in memory; countries,
 * locations, spots, groups, regions, offers and pages come from /apiserver/data.json on the class
 * path. Forecast frames and map tiles are PNGs computed from the request.
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class ApiServer implements HttpHandler {

    /** Frame count per layer key; "none" has no frames. */
    private static final Map<String, Integer> LAYER_FRAMES = Map.of(
            "none", 0, "snow", 24, "cloud", 24, "accum", 8, "temp", 24, "wind", 24);
    /** Base colour per layer key. */
    private static final Map<String, int[]> LAYER_COLOURS = Map.of(
            "snow", new int[]{70, 150, 255}, "cloud", new int[]{150, 150, 160},
            "accum", new int[]{160, 80, 220}, "temp", new int[]{250, 110, 40},
            "wind", new int[]{40, 180, 120});
    /** Base colour per tile source. */
    private static final Map<String, int[]> SOURCE_COLOURS = Map.of(
            "osm_tiles", new int[]{234, 228, 212}, "piste_tiles", new int[]{40, 90, 220});
    private static final Map<String, String> GREETINGS = Map.of("en", "Hello", "de", "Hallo");
    private static final Pattern FRAMES = Pattern.compile("/api/regions/([^/]+)/frames");
    private static final Pattern FRAME = Pattern.compile("/api/regions/([^/]+)/frames/([^/]+)/(\\d+)\\.png");
    private static final Pattern TILE = Pattern.compile("/tiles/([^/]+)/(\\d+)/(\\d+)/(\\d+)\\.png");
    private static final Pattern SPOT_PAGE = Pattern.compile("/(forecast|eyeball|piste)/([^/]+)");
    private static final Pattern PAGE = Pattern.compile("/pages/([^/]+)");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final JSONObject data;
    private final Map<Long, JSONObject> spots = new LinkedHashMap<>();
    private final Map<String, JSONObject> regions = new LinkedHashMap<>();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> socialUsers = new HashMap<>();
    /** Sessions by token and by session key. */
    private final Map<String, Session> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    /** Frame 0 is midnight of the day the server started; frames step by three hours. */
    private final LocalDateTime origin = LocalDate.now().atStartOfDay();
    private long nextUserId = 1;

    private static class User {
        long id;
        String name;
        String email;
        String salt;
        String hash;
        Object sound = true;
        final Map<Long, JSONObject> subscriptions = new LinkedHashMap<>();
        final Set<Long> resorts = new LinkedHashSet<>();
    }

    private static class Session {
        final User user;
        final String token;
        final String key;

        Session(User user, String token, String key) {
            this.user = user;
            this.token = token;
            this.key = key;
        }
    }

    /** An error answer: {"status":code,"errors":[{"message":...}]}. */
    private static class Failure extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private ApiServer(int port) throws IOException, JSONException {
        System.setProperty("java.awt.headless", "true");
        try (InputStream in = ApiServer.class.getResourceAsStream("/apiserver/data.json")) {
            if (in == null) {
                throw new IOException("/apiserver/data.json is not on the class path");
            }
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        JSONArray list = data.getJSONArray("spots");
        for (int i = 0; i < list.length(); i++) {
            spots.put(list.getJSONObject(i).getLong("id"), list.getJSONObject(i));
        }
        list = data.getJSONArray("regions");
        for (int i = 0; i < list.length(); i++) {
            regions.put(list.getJSONObject(i).getString("id"), list.getJSONObject(i));
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this);
        server.setExecutor(executor);
        server.start();
    }

    public static ApiServer start(int port) {
        try {
            return new ApiServer(port);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("API server did not start: " + e.getMessage(), e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        ApiServer apiServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("API server on http://localhost:" + apiServer.port());
        Thread.currentThread().join();
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            route(ex, ex.getRequestURI().getPath(), query(ex));
        } catch (Failure f) {
            send(ex, f.code, "application/json", error(f.code, f.getMessage()).getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            send(ex, 400, "application/json", error(400, "Bad request: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(ex, 500, "application/json", error(500, String.valueOf(e)).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String path, Map<String, String> q) throws IOException, JSONException, Failure {
        String method = ex.getRequestMethod();
        Matcher m;
        if (path.startsWith("/api/") && !path.startsWith("/api/regions") && !path.equals("/api/offers")) {
            json(ex, api(ex, method, path, q));
        } else if (path.equals("/api/regions")) {
            json(ex, ok(200).put("regions", data.getJSONArray("regions")));
        } else if (path.equals("/api/offers")) {
            json(ex, ok(200).put("offers", data.getJSONArray("offers")));
        } else if ((m = FRAMES.matcher(path)).matches()) {
            region(m.group(1));
            json(ex, ok(200).put("frames", frames(q.get("layer"))));
        } else if ((m = FRAME.matcher(path)).matches()) {
            png(ex, frameImage(m.group(1), m.group(2), Integer.parseInt(m.group(3))));
        } else if ((m = TILE.matcher(path)).matches()) {
            png(ex, tileImage(m.group(1), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)),
                    Integer.parseInt(m.group(4))));
        } else if ((m = SPOT_PAGE.matcher(path)).matches()) {
            html(ex, spotPage(m.group(1), m.group(2), session(ex, q).user, q));
        } else if ((m = PAGE.matcher(path)).matches()) {
            JSONArray page = data.getJSONObject("pages").optJSONArray(m.group(1));
            if (page == null) {
                throw new Failure(404, "No such page");
            }
            html(ex, "<h1>" + esc(page.getString(0)) + "</h1><p>" + esc(page.getString(1)) + "</p>");
        } else {
            throw new Failure(404, "Not found");
        }
    }

    /** The JSON endpoints that read a body or need a user. */
    private synchronized JSONObject api(HttpExchange ex, String method, String path, Map<String, String> q)
            throws IOException, JSONException, Failure {
        if (path.equals("/api/resorts")) {
            return resorts(session(ex, q).user);
        }
        if (path.equals("/api/spot_groups")) {
            return ok(200).put("groups", data.getJSONArray("groups"));
        }
        if (!method.equals("POST")) {
            throw new Failure(405, "Use POST");
        }
        byte[] raw = ex.getRequestBody().readAllBytes();
        JSONObject body = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
        switch (path) {
            case "/api/register":
                return register(body);
            case "/api/login":
                return login(body);
            case "/api/password/reset":
                if (!users.containsKey(body.optString("email").trim().toLowerCase(Locale.ROOT))) {
                    throw new Failure(404, "No account for that email");
                }
                return ok(200);
            case "/api/social_login":
                return socialLogin(body);
            case "/api/logout":
                Session s = session(ex, q);
                sessions.remove(s.token);
                sessions.remove(s.key);
                return ok(200);
            case "/api/alert_subscriptions":
                return subscribe(session(ex, q).user, body);
            case "/api/user_resorts":
                User user = session(ex, q).user;
                user.resorts.add(spot(body.optLong("spot_id", -1)).getLong("id"));
                return ok(200);
            default:
                throw new Failure(404, "Not found");
        }
    }

    private JSONObject register(JSONObject body) throws JSONException, Failure {
        String name = body.optString("name").trim();
        String email = body.optString("email").trim().toLowerCase(Locale.ROOT);
        String password = body.optString("password");
        JSONArray errors = new JSONArray();
        if (name.isEmpty()) {
            errors.put(new JSONObject().put("message", "Name can't be blank"));
        }
        if (!EMAIL.matcher(email).matches()) {
            errors.put(new JSONObject().put("message", "Email is invalid"));
        } else if (users.containsKey(email)) {
            errors.put(new JSONObject().put("message", "Email has already been taken"));
        }
        if (password.length() < 6) {
            errors.put(new JSONObject().put("message", "Password is too short (minimum is 6 characters)"));
        }
        if (errors.length() > 0) {
            return new JSONObject().put("status", 422).put("errors", errors);
        }
        User user = newUser(name, email);
        user.salt = randomHex(16);
        user.hash = hash(user.salt, password);
        users.put(email, user);
        return ok(201).put("user", issue(user));
    }

    private JSONObject login(JSONObject body) throws JSONException, Failure {
        User user = users.get(body.optString("email").trim().toLowerCase(Locale.ROOT));
        if (user == null || user.hash == null || !MessageDigest.isEqual(
                user.hash.getBytes(StandardCharsets.UTF_8),
                hash(user.salt, body.optString("password")).getBytes(StandardCharsets.UTF_8))) {
            throw new Failure(401, "Wrong email or password");
        }
        return ok(200).put("user", issue(user));
    }

    /** Finds the user by provider and provider user id, else by email, else creates one. */
    private JSONObject socialLogin(JSONObject body) throws JSONException, Failure {
        String provider = body.optString("provider").trim();
        String providerId = body.optString("user_id").trim();
        if (provider.isEmpty() || providerId.isEmpty()) {
            throw new Failure(422, "Provider and user id are required");
        }
        String key = provider + ":" + providerId;
        String email = body.optString("email").trim().toLowerCase(Locale.ROOT);
        User user = socialUsers.get(key);
        if (user == null) {
            user = users.get(email);
        }
        if (user == null) {
            user = newUser(body.optString("name", provider + " user").trim(), email);
            if (!email.isEmpty()) {
                users.put(email, user);
            }
        }
        socialUsers.put(key, user);
        return ok(200).put("user", issue(user));
    }

    private JSONObject subscribe(User user, JSONObject body) throws JSONException, Failure {
        if (body.has("sound")) {
            user.sound = body.get("sound");
        }
        JSONArray given = body.optJSONArray("subscriptions");
        for (int i = 0; given != null && i < given.length(); i++) {
            JSONObject in = given.getJSONObject(i);
            long spotId = spot(in.optLong("spot_id", -1)).getLong("id");
            JSONObject sub = subscription(user, spotId);
            for (String flag : new String[]{"alerts", "days3", "days3to6", "days6to9", "snowing"}) {
                sub.put(flag, in.optBoolean(flag, sub.getBoolean(flag)));
            }
            user.subscriptions.put(spotId, sub);
        }
        return ok(200).put("sound", user.sound).put("subscriptions", new JSONArray(user.subscriptions.values()));
    }

    private JSONObject resorts(User user) throws JSONException, Failure {
        JSONArray spotList = new JSONArray();
        for (JSONObject spot : spots.values()) {
            JSONObject out = new JSONObject(spot.toString());
            out.remove("conditions");
            out.remove("location_id");
            JSONObject location = find("locations", spot.getLong("location_id"));
            JSONObject country = find("countries", location.getLong("country_id"));
            spotList.put(out.put("location", new JSONObject().put("id", location.getLong("id"))
                    .put("name", location.getString("name"))
                    .put("country", new JSONObject().put("id", country.getLong("id")).put("name", country.getString("name")))));
        }
        JSONArray userResorts = new JSONArray();
        for (long spotId : user.resorts) {
            userResorts.put(new JSONObject(subscription(user, spotId).toString())
                    .put("conditions", spots.get(spotId).getJSONObject("conditions")));
        }
        return ok(200).put("spots", spotList).put("user_resorts", userResorts);
    }

    private JSONArray frames(String layer) throws JSONException, Failure {
        JSONArray list = new JSONArray();
        DateTimeFormatter format = DateTimeFormatter.ofPattern("EEE HH'h'", Locale.ENGLISH);
        for (int i = 0; i < frameCount(layer); i++) {
            list.put(new JSONObject().put("index", i).put("label", origin.plusHours(3L * i).format(format)));
        }
        return list;
    }

    /**
     * A frame: the layer's colour, brighter to the east, stronger with the index, with a darker
     * band whose height follows the region's place in the list.
     */
    private BufferedImage frameImage(String regionId, String layer, int index) throws Failure {
        region(regionId);
        if (index >= frameCount(layer)) {
            throw new Failure(404, "No such frame");
        }
        int[] c = LAYER_COLOURS.get(layer);
        int band = indexOf(regions.keySet().toArray(), regionId);
        int size = 128;
        int bandTop = size * band / regions.size();
        int bandBottom = size * (band + 1) / regions.size();
        int alpha = 60 + 180 * (index + 1) / frameCount(layer);
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                float f = (0.5f + 0.5f * x / size) * (y >= bandTop && y < bandBottom ? 0.6f : 1f);
                img.setRGB(x, y, argb(alpha, c[0] * f, c[1] * f, c[2] * f));
            }
        }
        return img;
    }

    /**
     * A 256x256 tile: the source's colour in a checker that shifts with x and y, darker with z.
     * Piste tiles are transparent with diagonal runs so they can lie over the base map.
     */
    private BufferedImage tileImage(String source, int z, int x, int y) throws Failure {
        int[] c = SOURCE_COLOURS.get(source);
        if (c == null || z > 22 || x >= (1 << z) || y >= (1 << z)) {
            throw new Failure(404, "No such tile");
        }
        boolean overlay = source.equals("piste_tiles");
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        for (int py = 0; py < 256; py++) {
            for (int px = 0; px < 256; px++) {
                boolean dark = ((px / 32 + py / 32 + x + y) & 1) == 0;
                float f = (1f - Math.min(z, 20) * 0.02f) * (dark ? 0.9f : 1f);
                if (overlay) {
                    boolean run = (px + py + x * 37 + y * 53) % 64 < 4;
                    img.setRGB(px, py, run ? argb(220, c[0] * f, c[1] * f, c[2] * f) : 0);
                } else {
                    img.setRGB(px, py, argb(255, c[0] * f, c[1] * f, c[2] * f));
                }
            }
        }
        return img;
    }

    /** The forecast, eyeball and piste pages of a spot, with values in the requested units. */
    private String spotPage(String kind, String name, User user, Map<String, String> q) throws JSONException, Failure {
        JSONObject spot = null;
        for (JSONObject s : spots.values()) {
            if (name.equals(s.getString(kind.equals("eyeball") ? "slug" : "url_name"))) {
                spot = s;
            }
        }
        if (spot == null) {
            throw new Failure(404, "No such spot");
        }
        String units = q.getOrDefault("units", "metric");
        boolean inches = units.equals("imperial") || units.equals("inches");
        boolean feet = units.equals("imperial") || units.equals("ft");
        JSONObject c = spot.getJSONObject("conditions");
        String greeting = GREETINGS.getOrDefault(q.getOrDefault("lang", "en"), GREETINGS.get("en"));
        String title = kind.equals("forecast") ? "Forecast" : kind.equals("eyeball") ? "Snow report" : "Piste map";
        StringBuilder html = new StringBuilder("<p>").append(esc(greeting + ", " + user.name)).append("!</p><h1>")
                .append(esc(spot.getString("title"))).append(" &ndash; ").append(title).append("</h1><table>");
        String[][] rows = {{"Upper depth", "upper_depth"}, {"Lower depth", "lower_depth"}, {"Last snow", "last_snow"},
                {"Next 3 days", "next_3_days"}, {"Freezing level", "freezing_level"}};
        for (String[] row : rows) {
            boolean height = row[1].equals("freezing_level");
            String value = "n/a";
            if (!c.isNull(row[1])) {
                double v = c.getDouble(row[1]);
                value = height ? (feet ? Math.round(v * 3.28084) + " ft" : Math.round(v) + " m")
                        : (inches ? Math.round(v / 2.54) + " in" : Math.round(v) + " cm");
            }
            html.append("<tr><td>").append(row[0]).append("</td><td>").append(value).append("</td></tr>");
        }
        return html.append("</table>").toString();
    }

    // ---- helpers ----

    private synchronized Session session(HttpExchange ex, Map<String, String> q) throws Failure {
        for (String credential : new String[]{ex.getRequestHeaders().getFirst("X-User-Token"),
                q.get("app_user_token"), ex.getRequestHeaders().getFirst("X-Session-Key")}) {
            if (credential != null && sessions.containsKey(credential)) {
                return sessions.get(credential);
            }
        }
        throw new Failure(403, "Not logged in or session expired");
    }

    private User newUser(String name, String email) {
        User user = new User();
        user.id = nextUserId++;
        user.name = name;
        user.email = email;
        for (Long spotId : spots.keySet()) {
            if (user.resorts.size() < 2) {
                user.resorts.add(spotId);
            }
        }
        return user;
    }

    /** Issues a fresh token and session key and answers the user object. */
    private JSONObject issue(User user) throws JSONException {
        Session s = new Session(user, randomHex(24), randomHex(16));
        sessions.put(s.token, s);
        sessions.put(s.key, s);
        return new JSONObject().put("id", user.id).put("name", user.name).put("email", user.email)
                .put("token", s.token).put("session_key", s.key);
    }

    private JSONObject subscription(User user, long spotId) throws JSONException {
        JSONObject sub = user.subscriptions.get(spotId);
        return sub != null ? sub : new JSONObject().put("spot_id", spotId).put("alerts", false).put("days3", false)
                .put("days3to6", false).put("days6to9", false).put("snowing", false);
    }

    private JSONObject spot(long id) throws Failure {
        if (!spots.containsKey(id)) {
            throw new Failure(404, "No such spot");
        }
        return spots.get(id);
    }

    private JSONObject region(String id) throws Failure {
        if (!regions.containsKey(id)) {
            throw new Failure(404, "No such region");
        }
        return regions.get(id);
    }

    private JSONObject find(String list, long id) throws JSONException {
        JSONArray items = data.getJSONArray(list);
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getLong("id") == id) {
                return items.getJSONObject(i);
            }
        }
        throw new JSONException("No " + list + " entry " + id);
    }

    private static int frameCount(String layer) throws Failure {
        if (layer == null || !LAYER_FRAMES.containsKey(layer)) {
            throw new Failure(404, "No such layer");
        }
        return LAYER_FRAMES.get(layer);
    }

    private static int indexOf(Object[] items, Object item) {
        for (int i = 0; i < items.length; i++) {
            if (items[i].equals(item)) {
                return i;
            }
        }
        return -1;
    }

    private static int argb(int a, float r, float g, float b) {
        return (a << 24) | ((int) r << 16) | ((int) g << 8) | (int) b;
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b);
    }

    private static String hash(String salt, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return hex(digest.digest((salt + password).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static JSONObject ok(int status) throws JSONException {
        return new JSONObject().put("status", status);
    }

    private static String error(int status, String message) {
        try {
            return ok(status).put("errors", new JSONArray().put(new JSONObject().put("message", message))).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static void json(HttpExchange ex, JSONObject answer) throws IOException, JSONException {
        send(ex, answer.getInt("status"), "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void html(HttpExchange ex, String body) throws IOException {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>";
        send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static void png(HttpExchange ex, BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        send(ex, 200, "image/png", out.toByteArray());
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }
}
