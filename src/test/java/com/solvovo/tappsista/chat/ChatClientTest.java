/*
 * Opens the chat screen for one booking against StandInServer's chat and checks what the driver
 * sees when the connection drops and when a message can't be sent. `setUp` writes a logged-in
 * driver and a cached booking through AppPreferences. It then clears the static
 * `CarreraActivity.chatClient`, so the screen opened by `openChat` creates a new client.
 * `tearDown` disconnects that client because the static field outlives the test. The helpers
 * `rows()`, `banner()` and `waitUntil` read the screen and turn timeouts into failures.
 */
package com.solvovo.tappsista.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import appinventor.ai_juansalcedo4.Tappsista.R;

import com.solvovo.tappsista.activities.CarreraActivity;
import com.solvovo.tappsista.host.AndroidHost;
import com.solvovo.tappsista.models.booking.LocationEntry;
import com.solvovo.tappsista.models.contentProviders.AppPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;

/** The chat screen opened on a booking with chat (as from a chat notification), against the chat server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatClientTest {

    private static final String BOOKING = "7301";

    private AndroidHost host;

    @Before
    public void setUp() {
        StandInServer.start();
        StandInServer.reset();
        host = new AndroidHost();
        AppPreferences prefs = new AppPreferences(host.getApplication());
        prefs.setId("41");
        prefs.setDriverKey("key41");
        prefs.setDriverName("41", "Carlos Rojas");
        // Caches a booking request with the id that the chat messages below are sent under.
        prefs.getCache().saveBookingRequest(BOOKING, "Pasajero", "0", "Calle 26 # 13-19", 4.61, -74.08, "", 1);
        // A static field keeps its value between tests in one JVM. Without this reset, `openChat`
        // could see an earlier test's connected client.
        CarreraActivity.chatClient = null;
    }

    @After
    public void tearDown() {
        // Disconnecting keeps this test's connection from running on into the next test.
        if (CarreraActivity.chatClient != null) {
            CarreraActivity.chatClient.disconnect();
        }
    }

    @Test
    public void aLostConnectionReconnectsAndTheChatShowsEachMessageOnce() {
        // The message is sent before the screen opens. It must show exactly once after the client
        // connects.
        StandInServer.chatSend(BOOKING, "Pasajero", "Estoy en la esquina");
        openChat();
        waitUntil(() -> rows().equals(Collections.singletonList("Estoy en la esquina")), 10);

        // Dropping the connection from the server side must bring up the no-connection banner.
        StandInServer.chatDrop();
        waitUntil(() -> banner().getVisibility() == View.VISIBLE, 10);
        // the client waits 30 s before it connects again
        waitUntil(() -> banner().getVisibility() == View.GONE, 60);
        // so it does after the server ends the connection normally (an idle timeout, a restart)
        StandInServer.chatClose();
        waitUntil(() -> banner().getVisibility() == View.VISIBLE, 10);
        waitUntil(() -> banner().getVisibility() == View.GONE, 60);
        StandInServer.chatSend(BOOKING, "Pasajero", "Ya bajo");
        // After two reconnections, the list holds only the earlier message and the new one, with
        // nothing repeated.
        waitUntil(() -> rows().size() == 2, 10);
        assertEquals(Arrays.asList("Estoy en la esquina", "Ya bajo"), rows());

        // the screen opened again shows the client's list
        host.tap("button_back_chat");
        // The rows are asserted as soon as `openChat` returns, without waiting. The list must be
        // there already, not fetched again.
        openChat();
        assertEquals(Arrays.asList("Estoy en la esquina", "Ya bajo"), rows());
    }

    @Test
    public void aMessageThatCannotGoOutStaysTypedAndTheDriverIsTold() {
        openChat();
        // Tapping send with an empty field opens no dialog.
        host.tap("button_send_chat");
        assertNull(host.dialog());

        ConnectivityManager connectivity = (ConnectivityManager) host.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored. Setting no active network makes the
        // device look offline.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        host.type("text_input", "Voy en camino");
        host.tap("button_send_chat");
        assertNotSent("Voy en camino");

        // The network is back but the chat connection is dropped. A send while the banner shows
        // must fail the same way.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        StandInServer.chatDrop();
        waitUntil(() -> banner().getVisibility() == View.VISIBLE, 10);
        host.tap("button_send_chat");
        assertNotSent("Voy en camino");
        // Neither failed send reached the server.
        assertTrue(StandInServer.chatMessages(BOOKING).isEmpty());
    }

    private void assertNotSent(String typed) {
        TextView message = (TextView) ((AlertDialog) host.dialog()).findViewById(android.R.id.message);
        assertEquals(host.getApplication().getString(R.string.chat_message_not_sent), message.getText().toString());
        // Closing the dialog must leave the typed text in the field, so the driver can send it
        // again.
        host.press("positive");
        assertEquals(typed, ((EditText) host.find("text_input")).getText().toString());
    }

    /** Opens the chat screen and closes the standard messages that a fresh chat screen offers. */
    private void openChat() {
        Intent intent = new Intent(host.getApplication(), com.solvovo.tappsista.activities.ChatActivity.class);
        // `NEW_TASK` is needed because the start comes from the Application and not from an
        // activity. `pump()` then builds the activity in the host's task.
        host.getApplication().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.pump();
        // Waits until the client is connected and the dialog with the standard messages is up.
        // Pressing neutral closes that dialog.
        waitUntil(() -> CarreraActivity.chatClient.isConnected() && host.dialog() != null, 10);
        host.press("neutral");
    }

    private TextView banner() {
        return (TextView) host.resumed().findViewById(R.id.ChatActivity_TextView_no_chat_connection);
    }

    private List<String> rows() {
        ListAdapter adapter = ((ListView) host.resumed().findViewById(R.id.Chat_ListView)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is a LocationEntry, and its subtitle is compared with the message texts
            // sent above.
            rows.add(((LocationEntry) adapter.getItem(i)).getSubtitle());
        }
        return rows;
    }

    private void waitUntil(BooleanSupplier condition, double seconds) {
        // `host.await` returns false on timeout. This turns the timeout into a failure whose
        // message gives the seconds waited.
        assertTrue("waited " + seconds + " s", host.await(condition, seconds));
    }
}
