/*
 * Offers the driver the move to the partner app. onCreate reads the stored migration data and
 * finishes when there is none, wires three buttons and, on a first creation, opens the agreement
 * dialog at once. Every route to the partner app goes through askAgreement, so the ids are handed
 * over only when the dialog's listener fires; the other two buttons just open web pages through
 * MigrationNavigator.
 */
package com.solvovo.tappsista.easyMigration;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import appinventor.ai_juansalcedo4.Tappsista.R;

import com.solvovo.tappsista.activities.BaseActivity;
import com.solvovo.tappsista.easyMigration.model.MigrationData;
import com.solvovo.tappsista.easyMigration.util.MigrationNavigator;
import com.solvovo.tappsista.models.contentProviders.AppPreferences;

/**
 * Shown instead of the main screen when the partner API holds migration data for the driver: after
 * the agreement dialog it opens the partner app (deep link, launcher or store page), and its
 * buttons open the partner's terms and driver pages.
 */
public class MigrationContainerActivity extends BaseActivity {

    private AppPreferences dataProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before any findViewById below, which would otherwise find no views.
        setContentView(R.layout.migration_container);

        dataProvider = new AppPreferences(getApplicationContext());
        // Read once here; askAgreement reads only the driver id from dataProvider later.
        MigrationData migrationData = dataProvider.getMigrationData();
        // The data is removed at logout; without it there is nothing to move.
        if (migrationData == null) {
            finish();
            return;
        }

        ((TextView) findViewById(R.id.migrationMessage)).setText(R.string.tap_mig_download_easy);

        Button goEasyButton = (Button) findViewById(R.id.migrationGoEasy);
        goEasyButton.setText(R.string.tap_mig_go_easy);
        goEasyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askAgreement();
            }
        });

        Button termsButton = (Button) findViewById(R.id.migrationTerms);
        termsButton.setText(R.string.tap_mig_terms);
        termsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MigrationNavigator.openWebPage(MigrationContainerActivity.this, MigrationData.TERMS_URL);
            }
        });

        Button driverPageButton = (Button) findViewById(R.id.migrationDriverPage);
        driverPageButton.setText(R.string.tap_mig_driver_page);
        driverPageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MigrationNavigator.openWebPage(MigrationContainerActivity.this, MigrationData.DRIVER_INDEX_URL);
            }
        });

        // Only a first creation asks at once; after a recreation the go button asks again, and a
        // second dialog is not stacked on the restored screen.
        if (savedInstanceState == null) {
            askAgreement();
        }
    }

    /**
     * The partner app gets this app's driver id and the device id that MigrationAnalytics records
     * under.
     */
    private void askAgreement() {
        MigrationNavigator.showAgreementDialog(this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Runs only from the dialog's listener; the driver id comes from the preferences
                // loaded in onCreate.
                MigrationNavigator.openEasyTaxiApp(MigrationContainerActivity.this, dataProvider.getId(),
                        AppPreferences.getDeviceId(MigrationContainerActivity.this));
            }
        });
    }
}
