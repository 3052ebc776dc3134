/*
 * Wraps a StackView so that, while it is touched, it reports to LXWidgetEditor whether a finger is
 * on it. While the editor reports an item being dragged, it takes over single-touch down and move
 * events so the stack does not react underneath the drag. The touch path and the intercept path
 * apply the same rule: down and move set the touching flag, and every other action clears it.
 */
package com.valsatro.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.StackView;

import net.norsano.android.launchx.free.LXWidgetEditor;

@SuppressLint("NewApi")
public class LXStackView extends StackView implements IStackView
{

    public LXStackView(Context context)
    {
        super(context);
    }

    public LXStackView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // getAction() is not masked, so pointer-down and pointer-up values that carry a pointer
        // index match neither case and take the default branch, which clears the touching flag.
        switch (ev.getAction())
        {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_MOVE:
            LXWidgetEditor.setIsTouchingGridView(true);
            if (LXWidgetEditor.isDraggingItem())
            {
                // Returning true without calling super consumes the event, so the StackView never
                // sees the drag's moves and does not flip cards.
                return true;
            }
            break;
        default:
            LXWidgetEditor.setIsTouchingGridView(false);
            break;
        }
        return super.onTouchEvent(ev);
    }

    // Multi-touch gestures are never intercepted; while an item is being
    // dragged, single-touch down/move events are taken over.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        if (ev.getPointerCount() > 1)
        {
            return false;
        }

        switch (ev.getAction())
        {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_MOVE:
            LXWidgetEditor.setIsTouchingGridView(true);
            if (LXWidgetEditor.isDraggingItem())
            {
                return true;
            }
            break;
        default:
            LXWidgetEditor.setIsTouchingGridView(false);
            break;
        }
        // When no drag is in progress, the StackView's own interception decides as usual.
        return super.onInterceptTouchEvent(ev);
    }
}
