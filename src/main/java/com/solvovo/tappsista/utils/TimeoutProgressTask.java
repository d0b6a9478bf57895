/*
 * Runs background work behind a non-cancelable, undimmed progress dialog. onPreExecute arms a 30 s
 * timer and shows the dialog. If the timer fires first, it posts a timeout toast on the UI thread,
 * cancels the task and dismisses the dialog; otherwise onPostExecute stops the timer and dismisses
 * the dialog. Subclasses that override onPostExecute need to call super to get this.
 */
package com.solvovo.tappsista.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.WindowManager;

import appinventor.ai_juansalcedo4.Tappsista.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Extension of AsyncTask for background operations that shows a
 * ProgressDialog when start. It also can hide the dialog automatically
 * when finished or after a timeout.
 */
abstract class TimeoutProgressTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private ProgressDialog progressDialog;
    private Activity activity;
    /**
     * One Timer and one TimerTask belong to each instance, and neither can be scheduled again
     * after it is cancelled.
     */
    private Timer timer = new Timer();
    private TimerTask timeoutTask = new TimerTask() {
        @Override
        public void run() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.show(R.string.timeout, ToastUtils.ToastLevel.ERROR, activity);
                }
            });
            // cancel(true) interrupts the background thread and leads AsyncTask to call
            // onCancelled instead of onPostExecute, which is why the dialog is dismissed here.
            TimeoutProgressTask.this.cancel(true);
            progressDialog.dismiss();
        }
    };

    public TimeoutProgressTask(Activity context, Integer message) {
        activity = context;
        progressDialog = new ProgressDialog(context);
        if (message != null) {
            progressDialog.setMessage(context.getString(message));
        }
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);
        WindowManager.LayoutParams lp = progressDialog.getWindow().getAttributes();
        // A dim amount of 0 leaves the screen behind the dialog undimmed.
        lp.dimAmount = 0f;
        progressDialog.getWindow().setAttributes(lp);
        progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
    }

    @Override
    protected void onPreExecute() {
        // The timeout is 30000 ms from the moment the task starts.
        timer.schedule(timeoutTask, 30000);
        progressDialog.show();
    }

    @Override
    protected void onPostExecute(Result result) {
        timer.cancel();
        progressDialog.dismiss();
    }

    @Override
    protected void onCancelled() {
        // Only the timer is stopped here. When the timeout caused the cancellation, its run has
        // already dismissed the dialog.
        if (timer != null) {
            timer.cancel();
        }
    }
}
