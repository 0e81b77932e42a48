/*
 * Keeps guest detail rows in a local SQLite table that a nested SQLiteOpenHelper creates on first
 * use. open() stores the writable handle in the database field, which every save, read and clear
 * goes through. Each save adds one row, the read returns every row as a ReservationGuestDetails,
 * and clearing empties the table.
 */
package com.talrero.parafaithhlibrary.reservation.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talrero.parafaithhlibrary.reservation.ReservationGuestDetails;

import java.util.ArrayList;

/**
 * The guest details entered for a booking, kept in a local SQLite table until they are sent to
 * the server. open() must be called before the other methods and close() after them.
 */
public class ReservationGuestDetailsDataSource {
	private static final String DATABASE_NAME = "ReservationGuestDetails.db";
	/**
	 * Raising this number makes the helper run onUpgrade on the next open, which drops the table
	 * and every stored guest.
	 */
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_GUESTS = "ReservationGuestDetails";
	private static final String COLUMN_ID = "_id";
	private static final String COLUMN_NAME = "Name";
	private static final String COLUMN_AGE = "Age";
	private static final String COLUMN_GENDER = "Gender";
	private static final String COLUMN_PHONE = "Phone";
	private static final String COLUMN_EMAIL = "Email";
	private static final String COLUMN_SPECIAL_REQUEST = "SpecialRequest";
	private static final String COLUMN_REMARKS = "Remarks";
	/** "true" or "false". */
	private static final String COLUMN_PARTY_IN_NAME_OF = "PartyInNameOf";

	private final GuestDetailsDatabaseHelper dbHelper;
	/**
	 * Null until open() runs, so saving, reading or clearing before that throws a
	 * NullPointerException.
	 */
	private SQLiteDatabase database;

	public ReservationGuestDetailsDataSource(Context context) {
		dbHelper = new GuestDetailsDatabaseHelper(context);
	}

	public void open() {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		// The helper closes the database it opened, but this field still holds that closed handle;
		// call open() again before any further use.
		dbHelper.close();
	}

	public long saveReservationGuestDetails(String name, String age, String gender, String phone, String email,
			String specialReq, String remarks, String partyInNameOf) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_NAME, name);
		values.put(COLUMN_AGE, age);
		values.put(COLUMN_GENDER, gender);
		values.put(COLUMN_PHONE, phone);
		values.put(COLUMN_EMAIL, email);
		values.put(COLUMN_SPECIAL_REQUEST, specialReq);
		values.put(COLUMN_REMARKS, remarks);
		values.put(COLUMN_PARTY_IN_NAME_OF, partyInNameOf);
		// Returns the new row's _id, or -1 when SQLite could not insert the row.
		return database.insert(TABLE_GUESTS, null, values);
	}

	/**
	 * The stored guests in the order they were saved.
	 */
	public ArrayList<ReservationGuestDetails> getReservationGuestDetails() {
		ArrayList<ReservationGuestDetails> guests = new ArrayList<ReservationGuestDetails>();
		Cursor cursor = database.query(TABLE_GUESTS, new String[] { COLUMN_NAME, COLUMN_AGE, COLUMN_GENDER, COLUMN_PHONE,
				COLUMN_EMAIL, COLUMN_SPECIAL_REQUEST, COLUMN_REMARKS, COLUMN_PARTY_IN_NAME_OF }, null, null, null, null, COLUMN_ID);
		try {
			while (cursor.moveToNext()) {
				ReservationGuestDetails guest = new ReservationGuestDetails();
				// Indexes 0 to 7 follow the order of the projection array above, so the two must
				// change together.
				guest.setName(cursor.getString(0));
				guest.setAge(cursor.getString(1));
				guest.setGender(cursor.getString(2));
				guest.setPhone(cursor.getString(3));
				guest.setEmail(cursor.getString(4));
				guest.setSpecialReq(cursor.getString(5));
				guest.setRemarks(cursor.getString(6));
				// Only "true" in any letter case gives true; null, "" or any other text gives
				// false.
				guest.setPartyInNameOf(Boolean.parseBoolean(cursor.getString(7)));
				guests.add(guest);
			}
		} finally {
			// Closing in finally frees the cursor even when building a guest throws.
			cursor.close();
		}
		return guests;
	}

	public void clearReservationGuestDetailsTable() {
		// With no where clause every row goes, but AUTOINCREMENT does not reuse ids, so later rows
		// keep counting up.
		database.delete(TABLE_GUESTS, null, null);
	}

	private static class GuestDetailsDatabaseHelper extends SQLiteOpenHelper {
		GuestDetailsDatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Every value is stored as TEXT, so age and the party flag go in and come back as
			// strings.
			db.execSQL("CREATE TABLE " + TABLE_GUESTS + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ COLUMN_NAME + " TEXT, " + COLUMN_AGE + " TEXT, " + COLUMN_GENDER + " TEXT, " + COLUMN_PHONE + " TEXT, "
					+ COLUMN_EMAIL + " TEXT, " + COLUMN_SPECIAL_REQUEST + " TEXT, " + COLUMN_REMARKS + " TEXT, "
					+ COLUMN_PARTY_IN_NAME_OF + " TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change wipes the stored guests rather than migrating them.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_GUESTS);
			onCreate(db);
		}
	}
}
