/*
 * Logs in a driver for whom StandInServer holds migration data, then checks the migration screen
 * that follows: the analytics events it records and where its buttons send the driver outside the
 * app. The `@Before` walks through the splash and login screens with a fixed device id, so that id
 * appears in the events and in the referrers. Each test then starts on MigrationContainerActivity.
 * Outside intents are read from `host.lastOutside()`, which the host fills whenever an intent
 * resolves outside the app's package.
 */
package com.solvovo.tappsista.easyMigration;

import static com.solvovo.tappsista.activities.SplashActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.solvovo.tappsista.activities.LoginActivity;
import com.solvovo.tappsista.easyMigration.model.MigrationData;
import com.solvovo.tappsista.host.AndroidHost;
import com.solvovo.tappsista.models.contentProviders.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MigrationContainerActivityTest {

    private static final String CEDULA = "8000222";
    private static final String IMEI = "356938035643809";

    private final AndroidHost host = new AndroidHost();

    private String driverId;

    @Before
    public void driverWithMigrationData() {
        StandInServer.start();
        StandInServer.reset();
        // The id the server gives the new driver is kept as a string because it reappears as
        // `utm_content` and in the deep link.
        driverId = String.valueOf(StandInServer.registerDriver(CEDULA, "clave8", "Marta", "Gil", "3008000222",
                "marta@example.com", "JKL456", 1));
        StandInServer.approveDriver(CEDULA);
        // The brand and the true overlap flag set here are what the recorded events must report.
        StandInServer.setMigrationData(driverId, "tappsi", "E-4411", CEDULA, true);
        // The device id is set before launch so the app reads it while logging in.
        shadowOf((TelephonyManager) host.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
        host.launch();
        await(host, LoginActivity.class);
        host.logIn(CEDULA, "clave8");
        await(host, MigrationContainerActivity.class);
    }

    private String events() {
        // The events are one string in their own preferences file, so the tests check substrings
        // of it.
        return host.getApplication().getSharedPreferences("migration_analytics", 0).getString("events", "");
    }

    @Test
    public void loginWithMigrationDataSendsTheDriverToThePartnerAppsStorePage() {
        assertEquals("tappsi", new AppPreferences(host.getApplication()).getMigrationData().previousBrandId);
        assertTrue(events().contains("login device_id=" + IMEI + " previous_brand_id=tappsi overlap=true"));
        host.press("positive");
        Uri store = host.lastOutside().getData();
        // `replaceFirst` cuts everything from the first `&`, leaving the store page up to the
        // package id. The `referrer` parameter is compared on its own below.
        assertEquals("market://details?id=br.com.easytaxista", store.toString().replaceFirst("&.*", ""));
        assertEquals("utm_source=solvovo&utm_content=" + driverId + "&utm_medium=" + IMEI, store.getQueryParameter("referrer"));
    }

    @Test
    public void onADeviceWithoutAStoreAppTheStorePageOpensOnTheWeb() {
        // With `checkActivities(true)`, starting an intent that no activity resolves fails, so the
        // store app's scheme can't open. The browser registered below handles only https.
        shadowOf(host.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(host.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(host.getApplication().getPackageManager()).addIntentFilterForActivity(browser, web);
        host.press("positive");
        Uri page = host.lastOutside().getData();
        assertEquals("https://play.google.com/store/apps/details?id=br.com.easytaxista", page.toString().replaceFirst("&.*", ""));
        assertEquals("utm_source=solvovo&utm_content=" + driverId + "&utm_medium=" + IMEI, page.getQueryParameter("referrer"));
    }

    @Test
    public void onTheNextStartAnInstalledPartnerAppGetsTheDeepLinkAndThePagesOpen() {
        // The partner app's activity is registered for the exact deep link, so the intent resolves
        // to another package and the host treats it as leaving the app.
        Intent deepLink = new Intent(Intent.ACTION_VIEW, Uri.parse("easytaxi://driver/solvovo?solvovo_id=" + driverId
                + "&amplitude_device_id=" + IMEI));
        ResolveInfo partner = new ResolveInfo();
        partner.activityInfo = new ActivityInfo();
        partner.activityInfo.packageName = "br.com.easytaxista";
        partner.activityInfo.name = "br.com.easytaxista.DeepLinkActivity";
        shadowOf(host.getApplication().getPackageManager()).addResolveInfoForIntent(deepLink, partner);

        // Preferences survive the restart, so the migration screen comes up again and records an
        // `app_open` event.
        host.restart();
        await(host, MigrationContainerActivity.class);
        assertTrue(events().contains("app_open device_id=" + IMEI + " previous_brand_id=tappsi overlap=true"));
        host.press("positive");
        assertEquals(deepLink.getData(), host.lastOutside().getData());
        host.tap("migrationTerms");
        // The terms link also leaves the app, with the URL that MigrationData defines.
        assertEquals(MigrationData.TERMS_URL, host.lastOutside().getDataString());
    }
}
