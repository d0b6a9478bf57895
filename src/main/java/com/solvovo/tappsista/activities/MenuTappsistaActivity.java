/*
 * Builds a full-screen menu of eight icon buttons. onCreate loads the layout and preferences, then
 * setup binds the buttons, scales their icons to the screen width, wires the click listeners and
 * sizes the layout rows to fractions of the screen height. Most clicks record an analytics event
 * through the application object and then open a web page, another activity or a call dialog.
 * Logout goes through a confirmation dialog that stops the location service, resets the stored
 * session and sends a logout request before closing. The static isForeground flag records whether
 * this screen is between resume and pause, so other code can read it.
 */
package com.solvovo.tappsista.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import appinventor.ai_juansalcedo4.Tappsista.R;

import com.solvovo.tappsista.models.contentProviders.AppPreferences;
import com.solvovo.tappsista.services.LocationService;
import com.solvovo.tappsista.utils.AppUtils;
import com.solvovo.tappsista.utils.DialogUtils;
import com.solvovo.tappsista.utils.TappsistaApplication;

public class MenuTappsistaActivity extends BaseActivity{
	
    /**
     * Static, so it is shared by every instance and readable without one. It is set true in
     * onCreate and onResume, and false in onPause and onDestroy.
     */
    public static boolean isForeground = false;	
    /**
     * Static and replaced with a fresh instance on every onCreate. The click listeners and the
     * logout dialog read it, so they always use the instance created most recently.
     */
    private static AppPreferences appPreferences;
	public final static int TIMEOUT_SECONDS = 60;
	
	/**
	 * Filled by bindButtons before setClickListeners runs, because the listeners refer to these
	 * fields.
	 */
	Button backButton, accountButton, zoneButton, tutorialsButton, messagesButton, centralButton, fareTableButton, logoutButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isForeground = true;
		setContentView(R.layout.activity_menu_tappsista);
		// Hardware volume keys adjust the media stream while this screen is shown.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC); 
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		appPreferences = new AppPreferences(getApplicationContext());
		setup();
		
