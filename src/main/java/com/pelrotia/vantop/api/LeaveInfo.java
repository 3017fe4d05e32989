/*
 * Data holder for one string key and its string value, on top of AbsApiData.
 */
package com.pelrotia.vantop.api;

public class LeaveInfo extends AbsApiData{

	public  String value;
	public String key;
    
}
