/*
 * Estimates a taxi fare between two districts the user picks from autocomplete fields. Names come
 * from the districts stored in AppPreferences. Picking one field stores the matching district, and
 * once both are known a background task asks AppPreferences for the fee and puts it in the result
 * label, with a progress dialog shown meanwhile. Either field can be chosen first, and each new
 * pick recalculates.
 */
package com.solvovo.tappsista.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import appinventor.ai_juansalcedo4.Tappsista.R;

import com.solvovo.tappsista.models.contentProviders.AppPreferences;
import com.solvovo.tappsista.models.booking.TextLine;
import com.solvovo.tappsista.utils.TappsistaApplication;

import java.util.ArrayList;
import java.util.List;

public class FareTableActivity extends BaseActivity
{
    /**
     * True between create or resume and pause or destroy, so other code can tell whether the fare
     * screen is showing.
     */
    public static boolean active;
    private static AppPreferences appPreferences;
    /**
     * Suggestions appear only after two characters are typed.
     */
    private static final int SEARCH_THRESHOLD = 2;

    private AutoCompleteTextView originInput;
    private AutoCompleteTextView destinyInput;
    private TextView finalValueLabel;
    private ProgressDialog progressDialog;
    /**
     * Replaced in onCreate by the stored districts, which may be null; the methods below check for
     * null.
     */
    private List<TextLine> rates = new ArrayList<TextLine>();
    private List<String> rateNames = new ArrayList<String>();

    private TextLine originRate = null;
    private TextLine destinyRate = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        active = true;

        setContentView(R.layout.activity_rate_table);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        appPreferences = ((TappsistaApplication) getApplication()).getDataProvider();
        // rates must be loaded before buildRateNames, which reads it.
        rates = appPreferences.getDistricts();
        rateNames = buildRateNames();

        finalValueLabel = (TextView) findViewById(R.id.final_value_lima);

        ArrayAdapter<String> originAdapter = new ArrayAdapter<String>(this,
            android.R.layout.simple_list_item_1, rateNames);
        originInput = (AutoCompleteTextView) findViewById(R.id.tarifarioOrigin);
        originInput.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                String originText = originInput.getText().toString();
                if (!TextUtils.isEmpty(originText))
                {
                    // Only runs the calculation when a destination was already picked; picking the
                    // origin first just stores it.
                    originRate = findRateByName(originText);
                    if(destinyRate != null){
                        // The task gets the districts' titles, while the lists show and match
                        // their text.
                        new FareCalculationTask().execute(originRate.getTitle(), destinyRate.getTitle());
                        hideKeyBoard(destinyInput);
                    }
                }
            }
        });

        ArrayAdapter<String> destinyAdapter = new ArrayAdapter<String>(this,
            android.R.layout.simple_list_item_1, rateNames);
        destinyInput = (AutoCompleteTextView) findViewById(R.id.tarifarioDestiny);
        destinyInput.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                String destinyText = destinyInput.getText().toString();
                if (!TextUtils.isEmpty(destinyText))
                {
                    destinyRate = findRateByName(destinyText);
                    // Mirrors the origin listener, so the fee is computed once the second of the
                    // two fields is filled.
                    if(originRate != null){
                        new FareCalculationTask().execute(originRate.getTitle(), destinyRate.getTitle());
                        // Any view's window token serves, since both fields share the activity's
                        // window.
                        hideKeyBoard(destinyInput);
                    }
                }
            }
        });

        originInput.setThreshold(SEARCH_THRESHOLD);
        originInput.setAdapter(originAdapter);
        destinyInput.setThreshold(SEARCH_THRESHOLD);
        destinyInput.setAdapter(destinyAdapter);

    }

    /**
     * Appends each district's text to the existing rateNames list and returns that same list, so
     * both adapters share it; a null district list leaves it empty.
     */
    private List<String> buildRateNames()
    {
        if (rates != null)
        {
            for (TextLine rate : rates)
            {
                rateNames.add(rate.getText());
            }
        }
        return rateNames;
    }

    /**
     * Matches ignoring case and returns the first district whose text equals the name, or null
     * when none does or the list is null.
     */
    private TextLine findRateByName(String rateName)
    {
        if (rates != null)
        {
            for (TextLine rate : rates)
            {
                if (rate.getText().equalsIgnoreCase(rateName))
                {
                    return rate;
                }
            }
        }
        return null;
    }

    public void hideKeyBoard(View view){
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0); 
    }
    
    private class FareCalculationTask extends AsyncTask<String, Void, String>
    {

        @Override
        protected void onPreExecute()
        {
            FareTableActivity.this.showProgress();
        }

        /**
         * The fee lookup runs off the UI thread; params holds the origin title first and the
         * destination title second.
         */
        @Override
        protected String doInBackground(String... params)
        {
            String origin = params[0];
            String destiny = params[1];
            return appPreferences.getFee(origin, destiny);
        }

        @Override
        protected void onPostExecute(String result)
        {
            // Runs on the UI thread, so the label can be set here before the progress dialog
            // closes.
            finalValueLabel.setText(result);
            hideProgress();
        }
    }

    public void showProgress()
    {
        // A new dialog is made on each call, and hideProgress closes only the most recent one.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(FareTableActivity.this.getString(R.string.progress_calculating));
        progressDialog.show();
    }

    public void hideProgress()
    {
        if (progressDialog != null)
        {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy()
    {
        active = false;
        // Closes any open progress dialog so it does not outlive the activity's window.
        hideProgress();
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        active = false;
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        active = true;
        super.onResume();
    }
}
