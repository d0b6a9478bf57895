/*
 * Shows the registration data saved earlier, read-only, for a last check before the driver
 * completes sign-up. setupViews loads the stored profile into static fields, fills the text fields
 * and the city spinner, and wires buttons that open the terms and privacy pages. Finishing clears
 * the stored register-information flag and shows a full-screen success dialog. The dialog can
 * email the document photos through the static sendRegistrationPhotos, which other screens can
 * also call with any Context, and then closes this screen.
 */
package com.solvovo.tappsista.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import appinventor.ai_juansalcedo4.Tappsista.R;

import com.solvovo.tappsista.countries.CountryHelper;
import com.solvovo.tappsista.models.contentProviders.AppPreferences;
import com.solvovo.tappsista.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfirmationRegisterActivity extends BaseActivity {

	/**
	 * Static fields set on each setupViews call and shared by every instance of this screen.
	 */
	private static AppPreferences appPreferences;
	private static UserRegistration userProfile;

	TextView nameField;
	TextView lastNameField;
	TextView cellPhoneField;
	TextView cellPhone2Field;
	TextView emailField;
	TextView cedulaField;
	TextView passwordField;
	TextView platesField;
	Spinner citySpinner;
	Button termsButton;
	Button privacyButton;
	Button finishButton;
	Button sendEmailsButton;

	static Dialog successDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirmation_register);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setupViews();

	}

	private void setupViews() {

		// The profile may be null when nothing was saved, and then the fields keep their layout
		// defaults.
		appPreferences = new AppPreferences(getApplicationContext());
		userProfile = appPreferences.getPreviousRegisterInformation();

		lastNameField = (TextView) findViewById(R.id.ConfirmationRegisterActivity_EditText_LastName);
		nameField = (TextView) findViewById(R.id.ConfirmationRegisterActivity_EditText_Name);
		cellPhoneField = (TextView) findViewById(R.id.ConfirmationRegisterActivity_EditText_CellPhone);
		cellPhone2Field = (TextView) findViewById(R.id.ConfirmationRegisterActivity_EditText_CellPhone2);
		emailField = (TextView) findViewById(R.id.ConfirmationRegisterActivity_EditText_Email);
		cedulaField = (TextView) findViewById(R.id.ConfirmationRegisterActivity_EditText_Cedula);
		passwordField = (TextView) findViewById(R.id.ConfirmationRegisterActivity_EditText_Password);
		platesField = (TextView) findViewById(R.id.ConfirmationRegisterActivity_EditText_Plates);
		citySpinner = (Spinner) findViewById(R.id.ConfirmationRegisterActivity_Spinner_City);

		if (userProfile != null) {
			populateFields();
		}
		
		termsButton = (Button) findViewById(R.id.ConfirmationRegisterActivity_Button_Terms_Conditions);
		termsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppUtils.openWebView(ConfirmationRegisterActivity.this, getString(R.string.load_policy_url));
			}
		});

		privacyButton = (Button) findViewById(R.id.ConfirmationRegisterActivity_Button_Privacy_Policies);
		privacyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppUtils.openWebView(ConfirmationRegisterActivity.this, getString(R.string.load_privacy_policies_url));
			}
		});

		finishButton = (Button) findViewById(R.id.ConfirmationRegisterActivity_Button_Finish);
		finishButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finishRegistration();
			}
		});

		sendEmailsButton = (Button) findViewById(R.id.ConfirmationRegistrActivity_Button_Send_Emails);
		sendEmailsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendRegistrationPhotos(ConfirmationRegisterActivity.this);
			}
		});

	}

	/**
	 * Builds a multi-send email to the configured photo address, with the stored id in the
	 * subject and the document photos taken so far attached. Failure to start the chooser is
	 * printed and otherwise ignored.
	 */
	public static void sendRegistrationPhotos(Context context) {
		// With no stored documents, or none with a path, the email goes out with an empty
		// attachment list.
		AppPreferences preferences = new AppPreferences(context.getApplicationContext());
		ArrayList<Uri> photos = new ArrayList<Uri>();
		List<DocumentInfo> documents = preferences.getRegisterDocuments();
		if (documents != null) {
			// CameraActivity keeps each document's photo path in the third field.
			for (DocumentInfo document : documents) {
				if (document.getIssuePlace() != null) {
					photos.add(Uri.fromFile(new File(document.getIssuePlace())));
				}
			}
		}
		final Intent emailIntent = new Intent(
				android.content.Intent.ACTION_SEND_MULTIPLE);
		// The message/rfc822 type tells the chooser to offer mail apps rather than any app that
		// accepts files.
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { context.getString(R.string.fotos_correo) });
		// The stored id goes in the subject so each email of photos can be matched to a driver.
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Taxista id = " + preferences.getId());
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
				"Fotos de documentos de registro.");
		emailIntent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, photos);

		try {
			context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void finishRegistration() {
		// The flag is cleared before the dialog opens, so it stays cleared even if the driver
		// leaves the dialog with Back.
		appPreferences.setRegisterInformationFlag(false);
		showSuccessDialog();
	}

	private void showSuccessDialog() {
		// A full-screen theme with no title bar makes the success message fill the whole screen.
		successDialog = new Dialog(this,
				android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		successDialog.setContentView(R.layout.dialog_register_successful);

		final TextView link = (TextView) successDialog
				.findViewById(R.id.link_service_points);

		link.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppUtils.openWebView(ConfirmationRegisterActivity.this,
						getString(R.string.service_points_url));
			}

		});
		Button sendEmail = (Button) successDialog.findViewById(R.id.sendEmail);
		sendEmail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendRegistrationPhotos(ConfirmationRegisterActivity.this);
				// The dialog is closed before finish() so it does not outlive the activity's
				// window.
				successDialog.dismiss();
				finish();
			}
		});

		successDialog.show();
	}

	@Override
	protected void onDestroy() {
		// The dialog belongs to this window, and the static field would keep the activity alive.
		if (successDialog != null && successDialog.isShowing()) {
			successDialog.dismiss();
		}
		successDialog = null;
		super.onDestroy();
	}

	private void populateFields() {

		// Each field is set only for a non-null value, so a missing part of the profile keeps
		// whatever the layout shows.
		if (userProfile.getLastName() != null) {
			lastNameField.setText(userProfile.getLastName());
		}

		if (userProfile.getName() != null) {
			nameField.setText(userProfile.getName());
		}

		if (userProfile.getCellPhone() != null) {
			cellPhoneField.setText(userProfile.getCellPhone());
		}
		
		if (userProfile.getCellPhone2() != null) {
			cellPhone2Field.setText(userProfile.getCellPhone2());
		}
		
		if (userProfile.getEmail() != null) {
			emailField.setText(userProfile.getEmail());
		}

		if (userProfile.getCedula() != null) {
			cedulaField.setText(userProfile.getCedula());
		}
		
		if (userProfile.getPassword() != null) {
			passwordField.setText(userProfile.getPassword());
		}

		if (userProfile.getPlates() != null) {
			platesField.setText(userProfile.getPlates());
		}

		loadCities();
	}

	private void loadCities() {
		// The city list comes from a raw JSON resource that CountryHelper picks, and the stored
		// city id marks which entry to select.
		fillCitySpinner(
				AppUtils.readRawResource(this,
						CountryHelper.getCitiesResId()),
				userProfile.getCityId());
	}

	/**
	 * Expects a JSON array of objects, each with an int "id" and a string "name". Names fill the
	 * spinner in array order, and the index of the entry whose id equals defaultId is selected.
	 * For example, [{"id":3,"name":"A"},{"id":7,"name":"B"}] with defaultId 7 gives position 1, so
	 * B is shown. If ids repeat, the last match wins. If nothing matches, the spinner stays on its
	 * first item. A parse error is printed, and if it happens before setAdapter the spinner is
	 * left empty.
	 */
	private void fillCitySpinner(String resource, int defaultId) {
		try {
			int position = -1;
			List<String> cities = new ArrayList<String>();

			JSONArray citiesArray = new JSONArray(resource);
			for (int i = 0; i < citiesArray.length(); i++) {
				JSONObject city = citiesArray.getJSONObject(i);
				int id = city.getInt("id");
				String name = city.getString("name");
				cities.add(name);
				// Remember the position of the city matching the stored id.
				if (id == defaultId) {
					position = i;
				}
			}

			citySpinner
					.setPrompt(getResources().getString(R.string.select_a_city));
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, cities);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			citySpinner.setAdapter(adapter);
			if (position != -1) {
				citySpinner.setSelection(position);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
