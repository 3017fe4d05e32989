/*
 * Lets a detail screen tell its list that a request was decided.
 */
package com.pelrotia.vantop.ui.overtimeapproval;

public interface OvertimeApprovalsListener {
    void onApproval(String taskId, String staffNo);
}
