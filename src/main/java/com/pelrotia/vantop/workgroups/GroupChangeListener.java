/*
 * Callback reporting a workgroup change, typed as add (1), modify (2) or delete (3).
 */
package com.pelrotia.vantop.workgroups;

import com.pelrotia.vantop.models.Workgroup;

public interface GroupChangeListener {
    int TYPE_ADD = 1;
    int TYPE_MODIFY = TYPE_ADD + 1;
    int TYPE_DELETE = TYPE_ADD + 2;

    void onGroupChange(Workgroup group, int type);

}
