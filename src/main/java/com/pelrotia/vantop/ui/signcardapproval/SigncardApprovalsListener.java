package com.pelrotia.vantop.ui.signcardapproval;

/**
 * Callback for an approval result. It carries a message and a task URL.
 */
public interface SigncardApprovalsListener {
    void onApproval(String message,String taskUrl);
}
