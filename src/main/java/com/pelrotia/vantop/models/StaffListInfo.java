/*
 * Gson model of a response whose JSON "staffs" array fills the staff list.
 */
package com.pelrotia.vantop.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class StaffListInfo extends Entity {

    private static final long serialVersionUID = 4400727966516134531L;

    @SerializedName("staffs")
    public List<Staff> staffs;

}
