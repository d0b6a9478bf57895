/*
 * Checks FareTableActivity's lookup of a fare between two districts. Districts and fees are stored
 * in AppPreferences before launch, and the screen is opened on top of the login screen. Each pick
 * goes through the autocomplete field's own click listener. Fees are looked up by origin id, then
 * by destination id.
 */
package com.solvovo.tappsista.activities;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import appinventor.ai_juansalcedo4.Tappsista.R;

import com.solvovo.tappsista.host.AndroidHost;
import com.solvovo.tappsista.models.contentProviders.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FareTableActivityTest {

    private AndroidHost host;

    @Test
    public void theFareBetweenTwoPickedDistrictsComesFromTheStoredTables() {
        host = new AndroidHost();
        Application app = host.getApplication();
        AppPreferences prefs = new AppPreferences(app);
        // Ids 1 to 3; only origin 1 has fees: 12500 to district 2 and 15000 to district 3.
        prefs.setDistricts("[{\"id\":\"1\",\"name\":\"Miraflores\"},{\"id\":\"2\",\"name\":\"San_Isidro\"},{\"id\":\"3\",\"name\":\"Surco\"}]");
        prefs.setFees("[{\"origin\":\"1\",\"destinations\":[{\"d\":\"2\",\"v\":12500},{\"d\":\"3\",\"v\":15000}]}]");
        host.launch();
        host.await(() -> host.resumed() instanceof LoginActivity, 10);
        host.resumed().startActivity(new Intent(app, FareTableActivity.class));
        host.pump();

        // Origin 1 to destination 2 gives 12500, shown with a thousands comma.
        pick("tarifarioOrigin", "Mir");
        pick("tarifarioDestiny", "San");
        // The stored underscore comes out in the picked destination as a line break followed by a
        // space.
        assertEquals("San\n Isidro", text("tarifarioDestiny"));
        assertEquals("$ 12,500", text("final_value_lima"));
        // A pair the tables don't hold has no fare.
        pick("tarifarioOrigin", "Sur");
        assertEquals(app.getString(R.string.rate_empty_cost), text("final_value_lima"));
    }

    /** Types the start of a district and taps its one suggestion, as AutoCompleteTextView hands the tap on. */
    private void pick(String field, String typed) {
        host.type(field, typed);
        AutoCompleteTextView input = (AutoCompleteTextView) host.find(field);
        // Waits until the filter leaves exactly one suggestion; each typed prefix matches a single
        // district.
        host.await(() -> input.getAdapter().getCount() == 1, 5);
        // Passing false keeps setText from running the filter again on the chosen text.
        input.setText(input.getAdapter().getItem(0).toString(), false);
        // The listener is called directly with position 0 and no parent or view.
        input.getOnItemClickListener().onItemClick(null, null, 0, 0);
        host.waitFor(1);
    }

    private String text(String id) {
        return ((TextView) host.find(id)).getText().toString();
    }
}
