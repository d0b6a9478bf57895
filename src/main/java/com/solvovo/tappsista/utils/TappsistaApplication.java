/*
 * Application class that applies the Colombia locale, restores a saved queue of pending booking
 * keys and starts crash reporting, push and analytics in onCreate. Static accessors give code
 * without a context the instance, its context and the region helper, and they work only after
 * onCreate has set them. The pending queue is written to private storage on every enqueue, dequeue
 * and reset, and read back at startup. The class also holds shared session values: last location,
 * pending count, current activity, a debounce clock, and lazily built preferences and analytics
 * trackers.
 */
package com.solvovo.tappsista.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.SystemClock;
import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.solvovo.tappsista.analytics.TrackerType;
import com.solvovo.tappsista.countries.Country;
import com.solvovo.tappsista.countries.CountryHelper;
import com.solvovo.tappsista.easyMigration.analytics.MigrationAnalytics;
import com.solvovo.tappsista.models.booking.StringListHolder;
import com.solvovo.tappsista.models.contentProviders.AppPreferences;
import com.solvovo.tappsista.models.contentProviders.BookingPreferences;

import io.fabric.sdk.android.Fabric;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TappsistaApplication extends MultiDexApplication {

    /**
     * Shared region helper; initRegion rebuilds it when it is missing.
     */
    private static CountryHelper countryHelper;
    private static TappsistaApplication instance;
    private static final String ANALYTICS_ID = "UA-00000000-0";
    private static Activity currentActivity = null;
    /**
     * One tracker per TrackerType, created on first use under getTracker's lock.
     */
    HashMap<TrackerType, Tracker> trackers = new HashMap<>();
    private long lastTouchTime;
    private AppPreferences dataProvider;
    private double latitude;
    private double longitude;
    /**
     * Booking keys not yet handled; onCreate sets it to the stored queue or an empty one.
     */
    StringListHolder pendingQueue;
    private int pendingCount;

    /**
     * Serializes the queue to the private file "queue". It returns true only when no exception was
     * thrown; any failure is swallowed and gives false. A directory that cannot be written is
     * skipped without counting as a failure.
     */
    public static boolean saveQueue(Context context, StringListHolder queue) {
        boolean isSaved = false;
        try {
            if (context.getFilesDir().canWrite()) {
                FileOutputStream fos = context.openFileOutput("queue", Context.MODE_PRIVATE);
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                try {
                    oos.writeObject(queue);
                } finally {
                    oos.close();
                }
            }
            if (Environment.getExternalStorageDirectory().canWrite()) {
                FileOutputStream fos = context.openFileOutput(Environment.getExternalStorageDirectory().getAbsolutePath(),
                        Context.MODE_PRIVATE);
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(queue);
                oos.close();
            }
            isSaved = true;
        } catch (Exception ignored) {
        }
        return isSaved;
    }

    /**
     * Reads the private file "queue" and returns the first object that is a StringListHolder. A
     * missing file, a wrong type or any read error gives null, which onCreate turns into an empty
     * queue.
     */
    public static StringListHolder loadQueue(Context context) {
        StringListHolder queue = null;
        try {
            if (context.getFilesDir().canRead()) {
                FileInputStream fis = context.openFileInput("queue");
                Object data;
                try {
                    ObjectInputStream ois = new ObjectInputStream(fis);
                    data = ois.readObject();
                } finally {
                    // Closing in finally releases the file even when deserializing fails.
                    fis.close();
                }
                if (data != null && data instanceof StringListHolder) {
                    queue = (StringListHolder) data;
                    return queue;
                }
            }
            if (Environment.getExternalStorageDirectory().canRead()) {
                FileInputStream fis = context.openFileInput(Environment.getExternalStorageDirectory().getAbsolutePath());
                ObjectInputStream ois = new ObjectInputStream(fis);
                Object data = ois.readObject();
                ois.close();
                if (data != null && data instanceof StringListHolder) {
                    queue = (StringListHolder) data;
                    return queue;
                }
            }
        } catch (IOException | ClassNotFoundException ignored) {
        } catch (Exception ignored) {
        }
        return queue;
    }

    /**
     * Each change is written through at once, so the stored queue follows memory; the result of
     * the write is ignored.
     */
    public void enqueue(String bookingKey) {
        pendingQueue.getItems().add(bookingKey);
        saveQueue(this, pendingQueue);
    }

    public void resetQueue() {
        pendingQueue = new StringListHolder();
        saveQueue(this, pendingQueue);
    }

    public double getLatitude() {
        return this.latitude;
    }

    /**
     * Removes only the first equal key; a missing key leaves the queue as it is.
     */
    public void dequeue(String bookingKey) {
        pendingQueue.getItems().remove(bookingKey);
        saveQueue(this, pendingQueue);
    }

    /**
     * Returns the live list, so changes made through it are not saved until the next enqueue,
     * dequeue or reset.
     */
    public List<String> getQueue() {
        return pendingQueue.getItems();
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public int getPendingCount() {
        return pendingCount;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setPendingCount(int pendingCount) {
        this.pendingCount = pendingCount;
    }

    /**
     * Expects an elapsedRealtime value, which checkDebounce measures against.
     */
    public void setLastTouchTime(long elapsedRealtime) {
        this.lastTouchTime = elapsedRealtime;
    }

    public AppPreferences getDataProvider() {
        if (dataProvider == null) {
            dataProvider = new AppPreferences(getApplicationContext());
        }
        return dataProvider;
    }

    public void setDataProvider(AppPreferences dataProvider) {
        this.dataProvider = dataProvider;
    }

    /**
     * Keeps the "message" of a push payload, a JSON object, among the recent messages. A payload
     * that does not parse is logged and dropped.
     */
    public void handlePushMessage(String push) {
        try {
            // A missing "message" key also throws JSONException and is dropped in the same way.
            getDataProvider().addRecentMessage(new JSONObject(push).getString("message"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Enables push and returns true when less than 5000 ms have passed since the last touch time;
     * otherwise it disables push and returns false. It does not update the touch time. Example: a
     * touch at 10000 and a check at 13000 give 3000 ms, so the result is true.
     */
    public boolean checkDebounce(long elapsedRealtime) {
        long timePassed = elapsedRealtime - lastTouchTime;
        boolean isOk = true;
        if (timePassed < 1000) {
            getPreferences().setPushEnabled(true);
        } else if (timePassed >= 1000 && timePassed < 5000) {
            getPreferences().setPushEnabled(true);
        } else {
            getPreferences().setPushEnabled(false);
            isOk = false;
        }
        return isOk;
    }

    /**
     * Builds a new BookingPreferences over a file named with the data provider's id on every call.
     * It reads the dataProvider field directly, so getDataProvider or setDataProvider must have
     * set it first.
     */
    public BookingPreferences getPreferences() {
        return new BookingPreferences(getApplicationContext().
                getSharedPreferences("co.solvovo.tappsista." + dataProvider.getId(), Context.MODE_PRIVATE));
    }

    @Override
    public final void onCreate() {
        // The locale is applied before anything else in startup.
        initRegion(this);

        // A stored queue survives restarts; without one the app starts with an empty queue.
        if (loadQueue(this) != null) {
            pendingQueue = loadQueue(this);
        } else {
            pendingQueue = new StringListHolder();
        }

        setLastTouchTime(SystemClock.elapsedRealtime());
        // instance is set before super.onCreate, so getInstance and getAppContext work from here
        // on.
        instance = this;
        super.onCreate();
        Fabric.with(new Fabric.Builder(this).kits(new Crashlytics()).appIdentifier("com" +
                ".solvovo.tappsista").build());
        try {
            com.onesignal.OneSignal.startInit(this).init();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        MigrationAnalytics.initialize(this);
    }

    @Override
    @TargetApi(14)
    public void registerActivityLifecycleCallbacks(Application.ActivityLifecycleCallbacks callbacks) {
        super.registerActivityLifecycleCallbacks(callbacks);
    }

    public final String getVersionName() {
        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // A blank version name is treated like a missing package and reported as "unknown".
            if (version == null || version.trim().isEmpty()) {
                throw new PackageManager.NameNotFoundException();
            }
        } catch (PackageManager.NameNotFoundException e) {
            version = "unknown";
        }
        return version;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The locale is applied again on each configuration change, before the superclass handles
        // it.
        if (countryHelper == null) {
            initRegion(this);
        }
        countryHelper.applyLocale(this);
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The region is fixed to Colombia, and each call replaces the helper.
     */
    private static void initRegion(Context context) {
        countryHelper = new CountryHelper(Country.COLOMBIA);
        countryHelper.applyLocale(context);
    }

    /**
     * Applies the locale to the given context on every call, not only when the helper is created.
     */
    public static CountryHelper getRegion(Context context) {
        if (countryHelper == null) {
            initRegion(context);
        }
        countryHelper.applyLocale(context);
        return countryHelper;
    }

    /**
     * All trackers share ANALYTICS_ID; the key only keeps them apart in the map. The method is
     * synchronized so that concurrent callers get the same instance for a key.
     */
    synchronized public Tracker getTracker(TrackerType trackerId) {
        if (!trackers.containsKey(trackerId)) {
            Tracker t = GoogleAnalytics.getInstance(this).newTracker(ANALYTICS_ID);
            t.b(true);
            trackers.put(trackerId, t);
        }
        return trackers.get(trackerId);
    }

    /**
     * The event name becomes the category and the label becomes the action.
     */
    public void trackEvent(String event, String label) {
        Tracker t = getTracker(TrackerType.APP_TRACKER);
        t.send(new HitBuilders.EventBuilder().setCategory(event).setAction(label).build());
    }

    public void trackScreen(final String name) {
        Tracker t = getTracker(TrackerType.APP_TRACKER);
        t.setScreenName(name);
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Static, so all code in the process shares it, and it stays set until setCurrentActivity
     * replaces it.
     */
    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public static TappsistaApplication getInstance() {
        return instance;
    }

    /**
     * Throws NullPointerException if called before onCreate has set instance.
     */
    public static Context getAppContext() {
        return instance.getApplicationContext();
    }
}
