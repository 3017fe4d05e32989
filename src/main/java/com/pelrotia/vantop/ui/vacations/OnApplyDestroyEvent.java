/*
 * Event carrying a task id; BalanceRefusedFragment removes matching rows on receipt.
 */
package com.pelrotia.vantop.ui.vacations;

public class OnApplyDestroyEvent {
    public String taskId;

    public OnApplyDestroyEvent(String taskId) {
        this.taskId = taskId;
    }
}