        com.solvovo.tappsista.activities.MainActivity.clearCurrentActivity(); 
	}
	
	/**
	 * Order matters: bindButtons looks up the buttons before it sets their icons and listeners.
	 * The region's fare-table hiding runs last, after every button is ready.
	 */
	private void setup(){
		bindButtons();
		adjustRowHeights();
		TappsistaApplication.getRegion(getApplicationContext()).hideFareTable(this);
}

	/**
	 * Gives each row a fixed height as a fraction of the screen height, multiplying before
	 * dividing so integer truncation loses less than a pixel per row. Landscape uses two rows of
	 * 17/43 each: a 1080-pixel height gives 1080*17/43 = 426 pixels per row, about 79% in total.
	 * Portrait uses four rows of 17/80 each: 1920 pixels gives 408 per row, 1632 (85%) in total.
	 * New LayoutParams replace the old ones, so weights and margins from the layout file are
	 * dropped.
	 */
	private void adjustRowHeights() {
		// get orientation
		int orientation = getResources().getConfiguration().orientation;
		// get screen Height
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenHeight = metrics.heightPixels;
        
        if(orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
        	LinearLayout row1 = (LinearLayout) findViewById(R.id.Menu_Tappsista_RowOne);
         	LinearLayout row2 = (LinearLayout) findViewById(R.id.Menu_Tappsista_RowTwo);
         	row1.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (screenHeight*17)/43));    		
         	row2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (screenHeight*17)/43));  
		}else
		{
	    	 LinearLayout row1 = (LinearLayout) findViewById(R.id.Menu_Tappsista_RowOne);
	    	 LinearLayout row2 = (LinearLayout) findViewById(R.id.Menu_Tappsista_RowTwo);
	    	 LinearLayout row3 = (LinearLayout) findViewById(R.id.Menu_Tappsista_RowThree);
	    	 LinearLayout row4 = (LinearLayout) findViewById(R.id.Menu_Tappsista_RowFour);   	    	 
	    	 row1.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (screenHeight*17)/80));    		
	    	 row2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (screenHeight*17)/80));    		
	    	 row3.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (screenHeight*17)/80));  
	    	 row4.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (screenHeight*17)/80));  
		}
	}
	
	/**
	 * Looks up all eight buttons, attaches their icons and then installs the listeners. The back
	 * button gets a smaller icon on its left via getIconDrawable. The other seven get a larger
	 * icon above their text via getScaledDrawable.
	 */
	private void bindButtons() {
		backButton = (Button)findViewById(R.id.Menu_Tappsista_Button_Back);
		accountButton = (Button)findViewById(R.id.Menu_Tappsista_Button_My_Account);
		zoneButton = (Button)findViewById(R.id.Menu_Tappsista_Button_Tappsista_Zone);
		tutorialsButton = (Button)findViewById(R.id.Menu_Tappsista_Button_Tutorials);
		messagesButton = (Button)findViewById(R.id.Menu_Tappsista_Button_Messages);
		centralButton = (Button)findViewById(R.id.Menu_Tappsista_Button_Solvovo_Central);
		fareTableButton = (Button)findViewById(R.id.Menu_Tappsista_Button_Fare_Table);
		logoutButton = (Button)findViewById(R.id.Menu_Tappsista_Button_Logout);
		
		backButton.setCompoundDrawablesWithIntrinsicBounds(getIconDrawable(R.drawable.volver_trabajar), null, null, null);          
        accountButton.setCompoundDrawablesWithIntrinsicBounds(null, getScaledDrawable(R.drawable.mi_cuenta), null, null);          
        zoneButton.setCompoundDrawablesWithIntrinsicBounds(null, getScaledDrawable(R.drawable.zona_taxista), null, null);          
        tutorialsButton.setCompoundDrawablesWithIntrinsicBounds(null, getScaledDrawable(R.drawable.tutoriales), null, null);        
        messagesButton.setCompoundDrawablesWithIntrinsicBounds(null, getScaledDrawable(R.drawable.mensajes), null, null);          
        centralButton.setCompoundDrawablesWithIntrinsicBounds(null, getScaledDrawable(R.drawable.central_solvovo), null, null);          
        fareTableButton.setCompoundDrawablesWithIntrinsicBounds(null, getScaledDrawable(R.drawable.tarifario), null, null);   
        logoutButton.setCompoundDrawablesWithIntrinsicBounds(null, getScaledDrawable(R.drawable.salir_de_solvovo), null, null);  
		setClickListeners();
	}
	
	/**
	 * Each anonymous listener reads the button fields and appPreferences when it is clicked, not
	 * when it is registered.
	 */
	private void setClickListeners() {

		backButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Back only finishes this screen, returning to the previous one on the stack, and
				// records no event.
				finish();
			}
		});
	
		accountButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				openAccount();
			}
		});
				
		zoneButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				((TappsistaApplication)getApplication()).trackEvent("OptionItemMenuSolvovo", "OptionItemMenuSolvovo: Zone Tappsista");
				
				// The zone page address is resolved from the current region and the stored
				// preferences on every click.
				String zoneUrl = TappsistaApplication.getRegion(getApplicationContext()).getZoneUrl(appPreferences);
				
				AppUtils.openWebView(MenuTappsistaActivity.this, zoneUrl );  
			}
		});	
		
		tutorialsButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				((TappsistaApplication)getApplication()).trackEvent("OptionItemMenuSolvovo", "OptionItemMenuSolvovo: Tutorial Solvovo");			
				AppUtils.openWebView(MenuTappsistaActivity.this, "http://static.ridehail.example/driverapp/tutorial.html" );		
			}
		});
		
		messagesButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {

				((TappsistaApplication)getApplication()).trackEvent("OptionItemMenuSolvovo", "OptionItemMenuSolvovo: Recent Solvovo Messages");
				
				Intent intent = new Intent(getApplicationContext(), com.solvovo.tappsista.activities.RecentMessagesActivity.class);
				startActivity(intent);

			}
		});

		centralButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {

				((TappsistaApplication)getApplication()).trackEvent("OptionItemMenuSolvovo", "OptionItemMenuSolvovo: Call Solvovo");

				// The support number is read from preferences on each click, so a changed number
				// takes effect without reopening the menu.
				AppUtils.showCallDialog(MenuTappsistaActivity.this, appPreferences.getSupportNumber(), true);		

			}
		});	
				
		fareTableButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				((TappsistaApplication)getApplication()).trackEvent("OptionItemMenuSolvovo", "OptionItemMenuSolvovo: Fare Table Lima");						
				Intent intent = new Intent(getApplicationContext(), com.solvovo.tappsista.activities.FareTableActivity.class);
				startActivity(intent);

			}
		});	
		
		logoutButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				((TappsistaApplication)getApplication()).trackEvent("OptionItemMenuSolvovo", "OptionItemMenuSolvovo: Log out");						
				// The session only ends after the user confirms in the dialog built by
				// showLogoutDialog.
				showLogoutDialog();
			}
		});	
	}
	
	/**
	 * Posts the dialog building to a Handler on the main looper. The work then runs on the UI
	 * thread at a later pass of the message loop, not inside the current click callback.
	 */
	private void showLogoutDialog()
	{
		new Handler(getApplicationContext().getMainLooper()).post(
				new Runnable() {

					@Override
					public void run() {
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(MenuTappsistaActivity.this);
						// Cancelable, so the back key closes the dialog like the negative button
						// and leaves the session intact.
						alertDialog.setCancelable(true);
						alertDialog.setTitle(R.string.dialog_title_exit);
						alertDialog.setMessage(R.string.dialog_exit_message);
						alertDialog.setNegativeButton(R.string.dialog_button_no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						alertDialog.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();		
								
								Intent intent = new Intent(getApplicationContext(), LocationService.class);
								stopService(intent);
								// The driver key is read before resetSession, so the logout
								// request still carries it whatever the reset clears.
								String driverKey = appPreferences.getDriverKey();
                                appPreferences.resetSession();
								
								// The endpoint is passed as the first argument and the driver key
								// as the second. finish is called as soon as execute returns,
								// without waiting for the outcome.
								new MainActivity.LogoutTask().execute(new String[] {"https://api.ridehail.example/api/v3/driverapp/drivers/logoutdriver", driverKey});
								MenuTappsistaActivity.this.finish();

								
							}
						});
						AlertDialog dialog = alertDialog.create();
						dialog.show();
						// The message view is looked up only after show(), because the dialog
						// builds its content views then. It is restyled to bold white text at size
						// 20.
						TextView textView = (TextView) dialog.findViewById(android.R.id.message);
						textView.setTypeface(null,Typeface.BOLD);
						textView.setTextColor(Color.WHITE);
						textView.setTextSize(20);
						DialogUtils.styleDialogButtons(dialog);
						

					}

				});
	}
   
    /**
     * Reads the statistics URL from preferences on each call. WebViewActivity receives it under
     * the URL extra, together with a profile-photo flag set to true.
     */
    private void openAccount() {
 	   ((TappsistaApplication)getApplication()).trackEvent("OptionItemMenuSolvovo", "OptionItemMenuSolvovo: My Account");	
 	   String url = appPreferences.getStatisticsUrl();
 	   Intent intent = new Intent(getApplicationContext(), com.solvovo.tappsista.activities.WebViewActivity.class);
 	   intent.putExtra("URL", url);
 	   intent.putExtra("WebView.PROFILE_PHOTO", true);
 	   startActivity(intent);
    }
	
    /**
     * Returns the resource drawable unchanged on 120 dpi screens and on small screen layouts.
     * Otherwise it rescales the icon to a square whose side is one eighth of the screen width in
     * landscape and one sixth in portrait; a 1080-pixel-wide portrait screen gives 1080/6 = 180,
     * so a 180x180 bitmap. Both sides use the same width, so non-square sources are stretched.
     * Filtering is off, so scaling uses nearest-neighbour sampling.
     */
    private Drawable getScaledDrawable(int id)
    {
    	Drawable drawable = null;
   	 // get screen Width
        DisplayMetrics display = getResources().getDisplayMetrics();
        int screenWidth = display.widthPixels;
        int screenDensity = display.densityDpi;
        drawable = getResources().getDrawable(id);
        
        if(screenDensity != 120 && (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_SMALL)
        {
        	int width = 0;
        	
        	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        		 width= screenWidth/8;
        	else
        		 width= screenWidth/6;
        		 
        	// The bitmap is decoded again from the resource rather than taken from the drawable,
        	// and only the scaled copy goes into the returned BitmapDrawable.
        	Bitmap b = BitmapFactory.decodeResource(getResources(), id);
     	    Bitmap bitmapResized = Bitmap.createScaledBitmap(b, width , width, false);
     	    b.recycle();
     	    drawable = new BitmapDrawable(getResources(), bitmapResized);
        }
        
	    return drawable;
    }
    
    /**
     * Always rescales, with no density or screen-size exception, to a smaller square: width/13 in
     * landscape and width/10 in portrait. For example, 1080 pixels gives 108x108, and a 1920-pixel
     * landscape width gives 147x147.
     */
    private Drawable getIconDrawable(int id)
    {
    	Drawable drawable = null;
   	 // get screen Width
        DisplayMetrics display = getResources().getDisplayMetrics();
        int screenWidth = display.widthPixels;

        
        	int width = 0;
        	
        	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        		 width= screenWidth/13;
        	else
        		 width= screenWidth/10;
        		 
        	Bitmap b = BitmapFactory.decodeResource(getResources(), id);
     	    Bitmap bitmapResized = Bitmap.createScaledBitmap(b, width , width, false);
     	    b.recycle();
     	    drawable = new BitmapDrawable(getResources(), bitmapResized);

     	    return drawable;
    }
    
    @Override
    protected void onDestroy()
    {
    	isForeground = false;
    	super.onDestroy();
    }  
    
	@Override
	protected void onPause() {
		// Cleared on pause as well as on destroy, so the flag is false whenever another screen
		// covers this one.
		isForeground = false;
		super.onPause();
	}   
    
	@Override
	protected void onResume() {
		// Set again on return, so a resumed instance counts as being in the foreground.
		isForeground = true;
		super.onResume();
	}  
    

}
