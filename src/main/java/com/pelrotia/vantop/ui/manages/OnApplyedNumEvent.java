/*
 * Empty marker class carrying no data, usable as an event type.
 */
package com.pelrotia.vantop.ui.manages;

public class OnApplyedNumEvent {
}
