// Host stand-in: the part of an Android device that Robolectric leaves to the test (activity task, services, alarms, user, GPS, screen).
package com.solvovo.tappsista.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does under Robolectric what the device and Android do and Robolectric doesn't: launches the activities the
 * app starts (one task, results handed back), creates and stops the services it starts, fires its alarms,
 * runs the main looper against real time, and plays the user (tap, type, back), the GPS and the screen.
 */
public class AndroidHost {

    /** A user's step that can't be done on the screen as it is. */
    public static class HostException extends RuntimeException {
        public HostException(String message) {
            super(message);
        }
    }

    /**
     * The Application that Robolectric created for this test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The task's activities, bottom first. */
    private final List<ActivityController<? extends Activity>> task = new ArrayList<>();

    /**
     * Records, for each activity in the task, the last lifecycle step the host drove: `resumed`,
     * `paused` or `stopped`. The entry is removed when the activity is destroyed. It stops the
     * host from repeating a pause or a stop.
     */
    private final Map<Activity, String> states = new HashMap<>();

    /** Activity started for a result -> its caller and the intent it was started with. */
    private final Map<Activity, Object[]> requests = new HashMap<>();

    /** Caller -> results waiting for it to come back on top: {request intent, result code, data}. */
    private final Map<Activity, List<Object[]>> results = new HashMap<>();

    /**
     * Running services by class name, in start order, so `restart()` destroys them in the order
     * they were started.
     */
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();

    /**
     * The start id of each service's latest start, compared with the ids that `stopSelf` received.
     */
    private final Map<String, Integer> lastStartIds = new HashMap<>();

    /** Intents that left the app (another app would open them), not yet printed. */
    private final List<String> outside = new ArrayList<>();

    /** The last activity intent that left the app, or null. */
    private Intent lastOutside;

    /**
     * A single counter for all services, so start ids are 1, 2, 3 and so on across every service.
     */
    private int startId;

    /**
     * Real time, in nanoseconds, up to which the main looper has been moved. `pump()` advances it
     * in whole milliseconds.
     */
    private long lastPump = System.nanoTime();

    /**
     * Volatile because the uncaught-exception handler writes it on a background thread and
     * `checkCrash` reads it on the test thread.
     */
    private volatile Throwable crash;

