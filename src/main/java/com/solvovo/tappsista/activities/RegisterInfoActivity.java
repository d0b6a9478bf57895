/*
 * Shows the registration info screen: a description, the required document types read from app
 * preferences, and buttons that lead on to the register form or to a chain of camera captures.
 * onCreate stores the launch extras in static flags, and initialize uses them to decide which
 * views show, whether documents load and what text appears. In the first stage, tapping next
 * relaunches this screen with documents hidden and the camera flag on; in that second stage, next
 * opens the camera. Each camera result moves one step through the document list, and after the
 * last document it shows a success dialog and opens the confirmation screen. The flags and
 * preferences are static and shared across instances, so readExtras must run before initialize and
 * before the layout sizing reads hideDocumentsUi.
 */
package com.solvovo.tappsista.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import appinventor.ai_juansalcedo4.Tappsista.R;

import com.solvovo.tappsista.utils.AppUtils;

import java.util.List;

public class RegisterInfoActivity extends BaseActivity {

    /**
     * When true, initialize loads the document types and fills the document columns.
     */
    public static final String EXTRA_ADD_DOCUMENTS = "RegisterInfoActivity.addDocuments";
    /**
     * Optional. True to hide all the User Interface about documents' lists and ui selectors. False otherwise. Default value is false.
     */
    public static final String EXTRA_HIDE_DOCUMENTS_UI = "RegisterInfoActivity.hideDocumentsUserInterface";
    /**
     * Shown in the description only when the camera flag is also true; with the flag false, a
     * fixed saved-information string is shown instead, and with no text the layout's own text
     * stays.
     */
    public static final String EXTRA_TEXT_TO_DISPLAY = "RegisterInfoActivity.textToDisplay";
    /**
     * Chooses the next button's action: open the camera when true, otherwise relaunch this screen
     * into its camera stage.
     */
    public static final String EXTRA_SHOW_CAMERA_ACTIVITY = "RegisterInfoActivity.showCameraActivity";

    /* REFERENCES */
    RelativeLayout topLayout;
    /**
     * Bound in bindViews; every later step (sizing, text size, listeners, document text,
     * visibility) needs them bound first.
     */
    TextView descriptionView;
    TextView documentsLeftView;
    TextView documentsRightView;
    LinearLayout documentsLayout;
    RelativeLayout nextLayout;
    TextView nextTextView;
    LinearLayout exitNextLayout;
    Button exitButton;
    Button nextButton;

    /**
     * Recreated in every onCreate and read by document loading, camera results and the success
     * dialog.
     */
    static com.solvovo.tappsista.models.contentProviders.AppPreferences appPreferences;
    /**
     * Used both for the first camera launch and for each per-document launch, so onActivityResult
     * treats all of them as one chain.
     */
    private static final int REQUEST_CODE_CAMERA = 9898;

