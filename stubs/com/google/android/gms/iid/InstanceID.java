// Stand-in for Google Play services' InstanceID: makes this app instance's GCM tokens and remembers the Context each came from.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class InstanceID {

    /**
     * These maps live only in memory, so tokens are gone when the process ends; Play services
     * keeps an instance's tokens across restarts.
     */
    private static final Map<Context, InstanceID> instances = new HashMap<>();
    private static final Map<String, InstanceID> owners = new HashMap<>();
    private static final Map<String, String> senders = new HashMap<>();

    private final Context context;
    private final String id = UUID.randomUUID().toString().replace("-", "");
    private final Map<String, String> tokens = new LinkedHashMap<>();

    private InstanceID(Context context) {
        this.context = context;
    }

    /** One instance per app instance (its application context). */
    public static InstanceID getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (InstanceID.class) {
            InstanceID instanceID = instances.get(app);
            if (instanceID == null) {
                instanceID = new InstanceID(app);
                instances.put(app, instanceID);
            }
            return instanceID;
        }
    }

    /** The token for this app instance and sender; the same one on every call. */
    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty() || scope == null || scope.isEmpty()) {
            throw new IOException("INVALID_PARAMETERS");
        }
        synchronized (InstanceID.class) {
            String key = authorizedEntity + "/" + scope;
            String token = tokens.get(key);
            if (token == null) {
                // The token is made locally and at once; Play services fetches it from the
                // servers, blocking, and can fail with an IOException.
                token = id + ":" + UUID.randomUUID().toString().replace("-", "");
                tokens.put(key, token);
                owners.put(token, this);
                senders.put(token, authorizedEntity);
            }
            return token;
        }
    }

    /** The Context of the app instance that was given the token, or null for an unknown token. */
    public static Context contextOf(String token) {
        synchronized (InstanceID.class) {
            InstanceID owner = token == null ? null : owners.get(token);
            return owner == null ? null : owner.context;
        }
    }

    /** The sender the token was made for (a push from it carries this as "from"). */
    public static String senderOf(String token) {
        synchronized (InstanceID.class) {
            return token == null ? null : senders.get(token);
        }
    }

    /** The latest token made for the app instance of this Context, or null. */
    public static String tokenOf(Context context) {
        InstanceID instanceID = getInstance(context);
        synchronized (InstanceID.class) {
            String last = null;
            for (String token : instanceID.tokens.values()) {
                last = token;
            }
            return last;
        }
    }
}
