/*
 * Keeps a local SQLite copy of lines, stations, transfer pairs and favorites, with each line,
 * station and transfer row tagged with a cid so that queries return only one cid's rows. The
 * constructor takes the shared SQLHelper for the database named by Constants.CONFIG and opens it
 * for writing. Every method then works on that one db field, so closeDB must be followed by openDB
 * before any further call. The add methods for lines, stations and transfers first ask isHave
 * whether a matching row exists and insert only when none does.
 */
package com.cymeto.bus.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cymeto.bus.bean.Line;
import com.cymeto.bus.bean.Station;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBManager {
	private SQLHelper helper;
	private SQLiteDatabase db;

	public DBManager(Context context) {

		helper = SQLHelper.getInstance(context, Constants.CONFIG);

		db = helper.getWritableDatabase();
	}

	/**
	 * 存储线路信息
	 */
	public void addLine(int cid, Line line) {
		// The check matches on cid and line id, but line_id is the table's primary key. The same
		// line id under a second cid is therefore refused by insert, which returns -1 rather than
		// throwing.
		boolean hava = isHave(
				"SELECT * FROM LINE_TABLE WHERE CID = ? AND LINE_ID = ?",
				new String[] { cid + "", line.getId() + "" });
		if (!hava) {
			db.beginTransaction();

			ContentValues values = new ContentValues();

			values.put(Constants.CID, cid);
			values.put(Constants.LINE_ID, line.getId());
			values.put(Constants.LINE_NAME, line.getName());
			values.put(Constants.START_NAME, line.getFromstation());
			values.put(Constants.END_NAME, line.getTostation());

			db.insert(Constants.LINE_TABLE, null, values);

			db.setTransactionSuccessful();

			db.endTransaction();
		}
	}

	public boolean seleteFavorite(String lineName, String currentName) {
		boolean hava = isHave(
				"SELECT * FROM Favorite_TABLE WHERE LINE_NAME = ? AND CURRENT_NAME = ?",
				new String[] { lineName, currentName });
		return hava;

	}

	/**
	 * 存储收藏表
	 */
	public void addFavorite(String current_name, Line line) {
		// There is no existence check here. The favorite table has no key, so calling this twice
		// for the same line and name stores two rows; seleteFavorite can test first.
		db.beginTransaction();

		ContentValues values = new ContentValues();
		values.put(Constants.CURRENT_NAME, current_name);
		values.put(Constants.LINE_ID, line.getId());
		values.put(Constants.LINE_NAME, line.getName());
		values.put(Constants.LINE_TOSTATION, line.getTostation());

		db.insert(Constants.FAVORITE_TABLE, null, values);

		db.setTransactionSuccessful();

		db.endTransaction();
	}

	/**
	 * mapArray lists the column names to copy, and each row becomes a map from those names to the
	 * column text, line_id included. A name that is not a column makes getColumnIndex return -1
	 * and the read fail. An empty table gives an empty list.
	 */
	public List<Map<String, String>> queryFavorite(String[] mapArray) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();

		String sql = "select * from " + Constants.FAVORITE_TABLE;

		Cursor c = db.rawQuery(sql, null);
		while (c.moveToNext()) {

			Map<String, String> map = new HashMap<String, String>();
			for (int i = 0; i < mapArray.length; i++) {
				map.put(mapArray[i],
						c.getString(c.getColumnIndex(mapArray[i])));
			}

			list.add(map);
		}
		c.close();
		return list;

	}

	public void deleteFavorite(String lineName, String stoName) {
		String sql = "delete from " + Constants.FAVORITE_TABLE
				+ " WHERE "
				+ Constants.LINE_NAME + " = ?"
				+ " AND "
				+ Constants.CURRENT_NAME + " = ?";
		// Removes every favorite row whose line name and current name both match. The values are
		// bound as arguments, not pasted into the SQL.
		db.execSQL(sql, new Object[] { lineName, stoName });
	}

	/**
	 * 存储站点表
	 */
	public void addStation(int cid, Station station) {
		boolean hava = isHave(
				"SELECT * FROM STATION_TABLE WHERE CID = ? AND STATION_ID = ?",
				new String[] { cid + "", station.getId() + "" });
		if (!hava) {
			db.beginTransaction();

			ContentValues values = new ContentValues();

			values.put(Constants.CID, cid);
			values.put(Constants.STATION_ID, station.getId());
			values.put(Constants.STATION_NAME, station.getName());

			db.insert(Constants.STATION_TABLE, null, values);

			db.setTransactionSuccessful();

			db.endTransaction();
		}
	}

	/**
	 * 存储换乘表
	 */
	public void addTransfer(int cid, Station start, Station end) {
		// transfer_table's key is its own id column, so any start and end pair can be stored. This
		// check on cid, start id and end id is what keeps pairs from repeating.
		boolean hava = isHave(
				"SELECT * FROM TRANSFER_TABLE WHERE CID = ? AND START_ID = ? AND END_ID = ?",
				new String[] { cid + "", start.getId() + "", end.getId() + "" });
		if (!hava) {
			db.beginTransaction();

			ContentValues values = new ContentValues();

			values.put(Constants.CID, cid);
			values.put(Constants.START_ID, start.getId());
			values.put(Constants.START_NAME, start.getName());
			values.put(Constants.END_ID, end.getId());
			values.put(Constants.END_NAME, end.getName());

			db.insert(Constants.TRANSFER_TABLE, null, values);

			db.setTransactionSuccessful();

			db.endTransaction();
		}
	}

	/**
	 * 清空表
	 * 
	 * @param table
	 */
	public void clear(String table) {
		// The table name is pasted into the SQL, so it should be one of the table names in
		// Constants.
		String sql = "delete from " + table;
		db.execSQL(sql);
	}

	/**
	 * 查询所有线路信息
	 * 
	 * @return
	 */
	public List<Line> queryLines(int cid) {
		List<Line> lines = new ArrayList<Line>();
		String sql = "select * from " + Constants.LINE_TABLE + " where cid = ?";
		Cursor c = db.rawQuery(sql, new String[] { cid + "" });
		while (c.moveToNext()) {
			Line line = new Line();
			line.setId(c.getInt(c.getColumnIndex(Constants.LINE_ID)));
			line.setName(c.getString(c.getColumnIndex(Constants.LINE_NAME)));
			// The start_name column fills the line's fromstation and end_name fills its tostation,
			// the reverse of what addLine stores.
			line.setFromstation(c.getString(c
					.getColumnIndex(Constants.START_NAME)));
			line.setTostation(c.getString(c.getColumnIndex(Constants.END_NAME)));

			lines.add(line);
		}
		c.close();
		return lines;
	}

	/**
	 * 查询所有站点信息
	 * 
	 * @return
	 */
	public List<Station> queryStations(int cid) {
		String sql = "select * from " + Constants.STATION_TABLE
				+ " where cid = ?";
		List<Station> stations = new ArrayList<Station>();
		Cursor c = db.rawQuery(sql, new String[] { cid + "" });
		while (c.moveToNext()) {
			Station station = new Station();
			station.setId(c.getInt(c.getColumnIndex(Constants.STATION_ID)));
			station.setName(c.getString(c
					.getColumnIndex(Constants.STATION_NAME)));

			stations.add(station);
		}
		c.close();
		return stations;
	}

	/**
	 * 查询所有换乘信息
	 * 
	 * @return
	 */
	public List<Map<String, Object>> queryTransfer(int cid) {
		String sql = "select * from " + Constants.TRANSFER_TABLE
				+ " where cid = ?";
		List<Map<String, Object>> transfers = new ArrayList<Map<String, Object>>();
		Cursor c = db.rawQuery(sql, new String[] { cid + "" });
		while (c.moveToNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(Constants.START_ID,
					c.getInt(c.getColumnIndex(Constants.START_ID)));
			map.put(Constants.START_NAME,
					c.getString(c.getColumnIndex(Constants.START_NAME)));
			map.put(Constants.END_ID,
					c.getInt(c.getColumnIndex(Constants.END_ID)));
			map.put(Constants.END_NAME,
					c.getString(c.getColumnIndex(Constants.END_NAME)));
			// Joins the two stored names into one label; for example, start A and end B give "A --
			// B".
			map.put(Constants.DATA,
					c.getString(c.getColumnIndex(Constants.START_NAME)) + " -- "
							+ c.getString(c.getColumnIndex(Constants.END_NAME)));
			transfers.add(map);
		}
		c.close();
		return transfers;
	}

	public boolean isHave(String sql, String[] args) {
		int count = 0;
		Cursor cursor = db.rawQuery(sql, args);
		// Counts every matching row only to test for at least one; the count itself is not kept.
		while (cursor.moveToNext()) {
			count++;
		}
		cursor.close();
		return count > 0;
	}

	public void openDB() {
		db = helper.getWritableDatabase();
	}

	public boolean isClose() {
		return !db.isOpen();
	}

	/**
	 * 关闭db
	 */
	public void closeDB() {
		db.close();
	}
}
