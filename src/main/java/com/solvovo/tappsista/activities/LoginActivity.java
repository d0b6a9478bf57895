/*
 * Runs the login screen. It reads an ID and password, checks them locally, and hands them to
 * LoginController, which answers through the LoginCallback methods implemented here: progress,
 * navigation to the main or pending screens, messages and the update dialog. A password-recovery
 * dialog posts its fields to the ServerController service, and the reply comes back through a
 * ServerResultReceiver. That receiver's listener is attached in onCreate and onResume and cleared
 * in onPause and onDestroy. The login and recovery flows share one progress dialog field, and
 * several callbacks dismiss it before showing their outcome.
 */
package com.solvovo.tappsista.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatDelegate;
import android.text.InputFilter;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import appinventor.ai_juansalcedo4.Tappsista.R;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.solvovo.tappsista.controllers.LoginController;
import com.solvovo.tappsista.controllers.ServerController;
import com.solvovo.tappsista.easyMigration.analytics.MigrationAnalytics;
import com.solvovo.tappsista.easyMigration.util.MigrationNavigator;
import com.solvovo.tappsista.easyMigration.fragments.UpdateDialogFragment;
import com.solvovo.tappsista.models.contentProviders.AppPreferences;
import com.solvovo.tappsista.utils.AppUtils;
import com.solvovo.tappsista.utils.DialogUtils;
import com.solvovo.tappsista.utils.InputValidator;
import com.solvovo.tappsista.utils.LoginCallback;
import com.solvovo.tappsista.utils.NetworkUtils;
import com.solvovo.tappsista.utils.ServerResultReceiver;
import com.solvovo.tappsista.utils.TappsistaApplication;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Plays three roles: click listener for the login button, result listener for the recovery
 * request, and callback target for LoginController.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener,
                                                           ServerResultReceiver.ResultListener, LoginCallback {

    private static final String TAG = "LoginActivity";

    /**
     * Request code passed to startActivityForResult when opening ConfirmationRegisterActivity and
     * matched again in onActivityResult.
     */
    public static final int REQUEST_CONFIRMATION_REGISTER = 1655;

    /**
     * Public and static so it can be read without an instance; set true in onCreate and onResume,
     * false in onPause and onDestroy.
     */
    public static boolean isActive = false;

    /**
     * The registration driver data provider.
     */
    private static AppPreferences appPreferences;

    /**
     * Shared by showProgress and showRecoverProgress. Each of them assigns a new instance, so
     * dismissProgress and the callbacks act only on the most recently created dialog.
     */
    private ProgressDialog progressDialog;

    /**
     * Created in onCreate and put into the recovery intent; it forwards results to this activity
     * only while a listener is set.
     */
    private ServerResultReceiver serverResultReceiver;

    /**
     * Kept as a field so the Cancel button can close it and onResult can close it after a
     * successful reply.
     */
    private AlertDialog recoverPasswordDialog;

    /**
     * Built with this activity as its callback; attemptLogin calls checkin on it with the form
     * values.
     */
    private LoginController loginController;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets AppCompat resolve vector drawables referenced from resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        isActive = true;

        // The static field is reassigned on every creation and built from the application context
        // rather than the activity.
        appPreferences = new AppPreferences(getApplicationContext());

        setContentView(R.layout.activity_login);
        // Makes the hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        if (serverResultReceiver == null) {
            serverResultReceiver = new ServerResultReceiver(new Handler());
        }

        // onPause clears this listener, so onResume sets it again each time the screen returns.
        serverResultReceiver.setListener(this);

        EditText txtId = (EditText) findViewById(R.id.txtId);
        // Every edit to the ID field passes through InputValidator.NO_SPACE_FILTER as it is typed.
        txtId.setFilters(new InputFilter[]{InputValidator.NO_SPACE_FILTER});

        // The login button is handled by this activity's own onClick, which does the network and
        // form checks.
        findViewById(R.id.btnLogin).setOnClickListener(this);

        Button forgotPasswordButton = (Button) findViewById(R.id.loginRecoverPassword);
        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // prepareMigration runs before the event is tracked and the recovery dialog is
                // built.
                AppPreferences.prepareMigration(LoginActivity.this);
                MigrationAnalytics.trackRecoverPasswordSelected();

                ((TappsistaApplication) getApplication())
                    .trackEvent("TextView", "TextView: Recover Password");
                showRecoverPasswordDialog();
            }
        });

        Button helpSolvovoButton = (Button) findViewById(R.id.loginHelp);
        helpSolvovoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppPreferences.prepareMigration(LoginActivity.this);
                MigrationAnalytics.trackHelpSelected();

                ((TappsistaApplication) getApplication())
                    .trackEvent("TextView", "TextView: Help Taxora");
                // The help page opens inside WebViewActivity through openWebView.
                openWebView(getString(R.string.url_help_solvovo));
            }
        });

        Button tutorialButton = (Button) findViewById(R.id.loginTutorial);
        tutorialButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ((TappsistaApplication) getApplication())
                    .trackEvent("TextView", "TextView: Tutorial Taxora");
                // Opens a fixed tutorial address in the same WebViewActivity.
                openWebView("http://files.taxora.example/driverapp/tutorial.html");
            }
        });

        Button registerButton = (Button) findViewById(R.id.btnRegistrar);
        registerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                startRegistration();
            }
        });

        loginController = new LoginController(this);

        ((TappsistaApplication) getApplication()).trackScreen(LoginActivity.class.getName());
    }

    /**
     * Registration from this screen only shows the migration download dialog.
     */
    private void startRegistration() {
        MigrationNavigator.showDownloadDialog(this);
    }

    /**
     * Checks connectivity first. When registration data is already stored it opens the
     * confirmation step, otherwise it opens the register info form.
     */
    @Deprecated
    private void handleRegisterClick() {
        ((TappsistaApplication) getApplication())
            .trackEvent("Button", "Button: Login Button Register");

        if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            showErrorDialog(R.string.connection_error);
        } else if (appPreferences.hasRegisterInformation()) {
            openConfirmationRegister();
        } else {
            openRegisterInfo();
        }
    }

    /**
     * Started for a result, so a RESULT_OK answer comes back to onActivityResult and shows the
     * success dialog.
     */
    private void openConfirmationRegister() {
        Intent confirmIntent = new Intent(this, ConfirmationRegisterActivity.class);

        startActivityForResult(confirmIntent, REQUEST_CONFIRMATION_REGISTER);
    }

    private void openRegisterInfo() {
        Intent activityIntent = new Intent(this, RegisterInfoActivity.class);

        // Extras tell RegisterInfoActivity to add documents and not to hide the documents
        // interface.
        activityIntent.putExtra("RegisterInfoActivity.addDocuments", true);

        activityIntent.putExtra("RegisterInfoActivity.hideDocumentsUserInterface", false);
        startActivity(activityIntent);
    }

    /**
     * Method for the "Recover Password" button
     */
    protected void showRecoverPasswordDialog() {
        // The email field is pre-filled with the email stored for the current driver id; a null
        // value leaves it blank.
        AppPreferences dataProvider = ((TappsistaApplication) getApplication()).getDataProvider();

        final String savedEmail = dataProvider.getDriverEmail(dataProvider.getId());

        // Wrapping the context in a fullscreen black theme styles the whole dialog.
        recoverPasswordDialog = new AlertDialog.Builder(new ContextThemeWrapper(this,
            android.R.style.Theme_Black_NoTitleBar_Fullscreen)).create();
        recoverPasswordDialog.setTitle(R.string.button_recover_password);

        View customView = View.inflate(this, R.layout.dialog_recover_password, null);
        recoverPasswordDialog.setView(customView);

        final EditText cedulaText = (EditText) customView.findViewById(R.id.dialogEditTextCedula);
        final EditText emailText = (EditText) customView.findViewById(R.id.dialogEditTextEmail);

        if (savedEmail != null) {
            emailText.setText(savedEmail);
        }

        // The dialog stays open on validation errors and while the request runs; onResult closes
        // it after a successful reply.
        Button button1 = (Button) customView.findViewById(R.id.dialogButtonOk);
        button1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((TappsistaApplication) getApplication())
                    .trackEvent("Button", "RecoverPasswordAlert: Button OK");

                // Both values are trimmed, so surrounding spaces neither fail validation nor get
                // sent.
                final String email = emailText.getText().toString().trim();
                final String cedula = cedulaText.getText().toString().trim();

                // The happy path is tested first; the branches after it only pick an error
                // message. Example: cedula "" with a valid email fails the first test, fails the
                // both-empty test, and stops at the empty-cedula message. Because every later
                // branch covers one remaining way to fail, the chain always ends in a request or a
                // message.
                if (InputValidator.isValidNumericCode(cedula) && InputValidator.isValidEmail(email)) {
                    recoverPassword(cedula, email);
                } else if (email.equals("") && cedula.equals("")) {
                    showMessageDialog(getResources().getString(R.string.error_empty_fields));
                } else if (cedula.equals("")) {
                    showMessageDialog(getResources().getString(R.string.error_empty_cedula));
                } else if (email.equals("")) {
                    showMessageDialog(getResources().getString(R.string.error_empty_email));
                } else if (!InputValidator.isValidNumericCode(cedula)) {
                    showMessageDialog(getResources().getString(R.string.error_wrong_cedula));
                } else if (!InputValidator.isValidEmail(email)) {
                    showMessageDialog(getResources().getString(R.string.error_wrong_email));
                }
            }
        });

        Button button2 = (Button) customView.findViewById(R.id.dialogButtonCancel);
        button2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((TappsistaApplication) getApplication())
                    .trackEvent("Button", "RecoverPasswordAlert: Button Cancel");
                recoverPasswordDialog.dismiss();
            }
        });

        Button button3 = (Button) customView.findViewById(R.id.dialogButtonCallCenter);
        button3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((TappsistaApplication) getApplication())
                    .trackEvent("Button", "RecoverPasswordAlert: Button Call Taxora");

                // The support number is read each time the button is pressed, not cached when the
                // dialog is built.
                String supportNumber =
                        ((TappsistaApplication) getApplication()).getDataProvider()
                            .getSupportNumber();

                AppUtils.showCallDialog(LoginActivity.this, supportNumber, true);
            }
        });

        recoverPasswordDialog.show();
    }

    /**
     * Builds "key:value" strings and starts the ServerController service with them as a POST. The
     * reply arrives asynchronously in onResult through serverResultReceiver. Any exception while
     * building or starting is only logged.
     */
    protected void recoverPassword(String cedula, String email) {
        try {
            // The progress dialog is shown before the request is built, so onResult has something
            // to dismiss.
            showRecoverProgress();

            AppPreferences dataProvider =
                    ((TappsistaApplication) getApplication()).getDataProvider();

            ArrayList<String> outData = new ArrayList<String>();

            // The driver key is the last one stored, independent of the cedula typed into the
            // dialog.
            outData.add("driver_key:" + dataProvider.getLastDriverKey());
            outData.add("cedula:" + cedula);
            outData.add("email:" + email);

            Intent intent = new Intent(this, ServerController.class);
            // The receiver travels inside the intent so the service can post its result back to
            // this activity's handler.
            intent.putExtra("receiver", serverResultReceiver);
            intent.putExtra("uri", "https://api.taxora.example/api/v3/driverapp/drivers/passwordrestore");
            intent.putExtra("http_verb", "POST");
            intent.putStringArrayListExtra("out_data", outData);

            startService(intent);
        } catch (Exception e) {
            Log.e(TAG, "error in recoverPasswordAPI");
        }
    }

    /**
     * Checks run in order: network first, then empty fields in the blockFormLogin group, then
     * format checks in attemptLogin.
     */
    @Override
    public void onClick(View v) {
        ((TappsistaApplication) getApplication()).trackEvent("Button", "Button: Log In");
        if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            showErrorDialog(R.string.connection_error);
        } else {
            ViewGroup viewGroup = (ViewGroup) findViewById(R.id.blockFormLogin);
            if (InputValidator.hasEmptyFields(viewGroup)) {
                showMessageDialog(getResources().getString(R.string.incomplete_info));
            } else {
                attemptLogin();
            }
        }
    }

    /**
     * The bundle is filled before validation but is only passed to the controller when the ID is a
     * valid numeric code and the password meets the minimum length. Otherwise a styled alert is
     * shown and nothing is sent.
     */
    private void attemptLogin() {
        EditText txtId = (EditText)findViewById(R.id.txtId);
        EditText txtPassword = (EditText)findViewById(R.id.txtPassword);
        String id = txtId.getText().toString().trim();
        String password = txtPassword.getText().toString().trim();
        Bundle bundle = new Bundle();
        bundle.putString("cedula", id);
        bundle.putString("password", password);
        if (!InputValidator.isValidNumericCode(id) || !InputValidator.hasMinimumLength(password)) {
            /* Alert Dialog */
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Taxora Driver");
            alert.setMessage(R.string.wrong_login);
            alert.setIcon(R.drawable.ic_launcher);
            alert.setNeutralButton("OK", null);
            AlertDialog alertDialog = alert.create();
            alertDialog.show();

            // The message view is looked up only after show(), since the dialog's views exist once
            // it has been shown.
            TextView messageText = (TextView) alertDialog.findViewById(android.R.id.message);
            messageText.setTypeface(null, Typeface.BOLD);
            messageText.setTextColor(Color.WHITE);
            messageText.setTextSize(20);
            // button3 is the neutral button, the one set with setNeutralButton above.
            DialogUtils.styleButton(alertDialog, android.R.id.button3, R.drawable.green_button);
        } else {
            showProgress();
            loginController.checkin(bundle);
        }
    }

    /**
     * Shows the progress dialog while logging in
     */
    protected void showProgress() {
        // Creates a fresh dialog on every call and replaces the field; any exception is only
        // logged.
        try {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(R.string.logging_in);
            progressDialog.setMessage(getResources().getText(R.string.please_wait));
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }   
        } catch (Exception e) {
            Log.e(TAG, "error in showProgress method");
        }
    }

    /**
     * It shows dialog while the recover password web method is called
     */
    protected void showRecoverProgress() {
        // Same pattern as showProgress, with fixed recovery title and message texts.
        try {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("Recuperar Contraseña");
            progressDialog.setMessage("Recuperando...");
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }
        } catch (Exception e) {
            Log.e(TAG, "error in showProgressRecover");
        }
    }

    /**
     * Dismisses any showing progress dialog, then shows the GCM error dialog outside the try
     * block, so it appears even when dismissal throws.
     */
    @Override
    public void hideProgress() {
        try {

            Log.e(TAG, "Connection problem");

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
			
        } catch (Exception e) {
            Log.e(TAG, "error in showGcmRegisterFAIL");
        }
        showErrorDialog(R.string.GCM_error);
    }

    @Override
    public void onRequestCompleted() {
        // Only closes the progress dialog; no screen change follows.
        dismissProgress();
    }

    /**
     * showUpdate is passed to MainActivity as show_update. This activity finishes so Back does
     * not return to the login form.
     */
    @Override
    public void goToMain(boolean showUpdate) {
        dismissProgress();

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // The "button" extra is always true from this path; only show_update varies.
        intent.putExtra("button", true);
        intent.putExtra("show_update", showUpdate);

        startActivity(intent);
        finish();
    }

    /**
     * Same dismissal pattern as hideProgress, then the wrong-login message.
     */
    @Override
    public void showWrongLogin() {
        try {

            Log.e(TAG, "Connexion problem");

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            Log.e(TAG, "error in showWrongLogin");
        }
        showMessageDialog(getResources().getString(R.string.wrong_login));
    }

    @Override
    public void showMessage(String message) {
        // The server text is logged at error level, then shown in the standard message dialog.
        Log.e(TAG, message);
        dismissProgress();
        showMessageDialog(message);
    }

    /**
     * showButton is forwarded to PendingActivity as its "button" extra, and this activity finishes.
     */
    @Override
    public void showMessageWithFlag(String message, boolean showButton) {
        Intent intent = new Intent(getApplicationContext(), PendingActivity.class);
        intent.putExtra("display", message);
        intent.putExtra("button", showButton);
        // The picture flag is always false when PendingActivity is opened from this screen.
        intent.putExtra("key.take-picture-photo", false);
        startActivity(intent);
        finish();
    }

    /**
     * Opens PendingActivity showing the title, with its button off and the close button on, then
     * finishes this screen.
     */
    @Override
    public void showTitle(String title) {
        Intent intent = new Intent(getApplicationContext(), PendingActivity.class);
        intent.putExtra("display", title);
        intent.putExtra("key.take-picture-photo", false);
        intent.putExtra("button", false);
        intent.putExtra("buttonclose", true);
        startActivity(intent);
        finish();
    }

    @Override
    public void onRetry() {
        dismissProgress();
        // A connection failure reported for retry shows a short toast rather than a dialog.
        Toast.makeText(this, R.string.connection_error, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showError(final String errorAppPackage) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setCancelable(false);
        alertDialog.setTitle(R.string.dialog_title_sorry);
        String message = getResources().getString(R.string.illegal_apps_message);
        // The localized template is formatted with the package name passed in.
        alertDialog.setMessage(String.format(message, errorAppPackage));
        alertDialog.setPositiveButton(R.string.force_alert_closing, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // Builds a "package:" URI, the form the application-details settings screen
                // expects as its data.
                Uri uri = Uri.fromParts("package", errorAppPackage, null);
                intent.setData(uri);
                startActivity(intent);
                finish();
            }
        });
        AlertDialog dialog = alertDialog.create();
        dialog.show();
        TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
        messageText.setTypeface(null, Typeface.BOLD);
        messageText.setTextColor(Color.WHITE);
        messageText.setTextSize(20);
        DialogUtils.styleButton(dialog, android.R.id.button1, R.drawable.green_button);
    }

    /**
     * Does nothing when no dialog exists or none is showing; any exception from dismiss is logged
     * and swallowed.
     */
    public void dismissProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            Log.e(TAG, "error in dismissProgressDialog");
        }
    }

    @Override
    protected void onResume() {
        isActive = true;
        serverResultReceiver.setListener(this);
        // Refreshes the register button text on every resume, since stored registration data may
        // have changed while another screen was in front.
        updateRegisterButton();
        super.onResume();
    }

    private void updateRegisterButton() {
        Button registerButton = (Button) findViewById(R.id.btnRegistrar);
        // appPreferences is static and is assigned in onCreate; the null check covers the case
        // where it has not been assigned yet.
        if (appPreferences != null && appPreferences.hasRegisterInformation()) {
            registerButton.setText(R.string.login_activity_complete_register);
        } else {
            registerButton.setText(R.string.registrarBtn);
        }
    }

    /**
     * Non-cancelable, so only the accept button closes it. A null listener still dismisses,
     * because AlertDialog buttons close the dialog by default.
     */
    protected void showErrorDialog(int stringResId) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCancelable(false);
        alert.setMessage(stringResId);
        alert.setPositiveButton(R.string.button_accept,
                null);
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
        TextView messageText = (TextView) alertDialog.findViewById(android.R.id.message);
        messageText.setTypeface(null, Typeface.BOLD);
        messageText.setTextColor(Color.WHITE);
        messageText.setTextSize(20);
        DialogUtils.styleButton(alertDialog, android.R.id.button1, R.drawable.green_button);
    }

    @Override
    public void showUpdateDialog(boolean visible) {
        dismissProgress();
        // The progress dialog is closed first so it does not stay on top of the update dialog
        // fragment.
        UpdateDialogFragment.newInstance(visible).show(getFragmentManager());
    }

    /**
     * Closes the progress dialog and shows a non-cancelable notice that the GCM step was skipped;
     * its accept button only dismisses.
     */
    @Override
    public void onDismiss() {
        dismissProgress();
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(R.string.dialog_gcm_skipped_message);
        alert.setCancelable(false);
        alert.setPositiveButton(R.string.dialog_button_accept,
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
        TextView messageText = (TextView) alertDialog.findViewById(android.R.id.message);
        messageText.setTypeface(null, Typeface.BOLD);
        messageText.setTextColor(Color.WHITE);
        messageText.setTextSize(20);
        DialogUtils.styleButton(alertDialog, android.R.id.button1, R.drawable.green_button);
    }

    /**
     * Opens web view with the indicated requestUrl
     * @param requestUrl URL request specified
     */
    private void openWebView(String requestUrl) {
        try {
            // The address travels to WebViewActivity under the "URL" extra; start failures are
            // only logged.
            Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
            intent.putExtra("URL", requestUrl);
            startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "error in showGCMDialog");
        }
    }

    /**
     * Uses the app name as title and a neutral OK button. Unlike showErrorDialog it is left
     * cancelable.
     */
    private void showMessageDialog(String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.app_name);
        alert.setMessage(message);
        alert.setIcon(R.drawable.ic_launcher);
        alert.setNeutralButton("OK", null);
        AlertDialog alertDialog = alert.create();
        alertDialog.show();
        TextView messageText = (TextView) alertDialog.findViewById(android.R.id.message);
        messageText.setTypeface(null, Typeface.BOLD);
        messageText.setTextColor(Color.WHITE);
        messageText.setTextSize(20);
        DialogUtils.styleButton(alertDialog, android.R.id.button3, R.drawable.green_button);
    }

    @Override
    public void onResult(int resultCode, Bundle resultData) {

        // Handles only the recovery request's result codes; any other code falls through the
        // switch and nothing happens.
        switch (resultCode) {
            case ServerController.HTTP_OK:
                dismissProgress();
                // On success the recovery dialog is closed as well, so the result message shows
                // over the login form.
                if (recoverPasswordDialog != null && recoverPasswordDialog.isShowing()) {
                    recoverPasswordDialog.dismiss();
                }

                try {
                    // The body under "in_data" is parsed as JSON. A status of 1 means success, and
                    // any other value gives the fields error. For example {"status":0} shows
                    // error_recover_password_fields. Invalid JSON or a missing status is only
                    // logged, and no message is shown.
                    String response = resultData.getString("in_data");
                    JSONObject object = new JSONObject(response);
                    int status = object.getInt("status");

                    switch (status) {
                        case 1:
                            showMessageDialog(getResources().getString(
                                R.string.recover_password_success));
                            break;

                        default:
                            showMessageDialog(getResources().getString(
                                R.string.error_recover_password_fields));
                            break;
                    }

                } catch (Exception e) {
                    Log.e(TAG, "error in onReceiveResult");
                }

                break;

            // On failure only the progress dialog closes; the recovery dialog stays open so the
            // user can send again.
            case ServerController.HTTP_ERROR:
                dismissProgress();
                Log.e(TAG, "Error while recovering password");
                Toast.makeText(this, R.string.connection_error, Toast.LENGTH_SHORT).show();

                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a successful return from the confirmation step shows the success dialog; the result
        // is still passed to super.
        if (requestCode == REQUEST_CONFIRMATION_REGISTER && resultCode == Activity.RESULT_OK) {
            showRegisterSuccessDialog();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fullscreen dialog whose info text names the driver's city, read from the stored city code.
     */
    private void showRegisterSuccessDialog() {
        final Dialog successDialog = new Dialog(this,
            android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        successDialog.setContentView(R.layout.dialog_register_successful);

        TextView infoText = (TextView) successDialog.findViewById(R.id.textAddress);
        // Relies on appPreferences, which onCreate assigns before any activity result can arrive.
        String cityName = AppUtils.getCityValueByCode(this, appPreferences.getDriverCityName());
        infoText.setText(String.format(getString(R.string.more_info), cityName));

        Button sendEmailButton = (Button) successDialog.findViewById(R.id.sendEmail);
        sendEmailButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Sends the registration photos through ConfirmationRegisterActivity's static
                // helper, then closes the dialog.
                ConfirmationRegisterActivity.sendRegistrationPhotos(LoginActivity.this);
                successDialog.dismiss();
            }
        });

        successDialog.show();
    }

    @Override
    protected void onPause() {
        isActive = false;
        // Detaching here keeps recovery results from reaching this activity while it is paused;
        // onResume attaches it again.
        serverResultReceiver.setListener(null);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        isActive = false;
        // Clears the listener once more on destroy; any exception is logged so super.onDestroy
        // still runs.
        try {
            serverResultReceiver.setListener(null);
        } catch (Exception e) {
            Log.e(TAG, "error in onDestroy");
        }

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Start and stop reports are paired with onStop so Google Analytics tracks the visible
        // period of this screen.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
}
