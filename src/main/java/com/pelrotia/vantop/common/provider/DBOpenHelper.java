/*
 * Opens the SQLite database saasprovider.db at schema version 2 through SQLiteOpenHelper. The
 * first time the database is created, it runs the create-table SQL from User and then from
 * PublishTask.
 */
package com.pelrotia.vantop.common.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelrotia.vantop.common.provider.db.PublishTask;
import com.pelrotia.vantop.common.provider.db.User;

/**
 * 数据库操作
 * 
 * @ClassName: DBOpenHelper
 * 
 */
public class DBOpenHelper extends SQLiteOpenHelper {

	// 数据库版本
	private final static int DATABASE_VERSION = 2;
	// 数据库名字
	private final static String DATABASE_NAME = "saasprovider.db";

	public DBOpenHelper(Context context) {
		// SQLiteOpenHelper compares DATABASE_VERSION with the stored version on open to choose
		// between onCreate and onUpgrade.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(User.createTable());
		db.execSQL(PublishTask.createTable());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
