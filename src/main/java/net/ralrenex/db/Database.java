/*
 * Keeps one writable SQLite connection for the book list and maps rows of the Books table to Book
 * objects and back. The constructor opens that connection through the nested helper, which creates
 * the table or adds the read flag to an older one. Every query and update then runs on the same
 * connection until close(). Updates and deletes find rows by their path, and a read flag of 0
 * marks a book as unread.
 */
package net.ralrenex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.util.LinkedList;

public class Database{

	/**
	 * This is null after close(), so any later call on this object fails; close() must come last.
	 */
	private SQLiteDatabase db;
	
	public Database(Context context) {
		DatabaseOpenHelper dbOpenHelper = new DatabaseOpenHelper(context);

		// Opening the writable database runs onCreate or onUpgrade on first use, before any query
		// can run.
		db = dbOpenHelper.getWritableDatabase();
	}
	
	public void close() {
		if(db != null && db.isOpen()) {
			db.close();
			db = null;
		}
	}
	
	public LinkedList<Book> getAllBooks() {
		// Most recently opened books come first, because updateOpenDate stamps this column with
		// the current time.
		return getAllBooks(BookColumns.LAST_OPEN_DATE + " DESC");
	}
	
	/**
	 * orderBy is an ORDER BY clause without the keywords and is passed on unchanged; null leaves
	 * the order to SQLite.
	 */
	public LinkedList<Book> getAllBooks(String orderBy) {
		Cursor c = db.query(BookColumns.TABLE_NAME,
				new String[] {BaseColumns._ID, BookColumns.BOOK_TYPE, BookColumns.NAME, BookColumns.PATH, BookColumns.REGISTER_DATE, BookColumns.LAST_OPEN_DATE, BookColumns.IS_READED},
				null,
				null,
				null,
				null,
				orderBy);

		LinkedList<Book> bookList = new LinkedList<Book> ();

		// An empty table gives an empty list, never null.
		while(c.moveToNext()) {
			int bookType = c.getInt(c.getColumnIndex(BookColumns.BOOK_TYPE));
			String name = c.getString(c.getColumnIndex(BookColumns.NAME));
			String path = c.getString(c.getColumnIndex(BookColumns.PATH));
			long registerDate = c.getLong(c.getColumnIndex(BookColumns.REGISTER_DATE));
			long lastOpenDate = c.getLong(c.getColumnIndex(BookColumns.LAST_OPEN_DATE));
			int isReaded = c.getInt(c.getColumnIndex(BookColumns.IS_READED));

			bookList.add(new Book(bookType, name, path, registerDate, lastOpenDate, isReaded));
		}

		c.close();
		
		return bookList;
	}

	public LinkedList<Book> getLatest() {
		// Unread rows (0) sort before read ones (1), then the newest registration comes first. The
		// limit keeps at most 10 rows.
		Cursor c = db.query(BookColumns.TABLE_NAME,
				new String[] {BaseColumns._ID, BookColumns.BOOK_TYPE, BookColumns.NAME, BookColumns.PATH, BookColumns.REGISTER_DATE, BookColumns.LAST_OPEN_DATE, BookColumns.IS_READED},
				null,
				null,
				null,
				null,
				BookColumns.IS_READED + " asc," + BookColumns.REGISTER_DATE + " desc",
				"10");

		LinkedList<Book> bookList = new LinkedList<Book> ();

		while(c.moveToNext()) {
			int bookType = c.getInt(c.getColumnIndex(BookColumns.BOOK_TYPE));
			String name = c.getString(c.getColumnIndex(BookColumns.NAME));
			String path = c.getString(c.getColumnIndex(BookColumns.PATH));
			long registerDate = c.getLong(c.getColumnIndex(BookColumns.REGISTER_DATE));
			long lastOpenDate = c.getLong(c.getColumnIndex(BookColumns.LAST_OPEN_DATE));
			int isReaded = c.getInt(c.getColumnIndex(BookColumns.IS_READED));
			
			bookList.add(new Book(bookType, name, path, registerDate, lastOpenDate, isReaded));
		}

		c.close();
		
		return bookList;
	}
	
	public int countAll() {
		int cnt = 0;
		
		String countAllSql = "SELECT COUNT(*) as " + "count" + " FROM " + BookColumns.TABLE_NAME;
		
		Cursor cursor = db.rawQuery(countAllSql, null);
		// COUNT(*) yields one row even for an empty table, so cnt stays 0 only when there are no
		// books.
		if(cursor.moveToNext()) {
			cnt = cursor.getInt(cursor.getColumnIndex("count"));
		}
		
		cursor.close();
		
		return cnt;
	}
	
