package com.pelrotia.vantop.common.provider.db;

/**
 * A user of a post (as api.NewUser: userid, name, photo), a row of DBOpenHelper's table user.
 */
public class User {
	public static final String TABLE = "user";

	public static String createTable() {
		return "CREATE TABLE IF NOT EXISTS " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "userid TEXT UNIQUE, name TEXT, photo TEXT)";
	}
}
