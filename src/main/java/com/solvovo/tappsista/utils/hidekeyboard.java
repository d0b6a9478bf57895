/*
 * Walks a view tree once and gives every view that is not a text field a touch listener that
 * dismisses the soft keyboard through InputMethodManager.
 */
package com.solvovo.tappsista.utils;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class hidekeyboard {

    /**
     * Makes a touch on the view, or on any view inside it that is not a text field, hide the soft
     * keyboard. The touch is not consumed.
     */
    public static void setup(View view, final Activity activity) {
        // Text fields get no listener, so touching one can still raise the keyboard.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hide(v, activity);
                    // Returning false lets the view and its parents handle the touch as usual, so
                    // clicks and scrolling still work.
                    return false;
                }
            });
        }
        // The recursion covers only the children present at this moment; views added later get no
        // listener unless setup runs again.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setup(group.getChildAt(i), activity);
            }
        }
    }

    /**
     * Hides the soft keyboard from the view's window.
     */
    public static void hide(View view, Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the window token of the touched view, and any view attached to the same window
        // would do.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
