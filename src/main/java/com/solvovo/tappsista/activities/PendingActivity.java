/*
 * Shows a message screen whose text and buttons come from the string and boolean extras of the
 * launching intent, after first clearing the stored app preferences. The text may be followed by a
 * clickable tutorial link. EXTRA_BUTTON_CLOSE swaps the login button for a close button, and
 * EXTRA_BUTTON swaps it for an email button that may also open the camera on first creation. While
 * the screen is resumed, a broadcast receiver listens for pickup messages; for those starting with
 * 4 it shows a dialog whose OK finishes the screen. onCreate calls getExtras() without a null
 * check, so the launching intent must carry extras.
 */
package com.solvovo.tappsista.activities;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import appinventor.ai_juansalcedo4.Tappsista.R;

import com.solvovo.tappsista.models.contentProviders.AppPreferences;

public class PendingActivity extends BaseActivity {

	/**
	 * Static flag: true from onCreate and onResume until onPause or onDestroy.
	 */
	public static boolean isForeground = false;

	/**
	 * Intent extra keys read in onCreate. A missing boolean reads as false and a missing string as
	 * null.
	 */
	public static final String EXTRA_DISPLAY = "display";
	public static final String EXTRA_BUTTON = "button";
	public static final String EXTRA_BUTTON_CLOSE = "buttonclose";
	public static final String EXTRA_UPGRADED = "upgraded";
	public static final String EXTRA_TUTORIAL_URL = "tutorialURL";
	public static final String EXTRA_TAKE_PICTURE_PHOTO = "key.take-picture-photo";		
	
	com.solvovo.tappsista.models.contentProviders.AppPreferences appPreferences;
	
	// handler for received pickup message broadcasts
    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@TargetApi(Build.VERSION_CODES.ECLAIR_MR1) 
		@Override
        public void onReceive(Context context, Intent intent) {
        	// extract the message from the intent
        	String result = intent.getExtras().getString("Message");
        	
        	// Only messages beginning with 4 get a dialog, which shows the text from index 3
        	// onward.
        	if(result.startsWith("4")) 
			{
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(PendingActivity.this);
				alertDialog.setMessage(result.substring(3));
				// Confirming both dismisses the dialog and finishes this activity.
				alertDialog.setPositiveButton("ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						PendingActivity.this.finish();
					}
				});
				AlertDialog alert = alertDialog.create();
				alert.show();
				// Styling is applied after show(), once the message view and the positive button
				// (button1) exist.
				TextView textView = (TextView) alert.findViewById(android.R.id.message);
				textView.setTypeface(null,Typeface.BOLD);
				textView.setTextColor(Color.WHITE);
				textView.setTextSize(20);
				
