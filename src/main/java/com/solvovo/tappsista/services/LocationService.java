/*
 * Runs a sticky background service that keeps two fixed-rate schedules. One sends a detailed
 * position to the update-location endpoint. The other posts a short record with the driver key and
 * invitation count to the location endpoint. Each reply's "updatetime" value reschedules the
 * executor that sent it, and both periods are forced to BUSY_PERIOD while the driver is busy. The
 * short-post reply also feeds night-extra and charge storage, booking invitations, direct orders
 * and driver messages, which are shown over MainActivity through AppUtils. Position, speed and
 * optional route history are shared through static fields and AppPreferences.
 */
package com.solvovo.tappsista.services;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import appinventor.ai_juansalcedo4.Tappsista.R;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.model.LatLng;
import com.solvovo.tappsista.activities.AvailabilityController;
import com.solvovo.tappsista.activities.MainActivity;
import com.solvovo.tappsista.controllers.ServerController;
import com.solvovo.tappsista.invitations.BookingSilo;
import com.solvovo.tappsista.location.GpsLocationProvider;
import com.solvovo.tappsista.location.LocationScheduler;
import com.solvovo.tappsista.models.contentProviders.AppPreferences;
import com.solvovo.tappsista.models.contentProviders.BookingPreferences;
import com.solvovo.tappsista.utils.AppUtils;
import com.solvovo.tappsista.utils.DirectInvitation;
import com.solvovo.tappsista.utils.GeoHash;
import com.solvovo.tappsista.utils.ServerHelper;
import com.solvovo.tappsista.utils.StringSetHolder;
import com.solvovo.tappsista.utils.TappsistaApplication;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This service sends the driver's current location to the server. There are 2
 * processes:
 * 
 * Background task: send location every defined period and retrieve messages,
 * bookings and night extra status. When driver status is busy this interval is
 * changed to 5 minutes.
 * 
 * Send location every n seconds: send detailed location to the server.
 * 
 */

@TargetApi(8)
public class LocationService extends Service {

	/**
	 * Seconds that pauseSendingTemporarily keeps the short location posts switched off before
	 * turning them back on.
	 */
	private static final long ALERT_DELAY = 240;
	/**
	 * In-memory route as "lat_lon;" records, built only while recordingHistory is on; it stays
	 * null until the first append.
	 */
	private static String locationHistory;
	public static final String PROVIDER_NAME = "GPS_PROVIDER";
	/**
	 * Shared provider, replaced on every onStartCommand and created by the detailed timer task if
	 * it is still null.
	 */
	public static GpsLocationProvider locationClient;
	static LocationScheduler locationTracker;
	public static final int MIN_INTERVAL = 10;
	private static final String TAG = "LocationService";
	/**
	 * Replaces whatever period scheduleLocationTimer or scheduleUpdateLocation is asked for while
	 * isDriverBusy is true.
	 */
	private static final int BUSY_PERIOD = 300;

	/**
	 * Last usable position, seeded from preferences in onCreate and overwritten only by a fix with
	 * two non-zero coordinates.
	 */
	public static LatLng lastLatLng;
	protected static double latitude;
	protected static double longitude;
	/**
	 * Current periods in seconds. They start at 0, so the first schedule call always builds an
	 * executor, and a later call with the same period leaves the running schedule alone.
	 */
	private int locationPeriod;
	private int updatePeriod;
	/**
	 * locationExecutor drives the detailed post and updateExecutor drives the short post; each is
	 * thrown away and rebuilt when its period changes.
	 */
	private ScheduledExecutorService locationExecutor;
	private ScheduledExecutorService updateExecutor;
	private GeoHash geohashEncoder;
	private static final int DEFAULT_PERIOD = 60;
	private static final String UPDATE_TIME_KEY = "updatetime";
	/**
	 * The two send paths use this limit differently. postLocation drops coordinates at 500 m or
	 * more, while sendDetailedLocation skips only above 500 m, so a fix of exactly 500 m goes out
	 * in detail but not in the short post.
	 */
	private static final int MAX_ACCURACY_METERS = 500;
	private static final String SEPARATOR = "_";
	private static final String RECORD_SEPARATOR = ";";
	private static boolean recordingHistory;
	/**
	 * Read by the short-post task just before its network call and cleared for a while by
	 * pauseSendingTemporarily.
	 */
	private static boolean sendingEnabled = true;
	private String storedValue = "";

