/*
 * Records ad indexes in a local SQLite table and answers whether a given index has any record.
 * Each public operation wraps its work in openDatabase and closeDatabase. These share openCount as
 * a reference count, so nested opens reuse one connection and only the last close shuts it. The
 * inner helper creates the table when the database file is first made and does nothing on upgrade.
 */
package com.zalrilia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zalrilia.info.AdConfig;

/**
 * Singleton around the ZALRILIA_HISTORY table, which keeps one row per recorded ad index along with
 * its insert time.
 */
public class HistoryDatabase {
	private static HistoryDatabase instance;
	private SQLiteDatabase database;
	private DatabaseHelper helper;
	/**
	 * Counts openDatabase calls not yet matched by closeDatabase. The connection is fetched when
	 * the count goes from 0 to 1 and closed when it returns to 0.
	 */
	private int openCount;

	private class DatabaseHelper extends SQLiteOpenHelper {
		private final String createSql;

		public DatabaseHelper(Context context, String name,
				SQLiteDatabase.CursorFactory cursorFactory, int version) {
			super(context, name, cursorFactory, version);

			// Assigned before the getWritableDatabase call below, because that call can run
			// onCreate, which reads createSql.
			createSql = "create table ZALRILIA_HISTORY (ZALRILIA_INDEX INTEGER PRIMARY KEY AUTOINCREMENT, ZALRILIA_ADINDEX INT, ZALRILIA_DATETIME datetime default current_timestamp)";

			if (AdConfig.debug) {
				android.util.Log.i("ZalriLia", "ZalriLiaDataBase ZalriLiaInnerDB");
			}

			// Opening here makes onCreate or onUpgrade run while the singleton is being built,
			// rather than on the first query.
			getWritableDatabase();
		}

		@Override
		public void onCreate(SQLiteDatabase sdatabase) {
			if (AdConfig.debug) {
				android.util.Log.i("ZalriLia", "ZalriLiaInnerDB onCreate");
			}

			try {
				sdatabase.execSQL(createSql);

				if (AdConfig.debug) {
					android.util.Log.i("ZalriLia", "ZalriLiaInnerDB onCreate table");
				}
			} catch (SQLException e) {
				String msg = "";
				msg = e.getMessage();
				if (AdConfig.debug) {
					android.util.Log
							.e("ZalriLia", "ZalriLiaInnerDB onCreate table error = " + msg);
				}
				e.printStackTrace();
			}
		}

		/**
		 * Has no statements, so raising AdConfig.dbVersion leaves the existing table and its rows
		 * unchanged.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase sdatabase, int oldVersion,
				int newVersion) {
			if (AdConfig.debug) {
				android.util.Log.i("ZalriLia", "ZalriLiaInnerDB onUpgrade");
			}
		}
	}

	private HistoryDatabase(Context context) {
		// The schema version is AdConfig.dbVersion. If it is lower than the version on disk,
		// SQLiteOpenHelper refuses to open, because its default onDowngrade throws.
		helper = new DatabaseHelper(context, "JMINFODB", null, AdConfig.dbVersion);
		if (AdConfig.debug) {
			android.util.Log.i("ZalriLia", "ZalriLiaDataBase Constructor");
		}
	}

	/**
	 * Created once, and the Context given on the first call is the one handed to the helper.
	 */
	public static HistoryDatabase getInstance(Context context) {
		if (AdConfig.debug) {
			android.util.Log.i("ZalriLia", "ZalriLiaDataBase getInstance");
		}

		if (instance == null) {
			instance = new HistoryDatabase(context);
		}

		return instance;
	}

	public void clearHistory() {
		if (AdConfig.debug) {
			android.util.Log.i("ZalriLia", "ZalriLiaDataBase deleteAllHistory()");
		}
		openDatabase();
		// A null where clause deletes every row.
		database.delete("ZALRILIA_HISTORY", null, null);
		closeDatabase();

		if (AdConfig.debug) {
			android.util.Log.i("ZalriLia", "ZalriLiaDataBase deleteAllHistory() END");
		}
	}

