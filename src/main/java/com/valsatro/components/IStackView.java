package com.valsatro.components;

import android.view.View;
import android.widget.Adapter;

/**
 * The StackView methods the widget editor uses, so the editor never names the API 11 class
 * itself. LXStackView gets all of them from StackView.
 */
public interface IStackView
{
    Adapter getAdapter();

    void setAdapter(Adapter adapter);

    void showNext();

    void showPrevious();

    View getCurrentView();

    void setOnTouchListener(View.OnTouchListener l);
}
