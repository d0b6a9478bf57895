/*
 * Makes a GridView with wrap_content height measure tall enough for all its rows, so it can sit
 * inside a scrolling parent without scrolling on its own. Other height settings are measured as
 * usual.
 */
package com.solvovo.tappsista.activities;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class ExpandableGridView extends GridView
{
    public ExpandableGridView(Context context)
    {
        super(context);
    }

    public ExpandableGridView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ExpandableGridView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int expandSpec;
        // Integer.MAX_VALUE >> 2 is the largest size that fits a MeasureSpec, whose top two bits
        // hold the mode; with AT_MOST the grid takes the full height its rows need.
        expandSpec =
            getLayoutParams().height == LayoutParams.WRAP_CONTENT ? MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST) : heightMeasureSpec;


        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
