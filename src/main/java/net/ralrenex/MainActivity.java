/*
 * Hosts the main ViewPager of fragments, which starts on page 1, and routes the results of child
 * activities between its pages. A request code 1 result reopens the viewer with the returned book
 * data. Code 2 (explorer or web comic) hands its result to a ShelfPlayFragment on page 1, and code
 * 3 (viewer) can send a returned URL to a WebviewFragment on page 0. Launch intents can open a
 * book in ViewerActivity. A push launch with a shop URL switches to page 0 and stores the URL in
 * tmpUrlMap, where getTmpUrl can read it once.
 */
package net.ralrenex;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.HashMap;
import java.util.Locale;

import net.ralrenex.fragment.shelf.play.ShelfPlayFragment;
import net.ralrenex.fragment.webview.WebviewFragment;
import net.ralrenex.pushnotification.KeySettings;
import net.ralrenex.util.GCMUtil;
import net.ralrenex.util.Log;
import net.ralrenex.util.Util;

public class MainActivity extends SherlockFragmentActivity {
	MainViewPagerAdapter mainViewPagerAdapter;
	ViewPager			viewPager;
	PagerTabStrip		pagerTabStrip;

	// 外のアプリや、PUSHからのURL開き用
	HashMap<String, String> tmpUrlMap = new HashMap<String, String>();
	/**
	 * Reading removes the entry, so each stored URL comes back once; a second call or an unknown
	 * key gives null.
	 */
	public String getTmpUrl(String str) {
		String url = tmpUrlMap.get(str);
		tmpUrlMap.remove(str);
		return url;
	}

	// 外のアプリや、PUSHからのURL開き用
	public void setTmpUrl(String str, String url) {
		tmpUrlMap.put(str, url);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// ソフトウェアキーボードの自動展開を停止する
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// APIレベル11以上は、ActionBarにつけるテーマの変更
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
		}

		setContentView(R.layout.activity_main);

		mainViewPagerAdapter = new MainViewPagerAdapter(getSupportFragmentManager());

		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(mainViewPagerAdapter);
		// A limit of 3 keeps up to three pages on each side of the current one alive rather than
		// destroying them on a swipe.
		viewPager.setOffscreenPageLimit(3);
		viewPager.setCurrentItem(1);
		pagerTabStrip = (PagerTabStrip) findViewById(R.id.pager_tab_strip);
		pagerTabStrip.setDrawFullUnderline(true);
		pagerTabStrip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		pagerTabStrip.setTextSpacing(50);
		pagerTabStrip.setTabIndicatorColor(0xff96aa3c);

		// アイコンにナビゲーションボタン
		getSupportActionBar().setHomeButtonEnabled(true);

		// GCM Register
		GCMUtil.register(this);

