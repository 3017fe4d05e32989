/*
 * Callback contract for returning the items chosen in a picker, together with a Bundle.
 */
package com.pelrotia.vantop.listener;

import android.os.Bundle;

import com.pelrotia.vantop.models.IItemName;

import java.util.ArrayList;

public interface PickerListener {

	/**
	 * Each chosen item exposes a display name through IItemName.
	 */
	public <T extends IItemName> void onPickerItemName(Bundle args,
			ArrayList<T> selectedItems);
}
