/*
 * Keeps scratch project records (name, content, image URL, modification time) in a local SQLite
 * table and turns rows into ScratchItem objects. It uses the same lifecycle as the device adapter:
 * open() sets the mDb handle that every data method needs, and close() closes the helper. A
 * version change drops and rebuilds the table, which discards all rows. Adding and updating both
 * stamp modify_time with the current epoch milliseconds.
 */
package com.zennolor.robot.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zennolor.robot.entity.ScratchItem;

import java.util.ArrayList;

public class ScratchDbAdapter {
	public static final String KEY_ID = "_id";
	public static final String KEY_NAME = "name";
	public static final String KEY_CONTENT = "content";
	public static final String KEY_IMG_URL = "img_url";
	public static final String KEY_MODIFY_TIME = "modify_time";
	private static final String SCRATCH_TABLE_NAME = "scratch_tbl";
	private static final String TAG = "ScratchDbAdapter";

	private static final String DATABASE_NAME = "scratch_history.db";
	private static final int DATABASE_VERSION = 1;

	private final Context mCtx;

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d(TAG, "create database tables");
			// modify_time has TEXT affinity, so the long written by addScratch and updateScratch
			// is stored as decimal text and read back as a String.
			db.execSQL("CREATE TABLE scratch_tbl (_id INTEGER PRIMARY KEY,name TEXT,content TEXT,img_url TEXT,modify_time TEXT);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS scratch_tbl");
			// All scratch records are discarded before the table is rebuilt empty.
			onCreate(db);
			Log.d(TAG, "upgrade db");
		}
	}

	public ScratchDbAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	/**
	 * Must run before any other method, because mDb stays null until then.
	 */
	public ScratchDbAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mDbHelper.close();
	}

	/**
	 * 添加记录
	 */
	public long addScratch(ScratchItem item) {
		ContentValues iniValues = new ContentValues();
		iniValues.put(KEY_NAME, item.getName());
		iniValues.put(KEY_CONTENT, item.getContent());
		iniValues.put(KEY_IMG_URL, item.getImg_url());
		iniValues.put(KEY_MODIFY_TIME, System.currentTimeMillis());
		// Returns the new _id, or -1 if the insert fails. The item's own id is ignored.
		return mDb.insert(SCRATCH_TABLE_NAME, null, iniValues);
	}

	/**
	 * 删除记录
	 * 
	 * @param id
	 */
	public boolean deleteScratch(long id) {
		// KEY_ID is a String, so the char '=' is appended as text: for id 5 this gives "_id=5".
		// The result is true when at least one row was removed.
		return mDb.delete(SCRATCH_TABLE_NAME, KEY_ID + '=' + id, null) > 0;
	}
	
	/**
	 * 查询记录数
	 */
	public int queryScratchCount(){
		String sql = "select count(*) from " + SCRATCH_TABLE_NAME;
		// count(*) always yields exactly one row, so moveToFirst succeeds even when the table is
		// empty, and the count is 0.
		Cursor cursor = mDb.rawQuery(sql, null);
		int count = 0;
		if(cursor.moveToFirst()){
			// The long count is narrowed to int.
			count = (int)cursor.getLong(0);
		}
		cursor.close();
		return count;
	}
	/**
	 * 根据项目名称查询是否存在
	 * @param key
	 */
	public boolean existScratch(String key){
		// Matches the name exactly with SQLite's default case-sensitive comparison.
		Cursor cursor = mDb.query(SCRATCH_TABLE_NAME, null, KEY_NAME+"= ?", new String []{key}, null, null, null);
		// True exactly when at least one row has that name.
		boolean isExist = cursor.moveToFirst();
		cursor.close();
		return isExist;
	}

	/**
	 * 查询
	 */
	public ArrayList<ScratchItem> fetchAllScratch() {
		ArrayList<ScratchItem> scratches = new ArrayList<ScratchItem>();
		Cursor cursor = mDb.query(SCRATCH_TABLE_NAME, null, null, null, null,
				null, null);
		if (cursor == null)
			return scratches;
		// An empty table leaves the list empty.
		if (cursor.moveToFirst()) {
			do {
				String modifyTime = cursor.getString(cursor
						.getColumnIndex(KEY_MODIFY_TIME));
				String imgUrl = cursor.getString(cursor
						.getColumnIndex(KEY_IMG_URL));
				String content = cursor.getString(cursor
						.getColumnIndex(KEY_CONTENT));
				String name = cursor.getString(cursor
						.getColumnIndex(KEY_NAME));
				long id = cursor.getLong(cursor
						.getColumnIndex(KEY_ID));
				// The constructor order is id, name, content, imgUrl, modifyTime.
				ScratchItem item = new ScratchItem(id, name, content, imgUrl,
						modifyTime);
				scratches.add(item);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return scratches;
	}

	/**
	 * 更新
	 */
	public int updateScratch(ScratchItem item) {
		ContentValues updateVals = new ContentValues();
		updateVals.put(KEY_NAME, item.getName());
		updateVals.put(KEY_CONTENT, item.getContent());
		updateVals.put(KEY_IMG_URL, item.getImg_url());
		// Refreshes the timestamp on every update, even when the other fields are unchanged.
		updateVals.put(KEY_MODIFY_TIME, System.currentTimeMillis());
		// Matches on the item's id and returns the number of rows changed, which is 0 when no row
		// has that id.
		return mDb.update(SCRATCH_TABLE_NAME, updateVals, KEY_ID + "="
				+ item.getId(), null);
	}
}
