package com.pelrotia.vantop.view.wheel;

import kankan.wheel.widget.WheelView;

/**
 * Reports when a wheel starts and stops scrolling, separately from the item changes that
 * OnWheelChangedListener reports.
 */
public interface OnWheelScrollListener {
    /**
     * Callback method to be invoked when scrolling started.
     *
     * @param wheel the wheel view whose state has changed.
     */
    void onScrollingStarted(WheelView wheel);

    /**
     * Callback method to be invoked when scrolling ended.
     *
     * @param wheel the wheel view whose state has changed.
     */
    void onScrollingFinished(WheelView wheel);
}
