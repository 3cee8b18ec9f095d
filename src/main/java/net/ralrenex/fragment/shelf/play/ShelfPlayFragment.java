/*
 * Shows the shelf list of installed book apps and zip files, reloading it through
 * GetApplicationListTask every time the fragment starts and handing the result to ShelfPlayAdapter
 * in onGetApplicationList. A tap opens a book. App books open through the package's own
 * OpenBookActivity as request 1, whose result onMyActivityResult relays to ViewerActivity, and zip
 * files open directly in ViewerActivity. The search row instead switches MainActivity to its first
 * page and opens the shop there. Long taps offer open or remove, and typing in the search box
 * filters the list through the adapter's filter.
 */
package net.ralrenex.fragment.shelf.play;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

import net.ralrenex.MainActivity;
import net.ralrenex.R;
import net.ralrenex.ViewerActivity;
import net.ralrenex.db.Book;
import net.ralrenex.db.Database;
import net.ralrenex.fragment.webview.WebviewFragment;
import net.ralrenex.resource.ZipResouceManager;
import net.ralrenex.task.GetApplicationListTask;
import net.ralrenex.task.GetApplicationListTaskCallback;
import net.ralrenex.util.FileUtil;
import net.ralrenex.util.Hash;
import net.ralrenex.util.Log;
import net.ralrenex.util.Path;

public class ShelfPlayFragment extends ListFragment implements AdapterView.OnItemClickListener, GetApplicationListTaskCallback, AdapterView.OnItemLongClickListener{

	private EditText searchTextView;
    private ListView listView;
    private ShelfPlayAdapter adapter;
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without a parent; the stored view is used later to find the list, the search
        // box and the loading layout.
        this.view = inflater.inflate(R.layout.local_book_list, null);
        return this.view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        // The list carries the id android.R.id.list so that ListFragment uses it for
        // setListAdapter.
        this.listView = (ListView) this.view.findViewById(android.R.id.list);
        this.listView.setOnItemClickListener(this);
        this.listView.setOnItemLongClickListener(this);

        this.adapter = new ShelfPlayAdapter(this.getActivity());
        this.setListAdapter(this.adapter);

