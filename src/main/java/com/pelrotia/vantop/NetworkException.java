/*
 * Checked exception with no state beyond a fixed serial version.
 */
package com.pelrotia.vantop;

public class NetworkException extends Exception {
    private static final long serialVersionUID = -6063743741320578118L;
}
