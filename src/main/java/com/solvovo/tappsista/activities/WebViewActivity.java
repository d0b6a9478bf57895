/*
 * Shows a web page in a WebView, loaded from the URL extra with the last known location appended
 * as lat and lon, and can let the driver replace the profile photo. The photo goes from a source
 * dialog (camera or gallery) into a temp file, through the media store and an external editor, and
 * is then scaled to 256x256 and uploaded to S3 by S3UploadTask. On success a POST registers the
 * image with the server, and an OK reply reloads the page. Results arrive through the S3UploadTask
 * callback and the ServerResultReceiver listener, which is attached in onCreate and onResume and
 * cleared in onPause and onDestroy.
 */
package com.solvovo.tappsista.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import appinventor.ai_juansalcedo4.Tappsista.R;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.model.LatLng;
import com.solvovo.tappsista.controllers.ServerController;
import com.solvovo.tappsista.models.contentProviders.AppPreferences;
import com.solvovo.tappsista.utils.AppUtils;
import com.solvovo.tappsista.utils.S3UploadTask;
import com.solvovo.tappsista.utils.ServerResultReceiver;
import com.solvovo.tappsista.utils.TappsistaApplication;
import com.solvovo.tappsista.utils.ToastUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class WebViewActivity extends BaseActivity implements ServerResultReceiver.ResultListener, S3UploadTask.UploadCallback {

    /**
     * Keys read from the intent extras in onCreate: EXTRA_URL holds the page to load, and
     * EXTRA_PROFILE_PHOTO set to true enables the upload button.
     */
    public static final String EXTRA_URL = "URL";
    public static final String EXTRA_PROFILE_PHOTO = "WebView.PROFILE_PHOTO";

    /**
     * Static flag that is true between onCreate or onResume and onPause or onDestroy;
     * onPageFinished checks it before dismissing the loading dialog.
     */
    public static boolean isInForeground;

    /**
     * Positions of the options in the source dialog, compared with the clicked index.
     */
    private static final int DIALOG_ITEM_CAMERA = 0;
    private static final int DIALOG_ITEM_GALLERY = 1;
    private static final int DIALOG_ITEM_CANCEL = 2;

    /**
     * Request codes that route onActivityResult through capture, pick, then edit.
     */
    private final static int REQUEST_CAMERA = 1;
    private final static int REQUEST_GALLERY = 2;
    private final static int REQUEST_EDIT = 3;

    private final static int REQUEST_PROFILE_UPLOAD = 1;

    /**
     * With the <= check in onResult, a 500 reply is retried up to six times (counter 0 to 5)
     * before giving up.
     */
    private final static int MAX_UPLOAD_RETRIES = 5;

    private final static String LOG_TAG = "TutorialWebView";

    private WebView webView;
    private ProgressDialog loadingDialog;
    private AppPreferences appPreferences;
    private ServerResultReceiver resultReceiver;
    /**
     * Path of the temp file that holds the photo through capture, editing and scaling.
     */
    private String photoPath;
    /**
     * The copy handed to the editor. An editor that saves in place returns no data, and the edit
     * is read from here.
     */
    private Uri editImageUri;
    private int uploadRetries = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isInForeground = true;
        appPreferences = new AppPreferences(getApplicationContext());

        // The path is saved to preferences before the camera or gallery starts, so reading it here
        // lets a recreated activity find the file in onActivityResult.
        photoPath = appPreferences.getProfilePhotoPath();

        // Reply target for the server call; its listener is attached and cleared with the
        // lifecycle.
        resultReceiver = new ServerResultReceiver(new Handler());
        resultReceiver.setListener(this);

        setContentView(R.layout.activity_webview);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Keeps the screen on while the page is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        LatLng currentLocation = appPreferences.getLastLocation(this);
        // getExtras() must not be null here; a missing URL extra gives null.
        String uri = getIntent().getExtras().getString(EXTRA_URL);

        // Without a stored location the URL is loaded unchanged.
        if (currentLocation != null) {
            uri = buildUrlWithLocation(uri, currentLocation);
        }

        Button uploadPhotoButton = (Button) findViewById(R.id.buttonUploadPhoto);

        boolean requestedToUploadPhoto = getIntent().getExtras().containsKey(EXTRA_PROFILE_PHOTO)
                && getIntent().getExtras().getBoolean(EXTRA_PROFILE_PHOTO);

        PackageManager pm = getPackageManager();

        // The button appears only when the caller asked for it and the device reports a camera;
        // otherwise it is hidden, which also hides the gallery option.
        if (requestedToUploadPhoto && pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            uploadPhotoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((TappsistaApplication) getApplication()).trackEvent("Button", "Button: Upload Profile Photo");
                    showPhotoSourceDialog(WebViewActivity.this);
                }
            });
        } else {
            uploadPhotoButton.setVisibility(View.GONE);
        }

        webView = (WebView) findViewById(R.id.tutorialWebView);

        // JavaScript runs, and scripts may open windows without a user gesture.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new PageWebViewClient());
        webView.loadUrl(uri);

        Button back = (Button) findViewById(R.id.buttonBackWebView);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Shown after loadUrl and dismissed in onPageFinished.
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.progress_dialog_loading));
        loadingDialog.show();
    }

    private void showPhotoSourceDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.take_picture_button);

        builder.setItems(R.array.pictureOptions, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // The temp file is created and its path stored before branching, so the camera
                // writes straight into it through EXTRA_OUTPUT and the gallery branch later
                // compresses the picked image into it; if creation fails nothing is launched.
                File image;
                try {
                    image = createImageFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }

                photoPath = image.getAbsolutePath();
                appPreferences.setProfilePhotoPath(photoPath);

                if (which == DIALOG_ITEM_CAMERA) {
                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Carries the front camera index from getFrontCameraId as a hint to the camera
                    // app.
                    takePictureIntent.putExtra("android.intent.extras.CAMERA_FACING", WebViewActivity.this.getFrontCameraId());
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(image));
                    // Without an app that handles image capture, nothing is started.
                    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                        startActivityForResult(takePictureIntent, REQUEST_CAMERA);
                    }
                } else if (which == DIALOG_ITEM_GALLERY) {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.setType("image/*");
                    // The chooser lets the user pick which app supplies the image.
                    startActivityForResult(Intent.createChooser(intent, "Select File"), REQUEST_GALLERY);
                } else if (which == DIALOG_ITEM_CANCEL) {
                    dialog.dismiss();
                }
            }
        });

        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CAMERA || requestCode == REQUEST_GALLERY) {
                try {
                    if (requestCode == REQUEST_GALLERY) {
                        // The picked image is decoded from its media-store file path and rewritten
                        // as a quality-90 JPEG into photoPath, so both sources end up in the same
                        // file.
                        Bitmap bitmap = loadBitmapFromUri(data.getData());

                        File imageFile = new File(photoPath);
                        FileOutputStream fos;

                        fos = new FileOutputStream(imageFile);
                        try {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                            fos.flush();
                        } finally {
                            fos.close();
                        }

                        // Frees the decoded pixels right away, since the image now lives in the
                        // file.
                        bitmap.recycle();
                        System.gc();
                    }

                    // Announces the file to the media scanner before it is inserted into the media
                    // store.
                    scanMediaFile();

                    String[] splitPath = photoPath.split("/");
                    // Inserts a copy into the media store titled with the path's last segment, so
                    // ".../Pictures/abc.jpg" gives "abc.jpg", and returns the copy's content URI
                    // string for the editor.
                    String path = MediaStore.Images.Media.insertImage(getContentResolver(), photoPath, splitPath[splitPath.length - 1], "");

                    Intent intent = new Intent(Intent.ACTION_EDIT);
                    editImageUri = Uri.parse(path);
                    intent.setDataAndType(editImageUri, "image/*");
                    // The grants let the editor read and write the media store copy.
                    intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivityForResult(intent, REQUEST_EDIT);
                } catch (Exception e) {
                    // Fall back to uploading the unedited image
                    Bitmap bitmap = null;

                    // Any failure above lands here, such as no app handling ACTION_EDIT; a camera
                    // photo is decoded straight from its file and a gallery pick again from its
                    // URI.
                    if (requestCode == REQUEST_CAMERA) {
                        bitmap = BitmapFactory.decodeFile(photoPath);
                    }

                    if (requestCode == REQUEST_GALLERY) {
                        bitmap = loadBitmapFromUri(data.getData());
                    }

                    // A null bitmap, as when decoding fails, skips the upload.
                    if (bitmap != null) {
                        uploadProfilePhoto(bitmap);
                    }
                }
            } else if (requestCode == REQUEST_EDIT) {
                // The edited image comes back as a content URI in the result data, or in place.
                Bitmap bitmap = loadBitmapFromUri(data != null && data.getData() != null ? data.getData() : editImageUri);
                uploadProfilePhoto(bitmap);
            }
        } else if (resultCode == Activity.RESULT_CANCELED && requestCode == REQUEST_EDIT) {
            // Cancelling the editor still uploads the unedited photo at photoPath.
            Bitmap bitmap = BitmapFactory.decodeFile(photoPath);
            uploadProfilePhoto(bitmap);
        } else {
            // Reached for any other result, including a cancelled camera or gallery pick.
            ToastUtils.show(R.string.error_uploading_image, ToastUtils.ToastLevel.ERROR, this);
        }
    }

    @Override
    protected void onDestroy() {
        isInForeground = false;
        resultReceiver.setListener(null);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        isInForeground = false;
        // The listener is cleared while paused and set again in onResume.
        resultReceiver.setListener(null);
        super.onPause();
    }

    @Override
    protected void onResume() {
        isInForeground = true;
        resultReceiver.setListener(this);
        super.onResume();
    }

    class PageWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // True tells the WebView the URL was handled here and must not be loaded; only the
            // last branch leaves the choice to the default.
            boolean result = true;
            // URLs containing this fragment open in an external app through ACTION_VIEW.
            if (url.contains("w.tpaga")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            } else if (url.startsWith("mailto:")) {
                MailTo mailTo = MailTo.parse(url);

                startActivity(createEmailIntent(mailTo.getTo(), mailTo.getSubject(), mailTo.getBody(), mailTo.getCc()));

                // Reloads the page after handing the mail link to a mail app.
                view.reload();
            } else if (url.startsWith("tel:")) {
                // Passes only the number, so "tel:5551234" gives "5551234".
                AppUtils.showCallDialog(view.getContext(), Uri.parse(url).getSchemeSpecificPart(), false);
            } else {
                result = super.shouldOverrideUrlLoading(view, url);
            }

            return result;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The dialog is dismissed only while the activity is in the foreground, and the try
            // keeps a failed dismiss from ending the callback.
            if (loadingDialog != null && loadingDialog.isShowing() && isInForeground) {
                try {
                    loadingDialog.dismiss();
                } catch (Exception e) {
                    Log.e(LOG_TAG, e.toString());
                }
            }

            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Page load errors are reported to Crashlytics with their description.
            Crashlytics.logException(new Throwable(description));
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // WebResourceError.getDescription needs API 23, so older devices skip the report.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Crashlytics.logException(new Throwable(error.getDescription().toString()));
            }
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
            Crashlytics.logException(new Throwable(error.toString()));
            // The default handling cancels the load; the dialog then offers a reload or leaving
            // the screen.
            super.onReceivedSslError(view, handler, error);
            // Let the user decide whether to try loading the page again after the SSL error
            new AlertDialog.Builder(WebViewActivity.this).setTitle(R.string.webview_ssl_error)
                    .setPositiveButton(R.string.webview_try_again, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            view.reload();
                        }
                    })
                    .setNegativeButton(R.string.webview_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onBackPressed();
                        }
                    }).show();
        }
    }

    private String buildUrlWithLocation(String url, LatLng location) {
        // Example: "page?x=1" at 4.6, -74.1 becomes "page?x=1&lat=4.6&lon=-74.1"; existing query
        // parameters are kept.
        return Uri.parse(url).buildUpon()
                .appendQueryParameter("lat", String.valueOf(location.latitude))
                .appendQueryParameter("lon", String.valueOf(location.longitude))
                .build().toString();
    }

    // Returns the id of the first front-facing camera, or 0 if there is none
    private int getFrontCameraId() {
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }
        return 0;
    }

    private File createImageFile() throws IOException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        String timeStamp = dateFormat.format(new Date());

        File imageStorageFile;

        imageStorageFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // createTempFile adds a generated unique part between the timestamp prefix and ".jpg", so
        // two photos taken in the same second still get separate files in the public Pictures
        // directory.
        return File.createTempFile(timeStamp, ".jpg", imageStorageFile);
    }

    private void scanMediaFile() {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(photoPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        // Broadcasts the file to the media scanner so it gets indexed.
        sendBroadcast(mediaScanIntent);
    }

    private Bitmap loadBitmapFromUri(Uri uri) {
        // Only the DATA column is queried, and the image is decoded from the file path it holds
        // rather than from a stream.
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        CursorLoader cursorLoader = new CursorLoader(this, uri, filePathColumn, null, null, null);
        // loadInBackground runs synchronously here, on the calling thread.
        Cursor cursor = cursorLoader.loadInBackground();
        try {
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();

            return BitmapFactory.decodeFile(cursor.getString(columnIndex));
        } finally {
            // The cursor is closed even when decoding throws.
            cursor.close();
        }
    }

    public void uploadProfilePhoto(Bitmap bitmap) {
        try {
            // Scales to 256x256 without keeping the aspect ratio and without filtering; a null
            // bitmap throws here and ends in the catch with the error toast.
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 256, 256, false);

            if (scaledBitmap == null) {
                throw new NullPointerException();
            }

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // Compresses to JPEG at quality 75 in memory first; the file at photoPath is then
            // overwritten, not appended to.
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 75, os);

            FileOutputStream outputStream = new FileOutputStream(photoPath, false);
            try {
                os.writeTo(outputStream);
            } finally {
                outputStream.close();
            }

            File imageFile = new File(photoPath);

            if (imageFile.exists()) {
                String bucket = appPreferences.getBucketName();
                // The object name ties the file to the driver id, so id 42 gives
                // "driver_profile_42".
                String fileName = "driver_profile_" + appPreferences.getId();

                // The upload runs as a task, and its outcome comes back through onResult(boolean).
                new S3UploadTask(this, bucket, fileName, this).execute(imageFile);
            }

        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.show(R.string.error_uploading_image, ToastUtils.ToastLevel.ERROR, this);
        }
    }

    @Override
    public void onResult(boolean success) {
        // Success moves on to registering the image with the server; failure only shows the error
        // toast.
        if (success) {
            uploadProfilePhotoUrl();
        } else {
            ToastUtils.show(R.string.error_uploading_image, ToastUtils.ToastLevel.ERROR, this);
        }
    }

    private void uploadProfilePhotoUrl() {
        try {
            ArrayList<String> dataToSend = new ArrayList<>();

            dataToSend.add("driver_id:" + appPreferences.getId());
            // Registers the uploaded image for this driver; the file itself is not sent again.
            dataToSend.add("image_type:1");

            Intent intent = new Intent(this, ServerController.class);
            intent.putExtra("receiver", resultReceiver);
            intent.putExtra("uri", "https://api.rides.example/api/v3/driverapp/drivers/imageupload");
            intent.putExtra("http_verb", "POST");
            intent.putStringArrayListExtra("out_data", dataToSend);

            startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResult(int statusCode, Bundle data) {
        switch (statusCode) {
            case ServerController.HTTP_OK:
                ToastUtils.show(R.string.success_uploading_image, ToastUtils.ToastLevel.SUCCESS, this);
                // Resets the cache mode to LOAD_DEFAULT and reloads so the page can show the new
                // photo.
                webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                webView.reload();
                break;

            case ServerController.HTTP_ERROR:
                // A retry calls onResult(true), which repeats only the server registration, not
                // the S3 upload; other status codes are ignored.
                if (uploadRetries <= MAX_UPLOAD_RETRIES) {
                    uploadRetries++;
                    onResult(true);
                } else {
                    // The counter is reset on giving up, so a later upload starts again with its
                    // full retries.
                    uploadRetries = 0;
                    ToastUtils.show(R.string.error_uploading_image, ToastUtils.ToastLevel.ERROR, this);
                }
                break;
        }
    }

    /**
     * EXTRA_EMAIL and EXTRA_CC take arrays, so the single recipient and cc are wrapped. The rfc822
     * type targets mail apps.
     */
    public static Intent createEmailIntent(String to, String subject, String body, String cc) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        i.putExtra(Intent.EXTRA_TEXT, body);
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        // A null cc leaves EXTRA_CC null instead of wrapping it.
        i.putExtra(Intent.EXTRA_CC, cc == null ? null : new String[]{cc});
        i.setType("message/rfc822");
        return i;
    }

}
