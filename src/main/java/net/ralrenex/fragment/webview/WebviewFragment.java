/*
 * Hosts a WebView that loads a start URL, shows load progress, and decides for each tapped link
 * where it goes. Links to the listed hosts stay in the view; shop links tapped on another page are
 * handed to the fragment at index 0 instead. APK links under a CDN path are downloaded on a
 * background thread and passed to the package installer. Ad-host links open in a chosen external
 * browser, and every other link goes to a plain external ACTION_VIEW. The host must be a
 * MainActivity, which supplies a saved URL for each fragment name and must forward back-key and
 * menu events. Store pages record their URL as the last page when they finish loading.
 */
package net.ralrenex.fragment.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import net.ralrenex.MainActivity;
import net.ralrenex.R;
import net.ralrenex.http.Connect;
import net.ralrenex.util.FileUtil;
import net.ralrenex.util.Log;
import net.ralrenex.util.MyPreference;
import net.ralrenex.util.Path;
import net.ralrenex.util.Util;

import org.apache.http.HttpException;

@SuppressLint("SetJavaScriptEnabled")
public class WebviewFragment extends Fragment {

	private WebView webView;
	private Activity mActivity;
	private String fragmentName;
	private View view;
	private String firstUrl;
	private GoogleAnalyticsTracker tracker;
	/**
	 * Stays true until onActivityCreated has issued the first load, so reset and load called
	 * before then silently do nothing.
	 */
	private boolean lock = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Kept in a field because the progress callback later looks up its bar and wrapper through
		// it.
		view = inflater.inflate(R.layout.webview, null);

		webView = (WebView) view.findViewById(R.id.web_view);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivity = getActivity();

		// The session opened here is closed in onDestroy.
		tracker = Util.getAnalyticsTracker(getActivity());
		tracker.trackPageView("/WebViewActivity");

