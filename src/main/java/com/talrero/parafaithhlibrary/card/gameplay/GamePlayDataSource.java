package com.talrero.parafaithhlibrary.card.gameplay;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

/**
 * The game plays recorded on this handheld, kept in a local SQLite table until they are sent to
 * the server. open() must be called before the other methods and close() after them.
 */
public class GamePlayDataSource {
	private static final String DATABASE_NAME = "GamePlay.db";
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_GAME_PLAY = "GamePlay";
	private static final String COLUMN_ID = "_id";
	private static final String COLUMN_MACHINE_ID = "MachineId";
	private static final String COLUMN_CARD_NUMBER = "CardNumber";
	private static final String COLUMN_GAME_PRICE = "GamePrice";
	private static final String COLUMN_PLAY_TIME = "PlayTime";
	private static final String COLUMN_CREDITS_USED = "CreditsUsed";
	private static final String COLUMN_BONUS_USED = "BonusUsed";
	private static final String COLUMN_COURTESY_USED = "CourtesysUsed";
	private static final String COLUMN_CREDIT_PLUS_USED = "CreditPlusUsed";
	private static final String COLUMN_GAME_USED = "GameUsed";
	private static final String COLUMN_DISCOUNT_PERCENT = "DiscountPercent";
	private static final String COLUMN_BALANCE_REMAINING = "BalanceRemaining";
	private static final String COLUMN_BALANCE_GAMES = "BalanceGames";
	private static final String COLUMN_UPDATED_BY = "UpdatedBy";
	/** "N" until the server has accepted the play, then "Y". */
	private static final String COLUMN_TRANSMITTED = "Transmitted";
	/** Number of times the server answered the play with an error. */
	private static final String COLUMN_RETRY_ATTEMPTS = "RetryAttempts";

	private static final String NOT_TRANSMITTED = "N";
	private static final String TRANSMITTED = "Y";

	private final GamePlayDatabaseHelper dbHelper;
	private SQLiteDatabase database;

	public GamePlayDataSource(Context context) {
		dbHelper = new GamePlayDatabaseHelper(context);
	}

	public void open() {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Stores a new, not yet transmitted play and returns its row id (-1 if the insert failed).
	 */
	public long createGamePlay(String machineId, String cardNumber, String gamePrice, String playTime, String creditsUsed,
			String bonusUsed, String courtesyUsed, String creditPlusUsed, String gameUsed, String discountPercent,
			String balanceRemaining, String balanceGames, String updatedBy) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_MACHINE_ID, machineId);
		values.put(COLUMN_CARD_NUMBER, cardNumber);
		values.put(COLUMN_GAME_PRICE, gamePrice);
		values.put(COLUMN_PLAY_TIME, playTime);
		values.put(COLUMN_CREDITS_USED, creditsUsed);
		values.put(COLUMN_BONUS_USED, bonusUsed);
		values.put(COLUMN_COURTESY_USED, courtesyUsed);
		values.put(COLUMN_CREDIT_PLUS_USED, creditPlusUsed);
		values.put(COLUMN_GAME_USED, gameUsed);
		values.put(COLUMN_DISCOUNT_PERCENT, discountPercent);
		values.put(COLUMN_BALANCE_REMAINING, balanceRemaining);
		values.put(COLUMN_BALANCE_GAMES, balanceGames);
		values.put(COLUMN_UPDATED_BY, updatedBy);
		values.put(COLUMN_TRANSMITTED, NOT_TRANSMITTED);
		values.put(COLUMN_RETRY_ATTEMPTS, 0);
		return database.insert(TABLE_GAME_PLAY, null, values);
	}

	/**
	 * Returns the number of rows deleted (0 or 1).
	 */
	public int deleteGamePlay(long gamePlayId) {
		return database.delete(TABLE_GAME_PLAY, COLUMN_ID + " = ?", new String[] { String.valueOf(gamePlayId) });
	}

	/**
	 * The first play still to be sent whose id is above gpIdLast (pass -1 to start), as column
	 * name to text value; an empty map when there is none.
	 */
	public HashMap<String, String> getGamePlayToBeTransmitted(long gpIdLast) {
		HashMap<String, String> gamePlay = new HashMap<String, String>();
		Cursor cursor = database.query(TABLE_GAME_PLAY, null,
				COLUMN_TRANSMITTED + " = ? AND " + COLUMN_ID + " > ?",
				new String[] { NOT_TRANSMITTED, String.valueOf(gpIdLast) },
				null, null, COLUMN_ID, "1");
		try {
			if (cursor.moveToFirst()) {
				for (int i = 0; i < cursor.getColumnCount(); i++)
					gamePlay.put(cursor.getColumnName(i), cursor.getString(i));
			}
		} finally {
			cursor.close();
		}
		return gamePlay;
	}

	/**
	 * Counts one more failed attempt to send the play.
	 */
	public void SetRetryAttempts(long gamePlayId) {
		database.execSQL("UPDATE " + TABLE_GAME_PLAY + " SET " + COLUMN_RETRY_ATTEMPTS + " = " + COLUMN_RETRY_ATTEMPTS
				+ " + 1 WHERE " + COLUMN_ID + " = ?", new Object[] { gamePlayId });
	}

	/**
	 * Marks the play as sent; returns the number of rows updated (0 or 1).
	 */
	public int SetGPTransmitted(long gamePlayId) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_TRANSMITTED, TRANSMITTED);
		return database.update(TABLE_GAME_PLAY, values, COLUMN_ID + " = ?", new String[] { String.valueOf(gamePlayId) });
	}

	/**
	 * Number of plays not yet sent to the server.
	 */
	public long TotalGPToTransmit() {
		return DatabaseUtils.queryNumEntries(database, TABLE_GAME_PLAY, COLUMN_TRANSMITTED + " = ?",
				new String[] { NOT_TRANSMITTED });
	}

	private static class GamePlayDatabaseHelper extends SQLiteOpenHelper {

		GamePlayDatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE_GAME_PLAY + " ("
					+ COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ COLUMN_MACHINE_ID + " TEXT, "
					+ COLUMN_CARD_NUMBER + " TEXT, "
					+ COLUMN_GAME_PRICE + " TEXT, "
					+ COLUMN_PLAY_TIME + " TEXT, "
					+ COLUMN_CREDITS_USED + " TEXT, "
					+ COLUMN_BONUS_USED + " TEXT, "
					+ COLUMN_COURTESY_USED + " TEXT, "
					+ COLUMN_CREDIT_PLUS_USED + " TEXT, "
					+ COLUMN_GAME_USED + " TEXT, "
					+ COLUMN_DISCOUNT_PERCENT + " TEXT, "
					+ COLUMN_BALANCE_REMAINING + " TEXT, "
					+ COLUMN_BALANCE_GAMES + " TEXT, "
					+ COLUMN_UPDATED_BY + " TEXT, "
					+ COLUMN_TRANSMITTED + " TEXT NOT NULL, "
					+ COLUMN_RETRY_ATTEMPTS + " INTEGER NOT NULL DEFAULT 0)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
