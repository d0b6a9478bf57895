// Stand-in for a websocket client library (obfuscated com.c.a.c): opens a real websocket through OkHttp and reports to its listener.
package com.c.a;

import org.apache.http.message.BasicNameValuePair;

import java.net.URI;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

public class c {

    /** Listener: a() = connected, a(String) / a(byte[]) = message, a(int, String) = disconnected, a(Exception) = error. */
    public interface a_2 {
        void a();

        void a(String message);

        void a(byte[] data);

        void a(int code, String reason);

        void a(Exception error);
    }

    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final URI uri;
    private final a_2 listener;
    private final List<BasicNameValuePair> extraHeaders;
    private volatile WebSocket socket;
    private volatile boolean connected;

    public c(URI uri, a_2 listener, List<BasicNameValuePair> extraHeaders) {
        this.uri = uri;
        this.listener = listener;
        this.extraHeaders = extraHeaders;
    }

    /** connect: opens the socket in the background; the listener hears how it goes. */
    public void b() {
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
                listener.a();
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                listener.a(text);
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                listener.a(bytes.toByteArray());
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                connected = false;
                webSocket.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                connected = false;
                listener.a(code, reason);
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                connected = false;
                listener.a(t instanceof Exception ? (Exception) t : new Exception(t));
            }
        });
    }

    /** disconnect. */
    public void c() {
        WebSocket current = socket;
        connected = false;
        if (current != null) {
            current.close(1000, null);
        }
    }

    /** isConnected. */
    public boolean d() {
        return connected;
    }

    /** send: a text frame. */
    public void a(String text) {
        WebSocket current = socket;
        if (current != null) {
            current.send(text);
        }
    }
}
