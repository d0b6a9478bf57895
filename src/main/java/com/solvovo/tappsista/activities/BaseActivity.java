/*
 * Base activity that stores the application object, keeps the screen on and routes volume keys to
 * the music stream. In onResume it registers itself as the application's current activity, and in
 * onDestroy it clears that entry only if it still points to this instance.
 */
package com.solvovo.tappsista.activities;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.solvovo.tappsista.utils.TappsistaApplication;

public abstract class BaseActivity extends Activity {
	
	protected static final String TAG = BaseActivity.class.getSimpleName();
	protected TappsistaApplication app;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException unless the application context is a
        // TappsistaApplication.
        this.app = (TappsistaApplication) this.getApplicationContext();
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Registering on each resume makes whichever activity was resumed last the current one.
        this.app.setCurrentActivity(this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
        this.clearCurrentActivity();
    }
    
    private void clearCurrentActivity(){
    	Activity activity = TappsistaApplication.getCurrentActivity();
        // The identity check stops a newer activity that resumed before this one was destroyed
        // from being unset.
        if(activity != null && activity.equals(this)){
            this.app.setCurrentActivity(null);
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) && 
        		(   this instanceof MainActivity 
        		 || this instanceof CarreraActivity 
        		 || this instanceof FinishBookingActivity 
        		 || this instanceof CameraActivity
        		 || this instanceof RegisterInfoActivity
        		 || this instanceof ConfirmationRegisterActivity
        		)
        ) 
        {
            // Returning true consumes the key, so the default back handling never runs for these
            // screens.
            return true; //block
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    }
    @Override
    protected void onStop() {
    	super.onStop();
    }
}
