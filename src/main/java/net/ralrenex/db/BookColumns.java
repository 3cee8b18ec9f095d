/*
 * Names of the Books table and its columns, which Database uses to build the schema, its queries
 * and its updates.
 */
package net.ralrenex.db;

import android.provider.SyncStateContract;

public final class BookColumns implements SyncStateContract.Columns {
	public static final String TABLE_NAME = "Books";
	public static final String BOOK_TYPE = "BOOK_TYPE";
	public static final String NAME = "NAME";
	public static final String PATH = "PATH";
	public static final String REGISTER_DATE = "REGISTER_DATE";
	public static final String LAST_OPEN_DATE = "LAST_OPEN_DATE";
	public static final String IS_READED = "IS_READED";
}
