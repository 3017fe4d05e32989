/*
 * Data holder for one comment: its id, text and timestamp as public strings, on top of AbsApiData.
 */
package com.pelrotia.vantop.api;

public class Comment extends AbsApiData {
	public String commentid;
	public String content;
	public String timestamp;
}
