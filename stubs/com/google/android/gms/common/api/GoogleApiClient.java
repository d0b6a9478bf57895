// Stand-in for Google Play services' GoogleApiClient: connects at once (callbacks on the main looper) and drops its location requests on disconnect.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    /** The stand-in's connection never fails, so it keeps no failure listeners. */
    public static class Builder {
        final Context context;
        final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        /**
         * The API is ignored here; the client connects the same way whatever it is built with.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.callbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Runnable> onDisconnect = new ArrayList<>();
    private boolean connecting;
    private boolean connected;

    GoogleApiClient(Builder builder) {
        context = builder.context;
        callbacks = new ArrayList<>(builder.callbacks);
    }

    public Context getContext() {
        return context;
    }

    public synchronized void connect() {
        if (connecting || connected) {
            return;
        }
        connecting = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (GoogleApiClient.this) {
                    if (!connecting) {
                        return;
                    }
                    connecting = false;
                    connected = true;
                }
                for (ConnectionCallbacks callback : callbacks) {
                    callback.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        List<Runnable> undo;
        synchronized (this) {
            connecting = false;
            connected = false;
            undo = new ArrayList<>(onDisconnect);
            onDisconnect.clear();
        }
        for (Runnable runnable : undo) {
            runnable.run();
        }
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    /** Registers work that undoes a request made through this client, run when it disconnects. */
    public synchronized void onDisconnect(Runnable undo) {
        onDisconnect.add(undo);
    }
}
