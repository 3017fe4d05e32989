/*
 * Data holder for one schedule entry: id, text and status strings, start, end and timestamp as
 * longs, praise and comment counts, and two int permission fields.
 */
package com.pelrotia.vantop.api;

public class ScheduleItem extends AbsApiData{
	
	/**
	 * The three codes are 0, 1 and 2; an int permission field that is never set defaults to 0,
	 * which equals NO_COMPARE.
	 */
	public static final int NO_COMPARE=0;
	public static final int NO_PERMISSION=1;
	public static final int HAS_PERMISSION=2;
	
    public String scheduleid;
    public String content;
    public String status;
    public String type;
    public String signs;
    public String iscanviewdetail;
    public long starttime;
    public long endtime;
    public String replyflag;
    public long timestamp;
    public String notifytype;
    public boolean ispraise;
    public int praises;
    public int comments;
    public String repealstate;
    public int permission;
    public int deepPermission;
}
