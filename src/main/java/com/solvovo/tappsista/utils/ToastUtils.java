/*
 * Shows a long toast whose text colour marks its severity; show posts the work to the activity's
 * UI thread, so callers on any thread can use it.
 */
package com.solvovo.tappsista.utils;

import android.app.Activity;
import android.graphics.Color;
import android.widget.TextView;
import android.widget.Toast;

public class ToastUtils {

    public enum ToastLevel {
        /**
         * Each level holds a light hex colour that Color.parseColor turns into the toast's text
         * colour.
         */
        ERROR("#FFCCBC"), WARNING("#FFF9C4"), INFO("#B3E5FC"), SUCCESS("#C8E6C9");

        private String colorCode;

        ToastLevel(final String colorCode) {
            this.colorCode = colorCode;
        }

        public String getColorCode() {
            return colorCode;
        }
    }

    static public void show(int resourceId, ToastLevel level, Activity context) {
        show(context.getString(resourceId), level, context);
    }

    static public void show(final String message, final ToastLevel level, final Activity context) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
                // Only the message text is tinted, and the toast background keeps its default.
                TextView messageView = (TextView) toast.getView().findViewById(android.R.id.message);
                messageView.setTextColor(Color.parseColor(level.getColorCode()));
                toast.show();
            }
        });
    }
}
