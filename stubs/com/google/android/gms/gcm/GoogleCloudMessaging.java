// Stand-in for Google Play services' GoogleCloudMessaging: delivers pushes to the app that owns a token, and hands upstream messages on.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

public class GoogleCloudMessaging {

    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    /** Receives each upstream message (its data plus "to", "message_id" and the sender's token as "from"); null drops them. */
    public static volatile Consumer<Bundle> upstream;

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /** Sends an upstream message to "senderId@gcm.googleapis.com". */
    public void send(String to, String msgId, Bundle data) throws IOException {
        if (to == null || to.isEmpty()) {
            throw new IllegalArgumentException("Missing 'to'");
        }
        Bundle message = data == null ? new Bundle() : new Bundle(data);
        message.putString("to", to);
        message.putString("message_id", msgId);
        String token = InstanceID.tokenOf(context);
        if (token != null) {
            message.putString("from", token);
        }
        // Nothing goes over the network here: the message reaches the upstream consumer on the
        // calling thread, where Play services queues it for its GCM connection.
        Consumer<Bundle> receiver = upstream;
        if (receiver != null) {
            receiver.accept(message);
        }
    }

    /**
     * Delivers a push to the app that owns the token, as GCM does: on the main looper, a RECEIVE
     * intent for the app's package with the data and "from", started on the service that handles it.
     * A token that no app instance was given is dropped.
     */
    public static void push(String token, Bundle data) {
        final Context context = InstanceID.contextOf(token);
        if (context == null) {
            return;
        }
        final Bundle extras = data == null ? new Bundle() : new Bundle(data);
        extras.putString("from", InstanceID.senderOf(token));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(ACTION_RECEIVE);
                intent.setPackage(context.getPackageName());
                intent.putExtras(extras);
                List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
                if (services == null || services.isEmpty()) {
                    return;
                }
                ServiceInfo service = services.get(0).serviceInfo;
                intent.setClassName(service.packageName, service.name);
                // The service is started directly; Play services sends the RECEIVE intent as a
                // broadcast to the app's GcmReceiver, which then starts the service.
                context.startService(intent);
            }
        });
    }
}
