/*
 * Organisation node model with company, label, level and code fields.
 */
package com.pelrotia.vantop.models;

public class Org extends Entity {

    private static final long serialVersionUID = -2332124571099460291L;

    public String company;

    public String label;

    public String level;

    public String code;

    public String pcodes;

}
