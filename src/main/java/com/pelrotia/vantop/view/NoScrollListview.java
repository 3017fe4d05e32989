package com.pelrotia.vantop.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A list as tall as all its rows, for use inside list rows and scroll views. Its rows take
 * touches only after setItemClick(true); until then a touch goes to the view around it.
 */
public class NoScrollListview extends ListView {

    private boolean itemClick;

    public NoScrollListview(Context context) {
        super(context);
    }

    public NoScrollListview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setItemClick(boolean itemClick) {
        this.itemClick = itemClick;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return itemClick && super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST));
    }
}
