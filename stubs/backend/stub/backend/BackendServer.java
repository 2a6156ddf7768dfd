// Stand-in for the app's backend REST server (link.ApiClient's host): a small in-memory HTTP server on the JDK's
// com.sun.net.httpserver. It serves the api_* paths of src/main/res (values "api/<name>"), keeps users, sessions and
// every posted record in memory, and starts from a seed file (one driver, one vehicle).
// Run: see README (main class stub.backend.BackendServer [port] [seed.json]).
package stub.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;

public class BackendServer {

    private static final DateTimeFormatter UTC_MILLIS =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private final HttpServer http;
    private final Gson gson = new Gson();
    private final AtomicLong ids = new AtomicLong(1000);
    private long lastStamp;
    /** username -> password */
    private final Map<String, String> passwords = new HashMap<>();
    /** session token -> username */
    private final Map<String, String> sessions = new HashMap<>();
    /** collection path -> server id -> record; a record with "deletedAt" counts as deleted */
    private final Map<String, Map<Long, JsonObject>> records = new HashMap<>();
    /** uploaded files by path + "/" + part name */
    private final Map<String, byte[]> files = new HashMap<>();
    private JsonObject account = new JsonObject();
    private JsonObject appVersion = new JsonObject();
    /** each request's method and address (path and query), as a server's access log keeps them */
    private final List<String> accessLog = new ArrayList<>();

