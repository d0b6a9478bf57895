/*
 * Redirects a ResultReceiver's send so that its result reaches onReceiveResult through the Handler
 * the receiver was built with, posting the delivery rather than calling it when there is one.
 */
package com.solvovo.tappsista.host;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResultReceiver;
import org.robolectric.util.ReflectionHelpers;

/**
 * Delivers a ResultReceiver's result on the receiver's Handler, as Android does; Robolectric's own shadow calls
 * onReceiveResult on the sender's thread. Registered for every run in robolectric.properties.
 */
@Implements(ResultReceiver.class)
public class HandlerResultReceiver extends ShadowResultReceiver {
    @RealObject private ResultReceiver realReceiver;

    @Override
    protected void send(int resultCode, Bundle resultData) {
        // The receiver keeps its Handler in the private field mHandler, which is read here by
        // reflection.
        Handler handler = ReflectionHelpers.getField(realReceiver, "mHandler");
        Runnable deliver = () -> super.send(resultCode, resultData);
        // With no Handler, the result is delivered at once on the sending thread.
        if (handler == null) {
            deliver.run();
        } else {
            handler.post(deliver);
        }
    }
}
