/*
 * Callback contract for reacting when the back key is pressed.
 */
package com.pelrotia.vantop.listener;

public interface BackPressedListener {
	
	void onBackPressed();

}
