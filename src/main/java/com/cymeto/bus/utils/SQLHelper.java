/*
 * Creates the app's four tables in one SQLite file and hands out a single shared helper for it.
 * getInstance keeps the first instance it builds, so the context and name passed on later calls
 * are ignored.
 */
package com.cymeto.bus.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLHelper extends SQLiteOpenHelper {

	private static final int DB_VERSION = 1;
	
	private static SQLHelper mInstance;

	private SQLHelper(Context context, String name){
		super(context, name, null, DB_VERSION);
	}
	
	public static synchronized SQLHelper getInstance(Context context, String name){
		if(mInstance == null){
			mInstance = new SQLHelper(context, name);
		}
		return mInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// onCreate runs only when the database file is first made. With DB_VERSION at 1 and
		// onUpgrade empty, changing these statements does not reach an existing install. line_id
		// and station_id are primary keys, so each id can appear only once whatever its cid.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + Constants.LINE_TABLE + " ("
				+ Constants.LINE_ID + " integer primary key,"+ Constants.CID +" integer,"
				+ Constants.LINE_NAME + " varchar,"  + Constants.START_NAME
				+ " varchar," + Constants.END_NAME + " varchar)");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS " + Constants.STATION_TABLE + " ("
				+ Constants.STATION_ID + " integer primary key,"+ Constants.CID +" integer,"
				+ Constants.STATION_NAME + " varchar)");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS " + Constants.TRANSFER_TABLE + " ("
				+"id integer primary key,"+ Constants.CID +" integer,"
				+ Constants.START_ID + " integer," + Constants.START_NAME + " varchar," + Constants.END_ID + " integer," + Constants.END_NAME + " varchar)");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS " + Constants.FAVORITE_TABLE + " ("
				+ Constants.LINE_ID + " integer,"
				+ Constants.LINE_NAME + " varchar,"
				+ Constants.LINE_TOSTATION + " varchar,"
				+ Constants.CURRENT_NAME + " varchar)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	

}