				Button pbutton = (Button) alert.findViewById(android.R.id.button1);
				pbutton.setBackgroundResource(R.drawable.green_button);
				pbutton.setTypeface(null,Typeface.BOLD);
				pbutton.setTextColor(Color.WHITE);
				pbutton.setTextSize(25);	
			}
         	else
        	{
        		String[] firstsplit = result.split("&&");    	
        		
        	}

         }
     };	

	@Override
	@TargetApi(Build.VERSION_CODES.ECLAIR)
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isForeground = true;
		setContentView(R.layout.activity_pending);
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Kept in a local variable so the login click listener can use it later.
		boolean upgraded = getIntent().getExtras().getBoolean(EXTRA_UPGRADED);
		// Preferences are cleared before the AppPreferences instance is made and before the
		// upgraded flag is written, so that flag survives the clear.
		AppPreferences.clearTappsistaPreferences(getApplicationContext());
		TextView display = (TextView) findViewById(R.id.textdisplay);
		
		display.setText(getIntent().getExtras().getString(EXTRA_DISPLAY));
		display.setMovementMethod(new ScrollingMovementMethod());
		// The registration's tutorial link, when there is one, follows the message.
		if (getIntent().getExtras().getString(EXTRA_TUTORIAL_URL) != null) {
			display.append("\n\n" + getIntent().getExtras().getString(EXTRA_TUTORIAL_URL));
			Linkify.addLinks(display, Linkify.WEB_URLS);
		}
		
		appPreferences = new AppPreferences(getApplicationContext());
		
		if(getIntent().getExtras().getBoolean(EXTRA_UPGRADED))
			appPreferences.setUpgraded(true);
		
		String versionName = appPreferences.getVersion();
		final String driverId = appPreferences.getId();
		
		TextView versionText = (TextView) findViewById(R.id.versionPending);
    	versionText.setText("v" + versionName );
		
		Button btnGoLogin = (Button) findViewById(R.id.btnGoLogin);
		Button btnClose = (Button) findViewById(R.id.btnCerrar);
		// Hidden by default; INVISIBLE still reserves its space in the layout.
		btnClose.setVisibility(View.INVISIBLE);
		
		// With the close extra, the close button replaces the login button, which keeps its space
		// but cannot be seen. If EXTRA_BUTTON is also set, the login button ends up GONE instead.
		if(getIntent().getExtras().getBoolean(EXTRA_BUTTON_CLOSE)){
			btnClose.setVisibility(View.VISIBLE);
			btnGoLogin.setVisibility(View.INVISIBLE);
			btnClose.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			});			
		}

		btnGoLogin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// LoginActivity opens only for an upgraded registration; in either case this
				// screen finishes.
				if(upgraded)
				{
					Intent goLogin = new Intent(PendingActivity.this,com.solvovo.tappsista.activities.LoginActivity.class);
					startActivity(goLogin);
				}
				
				finish();
			}
		});
		
		final Button btnEmail = (Button) findViewById(R.id.btnRegister2);
		btnEmail.setVisibility(View.INVISIBLE);
		
		// The email button replaces the login button, and GONE frees the login button's space.
		if(getIntent().getExtras().getBoolean(EXTRA_BUTTON)){
			btnGoLogin.setVisibility(View.GONE);
			btnEmail.setVisibility(View.VISIBLE);
			// savedInstanceState is null only on a fresh start, so recreating the activity, for
			// example after rotation, does not open the camera again.
			if (savedInstanceState == null && getIntent().getExtras().getBoolean(EXTRA_TAKE_PICTURE_PHOTO) )
            {
				openCamera();
            }	              
		}		

		btnEmail.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The message/rfc822 type narrows the chooser to email apps. The subject and body
				// both carry the driver id read in onCreate, for example "Fotos: #123" for id 123.
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				String aEmailList[] = { getString(R.string.email_fotos) };
				emailIntent.setType("message/rfc822");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Fotos: #"+driverId);
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Fotos: #"+driverId);
				try
				{
					startActivity(Intent.createChooser(emailIntent, "Enviar Correo..."));
				}catch(ActivityNotFoundException ex)
				{
					Toast.makeText(PendingActivity.this, R.string.fail_email_client,Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
	@Override
	protected void onPause() {
		isForeground = false;

        // Unregistering a receiver that is not registered throws, so failures are caught and
        // logged.
        try
        {
        	unregisterReceiver(messageReceiver);
        }
        catch (Exception e)
        {
        	Log.e("UnRegister Receiver Error", "> " + e.getMessage());
        }
		super.onPause();
	}

	@Override
	protected void onResume() {
		isForeground = true;
		// Any exception from registration is swallowed, which leaves the screen without the
		// receiver until the next resume.
		try 
		{
			registerReceiver(messageReceiver, new IntentFilter("com.solvovo.tappsista.DISPLAY_MESSAGE_PICKUP"));
		}
		catch (Exception e) {}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		isForeground = false;

        // onPause has normally unregistered the receiver already, so this call usually throws and
        // ends up in the log.
        try
        {
        	unregisterReceiver(messageReceiver);
        }
        catch (Exception e)
        {
        	Log.e("UnRegister Receiver Error", "> " + e.getMessage());
        }

		super.onDestroy();
	}
	
    /**
     * Starts CameraActivity with FROM_EDIT_KEY set to false. onCreate calls it only on a fresh
     * start when the camera extra is set.
     */
    public void openCamera()
    {
    	Intent launchIntent = new Intent(PendingActivity.this,com.solvovo.tappsista.activities.CameraActivity.class);
    	launchIntent.putExtra(CameraActivity.FROM_EDIT_KEY, false);
    	startActivity(launchIntent);
    }

}
