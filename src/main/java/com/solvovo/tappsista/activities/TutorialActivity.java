/*
 * Hosts tutorial fragments in tutorial_fragment_container. advance shows EmergencyTutorialFragment
 * until that fragment reports completion, then finishes with RESULT_OK. onFragmentFinished runs
 * the check again, and Back only shows a toast.
 */
package com.solvovo.tappsista.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import appinventor.ai_juansalcedo4.Tappsista.R;

import com.solvovo.tappsista.preferences.DriverPreferencesTask;
import com.solvovo.tappsista.models.contentProviders.AppPreferences;
import com.solvovo.tappsista.utils.TappsistaApplication;
import com.solvovo.tappsista.utils.ToastUtils;

import java.util.List;

public class TutorialActivity extends BaseActivity {

	public Fragment currentFragment;

	private AppPreferences preferences;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_tutorial);

		preferences = ((TappsistaApplication) getApplication()).getDataProvider();

		advance();
		
	}

	@Override
	public void onBackPressed() {

		ToastUtils.show(R.string.end_tutorial_request, ToastUtils.ToastLevel.INFO, this);

	}

	/**
	 * While the emergency tutorial is incomplete, each call shows a fresh instance of it.
	 */
	private void advance() {

		if(!EmergencyTutorialFragment.isTutorialCompleted()) {
			showFragment(new EmergencyTutorialFragment(), EmergencyTutorialFragment.TAG);
		} else {
            setResult(Activity.RESULT_OK);
			finish();
		}
		
	}
	
	private void showFragment(Fragment fragment, String tag){

		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		
		// The remove and the add share one transaction, so the container holds one tutorial
		// fragment at a time.
		if(currentFragment != null) {
			fragmentTransaction.remove(currentFragment);
		}
		
		fragmentTransaction.add(R.id.tutorial_fragment_container, fragment, tag);
		fragmentTransaction.commit();
		
		currentFragment = fragment;
		
	}

	/**
	 * True only if the available features include "accept_bookings_automatically", the utterance
	 * count is below 3 and no auto-booking fragment is showing; a null feature list gives false.
	 */
	private boolean shouldShowTutorial() {

		boolean available = false;

		List<DriverPreferencesTask.PreferenceItem> preferenceItems = preferences.getAvailableFeatures();

		if(preferenceItems != null) {

			for(DriverPreferencesTask.PreferenceItem item : preferenceItems) {

				if(available) break;

				switch (item.getName()) {

					case "accept_bookings_automatically":

						available = true;

						break;

				}

			}

		}

		return (available && AutoBookingTutorialFragment.getUtteranceCount() < 3)
				&& !(currentFragment instanceof AutoBookingTutorialFragment);

	}

	/**
	 * Lets a hosted fragment report it is done; advance decides what comes next.
	 */
	public void onFragmentFinished() {

		advance();

	}

}
