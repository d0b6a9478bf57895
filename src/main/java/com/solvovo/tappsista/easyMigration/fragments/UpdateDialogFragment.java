/*
 * Builds an alert dialog with a title, a message and a close button, plus an update button that
 * opens this app's store listing when the factory flag asks for it. newInstance stores the flag in
 * the fragment arguments, which the framework keeps when it re-creates the fragment, and
 * onCreateDialog reads it back. The fragment must therefore be made through newInstance, because
 * with the bare constructor getArguments() has nothing to read.
 */
package com.solvovo.tappsista.easyMigration.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import appinventor.ai_juansalcedo4.Tappsista.R;

/**
 * The app-update dialog that login shows when the server answers update "3". With "visible" the
 * update button is shown; it opens this app's store page.
 */
public class UpdateDialogFragment extends DialogFragment {
    public static final String TAG = "UpdateDialogFragment";
    private static final String ARG_VISIBLE = "visible";

    public static UpdateDialogFragment newInstance(boolean visible) {
        UpdateDialogFragment fragment = new UpdateDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_VISIBLE, visible);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Showing under TAG lets the dialog be found again by that tag through the same manager.
     */
    public void show(FragmentManager manager) {
        show(manager, TAG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.update_dialog_title)
                .setMessage(R.string.update_dialog_message)
                .setNegativeButton(R.string.close, null);
        // Without the flag only the close button appears, and its null listener just dismisses the
        // dialog.
        if (getArguments().getBoolean(ARG_VISIBLE)) {
            builder.setPositiveButton(R.string.update_dialog_button, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openStorePage();
                }
            });
        }
        return builder.create();
    }

    private void openStorePage() {
        String packageName = getActivity().getPackageName();
        // The store app's market: scheme is tried first; if no activity handles it, the same
        // listing opens as a web page.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
