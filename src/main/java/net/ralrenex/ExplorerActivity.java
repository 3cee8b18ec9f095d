/*
 * Lets the user browse the file system, starting from the last visited directory, and pick a .zip
 * file. The chosen file's absolute path is returned as the PATH extra with RESULT_OK.
 * performMoveDirectory is the one place that changes currentDirectory: it rebuilds the breadcrumb
 * row, lists only subdirectories and .zip files sorted by name ignoring case, prepends a '..'
 * entry below the root, and stores the path in preferences. Item taps and the back key both move
 * through it, and back at the root closes the activity with RESULT_CANCELED.
 */
package net.ralrenex;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import net.ralrenex.util.MyPreference;

public class ExplorerActivity extends SherlockListActivity implements AdapterView.OnItemClickListener {
	private ExplorerAdapter adapter;
	private LinearLayout pathViewer;
	private HorizontalScrollView pathViewScrollbar;
	private ListView listView;
	private Handler handler;
	/**
	 * Holds the absolute path of the shown directory; the value '/' marks the root, where no '..'
	 * entry is offered.
	 */
	private String currentDirectory;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		//ソフトウェアキーボードの自動展開を停止する
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// APIレベル11以上は、ActionBarにつけるテーマの変更
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
		}
		setContentView(R.layout.file_explorer);
		
		handler = new Handler();
		pathViewScrollbar = (HorizontalScrollView) findViewById(R.id.pathViewScrollbar);
		pathViewer = (LinearLayout) findViewById(R.id.pathViewer);
		
		listView = (ListView) findViewById(android.R.id.list);
		listView.setOnItemClickListener(this);
		
		adapter = new ExplorerAdapter(getApplicationContext());
		setListAdapter(adapter);
		//前回のディレクトリを読み込み
		currentDirectory = MyPreference.getLastDirectory(getApplicationContext());
		performMoveDirectory(currentDirectory);
		// アイコンとタイトルにナビゲーションボタン
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("戻る");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		File file = (File) adapter.getItem(position);

		// The '..' placeholder is a relative File, so it is matched by name, and the parent is
		// taken from currentDirectory instead.
		if (file.getName().equals("..")) {
			File dir = new File(currentDirectory);
			performMoveDirectory(dir.getParentFile().getAbsolutePath());

		} else if (file.isDirectory()) {
			performMoveDirectory(file.getAbsolutePath());
				
		} else {
			// zipファイル選択時の処理
			Intent data = new Intent();
			data.putExtra("PATH", file.getAbsolutePath());
			setResult(RESULT_OK, data);
			finish();
		}
	}
	
	// 戻るキーはonKeyUpで処理する
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns false without calling super, which leaves all back handling to onKeyUp;
		// every other key is reported as handled on press.
		return keyCode != KeyEvent.KEYCODE_BACK;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = true;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// Back climbs one level, and only at the root does it cancel and close the activity.
			if (performMoveParentDirectory()==false) {
				setResult(RESULT_CANCELED);
				finish();
			}
		} else {
			result = super.onKeyUp(keyCode, event);
		}
		return result;
	}
	
	// 指定のディレクトリに移動する
	public void performMoveDirectory(String path) {
		currentDirectory = path;
		pathViewer.removeAllViews();

		// Dropping the leading separator before splitting avoids an empty first crumb, so
		// '/sdcard/books' gives 'sdcard' and 'books'. For '/', the split gives a single empty
		// crumb.
		String[] paths = path.substring(1).split(File.separator);		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		for (int i=0; i<paths.length; i++) {
			View view = inflater.inflate(R.layout.bread_crumb, null);
			TextView textView = (TextView) view.findViewById(R.id.txtDirectory);
			textView.setText(paths[i]);
			pathViewer.addView(view);
		}
		
		//ファイルの情報を読み込み
		File dir = new File(path);
		File[] files = dir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory() || pathname.getName().endsWith(".zip");
			}
		});			
		// listFiles returns null when the path cannot be listed, so an empty array keeps the sort
		// and adapter steps working.
		if (files==null) files = new File[0];
		//ソートの指定
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File object1, File object2) {
				return object1.getName().compareToIgnoreCase(object2.getName());
			}
		});
		ArrayList<File> fileList = new ArrayList<File>(Arrays.asList(files));
		if (!currentDirectory.equals("/")) {
			fileList.add(0, new File(".."));
		}	
		adapter.setFiles(fileList.toArray(new File[fileList.size()]));
		adapter.notifyDataSetChanged();			
		// Saving the path on each move lets onCreate reopen the same directory next time.
		MyPreference.saveLastDirecotry(getApplicationContext(),path);
		// The short delay lets the new crumbs be laid out before the row scrolls to the rightmost,
		// deepest one.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				pathViewScrollbar.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
			}
		}, 100);
	}
	
	public boolean performMoveParentDirectory() {
		if (currentDirectory.equals("/")) return false;

		File dir = new File(currentDirectory);
		performMoveDirectory(dir.getParentFile().getAbsolutePath());
		return true;
	}
	// クリック時の処理
	@Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
        // アクティビティを終了させる
        case android.R.id.home:
            finish();
            break;
        default:
            break;
        }

        return true;
    }
}
