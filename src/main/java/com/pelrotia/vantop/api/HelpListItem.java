/*
 * Data holder for one help entry: ids, type code, text, praise and comment counts, receiver,
 * whether praised, and state.
 */
package com.pelrotia.vantop.api;

public class HelpListItem extends AbsApiData{
    public String helpId;
    public int type;
    public String help;
    public int praises;
    public int comments;
    public String content;
    public String timestamp;
    public String receiver;
    public boolean ispraise;
	public String state;
	public String help_id;

}
