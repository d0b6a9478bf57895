/*
 * A ResultReceiver that forwards each result, on the handler given at construction, to a listener
 * set later.
 */
package com.solvovo.tappsista.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Result receivers from services.
 */
public class ServerResultReceiver extends ResultReceiver {

    private ResultListener listener;

    public ServerResultReceiver(Handler handler) {
        super(handler);
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Results that arrive before a listener is set, or after it is set to null, are dropped.
        if (listener != null) {
            listener.onResult(resultCode, resultData);
        }
    }

    public interface ResultListener{
        void onResult(int resultCode, Bundle resultData);
    }
}