	@Override
	public void onCreate() {
		super.onCreate();
		AppPreferences pref = new AppPreferences(getApplicationContext());
		// Gives getLastKnownLatLng a value before any fix has arrived.
		lastLatLng = pref.getLastLocation(this);
		geohashEncoder = new GeoHash();
	}

	/**
	 * The provider's callbacks push a location at once: on connect, and on connection failure only
	 * when it has switched to its fallback.
	 */
	private void initLocationClient() {
		locationClient = new GpsLocationProvider(getApplicationContext()) {
			@Override
			public void onConnected(Bundle connectionHint) {
				super.onConnected(connectionHint);
				// sendCurrentLocation itself requires usingFallback, so a connect without the
				// fallback sends nothing here and the first send waits for the timers.
				sendCurrentLocation();

			}

			@Override
			public void onConnectionFailed(ConnectionResult result) {
				super.onConnectionFailed(result);
				if (usingFallback) {
					sendCurrentLocation();
				}
			}

		};
	}

	/**
	 * Core thread count for every scheduled executor created in this service, including the pause
	 * timer.
	 */
	private static final int THREAD_POOL_SIZE = 5;

	@TargetApi(8)
	@Override
	/**
	 * Starts the location client and the periodic location tasks.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The provider of an earlier start is stopped before it is replaced.
		if (locationClient != null) {
			try {
				locationClient.stop();
			} catch (Throwable e) {
				Log.e(TAG, String.valueOf(e));
			}
		}
		initLocationClient();
		// handleResponse and handleBooking call add and contains on this set from worker threads,
		// so it must exist before the first reply arrives.
		if (MainActivity.bookingList == null) {
			MainActivity.bookingList = new StringSetHolder();
		}
		// Both schedules start at DEFAULT_PERIOD (60 s) until the first replies set new periods. A
		// repeated start with an unchanged period keeps the existing executors.
		scheduleLocationTimer(DEFAULT_PERIOD);
		scheduleUpdateLocation(DEFAULT_PERIOD);
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	private final IBinder binder = new LocalBinder();

	/**
	 * Lets clients in the same process reach this instance, for example to call
	 * pauseSendingTemporarily or stopExecutors.
	 */
	public class LocalBinder extends Binder {
		public LocationService getService() {
			return LocationService.this;
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}

	/**
	 * Reschedules the detailed-position task; its first run comes one full period after
	 * scheduling. For example, a reply with updatetime 30 while not busy differs from 60, so the
	 * old executor is shut down and the new one fires at 30, 60 and 90 s. A busy driver gets 300 s
	 * whatever the reply says.
	 */
	public void scheduleLocationTimer(int delay) {
		AppPreferences pref = new AppPreferences(getApplicationContext());
		if (isDriverBusy(pref)) {
			delay = BUSY_PERIOD;
		}
		if (this.locationPeriod != delay) {
			this.locationPeriod = delay;
			if (locationExecutor != null) {
				// shutdown stops future runs but lets a running task finish, so the post that
				// triggered this rescheduling still completes.
				locationExecutor.shutdown();
			}
			locationExecutor = Executors
					.newScheduledThreadPool(THREAD_POOL_SIZE);
			locationExecutor.scheduleAtFixedRate(new LocationUpdateTimerTask(),
					delay, delay, TimeUnit.SECONDS);
		}
	}

	/**
	 * Same rescheduling for the short post. When the driver is not busy, the new period is also
	 * stored in preferences; the busy period is never stored.
	 */
	public void scheduleUpdateLocation(int delay) {
		AppPreferences pref = new AppPreferences(getApplicationContext());
		if (isDriverBusy(pref)) {
			delay = BUSY_PERIOD;
		}
		if (this.updatePeriod != delay) {
			this.updatePeriod = delay;
			if (updateExecutor != null) {
				updateExecutor.shutdown();
			}
			updateExecutor = Executors
					.newScheduledThreadPool(THREAD_POOL_SIZE);
			if (!isDriverBusy(pref)) {
				pref.setLocationPeriod(delay);
			}
			updateExecutor.scheduleAtFixedRate(new LocationTimerTask(), delay,
					delay, TimeUnit.SECONDS);
			if (!isDriverBusy(pref)) {
				AppPreferences preferences = new AppPreferences(
						getApplicationContext());
				preferences.setLocationPeriod(delay);
			}
		}
	}

	private boolean isDriverBusy(AppPreferences pref) {
		// Both conditions must hold: cached status 2 and AppUtils.isAvailable false. Either one
		// alone keeps the normal period.
		return pref.getCache().getStatus() == 2 && !AppUtils.isAvailable(pref);
	}

