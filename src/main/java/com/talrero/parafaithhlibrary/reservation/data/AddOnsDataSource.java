/*
 * Wraps one SQLite table of add-on rows: saveAddOns inserts a row, getAddOns reads every row back
 * as a Product ordered by the autoincrement id, and clearAddOnTable empties the table. The nested
 * helper creates the table on first open; on a version change it drops and recreates it, losing
 * the stored rows. All three data methods share the handle that open() sets.
 */
package com.talrero.parafaithhlibrary.reservation.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talrero.parafaithhlibrary.product.Product;

import java.util.ArrayList;

/**
 * The add-ons picked for the reservation being made, kept in a local SQLite table while the user
 * moves between the reservation screens. open() must be called before the other methods and
 * close() after them.
 */
public class AddOnsDataSource {
	private static final String DATABASE_NAME = "ReservationAddOns.db";
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_ADD_ONS = "AddOns";
	private static final String COLUMN_ID = "_id";
	private static final String COLUMN_PRODUCT_ID = "ProductId";
	private static final String COLUMN_PRODUCT_NAME = "ProductName";
	private static final String COLUMN_QUANTITY = "Quantity";
	private static final String COLUMN_PRICE = "Price";
	private static final String COLUMN_TOTAL = "Total";

	private final AddOnsDatabaseHelper dbHelper;
	/**
	 * Null until open(); a data method called before that throws NullPointerException.
	 */
	private SQLiteDatabase database;

	public AddOnsDataSource(Context context) {
		dbHelper = new AddOnsDatabaseHelper(context);
	}

	public void open() {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		// Closes the helper's database, but the field keeps the closed handle, so open() must run
		// again before any further use.
		dbHelper.close();
	}

	/**
	 * Stores one picked add-on as the screen shows it; productId must be a decimal integer.
	 */
	public long saveAddOns(String productId, String productName, String quantity, String price, String total) {
		ContentValues values = new ContentValues();
		// parseInt throws NumberFormatException for text that is not numeric, such as "", and then
		// no row is inserted.
		values.put(COLUMN_PRODUCT_ID, Integer.parseInt(productId));
		values.put(COLUMN_PRODUCT_NAME, productName);
		values.put(COLUMN_QUANTITY, quantity);
		values.put(COLUMN_PRICE, price);
		values.put(COLUMN_TOTAL, total);
		// insert returns the new row id, or -1 when the insert fails.
		return database.insert(TABLE_ADD_ONS, null, values);
	}

	/**
	 * The stored add-ons in the order they were saved.
	 */
	public ArrayList<Product> getAddOns() {
		ArrayList<Product> addOns = new ArrayList<Product>();
		// The column order here fixes the indexes 0 to 4 read below, so changing one means
		// changing the other; ordering by _id gives the insertion order.
		Cursor cursor = database.query(TABLE_ADD_ONS, new String[] { COLUMN_PRODUCT_ID, COLUMN_PRODUCT_NAME, COLUMN_QUANTITY,
				COLUMN_PRICE, COLUMN_TOTAL }, null, null, null, null, COLUMN_ID);
		try {
			while (cursor.moveToNext()) {
				Product product = new Product();
				product.setProductId(cursor.getInt(0));
				product.setProductName(cursor.getString(1));
				product.setQuantity(cursor.getString(2));
				product.setProductPrice(cursor.getString(3));
				product.setTotal(cursor.getString(4));
				addOns.add(product);
			}
		} finally {
			// Closing in finally frees the cursor even when a read throws.
			cursor.close();
		}
		return addOns;
	}

	public void clearAddOnTable() {
		// A null where-clause deletes every row.
		database.delete(TABLE_ADD_ONS, null, null);
	}

	private static class AddOnsDatabaseHelper extends SQLiteOpenHelper {
		AddOnsDatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE_ADD_ONS + " (" + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ COLUMN_PRODUCT_ID + " INTEGER, " + COLUMN_PRODUCT_NAME + " TEXT, " + COLUMN_QUANTITY + " TEXT, "
					+ COLUMN_PRICE + " TEXT, " + COLUMN_TOTAL + " TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_ADD_ONS);
			onCreate(db);
		}
	}
}
