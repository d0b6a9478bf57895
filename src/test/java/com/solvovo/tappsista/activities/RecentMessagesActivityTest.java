/*
 * Covers operator messages. A pushed text or a server message shows in a dialog, is spoken by
 * MainActivity's static speech engine and is kept in AppPreferences' recent list, and the menu
 * reopens it. A link after the text opens WebViewActivity. The second test fills the list directly
 * to check how many are kept and how a marked link is filled with driver data. Waits fail the test
 * after 60 seconds.
 */
package com.solvovo.tappsista.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.widget.ListView;
import android.widget.TextView;

import com.solvovo.tappsista.host.AndroidHost;
import com.solvovo.tappsista.models.contentProviders.AppPreferences;
import com.solvovo.tappsista.services.LocationService;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RecentMessagesActivityTest {

    private AndroidHost host;
    private Application app;
    private AppPreferences prefs;

    @Before
    public void logIn() {
        StandInServer.start();
        StandInServer.reset();
        StandInServer.registerDriver("71234567", "clave1234", "Pedro", "Diaz", "3004445566", "pedro@example.com", "JKL456", 1);
        StandInServer.approveDriver("71234567");
        host = new AndroidHost();
        app = host.getApplication();
        prefs = new AppPreferences(app);
        host.launch();
        await(() -> host.resumed() instanceof LoginActivity);
        host.logIn("71234567", "clave1234");
        await(() -> host.resumed() instanceof MainActivity);
    }

    @After
    public void stopService() {
        host.stopService(LocationService.class);
    }

    @Test
    public void operatorMessagesAreShownKeptAndReopenedFromTheMenu() {
        // The two messages come by two routes, pushText and messageDriver, and both must end in
        // the same dialog and list.
        StandInServer.pushText("71234567", "Recuerde llevar la licencia");
        awaitMessage("Recuerde llevar la licencia");
        // Each message's dialog is closed before the next one arrives.
        host.press("positive");
        StandInServer.messageDriver("71234567", 1, "Nuevas tarifas http://static.ridehail.example/tarifas.html");
        awaitMessage("Nuevas tarifas http://static.ridehail.example/tarifas.html");
        host.press("positive");

        host.tap("btnMenu");
        host.tap("Menu_Tappsista_Button_Messages");
        // Newest first, each row the text before its link.
        assertEquals("Nuevas tarifas ", row(1));
        assertEquals("Recuerde llevar la licencia", row(2));
        // Tapping a row shows the message again and speaks only its text; the positive button then
        // opens its link.
        host.tap("list", 1);
        assertEquals("Nuevas tarifas ", ((TextView) host.find("message")).getText().toString());
        await(() -> spoken("Nuevas tarifas "));
        host.press("positive");
        assertTrue(host.resumed() instanceof WebViewActivity);
        assertEquals("http://static.ridehail.example/tarifas.html", host.resumed().getIntent().getStringExtra("URL"));
    }

    @Test
    public void theListKeepsTheLastTenAndAMarkedLinkOnlyOpensTheFilledPage() {
        for (int i = 1; i <= 10; i++) {
            prefs.addRecentMessage("Aviso " + i);
        }
        // Twelve adds, one of them a repeat of "Aviso 10"; the list holds ten messages after
        // position 0, so "Aviso 1" is dropped and position 10 is "Aviso 2".
        prefs.addRecentMessage("Aviso 10");
        // A link after "!" holding [DOC]: opening it drops the marker and puts the driver's first
        // and last name, form-encoded, into the query.
        prefs.addRecentMessage("Complete sus datos !http://static.ridehail.example/form[DOC]?nombre=name");
        host.resumed().startActivity(new Intent(app, RecentMessagesActivity.class));
        host.pump();

        ListView list = (ListView) host.find("list");
        assertEquals(11, list.getAdapter().getCount());
        assertEquals("Complete sus datos !http://static.ridehail.example/form[DOC]?nombre=name", list.getAdapter().getItem(1));
        assertEquals("Aviso 2", list.getAdapter().getItem(10));
        host.tap("list", 1);
        AlertDialog dialog = (AlertDialog) host.dialog();
        // The dialog has no negative button, and back leaves it open, so the driver can only go on
        // to the page.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        host.back();
        assertTrue(dialog.isShowing());
        host.press("positive");
        assertEquals("http://static.ridehail.example/form?nombre=Pedro+Diaz",
                host.resumed().getIntent().getStringExtra("URL"));
    }

    private void awaitMessage(String text) {
        await(() -> host.dialog() != null && text.equals(((TextView) host.find("message")).getText().toString()));
        await(() -> spoken(text));
        assertTrue(prefs.getRecentMessages().contains(text));
    }

    private String row(int position) {
        // Assumes the row is laid out; a missing row throws instead of returning empty text.
        return ((TextView) ((ListView) host.find("list")).getChildAt(position).findViewById(android.R.id.text1)).getText().toString();
    }

    private static boolean spoken(String text) {
        TextToSpeech speech = ReflectionHelpers.getStaticField(MainActivity.class, "textToSpeech");
        // False while the speech engine doesn't exist yet, so await keeps polling.
        return speech != null && shadowOf(speech).getSpokenTextList().contains(text);
    }

    private void await(BooleanSupplier condition) {
        assertTrue(host.await(condition, 60));
    }
}