    public AndroidHost() {
        // A background thread's uncaught exception stops the app, as on a device.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash = e);
        // An app targeting SDK 22 gets every permission its manifest asks for at install time.
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            // `requestedPermissions` is null when the manifest asks for none.
            if (info.requestedPermissions != null) {
                shadowOf(app).grantPermissions(info.requestedPermissions);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed under Robolectric, so this points to a
            // broken setup.
            throw new IllegalStateException(e);
        }
        // Alarms the app sets fire on their own once the looper's clock reaches them, and `pump()`
        // moves that clock.
        ShadowAlarmManager.setAutoSchedule(true);
        // Frames are drawn as the clock passes, as on a screen, so an endless animation doesn't run the clock ahead.
        ShadowChoreographer.setPaused(true);
        // The device's location is on, in high accuracy: GPS and network providers.
        ShadowLocationManager location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    public Application getApplication() {
        return app;
    }

    /** Launches the manifest's launcher activity, as the home screen does. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) {
            throw new IllegalStateException("the manifest names no launcher activity");
        }
        // The home screen is not an activity of the app, so there is no caller and no request
        // code.
        startActivity(intent, null, -1);
        // The device's time starts once the first screen is up, not while the host loads the framework.
        lastPump = System.nanoTime();
        pump();
        return resumed();
    }

    /**
     * The app's process ends, its activities and services with it, and the user opens the app again from the
     * launcher. Stored data stays; so does what the JVM holds (static fields, running threads), unlike a device.
     */
    public Activity restart() {
        for (ActivityController<? extends Activity> c : task) {
            // Every activity is finished first, so that `endActivities` pauses, stops and destroys
            // the whole task.
            c.get().finish();
        }
        endActivities();
        // Each service is destroyed, as the process ending would do, and then forgotten.
        for (ServiceController<? extends Service> c : services.values()) {
            c.destroy();
        }
        services.clear();
        Object instrumentation = Shadow.extract(((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation());
        // The loop body is empty because each condition call removes one queued start. Since `||`
        // stops at the first non-null, the loop ends only when all three queues are empty.
        while (ReflectionHelpers.callInstanceMethod(instrumentation, "getNextStartedActivityForResult") != null
                || shadowOf(app).getNextStartedActivity() != null || shadowOf(app).getNextStartedService() != null) {
            // starts the ended process asked for die with it
        }
        // `launch()` opens the launcher activity on the now empty task, as tapping the app's icon
        // does.
        return launch();
    }

    /** The last intent with which the app opened another app's screen (a store page, a web page, another app), or null. */
    public Intent lastOutside() {
        return lastOutside;
    }

    /** The activity on top of the task, or null on the home screen. */
    public Activity resumed() {
        // The last element of `task` is the top. It can be finishing until the next
        // `endActivities` runs.
        return task.isEmpty() ? null : task.get(task.size() - 1).get();
    }

    /** The dialog shown last that is on the screen (showing, over the top activity), or null. */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from the newest dialog back to the oldest, so the topmost dialog on screen wins.
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context owner = shown.get(i).getContext();
            // Theme wrappers are unwrapped to reach the owning activity. A dialog built on a
            // non-activity context counts as on screen whatever the top activity is.
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (shown.get(i).isShowing() && (!(owner instanceof Activity) || owner == resumed())) {
                return shown.get(i);
            }
        }
        return null;
    }

    /**
     * Lets the app run for the real time passed since the last pump: the main looper's clock moves on and its
     * due messages run; then started activities and services are launched and stopped ones ended, until nothing
     * more is pending.
     */
    public void pump() {
        // Worked example: if 1,234,567 ns have passed, `passed` is 1 ms and `lastPump` advances by
        // 1,000,000 ns. The remaining 234,567 ns carry over to the next pump rather than being
        // lost.
        long passed = (System.nanoTime() - lastPump) / 1_000_000;
        lastPump += passed * 1_000_000;
        ShadowLooper.idleMainLooper(passed, TimeUnit.MILLISECONDS);
        // There are at most 100 rounds, so an app that keeps starting screens can't hang the test.
        // A round starts the queued activities and services, ends finished activities, then runs
        // the messages those lifecycle calls posted. The loop stops after the first round that
        // changes nothing.
        for (int round = 0; round < 100; round++) {
            checkCrash();
            boolean changed = startActivities();
            changed |= startServices();
            changed |= endActivities();
            shadowOf(Looper.getMainLooper()).idle();
            if (!changed) {
                break;
            }
        }
        // Catches a crash from a background thread that happened during the last idle.
        checkCrash();
    }

    /** Waits the given seconds of real time, with the main looper and the background work going on. */
    public void waitFor(double seconds) {
        // For example, 0.1 s gives an end 100,000,000 ns from now.
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (System.nanoTime() < end) {
            pump();
            try {
                // Sleeps between 1 and 20 ms. It never sleeps longer than the time left, and never
                // 0, which would spin. With 7.5 ms left it sleeps 7 ms.
                Thread.sleep(Math.max(1, Math.min(20, (end - System.nanoTime()) / 1_000_000)));
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the wait ends early.
                Thread.currentThread().interrupt();
                return;
            }
        }
        // A final pump hands over the time up to the end.
        pump();
    }

    /**
     * Waits in steps of a tenth of a second, the app going on, until the condition holds or the given seconds of
     * steps have passed; returns whether it holds.
     */
    public boolean await(BooleanSupplier condition, double maxSeconds) {
        // There are `Math.round(maxSeconds * 10)` steps: 30 s gives 300 steps of 0.1 s. Time spent
        // inside each pump comes on top, so the wall time can be longer. A condition that already
        // holds costs no wait.
        for (int i = 0; i < Math.round(maxSeconds * 10) && !condition.getAsBoolean(); i++) {
            waitFor(0.1);
        }
        // The condition is checked once more after the last step, so a result reached in the final
        // step counts.
        return condition.getAsBoolean();
    }

    private void checkCrash() {
        Throwable e = crash;
        if (e != null) {
            // The crash is cleared, so the next pump doesn't throw it again.
            crash = null;
            throw new IllegalStateException("the app stopped: uncaught in a background thread", e);
        }
    }

    // ---- activities

    private boolean startActivities() {
        boolean changed = false;
        Object instrumentation = Shadow.extract(((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation());
        ShadowActivity.IntentForResult next;
        // Robolectric's instrumentation shadow queues the activity starts with their request
        // codes. It is read by reflection, and the loop takes every queued start.
        while ((next = ReflectionHelpers.callInstanceMethod(instrumentation, "getNextStartedActivityForResult")) != null) {
            // The same start is also queued without its request code.
            shadowOf(app).getNextStartedActivity();
            // The activity on top now is taken as the caller that made the start.
            startActivity(next.intent, resumed(), next.requestCode);
            changed = true;
        }
        return changed;
    }

    private void startActivity(Intent intent, Activity caller, int requestCode) {
        ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
        // No resolution means nothing handles the intent. A resolution in another package means
        // another app would open it. Either way the task is not touched.
        if (resolved == null || !app.getPackageName().equals(resolved.activityInfo.packageName)) {
            // Another app would open it; back from there brings no result.
            outside.add(intent.toString());
            lastOutside = intent;
            if (caller != null && requestCode >= 0) {
                // A start for a result gets its answer at once: `RESULT_OK` when the camera app
                // wrote a picture, otherwise `RESULT_CANCELED`. The top activity is paused and
                // brought up again, so the result arrives as it would on returning from the other
                // app.
                addResult(caller, intent, takePhoto(intent, resolved) ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                ActivityController<? extends Activity> top = task.get(task.size() - 1);
                top.pause();
                states.put(caller, "paused");
                bringUp(top);
            }
            return;
        }
        ActivityInfo info = resolved.activityInfo;
        int flags = intent.getFlags();
        int found = -1;
        // Searches from the top down for a running, non-finishing instance of the same class.
        for (int i = task.size() - 1; i >= 0 && found < 0; i--) {
            if (task.get(i).get().getClass().getName().equals(info.name) && !task.get(i).get().isFinishing()) {
                found = i;
            }
        }
        // Reuse is possible when the intent asks for `SINGLE_TOP` or the manifest's launch mode is
        // anything but standard, so singleTask and singleInstance activities are reused too.
        boolean singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || info.launchMode != ActivityInfo.LAUNCH_MULTIPLE;
        // `CLEAR_TASK` counts only together with `NEW_TASK`. Every activity is finished, and the
        // new one is put on top; the old ones end in a later `endActivities`.
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
            for (ActivityController<? extends Activity> c : task) {
                c.get().finish();
            }
        } else if (found >= 0 && ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK || info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE)) {
            // With `CLEAR_TOP`, singleTask or singleInstance, the activities above the found one
            // finish. Unless it is single-top, the found one finishes as well and a new instance
            // replaces it.
            for (int i = task.size() - 1; i > found; i--) {
                task.get(i).get().finish();
            }
            if (!singleTop) {
                task.get(found).get().finish();
            }
        }
        // An instance is reused only if everything above it is finishing. For example, a
        // `SINGLE_TOP` start of A with the task [A, B] and B still running builds a new A.
        if (found >= 0 && singleTop && !task.get(found).get().isFinishing() && isOnTop(found)) {
            // The running instance gets the intent instead of a new one.
            ActivityController<? extends Activity> c = task.get(found);
            if ("resumed".equals(states.get(c.get()))) {
                // The instance is paused before `onNewIntent`, as Android delivers a new intent to
                // a paused activity.
                c.pause();
                states.put(c.get(), "paused");
            }
            c.newIntent(intent);
            // Ends the activities finished above the instance before resuming it, so it really is
            // on top.
            endActivities();
            bringUp(c);
            return;
        }
        ActivityController<? extends Activity> below = task.isEmpty() ? null : task.get(task.size() - 1);
        // The old top is paused before the new activity is created, and stopped only after the new
        // one is up, following Android's order.
        if (below != null && "resumed".equals(states.get(below.get()))) {
            below.pause();
            states.put(below.get(), "paused");
        }
        Class<? extends Activity> type;
        try {
            // Loaded with the test's class loader, which holds the app's classes.
            type = Class.forName(info.name, true, getClass().getClassLoader()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // `setup()` runs create, start, post-create, resume and visible.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).setup();
        task.add(c);
        states.put(c.get(), "resumed");
        // Only a start with a request code of 0 or more remembers its caller, so that finishing
        // hands that caller a result.
        if (caller != null && requestCode >= 0) {
            requests.put(c.get(), new Object[] {caller, intent});
        }
        // An old top that is already finishing is not stopped here; `endActivities` stops it as it
        // ends it.
        if (below != null && !below.get().isFinishing() && "paused".equals(states.get(below.get()))) {
            below.stop();
            states.put(below.get(), "stopped");
        }
    }

    /** Whether every activity above the given index is finishing, so that it comes on top. */
    private boolean isOnTop(int index) {
        for (int i = index + 1; i < task.size(); i++) {
            if (!task.get(i).get().isFinishing()) {
                return false;
            }
        }
        return true;
    }

    /** Ends the finished activities, hands their results to their callers and resumes the top one. */
    private boolean endActivities() {
        List<ActivityController<? extends Activity>> ended = new ArrayList<>();
        // Walks from the top down, so removing index `i` doesn't shift entries not yet visited.
        for (int i = task.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = task.get(i);
            Activity a = c.get();
            if (!a.isFinishing()) {
                continue;
            }
            if ("resumed".equals(states.get(a))) {
                c.pause();
                states.put(a, "paused");
            }
            Object[] request = requests.remove(a);
            if (request != null) {
                ShadowActivity shadow = shadowOf(a);
                // The result is queued for the caller and delivered by `bringUp` when the caller
                // comes back on top.
                addResult((Activity) request[0], (Intent) request[1], shadow.getResultCode(), shadow.getResultIntent());
            }
            task.remove(i);
            ended.add(c);
        }
        // The new top is resumed before the ended activities are stopped and destroyed, as on
        // Android.
        if (!task.isEmpty()) {
            bringUp(task.get(task.size() - 1));
        }
        for (ActivityController<? extends Activity> c : ended) {
            // Activities already stopped are not stopped again, which would repeat `onStop`.
            if (!"stopped".equals(states.get(c.get()))) {
                c.stop();
            }
            c.destroy();
            states.remove(c.get());
            // Results still waiting for a destroyed activity are dropped.
            results.remove(c.get());
        }
        return !ended.isEmpty();
    }

    private void addResult(Activity caller, Intent request, int resultCode, Intent data) {
        // Results pile up in arrival order until the caller is brought up.
        results.computeIfAbsent(caller, k -> new ArrayList<>()).add(new Object[] {request, resultCode, data});
    }

    /** Restarts the activity if it was stopped, hands it its waiting results and resumes it. */
    private void bringUp(ActivityController<? extends Activity> c) {
        Activity a = c.get();
        String state = states.get(a);
        // An activity that is already resumed is left alone, so its lifecycle callbacks aren't
        // repeated.
        if ("resumed".equals(state)) {
            return;
        }
        if ("stopped".equals(state)) {
            // A stopped activity first goes through `onRestart` and `onStart`.
            c.restart();
        }
        List<Object[]> waiting = results.remove(a);
        // Waiting results are handed over before `onResume`, the order in which Android calls
        // `onActivityResult`.
        if (waiting != null) {
            for (Object[] r : waiting) {
                shadowOf(a).receiveResult((Intent) r[0], (Integer) r[1], (Intent) r[2]);
            }
        }
        c.resume();
        // `visible()` is needed only after a restart; a paused activity never stopped being
        // visible.
        if ("stopped".equals(state)) {
            c.visible();
        }
        c.topActivityResumed(true);
        states.put(a, "resumed");
    }

    // ---- services

    private boolean startServices() {
        boolean changed = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName component = intent.getComponent();
            // An implicit intent is resolved to the app's service. One that resolves to nothing is
            // listed as having left the app and starts no service.
            if (component == null) {
                ResolveInfo resolved = app.getPackageManager().resolveService(intent, 0);
                if (resolved == null) {
                    outside.add(intent.toString());
                    continue;
                }
                component = new ComponentName(resolved.serviceInfo.packageName, resolved.serviceInfo.name);
            }
            String name = component.getClassName();
            ServiceController<? extends Service> c = services.get(name);
            // There is one instance per class. A second start hands the new intent to the running
            // service, so `onCreate` runs only once.
            if (c == null) {
                try {
                    Class<? extends Service> type = Class.forName(name, true, getClass().getClassLoader()).asSubclass(Service.class);
                    c = Robolectric.buildService(type, intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, c);
            } else {
                c.withIntent(intent);
            }
            // Start ids rise across all services in start order and are passed to `onStartCommand`
            // with flags 0.
            lastStartIds.put(name, ++startId);
            c.startCommand(0, startId);
            changed = true;
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ComponentName component = intent.getComponent();
            // Only services the host is running are ended; a stop for any other service is
            // ignored.
            if (component != null && services.containsKey(component.getClassName())) {
                services.remove(component.getClassName()).destroy();
                changed = true;
            }
        }
        // The keys are copied because services are removed while iterating.
        for (String name : new ArrayList<>(services.keySet())) {
            ShadowService shadow = shadowOf(services.get(name).get());
            int last = lastStartIds.get(name);
            // stopSelf() ends the service; stopSelf(id) only when id is its latest start.
            if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == last || shadow.getStopSelfResultId() == last)) {
                services.remove(name).destroy();
                changed = true;
            }
        }
        return changed;
    }

    /** Stops the app's service of the given class, as Context.stopService does, and lets the host end it. */
    public void stopService(Class<? extends Service> type) {
        app.stopService(new Intent(app, type));
        // The pump lets `startServices` see the stop and destroy the service.
        pump();
    }

    /** The running service of the given class, or null. */
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> c = services.get(type.getName());
        return c == null ? null : type.cast(c.get());
    }

    // ---- the user

    /** The view with the given id name on the screen: in the open dialog first, then in the top activity. */
    public View find(String idName) {
        // The id is looked up in the app's resources and in Android's, so `android:id/message` and
        // similar ids work. A value of 0 means no such id.
        int own = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        int android = app.getResources().getIdentifier(idName, "id", "android");
        if (own == 0 && android == 0) {
            throw new HostException("no id named " + idName);
        }
        // Only views that are shown count. In each window the app's id is tried before Android's.
        for (View root : windows()) {
            for (int id : new int[] {own, android}) {
                View v = id == 0 ? null : root.findViewById(id);
                if (v != null && v.isShown()) {
                    return v;
                }
            }
        }
        throw new HostException("no view " + idName + " on the screen");
    }

    /** The window roots on the screen, top first. */
    private List<View> windows() {
        List<View> roots = new ArrayList<>();
        Dialog d = dialog();
        if (d != null) {
            roots.add(d.getWindow().getDecorView());
        }
        Activity a = resumed();
        // The activity's window is searched only when no dialog is open, since the user can't
        // reach views behind a dialog.
        if (a != null && d == null) {
            roots.add(a.getWindow().getDecorView());
        }
        return roots;
    }

    /** Taps the view with the given id name: a touch at its middle, as a finger does, after scrolling it into sight. */
    public void tap(String idName) {
        View v = find(idName);
        if (!v.isEnabled()) {
            throw new HostException(idName + " is disabled");
        }
        touch(v);
    }

    /** Taps the item at the given position of a list, or picks it in a spinner. */
    public void tap(String idName, int position) {
        View v = find(idName);
        if (!(v instanceof AdapterView)) {
            throw new HostException(idName + " is no list");
        }
        AdapterView<?> list = (AdapterView<?>) v;
        // The position must lie within the adapter's items.
        if (position < 0 || list.getAdapter() == null || position >= list.getAdapter().getCount()) {
            throw new HostException(idName + " has no item " + position);
        }
        if (list instanceof AbsSpinner) {
            // A spinner gets its selection set directly, and the pump lets the selection listener
            // run.
            list.setSelection(position);
            pump();
            return;
        }
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            // A list is scrolled so that the item has a child view to touch.
            list.setSelection(position);
        }
        awaitFrame();
        // Child views are counted from the first visible position. For position 12 with position
        // 10 first visible, the child is 2.
        View item = list.getChildAt(position - list.getFirstVisiblePosition());
        if (item == null) {
            throw new HostException(idName + " shows no item " + position);
        }
        touch(item);
    }

