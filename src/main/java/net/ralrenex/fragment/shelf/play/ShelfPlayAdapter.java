/*
 * Backs the shelf list with books of three kinds: installed apps, zip files and a single search
 * row. It keeps a shown list and an unfiltered base list, and the text filter rebuilds the shown
 * list from the base list. Each fill through setItems or clear puts a search row at index 0 of the
 * shown list, and addFirst inserts new books just after it. getView resolves each row's icon
 * lazily through the book's soft reference and colors the search row apart from the others.
 */
package net.ralrenex.fragment.shelf.play;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.LinkedList;

import net.ralrenex.R;
import net.ralrenex.db.Book;
import net.ralrenex.util.FileUtil;
import net.ralrenex.util.Hash;
import net.ralrenex.util.Path;

public class ShelfPlayAdapter extends BaseAdapter implements Filterable{

	private Context context;

	/**
	 * Rows as displayed, with index 0 normally the search row; filtering replaces its contents.
	 */
	private LinkedList<Book> bookList;
	/**
	 * Unfiltered source the filter reads; filtering never rebuilds it, so clearing the search text
	 * brings every book back.
	 */
	private LinkedList<Book> baseBookList;

	private LayoutInflater layoutInflater;

	private Filter filter;

	public ShelfPlayAdapter(Context context){
		this.layoutInflater =
			(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.bookList = new LinkedList<Book>();
		this.baseBookList = new LinkedList<Book>();
		this.context = context;
	}

	/**
	 * With the shown list [S, A, B], adding N gives [S, N, A, B]. The base list gets N at its very
	 * front, ahead of its own search row, which the filter skips anyway. On an empty list nothing
	 * is polled and N becomes the only row.
	 */
	public void addFirst(Book book) {
		// Keep the leading search item in front of the new book
		Book removeItem = this.bookList.pollFirst();

		this.baseBookList.addFirst(book);

		this.bookList.addFirst(book);
		if (removeItem != null) {
			this.bookList.addFirst(removeItem);
		}
	}

	public void add(Book book) {
		this.bookList.add(book);
	}

	public void clear() {
		this.bookList.clear();
		this.bookList.addFirst(getSearchBookItem());
	}

	/**
	 * Matches by path rather than by identity, so a fresh Book built with the same path removes
	 * the stored one; only the first match in each list goes.
	 */
	public void remove(Book toBeRemoved) {
		for (int i = 0; i < this.bookList.size(); i++) {
			if (this.bookList.get(i).path.equals(toBeRemoved.path)) {
				this.bookList.remove(i);
				break;
			}
		}
		for (int i = 0; i < this.baseBookList.size(); i++) {
			if (this.baseBookList.get(i).path.equals(toBeRemoved.path)) {
				this.baseBookList.remove(i);
				break;
			}
		}
	}

	@SuppressWarnings("unchecked")
	public void setItems(LinkedList<Book> bookList){
		// The caller's list becomes the shown list itself, while the base list is a shallow clone
		// sharing the same Book objects; each then gets its own search row instance.
		this.bookList = bookList;
		this.baseBookList = (LinkedList<Book>)this.bookList.clone();

		this.bookList.addFirst(this.getSearchBookItem());
		this.baseBookList.addFirst(this.getSearchBookItem());
	}

	public Object getItem(int position){
		return this.bookList.get(position);
	}

	/**
	 * The row position doubles as the id, so ids shift when rows are inserted or filtered.
	 */
	public long getItemId(int position){
        return position;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		ViewHolder holder;
		if (convertView == null){
			convertView = layoutInflater.inflate(R.layout.local_book_list_row, null);
			holder = new ViewHolder();
			holder.imgIcon = (ImageView) convertView.findViewById(R.id.imgIcon);
			holder.lblApplicationName = (TextView) convertView.findViewById(R.id.lblApplicationName);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}

		Book book = this.bookList.get(position);
		// The soft reference may have been cleared by the garbage collector, in which case the
		// icon is rebuilt below.
		Drawable drawable =  book.icon.get();

		holder.imgIcon.setTag(book.path);
		// A recycled row keeps no icon of the book it showed before.
		holder.imgIcon.setImageDrawable(null);

		if(drawable == null){
			if(book.bookType == Book.BOOK_TYPE_APP){
				try {
					book.icon = new SoftReference<Drawable>(context.getPackageManager().getApplicationIcon(book.path));
				} catch (PackageManager.NameNotFoundException e) {
					// An empty reference leaves the row without an icon, and because it yields
					// null the lookup runs again on the next draw.
					book.icon = new SoftReference<Drawable>(null);
				}
			}else if(book.bookType == Book.BOOK_TYPE_ZIP_FILE){
				// Same cover path that performAddBook writes to, keyed by the hash of the book's
				// path. A found cover is set as a bitmap without being cached, so the reference
				// stays empty and the file is read again on the next draw.
				String zip_cover_path = Path.ZIP_COVER_DIR + File.separator + Hash.md5(book.path) + ".jpg";
				if(FileUtil.exists(zip_cover_path)){
					holder.imgIcon.setImageBitmap(FileUtil.loadImage(zip_cover_path));
				}else{
					book.icon = new SoftReference<Drawable>(context.getResources().getDrawable(R.drawable.book));
				}
			}else if(book.bookType == Book.BOOK_TYPE_SEARCH_ITEM){
				book.icon = new SoftReference<Drawable>(context.getResources().getDrawable(R.drawable.btn_play_booklist));
			}
			drawable = book.icon.get();
		}

		// Both branches set background and text color because a recycled row may have been the
		// search row.
		if (book.bookType == Book.BOOK_TYPE_SEARCH_ITEM){
			convertView.setBackgroundColor(Color.rgb(119, 189, 77));
			holder.lblApplicationName.setTextColor(Color.rgb(0xFF, 0xFF, 0xFF));
		}else{
			convertView.setBackgroundColor(Color.rgb(0xFF, 0xFF, 0xFF));
			holder.lblApplicationName.setTextColor(Color.rgb(0, 0, 0));
		}

		// Null here leaves either the cover bitmap set above or no image, since the earlier reset
		// cleared any previous one.
		if(drawable != null){
			holder.imgIcon.setImageDrawable(drawable);
		}
		holder.lblApplicationName.setText(book.name);

		return convertView;
	}

	/**
	 * Builds a fresh instance on each call, with an empty path, the current time passed twice and
	 * its label from string resources.
	 */
	private Book getSearchBookItem(){
		long now = System.currentTimeMillis();
		Book searchBookItem = new Book(Book.BOOK_TYPE_SEARCH_ITEM,
				this.context.getString(R.string.local_booklist_search_market), "", now, now, 0);
		return searchBookItem;
	}


	class ViewHolder{
		public ImageView imgIcon;
		public TextView lblApplicationName;
	}

	@Override
	public int getCount() {
		return this.bookList.size();
	}

	@Override
	public Filter getFilter() {
		// Created once and reused, so all text changes go through the same filter instance.
		if(this.filter == null){
			this.filter = new BookListPlayFilter();
		}
		return this.filter;
	}

	private class BookListPlayFilter extends Filter{

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			Filter.FilterResults results = new Filter.FilterResults();

			LinkedList<Book> filterBookList = new LinkedList<Book>();
			for (Book book : ShelfPlayAdapter.this.baseBookList){
				if (book.bookType != Book.BOOK_TYPE_SEARCH_ITEM){
					// Case-sensitive substring match. An Editable constraint is not equal to the
					// empty string, but indexOf("") returns 0, so empty text still keeps every
					// book.
					if (constraint.equals("") || book.name.indexOf(constraint.toString()) >= 0){
						filterBookList.add(book);
					}
				}
			}
			results.values = filterBookList;
			results.count = filterBookList.size();

			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			LinkedList<Book> filters = (LinkedList<Book>)results.values;

			// clear() puts a fresh search row first, so filtered results always follow it,
			// appended in base-list order.
			notifyDataSetChanged();
			clear();
			for (Book filter : filters){
				add(filter);
			}
			notifyDataSetInvalidated();
		}
	}

}