	public void recordAd(int ad_index) {

		if (AdConfig.debug) {
			android.util.Log.i("ZalriLia", "ZalriLiaDataBase putExceptAD() adIndex = "
					+ ad_index);
		}

		openDatabase();

		// Each call adds a new row, so recording the same index twice yields two rows.
		ContentValues addValue = new ContentValues();
		addValue.put("ZALRILIA_ADINDEX", Integer.valueOf(ad_index));

		// ZALRILIA_DATETIME is filled by the column default, current_timestamp in UTC.
		database.insert("ZALRILIA_HISTORY", null, addValue);

		closeDatabase();

		if (AdConfig.debug) {
			android.util.Log.i("ZalriLia", "ZalriLiaDataBase putExceptAD() adIndex = "
					+ ad_index + " END");
		}
	}

	public void openDatabase() {
		if (AdConfig.debug) {
			android.util.Log.i("ZalriLia", "ZalriLiaDataBase openDB pre openCount = "
					+ openCount);
		}

		// Example: open, open, close, close keeps one connection open until the second close
		// brings the count back to 0.
		if (openCount == 0) {
			database = helper.getWritableDatabase();

			if (AdConfig.debug) {
				android.util.Log.i("ZalriLia", "ZalriLiaDataBase "
						+ " getWritableDatabase");
			}
		}

		openCount++;

		if (AdConfig.debug) {
			android.util.Log.i("ZalriLia", "ZalriLiaDataBase openDB post openCount = "
					+ openCount);
		}
	}

	public boolean isAdNotShownToday(int ad_index) {

		if (AdConfig.debug) {
			android.util.Log.i("ZalriLia", "ZalriLiaDataBase showTodayAD() adIndex = "
					+ ad_index);
		}

		// Stays true when the cursor is null or has no first row.
		boolean showTodayAD = true;
		openDatabase();

		// The count column is aliased cs so it can be read by name below, and the index is bound
		// as a string argument.
		String[] indices = { "COUNT(ZALRILIA_ADINDEX) as cs" };
		String[] count = { Integer.toString(ad_index) };

		Cursor cursor = database.query("ZALRILIA_HISTORY", indices, "ZALRILIA_ADINDEX = ?", count, null, null, null);

		if (cursor != null) {
			if (AdConfig.debug) {
				android.util.Log.i("ZalriLia",
						"ZalriLiaDataBase showTodayAD cursor is not null");
			}
			if (cursor.moveToFirst()) {
				int cs = cursor.getInt(cursor.getColumnIndex("cs"));
				if (AdConfig.debug) {
					android.util.Log.i("ZalriLia", "ZalriLiaDataBase showTodayAD count = "
							+ cs);
				}

				// Rows are counted whatever their insert time, so a single record of this index on
				// any day makes the result false.
				if (cs > 0) {
					showTodayAD = false;
				} else {
					showTodayAD = true;
				}

			}
			cursor.close();

		} else {
			if (AdConfig.debug) {
				android.util.Log.i("ZalriLia",
						"ZalriLiaDataBase showTodayAD cursor is null");
			}
		}

		closeDatabase();

		if (AdConfig.debug) {
			android.util.Log.i("ZalriLia", "ZalriLiaDataBase showTodayAD() adIndex = "
					+ ad_index + " END");
		}

		return showTodayAD;
	}

	public void closeDatabase() {
		if (AdConfig.debug) {
			android.util.Log.i("ZalriLia", "ZalriLiaDataBase closeDB openCount = "
					+ openCount);
		}

		// Reset to 0 whenever it falls below, so an extra close cannot leave a negative count that
		// would stop the next openDatabase from fetching the connection.
		openCount--;
		if (openCount <= 0) {
			if (database != null) {
				database.close();

				if (AdConfig.debug) {
					android.util.Log.i("ZalriLia", "ZalriLiaDataBase close()");
				}
			}

			openCount = 0;

			if (AdConfig.debug) {
				android.util.Log.i("ZalriLia", "ZalriLiaDataBase count is zero");
			}
		}
	}

}
