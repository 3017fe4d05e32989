/*
 * Data holder for one share: text, receiver ids as a string, an int subtype, an address and a
 * latlng string.
 */
package com.pelrotia.vantop.api;

public class Pshared extends AbsApiData{

	public String content;

	public String receiverids;

	public int subType;
	
	public String address;
	
	public String latlng;

}
