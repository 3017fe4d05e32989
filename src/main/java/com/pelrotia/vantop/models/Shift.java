/*
 * Plain key/value option with a checked flag for selection state.
 */
package com.pelrotia.vantop.models;

public class Shift {

	public String key;

	public String value;

	public boolean checked;

	public Shift(String key, String value) {
		this.key = key;
		this.value = value;
	}
}