		Intent intent = getIntent();
		String action = intent.getAction();
		// Book-opening actions forward the same intent, with its extras, to ViewerActivity under
		// request code 3 or 6.
		if ((action != null) && action.equals("net.ralrenex.OPEN_BOOK")) {
			intent.setClass(this, ViewerActivity.class);
			startActivityForResult(intent, 3);
		} else if ((action != null) && action.equals("net.ralrenex.OPNE_STORE_BOOK")) {
			intent.setClass(this, ViewerActivity.class);
			startActivityForResult(intent, 6);
		}
		// Push launches carry the link in the url extra. Only an http or https link to the shop
		// host moves the pager to page 0 and is stored under 'shop'.
		if ((action != null) && action.equals("com.google.android.c2dm.intent.RECEIVE")) {
			String url = intent.getStringExtra("url");
			if (isShopUrl(url)) {
				this.setCurrentPage(0, false);
				setTmpUrl("shop", url);
			}
		}
	}

	/**
	 * Scheme and host are compared case-insensitively. The host must equal the shop host or end
	 * with a dot followed by it, so a host that merely ends in the name without that dot is
	 * refused.
	 */
	private static boolean isShopUrl(String url) {
		if (url == null) return false;
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		String host = uri.getHost();
		if (scheme == null || host == null) return false;
		scheme = scheme.toLowerCase(Locale.US);
		if (!scheme.equals("http") && !scheme.equals("https")) return false;
		host = host.toLowerCase(Locale.US);
		return host.equals("shop.reader.example") || host.endsWith(".shop.reader.example");
	}

	@Override
	public void onResume() {
		super.onResume();
		KeySettings.getUuid(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("requestCode:" + requestCode);
		switch (requestCode) {
			case 1:
				if (resultCode == RESULT_OK) {
					String appName = data.getStringExtra("APP_NAME");
					String path = data.getStringExtra("PATH");
					// The password passes on as the raw byte array, and PAGE_DIRECTION is copied
					// only when the result carries it.
					byte[] password = data.getByteArrayExtra("PASSWORD");
					String contentsPackageName = data.getStringExtra("PACKAGE_NAME");
					Intent intent = new Intent(this, ViewerActivity.class);
					intent.putExtra("PATH", path);
					intent.putExtra("PASSWORD", password);
					intent.putExtra("APP_NAME", appName);
					intent.putExtra("PACKAGE_NAME", contentsPackageName);
					if(data.hasExtra("PAGE_DIRECTION")){
						String pageDirection = data.getStringExtra("PAGE_DIRECTION");
						intent.putExtra("PAGE_DIRECTION", pageDirection);
					}
					startActivityForResult(intent, 3);
				}
				break;

			case 2:// Explorer / WebComic
				if (resultCode == RESULT_OK) {
					// The shelf page is shown first, and the result reaches the fragment only if
					// page 1 holds a ShelfPlayFragment.
					setCurrentPage(1, true);
					Fragment fragment = getFragment(1);
					if (fragment instanceof ShelfPlayFragment) {
						((ShelfPlayFragment) fragment).onMyActivityResult(requestCode, resultCode, data);
					}
				}
				break;

			case 3:// Viewer
				// Any viewer exit returns to page 1. RESULT_OK then moves on to page 0, where a
				// non-empty URL extra is loaded if that page is a WebviewFragment.
				setCurrentPage(1, true);
				if (resultCode == RESULT_OK) {
					setCurrentPage(0, true);
					String shopUrl = data.getStringExtra("URL");
					if ((shopUrl != null) && !shopUrl.equals("")) {
						Fragment fragment = getFragment(0);
						if (fragment instanceof WebviewFragment) {
							((WebviewFragment) fragment).load(shopUrl);
						}
					}
				}
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = new MenuInflater(this);
		inflater.inflate(R.menu.activity_main_menu, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				setCurrentPage(1, true);
				break;
			case R.id.main_explorer:
				Intent explorerIntent = new Intent(MainActivity.this, ExplorerActivity.class);
				// Explorer and web comic share request code 2, so onActivityResult treats both
				// results alike.
				startActivityForResult(explorerIntent, 2);
				break;

			case R.id.main_web_comic:
				Intent webcomicIntent = new Intent(MainActivity.this, WebComicDownloaderActivity.class);
				startActivityForResult(webcomicIntent, 2);
				break;

			case R.id.main_setting:
				startActivity(new Intent(MainActivity.this, SettingActivity.class));
				break;
		}

		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				Fragment currentFragment = (Fragment) mainViewPagerAdapter.instantiateItem(viewPager,
					viewPager.getCurrentItem());

				// Back goes first to the current web page, and the exit dialog shows only if that
				// page does not consume the key. Either way, the key counts as handled.
				if ((currentFragment != null) && currentFragment instanceof WebviewFragment) {
					WebviewFragment webviewFlagment = (WebviewFragment) currentFragment;
					if (webviewFlagment.onKeyDown(keyCode, event)) {
						break;
					}
				}
				Util.showFinishDialog(this);
				break;
			default:
				result = super.onKeyDown(keyCode, event);
				break;
		}
		return result;
	}

	public void setCurrentPage(int page, boolean smooth) {
		viewPager.setCurrentItem(page, smooth);
	}

	public int getCurrentPage() {
		return viewPager.getCurrentItem();
	}

	public Fragment getCurrentFragment() {
		return (Fragment) mainViewPagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
	}

	public Fragment getFragment(int page) {
		return (Fragment) mainViewPagerAdapter.instantiateItem(viewPager, page);
	}

	/**
	 * Null or empty URLs are ignored, and nothing loads unless page 0 holds a WebviewFragment.
	 */
	public void changeUrl(String url) {
		if ((url != null) && !url.equals("")) {
			Fragment fragment = getFragment(0);
			if (fragment instanceof WebviewFragment) {
				((WebviewFragment) fragment).load(url);
			}
		}
	}
}
