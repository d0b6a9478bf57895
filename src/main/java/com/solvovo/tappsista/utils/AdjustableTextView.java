/*
 * A TextView that remembers its own width each time its window gains or loses focus and exposes it
 * through getCurrent_width; drawing is unchanged.
 */
package com.solvovo.tappsista.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

public class AdjustableTextView extends TextView {
    private int currentWidth;

    public int getCurrent_width() {
        return currentWidth;
    }

    public void setCurrent_width(int currentWidth) {
        this.currentWidth = currentWidth;
    }

    public AdjustableTextView(Context context) {
        super(context);
    }

    public AdjustableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdjustableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onWindowFocusChanged( boolean hasFocus )
    {
        super.onWindowFocusChanged(hasFocus);

        // getWidth is 0 until the view is laid out, so a focus change before layout stores 0;
        // setCurrent_width can overwrite the value until the next change.
        currentWidth = this.getWidth();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
