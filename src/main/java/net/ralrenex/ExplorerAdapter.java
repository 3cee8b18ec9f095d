/*
 * Feeds the explorer list one text row per File from an array that setFiles swaps out whole. Each
 * row shows only the last segment of the name, and the list position also serves as the item id.
 */
package net.ralrenex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;

/**
 * Rows of the explorer, each showing a file's name.
 */
public class ExplorerAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	/**
	 * Starts empty, so getCount is 0 before the first setFiles. setFiles keeps the caller's array
	 * itself and does not notify the list. A null array would fail in getCount.
	 */
	private File[] files = new File[0];

	public ExplorerAdapter(Context context) {
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setFiles(File[] files) {
		this.files = files;
	}

	@Override
	public int getCount() {
		return files.length;
	}

	@Override
	public Object getItem(int position) {
		return files[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		((TextView) convertView).setText(files[position].getName());
		return convertView;
	}
}
