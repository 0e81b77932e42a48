package com.talrero.parafaithhlibrary.card.loadvalue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

/**
 * The bonus, ticket and loyalty point loads made on cards at this handheld, kept in a local
 * SQLite table until they are sent to the server. open() must be called before the other
 * methods and close() after them.
 */
public class LoadBonusDataSource {
	private static final String DATABASE_NAME = "LoadBonus.db";
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_LOAD_BONUS = "LoadBonus";
	private static final String COLUMN_ID = "_id";
	private static final String COLUMN_CARD_NUMBER = "CardNumber";
	/** BONUS, TICKETS or LOYALTY. */
	private static final String COLUMN_LOAD_TYPE = "LoadType";
	private static final String COLUMN_LOAD_VALUE = "LoadValue";
	private static final String COLUMN_LOAD_TIME = "LoadTime";
	private static final String COLUMN_UPDATED_BY = "UpdatedBy";
	/** "N" until the server has accepted the load, then "Y". */
	private static final String COLUMN_TRANSMITTED = "Transmitted";

	private static final String NOT_TRANSMITTED = "N";
	private static final String TRANSMITTED = "Y";

	private final LoadBonusDatabaseHelper dbHelper;
	private SQLiteDatabase database;

	public LoadBonusDataSource(Context context) {
		dbHelper = new LoadBonusDatabaseHelper(context);
	}

	public void open() {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Stores a new, not yet transmitted load and returns its row id (-1 if the insert failed).
	 */
	public long createLoadBonus(String cardNumber, String loadType, String loadValue, String loadTime, String updatedBy) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_CARD_NUMBER, cardNumber);
		values.put(COLUMN_LOAD_TYPE, loadType);
		values.put(COLUMN_LOAD_VALUE, loadValue);
		values.put(COLUMN_LOAD_TIME, loadTime);
		values.put(COLUMN_UPDATED_BY, updatedBy);
		values.put(COLUMN_TRANSMITTED, NOT_TRANSMITTED);
		return database.insert(TABLE_LOAD_BONUS, null, values);
	}

	/**
	 * The first load still to be sent whose id is above lbIdLast (pass -1 to start), as column
	 * name to text value; an empty map when there is none.
	 */
	public HashMap<String, String> getLoadBonusToBeTransmitted(long lbIdLast) {
		HashMap<String, String> loadBonus = new HashMap<String, String>();
		Cursor cursor = database.query(TABLE_LOAD_BONUS, null,
				COLUMN_TRANSMITTED + " = ? AND " + COLUMN_ID + " > ?",
				new String[] { NOT_TRANSMITTED, String.valueOf(lbIdLast) },
				null, null, COLUMN_ID, "1");
		try {
			if (cursor.moveToFirst()) {
				for (int i = 0; i < cursor.getColumnCount(); i++)
					loadBonus.put(cursor.getColumnName(i), cursor.getString(i));
			}
		} finally {
			cursor.close();
		}
		return loadBonus;
	}

	/**
	 * Marks the load as sent; returns the number of rows updated (0 or 1).
	 */
	public int SetLBTransmitted(long loadBonusId) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_TRANSMITTED, TRANSMITTED);
		return database.update(TABLE_LOAD_BONUS, values, COLUMN_ID + " = ?", new String[] { String.valueOf(loadBonusId) });
	}

	/**
	 * Number of loads not yet sent to the server.
	 */
	public long TotalLoadBonusToTransmit() {
		return DatabaseUtils.queryNumEntries(database, TABLE_LOAD_BONUS, COLUMN_TRANSMITTED + " = ?",
				new String[] { NOT_TRANSMITTED });
	}

	/**
	 * Deletes the loads already sent to the server and returns how many were deleted.
	 */
	public int purgeLoadBonusRecords() {
		return database.delete(TABLE_LOAD_BONUS, COLUMN_TRANSMITTED + " = ?", new String[] { TRANSMITTED });
	}

	private static class LoadBonusDatabaseHelper extends SQLiteOpenHelper {

		LoadBonusDatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE_LOAD_BONUS + " ("
					+ COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ COLUMN_CARD_NUMBER + " TEXT, "
					+ COLUMN_LOAD_TYPE + " TEXT, "
					+ COLUMN_LOAD_VALUE + " TEXT, "
					+ COLUMN_LOAD_TIME + " TEXT, "
					+ COLUMN_UPDATED_BY + " TEXT, "
					+ COLUMN_TRANSMITTED + " TEXT NOT NULL)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
