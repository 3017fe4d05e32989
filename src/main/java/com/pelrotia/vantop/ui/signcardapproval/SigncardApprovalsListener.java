package com.pelrotia.vantop.ui.signcardapproval;

/**
 * Callback for an approval result. It carries the task id and the applicant's staff number.
 */
public interface SigncardApprovalsListener {
    void onApproval(String taskId,String staffNo);
}
