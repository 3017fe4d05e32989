/*
 * Callback that receives the staff map chosen in ApprovalStaffsFragment.
 */
package com.pelrotia.vantop.ui.approvals;

import java.util.Map;

public interface ApprovalStaffsListener {
    void onApprovalStaffsSelect(Map<String, String> staff);
}
