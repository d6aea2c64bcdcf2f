/*
 * Wraps one SQLite table whose only column is the product id, opened writable in the constructor
 * and kept open until close. ResponseHandler writes a row per purchase, and callers read the ids
 * back through a cursor.
 */
package com.bravolix.instaswag.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The products bought on this device, one row each, kept in SQLite so that they are known on the
 * next start without asking the store.
 */
public class PurchaseDatabase {
	private static final String DATABASE_NAME = "purchase.db";
	private static final int DATABASE_VERSION = 1;
	private static final String PURCHASED_ITEMS_TABLE_NAME = "purchased";
	/**
	 * As the primary key, the id column holds each product at most once.
	 */
	private static final String PURCHASED_PRODUCT_ID_COL = "_id";

	private final DatabaseHelper mDatabaseHelper;
	private final SQLiteDatabase mDb;

	public PurchaseDatabase(Context context) {
		mDatabaseHelper = new DatabaseHelper(context);
		// Opening the file for the first time creates the table through DatabaseHelper.onCreate.
		mDb = mDatabaseHelper.getWritableDatabase();
	}

	public void close() {
		mDatabaseHelper.close();
	}

	/** Records productId as bought; a product already recorded keeps its one row. */
	void insertPurchase(String productId) {
		ContentValues values = new ContentValues();
		values.put(PURCHASED_PRODUCT_ID_COL, productId);
		// With CONFLICT_IGNORE, a second insert of the same id leaves the existing row and adds
		// nothing, so restoring twice still keeps one row per product.
		mDb.insertWithOnConflict(PURCHASED_ITEMS_TABLE_NAME, null, values,
				SQLiteDatabase.CONFLICT_IGNORE);
	}

	/** Returns a row per bought product, with the product id in column 0. */
	public Cursor queryAllPurchasedItems() {
		return mDb.query(PURCHASED_ITEMS_TABLE_NAME, new String[] { PURCHASED_PRODUCT_ID_COL },
				null, null, null, null, null);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + PURCHASED_ITEMS_TABLE_NAME + " ("
					+ PURCHASED_PRODUCT_ID_COL + " TEXT PRIMARY KEY)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
