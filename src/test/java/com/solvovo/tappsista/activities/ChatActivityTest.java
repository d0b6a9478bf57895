/*
 * Drives one whole trip through AndroidHost against StandInServer to check the driver's chat. A
 * driver is registered, approved and logged in, then takes a booking offered near the GPS fix, and
 * the passenger's first message opens ChatActivity from the trip screen. The test then checks both
 * sides of the conversation and the tracking feed that carries the driver's position. Finally it
 * checks that picking the passenger up empties the server's chat and disconnects CarreraActivity's
 * static chat client. Each step waits on a condition through waitUntil, since the app's work lands
 * on the host asynchronously.
 */
package com.solvovo.tappsista.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import appinventor.ai_juansalcedo4.Tappsista.R;

import com.solvovo.tappsista.host.AndroidHost;
import com.solvovo.tappsista.models.booking.LocationEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    /**
     * Assigned inside the test, so rows and waitUntil may only run after that assignment.
     */
    private AndroidHost host;

    @Test
    public void theDriverChatsWithThePassengerDuringTheTrip() {
        StandInServer.start();
        StandInServer.reset();
        StandInServer.registerDriver("1020304050", "secret12", "Carlos", "Rojas", "3001234567", "c@example.com", "ABC123", 1);
        StandInServer.approveDriver("1020304050");
        host = new AndroidHost();
        host.launch();
        host.waitFor(3);
        host.logIn("1020304050", "secret12");
        waitUntil(() -> host.resumed() instanceof MainActivity, 10);
        // The fix is set before the booking is created a short distance away, and it is the same
        // position later expected on the tracking feed.
        host.gps(4.6097, -74.0817);
        // booking[0] serves as the booking's id for every chat call, and booking[1] as the secure
        // code typed at pickup.
        String[] booking = StandInServer.createBooking(4.6110, -74.0800, "Calle 26 # 13-19", "Pasajero");
        waitUntil(() -> host.dialog() != null && host.dialog().findViewById(R.id.btnm5) != null, 10);
        host.tap("btnm5");
        // Waits for the connection as well as the screen, so the passenger's message below is sent
        // to a connected client.
        waitUntil(() -> host.resumed() instanceof CarreraActivity && CarreraActivity.chatClient.isConnected(), 10);

        // the passenger writes: the trip screen shows it and opens the chat
        StandInServer.chatSend(booking[0], "Pasajero", "Estoy en la esquina");
        waitUntil(() -> host.dialog() != null, 10);
        assertEquals("Estoy en la esquina", ((TextView) host.dialog().findViewById(android.R.id.message)).getText().toString());
        host.press("positive");
        // Answering the notice opens the chat, which shows a dialog of its own right away.
        waitUntil(() -> host.resumed() instanceof ChatActivity && host.dialog() != null, 10);
        // a fresh chat offers the standard messages before the arrival
        host.tap("select_dialog_listview", 0);
        host.type("text_input", "Llego en 2 minutos");
        host.tap("button_send_chat");
        // The send button leaves the input empty once the text is sent.
        assertEquals("", ((EditText) host.find("text_input")).getText().toString());
        StandInServer.chatSend(booking[0], "Pasajero", "Gracias");
        // Four rows: the first passenger message, the picked standard message, the typed one and
        // the reply, in arrival order.
        waitUntil(() -> rows().size() == 4, 10);
        // The rows carry no sender name, and only the driver's own get the prefix added by rows();
        // the server's log below prefixes every message with its sender's full name.
        assertEquals(Arrays.asList("Estoy en la esquina", "me: Voy en camino", "me: Llego en 2 minutos", "Gracias"), rows());
        assertEquals(Arrays.asList("Pasajero: Estoy en la esquina", "Carlos Rojas: Voy en camino",
                "Carlos Rojas: Llego en 2 minutos", "Pasajero: Gracias"), StandInServer.chatMessages(booking[0]));
        // the driver's position goes to the passenger on the chat's tracking feed
        waitUntil(() -> StandInServer.chatTracking(booking[0]) != null, 20);
        assertArrayEquals(new double[] {4.6097, -74.0817}, StandInServer.chatTracking(booking[0]), 1e-6);

        // the passenger is picked up: the trip screen ends and closes the chat's channel
        host.tap("button_back_chat");
        host.tap("btniniciar");
        waitUntil(() -> host.dialog() instanceof AlertDialog, 10);
        host.press("positive");
        host.type("editText_secure_code", booking[1]);
        host.tap("button_send_code");
        waitUntil(() -> host.resumed() instanceof MainActivity, 10);
        // The emptied server log shows the chat was closed on that side; the client's state is
        // checked only after it.
        waitUntil(() -> StandInServer.chatMessages(booking[0]).isEmpty(), 10);
        assertFalse(CarreraActivity.chatClient.isConnected());
    }

    /** The chat's rows, the driver's own marked "me: ". */
    private List<String> rows() {
        // Reads the list of whichever activity is resumed, so call it only while ChatActivity is
        // on top.
        ListAdapter adapter = ((ListView) host.resumed().findViewById(R.id.Chat_ListView)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            LocationEntry entry = (LocationEntry) adapter.getItem(i);
            // isSelected marks a row as the driver's own; getSubtitle holds the message text.
            rows.add((entry.isSelected() ? "me: " : "") + entry.getSubtitle());
        }
        return rows;
    }

    private void waitUntil(BooleanSupplier condition, double seconds) {
        // host.await returns false on timeout, and the failure then names the wait, e.g. "waited
        // 10.0 s".
        assertTrue("waited " + seconds + " s", host.await(condition, seconds));
    }
}
