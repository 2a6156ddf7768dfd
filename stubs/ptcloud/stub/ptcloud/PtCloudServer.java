// Stand-in for the tracker maker's web service that com.pt.ws.PtClient talks to (host from the SDK's
// Configuration "service.scheme"/"service.host"): a small in-memory HTTP server on the JDK's com.sun.net.httpserver.
// It serves the firmware list (GET device-api/<stage>/fw, the images newer than the device's main version),
// telemetry (POST device-api/<stage>/tm) and diagnostic uploads (PUT diags-api/...), keeps what was posted,
// and answers 403 on device-api unless the x-api-key header carries the key it was started with (the SDK sends
// diagnostic uploads without a key).
// It also serves, over https on a second free port, the firmware images offered with their bytes (as a portal holds
// what was uploaded to it), at the address its list gives: "localhost:<httpsPort>/<path>" (com.pt.ws.AwsClient adds
// "https://"). Its certificate is in stubs/ptcloud/localhost.p12 (password "ptcloud"), made once with the JDK's keytool:
//   keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -sigalg SHA256withRSA -validity 36500
//     -dname CN=localhost -ext SAN=dns:localhost -storetype PKCS12 -keystore localhost.p12 -storepass ptcloud -keypass ptcloud
// Whoever starts it calls trustIt() so that this JVM's HttpsURLConnection trusts that certificate. The TLS set-up asks
// the JDK's own providers by name (SunJSSE, SUN), not the first provider: Robolectric puts Conscrypt first.
package stub.ptcloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class PtCloudServer {

    /** One firmware image offered for a model. */
    public static class Image {
        final String model, label, url;
        final int level;
        final long type;
        final byte[] bytes;

        public Image(String model, String label, int level, String url, long type) {
            this(model, label, level, url, type, null);
        }

        /** An image uploaded with its bytes: served over https at /path, listed as "localhost:<httpsPort>/<path>". */
        public Image(String model, String label, int level, String path, long type, byte[] bytes) {
            this.model = model; this.label = label; this.level = level; this.url = path; this.type = type; this.bytes = bytes;
        }
    }

    private static final String KEY_STORE = "stubs/ptcloud/localhost.p12";
    private static final char[] PASSWORD = "ptcloud".toCharArray();

    private final HttpServer server;
    private final HttpsServer https;
    private final String apiKey;
    private final List<Image> images = new ArrayList<>();
    /** Request lines ("GET /device-api/prod/fw?...") and the bodies posted, in arrival order. */
    public final List<String> requests = new ArrayList<>();
    public final List<String> bodies = new ArrayList<>();

    public PtCloudServer(int port, String apiKey) throws IOException {
        this.apiKey = apiKey;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        https = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        https.createContext("/", this::handle);
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(keyStore(), PASSWORD);
            SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
            ssl.init(kmf.getKeyManagers(), null, null);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Makes this JVM's HttpsURLConnection trust the stand-in's certificate (hostname localhost). */
    public static void trustIt() throws IOException, GeneralSecurityException {
        KeyStore trusted = KeyStore.getInstance("PKCS12", "SUN");
        trusted.load(null, null);
        trusted.setCertificateEntry("localhost", keyStore().getCertificate("localhost"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init(trusted);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(null, tmf.getTrustManagers(), null);
        // JSSE builds its table of EC groups once a JVM, from the first provider's EC parameters; Robolectric puts
        // Conscrypt first, which rejects the binary curves (ECFieldF2m). Build it while the JDK's providers lead.
        List<Provider> ahead = new ArrayList<>();
        for (Provider p : Security.getProviders()) { if (p.getName().equals("SUN")) break; ahead.add(p); }
        for (Provider p : ahead) Security.removeProvider(p.getName());
        try { ssl.createSSLEngine(); } finally { for (int i = 0; i < ahead.size(); i++) Security.insertProviderAt(ahead.get(i), i + 1); }
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
    }

    private static KeyStore keyStore() throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(KEY_STORE)) { ks.load(in, PASSWORD); }
        return ks;
    }

    public PtCloudServer offer(Image image) { images.add(image); return this; }

    public PtCloudServer start() { server.start(); https.start(); return this; }

    public void stop() { server.stop(0); https.stop(0); }

    /** "localhost:port", the value for the SDK's service.host setting. */
    public String host() { return "localhost:" + server.getAddress().getPort(); }

    /** The address the firmware list gives for an image. */
    public String url(Image i) { return i.bytes == null ? i.url : "localhost:" + https.getAddress().getPort() + "/" + i.url; }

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
        } else if (ex instanceof HttpsExchange && image(path) != null) {
            byte[] b = image(path).bytes;
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, b.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(b); }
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
                    .append("\",\"versionLevel\":").append(i.level).append(",\"url\":\"").append(url(i))
                    .append("\",\"type\":").append(i.type).append('}');
        }
        return sb.append(']').toString();
    }

    private Image image(String path) {
        for (Image i : images) if (i.bytes != null && path.equals("/" + i.url)) return i;
        return null;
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
