package com.pelrotia.vantop.common.provider.db;

/**
 * A saved draft of a post, a row of DBOpenHelper's table publish_task: publishId (set when the
 * post exists and only its text may change), the text as Pshared JSON, the picture paths, the
 * voice clip paths and their lengths in seconds (each comma-joined).
 */
public class PublishTask {
	public static final String TABLE = "publish_task";

	public String publishId;
	public String content;
	public String image;
	public String audio;
	public String time;

	public static String createTable() {
		return "CREATE TABLE IF NOT EXISTS " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "publishId TEXT, content TEXT, image TEXT, audio TEXT, time TEXT)";
	}
}
