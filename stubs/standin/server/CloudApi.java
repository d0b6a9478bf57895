// Stand-in for the app's servers: S3 and Cognito (as the AWS SDK calls them), Distance Matrix and Street View.
package standin.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Cognito hands out identities and short-lived credentials for any identity pool of its region; S3 stores the
 * objects PUT into the country's two buckets by holders of those credentials. Distance Matrix estimates road
 * distance (straight line times a road factor) and time (at an average city speed) between coordinates.
 * Street View answers a plain grey image of the asked size.
 */
final class CloudApi {

    static final String PHOTOS_BUCKET = "driver-photos";
    static final String DOCUMENTS_BUCKET = "driver-documents";
    private static final String REGION = "us-east-1";
    private static final double ROAD_FACTOR = 1.3;
    private static final double CITY_SPEED_KMH = 25;

    private static final Set<String> identities = new HashSet<>();
    private static final Set<String> accessKeys = new HashSet<>();
    private static final Map<String, byte[]> objects = new LinkedHashMap<>();
    private static final SecureRandom random = new SecureRandom();

    private CloudApi() {
    }

    static synchronized void reset() {
        identities.clear();
        accessKeys.clear();
        objects.clear();
    }

    static synchronized List<String> uploads() {
        return new ArrayList<>(objects.keySet());
    }

    static synchronized byte[] upload(String bucket, String key) {
        return objects.get(bucket + "/" + key);
    }

    static void handle(String endpoint, StandInServer.Call call) throws Exception {
        switch (endpoint) {
            case "cognito":
                cognito(call);
                break;
            case "s3":
                s3(call);
                break;
            case "distancematrix":
                call.json(distanceMatrix(call.param("origins"), call.param("destinations")));
                break;
            default:
                streetView(call);
                break;
        }
    }

    // ---- Cognito identity: GetId and GetCredentialsForIdentity (JSON 1.1, the operation in X-Amz-Target)

    private static synchronized void cognito(StandInServer.Call call) throws Exception {
        String target = String.valueOf(call.header("X-Amz-Target"));
        String operation = target.substring(target.indexOf('.') + 1);
        JSONObject request = new JSONObject(new String(call.body, StandardCharsets.UTF_8));
        if (operation.equals("GetId")) {
            String pool = request.optString("IdentityPoolId");
            // Any pool id in the region with a non-empty rest is accepted and none is looked up,
            // unlike Cognito, which answers ResourceNotFoundException for a pool that doesn't
            // exist.
            if (!pool.startsWith(REGION + ":") || pool.length() == REGION.length() + 1) {
                cognitoError(call, "ResourceNotFoundException", "IdentityPool '" + pool + "' not found.");
                return;
            }
            String identity = REGION + ":" + UUID.randomUUID();
            identities.add(identity);
            cognitoReply(call, 200, DriverApi.obj("IdentityId", identity));
        } else if (operation.equals("GetCredentialsForIdentity")) {
            String identity = request.optString("IdentityId");
            if (!identities.contains(identity)) {
                cognitoError(call, "ResourceNotFoundException", "Identity '" + identity + "' not found.");
                return;
            }
            String accessKey = "ASIA" + randomText("ABCDEFGHIJKLMNOPQRSTUVWXYZ234567", 16);
            accessKeys.add(accessKey);
            JSONObject credentials = DriverApi.obj("AccessKeyId", accessKey,
                    "SecretKey", randomText("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/", 40),
                    "SessionToken", randomText("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789", 120),
                    "Expiration", Instant.now().getEpochSecond() + 3600);
            cognitoReply(call, 200, DriverApi.obj("IdentityId", identity, "Credentials", credentials));
        } else {
            cognitoError(call, "UnknownOperationException", operation);
        }
    }

    private static void cognitoError(StandInServer.Call call, String type, String message) throws Exception {
        cognitoReply(call, 400, DriverApi.obj("__type", type, "message", message));
    }

