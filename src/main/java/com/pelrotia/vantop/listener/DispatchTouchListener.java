/*
 * Callback contract for receiving a touch event and reporting whether it was consumed.
 */
package com.pelrotia.vantop.listener;

import android.view.MotionEvent;

public interface DispatchTouchListener {
	
	boolean dispatchTouchEvent(MotionEvent event);

}