	/**
	 * Sends both the short and the detailed post from the provider's current fix, but only when a
	 * client exists and is running on its fallback.
	 */
	public void sendCurrentLocation() {
		if (locationClient != null && locationClient.usingFallback) {
			Location location = locationClient.getLocation();
			postLocation(location);
			sendDetailedLocation(location);
		}
	}

	/**
	 * Task run by locationExecutor; it picks the source of the detailed position.
	 */
	private class LocationUpdateTimerTask extends TimerTask {

		@Override
		public void run() {
			Log.i(TAG, "running UpdateLocationTimerTask");
			try {
				if (locationClient == null) {
					initLocationClient();
				}
				// Because && binds tighter than ||, the stored position is used whenever the
				// fallback is not active, and also when Play services are unavailable and there is
				// no fallback. Only an active fallback with a usable source gives a live fix.
				if (!locationClient.isPlayServicesAvailable()
						&& locationClient.fallback == null
						|| !locationClient.usingFallback) {
					AppPreferences appPreferences = new AppPreferences(
							getApplicationContext());
					LatLng pos = appPreferences.getLastLocation(LocationService.this);
					// Only latitude and longitude are set on this Location, so its other fields
					// keep their defaults when it is sent.
					Location location = new Location(PROVIDER_NAME);
					location.setLatitude(pos.latitude);
					location.setLongitude(pos.longitude);
					sendDetailedLocation(location);
				} else {
					sendDetailedLocation(locationClient.getLocation());
				}

			} catch (Exception e1) {
				// Catching here keeps the schedule alive, since an exception escaping a
				// scheduleAtFixedRate task cancels all of its later runs.
				Log.e(TAG, e1.getMessage());
			}

		}
	}

	/**
	 * Task run by updateExecutor; it posts the provider's current fix.
	 */
	private class LocationTimerTask extends TimerTask {

