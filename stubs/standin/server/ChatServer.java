// Stand-in for the app's servers: the trip chat websocket (per-channel history, relay, tracking, DELETE at trip end).
package standin.server;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

/**
 * Speaks the app's chat protocol. A connection joins a channel with {"type":"GET","channel":..} and gets the
 * channel's history as {"messages":[{id,user,message,timestampRaw}]}; a chat frame {"body","user","msg_id",
 * "channel",..} is stored and sent to everyone in the channel, the sender too; {"type":"DELETE","booking_id":..}
 * ends the channel (history gone, the others told); a frame with latitude/longitude is the driver's tracking
 * position, kept and passed to the others. Anything else gets {"error":..}. The passenger's side is the static
 * calls of StandInServer.
 */
final class ChatServer extends WebSocketServer {

    private static final DateTimeFormatter TIMESTAMP =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private final Map<String, List<JSONObject>> history = new HashMap<>();
    private final Map<String, Set<WebSocket>> members = new HashMap<>();
    private final Map<String, double[]> tracking = new HashMap<>();
    private int messageIds;
    private final CountDownLatch listening = new CountDownLatch(1);
    private volatile Exception failure;

    ChatServer(InetSocketAddress address, SSLContext tls) {
        super(address);
        if (tls != null) {
            setWebSocketFactory(new DefaultSSLWebSocketServerFactory(tls));
        }
        setReuseAddr(true);
        setDaemon(true);
        setConnectionLostTimeout(0);
    }

    /** Waits until the server listens; throws what stopped it from listening. */
    void awaitStart() throws Exception {
        if (!listening.await(10, TimeUnit.SECONDS) || failure != null) {
            throw failure != null ? failure : new IllegalStateException("the chat server didn't start");
        }
    }

    synchronized void reset() {
        history.clear();
        members.clear();
        tracking.clear();
    }

    synchronized void send(String channel, String user, String text) {
        store(channel, DriverApi.obj("id", "p" + (++messageIds), "user", user, "message", text,
                "timestampRaw", TIMESTAMP.format(Instant.now())));
    }

    synchronized List<String> messages(String channel) {
        List<String> lines = new ArrayList<>();
        for (JSONObject message : history.getOrDefault(channel, new ArrayList<>())) {
            lines.add(message.optString("user") + ": " + message.optString("message"));
        }
        return lines;
    }

    synchronized double[] tracking(String channel) {
        return tracking.get(channel);
    }

    /** Ends every chat connection without a closing handshake, as a lost network does. */
    synchronized void drop() {
        for (WebSocket connection : getConnections()) {
            connection.closeConnection(1006, "connection lost");
        }
    }

    /** Ends every chat connection with a normal close, as an idle timeout or a restart does. */
    synchronized void closeAll() {
        for (WebSocket connection : getConnections()) {
            connection.close(1000, "idle");
        }
    }

    @Override
    public synchronized void onMessage(WebSocket connection, String frame) {
        try {
            JSONObject json = new JSONObject(frame);
            if ("GET".equals(json.optString("type"))) {
                String channel = json.getString("channel");
                join(channel, connection);
                JSONArray messages = new JSONArray();
                for (JSONObject message : history.getOrDefault(channel, new ArrayList<>())) {
                    messages.put(message);
                }
                connection.send(DriverApi.obj("messages", messages).toString());
            } else if ("DELETE".equals(json.optString("type"))) {
                String channel = json.getString("booking_id");
                history.remove(channel);
                tracking.remove(channel);
                Set<WebSocket> others = members.remove(channel);
                if (others != null) {
                    others.remove(connection);
                    for (WebSocket other : others) {
                        other.send(DriverApi.obj("type", "DELETE", "booking_id", channel).toString());
                    }
                }
            } else if (json.has("body")) {
                String channel = json.getString("channel");
                join(channel, connection);
                String id = json.has("msg_id") ? json.getString("msg_id") : "m" + (++messageIds);
                store(channel, DriverApi.obj("id", id, "user", json.optString("user"), "message", json.getString("body"),
                        "timestampRaw", TIMESTAMP.format(Instant.now())));
            } else if (json.has("latitude") && json.has("longitude")) {
                String channel = json.getString("channel");
                join(channel, connection);
                tracking.put(channel, new double[] {json.getDouble("latitude"), json.getDouble("longitude")});
                for (WebSocket other : members.get(channel)) {
                    if (other != connection) {
                        other.send(frame);
                    }
                }
            } else {
                connection.send(DriverApi.obj("error", "unknown frame").toString());
            }
        } catch (Exception e) {
            connection.send(DriverApi.obj("error", String.valueOf(e.getMessage())).toString());
        }
    }

    /** Keeps the message in the channel's history and sends it to the channel's members. */
    private void store(String channel, JSONObject message) {
        history.computeIfAbsent(channel, c -> new ArrayList<>()).add(message);
        String frame = DriverApi.obj("messages", new JSONArray().put(message)).toString();
        for (WebSocket member : members.getOrDefault(channel, new LinkedHashSet<>())) {
            if (member.isOpen()) {
                member.send(frame);
            }
        }
    }

    private void join(String channel, WebSocket connection) {
        members.computeIfAbsent(channel, c -> new LinkedHashSet<>()).add(connection);
    }

    @Override
    public synchronized void onClose(WebSocket connection, int code, String reason, boolean remote) {
        for (Set<WebSocket> channel : members.values()) {
            channel.remove(connection);
        }
    }

    @Override
    public void onOpen(WebSocket connection, ClientHandshake handshake) {
    }

    @Override
    public void onError(WebSocket connection, Exception e) {
        if (connection == null) {
            // the server itself failed, e.g. its address is taken
            failure = e;
            listening.countDown();
        } else {
            System.err.println("stand-in chat: " + e);
        }
    }

    @Override
    public void onStart() {
        listening.countDown();
    }
}
