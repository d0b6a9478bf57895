// Stand-in for the app's servers: one HTTPS/HTTP server on loopback that routes every host's calls by path, plus the chat server.
package standin.server;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The servers the app calls, in this process: HTTPS on 127.0.0.1:443 and HTTP on 127.0.0.1:80 for every host
 * name that stubs/hosts maps (the same endpoint answers under any host), and the chat websocket on the address
 * and port of the chat URI the app names. The JVM needs -Djdk.net.hosts.file (the build's copy of stubs/hosts)
 * and -Djavax.net.ssl.trustStore/-Password (the build's trust store, see pom.xml).
 *
 * Tests and the start call {@link #start()} first, then play the passenger, the operator and the other side
 * with the static calls below.
 */
public final class StandInServer {

    private static final String APP = "com.solvovo.tappsista.";
    /** The loopback net to bind (-Dstandin.net, set by pom.xml); the build's hosts file maps the names into it. */
    private static final String NET = System.getProperty("standin.net", "127.0.0");

    private static boolean started;
    private static String registerPath;
    private static ChatServer chat;
    private static final Map<String, Map<String, String>> lastRequests = new HashMap<>();
    private static final java.util.Set<String> down = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private StandInServer() {
    }

    /** Starts the servers once per process; later calls do nothing. */
    public static synchronized void start() {
        if (started) {
            return;
        }
        try {
            String trustStore = System.getProperty("javax.net.ssl.trustStore");
            String password = System.getProperty("javax.net.ssl.trustStorePassword");
            if (trustStore == null || password == null) {
                throw new IllegalStateException("set -Djavax.net.ssl.trustStore and -Djavax.net.ssl.trustStorePassword (see pom.xml)");
            }
            Path dir = Paths.get(trustStore).toAbsolutePath().getParent();
            char[] pass = password.toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(dir.resolve("stubs.p12").toFile())) {
                keys.load(in, pass);
            }
            // The register path and the chat URI are the app's own values, read as the app reads them.
            Object path = appValue("controllers.RegisterController", "registerPath");
            registerPath = path == null ? null : "/api/v3/driver/" + path;
            Object chatUri = appValue("chat.ChatClient", "CHAT_SERVER_URI");
            if (chatUri != null) {
                chat = startChat(URI.create(chatUri.toString()), dir, keys, pass);
            }
            GoogleCloudMessaging.upstream = DriverApi::upstream;
            InetAddress loopback = InetAddress.getByName(NET + ".1");
            HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keys, pass)));
            HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 50);
            for (HttpServer server : new HttpServer[] {https, http}) {
                server.createContext("/", StandInServer::handle);
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "stand-in server");
                    t.setDaemon(true);
                    return t;
                }));
                server.start();
            }
            started = true;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in servers: " + e, e);
        }
    }

    /** Forgets every driver, booking, message, chat and upload. */
    public static void reset() {
        DriverApi.reset();
        CloudApi.reset();
        if (chat != null) {
            chat.reset();
        }
        synchronized (lastRequests) {
            lastRequests.clear();
        }
        down.clear();
    }

    // ---- what the test or the start does as the other side

    /** Signs up a driver as the app's register call does (waiting for approval); returns the driver's id. */
    public static int registerDriver(String cedula, String password, String firstName, String lastName, String phone,
                                     String email, String plates, int cityId) {
        return DriverApi.register(cedula, password, firstName, lastName, phone, "", email, plates, cityId).id;
    }

    /** The operator approves a signed-up driver, who can then check in. */
    public static void approveDriver(String cedula) {
        DriverApi.approve(cedula);
    }

    /** Gives a driver a feature (e.g. "accept_bookings_automatically") in the preferences reply. */
    public static void grantFeature(String cedula, String feature) {
        DriverApi.grantFeature(cedula, feature);
    }

    /** The id the server gave the driver with that cedula. */
    public static int driverId(String cedula) {
        return DriverApi.driverId(cedula);
    }

    /** Takes an endpoint (named as in lastRequest) down, as in an outage: it answers 503 until it is up again or reset. */
    public static void setDown(String endpoint, boolean isDown) {
        if (isDown) {
            down.add(endpoint);
        } else {
            down.remove(endpoint);
        }
    }

    /** Stores partner migration data for the driver id; until then the migration API answers 404. */
    public static void setMigrationData(String driverId, String previousBrandId, String easyId, String document, boolean overlap) {
        DriverApi.setMigrationData(driverId, previousBrandId, easyId, document, overlap);
    }

    /**
     * A passenger books a ride at a point, as a passenger app does: the booking is pushed to the free drivers
     * nearby. Returns {booking key, pickup code}.
     */
    public static String[] createBooking(double latitude, double longitude, String address, String passenger) {
        return DriverApi.createBooking(latitude, longitude, address, passenger);
    }

    /**
     * A passenger asks the driver by name for a ride at a point, paying by the method's code (0 cash, 3 voucher...):
     * the driver's next location report tells it. Returns {booking key, pickup code}.
     */
    public static String[] directBooking(String cedula, double latitude, double longitude, String passenger, String payment) {
        return DriverApi.directBooking(cedula, latitude, longitude, passenger, payment);
    }

    /** The passenger cancels the booking. */
    public static void cancelBooking(String bookingKey) {
        DriverApi.cancelBooking(bookingKey);
    }

    /** The booking's state: OPEN, ACCEPTED, ARRIVED, ON_BOARD, FINISHED, CANCELLED_BY_PASSENGER or CANCELLED_BY_DRIVER. */
    public static String bookingState(String bookingKey) {
        return DriverApi.bookingState(bookingKey);
    }

    /** The account's charge status (1 paid up; e.g. 3 about to expire) and message for the driver's next location replies. */
    public static void setCharge(String cedula, int status, String message) {
        DriverApi.setCharge(cedula, status, message);
    }

    /** An operator message for the driver's next location reply; type 1 or 3 text, 4 with a button. */
    public static void messageDriver(String cedula, int type, String text) {
        DriverApi.messageDriver(cedula, type, text);
    }

    /** An operator text sent to the driver's phone as a push. */
    public static void pushText(String cedula, String text) {
        DriverApi.pushText(cedula, text);
    }

    /** The passenger writes in the chat channel; the driver's chat gets it. */
    public static void chatSend(String channel, String passenger, String text) {
        chat().send(channel, passenger, text);
    }

    /** The channel's chat as "user: message" lines, oldest first (empty after the trip's DELETE). */
    public static List<String> chatMessages(String channel) {
        return chat().messages(channel);
    }

    /** The last tracking position sent on the channel, as {latitude, longitude}, or null. */
    public static double[] chatTracking(String channel) {
        return chat().tracking(channel);
    }

    /** The chat connections are lost (as when the network drops); the app has to connect again. */
    public static void chatDrop() {
        chat().drop();
    }

    /** The chat server closes its connections normally (an idle timeout, a restart); the app has to connect again. */
    public static void chatClose() {
        chat().closeAll();
    }

    /** The stored uploads as "bucket/key", in upload order. */
    public static List<String> uploads() {
        return CloudApi.uploads();
    }

    /** The bytes of an upload, or null. */
    public static byte[] upload(String bucket, String key) {
        return CloudApi.upload(bucket, key);
    }

    /** The parameters of the last call to an endpoint (its last path word, e.g. "checkin", "confirm"), or null. */
    public static Map<String, String> lastRequest(String endpoint) {
        synchronized (lastRequests) {
            Map<String, String> params = lastRequests.get(endpoint);
            return params == null ? null : Collections.unmodifiableMap(params);
        }
    }

    private static ChatServer chat() {
        if (chat == null) {
            throw new IllegalStateException("no chat server: start() first (the app's chat client class is needed)");
        }
        return chat;
    }

    // ---- routing

    private static void handle(HttpExchange http) throws IOException {
        try {
            Call call = new Call(http);
            String endpoint = endpoint(call);
            if (call.params != null) {
                synchronized (lastRequests) {
                    lastRequests.put(endpoint, call.params);
                }
            }
            if (down.contains(endpoint)) {
                call.json(503, new JSONObject().put("error", "service unavailable"));
                return;
            }
            switch (endpoint) {
                case "cognito":
                case "s3":
                case "distancematrix":
                case "streetview":
                    CloudApi.handle(endpoint, call);
                    break;
                default:
                    DriverApi.handle(endpoint, call);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            byte[] body = ("{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8);
            http.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            http.sendResponseHeaders(500, body.length);
            http.getResponseBody().write(body);
        } finally {
            http.close();
        }
    }

    /** The endpoint's name: the cloud service by host, else the app's API by path (its last word mostly). */
    private static String endpoint(Call call) {
        String path = call.path;
        if (call.host.equals("cognito-identity.us-east-1.amazonaws.com")) {
            return "cognito";
        }
        // Every other amazonaws.com host, whatever service or region it names, is answered as S3
        // in this stub, whereas AWS serves a different service under each such name; the Cognito
        // check has to come first because its host also ends in .amazonaws.com.
        if (call.host.endsWith(".amazonaws.com")) {
            return "s3";
        }
        // The Maps paths are matched on any host in this stub, whereas Google serves them only
        // under its own Maps API host.
        if (path.startsWith("/maps/api/distancematrix/")) {
            return "distancematrix";
        }
        if (path.startsWith("/maps/api/streetview")) {
            return "streetview";
        }
        if (path.startsWith("/migration/driver/")) {
            return "migration";
        }
        if (path.equals(registerPath)) {
            return "register";
        }
        String[] words = path.split("/");
        if (words.length > 1 && words[words.length - 2].equals("statistics")) {
            return "statistics";
        }
        if (path.endsWith("/passenger/bookings")) {
            return "passengerbooking";
        }
        return words.length == 0 ? "" : words[words.length - 1];
    }

    /** One request: where it went, its parameters (query, form or JSON body, all as text) and the reply. */
    static final class Call {
        final HttpExchange http;
        final String method;
        final String host;
        final String path;
        final byte[] body;
        final Map<String, String> params = new LinkedHashMap<>();

        Call(HttpExchange http) throws IOException {
            this.http = http;
            method = http.getRequestMethod();
            String hostHeader = http.getRequestHeaders().getFirst("Host");
            host = hostHeader == null ? "" : hostHeader.replaceFirst(":\\d+$", "").toLowerCase();
            path = http.getRequestURI().getPath();
            body = readAll(http.getRequestBody());
            addForm(http.getRequestURI().getRawQuery());
            String type = http.getRequestHeaders().getFirst("Content-Type");
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (type != null && type.contains("x-www-form-urlencoded")) {
                addForm(text);
            } else if (text.startsWith("{") && type != null && type.contains("json")) {
                try {
                    JSONObject json = new JSONObject(text);
                    for (java.util.Iterator<String> it = json.keys(); it.hasNext(); ) {
                        String key = it.next();
                        params.put(key, json.isNull(key) ? null : json.get(key).toString());
                    }
                } catch (Exception ignored) {
                    // not a JSON object: the body stays as it is for the endpoint to read
                }
            }
        }

        private void addForm(String form) {
            if (form == null || form.isEmpty()) {
                return;
            }
            for (String pair : form.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                params.put(name, value);
            }
        }

        String param(String name) {
            return params.get(name);
        }

        String header(String name) {
            return http.getRequestHeaders().getFirst(name);
        }

        void reply(int code, String type, byte[] bytes) throws IOException {
            if (type != null) {
                http.getResponseHeaders().set("Content-Type", type);
            }
            boolean noBody = bytes.length == 0 || method.equals("HEAD");
            http.sendResponseHeaders(code, noBody ? -1 : bytes.length);
            try (OutputStream out = http.getResponseBody()) {
                if (!noBody) {
                    out.write(bytes);
                }
            }
        }

        void json(int code, Object json) throws IOException {
            reply(code, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        void json(Object json) throws IOException {
            json(200, json);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    /** A static field of an app class (the class initialised as the app does), or null when the class is absent. */
    static Object appValue(String className, String fieldName) {
        try {
            Class<?> type = Class.forName(APP + className, true, StandInServer.class.getClassLoader());
            Field field = type.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException | LinkageError e) {
            System.err.println("stand-in servers: no " + className + "." + fieldName + " (" + e + ")");
            return null;
        }
    }

    // ---- TLS and names

    private static SSLContext sslContext(KeyStore keys, char[] pass) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /**
     * The chat server listens on NET.2 (127.0.0.2 by default) at the chat URI's port. Its host name is added to the JVM's hosts
     * file (the build's copy) and gets a certificate signed by the build's stand-in certificate, made here with
     * keytool, so that neither is written out in the project.
     */
    private static ChatServer startChat(URI uri, Path dir, KeyStore keys, char[] pass) throws Exception {
        String host = uri.getHost();
        boolean secure = "wss".equalsIgnoreCase(uri.getScheme());
        int port = uri.getPort() != -1 ? uri.getPort() : secure ? 443 : 80;
        String chatAddress = NET + ".2";
        addHostName(host, chatAddress);
        SSLContext context = null;
        if (secure) {
            KeyStore chatKeys = chatKeyStore(host, dir, keys, pass);
            context = sslContext(chatKeys, pass);
        }
        ChatServer server = new ChatServer(new InetSocketAddress(InetAddress.getByName(chatAddress), port), context);
        server.start();
        server.awaitStart();
        return server;
    }

    private static void addHostName(String host, String address) throws IOException {
        String file = System.getProperty("jdk.net.hosts.file");
        if (file == null) {
            throw new IllegalStateException("set -Djdk.net.hosts.file to the build's copy of stubs/hosts (see pom.xml)");
        }
        Path hosts = Paths.get(file).toAbsolutePath();
        if (hosts.endsWith(Paths.get("stubs", "hosts"))) {
            throw new IllegalStateException("-Djdk.net.hosts.file must name the build's copy of stubs/hosts, not stubs/hosts");
        }
        for (String line : Files.readAllLines(hosts)) {
            String[] words = line.replaceFirst("#.*", "").trim().split("\\s+");
            for (int i = 1; i < words.length; i++) {
                if (words[i].equalsIgnoreCase(host)) {
                    return;
                }
            }
        }
        Files.write(hosts, ("\n" + address + " " + host + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
    }

    private static KeyStore chatKeyStore(String host, Path dir, KeyStore keys, char[] pass) throws Exception {
        File file = dir.resolve("chat.p12").toFile();
        KeyStore chatKeys = KeyStore.getInstance("PKCS12");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                chatKeys.load(in, pass);
            }
            Certificate[] chain = chatKeys.getCertificateChain("chat");
            if (chain != null && chain.length == 2 && chain[1].equals(keys.getCertificate("standin"))
                    && String.valueOf(((X509Certificate) chain[0]).getSubjectAlternativeNames()).contains(host)) {
                return chatKeys;
            }
            file.delete();
        }
        String store = file.getPath();
        String password = new String(pass);
        Path request = dir.resolve("chat.csr");
        Path signed = dir.resolve("chat.cer");
        keytool("-genkeypair", "-keystore", store, "-storetype", "PKCS12", "-storepass", password, "-alias", "chat",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=chat", "-ext", "SAN=dns:" + host);
        keytool("-certreq", "-keystore", store, "-storepass", password, "-alias", "chat", "-file", request.toString());
        keytool("-gencert", "-keystore", dir.resolve("stubs.p12").toString(), "-storepass", password, "-alias", "standin",
                "-infile", request.toString(), "-outfile", signed.toString(), "-validity", "3650",
                "-ext", "SAN=dns:" + host, "-ext", "KU=digitalSignature,keyEncipherment");
        try (InputStream in = new FileInputStream(file)) {
            chatKeys.load(in, pass);
        }
        Certificate leaf;
        try (InputStream in = new FileInputStream(signed.toFile())) {
            leaf = CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        PrivateKey key = (PrivateKey) chatKeys.getKey("chat", pass);
        chatKeys.setKeyEntry("chat", key, pass, new Certificate[] {leaf, keys.getCertificate("standin")});
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            chatKeys.store(out, pass);
        }
        Files.deleteIfExists(request);
        Files.deleteIfExists(signed);
        return chatKeys;
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
        Collections.addAll(command, args);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(readAll(process.getInputStream()), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IllegalStateException("keytool " + args[0] + " failed: " + output);
        }
    }
}
