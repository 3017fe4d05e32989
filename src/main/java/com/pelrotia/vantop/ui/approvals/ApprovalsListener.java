/*
 * Callback that reports an approved task by task id and staff number.
 */
package com.pelrotia.vantop.ui.approvals;

public interface ApprovalsListener {
    void onApproval(String taskId, String staffNo);
}
