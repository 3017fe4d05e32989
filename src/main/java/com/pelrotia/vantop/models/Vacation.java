/*
 * Leave-balance record with a leave code, date, description, balance and unit.
 */
package com.pelrotia.vantop.models;

public class Vacation extends Entity {

    private static final long serialVersionUID = -1452390977660654699L;

    public String code;

    public String date;

    public String desc;

    public String balance;

    public String unit;

    public String unitCode;
}
