/*
 * Builds the JSON text frames the chat client sends: a tracking request, a chat message, a delete
 * request and a location update. The first three fill fixed templates with JSON-quoted values,
 * while the location update is assembled with `JSONObject` and stamped with the current time in
 * milliseconds.
 */
package com.solvovo.tappsista.chat;

import android.text.TextUtils;

import java.util.Date;

import org.json.JSONObject;

public class MessagePayloads {

    private static final String VALUE_TRUE = "TRUE";
    public static final String KEY_DRIVER_KEY = "driver_key";
    public static final String KEY_CHANNEL = "channel";
    public static final String KEY_LATITUDE = "latitude";
    public static final String KEY_LONGITUDE = "longitude";
    public static final String KEY_TIMESTAMP = "timestamp";

    public static String buildTrackingRequest(String channel, String userName, String userId) {
        // Returns null only when all three values are empty. `ChatClient` passes its driver key as
        // the third argument, so that key fills `userid`.
        if (TextUtils.isEmpty(channel) && TextUtils.isEmpty(userName) && TextUtils.isEmpty(userId)) {
            return null;
        }

        // `tracking_map` is always the quoted string TRUE, not a JSON boolean.
        String format = "{ \"type\":\"GET\",\"channel\":%s,\"user\":%s,\"tracking_map\":%s,\"userid\":%s}";
        return String.format(format, quote(channel), quote(userName), quote(VALUE_TRUE), quote(userId));
    }

    public static String buildChatMessage(String message, String userId, String userName, String driver, String msgId, String channel) {
        // Returns null only when every argument is empty; otherwise empty fields still appear in
        // the frame.
        if (TextUtils.isEmpty(message) && TextUtils.isEmpty(userId) && TextUtils.isEmpty(userName) &&
                TextUtils.isEmpty(driver) && TextUtils.isEmpty(msgId) && TextUtils.isEmpty(channel)) {
            return null;
        }

        String format = "{\"body\":%s,\"userid\":%s,\"user\":%s,\"driver\":%s,\"msg_id\":%s,\"channel\":%s}";
        return String.format(format, quote(message), quote(userId), quote(userName), quote(driver), quote(msgId), quote(channel));
    }

    public static String buildDeleteRequest(String type, String channel, String driver) {
        if (TextUtils.isEmpty(type) && TextUtils.isEmpty(channel) && TextUtils.isEmpty(driver)) {
            return null;
        }

        // The channel fills `booking_id` and the driver value fills `userid`.
        String format = "{\"type\":%s,\"booking_id\":%s,\"userid\":%s}";
        return String.format(format, quote(type), quote(channel), quote(driver));
    }

    private static String quote(String value) {
        // `String.valueOf` turns null into the text null, so a null field becomes the JSON string
        // "null" rather than JSON null. Quoting escapes quotes and control characters, so the
        // template stays valid JSON.
        return JSONObject.quote(String.valueOf(value));
    }

    public static String buildLocationJson(String driverKey, String channel, double latitude, double longitude) {
        // Stays empty if a put fails, as with a NaN or infinite coordinate, which `JSONObject`
        // rejects.
        String json = "";
        JSONObject object = new JSONObject();
        try {
            object.put(KEY_DRIVER_KEY, driverKey);
            object.put(KEY_CHANNEL, channel);
            object.put(KEY_LATITUDE, latitude);
            object.put(KEY_LONGITUDE, longitude);
            object.put(KEY_TIMESTAMP, now());
            json = object.toString();
        } catch (Exception ignore) {

        }
        return json;
    }

    /**
     * Wall-clock milliseconds since the epoch.
     */
    public static long now() {
        return new Date().getTime();
    }
}
