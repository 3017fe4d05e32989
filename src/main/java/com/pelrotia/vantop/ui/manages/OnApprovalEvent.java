/*
 * Empty event that makes ManageFragment reload its approval badges.
 */
package com.pelrotia.vantop.ui.manages;

public class OnApprovalEvent {
}
