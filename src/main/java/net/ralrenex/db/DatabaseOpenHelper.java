/*
 * Opens the book database file and brings its schema to version 2. A new file gets BookDao's full
 * table, and a version-1 file gets the is_readed column through BookDao.updateString1.
 */
package net.ralrenex.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import net.ralrenex.db.dao.BookDao;

/**
 * BookDaoのテーブル用。DatabaseのBooksテーブルとはバージョンが別なのでファイルも分ける
 */
public class DatabaseOpenHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "RalrenexStoreDB";
	/**
	 * version 1 lacks is_readed
	 */
	private static final int CURRENT_VERSION = 2;

	public DatabaseOpenHelper(Context context) {
		super(context, DB_NAME, null, CURRENT_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(BookDao.createString);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each step is guarded by the old version, so a version-1 file runs every later step in
		// order; a version 3 step belongs in another guarded block below this one.
		if (oldVersion < 2) {
			db.execSQL(BookDao.updateString1);
		}
	}
}
