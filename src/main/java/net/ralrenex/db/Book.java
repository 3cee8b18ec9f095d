/*
 * Plain record for one registered book, filled from and written to the Books table by Database.
 * The icon slot holds a drawable that the system may reclaim under memory pressure.
 */
package net.ralrenex.db;

import android.graphics.drawable.Drawable;

import java.lang.ref.SoftReference;

public class Book {
	public static final int BOOK_TYPE_APP = 0;
	public static final int BOOK_TYPE_ZIP_FILE = 1;
	public static final int BOOK_TYPE_SEARCH_ITEM = 4;
	
	public int bookType;
	public String name;
	public String path;
	public long registerDate;
	public long lastOpenDate;
	public int isReaded;
	
	public SoftReference<Drawable> icon;
	
	public Book(int bookType, String name, String path, long registerDate, long lastOpenDate, int isReaded) {
		this.bookType = bookType;
		this.name = name;
		this.path = path;
		this.registerDate = registerDate;
		this.lastOpenDate = lastOpenDate;
		this.isReaded = isReaded;
		// Starts as an empty reference, so icon.get() returns null while the icon field itself is
		// never null.
		this.icon = new SoftReference<Drawable>(null);
	}
}