	public int countUnread() {
		int cnt = 0;
		
		// Only rows flagged 0 are counted. Rows that existed before the column was added got 1, so
		// they count as read.
		String countAllSql = "SELECT COUNT(*) as " + "count" + " FROM " + BookColumns.TABLE_NAME + " WHERE " + BookColumns.IS_READED + " = 0";
		
		Cursor cursor = db.rawQuery(countAllSql, null);
		if(cursor.moveToNext()) {
			cnt = cursor.getInt(cursor.getColumnIndex("count"));
		}
		
		cursor.close();
		
		return cnt;
	}
	
	public void removeBook(String path) {
		// Removes every row with this path. PATH has no unique constraint, so duplicate rows are
		// removed together.
		db.delete(BookColumns.TABLE_NAME, BookColumns.PATH + "=?", new String[]{path});
	}

	public boolean hasRecord(String path) {
		int cnt;
		
		Cursor cursor = db.query(BookColumns.TABLE_NAME,
			new String[]{BaseColumns._ID},
			BookColumns.PATH + "=?", 
			new String[]{path},
			null,
			null,
			null);
		// Any number of matching rows, duplicates included, counts as present.
		cnt = cursor.getCount();
		
		cursor.close();
		
		return (cnt > 0)? true:false;
	}

	public void addBook(Book book) {
		ContentValues values = new ContentValues();	
		values.put(BookColumns.BOOK_TYPE, book.bookType);
		values.put(BookColumns.NAME, book.name);
		values.put(BookColumns.PATH, book.path);
		values.put(BookColumns.REGISTER_DATE, book.registerDate);
		values.put(BookColumns.LAST_OPEN_DATE, book.lastOpenDate);
		values.put(BookColumns.IS_READED, book.isReaded);

		// Inserts without checking for the path. A second call with the same path adds a second
		// row, which the path-keyed update and delete methods then handle together.
		db.insert(BookColumns.TABLE_NAME, null, values);
	}
	
	public void updateOpenDate(String path) {
		ContentValues values = new ContentValues();	
		// The value is in milliseconds since the epoch, which is the order getAllBooks() sorts by.
		values.put(BookColumns.LAST_OPEN_DATE, System.currentTimeMillis());

		db.update(BookColumns.TABLE_NAME,
				values,
				BookColumns.PATH + "=?", 
				new String[]{path});
	}
	
	public void updateIsReaded(String path, boolean isReaded) {
		// Stored as 1 for read and 0 for unread, the values countUnread and getLatest depend on.
		int readedValue = isReaded?1:0;
		ContentValues values = new ContentValues();	
		values.put(BookColumns.IS_READED, readedValue);

		db.update(BookColumns.TABLE_NAME,
				values,
				BookColumns.PATH + "=?", 
				new String[]{path});
	}
	
	/**
	 * Creates the version 2 schema. Raising CURRENT_VERSION makes SQLiteOpenHelper call onUpgrade
	 * with the old version on the next open.
	 */
	class DatabaseOpenHelper extends SQLiteOpenHelper {
		private static final String DB_NAME = "RalrenexDB";
		private static final int CURRENT_VERSION = 2;
	
		public DatabaseOpenHelper(Context context) {
			super(context, DB_NAME, null, CURRENT_VERSION);
		}
	
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Ending the transaction in finally rolls back the table creation unless
			// setTransactionSuccessful was reached.
			try {
				// begin transaction
				db.beginTransaction();

				// create table
				StringBuilder builder = new StringBuilder();
				builder.append("create table ").append(BookColumns.TABLE_NAME).append("( ");
				builder.append(BaseColumns._ID).append(" integer primary key autoincrement not null, ");
				
				builder.append(BookColumns.BOOK_TYPE).append(" integer not null, ");
				builder.append(BookColumns.NAME).append(" text not null, ");
				builder.append(BookColumns.PATH).append(" text not null, ");
				builder.append(BookColumns.REGISTER_DATE).append(" integer not null, ");
				builder.append(BookColumns.LAST_OPEN_DATE).append(" integer not null, ");
				// Rows inserted without this column default to read.
				builder.append(BookColumns.IS_READED).append(" integer not null default 1 ");
				builder.append(")");
	
				db.execSQL(builder.toString());
				
				// end transaction
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int currentVersion) {
			// version 1 lacks the IS_READED column
			switch(oldVersion) {
			// Only a version 1 database is migrated. The added column defaults to 1, so books
			// already stored count as read.
			case 1:
				// begin transaction
				try {
					db.beginTransaction();
					db.execSQL("ALTER TABLE " + BookColumns.TABLE_NAME + " ADD COLUMN " + BookColumns.IS_READED + " integer not null default 1");
					// end transaction
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				break;
			// Any other old version is left unchanged.
			default:
			}
		}
	}
}
