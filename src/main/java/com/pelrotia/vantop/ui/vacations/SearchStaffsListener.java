/*
 * Callback that receives the staff chosen on the search screen.
 */
package com.pelrotia.vantop.ui.vacations;

import com.pelrotia.vantop.models.Staff;

import java.util.Collection;

public interface SearchStaffsListener {
	
	void onSearchStaffsSelect(Collection<Staff> staffs);
	
}
