// Stand-in for codebutler's android-websockets WebSocketClient (not served by Maven Central): opens a real websocket through OkHttp and reports to its listener.
package com.codebutler.android_websockets;

import org.apache.http.message.BasicNameValuePair;

import java.net.URI;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

public class WebSocketClient {

    public interface Listener {
        void onConnect();

        void onMessage(String message);

        void onMessage(byte[] data);

        void onDisconnect(int code, String reason);

        void onError(Exception error);
    }

    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final URI uri;
    private final Listener listener;
    private final List<BasicNameValuePair> extraHeaders;
    private volatile WebSocket socket;
    private volatile boolean connected;

    public WebSocketClient(URI uri, Listener listener, List<BasicNameValuePair> extraHeaders) {
        this.uri = uri;
        this.listener = listener;
        this.extraHeaders = extraHeaders;
    }

    /** Opens the socket in the background; the listener hears how it goes. */
    public void connect() {
        Request.Builder request = new Request.Builder().url(uri.toString());
        if (extraHeaders != null) {
            for (BasicNameValuePair header : extraHeaders) {
                request.addHeader(header.getName(), header.getValue());
            }
        }
        socket = CLIENT.newWebSocket(request.build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                connected = true;
                listener.onConnect();
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                listener.onMessage(text);
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                listener.onMessage(bytes.toByteArray());
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                connected = false;
                webSocket.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                connected = false;
                listener.onDisconnect(code, reason);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                connected = false;
                listener.onError(t instanceof Exception ? (Exception) t : new Exception(t));
            }
        });
    }

    public void disconnect() {
        WebSocket current = socket;
        connected = false;
        if (current != null) {
            current.close(1000, null);
        }
    }

    public boolean isConnected() {
        return connected;
    }

    /** Sends a text frame. */
    public void send(String text) {
        WebSocket current = socket;
        if (current != null) {
            current.send(text);
        }
    }
}
