/*
 * Uploads one file to an S3 bucket under a fixed key while a progress dialog is shown, building
 * the S3 client from Cognito credentials in the constructor. Once the task is executed,
 * doInBackground blocks in uploadAndWait until the transfer ends. onPostExecute then hands the
 * outcome to the UploadCallback or, when there is no callback, shows a success or error toast. The
 * parent class supplies the dialog and a timeout that cancels the task.
 */
package com.solvovo.tappsista.utils;

import android.app.Activity;

import appinventor.ai_juansalcedo4.Tappsista.R;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;

import java.io.File;
import java.util.concurrent.CountDownLatch;

public class S3UploadTask extends TimeoutProgressTask<File, Void, Boolean> {
    public static final String IDENTITY_POOL_ID = "us-east-1:YOUR_IDENTITY_POOL_ID";
    /**
     * Built once in the constructor and reused by doInBackground for the single upload.
     */
    private TransferUtility transferUtility;
    private Activity activity;
    private String bucketName;
    private String keyName;
    private UploadCallback listener;

    public S3UploadTask(Activity context, String bucket, String keyName, UploadCallback listener) {
        // The parent builds the dialog with this message; the dialog only appears once
        // onPreExecute runs.
        super(context, R.string.uploading_image);

        activity = context;
        this.bucketName = bucket;
        this.keyName = keyName;
        this.listener = listener;

        // Initialize the Amazon Cognito credentials provider
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                context,
                IDENTITY_POOL_ID, // Identity Pool ID
                Regions.US_EAST_1 // Region
        );

        AmazonS3Client s3 = new AmazonS3Client(credentialsProvider);
        // The SDK's transfers check the network through this handler, which must exist first.
        TransferNetworkLossHandler.getInstance(context.getApplicationContext());
        this.transferUtility = new TransferUtility(s3, context);
    }

    @Override
    protected Boolean doInBackground(File... files) {
        try {
            // Only the first file is uploaded and any further arguments are ignored. An empty
            // argument list throws here, and the catch turns that into false.
            File file = files[0];
            return uploadAndWait(transferUtility, bucketName, keyName, file);
        } catch (Exception e) {
            // Any failure, including an interrupted wait, reaches onPostExecute as false rather
            // than as an exception.
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The parent's onPostExecute cancels the timeout timer and dismisses the dialog before the
        // result is passed on.
        super.onPostExecute(result);
        if (listener != null) {
            // When a listener is set, it takes over all reporting and no toast is shown.
            listener.onResult(result);
        } else {
            if (result) {
                ToastUtils.show(R.string.success_uploading_image, ToastUtils.ToastLevel.SUCCESS, activity);
            } else {
                ToastUtils.show(R.string.error_uploading_image, ToastUtils.ToastLevel.ERROR, activity);
            }
        }
    }

    /**
     * Uploads the file and waits for the transfer's end, which the SDK runs on its own threads and
     * reports on the main thread; true when the file reached the bucket.
     */
    public static boolean uploadAndWait(TransferUtility transferUtility, String bucket, String key, File file)
            throws InterruptedException {
        // A count of one means the first terminal state reported releases the thread waiting in
        // await.
        final CountDownLatch ended = new CountDownLatch(1);
        // The one-element array lets the anonymous listener hand the final state to the waiting
        // thread. The write happens before countDown, so the value is visible once await returns.
        final TransferState[] last = new TransferState[1];
        transferUtility.upload(bucket, key, file, new ObjectMetadata(), null, new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                // Intermediate states do not release the latch; only these three end the wait.
                if (state == TransferState.COMPLETED || state == TransferState.FAILED || state == TransferState.CANCELED) {
                    last[0] = state;
                    ended.countDown();
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            }

            // Errors are not acted on here; the wait ends only when a FAILED or CANCELED state
            // follows.
            @Override
            public void onError(int id, Exception ex) {
            }
        });
        // The wait has no time limit, so it must run on a thread other than the one the listener
        // reports on, or the latch is never released.
        ended.await();
        return last[0] == TransferState.COMPLETED;
    }

    public interface UploadCallback {
        void onResult(boolean success);
    }
}
