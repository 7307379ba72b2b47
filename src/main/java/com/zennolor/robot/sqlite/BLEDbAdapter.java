/*
 * Stores Bluetooth device records (row id, address, name) in a local SQLite table and turns rows
 * into BTDevice objects. A private SQLiteOpenHelper creates the table when the database file is
 * first made, and drops and rebuilds it when the version changes. Callers must call open() before
 * any other method, because it sets the mDb handle that every data method uses. They call close()
 * afterwards. Inserts replace a null name with a localized fallback, and address lookups return
 * null when no row matches.
 */
package com.zennolor.robot.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zennolor.robot.R;
import com.zennolor.robot.entity.BTDevice;

import java.util.ArrayList;

public class BLEDbAdapter {
	public static final String KEY_DEVICE_ID = "_id";
	public static final String KEY_DEVICE_NAME = "name";
	public static final String KEY_DEVICE_ADDRESS = "device_address";
	private static final String DEVICE_TABLE_NAME = "devices_tbl";
	private static final String TAG = "BLEDbAdapter";

	private static final String DATABASE_NAME = "ble_device.db";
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
			// Because _id is INTEGER PRIMARY KEY, SQLite assigns it automatically when
			// createDevice leaves it out. Address has no unique constraint, so the same address
			// can be stored more than once.
			db.execSQL("CREATE TABLE devices_tbl (_id INTEGER PRIMARY KEY,device_address TEXT,name TEXT);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			// Every stored device is lost here, and onCreate then rebuilds an empty table.
			db.execSQL("DROP TABLE IF EXISTS devices_tbl");
			onCreate(db);
			Log.d(TAG,"upgrade db");
		}
	}

	public BLEDbAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	/**
	 * Returns this so calls can be chained. getWritableDatabase creates or upgrades the file
	 * through DatabaseHelper as needed.
	 */
	public BLEDbAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		// Depends on open() having set mDbHelper.
		mDbHelper.close();
	}

	/**
	 * create a new bluetooth devices
	 * 
	 * @param device
	 */
	public long createDevice(BTDevice device) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_DEVICE_ADDRESS, device.getAddress());
		String name = device.getName();
		if (name == null)
			name = mCtx.getString(R.string.no_name);
		initialValues.put(KEY_DEVICE_NAME, name);
		// Returns the new _id, or -1 if the insert fails.
		return mDb.insert(DEVICE_TABLE_NAME, null, initialValues);
	}

	/**
	 * delete a device item
	 * 
	 * @param rowId
	 * @return true if deleted,false otherwise
	 */
	public boolean deleteDevice(long rowId) {
		// The id is concatenated into the clause, giving for example "_id=7". The result is true
		// when at least one row was removed.
		return mDb.delete(DEVICE_TABLE_NAME, KEY_DEVICE_ID + "=" + rowId, null) > 0;
	}

	public boolean deleteDevice(String address) {
		// The address is a bound argument, and every row with that address is deleted, duplicates
		// included.
		return mDb.delete(DEVICE_TABLE_NAME, KEY_DEVICE_ADDRESS + "=?",
				new String[] { address }) > 0;
	}

	public BTDevice getDevice(String address) {
		// With LIKE, '%' and '_' in the address act as wildcards, and ASCII letters match
		// regardless of case.
		Cursor cursor = mDb.query(DEVICE_TABLE_NAME, null, KEY_DEVICE_ADDRESS
				+ " like ?", new String[] { address }, null, null, null);
		if (cursor == null)
			return null;
		// Only the first matching row is used.
		if (cursor.moveToFirst()) {
			String name = cursor.getString(cursor
					.getColumnIndex(KEY_DEVICE_NAME));
			long id = cursor.getLong(cursor.getColumnIndex(KEY_DEVICE_ID));
			// The device carries the caller's address string, not the stored one, which can differ
			// in case under LIKE.
			BTDevice device = new BTDevice(id, address, name);
			cursor.close();
			return device;
		}
		cursor.close();
		return null;
	}

	/**
	 * get all bluetooth devices
	 * 
	 * @return BTDevice collection
	 */
	public ArrayList<BTDevice> fetchAllDevices() {
		ArrayList<BTDevice> devices = new ArrayList<BTDevice>();
		Cursor cursor = mDb.query(DEVICE_TABLE_NAME, null, null, null, null,
				null, null);
		if (cursor == null)
			return devices;
		// On an empty table moveToFirst is false, so an empty list is returned.
		if (cursor.moveToFirst()) {
			do {
				String address = cursor.getString(cursor
						.getColumnIndex(KEY_DEVICE_ADDRESS));
				String name = cursor.getString(cursor
						.getColumnIndex(KEY_DEVICE_NAME));
				long id = cursor.getLong(cursor.getColumnIndex(KEY_DEVICE_ID));
				BTDevice device = new BTDevice(id, address, name);
				devices.add(device);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return devices;
	}
}
