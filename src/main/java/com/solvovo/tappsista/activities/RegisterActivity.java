/*
 * Collects a new driver's details, validates them and submits them through RegisterController,
 * then moves to the next screen depending on which ServiceCallback method the controller calls.
 * onCreate first fills the city spinner from a bundled resource, and the server list requested in
 * onPostCreate later replaces it. cityNames and cityEntries are kept in one sorted order, so a
 * spinner position indexes both. After a successful registration, onActivityResult steps through
 * the required documents, photographing each one through CameraActivity, before the confirmation
 * screen opens. The registration request is covered by a progress dialog the user cannot cancel.
 */
package com.solvovo.tappsista.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import appinventor.ai_juansalcedo4.Tappsista.R;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.solvovo.tappsista.countries.CountryHelper;
import com.solvovo.tappsista.controllers.RegisterController;
import com.solvovo.tappsista.controllers.ServerController;
import com.solvovo.tappsista.utils.AppUtils;
import com.solvovo.tappsista.utils.InputValidator;
import com.solvovo.tappsista.utils.NetworkUtils;
import com.solvovo.tappsista.utils.ServiceCallback;
import com.solvovo.tappsista.utils.TappsistaApplication;
import com.solvovo.tappsista.utils.hidekeyboard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity 
     implements View.OnClickListener, ServiceCallback {
	/**
	 * Static flag, true from onCreate and onResume until onPause or onDestroy.
	 */
	public static boolean resumed;
	/**
	 * Created in onCreate and read by onRegistered and onActivityResult to get the register
	 * documents; being static, it holds the object made by the most recently created instance.
	 */
	static com.solvovo.tappsista.models.contentProviders.AppPreferences preferences;
	private static final String TAG = "RegisterActivity";
	private TappsistaApplication app;
	
	/**
	 * Request code for CameraActivity; onActivityResult only advances the document sequence for
	 * this code.
	 */
	private static final int CAMERA_REQUEST_CODE = 9898;
	private Spinner citySpinner;
	/**
	 * Parallel to cityNames: entry i holds the name and id of the city shown at spinner position
	 * i.
	 */
	private List<BasicNameValuePair> cityEntries;
	private List<String> cityNames;
    private RegisterController controller;
	
	/**
	 * Replaced with a fresh Bundle on each submit, so values from an earlier attempt never carry
	 * over.
	 */
	private Bundle formData = new Bundle();
	private ProgressDialog progressDialog;
	
	/**
	 * Sent as methodCode with the cities request so the reply can be told apart.
	 */
	private static final int CITIES_METHOD_CODE = 20; 
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		resumed = true;
		
		preferences = new com.solvovo.tappsista.models.contentProviders.AppPreferences(getApplicationContext());
		
        cityNames = new ArrayList<String>();
        cityEntries = new ArrayList<BasicNameValuePair>();
        
        citySpinner = (Spinner) findViewById(R.id.spinner);
        
        app = (TappsistaApplication) getApplication();
        
        TextView version = (TextView) findViewById(R.id.versionRegister);
		version.setText(app.getVersionName());
		 
       	 EditText editText = (EditText) findViewById(R.id.txtPasswd);
       	 // The no-space filter on the password, confirmation, cedula, plate and email fields
       	 // blocks spaces as they are typed.
       	 editText.setFilters(new InputFilter[] { InputValidator.NO_SPACE_FILTER });
       	 
       	 EditText editText2 = (EditText) findViewById(R.id.txtConfirm);
       	 editText2.setFilters(new InputFilter[] { InputValidator.NO_SPACE_FILTER });
       	 
       	 EditText editText3 = (EditText) findViewById(R.id.txtCedula);
       	 editText3.setFilters(new InputFilter[] { InputValidator.NO_SPACE_FILTER });
       	 
       	EditText editText4 = (EditText) findViewById(R.id.txtPlaca);
      	 editText4.setFilters(new InputFilter[] { InputValidator.NO_SPACE_FILTER });
      	 
      	EditText emailText = (EditText) findViewById(R.id.txtEmail);
      	emailText.setFilters(new InputFilter[] { InputValidator.NO_SPACE_FILTER });
      	 
      	// This is the same view as emailText, so the filter set above stays in place and only the
      	// text is pre-filled with the device's email.
      	EditText emailAccount = (EditText) findViewById(R.id.txtEmail);
      	emailAccount.setText(AppUtils.getDeviceEmail(this));

        ((Button) findViewById(R.id.btnRegister)).setOnClickListener(this);
        ((Button) findViewById(R.id.btnExitRegister))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
        // Must run after citySpinner is found, because onCitiesReceived ends in showCities, which
        // configures the spinner. No progress dialog exists yet, so its dismissProgress call does
        // nothing.
        loadBundledCities();
        // Created before onPostCreate, whose fetchCities passes it to the service as the receiver.
        controller = new RegisterController(this);
        
        View view = findViewById(R.id.registerScroll);
	    hidekeyboard.setup(view, this);
	    ((TappsistaApplication) getApplication()).trackScreen(RegisterActivity.class.getName());
    }

    @Override
    public void onClick(View view) {
    	((TappsistaApplication) getApplication()).trackEvent("Button", "Button: Register from RegisterActivity");
        // An empty city list is reported as a connection error, since neither the bundled nor the
        // server list produced a city.
        if (!NetworkUtils.isNetworkAvailable(getApplicationContext())
                || cityNames.size() == 0) {
            Toast.makeText(getApplicationContext(), getResources()
                    .getString(R.string.connection_error), Toast.LENGTH_LONG)
                    .show();
            return;
        } else if(InputValidator.hasEmptyFields((ViewGroup) findViewById(R.id.blockForm))
                    || citySpinner.getSelectedItemPosition() == Spinner.INVALID_POSITION) {
            Toast.makeText(getApplicationContext(), getResources()
                    .getString(R.string.incomplete_info), Toast.LENGTH_LONG)
                    .show();
            return;
        }
        int cityPosition = citySpinner.getSelectedItemPosition();
        // cityEntries and cityNames share one order, so the spinner position picks the matching
        // id; position 0 of ["Alpha","Beta"] yields Alpha's id.
        String cityId = cityEntries.get(cityPosition).getValue();
        String firstName = ((EditText) findViewById(R.id.txtFirstName)).getText()
                .toString().trim();
        String lastName = ((EditText) findViewById(R.id.txtLastName)).getText()
                .toString().trim();
        String password = ((EditText) findViewById(R.id.txtPasswd)).getText()
                .toString().trim();
        String repeat_passwd = ((EditText) findViewById(R.id.txtConfirm)).getText()
                .toString().trim();
        String cedula = ((EditText) findViewById(R.id.txtCedula)).getText()
                .toString().trim();
        String phone = ((EditText) findViewById(R.id.txtPhone)).getText()
                .toString().trim();
        String phone2 = ((EditText) findViewById(R.id.txtPhoneNumber2)).getText()
                .toString().trim();
        String email = ((EditText) findViewById(R.id.txtEmail)).getText()
                .toString().trim();
        String placa = ((EditText) findViewById(R.id.txtPlaca)).getText()
                .toString().trim();
        // Plates are trimmed and then upper-cased before validation and submission.
        placa=placa.toUpperCase();
        if (!validateForm(firstName, lastName, cedula, 
                    password, placa,
                    phone, email, cityId, repeat_passwd)) {
            return;
        }
        
        formData = new Bundle();
        formData.putString("firstname", firstName);
        formData.putString("lastname", lastName);
        formData.putString("cedula", cedula);
        formData.putString("password", password);
        formData.putString("phone", phone);
        formData.putString("phone_number_2", phone2);
        formData.putString("email", email);
        formData.putString("plates", placa);
        formData.putString("city_id", cityId);
        startRegistration();
    }
    
    /**
     * The checks run in a fixed order, last name before first name, and stop at the first failure.
     * That failure shows its toast and returns false, so the user sees one error at a time.
     */
    private boolean validateForm(String name, String lastname, String cedula, 
            String password, String plates, String phone, String email, 
            String cityId, String repeatPassword) {
        if (!InputValidator.isLongNonNumeric(lastname)) {
            showError(getResources().getString(R.string.lastname_error));
            return false;
        } else if (!InputValidator.isLongNonNumeric(name)) {
            showError(getResources().getString(R.string.name_error));
            return false;
        } else if (!TappsistaApplication.getRegion(getApplicationContext()).isValidPhone(phone)) {
            showError(getResources().getString(R.string.phone_error));
            return false;
        } else if (!InputValidator.isValidEmail(email)) {
            showError(getResources().getString(R.string.email_error));
            return false;
        } else if (!InputValidator.isValidNumericCode(cedula)) {
            showError(getResources().getString(R.string.cedula_error));
            return false;
        } else if (!InputValidator.hasMinimumLength(password)) {
            // The password message gets MIN_LENGTH_LONG as its single format argument.
            showError(String.format(
                    getResources().getString(R.string.password_error),
                    Integer.toString(InputValidator.MIN_LENGTH_LONG)));
            return false;
        } else if (!TappsistaApplication.getRegion(getApplicationContext()).isValidPlate(plates)) {
            showError(getResources().getString(R.string.plates_error));
            return false;
        } else if (cityId == null) {
            showError(getResources().getString(R.string.city_error));
            return false;
        } else if (!repeatPassword.equals(password)) {
            showError(getResources().getString(R.string.mismatch_passwords));
            return false;
        }
        return true;
    }
    
    private void showError(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }
    
    private void showProgress() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(getResources().getString(R.string.registering));
        progressDialog.setMessage(getResources().getText(R.string.please_wait));
        // Neither back nor a touch outside closes it; only dismissProgress or dismissAndConfirm
        // do.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

	
	@Override
	public void onResult(String texto, boolean showButton, String tutorialURL) {
		dismissProgress();
		Intent intentPendingActivity = new Intent(getApplicationContext(), 
		        PendingActivity.class);
        intentPendingActivity.putExtra("display", texto);
        intentPendingActivity.putExtra("tutorialURL", tutorialURL);
        if(!showButton){
            intentPendingActivity.putExtra("button", false);
            intentPendingActivity.putExtra("key.take-picture-photo", false);
             intentPendingActivity.putExtra("buttonclose", true);
        } else {
            intentPendingActivity.putExtra("button", true);
            intentPendingActivity.putExtra("key.take-picture-photo", true);
        }
        startActivity(intentPendingActivity);
        finish();
	}

	@Override
	public void onUpgraded(int messageId) {
		dismissProgress();
		Intent intentPendingActivity = new Intent(getApplicationContext(), PendingActivity.class);
        intentPendingActivity.putExtra("display", getString(messageId));
        intentPendingActivity.putExtra("button", false);
        intentPendingActivity.putExtra("upgraded", true);
        intentPendingActivity.putExtra("key.take-picture-photo", false);
        startActivity(intentPendingActivity);
        finish();
	}

	@Override
	public void onConnectionError() {
		dismissProgress();
		Toast.makeText(this, R.string.connection_error, Toast.LENGTH_LONG).show();
	}

	@Override
	public void dismissProgress() {
		// Does nothing when no dialog was created or it is already closed, as when
		// onCitiesReceived runs during onCreate.
		if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
		
	}

	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		// Runs after onCreate has finished, so controller and the bundled city list are ready
		// before the server request goes out.
		super.onPostCreate(savedInstanceState);
		fetchCities();
	}


    @Override
    public void onCitiesReceived(String message) {
        // Both lists are replaced only once the whole reply has parsed. If parsing fails they keep
        // the cities already shown.
        dismissProgress();
        // Keyed by name, so a repeated name keeps only the last id read. Example:
        // [{"name":"Beta","id":2},{"name":"Alpha","id":1}] gives cityNames ["Alpha","Beta"] and
        // cityEntries [("Alpha","1"),("Beta","2")].
        Map<String, String> names = new Hashtable<String, String>();
        try {
            // A reply that is not a JSON array, or an element without "name" or an "id" readable
            // as an int, throws JSONException and ends in the toast below.
            JSONArray citiesArray = new JSONArray(message);
            for (int i = 0; i < citiesArray.length(); i++) {
                JSONObject cityObj = citiesArray.getJSONObject(i);
                names.put(cityObj.getString("name"),
                        Integer.toString(cityObj.getInt("id")));
            }
            Set<String> keys = names.keySet();
            List<String> list = new ArrayList<String>();
            list.addAll(keys);
            // Natural String order is case-sensitive, so "Zeta" sorts before "alpha".
            Collections.sort(list);
            cityEntries.clear();
            cityNames.clear();
            for (String key : list) {
                cityEntries.add(new BasicNameValuePair(key, names.get(key) + ""));
                cityNames.add(key);
            }
            // An empty array leaves both lists empty, so showCities hides the spinner and onClick
            // then refuses with the connection error.
            showCities();
        } catch (JSONException e) {
            Toast.makeText(getApplicationContext(), R.string.fail_cities, 
                    Toast.LENGTH_SHORT).show();
        }
    }

	@Override
	public void onRegistered(UserRegistration userData) {
		 // Hides this screen while the camera or confirmation screen takes over.
		 setVisible(false);
	        com.solvovo.tappsista.models.contentProviders.AppPreferences appPreferences = new com.solvovo.tappsista.models.contentProviders.AppPreferences(getApplicationContext());
	        appPreferences.setRegisterInformationFlag(true);
	        appPreferences.setPreviousRegisterInformation(userData);
	        // The register documents are photographed next, one at a time (onActivityResult), then confirmed.
	        List<DocumentInfo> documents = preferences.getRegisterDocuments();
	        // A null or empty document list skips the photos and goes straight to confirmation.
	        if (documents != null && !documents.isEmpty()) {
	            dismissProgress();
	            startDocumentCapture(documents.get(0));
	        } else {
	            dismissAndConfirm();
	        }
	}
	
	@Override
	public void onMessageForActivity(String message, UserRegistration userData) {
		com.solvovo.tappsista.models.contentProviders.AppPreferences appPreferences = new com.solvovo.tappsista.models.contentProviders.AppPreferences(getApplicationContext());
        appPreferences.setRegisterInformationFlag(true);
        appPreferences.setPreviousRegisterInformation(userData);
        Intent newIntent = new Intent(this, RegisterInfoActivity.class);
		newIntent.putExtra("RegisterInfoActivity.addDocuments", false);
		newIntent.putExtra("RegisterInfoActivity.hideDocumentsUserInterface", true);
		newIntent.putExtra("RegisterInfoActivity.showCameraActivity", false);
		newIntent.putExtra("RegisterInfoActivity.textToDisplay", message);
		startActivity(newIntent);
		finish();
	}


	
	public void fetchCities() {
		// Without a network nothing is sent and no error is shown; the bundled cities stay in the
		// spinner.
		if (NetworkUtils.isNetworkAvailable(this)) {
            Intent intent = new Intent(this, ServerController.class);
            intent.putExtra("receiver", controller);
            intent.putExtra("uri", "https://api.cabservice.example/api/v3/driverapp/cities");
            intent.putExtra("http_verb", "GET");
            intent.putExtra("methodCode", CITIES_METHOD_CODE);
            intent.putStringArrayListExtra("out_data", null);
            startService(intent);
        }
	}	


    @Override
    public void showCities() {
        // With no cities the spinner is hidden rather than shown empty; nothing here makes it
        // visible again.
        citySpinner.setPrompt(getResources().getString(R.string.select_a_city));
        if (cityNames.size() > 0) {
            Log.i(TAG, "City List size " + cityNames.size());
            ArrayAdapter<String> cityAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, cityNames);
            cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            citySpinner.setAdapter(cityAdapter);
        } else {
            citySpinner.setVisibility(View.INVISIBLE);
        }
    }
    
    private void startRegistration() {
        showProgress();
        controller.submitRegistration(formData);
    }

    // Fills the city list from the bundled resource until the server list arrives
    private void loadBundledCities() {
        onCitiesReceived(AppUtils.readRawResource(this,
                CountryHelper.getCitiesResId()));
    }
    
    @Override
    protected void onStart() {
       super.onStart();
       GoogleAnalytics.getInstance(this).reportActivityStart(this); 
    }
       
    
    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this); 
    }
      
    
    
    @Override
    protected void onResume() {
        resumed = true;
        super.onResume();
    }
    
    @Override
    protected void onPause() {
    	resumed = false;
    	super.onPause();
    }
    
    @Override
    protected void onDestroy() {
        resumed = false;
    	super.onDestroy();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The returned extra is taken as the position of the document just handled, and the next
        // one is captured until the last is done. With 3 documents, index 0 leads to capturing
        // document 1, while index 2 leads to dismissAndConfirm. A missing extra leaves index -1,
        // which starts again at document 0.
        if(requestCode == CAMERA_REQUEST_CODE) {
            int index = -1;
            if(data.getExtras().containsKey("CameraActivity.KeyIndexFile")) {
                index = data.getExtras().getInt("CameraActivity.KeyIndexFile");
            }
            List<DocumentInfo> documents = preferences.getRegisterDocuments();
            // With no document list the result is ignored and the screen stays as it is.
            if (documents != null) {
                if (index < (documents.size() - 1)) {
                    index++;
                    DocumentInfo info = documents.get(index);
                    startDocumentCapture(info);
                } else {
                    dismissAndConfirm();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * The extras mark the capture as coming from registration and going to the documents bucket;
     * the request code routes the result back to onActivityResult.
     */
    private void startDocumentCapture(DocumentInfo document) {
        Intent cameraIntent = new Intent(this, CameraActivity.class);
        cameraIntent.putExtra("Key_From_Edit_Activity", false);
        cameraIntent.putExtra("Key_From_Register_Activity", true);
        cameraIntent.putExtra("Key_Is_Documents_Bucket", true);
        cameraIntent.putExtra("register.RegisterDocument", document);
        startActivityForResult(cameraIntent, CAMERA_REQUEST_CODE);
    }

    /**
     * Dismisses the progress dialog if one was created, then opens the confirmation screen and
     * finishes this activity.
     */
    private void dismissAndConfirm() {
        if(progressDialog != null) {
            progressDialog.dismiss();
        }
        goToConfirmation();
    }
    
    private void goToConfirmation() {
        startActivity(new Intent(this, ConfirmationRegisterActivity.class));
        finish();
    }
}
