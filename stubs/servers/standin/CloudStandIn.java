/*
 * Stand-in for the device cloud service (https://api.devicecloud.example), the server through which
 * the app reaches devices remotely. It is not a rebuild of that service: it is a small HTTPS server
 * for the tests and runs on this machine, with real state (one account from a config file, its
 * devices, login sessions and tokens, edits and deletes kept in memory) and no canned answers. It
 * answers the requests the app's code makes (login, encrypted device list, device token, edit,
 * delete, AccessLink pages) and forwards https://api.devicecloud.example/app/devices/<uniqueid>/...
 * over plain HTTP to the device stand-in (DeviceStandIn) that each cloud device points at.
 *
 * The name reaches this machine by JVM settings, not code: -Djdk.net.hosts.file=target/hosts and
 * -Djavax.net.ssl.trustStore=target/standin.jks -Djavax.net.ssl.trustStorePassword=standin (both
 * files are written by build/resources.sh). This server uses that same keystore as its key store.
 *
 * Start:  java stubs/servers/standin/CloudStandIn.java stubs/servers/standin/cloud.conf [port]
 *         (from the project's root; default port 443)
 * Tests:  CloudStandIn cloud = CloudStandIn.start(Paths.get("stubs/servers/standin/cloud.conf"), port);
 *         or CloudStandIn.start(configText, 443) (the app's URLs have no port, so tests use 443);
 *         such a test class needs @ConscryptMode(ConscryptMode.Mode.OFF) (see start)
 *         cloud.devices(), cloud.device(id), cloud.register(deviceToken, device), cloud.stop()
 *         cloud.delay = ms: each request is answered that much later (a slow cloud)
 *
 * Config file (plain text, one "key = value" a line, '#' starts a comment line). Account keys come
 * first; each "[device]" line starts a device and the keys after it belong to that device.
 *   user, password        the account's login (POST /app/login username/password)
 *   max_devices           the account's device limit (device_token "maxdevices" when reached)
 *   account_id            the account number used in /api/v1/accounts/<account_id>/... (default 1)
 *   strings_xml           where the AES key is read: <string name="cloud_aes_key"> (Base64, 16 bytes)
 *                         (default src/main/res/values/strings.xml, the app's own setting)
 *   keystore, keystore_password   PKCS12 key store of the HTTPS certificate
 *                         (default target/standin.jks, standin)
 *   bind                  listen address (default 127.0.0.1)
 * Device keys:
 *   name, model (the model number the app's MODELS table is indexed by, e.g. 46 = X-410), mac,
 *   serial (serial number; the app keeps it as the device's MAC, so write it as 00-0C-C8-xx-xx-xx),
 *   setup_password, control_password, id (unique device id, digits; the app zero-pads it to 10),
 *   forward (host:port of the device stand-in this device's requests go to)
 * Paths are relative to the working directory.
 *
 * Requests served:
 *   POST /app/login            form username, password -> {"token","devices_count","max_devices"}
 *                              (wrong login: {"error":...}, which the app reads as a wrong password)
 *   GET  /app/devices?token=   "IV:ciphertext" (Base64, AES/CBC/PKCS5 with the key) of a JSON array
 *                              of {device_id, name, model, serial_number, mac, setup_password,
 *                              control_password}
 *   POST /app/token?token=     {"device_token","devices_count","max_devices"}; rotated token
 *   POST /app/edit?token=&data=IV:ciphertext of {"id","name","setupPassword","controlPassword"}
 *                              -> SUCCESS / ErrorNull; rotated token
 *   POST /app/delete?token=    body device=IV:ciphertext of the unique id -> SUCCESS / ErrorNull;
 *                              rotated token
 *   (rotated token: the old session token is replaced, the new one is in "Authorization: Bearer")
 *   ANY  /app/devices/<id>/<path>?...&token=   forwarded to that device's stand-in (minus token)
 *   POST /api/v1/login         form username, password -> {"token","account_id"} (API login token)
 *                              and Set-Cookie remote_services_session (AppDelegate's ensureLogin and
 *                              getCookie)
 *   POST /api/v1/accounts/<account>/devices/AccessLink   Authorization: Bearer <API token>,
 *                              body url=accounts/<account>/devs/<id>/<file> -> {"token"}
 *   GET  /AccessLink/<token>   redirects to /AccessLink/<token>/<file>; /AccessLink/<token>/<path>
 *                              is forwarded to the device's /<path>
 *   POST /device/register      form device_token, name, model, mac, serial, setup_password,
 *                              control_password, forward -> {"device_id"}: a device joins the
 *                              account with the device token the app handed it (a device cannot
 *                              reach the real service here)
 * A missing or unknown token gets 401.
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CloudStandIn {

    /** One device of the account. Edits change these fields in place. */
    public static class CloudDevice {
        public String name = "", mac = "", serial = "", setupPassword = "", controlPassword = "", id = "", forward = "";
        public int model;

        public CloudDevice() {
        }

        public CloudDevice(String name, int model, String mac, String serial, String setupPassword,
                           String controlPassword, String id, String forward) {
            this.name = name;
            this.model = model;
            this.mac = mac;
            this.serial = serial;
            this.setupPassword = setupPassword;
            this.controlPassword = controlPassword;
            this.id = id;
            this.forward = forward;
        }
    }

    public final String user, password, accountId;
    public final int maxDevices;
    public volatile long delay;                                  // ms before each answer
    private final List<CloudDevice> devices = new ArrayList<>();
    private final SecretKeySpec key;
    private final Map<String, String> settings;
    private final Set<String> tokens = new HashSet<>();          // app session tokens
    private final Set<String> apiTokens = new HashSet<>();       // /api/v1 login tokens
    private final Set<String> deviceTokens = new HashSet<>();    // tokens handed to devices
    private final Map<String, String[]> accessLinks = new HashMap<>(); // token -> {device id, file}
    private final SecureRandom random = new SecureRandom();
    private long lastId;                                         // ids are not given twice
    private HttpsServer server;
    private ExecutorService executor;

    private CloudStandIn(String configText) throws Exception {
        Map<String, String> s = new HashMap<>();
        CloudDevice cur = null;
        for (String line : configText.split("\r?\n")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            if (line.equals("[device]")) {
                cur = new CloudDevice();
                devices.add(cur);
                continue;
            }
            int eq = line.indexOf('=');
            if (eq < 0)
                throw new IllegalArgumentException("config line without '=': " + line);
            String k = line.substring(0, eq).trim(), v = line.substring(eq + 1).trim();
            if (cur == null) {
                s.put(k, v);
            } else {
                switch (k) {
                    case "name": cur.name = v; break;
                    case "model": cur.model = Integer.parseInt(v); break;
                    case "mac": cur.mac = v; break;
                    case "serial": cur.serial = v; break;
                    case "setup_password": cur.setupPassword = v; break;
                    case "control_password": cur.controlPassword = v; break;
                    case "id": cur.id = v; break;
                    case "forward": cur.forward = v; break;
                    default: throw new IllegalArgumentException("unknown device key: " + k);
                }
            }
        }
        for (CloudDevice d : devices)
            lastId = Math.max(lastId, Long.parseLong(d.id));
        user = s.getOrDefault("user", "");
        password = s.getOrDefault("password", "");
        maxDevices = Integer.parseInt(s.getOrDefault("max_devices", "5"));
        accountId = s.getOrDefault("account_id", "1");
        settings = s;

        String xml = new String(Files.readAllBytes(Paths.get(s.getOrDefault("strings_xml", "src/main/res/values/strings.xml"))), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("<string\\s+name=\"cloud_aes_key\"[^>]*>\\s*([^<\\s]*)\\s*</string>").matcher(xml);
        if (!m.find())
            throw new IllegalArgumentException("no cloud_aes_key string in " + s.getOrDefault("strings_xml", "src/main/res/values/strings.xml"));
        key = new SecretKeySpec(Base64.getDecoder().decode(m.group(1)), "AES");
    }

    /** Reads the config and serves HTTPS on the given port (0 picks a free port). */
    public static CloudStandIn start(Path config, int port) throws Exception {
        return start(new String(Files.readAllBytes(config), StandardCharsets.UTF_8), port);
    }

    /** The same with the config's text (tests write the forward ports of their device stand-in). */
    public static CloudStandIn start(String configText, int port) throws Exception {
        CloudStandIn c = new CloudStandIn(configText);
        char[] pass = c.settings.getOrDefault("keystore_password", "standin").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(c.settings.getOrDefault("keystore", "target/standin.jks"))) {
            ks.load(in, pass);
        }
        // the JDK's own TLS. It cannot start while Robolectric's Conscrypt is the first security
        // provider, so test classes that start this server use @ConscryptMode(ConscryptMode.Mode.OFF).
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);

        c.server = HttpsServer.create(new InetSocketAddress(c.settings.getOrDefault("bind", "127.0.0.1"), port), 50);
        c.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        c.server.createContext("/", ex -> {
            try {
                c.handle(ex);
            } catch (Exception e) {
                try {
                    c.send(ex, 500, "text/plain", e.toString());
                } catch (Exception ignored) {
                }
            } finally {
                ex.close();
            }
        });
        c.executor = Executors.newCachedThreadPool();
        c.server.setExecutor(c.executor);
        c.server.start();
        return c;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The account's devices as they are now (the live objects). */
    public synchronized List<CloudDevice> devices() {
        return Collections.unmodifiableList(new ArrayList<>(devices));
    }

    /** The device with this unique id (with or without leading zeros), or null. */
    public synchronized CloudDevice device(String id) {
        for (CloudDevice d : devices)
            if (pad(d.id).equals(pad(id)))
                return d;
        return null;
    }

    /**
     * A device joins the account with a device token that /app/token handed out. It gets the next
     * unique id when it has none. Returns null for an unknown token or a full account.
     */
    public synchronized CloudDevice register(String deviceToken, CloudDevice d) {
        if (!deviceTokens.contains(deviceToken) || devices.size() >= maxDevices)
            return null;
        if (d.id.isEmpty())
            d.id = String.valueOf(++lastId);
        lastId = Math.max(lastId, Long.parseLong(d.id));
        devices.add(d);
        return d;
    }

    public static void main(String[] args) throws Exception {
        CloudStandIn c = start(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 443);
        System.out.println("cloud stand-in on port " + c.port() + " for " + c.user + ", " + c.devices().size() + " devices");
    }

    // ---- requests

    private void handle(HttpExchange ex) throws Exception {
        Thread.sleep(delay);
        String path = ex.getRequestURI().getRawPath();
        String query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
        String token = rawParam(query, "token");
        String method = ex.getRequestMethod();

        if (path.equals("/app/login") && method.equals("POST")) {
            Map<String, String> f = form(body(ex));
            if (!user.equals(f.get("username")) || !password.equals(f.get("password"))) {
                send(ex, 200, "application/json", "{\"error\":\"Invalid username or password\"}");
                return;
            }
            String t = newToken(tokens);
            send(ex, 200, "application/json", "{\"token\":" + str(t) + ",\"devices_count\":" + count()
                    + ",\"max_devices\":" + maxDevices + "}");
        } else if (path.equals("/app/devices") && method.equals("GET")) {
            if (!valid(tokens, token, ex))
                return;
            StringBuilder sb = new StringBuilder("[");
            for (CloudDevice d : devices()) {
                if (sb.length() > 1)
                    sb.append(',');
                synchronized (this) {
                    sb.append("{\"device_id\":").append(str(d.id)).append(",\"name\":").append(str(d.name))
                            .append(",\"model\":").append(d.model).append(",\"serial_number\":").append(str(d.serial))
                            .append(",\"mac\":").append(str(d.mac)).append(",\"setup_password\":").append(str(d.setupPassword))
                            .append(",\"control_password\":").append(str(d.controlPassword)).append('}');
                }
            }
            send(ex, 200, "text/plain", encrypt(sb.append(']').toString()));
        } else if (path.equals("/app/token") && method.equals("POST")) {
            if (!rotate(token, ex))
                return;
            String dt;
            synchronized (this) {
                if (devices.size() >= maxDevices) {
                    dt = "maxdevices";
                } else {
                    dt = newToken(deviceTokens);
                }
            }
            send(ex, 200, "application/json", "{\"device_token\":" + str(dt) + ",\"devices_count\":" + count()
                    + ",\"max_devices\":" + maxDevices + "}");
        } else if (path.equals("/app/edit") && method.equals("POST")) {
            body(ex);
            if (!rotate(token, ex))
                return;
            Map<String, String> e = flatJson(decrypt(rawParam(query, "data")));
            synchronized (this) {
                CloudDevice d = device(e.getOrDefault("id", ""));
                if (d == null) {
                    send(ex, 200, "text/plain", "ErrorNull");
                    return;
                }
                if (e.containsKey("name"))
                    d.name = e.get("name");
                if (e.containsKey("setupPassword"))
                    d.setupPassword = e.get("setupPassword");
                if (e.containsKey("controlPassword"))
                    d.controlPassword = e.get("controlPassword");
            }
            send(ex, 200, "text/plain", "SUCCESS");
        } else if (path.equals("/app/delete") && method.equals("POST")) {
            String b = body(ex);
            if (!rotate(token, ex))
                return;
            String id = decrypt(b.startsWith("device=") ? b.substring(7) : b).trim();
            synchronized (this) {
                CloudDevice d = device(id);
                if (d == null) {
                    send(ex, 200, "text/plain", "ErrorNull");
                    return;
                }
                devices.remove(d);
            }
            send(ex, 200, "text/plain", "SUCCESS");
        } else if (path.startsWith("/app/devices/")) {
            if (!valid(tokens, token, ex))
                return;
            String rest = path.substring("/app/devices/".length());
            int slash = rest.indexOf('/');
            CloudDevice d = device(slash < 0 ? rest : rest.substring(0, slash));
            if (d == null) {
                send(ex, 404, "text/plain", "No such device");
                return;
            }
            forward(ex, d, slash < 0 ? "/" : rest.substring(slash), withoutToken(query), null);
        } else if (path.equals("/api/v1/login") && method.equals("POST")) {
            Map<String, String> f = form(body(ex));
            if (!user.equals(f.get("username")) || !password.equals(f.get("password"))) {
                send(ex, 401, "application/json", "{\"error\":\"Invalid username or password\"}");
                return;
            }
            ex.getResponseHeaders().add("Set-Cookie", "remote_services_session=" + randomHex() + "; Path=/; Secure");
            send(ex, 200, "application/json", "{\"token\":" + str(newToken(apiTokens)) + ",\"account_id\":" + str(accountId) + "}");
        } else if (path.equals("/api/v1/accounts/" + accountId + "/devices/AccessLink") && method.equals("POST")) {
            String b = body(ex);
            if (!valid(apiTokens, bearer(ex), ex))
                return;
            String url = form(b).getOrDefault("url", "");
            String prefix = "accounts/" + accountId + "/devs/";
            if (!url.startsWith(prefix)) {
                send(ex, 400, "application/json", "{\"error\":\"Bad url\"}");
                return;
            }
            String rest = url.substring(prefix.length());
            int slash = rest.indexOf('/');
            String id = slash < 0 ? rest : rest.substring(0, slash);
            if (device(id) == null) {
                send(ex, 404, "application/json", "{\"error\":\"No such device\"}");
                return;
            }
            String t = randomHex();
            synchronized (this) {
                accessLinks.put(t, new String[]{id, slash < 0 ? "/" : rest.substring(slash)});
            }
            send(ex, 200, "application/json", "{\"token\":" + str(t) + "}");
        } else if (path.startsWith("/AccessLink/")) {
            String rest = path.substring("/AccessLink/".length());
            int slash = rest.indexOf('/');
            String[] link;
            synchronized (this) {
                link = accessLinks.get(slash < 0 ? rest : rest.substring(0, slash));
            }
            CloudDevice d = link == null ? null : device(link[0]);
            if (d == null) {
                send(ex, 404, "text/plain", "No such AccessLink");
                return;
            }
            if (slash < 0) {
                // the page's relative links then resolve below the link
                ex.getResponseHeaders().set("Location", "/AccessLink/" + rest + link[1]);
                send(ex, 302, "text/plain", "");
                return;
            }
            forward(ex, d, rest.substring(slash), query, "/AccessLink/" + rest.substring(0, slash));
        } else if (path.equals("/device/register") && method.equals("POST")) {
            Map<String, String> f = form(body(ex));
            CloudDevice d = register(f.getOrDefault("device_token", ""), new CloudDevice(f.getOrDefault("name", ""),
                    Integer.parseInt(f.getOrDefault("model", "0")), f.getOrDefault("mac", ""), f.getOrDefault("serial", ""),
                    f.getOrDefault("setup_password", ""), f.getOrDefault("control_password", ""), "", f.getOrDefault("forward", "")));
            if (d == null) {
                send(ex, 403, "application/json", "{\"error\":\"Unknown device token or maximum devices reached\"}");
                return;
            }
            send(ex, 200, "application/json", "{\"device_id\":" + str(d.id) + "}");
        } else {
            send(ex, 404, "text/plain", "Not found");
        }
    }

    /** Passes the request to the device stand-in and copies the reply back, streaming it. */
    private void forward(HttpExchange ex, CloudDevice d, String path, String query, String base) throws IOException {
        byte[] in = readAll(ex.getRequestBody());
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + d.forward + path + (query.isEmpty() ? "" : "?" + query)).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(5000);
        c.setRequestMethod(ex.getRequestMethod());
        for (String h : new String[]{"Authorization", "Cookie", "Content-Type"}) {
            String v = ex.getRequestHeaders().getFirst(h);
            if (v != null)
                c.setRequestProperty(h, v);
        }
        int status;
        try {
            if (in.length > 0 || ex.getRequestMethod().equals("POST")) {
                c.setDoOutput(true);
                try (OutputStream o = c.getOutputStream()) {
                    o.write(in);
                }
            }
            status = c.getResponseCode();
        } catch (IOException e) {
            send(ex, 502, "text/plain", "Device not reachable: " + e);
            return;
        }
        Headers out = ex.getResponseHeaders();
        for (String h : new String[]{"Content-Type", "Set-Cookie", "WWW-Authenticate", "Location"}) {
            List<String> vs = c.getHeaderFields().get(h);
            if (vs == null)
                continue;
            for (String v : vs) {
                if (h.equals("Location") && v.startsWith("/"))
                    v = (base != null ? base : "/app/devices/" + d.id) + v;
                out.add(h, v);
            }
        }
        InputStream body = status >= 400 ? c.getErrorStream() : c.getInputStream();
        if (body == null || ex.getRequestMethod().equals("HEAD") || status == 204 || status == 304) {
            ex.sendResponseHeaders(status, -1);
            c.disconnect();
            return;
        }
        ex.sendResponseHeaders(status, 0);
        OutputStream o = ex.getResponseBody();
        byte[] buf = new byte[8192];
        try {
            for (int n; (n = body.read(buf)) > 0; ) {
                o.write(buf, 0, n);
                o.flush();
            }
        } finally {
            body.close();
            c.disconnect();
        }
    }

    // ---- tokens

    private synchronized String newToken(Set<String> into) {
        String t = randomHex();
        into.add(t);
        return t;
    }

    /** 32 hex characters (the device token the app sends to a device is exactly 32 bytes). */
    private synchronized String randomHex() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private boolean valid(Set<String> set, String token, HttpExchange ex) throws IOException {
        synchronized (this) {
            if (token != null && set.contains(token))
                return true;
        }
        send(ex, 401, "text/plain", "Invalid token");
        return false;
    }

    /** Checks the session token and replaces it with a new one, sent as "Authorization: Bearer". */
    private boolean rotate(String token, HttpExchange ex) throws IOException {
        if (!valid(tokens, token, ex))
            return false;
        synchronized (this) {
            tokens.remove(token);
        }
        ex.getResponseHeaders().set("Authorization", "Bearer " + newToken(tokens));
        return true;
    }

    private static String bearer(HttpExchange ex) {
        String a = ex.getRequestHeaders().getFirst("Authorization");
        return a != null && a.startsWith("Bearer ") ? a.substring(7).trim() : null;
    }

    private synchronized int count() {
        return devices.size();
    }

    // ---- AES: "Base64(IV):Base64(ciphertext)", AES/CBC/PKCS5Padding

    private String encrypt(String plain) throws Exception {
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        return Base64.getEncoder().encodeToString(iv) + ":"
                + Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    /** The app sends Base64 with line breaks and, in a query, '+' as %2B. */
    private String decrypt(String value) throws Exception {
        value = value.replace("%2B", "+").replace("%2b", "+").replace("%2F", "/").replace("%2f", "/")
                .replace("%3D", "=").replace("%3d", "=");
        int colon = value.indexOf(':');
        Base64.Decoder dec = Base64.getMimeDecoder();
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(dec.decode(value.substring(0, colon))));
        return new String(c.doFinal(dec.decode(value.substring(colon + 1))), StandardCharsets.UTF_8);
    }

    // ---- small helpers

    private static String body(HttpExchange ex) throws IOException {
        return new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; )
            b.write(buf, 0, n);
        return b.toByteArray();
    }

    private static Map<String, String> form(String s) throws IOException {
        Map<String, String> m = new HashMap<>();
        for (String p : s.split("&")) {
            if (p.isEmpty())
                continue;
            int eq = p.indexOf('=');
            String k = eq < 0 ? p : p.substring(0, eq), v = eq < 0 ? "" : p.substring(eq + 1);
            m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return m;
    }

    private static String rawParam(String query, String name) {
        for (String p : query.split("&"))
            if (p.startsWith(name + "="))
                return p.substring(name.length() + 1);
        return "";
    }

    private static String withoutToken(String query) {
        StringBuilder sb = new StringBuilder();
        for (String p : query.split("&")) {
            if (p.isEmpty() || p.equals("token") || p.startsWith("token="))
                continue;
            if (sb.length() > 0)
                sb.append('&');
            sb.append(p);
        }
        return sb.toString();
    }

    private static String pad(String id) {
        id = id == null ? "" : id.trim();
        return id.length() >= 10 ? id : "0000000000".substring(id.length()) + id;
    }

    private void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        if (b.length > 0)
            ex.getResponseBody().write(b);
    }

    private static String str(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\')
                sb.append('\\').append(ch);
            else if (ch < 0x20)
                sb.append(String.format("\\u%04x", (int) ch));
            else
                sb.append(ch);
        }
        return sb.append('"').toString();
    }

    /** Reads a flat JSON object of strings and numbers, as org.json's toString() writes it. */
    private static Map<String, String> flatJson(String s) {
        Map<String, String> m = new HashMap<>();
        int[] i = {s.indexOf('{') + 1};
        while (i[0] < s.length()) {
            char ch = s.charAt(i[0]);
            if (ch == '}')
                break;
            if (ch == ',' || Character.isWhitespace(ch)) {
                i[0]++;
                continue;
            }
            String k = jsonString(s, i);
            while (s.charAt(i[0]) == ':' || Character.isWhitespace(s.charAt(i[0])))
                i[0]++;
            String v;
            if (s.charAt(i[0]) == '"') {
                v = jsonString(s, i);
            } else {
                int start = i[0];
                while (s.charAt(i[0]) != ',' && s.charAt(i[0]) != '}')
                    i[0]++;
                v = s.substring(start, i[0]).trim();
            }
            m.put(k, v);
        }
        return m;
    }

    private static String jsonString(String s, int[] i) {
        StringBuilder sb = new StringBuilder();
        i[0]++; // opening quote
        while (true) {
            char ch = s.charAt(i[0]++);
            if (ch == '"')
                return sb.toString();
            if (ch != '\\') {
                sb.append(ch);
                continue;
            }
            char e = s.charAt(i[0]++);
            switch (e) {
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'u': sb.append((char) Integer.parseInt(s.substring(i[0], i[0] + 4), 16)); i[0] += 4; break;
                default: sb.append(e);
            }
        }
    }
}
