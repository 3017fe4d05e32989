/*
 * Empty event class with no fields; its type alone carries meaning.
 */
package com.pelrotia.vantop.ui.vacations;

public class OnApplyedEvent {
}