    private static void cognitoReply(StandInServer.Call call, int code, JSONObject json) throws Exception {
        call.http.getResponseHeaders().set("x-amzn-RequestId", UUID.randomUUID().toString());
        call.reply(code, "application/x-amz-json-1.1", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- S3: PUT and GET of objects, virtual-hosted ("bucket.s3.amazonaws.com/key") or path style

    private static synchronized void s3(StandInServer.Call call) throws Exception {
        String bucket;
        String key;
        if (call.host.startsWith("s3.") || call.host.startsWith("s3-")) {
            int slash = call.path.indexOf('/', 1);
            bucket = slash < 0 ? call.path.substring(1) : call.path.substring(1, slash);
            key = slash < 0 ? "" : call.path.substring(slash + 1);
        } else {
            bucket = call.host.substring(0, call.host.indexOf(".s3"));
            key = call.path.substring(1);
        }
        // Signature V4 ("AWS4-HMAC-SHA256 Credential=KEY/date/...") or V2 ("AWS KEY:signature"); the signature isn't checked.
        String authorization = String.valueOf(call.header("Authorization"));
        int credential = authorization.indexOf("Credential=");
        String accessKey = credential >= 0 ? authorization.substring(credential + 11).split("/")[0]
                : authorization.startsWith("AWS ") ? authorization.substring(4).split(":")[0] : "";
        // Only the access key id is matched; the session token and the expiry are never checked,
        // so keys stay valid until reset, whereas S3 rejects expired session credentials.
        if (!accessKeys.contains(accessKey)) {
            s3Error(call, 403, "InvalidAccessKeyId", "The AWS Access Key Id you provided does not exist in our records.");
        } else if (!bucket.equals(PHOTOS_BUCKET) && !bucket.equals(DOCUMENTS_BUCKET)) {
            s3Error(call, 404, "NoSuchBucket", "The specified bucket does not exist");
        } else if (key.isEmpty() && call.method.equals("HEAD")) {
            // HeadBucket: the SDK asks where the bucket lives before its first call.
            call.http.getResponseHeaders().set("x-amz-bucket-region", REGION);
            call.reply(200, null, new byte[0]);
        } else if (key.isEmpty() || call.http.getRequestURI().getRawQuery() != null && call.method.equals("POST")) {
            s3Error(call, 501, "NotImplemented", "Only single PUT and GET of objects are served");
        } else if (call.method.equals("PUT")) {
            byte[] data = call.body;
            String contentSha = String.valueOf(call.header("x-amz-content-sha256"));
            if (contentSha.startsWith("STREAMING-") || String.valueOf(call.header("Content-Encoding")).contains("aws-chunked")) {
                // Chunk signatures are skipped and only the sizes read, while S3 verifies each
                // chunk's signature.
                data = unchunk(data);
            }
            objects.remove(bucket + "/" + key);
            objects.put(bucket + "/" + key, data);
            call.http.getResponseHeaders().set("ETag", "\"" + md5(data) + "\"");
            call.reply(200, null, new byte[0]);
        } else if (call.method.equals("GET") && objects.containsKey(bucket + "/" + key)) {
            byte[] data = objects.get(bucket + "/" + key);
            call.http.getResponseHeaders().set("ETag", "\"" + md5(data) + "\"");
            // Always typed application/octet-stream and Range is ignored, whereas S3 returns the
            // Content-Type given at PUT and serves ranges.
            call.reply(200, "application/octet-stream", data);
        } else if (call.method.equals("GET")) {
            s3Error(call, 404, "NoSuchKey", "The specified key does not exist.");
        } else {
            // HEAD and DELETE on an object end here with 405, whereas S3 serves HeadObject and
            // DeleteObject.
            s3Error(call, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
        }
    }

    /** The payload of an aws-chunked body: "size-in-hex;chunk-signature=...\r\n" + bytes + "\r\n", ending at size 0. */
    private static byte[] unchunk(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < body.length) {
            int end = pos;
            while (end + 1 < body.length && !(body[end] == '\r' && body[end + 1] == '\n')) {
                end++;
            }
            String header = new String(body, pos, end - pos, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            pos = end + 2;
            if (size == 0) {
                break;
            }
            out.write(body, pos, size);
            pos += size + 2;
        }
        return out.toByteArray();
    }

    private static void s3Error(StandInServer.Call call, int code, String error, String message) throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + error + "</Code><Message>" + message
                + "</Message><RequestId>" + randomText("0123456789ABCDEF", 16) + "</RequestId></Error>";
        call.reply(code, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    // ---- Google Maps

    /** rows[origin].elements[destination] with distance and duration, each as a value and an English text. */
    private static JSONObject distanceMatrix(String origins, String destinations) throws Exception {
        // No API key is asked for, unlike Distance Matrix, which answers REQUEST_DENIED without
        // one.
        if (origins == null || destinations == null || origins.isEmpty() || destinations.isEmpty()) {
            return DriverApi.obj("status", "INVALID_REQUEST", "rows", new JSONArray());
        }
        String[] from = origins.split("\\|");
        String[] to = destinations.split("\\|");
        JSONArray rows = new JSONArray();
        for (String origin : from) {
            JSONArray elements = new JSONArray();
            for (String destination : to) {
                double[] a = point(origin);
                double[] b = point(destination);
                if (a == null || b == null) {
                    elements.put(DriverApi.obj("status", "NOT_FOUND"));
                    continue;
                }
                double km = DriverApi.kilometres(a[0], a[1], b[0], b[1]) * ROAD_FACTOR;
                int metres = (int) Math.round(km * 1000);
                int seconds = (int) Math.round(km / CITY_SPEED_KMH * 3600);
                long minutes = Math.max(1, Math.round(seconds / 60.0));
                String distanceText = metres < 1000 ? metres + " m" : String.format(Locale.US, "%.1f km", km);
                elements.put(DriverApi.obj("status", "OK",
                        "distance", DriverApi.obj("value", metres, "text", distanceText),
                        "duration", DriverApi.obj("value", seconds, "text", minutes + (minutes == 1 ? " min" : " mins"))));
            }
            rows.put(DriverApi.obj("elements", elements));
        }
        // The address lists echo the query text, whereas the service returns formatted addresses.
        return DriverApi.obj("status", "OK", "origin_addresses", new JSONArray(from),
                "destination_addresses", new JSONArray(to), "rows", rows);
    }

    private static double[] point(String text) {
        String[] parts = text.split(",");
        try {
            // Only "lat,lng" text is read, so an address gives NOT_FOUND here, whereas Distance
            // Matrix geocodes addresses.
            return parts.length == 2 ? new double[] {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static void streetView(StandInServer.Call call) throws Exception {
        if (call.param("location") == null) {
            call.reply(400, "text/plain", "location is required".getBytes(StandardCharsets.UTF_8));
            return;
        }
        int width = 400;
        int height = 400;
        String size = call.param("size");
        // Heading, pitch, fov and key are ignored here, though Street View uses them.
        if (size != null && size.matches("\\d+x\\d+")) {
            width = Math.min(640, Math.max(1, Integer.parseInt(size.substring(0, size.indexOf('x')))));
            height = Math.min(640, Math.max(1, Integer.parseInt(size.substring(size.indexOf('x') + 1))));
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, 0x9E9E9E);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        call.reply(200, "image/png", png.toByteArray());
    }

    // ---- helpers

    private static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String randomText(String alphabet, int length) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return text.toString();
    }
}
