/*
 * Splash screen that decides where a launch goes next and refreshes stored settings on the way.
 * onCreate records the installed version and starts a country config download when a URL base is
 * stored. It then routes to the update dialog, to login, or to a background driver status check
 * whose code arrives in onResult through the ServerResultReceiver. onResult retries after
 * connection failures and clears the driver key on statuses 2 and 5. On other nonzero statuses it
 * tries to load migration data, and falls back to fetching driver preferences and opening
 * MainActivity. onResume requests network location or marks the region config loaded, depending on
 * whether a URL base is stored.
 */
package com.solvovo.tappsista.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import appinventor.ai_juansalcedo4.Tappsista.R;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.maps.model.LatLng;
import com.solvovo.tappsista.controllers.ServerController;
import com.solvovo.tappsista.countries.CountryHelper;
import com.solvovo.tappsista.easyMigration.MigrationContainerActivity;
import com.solvovo.tappsista.easyMigration.analytics.MigrationAnalytics;
import com.solvovo.tappsista.easyMigration.model.MigrationData;
import com.solvovo.tappsista.easyMigration.util.MigrationNavigator;
import com.solvovo.tappsista.easyMigration.remote.EasyServiceClient;
import com.solvovo.tappsista.preferences.DriverPreferencesTask;
import com.solvovo.tappsista.models.contentProviders.AppPreferences;
import com.solvovo.tappsista.services.GCMRegistration;
import com.solvovo.tappsista.utils.AppUtils;
import com.solvovo.tappsista.utils.ServerResultReceiver;
import com.solvovo.tappsista.utils.SingleLocationListener;
import com.solvovo.tappsista.utils.TappsistaApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashActivity extends BaseActivity implements ServerResultReceiver.ResultListener {

	/**
	 * Created in onCreate from the application context and also handed to CountryConfigTask and
	 * SingleLocationListener.
	 */
	private AppPreferences appPreferences;
	 
	private static final String TAG = SplashActivity.class.getSimpleName();

    /**
     * Request code sent with the location settings intent; onActivityResult does not act on it, so
     * after returning it is onResume that checks the provider again.
     */
    private static final int LOCATION_SETTINGS_REQUEST = 50;

	/**
	 * Wraps a main-thread Handler; DriverLocationTask sends its status codes through it into
	 * onResult.
	 */
	private ServerResultReceiver resultReceiver;

	public static final int STATUS_SUCCESS = 1;

	/**
	 * Sent by DriverLocationTask.onPostExecute when its result is "0" (no driver key, a failed
	 * request or parse, or a status of 0); onResult answers it with a retry three seconds later.
	 */
	public static final int REFRESH_CODE = 99;

	/**
	 * Toggled on each REFRESH_CODE, so the connection error toast shows on the first, third, fifth
	 * retry and so on; being static, it keeps its value across splash instances in one process.
	 */
	public static boolean errorIn;

	/**
	 * True from onCreate and onResume until onPause or onDestroy.
	 */
	public static boolean isVisible = false;

	/**
	 * Delay in milliseconds before goToLogin opens LoginActivity, which leaves the spinner on
	 * screen for a second.
	 */
	public static final int REDIRECT_DELAY_MS = 1000;

	/**
	 * This and loops are reset to 0 in each onCreate; being static, they would otherwise carry
	 * counts over from an earlier splash in the same process.
	 */
	public static int badConn;

	public static int loops;

	/**
	 * Also sent with the driver preferences request in lookupCountry; the value "unknown" skips
	 * the version display and storage in onCreate.
	 */
	private String versionName;

	/**
	 * Kept so that a later onResume can remove the previous listener before it registers a new
	 * one.
	 */
	private SingleLocationListener locationListener;

	// Toma los caracteres 0, 2 y 4 de una versión "x.y.z" y los une en un número
	private static int translatedVersion(String text){

		int version;

		try{

		// Example: "2.4.1" gives '2', '4', '1', so 241; a string shorter than five characters, or
		// one with a non-digit at those places, throws and yields 0.
		version = Integer.parseInt(""+text.charAt(0)+text.charAt(2)+text.charAt(4));
			
		} catch (Exception e){

			version = 0;

		}

		return version;

	}

	@Override
	public void onCreate(Bundle instanceState){

		super.onCreate(instanceState);

		// Se establece un layout
		setContentView(R.layout.activity_splash);

        // Keeps the display on while the splash waits for the server.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The hardware volume keys adjust the media stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// obtener nombre de la versión
		versionName = ((TappsistaApplication) this.getApplication()).getVersionName();

        isVisible = true;

		appPreferences = new AppPreferences(getApplicationContext());

		// The download runs only when getUrlBase does not hand back the sentinel passed as its
		// default; requestLocation handles the opposite case.
		if (!appPreferences.getUrlBase("variable_not_written_in_stored_preferences").equals("variable_not_written_in_stored_preferences"))
		{

			loadCountryConfig();

		}

		badConn = 0;

		loops = 0;

		// obtener el nombre de la versión instalada y mostrarla en el layout
		if (!versionName.equals("unknown")) {

			String storedVersion = appPreferences.getVersion();

			// A stored "---" always counts as changed; otherwise only characters 0, 2 and 4 are
			// compared, so "2.4.1" and "2.4.1-beta" both give 241 and count as equal.
			if (isVersionChanged(versionName,storedVersion)) {

				appPreferences.setVersion(versionName);

			}

			TextView versionView = (TextView)findViewById(R.id.version);

			String text = getString(R.string.version) + " " + versionName;

			versionView.setText(text);

            AppUtils.setAppVersion(versionName);

			appPreferences.setVersion(versionName);

		}

		// One full turn around the view's own center (0.5, 0.5 of itself) every 4000 ms at
		// constant speed, repeated without end.
		Animation rot = new RotateAnimation(0.0f, 360.0f,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);

		rot.setInterpolator(new LinearInterpolator());

		rot.setRepeatCount(Animation.INFINITE);
		rot.setDuration(4000);
		findViewById(R.id.animation_roller).startAnimation(rot);

		// The Handler is created on the main thread, so server results reach onResult on
		// the UI thread.
		resultReceiver = new ServerResultReceiver(new Handler());

		resultReceiver.setListener(this);

		// Routing starts only after resultReceiver has its listener, because the status task may
		// send to it.
		checkUpdate();

		TappsistaApplication app = (TappsistaApplication) this.getApplication();
        
        // Reports this screen to the application's tracker by its class name.
        app.trackScreen(SplashActivity.class.getName());

	}

	private void checkUpdate(){

		routeNextScreen();

	}

	private void routeNextScreen() {

		// The checks run in order: a saved cedula without the upgraded flag shows the update
		// dialog before registration is looked at; an unregistered or logged-out driver goes to
		// login; only a registered, logged-in driver gets the status check.
		if (AppPreferences.hasSavedCedula(getApplicationContext())
				&& !AppPreferences.isUpgraded(getApplicationContext())) {

			// Si hay una cédula guardada y no se ha actualizado, mostrar el diálogo de actualización
			showUpdateDialog();
            
		} else if (!appPreferences.isRegistered()) {

			// Si no está registrado ir a goToLogin
			goToLogin();

		} else {

			// Si el conductor inició sesión, iniciar la tarea DriverLocationTask()
			if (appPreferences.isDriverLoggedIn()) {

				// The driver status comes back through resultReceiver into onResult.
				new DriverLocationTask().execute(resultReceiver);

				// GCMRegistration starts alongside the status check and does not wait for its
				// result.
				this.startService(new Intent(this, GCMRegistration.class));
				Log.i(TAG,"REQUEST GCM KEY");

			} else {

				goToLogin();

			}
		}
	}

    @Override
    protected void onResume() {

        // This also runs on first display, since onResume follows onCreate, and again on returning
        // from location settings.
        isVisible = true;

        requestLocation();

        super.onResume();

    }

	private boolean isVersionChanged(String sVersion, String iVersion){
		
		if(!iVersion.equals("---")){

			int versionS = translatedVersion(sVersion);

			int versionI = translatedVersion(iVersion);

			// Two versions that both fail to parse become 0 and 0, and so compare as unchanged.
			return versionS != versionI;

		}else{

			return true;

		}

	}

    private void goToLogin(){

        // The main looper is named explicitly because the retry thread started in onResult also
        // calls goToLogin; finish keeps the splash out of the back stack.
        new Handler(getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {

                Intent i = new Intent(getApplicationContext(),LoginActivity.class);

                startActivity(i);

                finish();

            }
        }, REDIRECT_DELAY_MS);


    }

    /**
     * Asks whether the user is a driver or a client. A driver goes to login, and registerCountry
     * applies a default country first when the region config is not loaded. A client gets a second
     * dialog that opens the store listing or closes the app. Neither dialog can be dismissed with
     * Back.
     */
    private void showFirstQuestionDialog(){

        AlertDialog.Builder clear = new AlertDialog.Builder(this);

        clear.setCancelable(false);

        clear.setMessage(R.string.first_question);

        clear.setPositiveButton(R.string.driver, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                TappsistaApplication app = (TappsistaApplication) getApplication();
                app.trackEvent("Button","Button: Alert SplashActivity I'm Taxi Driver");

                if(!TappsistaApplication.getRegion(getApplicationContext()).getConfigLoaded()){

                    registerCountry();

                } else {

                    goToLogin();

                }

            }

        });


        clear.setNegativeButton(R.string.client, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                TappsistaApplication app = (TappsistaApplication) getApplication();
                app.trackEvent("Button","Button: Alert SplashActivity I'm User");

                AlertDialog.Builder dispatch = new AlertDialog.Builder(SplashActivity.this);

                dispatch.setCancelable(false);

                dispatch.setMessage(R.string.first_sorry);

                dispatch.setPositiveButton(R.string.dialog_button_play, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        TappsistaApplication app = (TappsistaApplication) getApplication();
                        app.trackEvent("Button","Button: Alert SplashActivity Go to Google Play Store");

                        try {

                            // The market: scheme opens the store app; if nothing handles it,
                            // ActivityNotFoundException falls back to the web listing; the splash
                            // finishes either way.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.driverapp.passenger.android")));

                        } catch (ActivityNotFoundException e) {

                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.driverapp.passenger.android")));

                        }

                        finish();

                    }

                });

                dispatch.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        TappsistaApplication app = (TappsistaApplication) getApplication();
                        app.trackEvent("Button","Button: Alert SplashActivity Exit DriverApp");

                        finish();

                    }

                });

                AlertDialog dA = dispatch.create();
                dA.show();

                // The message and button views are looked up after show(), because AlertDialog
                // builds them only then; button1 is the positive button and button2 the negative
                // one.
                TextView message = (TextView) dA.findViewById(android.R.id.message);

                message.setTypeface(null, Typeface.BOLD);
                message.setTextColor(Color.WHITE);
                message.setTextSize(20);
                ((Button) dA.findViewById(android.R.id.button1)).setTypeface(null, Typeface.BOLD);
                ((Button) dA.findViewById(android.R.id.button1)).setTextColor(Color.WHITE);
                ((Button) dA.findViewById(android.R.id.button1)).setTextSize(25);
                ((Button) dA.findViewById(android.R.id.button2)).setTypeface(null, Typeface.BOLD);
                ((Button) dA.findViewById(android.R.id.button2)).setTextColor(Color.WHITE);
                ((Button) dA.findViewById(android.R.id.button2)).setTextSize(25);

                dA.findViewById(android.R.id.button1).setBackgroundResource(R.drawable.green_button);
                dA.findViewById(android.R.id.button2).setBackgroundResource(R.drawable.red_button);

            }

        });

        final AlertDialog d = clear.create();
        d.show();

        // This applies the same styling as the client dialog, and below it gives the two buttons
        // equal width.
        TextView message = (TextView) d.findViewById(android.R.id.message);

        message.setTypeface(null, Typeface.BOLD);
        message.setTextColor(Color.WHITE);
        message.setTextSize(20);
        ((Button) d.findViewById(android.R.id.button1)).setTypeface(null, Typeface.BOLD);
        ((Button) d.findViewById(android.R.id.button1)).setTextColor(Color.WHITE);
        ((Button) d.findViewById(android.R.id.button1)).setTextSize(25);
        ((Button) d.findViewById(android.R.id.button2)).setTypeface(null, Typeface.BOLD);
        ((Button) d.findViewById(android.R.id.button2)).setTextColor(Color.WHITE);
        ((Button) d.findViewById(android.R.id.button2)).setTextSize(25);

        // With wrap_content width, a weight of 1 on both buttons splits the spare row width evenly
        // between them.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(3,3,3,3);
        params.weight=1;

        d.findViewById(android.R.id.button1).setLayoutParams(params);
        d.findViewById(android.R.id.button2).setLayoutParams(params);

        d.findViewById(android.R.id.button1).setBackgroundResource(R.drawable.green_button);
        d.findViewById(android.R.id.button2).setBackgroundResource(R.drawable.red_button);

    }

    /**
     * Applies, without asking, the config of whichever countries entry comes first in HashMap
     * iteration order, which is not the resource array's order; an empty array makes keyset[0]
     * throw. The base URL is R.string.country_services passed through AppUtils.hexToString.
     */
    private void registerCountry(){

        HashMap<String,LatLng> countries = CountryHelper.parseCityCenters(getResources().getStringArray(R.array.countries));

        String[] keyset = countries.keySet().toArray(new String[countries.keySet().size()]);

        LatLng coordinates = countries.get(keyset[0]);

        String base_url = AppUtils.hexToString(getString(R.string.country_services));

        TappsistaApplication.getRegion(getApplicationContext()).applyCountryConfig(base_url, appPreferences, coordinates);

        goToLogin();

    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only request code 115 ends the splash; other results, including the return from location
		// settings, are left alone.
		if (requestCode == 115){

			finish();

		}

	}

	/**
	 * Shown when a cedula is saved but the upgraded flag is not set; its only button opens
	 * RegisterActivity and finishes the splash.
	 */
	protected void showUpdateDialog() {

		AlertDialog.Builder clear = new AlertDialog.Builder(this);

		clear.setCancelable(false);

		clear.setTitle(R.string.dialog_update_title);

		clear.setMessage(R.string.dialog_update_body);

		clear.setPositiveButton(R.string.dialog_update_register, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which){

				Intent intent = new Intent(SplashActivity.this, RegisterActivity.class);

				startActivity(intent);

				finish();

			}

		});

		AlertDialog d = clear.create();

		d.show();

		TextView message = (TextView) d.findViewById(android.R.id.message);

		message.setTypeface(null, Typeface.BOLD);
		message.setTextColor(Color.WHITE);
		message.setTextSize(20);

		// Only button1 is styled, since no negative button is set.
		d.findViewById(android.R.id.button1).setBackgroundResource(R.drawable.green_button);
		((Button) d.findViewById(android.R.id.button1)).setTypeface(null, Typeface.BOLD);
		((Button) d.findViewById(android.R.id.button1)).setTextColor(Color.WHITE);
		((Button) d.findViewById(android.R.id.button1)).setTextSize(25);

	}

	/**
	 * REFRESH_CODE retries. Status 2 or 5 drops the stored driver key and goes to login. Any other
	 * code but 0, which only the REFRESH_CODE that follows it answers, continues to migration or
	 * the main screen.
	 */
	@Override
	public void onResult(int resultCode, Bundle resultData) {

		if(resultCode == REFRESH_CODE){

			if (errorIn){

				errorIn = false;

			} else {

				Toast.makeText(getApplicationContext(),R.string.connection_error, Toast.LENGTH_SHORT).show();

				errorIn = true;

			}

			// The three-second wait runs on its own thread so the UI thread is not blocked;
			// afterwards it starts a new status check if the driver is still logged in, otherwise
			// it goes to login.
			final Runnable delay = new Runnable() {

				@Override
				public void run() {

					try{

						Thread.sleep(3000);

					} catch (InterruptedException e) {

						e.printStackTrace();

					}

					if (appPreferences.isDriverLoggedIn()) {

						new DriverLocationTask().execute(resultReceiver);

					} else {

						goToLogin();

					}

				}

			};

			new Thread(delay).start();

		} else if (resultCode == 2 || resultCode == 5) {

			// This is the same preferences file and key that DriverLocationTask reads, so a later
			// status check finds no key and yields 0.
			SharedPreferences p = getApplicationContext().getSharedPreferences("co.solvovo.tappsista", Context.MODE_PRIVATE);

			p.edit().remove("driver_key").apply();

			Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
			startActivity(intent);
			finish();
			
		} else if (resultCode != 0) {

			// STATUS_SUCCESS (1) and every other status except 0, 2, 5 and REFRESH_CODE land here;
			// status 3, for example, takes the same path as 1.
			String driverId = appPreferences.getId();

			if (MigrationNavigator.isMigrationEnabled()) {

				runMigration(driverId);

			} else {

				lookupCountry();

			}

		}

	}

	private void runMigration(String driverId) {

		// A successful response with a body is stored and opens the migration screen; an error
		// response, a null body or a network failure all fall back to lookupCountry.
		EasyServiceClient.fetchMigrationData(driverId, AppPreferences.getDeviceId(this), new Callback<MigrationData>() {
			@Override
			public void onResponse(Call<MigrationData> call, Response<MigrationData> response) {

				if (response.isSuccessful() && response.body() != null) {

					appPreferences.setMigrationData(response.body());

					goToMigration();

				} else {

					lookupCountry();

				}

			}

			@Override
			public void onFailure(Call<MigrationData> call, Throwable t) {

				lookupCountry();

			}
		});

	}

	/**
	 * Requests the driver's preferences with the stored driver key, versionName and "1"; goToMain
	 * runs only from the callback, after the answer is stored as available features.
	 */
	private void lookupCountry() {

		DriverPreferencesTask.PreferencesCallback preferencesCallback = new DriverPreferencesTask.PreferencesCallback() {

			@Override
			public void onPreferencesReceived(String preferences) {

				appPreferences.setAvailableFeatures(preferences);

				goToMain();

			}

		};

		new DriverPreferencesTask(preferencesCallback).execute(DriverPreferencesTask.buildParams(appPreferences.getDriverKey(), versionName, "1"));

	}

    private void goToMigration(){

		Intent intent = new Intent(this, MigrationContainerActivity.class);
		startActivity(intent);
		finish();

	}

	private void goToMain() {

		Intent i;

		i = new Intent(getApplicationContext(),MainActivity.class);

		startActivity(i);

		finish();

	}

	private void loadCountryConfig(){

		// The region's country name selects the entry in the downloaded list; the match in
		// CountryConfigTask ignores case.
		String countryName = TappsistaApplication.getRegion(getApplicationContext()).getCountryName();

		CountryConfigTask countryConfig = new CountryConfigTask(appPreferences, countryName);

		countryConfig.execute("https://api.driverapp.example/api/v3/driverapp/drivers/countryconfig");

	}

	private void requestLocation(){

		// Location is requested only while no URL base is stored; once one is, the region is
		// marked config-loaded, which showFirstQuestionDialog reads to skip registerCountry.
		if(appPreferences.getUrlBase("variable_not_written_in_stored_preferences").equals("variable_not_written_in_stored_preferences")){

			LocationManager mlocManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

			if(mlocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ){

				// A minimum time and distance of 0 ask for updates as often as the provider sends
				// them.
				// The listener of an earlier resume is replaced, not added to.
				if (locationListener != null) {
					mlocManager.removeUpdates(locationListener);
				}
				locationListener = new SingleLocationListener(appPreferences,this);
				mlocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0f, locationListener);



			}else{

				// With the network provider off, AppUtils shows a dialog built around the location
				// settings intent; coming back from settings fires onResume and this check again.
				AppUtils.showLocationDisabledDialog(this, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), LOCATION_SETTINGS_REQUEST);

			}

		} else {

            TappsistaApplication.getRegion(getApplicationContext()).setConfigLoaded(true);

        }

	}

	@Override
	protected void onStart() {

		super.onStart();

		// Paired with reportActivityStop in onStop, so Google Analytics sees when this screen is
		// visible.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);

		// Report migration analytics
		reportMigration();

	}

	@Override
	protected void onStop() {

		super.onStop();

		GoogleAnalytics.getInstance(this).reportActivityStop(this);

	}

	@Override
	protected void onPause() {

		isVisible = false;

		super.onPause();

	}

	@Override
	protected void onDestroy() {

		isVisible = false;

		super.onDestroy();

	}

	/**
	 * Downloads the country list and stores the settings of the entry named countryName. Being
	 * static, it holds no activity reference, only the preferences and name it is given.
	 */
	public static class CountryConfigTask extends AsyncTask<String, Void, String> {

		private AppPreferences appPreferences;

		private String countryName;

		CountryConfigTask(AppPreferences pref, String country){

			appPreferences = pref;

			countryName = country;

		}

		@Override
		protected String doInBackground(String... params) {

			String result = null;

			try {

				// Any exception leaves result null, which onPostExecute skips, so the stored
				// config stays as it was.
				result = ServerController.post(params[0], null);

			} catch (Exception e) {

				e.printStackTrace();

			}

			return result;

		}

		@Override
		protected void onPostExecute(String json) {

			if (json != null) {

				parseConfig(json);

			}

		}

		void parseConfig(String json){

			try {

				JSONObject jsonObj = new JSONObject(json);

				int version = jsonObj.getInt("version");

				// Only newer lists are applied: with a stored version of 3, a response version of
				// 4 is applied and a version of 3 is skipped.
				if(version > appPreferences.getVersionJsonCountryConfig()) {

					JSONArray country = jsonObj.getJSONArray("country");

					int i = 0;

					JSONObject countryObj = null;

					// countryObj is reset to null on each non-matching entry, so after the loop it
					// is non-null only if a name matched, and then it holds that entry's "config";
					// the first match wins.
					for (i = 0; i < country.length(); i++) {

						countryObj = country.getJSONObject(i);

						if (countryObj.getString("name").equalsIgnoreCase(countryName)) {

							countryObj = countryObj.getJSONObject("config");

							break;

						} else {

							countryObj = null;

						}
					}

					if (countryObj != null) {

						JSONObject currency = countryObj.getJSONObject("currency");

                        StringBuilder urlBase = new StringBuilder();

                        urlBase.append(countryObj.getString("url_base"));

                        // A fixed API path, passed through AppUtils.hexToString, is appended to
                        // the country's url_base.
                        urlBase.append(AppUtils.hexToString("2f6170692f76332f7461707073697374612f"));

						appPreferences.saveCountryConfig(

                                urlBase.toString(),
								countryObj.getString("num_emergency"),
								countryObj.getString("num_support"),
								countryObj.getString("country_abbreviation"),
								countryObj.getInt("country_code"),
								countryObj.getString("polygon"),
								countryObj.getString("bucket_name"),
								currency.getString("format"),
								currency.getString("name"),
								currency.getInt("precision"),
								currency.getString("unit"),
								currency.getString("separator"),
								currency.getString("decimal"),
								countryObj.getString("bucket_name_documents"),
								countryObj.getString("register_documents")

                        );

						// The version is saved only after saveCountryConfig returns; a missing key
						// or wrong type throws first, leaving the old version so a later launch
						// tries again.
						appPreferences.setVersionJsonCountryConfig(version);

					}
				}

			} catch (Exception e){

				e.printStackTrace();

			}

		}
	}

	/**
	 * Posts the stored driver_key and sends the server's status to each receiver from the
	 * background thread. A result of "0" makes onPostExecute send REFRESH_CODE as well, whether it
	 * comes from a missing key, a failed request or parse, or a status of 0.
	 */
	public class DriverLocationTask extends AsyncTask <ResultReceiver, String, String> {

		private ResultReceiver[] receivers;

		@Override
		protected String doInBackground(ResultReceiver... output) {

			// Saved for onPostExecute, which runs after doInBackground returns.
			receivers = output;

			int status = 0;

			SharedPreferences p = getApplicationContext().getSharedPreferences("co.solvovo.tappsista", Context.MODE_PRIVATE);

			// "No_login" is the default when no key is saved; in that case no request is made and
			// the task returns "0".
			String driverKey = p.getString("driver_key", "No_login");

			if(!driverKey.equalsIgnoreCase("No_login")){

				List<BasicNameValuePair> params = new ArrayList<>();

				params.add(new BasicNameValuePair("driver_key", driverKey));

				try {

					String result = ServerController.post("https://api.driverapp.example/api/v3/driverapp/drivers/location", params);

					JSONObject jsonResult = new JSONObject(result);

					status = jsonResult.getInt("status");

				} catch (Exception e) {

					// A network or JSON failure returns before anything is sent, so the receivers
					// hear only REFRESH_CODE.
					return Integer.toString(0);

				}
				// Envía el estado del servidor a los receptores
				try {
					for(ResultReceiver rc : receivers){
						rc.send(status, null);
					}

				} catch (Exception e) {
					// If a send throws, the remaining receivers are skipped and the status still
					// reaches onPostExecute.
					return Integer.toString(status);
				}
			}
			return Integer.toString(status);

		}

		@Override
		protected void onPostExecute(String message){

			if (message.equals("0")) {

				for (ResultReceiver resultReceiver : receivers){
					resultReceiver.send(REFRESH_CODE, null);
				}

			}

			super.onPostExecute(message);

		}

	}
	
	/**
	 * Logs an app open keyed by the device id, with the previous brand id and overlap when
	 * migration data is stored, or nulls otherwise; data that runMigration stores during this
	 * visit is reported at a later onStart.
	 */
	private void reportMigration() {

		String driverId = AppPreferences.getDeviceId(this);

		MigrationData migrationData = appPreferences.getMigrationData();

		if (migrationData != null) {

			MigrationAnalytics.trackAppOpen(driverId, migrationData.previousBrandId, migrationData.overlap);

		} else {

			MigrationAnalytics.trackAppOpen(driverId, null, null);

		}

	}

}
