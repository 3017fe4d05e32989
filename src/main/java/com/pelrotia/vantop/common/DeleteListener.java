/*
 * Callback that receives the String id of an item through onDelete.
 */
package com.pelrotia.vantop.common;

public interface DeleteListener {
	
	void onDelete(String id);
}
