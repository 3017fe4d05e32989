/*
 * Data holder for one shared topic: id, int type, text, praise and comment counts, address,
 * latlng, timestamp, praised flag, state and a content URL.
 */
package com.pelrotia.vantop.api;

public class SharedListItem extends AbsApiData{
    public String topicId;
    public int type;
    public String topic;
    public String content;
    public int praises;
    public int comments;
    public String address;
    public String latlng;
    public String timestamp;
    public boolean ispraise;
	public String state;
	public String shareContentUrl;
}
