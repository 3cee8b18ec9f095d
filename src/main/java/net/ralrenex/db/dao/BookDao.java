/*
 * Reads and writes the book table, keyed by content_id: rows are read into BookObject instances
 * and written, updated and deleted with bound SQL arguments. Each method builds its own
 * DatabaseOpenHelper, opens a connection, runs one statement and closes the connection before
 * returning. No state is shared between calls beyond the context. Write methods return false when
 * SQLite raises an exception, and readers return empty lists, zero or null when nothing matches.
 * The create and migration statements are kept as public strings next to the table name.
 */
package net.ralrenex.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.ralrenex.db.DatabaseOpenHelper;
import net.ralrenex.db.obj.BookObject;

public class BookDao extends Dao{
	public static String TABLE_NAME = "book";
	
	/**
	 * content_id is UNIQUE, which insert relies on to replace a stored book. `index` is quoted
	 * because it is an SQL keyword.
	 */
	public static String createString = "create table " + TABLE_NAME + "("
			+ "`id` integer primary key autoincrement not null, "
			+ "`content_id` integer not null UNIQUE, "
			+ "`partner_content_id` text not null, "
			+ "`series_id` integer not null, "
			+ "`title` text not null, "
			+ "`title_kana` text not null, "
			+ "`index` integer not null, "
			+ "`direction` integer not null, "
			+ "`last_page` integer not null DEFAULT 0, "
			+ "`ctime` integer not null, "
			+ "`utime` integer not null, "
			+ "`is_readed` integer not null DEFAULT 1 )";
	
	/**
	 * Adds the read flag to a table created without it. Existing rows get 1, so they count as
	 * read.
	 */
	public static String updateString1 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN is_readed INTEGER NOT NULL DEFAULT 1";

	/**
	 * Only the context is kept; a connection is opened and closed within each call.
	 */
	private Context context;
	
	public BookDao(Context context) {
		this.context = context;
	}
	
	public List<BookObject> getAll() {
		List<BookObject> books = new ArrayList<BookObject>();
		
		DatabaseOpenHelper dbOpenHelper = new DatabaseOpenHelper(context);
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		
		String sql = "SELECT * FROM " + BookDao.TABLE_NAME;
		
		Cursor cursor = db.rawQuery(sql, null);
		
		while(cursor.moveToNext()) {
			BookObject book = createObj(cursor);
			
			books.add(book);
		}
		
		cursor.close();
		// Once closed here, the returned objects hold no cursor or connection.
		db.close();
		
		return books;
	}

	public ArrayList<BookObject> getsBySeriesId(int seriesId) {
		ArrayList<BookObject> books = new ArrayList<BookObject>();
		
		DatabaseOpenHelper dbOpenHelper = new DatabaseOpenHelper(context);
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		
		// Returns the books of one series in their index order.
		String sql = "SELECT * FROM `" + BookDao.TABLE_NAME + "` WHERE `series_id` = ? ORDER BY `index`";

		String[] bindArgs = {String.valueOf(seriesId)};
		Cursor cursor = db.rawQuery(sql, bindArgs);
		
		while(cursor.moveToNext()) {
			BookObject book = createObj(cursor);
			
			books.add(book);
		}
		
		cursor.close();
		db.close();
		
		return books;
	}

	public ArrayList<BookObject> getLatests() {
		ArrayList<BookObject> books = new ArrayList<BookObject>();
		
		DatabaseOpenHelper dbOpenHelper = new DatabaseOpenHelper(context);
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		
		// Unread (0) sorts before read (1), then the newest ctime comes first, with at most 10
		// rows.
		String sql = "SELECT * FROM `" + BookDao.TABLE_NAME + "` ORDER BY `is_readed` asc, `ctime` desc LIMIT 10";

		Cursor cursor = db.rawQuery(sql, null);
		
		while(cursor.moveToNext()) {
			BookObject book = createObj(cursor);
			
			books.add(book);
		}
		
		cursor.close();
		db.close();
		
		return books;
	}

	public ArrayList<BookObject> search(String title, int seriesId) {
		ArrayList<BookObject> books = new ArrayList<BookObject>();
		
		DatabaseOpenHelper dbOpenHelper = new DatabaseOpenHelper(context);
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		
		String sql = "SELECT * FROM `" + BookDao.TABLE_NAME + "` WHERE `series_id` = ? AND (`title` LIKE ? OR `title_kana` LIKE ?)  ORDER BY `index`";

		// Both patterns wrap the text in %, so a title matches anywhere in the column; a % or _
		// inside title also acts as a wildcard. The kana column is matched against the text after
		// kanaToGana.
		String[] bindArgs = {String.valueOf(seriesId), "%" + title + "%", "%" + kanaToGana(title) + "%"};
		Cursor cursor = db.rawQuery(sql, bindArgs);
		
		while(cursor.moveToNext()) {
			BookObject book = createObj(cursor);
			
			books.add(book);
		}
		
		cursor.close();
		db.close();
		
		return books;
	}
	
	public BookObject get(int content_id) {
		BookObject book = null;
		
		DatabaseOpenHelper dbOpenHelper = new DatabaseOpenHelper(context);
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();

		String sql = "SELECT * FROM " + BookDao.TABLE_NAME + " WHERE content_id = ?";
		String[] bindArgs = {String.valueOf(content_id)};
		Cursor cursor = db.rawQuery(sql, bindArgs);

		// content_id is unique, so there is at most one row; null is returned when none matches.
		if(cursor.moveToNext()) {
			book = createObj(cursor);
		}

		cursor.close();
		db.close();

		return book;
	}
	