        EditText searchTextView = (EditText) view.findViewById(R.id.search_text_view);
        searchTextView.addTextChangedListener(new TextWatcherCustom());
        Intent intent = this.getActivity().getIntent();
        String action = intent.getAction();
        // Opening a .zip from another app records it here if new. The adapter is still empty at
        // this point, and the reload in onStart, which runs afterwards, shows the book from its
        // database record.
        if(action != null && action.equals("android.intent.action.VIEW")){
        	Uri uri = intent.getData();
        	String path = uri.getPath();
        	if(path.endsWith(".zip")){
        		this.performAddBook(path);
	        }
        }
    }

    /*
     * ActivityResult処理用
     */
    public void onMyActivityResult(int requestCode, int resultCode, Intent data){
    	// Not an override: requests 1 and 3 are started from the activity, so their results arrive
    	// at the activity and reach this method only if it passes them on. Only RESULT_OK for
    	// requests 1 and 2 does anything.
    	if(resultCode == Activity.RESULT_OK){
    		switch (requestCode){
	    		case 1:
	    			// Request 1 returns from a book app's OpenBookActivity; its extras, plus
	    			// PAGE_DIRECTION when present, are forwarded unchanged to ViewerActivity as
	    			// request 3.
	    			String appName = data.getStringExtra("APP_NAME");
	    			String path = data.getStringExtra("PATH");
	    			//TODO ここのバイト配列データは一体何なのか、色々解析の必要あり
	    			byte[] password = data.getByteArrayExtra("PASSWORD");
	    			String contentsPackageName = data.getStringExtra("PACKAGE_NAME");
	    			Intent intent = new Intent(this.getActivity(), ViewerActivity.class);
	    			intent.putExtra("PATH", path);
	    			intent.putExtra("PASSWORD", password);
	    			intent.putExtra("APP_NAME", appName);
	    			intent.putExtra("PACKAGE_NAME", contentsPackageName);
    				if(data.hasExtra("PAGE_DIRECTION")){
    					String pageDirection = data.getStringExtra("PAGE_DIRECTION");
    					intent.putExtra("PAGE_DIRECTION", pageDirection);
    				}
	    			this.getActivity().startActivityForResult(intent, 3);
	    			break;
	    		// Request 2 carries a zip PATH. Position 1 is where performAddBook places the book,
	    		// new or recorded, just after the search row.
	    		case 2:
	    			String setupBookPath = data.getStringExtra("PATH");
	    			this.performAddBook(setupBookPath);
	    			adapter.notifyDataSetInvalidated();
	    			this.performOpenBook(1);
	    			break;
    		}
    	}
    }

    @Override
    public void onStart(){
        super.onStart();
        // Runs on every start, so the list reflects the current records. The search row stays
        // visible while the task loads.
        this.invalidateListView();
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    @Override
    public void onGetApplicationList(LinkedList<Book> bookList) {
    	// Called back by the task with the loaded books, and the loading overlay is hidden once
    	// data exists.
    	this.view.findViewById(R.id.shelf_play_loading_layout).setVisibility(View.GONE);

        // setItems replaces the adapter's lists with this one and puts a search row at its front.
        this.adapter.setItems(bookList);
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id){
        this.performOpenBook(position);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapter, View view, final int position, long id){
    	Book book = (Book)this.adapter.getItem(position);
    	int bookType = book.bookType;

    	// The search row has no actions; returning true consumes the long press so no click
    	// follows.
    	if (bookType == Book.BOOK_TYPE_SEARCH_ITEM){
    		return true;
    	}

    	AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        // Dialog entries are matched by index: 0 opens, 1 removes, and any other index does
        // nothing.
        builder.setItems(R.array.book_longtap_dialog,
           new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
            	   switch (which) {
            	   case 0:
            		   ShelfPlayFragment.this.performOpenBook(position);
            		   break;
            	   case 1:
            		   ShelfPlayFragment.this.performRemoveBook(position);
            		   break;
            	   default:
            		   break;
            	   }
               }
        });
        AlertDialog alert = builder.create();
        alert.show();

        return true;
    }

    /*
     * ブック追加処理部分
     */
    public void performAddBook(final String path) {
		// A recorded path only moves to the top of the list, with no new record or cover
		// extraction. A new book goes into the database and to the top of the list before its
		// cover exists.
		File file = new File(path);
		final String name = file.getName();

		Database db = new Database(this.getActivity());
		if (!db.hasRecord(path)) {
			long now = System.currentTimeMillis();
			Book book = new Book(Book.BOOK_TYPE_ZIP_FILE, name, path, now, now, 0);
			db.addBook(book);
			db.close();
			adapter.addFirst(book);

			//カバー画像を取得
			ZipResouceManager zipResouceManager = ZipResouceManager.getZipResouceManager(path, "");
			// The cover is extracted only for new books and saved under the hashed-path name that
			// getView looks for. A missing thumbnail or an IOException, which is only logged,
			// leaves the row with the default book icon.
			if (zipResouceManager != null) {
				try {
					String cover_path = Path.ZIP_COVER_DIR + File.separator + Hash.md5(path) + ".jpg";
					Bitmap bitmap = zipResouceManager.unzipThum(0);
					if (bitmap != null) {
						FileUtil.saveImage(cover_path, bitmap);
					}
				} catch (IOException e) {
					Log.d(e.getMessage());
				}
			}
		} else {
			db.close();
			// A recorded book moves to position 1 too, where request 2 opens it.
			long now = System.currentTimeMillis();
			// Only the path matters to adapter.remove, so this fresh Book finds the stored one and
			// then replaces it at the top. Its timestamps are not written to the database.
			Book book = new Book(Book.BOOK_TYPE_ZIP_FILE, name, path, now, now, 0);
			adapter.remove(book);
			adapter.addFirst(book);
		}
    }

    private void performOpenBook(final int position) {
    	final Book book = (Book) adapter.getItem(position);

        switch (book.bookType) {
        case Book.BOOK_TYPE_APP:
	        try {
	            Intent intent = new Intent();
	            // For app books the path holds the package name, which also prefixes the target
	            // activity class. Request code 1 routes the result to onMyActivityResult.
	            intent.setClassName(book.path, book.path + ".OpenBookActivity");
	            intent.setAction("net.ralrenex.material.action.OPEN_BOOK");
	            intent.addCategory(Intent.CATEGORY_DEFAULT);

	            this.getActivity().startActivityForResult(intent, 1);
	        } catch (ActivityNotFoundException e) {
	            Toast.makeText(this.getActivity(),
	                           R.string.toast_not_found_book,
	                           Toast.LENGTH_LONG).show();
	        }
	        break;
	    case Book.BOOK_TYPE_ZIP_FILE:
	        File file = new File(book.path);
	        // Zip books open directly, with no result expected, passing an empty password array
	        // and an empty market keyword.
	        if (file.exists()) {
	            Intent intent = new Intent(this.getActivity(), ViewerActivity.class);
	            intent.putExtra("PATH", book.path);
	            intent.putExtra("MARKET_KEYWORD", "");
	            intent.putExtra("APP_NAME", book.name);
	            intent.putExtra("PASSWORD", new byte[0]);
	            intent.putExtra("TYPE", Book.BOOK_TYPE_ZIP_FILE);
	            this.getActivity().startActivity(intent);
	        } else {
	        	// A missing file offers to drop its record. Removing the book from the adapter by
	        	// path updates the list without a reload.
	        	AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
	            builder.setMessage(R.string.dialog_message_not_found_file);
	            builder.setPositiveButton(R.string.file_delete,
	                                      new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                	Database db = new Database(ShelfPlayFragment.this.getActivity());
	                    db.removeBook(book.path);
	                    db.close();
	                    adapter.remove(book);
	                    adapter.notifyDataSetInvalidated();
	                }
	            });
	            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener(){
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    dialog.cancel();
	                }
	            });
	            //ダイアログ表示
	            builder.create().show();
	        }
	        break;
	    case Book.BOOK_TYPE_SEARCH_ITEM:
	    	MainActivity activity = (MainActivity)this.getActivity();
	    	// Switches MainActivity to page 0, whose fragment is cast to WebviewFragment, and
	    	// loads the shop page only when it is not already showing, so a current page is not
	    	// reloaded.
	    	activity.setCurrentPage(0, true);
	    	WebviewFragment fragment = (WebviewFragment)activity.getFragment(0);
	    	Log.d(fragment.getUrl());
	    	if(!"http://shop.example/".equals(fragment.getUrl())){
	    		fragment.load("http://shop.example/");
	    	}

	    	break;
        }
    }

    private void performRemoveBook(final int position) {
    	final Book book = (Book) adapter.getItem(position);

        switch (book.bookType) {
        case Book.BOOK_TYPE_APP:
        	// App books are handed to the system's ACTION_DELETE screen for the package. This
        	// method itself does not change the list.
        	Uri packageURI = Uri.fromParts("package", book.path, null);
        	Intent intent = new Intent(Intent.ACTION_DELETE, packageURI);
        	this.getActivity().startActivity(intent);
	        break;
	    case Book.BOOK_TYPE_ZIP_FILE:
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
            builder.setMessage(R.string.dialog_message_confirm_remove);
            // Remove drops only the database record, while the neutral button also deletes the
            // file; either way the list is rebuilt from the database rather than edited in place.
            // The search row has no case here, so removing it does nothing.
            builder.setPositiveButton(R.string.list_remove, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                	Database db = new Database(ShelfPlayFragment.this.getActivity());
                    db.removeBook(book.path);
                    db.close();
                    invalidateListView();
                }
            });
            builder.setNeutralButton(R.string.file_delete, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                	File removeFile = new File(book.path);
                	removeFile.delete();
                	Database db = new Database(ShelfPlayFragment.this.getActivity());
                    db.removeBook(book.path);
                    db.close();
                    invalidateListView();
                }
            });
    		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
    		//ダイアログ表示
            builder.create().show();
	        break;
        }
    }

    /**
     * リスト更新
     */
    private void invalidateListView(){
    	// clear() leaves only the search row until the asynchronous task calls
    	// onGetApplicationList.
    	this.adapter.clear();
    	GetApplicationListTask task = new GetApplicationListTask(this.getActivity(), this);
    	task.execute();
    }

    class TextWatcherCustom implements TextWatcher{

		@Override
		public void afterTextChanged(Editable edit) {
			//No op
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			//No op
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Each change hands the whole text to the adapter's filter, which runs the filtering
			// off the UI thread and publishes the rebuilt list back on it.
			ShelfPlayFragment.this.adapter.getFilter().filter(s);
		}

    }

}
