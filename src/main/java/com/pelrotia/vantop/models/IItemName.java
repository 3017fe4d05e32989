/*
 * Contract for anything that can show a display name, e.g. in a picker.
 */
package com.pelrotia.vantop.models;

public interface IItemName {
    String getItemName();
}