    public BackendServer(int port, String seedFile) throws IOException {
        seed(JsonParser.parseString(new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8)).getAsJsonObject());
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? args[1] : "stubs/backend/seed.json");
        server.start();
        System.out.println("Backend stand-in on http://localhost:" + server.getPort());
    }

    public void start() { http.start(); }

    public void stop() { http.stop(0); }

    public int getPort() { return http.getAddress().getPort(); }

    /** Ends every open session, as the real server does when sessions time out. */
    public synchronized void expireSessions() { sessions.clear(); }

    public synchronized List<String> getAccessLog() { return new ArrayList<>(accessLog); }

    /** The records held under a collection path (e.g. "api/assets"), deleted ones included. */
    public synchronized List<JsonObject> getRecords(String path) {
        return new ArrayList<>(collection(path).values());
    }

    /** A file part uploaded under a path (e.g. "api/fmcsa_email/eld-file"), or null. */
    public synchronized byte[] getFile(String pathAndPart) {
        return files.get(pathAndPart);
    }

    /** Writes a record as a back-office user would; it gets a new change time and arrives on the next sync. */
    public synchronized JsonObject putRecord(String path, JsonObject record) {
        return save(path, record);
    }

    private void seed(JsonObject seed) {
        account = seed.getAsJsonObject("account");
        appVersion = seed.getAsJsonObject("appVersion");
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject user = e.getAsJsonObject().deepCopy();
            passwords.put(user.get("username").getAsString(), user.remove("password").getAsString());
            save("api/users", user);
        }
        for (Map.Entry<String, JsonElement> c : seed.getAsJsonObject("records").entrySet()) {
            for (JsonElement e : c.getValue().getAsJsonArray()) save(c.getKey(), e.getAsJsonObject().deepCopy());
        }
    }

    private Map<Long, JsonObject> collection(String path) {
        return records.computeIfAbsent(path, k -> new LinkedHashMap<>());
    }

    /** Inserts or updates by "id" and stamps "lastChangedDate" with a strictly growing time. */
    private JsonObject save(String path, JsonObject record) {
        Map<Long, JsonObject> c = collection(path);
        long id = record.has("id") && !record.get("id").isJsonNull() ? record.get("id").getAsLong() : 0;
        if (id <= 0) id = ids.incrementAndGet();
        record.addProperty("id", id);
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        record.addProperty("lastChangedDate", UTC_MILLIS.format(Instant.ofEpochMilli(lastStamp)));
        c.put(id, record);
        return record;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath().replaceAll("^/+|/+$", "");
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] body = readBody(ex);
            accessLog.add(ex.getRequestMethod() + " " + ex.getRequestURI());
            // a form body's fields are request parameters, as are the query's
            if (String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).startsWith("application/x-www-form-urlencoded"))
                q.putAll(query(new String(body, StandardCharsets.UTF_8)));
            switch (path) {
                case "api/accept_eula":
                case "api/login":
                    login(ex, path);
                    return;
                case "api/password_reset":
                    send(ex, 200, passwords.containsKey(q.get("email")) ? "OK" : "Error: unknown email", "text/plain");
                    return;
                case "api/free_account_registration":
                    register(ex, q);
                    return;
                case "api/v1.0/lead":
                    // the lead form's API (reached through the "lead_url" setting): form fields kept as a record
                    JsonObject lead = new JsonObject();
                    query(new String(body, StandardCharsets.UTF_8)).forEach(lead::addProperty);
                    save(path, lead);
                    JsonObject state = new JsonObject();
                    state.addProperty("state_code", lead.has("email") ? 0 : 1);
                    state.addProperty("state_message", lead.has("email") ? "OK" : "Email required");
                    json(ex, 200, state);
                    return;
                case "api/update_new_version":
                    JsonObject map = new JsonObject();
                    map.add("map", appVersion);
                    json(ex, 200, map);
                    return;
            }
            String user = sessionUser(ex);
            if (user == null) {
                send(ex, 401, "{\"code\":401,\"message\":\"Session expired or unknown\"}", "application/json");
                return;
            }
            switch (path) {
                case "api/my_user":
                    json(ex, 200, findUser(user));
                    return;
                case "api/account_details":
                    json(ex, 200, account);
                    return;
                case "api/users_permissions":
                    JsonObject u = collection("api/users").get(Long.parseLong(q.getOrDefault("user-id", "0")));
                    json(ex, 200, u != null && u.has("permissions") ? u.get("permissions") : new JsonArray());
                    return;
                case "api/change_password":
                    changePassword(ex, user, q);
                    return;
                case "api/fmcsa_ping":
                    JsonObject ping = new JsonObject();
                    ping.addProperty("status", q.containsKey("eld-identifier") && q.containsKey("eld-registration-id") ? "OK" : "ERROR");
                    json(ex, 200, ping);
                    return;
                case "api/v2/push":
                    // Kept per recipient (as a push service would queue it); "push_data" is what the recipient's FcmService gets.
                    JsonObject push = parseObject(body);
                    push.addProperty("to_email", q.get("to_email"));
                    json(ex, 200, save(path, push));
                    return;
                case "api/trip_information":
                    if (body.length == 0) break;
                    save(path, multipart(path, ex.getRequestHeaders().getFirst("Content-Type"), body).getAsJsonObject());
                    JsonObject done = new JsonObject();
                    done.addProperty("code", 200);
                    done.addProperty("message", "OK");
                    json(ex, 200, done);
                    return;
                case "api/verify_vin":
                    // [{code, message}]: 200 unless another asset already holds the VIN (stored with or without a "-" prefix)
                    String vin = q.getOrDefault("vin", "");
                    boolean taken = collection("api/assets").values().stream().anyMatch(a -> a.has("vin")
                            && a.get("vin").getAsString().replaceFirst("^-", "").equalsIgnoreCase(vin)
                            && a.get("id").getAsLong() != Long.parseLong(q.getOrDefault("asset-id", "0")));
                    JsonObject verdict = new JsonObject();
                    verdict.addProperty("code", taken ? 409 : 200);
                    verdict.addProperty("message", taken ? "This VIN is already in use" : "OK");
                    JsonArray verdicts = new JsonArray();
                    verdicts.add(verdict);
                    json(ex, 200, verdicts);
                    return;
                case "api/mileage_by_state_detail":
                    // the asset's trips (dated MM/dd/yyyy, as the app reads them) between startDate and endDate (yyyy-MM-dd),
                    // then a total row, as a state report ends
                    JsonArray trips = new JsonArray();
                    double total = 0;
                    for (JsonObject t : collection(path).values()) {
                        String[] mdy = t.get("date").getAsString().split("/");
                        String day = mdy[2] + "-" + mdy[0] + "-" + mdy[1];
                        if (t.get("assetId").getAsString().equals(q.get("assetId"))
                                && day.compareTo(q.getOrDefault("startDate", "")) >= 0 && day.compareTo(q.getOrDefault("endDate", "~")) <= 0) {
                            trips.add(t);
                            total += t.get("distance").getAsDouble();
                        }
                    }
                    JsonObject sum = new JsonObject();
                    sum.addProperty("state", "Total");
                    sum.addProperty("distance", total);
                    trips.add(sum);
                    json(ex, 200, trips);
                    return;
                case "api/fmcsa_submit":
                    JsonObject submission = save(path, body.length > 0 ? parseObject(body) : new JsonObject());
                    JsonObject result = new JsonObject();
                    result.addProperty("submissionId", String.valueOf(submission.get("id").getAsLong()));
                    result.addProperty("validationStatus", body.length > 0 ? "Accepted" : "Rejected");
                    result.add("errors", new JsonArray());
                    json(ex, 200, result);
                    return;
            }
            if (path.equals("api/update_places") || path.equals("api/update_places_rating")) {
                // places (or their ratings) changed after "updated_at", oldest first, in one page
                JsonArray changed = new JsonArray();
                collection(path).values().stream().filter(p -> p.get("updated_at").getAsString().compareTo(q.getOrDefault("updated_at", "")) > 0)
                        .sorted((a, b) -> a.get("updated_at").getAsString().compareTo(b.get("updated_at").getAsString())).forEach(changed::add);
                JsonObject page = new JsonObject();
                page.addProperty("more_available", false);
                page.add("results", changed);
                json(ex, 200, page);
                return;
            }
            if (path.startsWith("api/v2/place_")) {
                placeDetails(ex, path, q);
                return;
            }
            if (path.startsWith("api/v2/assetsGlobal/")) {
                // the named assets' driving-event thresholds, as one array inside the reply
                JsonArray global = new JsonArray();
                for (String id : path.substring(path.lastIndexOf('/') + 1).split("[+ ]")) {
                    JsonObject a = collection("api/assets").get(Long.parseLong(id));
                    if (a == null) continue;
                    JsonObject g = new JsonObject();
                    for (String k : new String[] {"id", "rapidAcceleration", "rapidDeceleration", "rapidTurn", "created", "lastChangedDate"}) g.add(k, a.get(k));
                    g.add("accountId", account.get("id"));
                    global.add(g);
                }
                JsonArray reply = new JsonArray();
                reply.add(global);
                json(ex, 200, reply);
                return;
            }
            if (path.startsWith("api/get_message_account_info/")) {
                // the chat login of the named user: the app logs in to the IM service with the name and this token
                JsonObject im = new JsonObject();
                im.addProperty("token", "im-" + Integer.toHexString(path.substring(path.lastIndexOf('/') + 1).hashCode()));
                json(ex, 200, im);
                return;
            }
            records(ex, path, q, body);
        } catch (RuntimeException e) {
            send(ex, 500, "{\"code\":500,\"message\":\"" + e + "\"}", "application/json");
        }
    }

    /**
     * The place endpoints: the records of the path's collection for the places asked ("ids", or "id"), matched by
     * their "place_id" (or "placeId", "ident", "id"), in the envelope each endpoint answers with.
     */
    private void placeDetails(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        List<String> ids = java.util.Arrays.asList(q.getOrDefault("ids", q.getOrDefault("id", "")).split(","));
        JsonArray found = new JsonArray();
        for (JsonObject r : collection(path).values()) {
            if (ids.contains((r.has("place_id") ? r.get("place_id") : r.has("placeId") ? r.get("placeId") : r.has("ident") ? r.get("ident") : r.get("id")).getAsString())) found.add(r);
        }
        JsonObject answer = new JsonObject();
        JsonObject inner = new JsonObject();
        switch (path) {
            case "api/v2/place_history":
                // the newest statuses of one place, "limit" at most
                inner.addProperty("limit", Integer.parseInt(q.getOrDefault("limit", "3")));
                inner.add("results", found);
                answer.add("result_history", inner);
                break;
            case "api/v2/place_reviewpark":
                // the place's review count, and its latest parking statuses
                JsonArray counts = new JsonArray();
                for (JsonObject r : collection("api/v2/place_review").values()) {
                    if (ids.contains(r.get("ident").getAsString())) counts.add(r);
                }
                inner.addProperty("limit", 3);
                inner.add("results", found);
                answer.add("review_result", counts);
                answer.add("last_parking_info", inner);
                break;
            case "api/v2/place_parking":
                // statuses grouped by place id
                for (JsonElement r : found) {
                    String id = r.getAsJsonObject().get("placeId").getAsString();
                    if (!inner.has(id)) inner.add(id, new JsonArray());
                    inner.getAsJsonArray(id).add(r);
                }
                answer.add("results", inner);
                break;
            case "api/v2/place_review":
                answer.add("results", found);
                break;
            default:
                // place_fuelprice, place_parkingstatus, place_weights
                inner.add("results", found);
                answer.add("results", inner);
        }
        json(ex, 200, answer);
    }

    /** Both login calls take HTTP Basic credentials; the session call also sets the JSESSIONID and AWSELB cookies. */
    private void login(HttpExchange ex, String path) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String[] cred = auth != null && auth.startsWith("Basic ")
                ? new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2) : null;
        if (cred == null || cred.length < 2 || !cred[1].equals(passwords.get(cred[0]))) {
            send(ex, 401, "The username or password is incorrect", "text/plain");
            return;
        }
        if (path.equals("api/login")) {
            String token = UUID.randomUUID().toString().replace("-", "");
            sessions.put(token, cred[0]);
            ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + token + "; Path=/");
            ex.getResponseHeaders().add("Set-Cookie", "AWSELB=lb-" + getPort() + "; Path=/");
        }
        json(ex, 200, findUser(cred[0]));
    }

    private void register(HttpExchange ex, Map<String, String> q) throws IOException {
        String email = q.get("email");
        if (email == null || passwords.containsKey(email)) {
            send(ex, 200, "Error: Account name, email taken", "text/plain");
            return;
        }
        String password = UUID.randomUUID().toString().substring(0, 8);
        passwords.put(email, password);
        JsonObject user = new JsonObject();
        user.addProperty("username", email);
        user.addProperty("email", email);
        user.addProperty("firstName", q.get("firstName"));
        user.addProperty("lastName", q.get("lastName"));
        save("api/users", user);
        send(ex, 200, password, "text/plain");
    }

    private void changePassword(HttpExchange ex, String user, Map<String, String> q) throws IOException {
        String old = decode64(q.get("old"));
        if (!passwords.get(user).equals(old)) {
            send(ex, 403, "Current password is incorrect", "text/plain");
            return;
        }
        passwords.put(user, decode64(q.get("new")));
        send(ex, 200, "OK", "text/plain");
    }

    /**
     * Every other path is a record collection: GET lists (changedSince / from-change-timestamp, deletedSince /
     * from-deleted-at, user-id), GET path/1+2 fetches by ids, PUT/POST store a JSON array or object (or the
     * "json" part of a multipart form, whose files are kept), POST path/id with no body reads one record, and
     * DELETE path/id stamps "deletedAt" on the record and returns it.
     */
    private void records(HttpExchange ex, String path, Map<String, String> q, byte[] body) throws IOException {
        String method = ex.getRequestMethod();
        String idPart = null;
        if (!records.containsKey(path) && path.contains("/")) {
            String last = path.substring(path.lastIndexOf('/') + 1);
            if (last.matches("[0-9+ ]+") && !last.isEmpty()) {
                idPart = last;
                path = path.substring(0, path.lastIndexOf('/'));
            }
        }
        Map<Long, JsonObject> c = collection(path);
        if (idPart != null) {
            JsonArray out = new JsonArray();
            for (String id : idPart.split("[+ ]")) {
                if (!id.isEmpty() && c.containsKey(Long.parseLong(id))) {
                    JsonObject r = c.get(Long.parseLong(id));
                    if (method.equals("DELETE")) {
                        r.addProperty("deletedAt", UTC_MILLIS.format(Instant.now()));
                        save(path, r);
                    }
                    out.add(r);
                }
            }
            json(ex, 200, out);
            return;
        }
        if (method.equals("GET") || body.length == 0) {
            String changed = q.getOrDefault("changedSince", q.get("from-change-timestamp"));
            String deleted = q.getOrDefault("deletedSince", q.get("from-deleted-at"));
            String userId = q.get("user-id");
            JsonArray out = new JsonArray();
            for (JsonObject r : c.values()) {
                boolean isDeleted = r.has("deletedAt") && !r.get("deletedAt").isJsonNull();
                // "from-deleted-at=*" asks for the deleted records beside the live ones
                if ("*".equals(deleted) ? changed != null && r.get("lastChangedDate").getAsString().compareTo(changed) < 0
                        : deleted != null ? !isDeleted || r.get("lastChangedDate").getAsString().compareTo(deleted) < 0
                        : isDeleted || changed != null && r.get("lastChangedDate").getAsString().compareTo(changed) < 0) continue;
                if (userId != null && r.has("userId") && !r.get("userId").getAsString().equals(userId)) continue;
                if (q.containsKey("is-template") && (r.has("isTemplate") && r.get("isTemplate").getAsBoolean()) != Boolean.parseBoolean(q.get("is-template"))) continue;
                out.add(path.equals("api/dvir_form") ? withDvir(r) : r);
            }
            json(ex, 200, out);
            return;
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        JsonElement in;
        if (type != null && type.startsWith("multipart/")) {
            in = multipart(path, type, body);
        } else {
            in = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        }
        if (in.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement e : in.getAsJsonArray()) out.add(save(path, e.getAsJsonObject()));
            json(ex, 200, out);
        } else {
            json(ex, 200, save(path, in.getAsJsonObject()));
        }
    }

    /** A DVIR form as the server lists it: with the inspection, inspector, start and status of the DVIR that lists its id. */
    private JsonObject withDvir(JsonObject form) {
        for (JsonObject dvir : collection("api/dvir").values()) {
            if (!dvir.has("dvirFormIds") || !dvir.getAsJsonArray("dvirFormIds").contains(form.get("id"))) continue;
            JsonObject joined = form.deepCopy();
            for (String key : new String[] {"inspectionType", "inspectorType", "startTime", "status"}) joined.add(key, dvir.get(key));
            return joined;
        }
        return form;
    }

    /** Keeps each file part; the "json" part (if any) is the record, with its media entries given ids. */
    private JsonElement multipart(String path, String type, byte[] body) {
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        JsonElement json = null;
        JsonObject fields = new JsonObject();
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = part.substring(0, split);
            String content = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) continue;
            if (headers.contains("filename=")) {
                files.put(path + "/" + name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
                fields.addProperty(name.group(1), "file:" + content.length());
            } else if (name.group(1).equals("json")) {
                json = JsonParser.parseString(new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            } else {
                fields.addProperty(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        if (json == null) return fields;
        for (JsonElement e : json.isJsonArray() ? json.getAsJsonArray() : single(json)) {
            JsonElement media = e.getAsJsonObject().get("media");
            if (media != null && media.isJsonArray()) {
                for (JsonElement m : media.getAsJsonArray()) {
                    JsonObject mo = m.getAsJsonObject();
                    if ((!mo.has("id") || mo.get("id").getAsLong() == 0) && mo.has("fileName")
                            && files.containsKey(path + "/" + mo.get("fileName").getAsString())) {
                        mo.addProperty("id", ids.incrementAndGet());
                    }
                }
            }
        }
        return json;
    }

    private static JsonArray single(JsonElement e) {
        JsonArray a = new JsonArray();
        a.add(e);
        return a;
    }

    private JsonObject findUser(String username) {
        for (JsonObject u : collection("api/users").values()) {
            if (username.equals(u.get("username").getAsString())) return u;
        }
        return null;
    }

    private String sessionUser(HttpExchange ex) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie == null) return null;
        for (String c : cookie.split(";")) {
            String[] kv = c.trim().split("=", 2);
            if (kv[0].equals("JSESSIONID") && kv.length == 2) return sessions.get(kv[1]);
        }
        return null;
    }

    private static String decode64(String s) {
        return s == null ? null : new String(Base64.getMimeDecoder().decode(s.trim()), StandardCharsets.UTF_8);
    }

    private JsonObject parseObject(byte[] body) {
        JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        if (e.isJsonObject()) return e.getAsJsonObject();
        JsonObject o = new JsonObject();
        o.add("payload", e);
        return o;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String p : raw.split("&")) {
            String[] kv = p.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            in.transferTo(out);
        }
        byte[] body = out.toByteArray();
        if (body.length > 0 && "gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            try (InputStream gz = new GZIPInputStream(new ByteArrayInputStream(body))) {
                return gz.readAllBytes();
            }
        }
        return body;
    }

    private void json(HttpExchange ex, int code, JsonElement body) throws IOException {
        send(ex, code, gson.toJson(body), "application/json");
    }

    private static void send(HttpExchange ex, int code, String body, String type) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
