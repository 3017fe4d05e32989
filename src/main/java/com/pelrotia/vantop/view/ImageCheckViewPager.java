package com.pelrotia.vantop.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Touch handling delegates to ViewPager but never lets an IllegalArgumentException from it escape.
 */
public class ImageCheckViewPager extends ViewPager {

    public ImageCheckViewPager(Context context) {
        super(context);
    }

    public ImageCheckViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Swallows an IllegalArgumentException from ViewPager's touch handling
     * and reports the event as not handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = false;
        try
        {
            // A false result on ACTION_DOWN stops the rest of that gesture from reaching this
            // view.
            handled = super.onTouchEvent(ev);
        } 
        catch (IllegalArgumentException ex)
        {
            ex.printStackTrace();
        }

        return handled;
    }

    /**
     * Swallows an IllegalArgumentException from ViewPager's touch handling
     * and reports the event as not intercepted.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = false;
        try
        {
            // A false result leaves the event with the child views.
            intercepted = super.onInterceptTouchEvent(ev);
        } 
        catch (IllegalArgumentException ex)
        {
            ex.printStackTrace();
        }

        return intercepted;
    }
}