		webView.setWebViewClient(new MyWebViewClient(mActivity));
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		webView.getSettings().setJavaScriptEnabled(true);
		// Appends " sampleViewer/" plus Util.getVersion's value to the default agent; for example,
		// a version of 1.2 gives "<default> sampleViewer/1.2".
		webView.getSettings().setUserAgentString(
				webView.getSettings().getUserAgentString() + " sampleViewer/" + Util.getVersion(mActivity));

		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress) {
				// The views are looked up on every callback. The wrapper is hidden only at exactly
				// 100 and shown for any other value, so a reload brings the bar back.
				View pBarWrapper = WebviewFragment.this.view.findViewById(R.id.web_frame_layout);
				ProgressBar pBar = (ProgressBar) WebviewFragment.this.view.findViewById(R.id.web_progress_bar);
				pBar.setProgress(newProgress);
				if (newProgress == 100) {
					pBarWrapper.setVisibility(View.GONE);
				} else {
					pBarWrapper.setVisibility(View.VISIBLE);
				}
			}
		});

		Bundle bundle = getArguments();
		fragmentName = bundle.getString("name");
		String url = bundle.getString("url");
		// A non-empty saved URL from the activity wins over the "url" argument. Null or empty
		// falls back to that argument, and the cast requires a MainActivity host.
		String tmpUrl = ((MainActivity)getActivity()).getTmpUrl(fragmentName);
		if (tmpUrl == null || tmpUrl.equals("")){
			tmpUrl = url;
		}
		firstUrl = tmpUrl;

		webView.loadUrl(firstUrl);
		// Cleared only after the first load has been issued, which opens reset and load to
		// callers.
		lock = false;
	}	
	
	/**
	 * Sends the view back to the store root, and does nothing while locked.
	 */
	public void reset() {
		if (! lock) {
			webView.loadUrl("http://store.vendor.example/");
		}
	}
	
	public void load(String url) {
		if (! lock) {
			webView.loadUrl(url);
		}
	}
	
	public String getUrl() {
		// This can be null before any page has started loading.
		return webView.getUrl();
	}

	/**
	 * This is not a Fragment callback, so the activity must forward key events to it. Back steps
	 * through the WebView history, and at the start of the history it shows the finish dialog
	 * instead. Only the back key is reported as handled.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		Log.d(firstUrl);
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				Util.showFinishDialog(mActivity);
			}
			handled = true;
		}
		return handled;
	}

	/**
	 * Its signature differs from Fragment's menu callback, so the activity must call it itself.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		mActivity.getMenuInflater().inflate(R.menu.web_view_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Every item, including unknown ids, is reported as handled.
		switch (id) {
		case R.id.menu_item_info:
			Util.showInfoDialog(mActivity);
			break;
		case R.id.menu_reload:
			webView.reload();
			break;
		case R.id.menu_back:
			webView.goBack();
			break;
		case R.id.menu_go:
			webView.goForward();
			break;
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// resumeTimers and pauseTimers act on all WebViews in the process, not only this one.
		webView.resumeTimers();
	}

	@Override
	public void onPause() {
		super.onPause();
		webView.pauseTimers();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		tracker.stopSession();
	}

	private class MyWebViewClient extends WebViewClient {

		public Context context;

		public MyWebViewClient(Context context) {
			this.context = context;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean handled = false;

			Uri uri = Uri.parse(url);

			String host = uri.getHost();
			String path = uri.getPath();

			// Stripping the trailing slash makes "/a/" and "/a" compare equal. Only the CDN prefix
			// check reads path.
			if (path != null && path.endsWith("/")) {
				path = path.substring(0, path.length() - 1);
			}

			// For example, a shop link tapped while the current page is 2 is sent to fragment 0,
			// and this view stays put. On page 0 it loads in place, as links to the other listed
			// hosts always do.
			if (authUrls(host, "shop.vendor.example", "store.vendor.example",
					"license.vendor.example", "mixi.jp", "api.twitter.com", "www.facebook.com", "m.facebook.com")) {
				// 内部リンク
				MainActivity mainActivity = (MainActivity) getActivity();
				// shopのリンク先がshop以外の時
				if (host.equals("shop.vendor.example") && mainActivity.getCurrentPage() != 0) {
					Fragment fragment = mainActivity.getFragment(0);
					// If fragment 0 is not a WebviewFragment, the tap is still reported handled
					// and nothing loads. That fragment's own lock also applies.
					if (fragment instanceof WebviewFragment) {
						((WebviewFragment) fragment).load(url);
					}
					handled = true;
				} else {
					handled = false;
				}
			} else if ("cdn.vendor.example".equals(host) && path.indexOf("/vendor_shop/apk/") == 0) {
				// shopのapkダウンロード
				FileUtil.mkdir(Path.APK_DIR);

				// 通信はUIスレッドの外で行う
				new Thread(new Runnable() {
					public void run() {
						try {
							// The file name is the URI's last path segment. isInsideApkDir
							// compares canonical paths, so a name that resolves outside APK_DIR,
							// such as one starting with "../", skips the download without any
							// message.
							String filePath = Path.APK_DIR + File.separator + uri.getLastPathSegment();
							File file = new File(filePath);
							if (isInsideApkDir(file)) {
								// This runs on the worker thread. Non-200 replies and network
								// errors arrive as HttpException and are only printed, so the user
								// sees nothing.
								byte[] apk = Connect.get(url);

								// A file already saved under the same name is overwritten.
								BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(filePath));
								try {
									os.write(apk);
								} finally {
									os.close();
								}

								final Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
								// Starting the install activity is posted back to the UI thread.
								mActivity.runOnUiThread(new Runnable() {
									public void run() {
										mActivity.startActivity(intent);
									}
								});
							}

						} catch (HttpException e) {
							e.printStackTrace();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}).start();

				handled = true;
			} else if ("get.mobu.jp".equals(host) || "appdriver.jp".equals(host) || "reward.gree.jp".equals(host)) {
				// 広告リンク(ダウンロード)はダウンロード用ブラウザ
				Intent intent = new Intent();
				// On API 16 or lower, the stock browser is used if present. Otherwise the
				// com.android.chrome package is used if installed. If neither applies, no class is
				// set and the system resolves any ACTION_VIEW handler.
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN && Util.isExistsBrowser(mActivity)) {
					// andoroid4.1以下、andoridのブラウザが存在する場合
					intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
				} else if (Util.isExistsChromeBrowser(mActivity)) {
					// chromeがあれば
					intent.setClassName("com.android.chrome", "com.google.android.apps.chrome.Main");
				}
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(uri);
				mActivity.startActivity(intent);
				handled = true;
			} else {
				// 外部リンク
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
				handled = true;
			}
			return handled;
		}

		// APK保存先ディレクトリ直下のファイルか
		private boolean isInsideApkDir(File file) throws IOException {
			File dir = new File(Path.APK_DIR).getCanonicalFile();
			File parent = file.getCanonicalFile().getParentFile();
			// The parent must equal the directory exactly, so files in subdirectories are
			// rejected. An IOException from canonicalisation reaches the caller's IOException
			// catch.
			return parent != null && parent.equals(dir);
		}

		// 許可ドメイン設定
		private boolean authUrls(String host, String... allow_hosts) {
			// The match is exact and case-sensitive. A null host never matches, because
			// equals(null) is false.
			for (String allow_host : allow_hosts) {
				if (allow_host.equals(host)) {
					return true;
				}
			}
			return false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			Uri uri = Uri.parse(url);

			// Only store-host pages are saved; this includes the root that reset loads.
			if ("store.vendor.example".equals(uri.getHost())) {
				MyPreference.saveStoreLastPage(mActivity, url);
				Log.d("save:" + url);
			}

		}
	}

}
