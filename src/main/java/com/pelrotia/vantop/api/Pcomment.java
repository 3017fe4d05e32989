/*
 * Data holder for one comment: its id, reply user name and id, an int comment type and the text.
 */
package com.pelrotia.vantop.api;

public class Pcomment extends AbsApiData{
	
	public String commentId;
	
	public String replayUser;
	
	public String replyuserid;
	
	public int commentType;
	
	public String content;
	
}
