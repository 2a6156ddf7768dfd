// Stand-in for the tracker maker's web service that com.pt.ws.PtClient talks to (host from the SDK's
// Configuration "service.scheme"/"service.host"): a small in-memory HTTP server on the JDK's com.sun.net.httpserver.
// It serves the firmware list (GET device-api/<stage>/fw, the images newer than the device's main version),
// telemetry (POST device-api/<stage>/tm) and diagnostic uploads (PUT diags-api/...), keeps what was posted,
// and answers 403 on device-api unless the x-api-key header carries the key it was started with (the SDK sends
// diagnostic uploads without a key).
package stub.ptcloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PtCloudServer {

    /** One firmware image offered for a model. */
    public static class Image {
        final String model, label, url;
        final int level;
        final long type;

        public Image(String model, String label, int level, String url, long type) {
            this.model = model; this.label = label; this.level = level; this.url = url; this.type = type;
        }
    }

    private final HttpServer server;
    private final String apiKey;
    private final List<Image> images = new ArrayList<>();
    /** Request lines ("GET /device-api/prod/fw?...") and the bodies posted, in arrival order. */
    public final List<String> requests = new ArrayList<>();
    public final List<String> bodies = new ArrayList<>();

    public PtCloudServer(int port, String apiKey) throws IOException {
        this.apiKey = apiKey;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
    }

    public PtCloudServer offer(Image image) { images.add(image); return this; }

    public PtCloudServer start() { server.start(); return this; }

    public void stop() { server.stop(0); }

    /** "localhost:port", the value for the SDK's service.host setting. */
    public String host() { return "localhost:" + server.getAddress().getPort(); }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        requests.add(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
        String body = read(ex.getRequestBody());
        if (!body.isEmpty()) bodies.add(body);

        if (path.startsWith("/device-api/") && !apiKey.equals(ex.getRequestHeaders().getFirst("x-api-key"))) { reply(ex, 403, "{\"message\":\"Forbidden\"}"); return; }
        if (path.matches("/device-api/[^/]+/fw") && "GET".equals(ex.getRequestMethod())) {
            reply(ex, 200, firmwareList(params(query)));
        } else if (path.matches("/device-api/[^/]+/tm") || path.startsWith("/diags-api/")) {
            reply(ex, 200, "{}");
        } else {
            reply(ex, 404, "{\"message\":\"Not Found\"}");
        }
    }

    /** Images of the asked model whose level is above the level in mvi ("text,level"). */
    private String firmwareList(Map<String, String> q) {
        int current = -1;
        String mvi = q.get("mvi");
        if (mvi != null && mvi.contains(",")) {
            try { current = Integer.parseInt(mvi.substring(mvi.lastIndexOf(',') + 1).trim()); } catch (NumberFormatException ignored) { }
        }
        StringBuilder sb = new StringBuilder("[");
        for (Image i : images) {
            if (!i.model.equals(q.get("model")) || i.level <= current) continue;
            if (sb.length() > 1) sb.append(',');
            sb.append("{\"model\":\"").append(i.model).append("\",\"versionLabel\":\"").append(i.label)
                    .append("\",\"versionLevel\":").append(i.level).append(",\"url\":\"").append(i.url)
                    .append("\",\"type\":").append(i.type).append('}');
        }
        return sb.append(']').toString();
    }

    private static Map<String, String> params(String query) throws IOException {
        Map<String, String> m = new HashMap<>();
        if (query == null) return m;
        for (String kv : query.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) m.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
        }
        return m;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange ex, int code, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }
}
