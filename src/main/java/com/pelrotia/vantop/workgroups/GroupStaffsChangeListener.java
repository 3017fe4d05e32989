/*
 * Callback with no arguments, fired after members are added to a group.
 */
package com.pelrotia.vantop.workgroups;

public interface GroupStaffsChangeListener {

    void onGroupStaffsChange();
}