    private void touch(View v) {
        // Asks the parents to scroll the whole view into sight, and the frame that follows updates
        // its position.
        v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
        awaitFrame();
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // The touch lands at the middle of the view, in window coordinates.
        float x = at[0] + v.getWidth() / 2f;
        float y = at[1] + v.getHeight() / 2f;
        // Both events share the down time, so together they form one gesture.
        long down = SystemClock.uptimeMillis();
        Dialog d = dialog();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
            event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            // A shown dialog takes the touch; otherwise the top activity does.
            if (d != null) {
                d.dispatchTouchEvent(event);
            } else {
                resumed().dispatchTouchEvent(event);
            }
            // The event came from the `MotionEvent` pool and goes back to it.
            event.recycle();
            // The finger rests briefly; after it lifts, the time of a tap passes (what Android does late, as a
            // list's item click or a single tap confirmed after the double-tap timeout, is done by then).
            waitFor(action == MotionEvent.ACTION_DOWN ? 0.05 : 0.4);
        }
    }

    /** Types the text into the field with the given id name, as the keyboard does, replacing what it held. */
    public void type(String idName, String text) {
        View v = find(idName);
        if (!(v instanceof EditText) || !v.isEnabled()) {
            throw new HostException(idName + " is no field to type into");
        }
        EditText field = (EditText) v;
        // The field takes focus, `setText` fires its text watchers, and the cursor goes to the
        // end; the pump then runs any work they posted.
        field.requestFocus();
        field.setText(text);
        field.setSelection(field.length());
        pump();
    }

    /** Logs in on the login screen as the driver does: types the cedula and the password and taps the login button. */
    public void logIn(String cedula, String password) {
        type("txtId", cedula);
        type("txtPassword", password);
        tap("btnLogin");
    }

    /** Presses the open dialog's button: positive, negative, neutral, or the button's text. */
    public void press(String button) {
        Dialog d = dialog();
        if (d == null) {
            throw new HostException("no dialog open");
        }
        View target = null;
        // `which` is 0 when a button label was given instead of positive, negative or neutral.
        int which = "positive".equals(button) ? DialogInterface.BUTTON_POSITIVE
                : "negative".equals(button) ? DialogInterface.BUTTON_NEGATIVE
                : "neutral".equals(button) ? DialogInterface.BUTTON_NEUTRAL : 0;
        if (which != 0 && d instanceof AlertDialog) {
            target = ((AlertDialog) d).getButton(which);
        } else {
            List<View> views = new ArrayList<>();
            collect(d.getWindow().getDecorView(), views);
            for (View v : views) {
                if (v instanceof Button && ((Button) v).getText().toString().equalsIgnoreCase(button)) {
                    target = v;
                }
            }
        }
        // A hidden button counts as no button.
        if (target == null || !target.isShown()) {
            throw new HostException("the dialog has no button " + button);
        }
        touch(target);
    }

    /** Presses the device's back key. */
    public void back() {
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        Dialog d = dialog();
        // The back key goes to an open dialog first; otherwise it goes to the top activity, if
        // any.
        if (d != null) {
            d.dispatchKeyEvent(down);
            d.dispatchKeyEvent(up);
        } else if (resumed() != null) {
            resumed().dispatchKeyEvent(down);
            resumed().dispatchKeyEvent(up);
        }
        // The pump lets a finish caused by the back key end the activity.
        pump();
    }

    // ---- the device

    /** The package of the device's camera app, which takes a picture for ACTION_IMAGE_CAPTURE. */
    private static final String CAMERA_APP = "com.android.camera2";

    /** Gives the device a back camera (id 0) and a front camera (id 1), and a camera app that takes pictures for other apps. */
    public void cameras() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // The back camera is set to 90° and the front to 270°.
        back.orientation = 90;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        ResolveInfo cameraApp = new ResolveInfo();
        cameraApp.activityInfo = new ActivityInfo();
        cameraApp.activityInfo.packageName = CAMERA_APP;
        cameraApp.activityInfo.name = CAMERA_APP + ".CaptureActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraApp);
        // Registers a MediaStore provider, so content URIs given as `EXTRA_OUTPUT` can be mapped
        // to files.
        Robolectric.setupContentProvider(DeviceCamera.MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /** The camera app takes a picture for the intent, into what its EXTRA_OUTPUT names; false when it is no such request. */
    private boolean takePhoto(Intent intent, ResolveInfo resolved) {
        Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Only an intent that resolved to the camera app and names an output gets a picture.
        if (resolved == null || !CAMERA_APP.equals(resolved.activityInfo.packageName) || output == null) {
            return false;
        }
        // A file URI is written at its path. Any other URI is mapped by the provider, which gives
        // null when it doesn't know it.
        File target = ContentResolver.SCHEME_FILE.equals(output.getScheme()) ? new File(output.getPath()) : DeviceCamera.MediaStoreProvider.file(output);
        if (target == null) {
            return false;
        }
        try (OutputStream out = new FileOutputStream(target)) {
            out.write(DeviceCamera.picture());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The device is at the given point: its GPS provider delivers the fix, and its network provider a coarser one. */
    public void gps(double latitude, double longitude) {
        ShadowLocationManager location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Both providers report the same point, the GPS fix with 5 m accuracy and the network fix
        // with 30 m.
        location.simulateLocation(fix(LocationManager.GPS_PROVIDER, latitude, longitude, 5));
        location.simulateLocation(fix(LocationManager.NETWORK_PROVIDER, latitude, longitude, 30));
        // The pump delivers the fixes to the app's location listeners.
        pump();
    }

    /** A fix from that provider, taken now. */
    public static Location fix(String provider, double latitude, double longitude, float accuracy) {
        Location fix = new Location(provider);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(accuracy);
        // Both the wall-clock time and the elapsed realtime are set, so the fix counts as fresh to
        // code comparing against either clock.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    /** Lets real time pass until the windows on the screen have been laid out by a frame (at most a second). */
    private void awaitFrame() {
        pump();
        // There are 50 waits of 0.02 s, a second at most. After that it returns silently even if
        // nothing was laid out.
        for (int i = 0; i < 50; i++) {
            boolean drawn = true;
            for (View root : new View[] {resumed() == null ? null : resumed().getWindow().getDecorView(),
                    dialog() == null ? null : dialog().getWindow().getDecorView()}) {
                // A window is drawn when it has a width and no layout is pending. A missing
                // activity or dialog counts as drawn.
                drawn &= root == null || (root.getWidth() > 0 && !root.isLayoutRequested());
            }
            if (drawn) {
                return;
            }
            waitFor(0.02);
        }
    }

    /** The screen as text: the top activity, its shown texts, fields and buttons, an open dialog, the last toast. */
    public String screen() {
        awaitFrame();
        StringBuilder out = new StringBuilder();
        Activity a = resumed();
        out.append("screen: ").append(a == null ? "(home screen: no activity of the app)" : a.getClass().getSimpleName()).append('\n');
        if (a != null) {
            describe(a.getWindow().getDecorView(), "  ", out);
        }
        Dialog d = dialog();
        if (d != null) {
            out.append("dialog:\n");
            describe(d.getWindow().getDecorView(), "  ", out);
        }
        // This is the latest toast, even one shown long before this call.
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) {
            out.append("last toast: \"").append(toast).append("\"\n");
        }
        for (String intent : outside) {
            out.append("opened outside the app: ").append(intent).append('\n');
        }
        // The list is cleared, so each intent that left the app is printed only once.
        outside.clear();
        return out.toString();
    }

    private void describe(View v, String indent, StringBuilder out) {
        // A view that is not `VISIBLE` is skipped together with everything inside it.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = idName(v);
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String text = t.getText().toString().replace("\n", "\\n");
            // `EditText` and `CompoundButton` are tested before `Button` because both extend it. A
            // clickable text view is also reported as a button.
            String kind = v instanceof EditText ? "field" : v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? "[x]" : "[ ]")
                    : v instanceof Button || v.isClickable() ? "button" : "text";
            // A text view with neither text nor an id name is left out.
            if (!text.isEmpty() || id != null) {
                out.append(indent).append(kind).append(id == null ? "" : " " + id).append(" \"").append(text).append('"');
                if (v instanceof EditText && text.isEmpty() && t.getHint() != null) {
                    out.append(" (hint \"").append(t.getHint()).append("\")");
                }
                out.append(v.isEnabled() ? "" : " (disabled)").append('\n');
            }
        } else if (v instanceof WebView) {
            out.append(indent).append("web").append(id == null ? "" : " " + id).append(' ').append(((WebView) v).getUrl()).append('\n');
        } else if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            // A list is described only through its child views, the rows on screen, and the return
            // keeps those rows from being visited a second time.
            out.append(indent).append("list ").append(id).append(" (").append(list.getAdapter() == null ? 0 : list.getAdapter().getCount()).append(" items)\n");
            for (int i = 0; i < list.getChildCount(); i++) {
                out.append(indent).append("  item ").append(list.getFirstVisiblePosition() + i).append(":\n");
                describe(list.getChildAt(i), indent + "    ", out);
            }
            return;
        } else if (v.isClickable() && id != null) {
            out.append(indent).append("button ").append(id).append(v.isEnabled() ? "" : " (disabled)").append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                describe(g.getChildAt(i), indent, out);
            }
        }
    }

    private String idName(View v) {
        if (v.getId() == View.NO_ID) {
            return null;
        }
        try {
            // An id with no resource entry makes the lookup throw, and it is then treated as
            // having no name.
            return v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void collect(View v, List<View> out) {
        // Collects the view and all its descendants in pre-order.
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Saves a PNG of the screen: the top activity's window, and an open dialog over it, dimmed behind (real pixels need @GraphicsMode(NATIVE)). */
    public void screenshot(File png) throws IOException {
        awaitFrame();
        Activity a = resumed();
        if (a == null) {
            throw new HostException("no activity on the screen");
        }
        View decor = a.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog d = dialog();
        if (d != null) {
            View window = d.getWindow().getDecorView();
            // The dim is black with alpha 150 of 255. The dialog is centred: a 1080×1920 screen
            // and a 900×600 dialog give a shift of 90, 660.
            canvas.drawColor(Color.argb(150, 0, 0, 0));
            canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        // Missing parent folders are created first.
        File dir = png.getAbsoluteFile().getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
