/*
 * Wraps a ScrollView so that LXWidgetEditor can switch off its interception of touches, which
 * leaves the whole gesture to the touched child instead of scrolling.
 */
package com.valsatro.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import net.norsano.android.launchx.free.LXWidgetEditor;

public class StoppableScrollView extends ScrollView
{

    public StoppableScrollView(Context context)
    {
        super(context);
    }

    public StoppableScrollView(Context context, AttributeSet attrs,
            int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public StoppableScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        if (LXWidgetEditor.shouldIgnoreScrollViewTouchEvents())
        {
            // Not intercepting means the child keeps receiving the moves, so the view cannot take
            // over the gesture to scroll.
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