		@Override
		public void run() {
			Log.i(TAG, "running LocationTimerTask");
			try {
				postLocation(locationClient.getLocation());
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

	/**
	 * The driver key, or "No_login" when absent, and the invitation count are always sent.
	 * Coordinates are added only for a usable fix. For example, a fix with accuracy 650 m produces
	 * a post with just those two fields.
	 */
	private void postLocation(Location location) {
		SharedPreferences mSP = getApplicationContext().getSharedPreferences(
				"co.solvovo.tappsista", Context.MODE_PRIVATE);
		String driverKey = mSP.getString("driver_key", "No_login");
		AppPreferences appPreferences = new AppPreferences(
				getApplicationContext());
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("driver_key", driverKey + ""));
		params.add(new BasicNameValuePair("invitation_count",
				BookingSilo.getInstance(getApplicationContext()).getBookingCount() + ""));
		// Null fixes, fixes of 500 m or worse and fixes with any zero coordinate still produce a
		// post, so the server still answers with a period, a status and messages.
		if (location == null
				|| location.getAccuracy() >= MAX_ACCURACY_METERS
				|| (location.getLatitude() == 0 || location.getLongitude() == 0)) {

		} else {
			params.add(new BasicNameValuePair("lat", location.getLatitude()
					+ ""));
			params.add(new BasicNameValuePair("lon", location.getLongitude()
					+ ""));
			params.add(new BasicNameValuePair("altitude", location
					.getAltitude() + ""));
			params.add(new BasicNameValuePair("bearing", location.getBearing()
					+ ""));
			params.add(new BasicNameValuePair("speed", location.getSpeed() + ""));
			params.add(new BasicNameValuePair("accuracy", location
					.getAccuracy() + ""));

			params.add(new BasicNameValuePair("geohash", geohashEncoder.encode(
					location.getLatitude(), location.getLongitude())
					+ ""));

			params.add(new BasicNameValuePair("time", location.getTime() + ""));

		}
		// The network call and the whole reply handling, including rescheduling and message
		// display, run on this task's background thread.
		class LocationPostTask extends AsyncTask<List, Void, Void> {

			@Override
			protected Void doInBackground(List... params) {
				try {
					// The flag is checked when the task runs, so a pause that starts after the
					// task was queued still suppresses the post.
					if (getSendingEnabled()) {
						postLocationUpdate(params[0]);
					}
				} catch (Exception e) {
					// Any failure, parse errors included, puts the short schedule back to
					// DEFAULT_PERIOD. This does nothing if the period is already 60.
					scheduleUpdateLocation(DEFAULT_PERIOD);
					Log.e(TAG, e.getMessage() == null ? "SD Card failed"
							: e.getMessage());
				}

				return null;
			}

		}
		new LocationPostTask().execute(params);
	}

	/**
	 * A null location maps to 0,0 and is ignored like any fix with a zero coordinate.
	 */
	private void sendDetailedLocation(Location location) {
		double lat = 0;
		double lon = 0;
		float speed = 0;
		if (location != null) {
			lat = location.getLatitude();
			lon = location.getLongitude();
			speed = location.getSpeed();
		}
		// Position and speed are saved for every non-zero fix, whatever its accuracy; only history
		// and the post depend on accuracy.
		if (lat != 0 && lon != 0) {
			lastLatLng = new LatLng(location.getLatitude(),
					location.getLongitude());
			LocationService.latitude = location.getLatitude();
			LocationService.longitude = location.getLongitude();
			saveLatLng(lastLatLng);
			saveSpeed(speed);
			if (!(location.getAccuracy() > MAX_ACCURACY_METERS)) {
				if (recordingHistory) {
					appendLocationHistory(location);
				}

				SharedPreferences mSP = getApplicationContext()
						.getSharedPreferences("co.solvovo.tappsista",
								Context.MODE_PRIVATE);
				String driverKey = mSP.getString("driver_key", "No_login");
				// Nothing is posted without a logged-in driver key, but the position has still
				// been stored above.
				if (!"No_login".equalsIgnoreCase(driverKey)) {
					List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
					params.add(new BasicNameValuePair("lat",
							LocationService.latitude + ""));
					params.add(new BasicNameValuePair("lon", longitude + ""));
					params.add(new BasicNameValuePair("altitude", location
							.getAltitude() + ""));
					params.add(new BasicNameValuePair("bearing", location
							.getBearing() + ""));
					params.add(new BasicNameValuePair("speed", location
							.getSpeed() + ""));
					params.add(new BasicNameValuePair("accuracy", location
							.getAccuracy() + ""));
					params.add(new BasicNameValuePair("geohash", geohashEncoder
							.encode(location.getLatitude(),
									location.getLongitude()) + ""));

					params.add(new BasicNameValuePair("time", location
							.getTime() + ""));
					params.add(new BasicNameValuePair("driver_key", "" + driverKey));
					params.add(new BasicNameValuePair("appid", AppUtils
							.getAndroidId(getApplicationContext())));

					// The application's coordinates are updated only when a post is actually made.
					final TappsistaApplication application = (TappsistaApplication) getApplication();
					if (application != null) {
						application.setLatitude(lat);
						application.setLongitude(lon);
					}
					// Only a JSONException from the reply is caught; it resets the detailed
					// schedule to DEFAULT_PERIOD.
					class DetailedLocationTask extends
							AsyncTask<List, Void, Void> {
						@Override
						protected Void doInBackground(List... params) {

							try {
								postUpdateLocation(params[0]);

							} catch (JSONException e) {
								scheduleLocationTimer(DEFAULT_PERIOD);
								Log.e(TAG, e.getMessage());
								e.printStackTrace();

							}

							return null;
						}
					}
					new DetailedLocationTask().execute(params);
				}
			}
		}
	}
	/**
	 * Acts only for a logged-in driver. It brings MainActivity forward with
	 * FLAG_ACTIVITY_NEW_TASK, which a start from a service context needs. It then sleeps 2 s on
	 * the calling background thread so the activity is up before the message is shown.
	 */
	protected void showUserAlert(String msg) {
		Context context = getApplicationContext();
		SharedPreferences mSP = context
				.getSharedPreferences("co.solvovo.tappsista",
						Context.MODE_PRIVATE);
		String value = mSP.getString(
				"driver_key",
				"No_login");
		if (value == null || !value.equals("No_login")) {

			Intent i = new Intent("intent.my.action");
			i.setComponent(new ComponentName(this.getPackageName(),
					MainActivity.class.getName()));
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				Log.e("showUserAlert: ", e.getMessage());
			}
			AppUtils.showMessage(context, msg);
		}
	}

	@Override
	public void onDestroy() {
		try {
			// Catching Throwable also covers a null locationClient when the service is destroyed
			// before any start.
			locationClient.stop();
		} catch (Throwable e) {
			Log.e(TAG, e.getMessage());
		}
		stopExecutors();
		super.onDestroy();
	}

	/**
	 * Shuts down both schedules and drops the executors; a task already running still finishes.
	 */
	public void stopExecutors() {

		if (this.locationExecutor != null) {
			this.locationExecutor.shutdown();
		}
		locationExecutor = null;
		if (this.updateExecutor != null) {
			this.updateExecutor.shutdown();
		}
		updateExecutor = null;
	}

