/*
 * Callback that receives the Staff entry passed to onRemove.
 */
package com.pelrotia.vantop.common;

import com.pelrotia.vantop.models.Staff;

public interface OnUserRemoveListener {

	public void onRemove(Staff s);
}