	public int countAll() {
		int cnt = 0;
		
		DatabaseOpenHelper dbOpenHelper = new DatabaseOpenHelper(context);
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		
		String countAllSql = "SELECT COUNT(*) as " + "count" + " FROM " + TABLE_NAME;
		
		Cursor cursor = db.rawQuery(countAllSql, null);
		// COUNT(*) always yields one row, so this branch runs even when the table is empty.
		if(cursor.moveToNext()) {
			cnt = cursor.getInt(cursor.getColumnIndex("count"));
		}
		
		cursor.close();
		db.close();
		
		return cnt;
	}
	
	public int countUnread() {
		int cnt = 0;
		
		DatabaseOpenHelper dbOpenHelper = new DatabaseOpenHelper(context);
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		
		// Only rows explicitly flagged 0 count as unread.
		String countAllSql = "SELECT COUNT(*) as " + "count" + " FROM " + TABLE_NAME + " WHERE is_readed = 0";
		
		Cursor cursor = db.rawQuery(countAllSql, null);
		if(cursor.moveToNext()) {
			cnt = cursor.getInt(cursor.getColumnIndex("count"));
		}
		
		cursor.close();
		db.close();
		
		return cnt;
	}
	
	public boolean insert(BookObject book) {

		DatabaseOpenHelper dbOpenHelper = new DatabaseOpenHelper(context);
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		
		// Because content_id is UNIQUE, OR REPLACE deletes any stored row with the same content_id
		// and inserts a new one. That book then gets a new id, and every column takes the given
		// values.
		String sql = "INSERT OR REPLACE INTO " + BookDao.TABLE_NAME + "(`content_id`, `partner_content_id`, `series_id`, `title`, `title_kana`, `index`, `direction`, `last_page`, `ctime`, `utime`, `is_readed`) "
				+ "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

		Object[] bindArgs = { book.getContentId(),
							book.getPartnerContentId(),
							book.getSeriesId(),
							book.getTitle(),
							book.getTitleKana(),
							book.getIndex(),
							book.getDirection(),
							book.getLastPage(),
							book.getCtime(),
							book.getUtime(),
							book.getIsReaded()
					};
		
		try {
			db.execSQL(sql, bindArgs);
		} catch(SQLException se){
			// The error is only logged, and the caller sees false.
			Log.d("DEBUG_AB", "error:" + se.getMessage());
			return false;
		} finally {
			// Runs after both success and failure, once the return value is fixed.
			db.close();
		}
		
		return true;
	}
	
	public boolean updateLastPage(int content_id, int lastPage) {
		DatabaseOpenHelper dbOpenHelper = new DatabaseOpenHelper(context);
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		
		String sql = "UPDATE " + BookDao.TABLE_NAME + " SET last_page = ? WHERE content_id = ?;";

		Object[] bindArgs = {lastPage, content_id};
		
		try {
			// A true result only means no exception was raised. execSQL reports no row count, so
			// an unknown content_id still returns true.
			db.execSQL(sql, bindArgs);
		} catch(SQLException se){
			return false;
		} finally {
			db.close();
		}
		
		return true;
	}
	
	public boolean updateIsReaded(int content_id, boolean isReaded) {
		// 1 means read and 0 means unread, matching countUnread and getLatests.
		int isReadedInt = isReaded?1:0;
		DatabaseOpenHelper dbOpenHelper = new DatabaseOpenHelper(context);
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		
		String sql = "UPDATE " + BookDao.TABLE_NAME + " SET is_readed = ? WHERE content_id = ?;";

		Object[] bindArgs = {isReadedInt, content_id};
		
		try {
			db.execSQL(sql, bindArgs);
		} catch(SQLException se){
			return false;
		} finally {
			db.close();
		}
		
		return true;
	}
	
	public boolean delete(int content_id) {
		DatabaseOpenHelper dbOpenHelper = new DatabaseOpenHelper(context);
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		
		String sql = "DELETE FROM " + BookDao.TABLE_NAME + " WHERE content_id = ?;";

		Object[] bindArgs = {content_id};
		
		try {
			// Deleting a content_id that is not stored raises no error and also returns true.
			db.execSQL(sql, bindArgs);
		} catch(SQLException se){
			return false;
		} finally {
			db.close();
		}
		
		return true;
	}
	
	/**
	 * Looks columns up by name, so it works with SELECT * in any column order. The cursor must
	 * already be positioned on a row.
	 */
	private static BookObject createObj(Cursor cursor) {
		BookObject book = new BookObject();

		book.setId(cursor.getInt(cursor.getColumnIndex("id")));
		book.setContentId(cursor.getInt(cursor.getColumnIndex("content_id")));
		book.setPartnerContentId(cursor.getString(cursor.getColumnIndex("partner_content_id")));
		book.setSeriesId(cursor.getInt(cursor.getColumnIndex("series_id")));
		book.setTitle(cursor.getString(cursor.getColumnIndex("title")));
		book.setTitleKana(cursor.getString(cursor.getColumnIndex("title_kana")));
		book.setIndex(cursor.getInt(cursor.getColumnIndex("index")));
		book.setDirection(cursor.getInt(cursor.getColumnIndex("direction")));
		book.setLastPage(cursor.getInt(cursor.getColumnIndex("last_page")));
		book.setCtime(cursor.getInt(cursor.getColumnIndex("ctime")));
		book.setUtime(cursor.getInt(cursor.getColumnIndex("utime")));
		book.setIsReaded(cursor.getInt(cursor.getColumnIndex("is_readed")));

		return book;
	}
	
}