	public boolean getSendingEnabled() {
		return sendingEnabled;
	}

	public void setSendingEnabled(boolean enabled) {
		this.sendingEnabled = enabled;
	}

	public static boolean getRecordingHistory() {
		return recordingHistory;
	}

	public static void setRecordingHistory(boolean recordingHistory) {
		LocationService.recordingHistory = recordingHistory;
	}

	public void appendLocationHistory(Location location) {
		// For example, 4.6097, -74.0817 becomes "4.6097_-74.0817;", appended both in memory and to
		// the stored route.
		String locationStr = String.valueOf(location.getLatitude()) + SEPARATOR
				+ String.valueOf(location.getLongitude()) + RECORD_SEPARATOR;
		if (locationHistory == null) {
			locationHistory = "";
		}
		locationHistory += locationStr;
		saveLocationString(locationStr);
	}

	private void saveLocationString(String locationStr) {
		// If storing fails, the error is logged and the record stays only in the in-memory
		// history.
		try {
			AppPreferences appPreferences = ((TappsistaApplication) this
					.getApplication()).getDataProvider();
			appPreferences.getCache().appendRoute(locationStr);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	public static String getLocationHistory() {
		return locationHistory;
	}

	public static void setLocationHistory(String locationHistory) {
		LocationService.locationHistory = locationHistory;
	}

	/**
	 * Gets preference key.
	 * 
	 * @return Returns the driver's SharedPreference key.
	 */
	private String getPreferenceKey() {
		// Returns "" while the stored id is the default "000". getBookingPreferences then returns
		// null.
		StringBuilder preferenceKey = new StringBuilder();
		SharedPreferences mSP = getApplicationContext().getSharedPreferences(
				"co.solvovo.tappsista", Context.MODE_PRIVATE);
		String id = mSP.getString("id", "000");
		if (!"000".equals(id)) {
			// The result is the shared preferences name, a dot and the driver id, naming a
			// per-driver preferences file.
			preferenceKey.append("co.solvovo.tappsista");
			preferenceKey.append(".");
			preferenceKey.append(id);
		}
		return preferenceKey.toString();
	}

	/**
	 * Returns the per-driver booking preferences, or null while no driver id is stored.
	 */
	private BookingPreferences getBookingPreferences() {
		String prefName = getPreferenceKey();
		return !prefName.equalsIgnoreCase("") ? new BookingPreferences(
				getApplicationContext()
						.getSharedPreferences(prefName, MODE_PRIVATE)) : null;
	}

	public static double getLatitude() {
		return latitude;
	}

	public static double getLongitude() {
		return longitude;
	}

	/**
	 * Prefers the in-memory position and otherwise uses the region's zone center, for example when
	 * lastLatLng is still null because onCreate has not run.
	 */
	public static LatLng getLastKnownLatLng(Context context) {
		LatLng pos;
		if (lastLatLng != null) {
			pos = lastLatLng;
		} else {
			AppPreferences appPreferences = new AppPreferences(
					context.getApplicationContext());
			pos = TappsistaApplication.getRegion(context.getApplicationContext()).getZoneCenter(
					appPreferences);
		}

		return pos;
	}

	/**
	 * Errors, such as an application of another type, are logged and the position is kept only in
	 * memory.
	 */
	private void saveLatLng(LatLng location) {
		try {
			AppPreferences appPreferences = ((TappsistaApplication) this
					.getApplication()).getDataProvider();
			appPreferences.setLastLocation(location.latitude, location.longitude);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	private void saveSpeed(float speed) {
		try {
			AppPreferences appPreferences = ((TappsistaApplication) this
					.getApplication()).getDataProvider();
			appPreferences.setSpeed(speed);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * Each call stores a new scheduler, so stopTracking reaches only the one from the most recent
	 * call.
	 */
	public static void startTracking() {
		locationTracker = new LocationScheduler();
		locationTracker.start();
	}

	public static void stopTracking() {
		if (locationTracker != null) {
			locationTracker.stop();
		}
	}

	public static boolean isLocationClientConnected() {
		// Reports whether a location source exists, not whether the provider is currently
		// connected.
		return locationClient != null
				&& (locationClient.isPlayServicesAvailable() || locationClient.fallback != null);
	}

	/**
	 * Posts the detailed location, updates the main screen and reschedules
	 * the location timer.
	 */
	private void postUpdateLocation(List<BasicNameValuePair> params)
			throws JSONException {
		JSONObject response = ServerHelper
				.postFormJson(
						"https://api.rides.example/api/v3/driverapp/drivers/updatelocation",
						params);
		Activity activity = TappsistaApplication.getCurrentActivity();
		// The screen is updated only while MainActivity is the current activity and its btnlibre
		// button is enabled.
		if (activity != null && activity instanceof MainActivity) {
			Button btnlibre = (Button) activity.findViewById(R.id.btnlibre);
			if (btnlibre.isEnabled()) {
				MainActivity mainActivity = (MainActivity) activity;
				AvailabilityController ac = new AvailabilityController(
						mainActivity, new AppPreferences(
								mainActivity.getApplicationContext()));
				mainActivity.currentScreen = ac.applyAvailabilityJson(response,
						mainActivity.currentScreen);
			}
		}

		// Without "updatetime", getInt throws, the status check is skipped and the timer returns
		// to 60 s. For example, {"updatetime":45,"status":1} sets a 45 s period.
		int time = DEFAULT_PERIOD;
		try {
			time = response.getInt(UPDATE_TIME_KEY);
			int statusUserService = response.getInt("status");
			switch (statusUserService) {
			case 2:
			case 5:
				showUserAlert("97&&");
				break;
			default:
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached after every reply that parses, so the detailed schedule always follows the
		// latest answer.
		scheduleLocationTimer(time);
		Log.i(TAG, " Period, time for updatelocation:" + locationPeriod);

	}

	private void postLocationUpdate(List<BasicNameValuePair> params)
			throws Exception {
		final SharedPreferences mSP = getApplicationContext()
				.getSharedPreferences("co.solvovo.tappsista", Context.MODE_PRIVATE);
		String result = ServerController.postForm(
				"https://api.rides.example/api/v3/driverapp/drivers/location",
				params);
		JSONObject response = new JSONObject(result);
		// A missing "updatetime" keeps the current short period, whereas the detailed path falls
		// back to DEFAULT_PERIOD.
		int time = updatePeriod;
		if (response.has(UPDATE_TIME_KEY)) {
			time = response.getInt(UPDATE_TIME_KEY);
		}
		if (response.has("location_radius")) {
			// The radius is stored multiplied by 1000, so 2.5 becomes 2500.
			new AppPreferences(getApplication())
					.setLocationRadius(response
							.getDouble("location_radius") * 1000);
		}
		// The new period is applied before the status is read. If "status", "messages" or
		// "broadcast_messages" is missing, the exception reaches LocationPostTask, which then
		// resets the period to DEFAULT_PERIOD.
		scheduleUpdateLocation(time);
		Log.i(TAG, " Period, time for location:" + time);
		int statusUserService = response.getInt("status");
		// Status 2 or 5 shows the alert only; booking handling and messages are skipped for that
		// reply.
		switch (statusUserService) {
		case 2:
		case 5:
			showUserAlert("97&&");
			break;
		default:
			handleResponse(response);
			// Messages pop up over MainActivity only while the booking cache's "pending" flag is
			// off (0). Otherwise they go through the pickup display methods.
			int pending = new AppPreferences(getApplicationContext()).getCache().isPending() ? 1 : 0;
			parseMessages(response.getJSONArray("messages"), pending);
			parseMessages(response.getJSONArray("broadcast_messages"), pending);
		}

	}

	/**
	 * Parses driver messages from a JSONArray.
	 */
	private void parseMessages(JSONArray messages, int pending) {
		// With no booking preferences (no stored driver id) the status counts as 0, so messages are
		// never treated as during a pickup.
		BookingPreferences bookingPreferences = getBookingPreferences();
		int status = 0;
		if (bookingPreferences != null) {
			status = bookingPreferences.getStatus();
		}
		JSONObject message;
		for (int i = 0; i < messages.length(); i++) {
			try {
				message = messages.getJSONObject(i);
				int type = message.getInt("message_type");
				String mes = message.getString("message");
				int id = message.getInt("id");
				String timeNow = DateFormat.getTimeInstance().format(new Date());
				// During a pickup the message is also handed over as a push payload
				if (status == 3) {
					// JSONObject.quote keeps quotes and line breaks in the message text valid
					// inside the payload.
					String push = "{push_type: 4,\nmessage: " + JSONObject.quote(mes)
							+ " ,\nmessage_type: \"3\",\nid: \"433\",\ndriver_status: \"3\" }";
					TappsistaApplication application = (TappsistaApplication) getApplication();
					if (application != null) {
						application.handlePushMessage(push);
					}
				}
				// Types 1 and 3 pop up as dated messages with their id, and type 4 as a button
				// message, each after a 2 s wait on this thread. In the pickup branch only types 3
				// and 4 are shown. For example, status 3 with type 3 gives both the push handoff
				// and showPickupMessage, while status 0 with pending 1 and type 1 shows nothing.
				if (status != 3 && pending == 0) {
					if ((type == 3)
							|| (type == 1)) {
						Intent intent = new Intent("intent.my.action");
						intent.setComponent(new ComponentName(this
								.getPackageName(), MainActivity.class.getName()));
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getApplicationContext().startActivity(intent);
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							Log.e("parseJSONMessages: ", e.getMessage());
						}
						AppUtils.showMessage(getApplicationContext(),
								"2&&" + mes
										+ "&&1"
										+ "&&" + timeNow + "&&" + String.valueOf(id));
					}
					if (type == 4) {

						Intent intent = new Intent("intent.my.action");
						intent.setComponent(new ComponentName(this
								.getPackageName(), MainActivity.class.getName()));
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getApplicationContext().startActivity(intent);
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							Log.e("parseJSONMessages: ", e.getMessage());
						}
						AppUtils.showButtonMessage(getApplicationContext(), mes);
					}
				} else {
					if (type == 3) {
						AppUtils.showPickupMessage(getApplicationContext(),
								"2&&" + mes
										+ "&&1"
										+ "&&" + timeNow);
					}
					if (type == 4) {
						AppUtils.showPickupButtonMessage(getApplicationContext(),
								mes);
					}
				}
			} catch (JSONException e) {

				Log.e(TAG, e.getMessage());
			}
		}

	}

	/**
	 * Handle post location response to continue tracking.
	 */
	private void handleResponse(JSONObject response) {
		BookingPreferences bookingPreferences = getBookingPreferences();
		int bookingStatus = 0;
		if (bookingPreferences != null) {
			bookingStatus = bookingPreferences.getStatus();
		}
		try {
			updateNightStatus(response.getInt("night_extra"));
			storeDriverStatus(response.getInt("charge_status"),
					response.getString("charge_message"));
			int status = response.getInt("status");
			if (status == 3) {
				// A direct order takes precedence, and any bookings in the same reply are ignored.
				if (response.has("direct")) {
					JSONObject order = response.getJSONObject("direct");
					int id = order.getInt("id");
					String clientName = order.getString("name");
					String paymentMethod = order.getString("payment_method");
					AppUtils.showMessage(getApplicationContext(),
							buildDirectMessage(id, clientName, paymentMethod));

				} else {
					// The reply itself is handled as the first booking. The array loop starts at
					// index 1, so the array's first element is not handled here.
					handleBooking(response, bookingStatus);
					if (response.has("bookings")) {
						JSONArray bookings = response.getJSONArray("bookings");
						int size = bookings.length();
						for (int i = 1; i < size; i++) {
							JSONObject booking = bookings.getJSONObject(i);
							handleBooking(booking, bookingStatus);
						}
					}
				}

			} else {
				// The status-4 invitation needs a local booking status other than 3, no finished
				// booking and a cached status of 1. Its key is added to bookingList before any
				// display.
				if (bookingStatus != 3
						&& status == 4
						&& !MainActivity.bookingFinished) {
					AppPreferences appPreferences = new AppPreferences(
							getApplicationContext());
					if (appPreferences.getCache().getStatus() == 1) {
						String bookingKey = response.getString("booking_id");
						MainActivity.bookingList.add(bookingKey);
						String approxAddress = response
								.getString("approx_address");
						String lat = response.getString("lat");
						String lon = response.getString("lon");
						String neighborhood = response
								.getString("neighborhood");
						String timeNow = DateFormat.getTimeInstance().format(
								new Date());

						// The popup appears only when a previous booking key exists and differs
						// from this one, ignoring case.
						if (MainActivity.oldBooking != null
								&& !MainActivity.oldBooking
										.equalsIgnoreCase(bookingKey)) {

							Intent intent = new Intent("intent.my.action");
							intent.setComponent(new ComponentName(this
									.getPackageName(),
									MainActivity.class.getName()));
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getApplicationContext().startActivity(intent);

							AppUtils.showMessage(getApplicationContext(),
									"99&&" + bookingKey + "&&" + approxAddress
											+ "&&" + lat + "&&" + lon + "&&"
											+ neighborhood + "&&" + timeNow);
						}
					}
				} else if (status == 2
						|| status == 5) {
					AppUtils.showMessage(getApplicationContext(),
							String.valueOf(97));
				} else if (status == 7) {
					// Status 7 hands the booking key to the pickup display.
					String bookingKey = response.getString("booking_id");
					AppUtils.showPickupMessage(getApplicationContext(),
							"3&&" + bookingKey);
				}
			}
		} catch (JSONException e) {
			// This runs on the post's worker thread; a toast needs the main looper.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(LocationService.this, getString(R.string.connection_error),
							Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	/**
	 * An invitation is shown only when the local booking status is 1, the key is not yet in
	 * bookingList and BookingSilo judges it within range. Cached booking data is cleared before
	 * the popup.
	 */
	private void handleBooking(JSONObject booking, int bookingStatus)
			throws JSONException {
		String bookingKey = booking.getString("booking_id");
		if (bookingStatus == 1
				&& !MainActivity.bookingList.contains(bookingKey)) {
			String approxAddress = booking.getString("approx_address");
			String lat = booking.getString("lat");
			String lon = booking.getString("lon");
			String timeNow = DateFormat.getTimeInstance().format(new Date());
			DirectInvitation invitation = new DirectInvitation(bookingKey, approxAddress,
					lat, lon, "", timeNow);
			if (BookingSilo.getInstance(getApplicationContext()).isWithinRange(invitation)) {
				resetBookingState();
				Intent intent = new Intent("intent.my.action");
				intent.setComponent(new ComponentName(this.getPackageName(),
						MainActivity.class.getName()));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getApplicationContext().startActivity(intent);
				AppUtils.showMessage(getApplicationContext(),
						buildBookingMessage(bookingKey, approxAddress, lat, lon, "",
								timeNow));
			}
		}
	}

	/**
	 * Builds an "&&"-delimited message. For example, key B1, address Calle 5, lat 4.6, lon -74.0,
	 * an empty neighborhood and time 10:15:00 give "1&&B1&&Calle 5&&4.6&&-74.0&&&&10:15:00".
	 */
	private String buildBookingMessage(String bookingKey, String approxAddress,
			String lat, String lon, String neighborhood, String timeNow) {
		return "1&&" + bookingKey + "&&" + approxAddress + neighborhood + "&&"
				+ lat + "&&" + lon + "&&" + neighborhood + "&&" + timeNow;
	}

	/**
	 * For example, id 12, name Client and method cash give "75&&12&&Client&&cash".
	 */
	private String buildDirectMessage(int id, String clientName,
			String paymentMethod) {
		return "75&&" + id + "&&" + clientName + "&&" + paymentMethod;
	}

	/**
	 * Resets driver's booking state.
	 */
	private void resetBookingState() {
		// Failures are logged, and the invitation is still shown afterwards.
		try {
			AppPreferences appPreferences = new AppPreferences(
					getApplicationContext());
			appPreferences.getCache().clearBookingData();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	private void storeDriverStatus(int status, String text) {
		try {
			AppPreferences appPreferences = ((TappsistaApplication) this
					.getApplication()).getDataProvider();
			// The message is stored upper-cased, so "low balance" is saved as "LOW BALANCE".
			appPreferences.setChargeMessage(text.toUpperCase());
			appPreferences.setChargeStatus(status);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	private void updateNightStatus(int nightExtra) {

		try {
			AppPreferences appPreferences = ((TappsistaApplication) this
					.getApplication()).getDataProvider();
			// Any non-zero value turns the state on; for example, 2 stores true.
			if (nightExtra == 0) {
				appPreferences.setNightHolidayState(false); // NOT NIGTH
			} else {
				appPreferences.setNightHolidayState(true); // NIGTH EXTRA
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * Turns short posts off for ALERT_DELAY (240 s), then turns them on again and clears the
	 * pending flag on the given preferences. Each call sets its own timer, so a pause at 0 s
	 * followed by another at 100 s ends at 240 s, not at 340 s.
	 */
	public void pauseSendingTemporarily(final AppPreferences prefs) {
		setSendingEnabled(false);
		ScheduledExecutorService pauseExecutor = Executors
				.newScheduledThreadPool(THREAD_POOL_SIZE);
		pauseExecutor.schedule(new TimerTask() {
			public void run() {
				setSendingEnabled(true);
				prefs.getCache().setPending(false);
			}
		}, ALERT_DELAY, TimeUnit.SECONDS);
		// The delayed task still runs; the pool's threads end after it.
		pauseExecutor.shutdown();
	}
}
