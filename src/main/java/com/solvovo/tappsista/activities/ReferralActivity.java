/*
 * Lets a driver refer someone by name and phone number. The submit handler checks the input, shows
 * a progress dialog and hands the request to APIService together with a ServerResultReceiver;
 * onResult then turns the codes that receiver delivers into a progress dialog, a result dialog or
 * an error toast. onRetainNonConfigurationInstance parks the receiver and the dialog state in
 * ReferralState, and onCreate picks them up again. While the screen exists the sound mode is
 * switched to MODE_IN_CALL, and onDestroy puts the earlier mode back.
 */
package com.solvovo.tappsista.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import appinventor.ai_juansalcedo4.Tappsista.R;

import com.solvovo.tappsista.services.APIService;
import com.solvovo.tappsista.utils.AppUtils;
import com.solvovo.tappsista.utils.ServerResultReceiver;
import com.solvovo.tappsista.utils.TappsistaApplication;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ReferralActivity extends BaseActivity implements ServerResultReceiver.ResultListener {
	
	com.solvovo.tappsista.models.contentProviders.AppPreferences appPreferences;
	
	/**
	 * True from onCreate and onResume until onPause or onDestroy; it is static, so every instance
	 * shares it.
	 */
	public static boolean active;
	
	// Survives configuration changes so a running request can report back to the new instance
	private static class ReferralState {
		/**
		 * Set by onRetainNonConfigurationInstance and cleared whenever a response, an unreadable
		 * reply or a failure arrives in onResult.
		 */
		private static boolean progressShowing;
		public static ServerResultReceiver receiver;
	}
	
	ProgressDialog progressDialog;
	Button rulesButton;
	private int previousMode;
	private ServerResultReceiver resultReceiver;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        active = true;
    	appPreferences = ((TappsistaApplication) getApplication()).getDataProvider();
        // volume control per activity
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    	// The mode must be read before it is switched to MODE_IN_CALL, or onDestroy would restore
    	// MODE_IN_CALL instead of the user's setting.
    	previousMode = appPreferences.getSoundSettings().getMode();
    	appPreferences.getSoundSettings().setMode(AudioManager.MODE_IN_CALL);
    	
    	// Reuses the receiver left by a previous instance when there is one, so the reply to a
    	// request sent before a rotation lands here; setListener points it at this instance.
    	resultReceiver = ReferralState.receiver;
    	if (resultReceiver == null) {
    		resultReceiver = new ServerResultReceiver(new Handler());
    	}
    	resultReceiver.setListener(this);
    	// Recreates the progress dialog that onRetainNonConfigurationInstance dismissed on the old
    	// instance.
    	if (ReferralState.progressShowing) {
	    	progressDialog = new ProgressDialog(this);
	        progressDialog.setTitle("Refiriendo");
	        progressDialog.setMessage(getResources().getText(R.string.please_wait));
	        progressDialog.show();
    	}
    	
    	// Salesmen get activity_referral and everyone else gets activity_referral2; both layouts
    	// must provide every view looked up below.
    	if(!appPreferences.isSalesman()){
    		setContentView(R.layout.activity_referral2);
    		}else{
    		setContentView(R.layout.activity_referral);
    	}
        
        // get the closing button
        Button closeButton = (Button)findViewById(R.id.button_back_referral);
        closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        final EditText referredNameET = (EditText)findViewById(R.id.txtNameReferral);
        final EditText referredPhoneET = (EditText)findViewById(R.id.txtPhoneReferral);
        TextView titleTV = (TextView) findViewById(R.id.money);
        // Every "?" in the layout's title text is replaced with the current region's default fare.
        titleTV.setText(titleTV.getText().toString().replace("?", TappsistaApplication.getRegion(this.getApplicationContext()).getDefaultFare()));
        Button submit = (Button) findViewById(R.id.btnRegisterReferral);
        submit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String referredName = referredNameET.getText().toString();
				String referredPhone = referredPhoneET.getText().toString();
				Intent referralIntent = new Intent(ReferralActivity.this, APIService.class);
				// The argument list starts with the endpoint and continues with "key:value"
				// entries; it is built before validation and dropped if validation fails.
				ArrayList<String> params = new ArrayList<String>();
				params.add("https://api.cabservice.example/api/v3/driverapp/drivers/referral");
				// The phone is checked before the name, so when both are wrong only the phone
				// toast appears.
				if (!TappsistaApplication.getRegion(getApplicationContext()).isValidPhone(referredPhone)) {
					Toast.makeText(ReferralActivity.this, R.string.wrong_phone, Toast.LENGTH_LONG).show();
				} else if (referredName.trim().length() < 1) {
					Toast.makeText(ReferralActivity.this, R.string.wrong_referred, Toast.LENGTH_LONG).show();
				} else {
					progressDialog = new ProgressDialog(ReferralActivity.this);
			        progressDialog.setTitle("Refiriendo");
			        progressDialog.setMessage(getResources().getText(R.string.please_wait));
			        progressDialog.show();
					// If the encoding step throws, the name entry is left out and the request
					// still goes out with the phone and driver key.
					try {
						params.add("referred_name:" + new String (referredName.getBytes(), "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						Log.e(TAG, e.getMessage());
					}
					params.add("phone_number:" + referredPhone);
					params.add("driver_key:" + appPreferences.getDriverKey());
					// The shared receiver travels in the intent so the service can report back
					// through onResult.
					referralIntent.putExtra("receiver", resultReceiver);
					referralIntent.putStringArrayListExtra("args", params);
					startService(referralIntent);
				}
				
				
			}
		});
        rulesButton = (Button) findViewById(R.id.Referral_Got_To_Rules);
        rulesButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v){
        		AppUtils.openWebView(ReferralActivity.this, getString(R.string.referralUrl));
    		    
        	}
        });
    }
    
    @Override
    protected void onDestroy() {
    	active = false;
    	appPreferences.getSoundSettings().setMode(previousMode);
		super.onDestroy();
	}

	@Override
	public void onResult(int resultCode, Bundle resultData) {
		JSONObject jObject = null;
		String stringJson;
		int status;
		
		switch (resultCode) {
		case 1: // request started
			if (progressDialog == null){
         	   progressDialog = new ProgressDialog(this);
         	   progressDialog.setTitle("Refiriendo");
                progressDialog.setMessage(getResources().getText(R.string.please_wait));
                progressDialog.show();
            } else if( !progressDialog.isShowing() ) {
         	   progressDialog.show();
            }
			break;
		case 2: // response received
			if (progressDialog != null){
	            progressDialog.dismiss();
	         }
			ReferralState.progressShowing = false;
			stringJson = resultData.getString("json");
			try{
				jObject = new JSONObject(stringJson);
				status= jObject.getInt("status");
				// Any status other than 1 is treated as the person already being registered. The
				// success dialog closes the screen when dismissed; the other one leaves the form
				// open for another try.
				if(status!=1){
					showResultDialog(R.string.referral_already_registered, false);
					progressDialog.dismiss();
					return;
				}
				showResultDialog(R.string.referral_success, true);
				progressDialog.dismiss();
						
			} catch (JSONException e){	
				// Reached when the reply is not JSON or has no integer "status"; it is reported
				// like a connection failure.
				if (progressDialog != null){
		            progressDialog.dismiss();
		         }
				ReferralState.progressShowing = false;
				Toast.makeText(getApplicationContext(), R.string.connection_error, Toast.LENGTH_SHORT).show();
			}
			break;
		case 3: // request failed
			if (progressDialog != null){
	            progressDialog.dismiss();
	         }
			ReferralState.progressShowing = false;
			Toast.makeText(getApplicationContext(), R.string.connection_error, Toast.LENGTH_SHORT).show();
			break;
		}
	}

	@Override
	public void onPause() {
		active = false;
		// With no listener this paused instance gets no callbacks; onResume attaches it again.
		resultReceiver.setListener(null);
		super.onPause();
	}

	@Override
	public void onResume() {
		active = true;
		resultReceiver.setListener(this);
		super.onResume();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// State goes to the static ReferralState fields instead of the returned object, which is
		// null. The dialog belongs to the old instance and is dismissed here; onCreate shows a new
		// one if progressShowing is set.
		ReferralState.receiver = resultReceiver;
		if (progressDialog != null) {
			ReferralState.progressShowing = progressDialog.isShowing();
			progressDialog.dismiss();
		} else {
			ReferralState.progressShowing = false;
		}
		return null;
	}
	
	/**
	 * Builds an alert with a single OK button. Success uses the referral title and finishes the
	 * activity once the alert is dismissed. Failure uses the app name and leaves the screen open.
	 */
	private void showResultDialog(int id, boolean success) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ReferralActivity.this);
		if (success) {
			builder.setTitle(R.string.referral_title);
		}else {
			builder.setTitle(R.string.app_name);
		}
		builder.setMessage(id);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setNeutralButton("OK", null);
		
		AlertDialog dialog = builder.create();
		if (success) {
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					finish();
				}
			});
		}
		dialog.show();
		// The message view and the neutral button (android.R.id.button3) are looked up after
		// show(), once the dialog has created its views, so the styling comes last.
		TextView textView = (TextView) dialog.findViewById(android.R.id.message);
		textView.setTypeface(null, Typeface.BOLD);
		textView.setTextColor(Color.WHITE);
		textView.setTextSize(20);
		dialog.findViewById(android.R.id.button3).setBackgroundResource(R.drawable.green_button);
		((Button) dialog.findViewById(android.R.id.button3)).setTypeface(null, Typeface.BOLD);
		((Button) dialog.findViewById(android.R.id.button3)).setTextColor(Color.WHITE);
		((Button) dialog.findViewById(android.R.id.button3)).setTextSize(25);;
	}
}