    /**
     * Static, so they keep the values of the last instance's extras until the next onCreate
     * overwrites them.
     */
    private static boolean addDocuments = false;
    private static boolean hideDocumentsUi = false;
    private static String descriptionText;
    private static boolean showCameraActivity = false;
    /**
     * Static so its own button listener can dismiss it.
     */
    static Dialog successDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_info);

        // Every instance sets it, so the camera flow has it whatever extras started this screen.
        appPreferences = new com.solvovo.tappsista.models.contentProviders.AppPreferences(getApplicationContext());

        readExtras();

        initialize();
    }

    private void readExtras() {
        // Missing boolean keys fall back to false.
        addDocuments = getIntent().getExtras().getBoolean(EXTRA_ADD_DOCUMENTS, false);
        hideDocumentsUi = getIntent().getExtras().getBoolean(EXTRA_HIDE_DOCUMENTS_UI, false);
        // The containsKey check leaves null when the key is absent, which initialize reads as
        // "keep the layout's text".
        descriptionText = getIntent().getExtras().containsKey(EXTRA_TEXT_TO_DISPLAY) ? getIntent().getExtras().getString(EXTRA_TEXT_TO_DISPLAY) : null;
        showCameraActivity = getIntent().getExtras().getBoolean(EXTRA_SHOW_CAMERA_ACTIVITY, false);
    }

    private void initialize() {
        /* Find Views by id. Apply screen layout params */
        bindViews();

        /* Loads documents list */
        if (addDocuments) {
            loadDocuments(); // Reads documents from content provider and displays.
        }

        // Exactly one area is hidden. With documents hidden, the next layout and the document list
        // go and the exit/next buttons show; otherwise the exit/next row goes and the next layout
        // that opens the register form stays.
        setClickListeners();
        /* Hide documents or exit next layout according to extra value */
        if(hideDocumentsUi)
            hideDocumentsUi();
        else
            hideExitNextLayout();

        /* Changes displayed text*/
        if(descriptionText!=null)
        {
            // relaunchWithHiddenDocuments passes the camera flag as true along with the same text,
            // so the second stage shows the caller's text while the first stage shows the
            // saved-information string.
            if(showCameraActivity)
                descriptionView.setText(descriptionText);
            else
                descriptionView.setText(R.string.register_info_save_information);

        }
    }

    private void setClickListeners() {
        // Leaves for the register form and closes this screen, so back does not return here.
        nextLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRegister();
            }
        });
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(showCameraActivity)
                    openCamera();
                else
                    relaunchWithHiddenDocuments();
            }
        });
    }

    /**
     * Starts the second stage with documents off, hidden UI on, camera on and the same text, then
     * finishes the first stage so only one copy stays on the stack.
     */
    private void relaunchWithHiddenDocuments() {
        Intent previewIntent = new Intent(this,
                RegisterInfoActivity.class);
        previewIntent.putExtra(EXTRA_ADD_DOCUMENTS, false);
        previewIntent.putExtra(EXTRA_HIDE_DOCUMENTS_UI, true);
        previewIntent.putExtra(EXTRA_SHOW_CAMERA_ACTIVITY, true);
        previewIntent.putExtra(EXTRA_TEXT_TO_DISPLAY, descriptionText);
        startActivity(previewIntent);
        finish();
    }

    private void openCamera() {
        Intent previewIntent = new Intent(this,
                CameraActivity.class);
        // No document is passed here: this is the profile photo. The returned index in
        // onActivityResult picks the next one.
        previewIntent.putExtra(CameraActivity.FROM_EDIT_KEY, false);
        // The result comes back to onActivityResult under REQUEST_CODE_CAMERA, which starts the
        // per-document captures.
        startActivityForResult(previewIntent, REQUEST_CODE_CAMERA);
    }

    private void hideExitNextLayout() {
        exitNextLayout.setVisibility(View.GONE);
    }

    private void hideDocumentsUi() {
        nextLayout.setVisibility(View.GONE);
        documentsLayout.setVisibility(View.GONE);
    }

    private void openRegister() {
        Intent registerActivity = new Intent(this,
                RegisterActivity.class);
        startActivity(registerActivity);
        finish();
    }

    private void bindViews() {
        /* Find views by id*/
        topLayout = (RelativeLayout) findViewById(R.id.RelativeLayout_RegisterInfo_Top);
        descriptionView = (TextView) findViewById(R.id.TextView_RegisterInfo_Description);
        documentsLeftView = (TextView) findViewById(R.id.TextView_RegisterInfo_Documents_Left);
        documentsRightView = (TextView) findViewById(R.id.TextView_RegisterInfo_Documents_Right);
        documentsLayout = (LinearLayout) findViewById(R.id.Linear_Layout_RegisterInfo_Documents);
        nextLayout = (RelativeLayout) findViewById(R.id.RelativeLayout_RegisterInfo_Next);
        nextTextView = (TextView) findViewById(R.id.TextView_RegisterInfo_Next);
        exitNextLayout = (LinearLayout) findViewById(R.id.RegisterInfo_Linear_Layout_Exit_Next);
        exitButton = (Button) findViewById(R.id.RegisterInfo_Button_Exit);
        nextButton = (Button) findViewById(R.id.RegisterInfo_Button_Next);

        /* Apply scroll */
        descriptionView.setMovementMethod(new ScrollingMovementMethod());
        documentsLeftView.setMovementMethod(new ScrollingMovementMethod());
        documentsRightView.setMovementMethod(new ScrollingMovementMethod());

        /* Adjust Layout Params according to device's size */
        applyLayoutParams();


        applyScreenTextSize();

    }

    /**
     * Picks an sp size from the screen size bucket: xlarge 28, large 26, normal 16, small 15, and
     * 21 for any other value such as undefined. Sizes in sp also follow the user's font scale.
     */
    private void applyScreenTextSize() {
        /* Configure text size according to size of screen */
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            setTextSizeSp(28);
        } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            setTextSizeSp(26);
        } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            setTextSizeSp(16);
        } else if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            setTextSizeSp(15);
        } else {
            setTextSizeSp(21);
        }
    }

    private void setTextSizeSp(int size) {
        descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        documentsLeftView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        documentsRightView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        nextTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        exitButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        nextButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

    /**
     * Heights are fractions of the display's pixel height; FILL_PARENT is the deprecated name,
     * hence the suppression. For 2000 px with documents hidden: top 400, description 1000.
     * Otherwise: top 400, description 3*2000/20 = 300, documents 33*2000/100 = 660. Multiplying
     * before dividing keeps the integer result exact.
     */
    @SuppressWarnings("deprecation")
    private void applyLayoutParams() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int height = metrics.heightPixels;

        if (hideDocumentsUi) {
            topLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT, height / 5));
            descriptionView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT, height / 2));

        } else {
            topLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT, height / 5));

            descriptionView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT, 3 * height / 20)); // 3/20

            documentsLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT, 33 * height / 100)); // 33/100

        }
    }

    /**
     * Load documents from content provider. Then display them according to the screen and orientation.
     */
    private void loadDocuments() {

        // Every value other than landscape, including undefined and square, gets the one-column
        // portrait list.
        int screenOrientation = getResources().getConfiguration().orientation;

        /* Depending on the orientation, display the documents' list in 1 or 2 columns */
        if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            showDocumentsLandscape();
        } else {
            showDocumentsPortrait();
        }
    }

    /**
     * Alternates items between columns: even indexes go left, odd go right. For A, B, C, D, E, the
     * left column gets A, C, E and the right gets B, D. A null list leaves both columns empty.
     */
    private void showDocumentsLandscape() {
        StringBuilder sbLeft = new StringBuilder();
        StringBuilder sbRight = new StringBuilder();
        List<DocumentInfo> documents = appPreferences.getRegisterDocuments();

        if (documents != null)
            for (int index = 0; index < documents.size(); index++) {
                if (index % 2 == 0)
                    sbLeft.append("-").append(documents.get(index).getDocumentType()).append("\n");
                else
                    sbRight.append("-").append(documents.get(index).getDocumentType()).append("\n");
            }
        documentsLeftView.setText(sbLeft.toString());
        documentsRightView.setText(sbRight.toString());
    }

    /**
     * Uses a single column with a square marker and removes the right column from the layout.
     */
    private void showDocumentsPortrait() {
        StringBuilder sbLeft = new StringBuilder();
        List<DocumentInfo> documents = appPreferences.getRegisterDocuments();

        if (documents != null)
            for (DocumentInfo document : documents) {
                sbLeft.append("▪").append(document.getDocumentType()).append("\n");
            }

        documentsLeftView.setText(sbLeft.toString());
        documentsRightView.setVisibility(View.GONE);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The returned index is treated as the document just photographed, and -1 is used when the
        // key is missing, so the next capture is index 0. For three documents, results -1, 0 and 1
        // open documents 0, 1 and 2, and result 2 fails 2 < 2 and completes. An empty list
        // completes at once, since -1 < -1 is false; a null list does nothing.
        if (requestCode == REQUEST_CODE_CAMERA) {
            int index = -1;
            if (data.getExtras().containsKey("CameraActivity.KeyIndexFile")) {
                index = data.getExtras().getInt("CameraActivity.KeyIndexFile");
            }

            List<DocumentInfo> documents = appPreferences.getRegisterDocuments();

            if(documents!=null)
            {
                if (index < documents.size() - 1) {
                    index ++;
                    openCameraForDocument(documents.get(index));
                } else {
                    // All the required images have been taken. Finish the registration.
                    onRegistrationComplete();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The dialog is shown over this screen, and the confirmation screen is started right after.
     */
    private void onRegistrationComplete() {
        /* Show success dialog and open the confirmation screen */
        showSuccessDialog();
        openConfirmation();
    }

    private void showSuccessDialog() {

        // Forces landscape before building the fullscreen dialog.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        successDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        successDialog.setContentView(R.layout.dialog_register_successful);

        TextView textAddress = (TextView) successDialog.findViewById(R.id.textAddress);

        // Fills the more_info format string with the city value looked up from the stored driver
        // city code.
        textAddress.setText(String.format(getString(R.string.more_info), AppUtils.getCityValueByCode(this, appPreferences.getDriverCityName())));

        Button emailButton = (Button) successDialog.findViewById(R.id.sendEmail);

        // Sends the registration photos through the confirmation screen's static helper, then
        // dismisses the dialog and closes this screen.
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfirmationRegisterActivity.sendRegistrationPhotos(RegisterInfoActivity.this);
                successDialog.dismiss();
                finish();
            }
        });

        successDialog.show();
    }

    private void openConfirmation() {
        Intent confirmation = new Intent(this, ConfirmationRegisterActivity.class);
        startActivity(confirmation);
    }

    /**
     * Marks the capture as a documents-bucket photo and passes the document, reusing the same
     * request code so the result continues the chain.
     */
    private void openCameraForDocument(DocumentInfo document) {

        Intent cam = new Intent(this, CameraActivity.class);
        cam.putExtra(CameraActivity.IS_DOCUMENTS_BUCKET_KEY, true);
        cam.putExtra("register.RegisterDocument", document);
        startActivityForResult(cam, REQUEST_CODE_CAMERA);
    }
}
