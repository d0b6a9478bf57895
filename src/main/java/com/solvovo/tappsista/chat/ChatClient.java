/*
 * Keeps one WebSocket open to the chat server for the current booking and routes its traffic to
 * whichever of two screens is attached. When the socket opens, the client clears the shown chat,
 * hides the no-connection banner and, after a short delay, sends a tracking request. Each incoming
 * JSON frame is either a control frame (a delete or an error) or a message list, which is parsed
 * for the chat screen or the trip screen according to `mode`. The `stopped` flag is shared by
 * every path: `disconnect()` and a delivered delete request set it, `connect()` clears it, and the
 * listener reconnects after an error or close only while it is false. Outgoing chat text, location
 * fixes and delete requests are built by `MessagePayloads`.
 */
package com.solvovo.tappsista.chat;

import android.content.Context;
import android.location.Location;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;

import appinventor.ai_juansalcedo4.Tappsista.R;

import com.codebutler.android_websockets.WebSocketClient;
import com.google.android.gms.maps.model.LatLng;
import com.solvovo.tappsista.activities.CarreraActivity;
import com.solvovo.tappsista.activities.ChatActivity;
import com.solvovo.tappsista.activities.MainActivity;
import com.solvovo.tappsista.models.booking.LocationEntry;
import com.solvovo.tappsista.models.contentProviders.AppPreferences;
import com.solvovo.tappsista.services.LocationService;
import com.solvovo.tappsista.utils.AppUtils;
import com.solvovo.tappsista.utils.NetworkUtils;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ChatClient {

    public static final String KEY_TYPE = "type";
    public static final String KEY_ERROR = "error";
    public static final String KEY_MESSAGES = "messages";
    public static final String KEY_ID = "id";
    public static final String KEY_USER = "user";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_TIMESTAMP_RAW = "timestampRaw";
    /**
     * Wait of 30 s before reconnecting after an error or close; the listener thread sleeps for the
     * whole of it.
     */
    public static final int RECONNECT_DELAY_MS = 30000;
    public static final int MODE_CARRERA = 1;
    public static final int MODE_CHAT = 2;
    private static final String TIME_FORMAT = "h:mm a";
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final String TIME_ZONE_ID = "GMT";
    /**
     * Delay of 0.9 s between the socket opening and the tracking request.
     */
    private static final long SEND_DELAY_MS = 900;
    private static final String TYPE_DELETE = "DELETE";
    private static final String CHAT_SERVER_URI = new String(new char[]{'w', 's', 's', ':', '/', '/', 'c', 'h', 'a', 't', '.', 'e', 'x', 'a', 'm', 'p', 'l', 'e'});
    /**
     * Sent as request headers on every new socket that `connect()` creates.
     */
    static List<BasicNameValuePair> HEADERS = Arrays.asList(new BasicNameValuePair("Cookie", "session=abcd"));
    private CarreraActivity carreraActivity;
    private ChatActivity chatActivity;
    private String channel;
    private String driverKey;
    private String userName;
    private String userId;
    /**
     * Entries held for the trip screen and checked by `hasMessage()`; `connect()` can swap it for
     * a new list.
     */
    private List<LocationEntry> messages;
    private WebSocketClient socket;
    /**
     * While true, reconnects are skipped, notifications are suppressed and any incoming frame
     * closes the socket.
     */
    private boolean stopped;
    /**
     * Only grows, and is added to the uptime clock so two sends within the same millisecond still
     * get different ids.
     */
    private long messageCounter;
    /**
     * Zero until `setMode()` runs, and `dispatchMessage()` drops message lists while it is zero.
     */
    private int mode;
    private WebSocketClient.Listener socketListener = new WebSocketClient.Listener() {

        // handle open connection
        @Override
        public void onConnect() {
            // Runs in order: clear the shown chat, queue the delayed tracking request, hide the
            // no-connection banner.
            resetMessages();
            scheduleLocationSend();
            updateChatState(View.GONE);

        }

        // handle received incoming messages
        @Override
        public void onMessage(final String message) {
            handleMessage(message);
        }


        // Binary frames are ignored.
        @Override
        public void onMessage(final byte[] data) {

        }

        // handle closing connection
        @Override
        public void onDisconnect(int code, String reason) {
            // Shows the banner only if the socket reports itself closed.
            onConnectionLost();
            try {
                // As after an error, a close that `disconnect()` or `sendDeleteRequest()` did not
                // ask for opens a new socket after the wait.
                Thread.sleep(RECONNECT_DELAY_MS);
            } catch (Exception e) {
            }
            // Checked after the sleep, so a `disconnect()` made during the wait still prevents the
            // reconnect.
            if (!stopped) {
                connect();
            }
        }

        @Override
        public void onError(Exception ex) {
            // Blocks the thread that delivered the error for the full delay before the reconnect
            // check.
            onConnectionLost();
            try {
                Thread.sleep(RECONNECT_DELAY_MS);
            } catch (Exception e) {
            }
            if (!stopped) {
                connect();
            }

        }
    };

    /**
     * Reads identity and booking from preferences, then opens the socket at once. Frames can
     * therefore arrive before `setMode()` or the screen setters run, and until those run such
     * frames are dropped or not shown.
     */
    public ChatClient(Context context) {
        AppPreferences prefs = new AppPreferences(context);
        userId = prefs.getId();
        // The channel is the cached booking id, a different value from `prefs.getDriverKey()` on
        // the next lines.
        channel = prefs.getCache().getBookingId();
        userName = prefs.getDriverName(userId);
        driverKey = prefs.getDriverKey();
        messages = new ArrayList<LocationEntry>();
        connect();

    }

    public List<LocationEntry> getMessages() {
        return messages;
    }

    private void onConnectionLost() {
        if (!isConnected()) {
            updateChatState(View.VISIBLE);
        }
    }

    private void resetMessages() {
        // The list is cleared inside the same UI-thread task as the view, so both change together.
        if (messages != null && chatActivity != null) {
            chatActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    messages.clear();
                    chatActivity.clearMessages();
                    chatActivity.refreshChat();
                }
            });
        }
    }

    private void updateChatState(final int state) {
        // Acts only while the chat screen is marked active; the banner state is not stored
        // anywhere else.
        if (chatActivity != null && ChatActivity.isActive) {
            chatActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    chatActivity.setNoConnectionVisibility(state);
                }
            });
        }
    }

    public ChatActivity getChatActivity() {
        return chatActivity;
    }

    public void setChatActivity(ChatActivity chatActivity) {
        this.chatActivity = chatActivity;
    }

    public void setCarreraActivity(CarreraActivity carreraActivity) {
        this.carreraActivity = carreraActivity;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void connect() {
        // Clearing the flag first lets a stopped client be revived from here, including by the
        // listener's later reconnects.
        stopped = false;
        if (!isConnected()) {
            try {
                socket = new WebSocketClient(URI.create(CHAT_SERVER_URI), socketListener, HEADERS);
                socket.connect();
            } catch (Exception ignore) {
            }
            // The list is kept only if it exists and `hasRestoredChatText()` returns true.
            // Otherwise a new list is created, and any reference taken earlier from
            // `getMessages()` goes stale.
            if (messages == null || !ChatActivity.hasRestoredChatText()) {
                messages = new ArrayList<LocationEntry>();
            }
        } else {
            // When the socket is already open, only the banner is hidden and no new socket is
            // made.
            updateChatState(View.GONE);
        }
    }

    /**
     * Decision order: a stopped client closes the socket on any frame; a frame with a type closes
     * it only for DELETE and is otherwise ignored; a frame with an error shows the not-sent
     * dialog; anything else is treated as a message list. Parse errors are swallowed, so malformed
     * text is dropped.
     */
    protected void handleMessage(final String message) {
        try {
            if (stopped) {
                disconnect();
            } else {
                JSONObject json = new JSONObject(message);
                if (json.has(KEY_TYPE)) {
                    if (json.getString(KEY_TYPE).equals(TYPE_DELETE)) {
                        disconnect();
                    }
                } else {
                    if (json.has(KEY_ERROR)) {
                        showSendError();
                    } else {
                        dispatchMessage(message);
                    }
                }
            }
        } catch (Exception ignore) {
        }
    }

    private void dispatchMessage(String message) {
        switch (mode) {
            case MODE_CARRERA:
                parseCarreraMessages(message);
                break;
            case MODE_CHAT:
                parseChatMessages(message);
                break;
            default:
                break;
        }
    }

    private void showSendError() {
        // The trip screen is used when it is visible, and the chat screen only otherwise; with
        // neither on screen no dialog appears.
        if (carreraActivity != null && CarreraActivity.activityVisible) {
            carreraActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppUtils.showAlertDialog(carreraActivity, carreraActivity.getString(R.string.chat_message_not_sent));
                }
            });
        } else {
            if (chatActivity != null && ChatActivity.isActive) {
                chatActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.showAlertDialog(chatActivity, chatActivity.getString(R.string.chat_message_not_sent));
                    }
                });
            }
        }
    }

    protected void scheduleLocationSend() {
        // Each open creates a new single-thread executor for one delayed send, which ends its
        // thread once the send has run.
        ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
        executor.schedule(new Runnable() {
            public void run() {
                // The connection is checked again when the task fires; if the socket closed in the
                // meantime, the request is not sent and not retried.
                if (socket != null && socket.isConnected()) {
                    socket.send(MessagePayloads.buildTrackingRequest(channel, userName, driverKey));
                }
            }
        }, SEND_DELAY_MS, TimeUnit.MILLISECONDS);
        // The delayed task that is already queued still runs after shutdown, under the executor's
        // default policy.
        executor.shutdown();
    }

    protected void parseChatMessages(String data) {
        try {
            JSONObject json = new JSONObject(data);
            if (json.has(KEY_MESSAGES)) {
                JSONArray jsonMessages = json.getJSONArray(KEY_MESSAGES);
                for (int i = 0; i < jsonMessages.length(); i++) {
                    JSONObject jsonMessage = (JSONObject) jsonMessages.get(i);
                    String id = jsonMessage.getString(KEY_ID);
                    // Ids already in the list are skipped, so a repeated list adds only the new
                    // entries.
                    if (!hasMessage(id)) {
                        String user = jsonMessage.getString(KEY_USER);
                        String message = jsonMessage.getString(KEY_MESSAGE);
                        String timestampRaw = jsonMessage.getString(KEY_TIMESTAMP_RAW);
                        // The sender is decided by comparing display names, ignoring case, not
                        // ids.
                        boolean isSender = user.equalsIgnoreCase(userName);
                        LocationEntry chatMessage = new LocationEntry(id, message, isSender, formatTime(timestampRaw));
                        addMessage(chatMessage);
                        // A notification appears only when neither screen is showing and the
                        // client is not stopped.
                        if (shouldShowNotification() && chatActivity != null) {
                            AppUtils.showNotification(chatActivity, message, ChatActivity.class);
                        }
                    }
                }
            }
        } catch (Exception ignore) {

        }
    }

    /**
     * Linear scan that compares the id with each entry's title, which is where both parse methods
     * put the message id.
     */
    private boolean hasMessage(String id) {
        boolean hasMessage = false;
        for (LocationEntry message : messages) {
            if (message.getTitle().equals(id)) {
                hasMessage = true;
                break;
            }
        }
        return hasMessage;
    }

    protected void parseCarreraMessages(String data) {
        int lastIndex;
        int jsonMessagesLength;
        try {
            JSONObject json = new JSONObject(data);
            if (json.has(KEY_MESSAGES)) {
                JSONArray jsonMessages = json.getJSONArray(KEY_MESSAGES);
                jsonMessagesLength = jsonMessages.length() - 1;
                // Index of the array's last element: 3 entries give 2. An empty array gives 0, but
                // then the loop does not run.
                lastIndex = jsonMessagesLength == -1 ? 0 : jsonMessagesLength;
                for (int i = 0; i < jsonMessages.length(); i++) {
                    JSONObject jsonMessage = (JSONObject) jsonMessages.get(i);
                    final String messageid = jsonMessage.getString(KEY_ID);
                    if (!hasMessage(messageid)) {
                        String user = jsonMessage.getString(KEY_USER);
                        final String message = jsonMessage.getString(KEY_MESSAGE);
                        final String messageTimestampRaw = jsonMessage.getString(KEY_TIMESTAMP_RAW);
                        final boolean isSender = user.equalsIgnoreCase(userName);
                        if (carreraActivity != null) {
                            // Entries reach the list only through this UI-thread task, and only
                            // while a trip screen is attached.
                            carreraActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (messages != null) {
                                            messages.add(new LocationEntry(messageid, message, isSender, formatTime(messageTimestampRaw)));
                                        }
                                    } catch (Exception ignore) {

                                    }
                                }
                            });

                        }

                        // Only the final element of the frame, when it is new and from someone
                        // else, is shown on the trip screen; in a 3-entry frame only index 2 can
                        // trigger this. Speech and a notification also need both screens hidden.
                        if (!isSender && i == lastIndex && carreraActivity != null) {
                            if (shouldShowNotification()) {
                                MainActivity.speakText(carreraActivity, message);
                                AppUtils.showNotification(carreraActivity, message, ChatActivity.class);
                            }
                            carreraActivity.showChatMessage(message);
                        }
                    }
                }
            }
        } catch (Exception ignore) {

        }
    }

    /**
     * Forwarded to the chat screen only; this method does not touch the `messages` list itself.
     */
    protected void addMessage(LocationEntry chatMessage) {
        if (chatActivity != null) {
            chatActivity.addMessage(chatMessage);
        }
    }

    public void sendMessage(String message) {
        ChatActivity activity = null;
        if (chatActivity != null) {
            activity = chatActivity;
        }
        if (activity != null) {
            if (!NetworkUtils.isNetworkAvailable(activity)) {
                AppUtils.showAlertDialog(activity, activity.getString(R.string.chat_message_not_sent));
            } else {
                boolean success = false;
                try {
                    // Empty text sends nothing but still counts as success, so no dialog appears.
                    if (!TextUtils.isEmpty(message)) {
                        // Uptime in ms plus the counter: uptime 5000 with the counter going to 1
                        // gives id 5001.
                        long msgId = SystemClock.elapsedRealtime() + (++messageCounter);
                        String chatMessage = MessagePayloads.buildChatMessage(message, userId, userName, driverKey, String.valueOf(msgId), channel);
                        // Throwing here sends a closed socket down the catch path to the not-sent
                        // dialog below.
                        if (!isConnected()) {
                            throw new IllegalStateException("no chat connection");
                        }
                        socket.send(chatMessage);
                        if (chatActivity != null) {
                            chatActivity.clearInput();
                        }
                    }
                    // The dialog appears when the message could not be handed to the socket; the
                    // input then keeps the text.
                    success = true;
                } catch (Exception ignore) {

                }
                if (!success) {
                    AppUtils.showAlertDialog(activity, activity.getString(R.string.chat_message_not_sent));
                }
            }
        }
    }

    /**
     * Parses a UTC timestamp and returns the clock time in the device's zone and locale: 14:05 UTC
     * on a device at UTC-5 gives 9:05 AM. If parsing fails, the calendar keeps the current time,
     * so the current clock time is returned instead.
     */
    private static String formatTime(String date) {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getTimeZone(TIME_ZONE_ID));
        try {
            cal.setTime(dateFormat.parse(date));
        } catch (Exception ignore) {
        }
        SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT, Locale.getDefault());
        return format.format(cal.getTime());
    }

    public void disconnect() {
        // The flag is set before closing so that `onDisconnect()` sees it after its wait and does
        // not reconnect.
        stopped = true;
        try {
            if (socket != null && socket.isConnected()) {
                socket.disconnect();
            }
        } catch (Exception ignore) {
        }
    }

    public void sendDeleteRequest() {
        try {
            String json = MessagePayloads.buildDeleteRequest(TYPE_DELETE, channel, driverKey);
            if (socket != null && socket.isConnected()) {
                socket.send(json);
                // Set only after the send succeeds; if the socket is closed, nothing is sent and
                // reconnects stay enabled.
                stopped = true;
            }
        } catch (Exception ignore) {
        }
    }

    private boolean shouldShowNotification() {
        return !ChatActivity.isActive && !CarreraActivity.activityVisible && !stopped;
    }

    public boolean isConnected() {
        return socket != null && socket.isConnected();
    }

    /**
     * Takes a context from the trip screen first, otherwise from the chat screen; with neither
     * attached, nothing is sent.
     */
    public void sendLocation() {
        Context context = null;
        LatLng location = null;
        if (carreraActivity != null) {
            context = carreraActivity.getApplicationContext();
        } else {
            if (chatActivity != null) {
                context = chatActivity.getApplicationContext();
            }
        }

        if (context != null) {
            // Uses the live fix when the location client is connected and has one; otherwise it
            // uses the last location saved in preferences.
            if (LocationService.isLocationClientConnected()) {
                Location lastLocation = LocationService.locationClient.getLocation();
                if (lastLocation != null) {
                    location = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                } else {
                    AppPreferences prefs = new AppPreferences(context);
                    location = prefs.getLastLocation(context);
                }
            } else {
                AppPreferences prefs = new AppPreferences(context);
                location = prefs.getLastLocation(context);
            }

            // Building and sending share one try, so a failure at either step drops this update
            // without notice.
            try {
                String json = MessagePayloads.buildLocationJson(driverKey, channel, location.latitude, location.longitude);
                if (socket != null && socket.isConnected()) {
                    socket.send(json);
                }
            } catch (Exception ignore) {

            }
        }
    }
}
