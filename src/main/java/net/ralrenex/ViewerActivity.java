/*
 * Full-screen page viewer that opens an archive of page images, using a password decoded from the
 * launching intent, and lets the reader move through it by drag gestures from the current view,
 * on-screen buttons or the volume keys. Three ScalableImageView instances inside a ViewFlipper
 * hold the previous, current and next pages. After each single-step move their references are
 * rotated, so the view that dropped off one side is reused to load the page two steps away, and
 * onAnimationEnd calls initScaleVierSetting to reposition each view for its new role. Page bitmaps
 * are decoded by UnZipTask instances started in loadImage and are placed by onLoadImage. Moving
 * past the last page opens an end-of-book dialog, and the page reached is saved per archive path
 * so reading resumes there on the next launch.
 */
package net.ralrenex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import net.ralrenex.db.Book;
import net.ralrenex.db.Database;
import net.ralrenex.db.obj.BookObject;
import net.ralrenex.pushnotification.JsonParser;
import net.ralrenex.pushnotification.httpManager;
import net.ralrenex.resource.ZipResouceManager;
import net.ralrenex.task.SetWallpaperTask;
import net.ralrenex.task.SetWallpaperTaskCallback;
import net.ralrenex.task.UnZipTask;
import net.ralrenex.task.UnZipTaskCallback;
import net.ralrenex.ui.OnFinishFitImageListener;
import net.ralrenex.ui.OnReleaseLongClickListener;
import net.ralrenex.ui.ScalableImageView;
import net.ralrenex.ui.ScalavleImageViewCallback;
import net.ralrenex.ui.ZoomControls;
import net.ralrenex.util.CipherUtil;
import net.ralrenex.util.Log;
import net.ralrenex.util.MyPreference;
import net.ralrenex.util.PageDirection;
import net.ralrenex.util.Util;

/**
 * Acts as the callback target for the image views, zoom controls, unzip and wallpaper tasks, and
 * the page-slide animations, so most of its public methods are invoked from those components
 * rather than from within this class.
 */
public class ViewerActivity extends Activity implements ScalavleImageViewCallback, View.OnClickListener, View.OnLongClickListener, OnReleaseLongClickListener, OnFinishFitImageListener, UnZipTaskCallback, SetWallpaperTaskCallback, Animation.AnimationListener {

	private static final int STATE_IDLE = 0;
	/**
	 * Set only once in onCreate before the first three loads; onLoadImage resets it to idle, so
	 * loadPage refuses to page only until the first decoded image arrives.
	 */
	private static final int STATE_IMAGE_LOADING = 1;

	private Activity mActivity;
	private ZipResouceManager zipResouceManager;
	private ViewFlipper viewFlipper;
	private ScalableImageView currentScalableImageView;
	private ScalableImageView preScalableImageView;
	private ScalableImageView nextScalableImageView;
	private Bitmap loading;
	private String path;
	private String password;
	private String packageName;
	private String appName;
	private BookObject book;
	private FrameLayout adFrame;
	/**
	 * Pixels reserved below the page; every image is fitted to the display height minus this
	 * value.
	 */
	private int adHeight = 100;
	/**
	 * Zero-based index of the page in the current view; saved through MyPreference on every
	 * accepted page change.
	 */
	private int currentIndex;
	/**
	 * Controls which options menu is inflated: always true for zip files, otherwise taken from the
	 * archive manager.
	 */
	private boolean canSetWallpaper = false;
	private ZoomControls zoomControls;
	/**
	 * Toggled by taps on the current view; zoom and pager buttons show only while this is true and
	 * their preference also allows them.
	 */
	private boolean isVisibleControllerButton = false;
	private Button btnMoveLeftPage;
	private Button btnMoveRightPage;
	private int type;
	private int expire;

	private GoogleAnalyticsTracker tracker;

	/**
	 * One dialog shared by both end-of-book variants; it is built once and re-shown afterwards, so
	 * the first variant built is the one kept.
	 */
	private AlertDialog confirmOpenMarketDialog = null;

	private int state = STATE_IDLE;

	private boolean isVolumeKeyHook = false;
	private boolean isVisiblePagerButtons = true;
	private boolean isVisibleZoomButtons = true;

	private PageDirection pageDirection = PageDirection.LEFT;
	/**
	 * True when the launching intent fixed the direction, which stops onActivityResult from
	 * replacing it with the preference value.
	 */
	private boolean hasPageDirectionSetting = false;

	/**
	 * Gap kept between adjacent pages, both in the off-screen padding of the neighbour views and
	 * in the slide distances.
	 */
	private static final int PADDING = 30;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.viewer);
		// Without mounted external storage the viewer closes at once, before the tracker and views
		// are set up; onDestroy null-checks the tracker for this reason.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, R.string.toast_unmounted_sdcard, Toast.LENGTH_LONG).show();
			finish();
		} else {
			Intent data = getIntent();
			type = data.getIntExtra("TYPE", Book.BOOK_TYPE_APP);
			switch (type) {
			case Book.BOOK_TYPE_APP:
			case Book.BOOK_TYPE_ZIP_FILE:
				path = data.getStringExtra("PATH");
				packageName = data.getStringExtra("PACKAGE_NAME");
				// Stays the empty string if decoding the password extra throws any of the caught
				// exceptions; each exception is only logged.
				password = "";
				appName = data.getStringExtra("APP_NAME");
				if (data.hasExtra("PAGE_DIRECTION")) {
					pageDirection = PageDirection.valueOf(data.getStringExtra("PAGE_DIRECTION"));
					hasPageDirectionSetting = true;
				} else {
					pageDirection = MyPreference.getPageDirection(getApplicationContext());
					hasPageDirectionSetting = false;
				}
				byte[] encodedPassword = data.getByteArrayExtra("PASSWORD");
				try {
					password = CipherUtil.decoding(encodedPassword);
				} catch (InvalidKeyException e) {
					Log.w(e);
				} catch (NoSuchAlgorithmException e) {
					Log.w(e);
				} catch (UnsupportedEncodingException e) {
					Log.w(e);
				} catch (NoSuchPaddingException e) {
					Log.w(e);
				} catch (IllegalBlockSizeException e) {
					Log.w(e);
				} catch (BadPaddingException e) {
					Log.w(e);
				}
				// Resumes at the page last saved for this archive path.
				currentIndex = MyPreference.getLastPageIndex(ViewerActivity.this, path);
				break;
			default:
				break;
			}
			tracker = Util.getAnalyticsTracker(this);
			tracker.trackPageView("/ViewerActivity/" + appName);

			LinearLayout viewerLinerLayout = (LinearLayout) findViewById(R.id.ViewerLinerLayout);
			BitmapDrawable bd = (BitmapDrawable) getResources().getDrawable(R.drawable.view_background);
			bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			viewerLinerLayout.setBackgroundDrawable(bd);

			viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
			loading = BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_menu_gallery);

			preScalableImageView = (ScalableImageView) findViewById(R.id.preScalableView);
			nextScalableImageView = (ScalableImageView) findViewById(R.id.nextScalableView);
			currentScalableImageView = (ScalableImageView) findViewById(R.id.currentScalableView);
			initScaleVierSetting();

			zoomControls = (ZoomControls) findViewById(R.id.zoomControls);
			zoomControls.setVisibility(View.GONE);
			zoomControls.setZoomSpeed(100);
			zoomControls.setOnZoomInClickListener(this);
			zoomControls.setOnZoomOutClickListener(this);
			zoomControls.setOnLongClickListener(this);
			zoomControls.setOnReleaseLongClickListener(this);

			btnMoveLeftPage = (Button) findViewById(R.id.btnMoveLeftPage);
			btnMoveLeftPage.setVisibility(View.GONE);
			btnMoveLeftPage.setOnClickListener(this);

			btnMoveRightPage = (Button) findViewById(R.id.btnMoveRightPage);
			btnMoveRightPage.setVisibility(View.GONE);
			btnMoveRightPage.setOnClickListener(this);

			isVolumeKeyHook = MyPreference.getVolumeKeyHook(this);
			isVisiblePagerButtons = MyPreference.getVisiblePagerButtons(this);
			isVisibleZoomButtons = MyPreference.getVisibleZoomButtons(this);

			// The open date and read flag are keyed by package name when one was supplied,
			// otherwise by the file path.
			if (type == Book.BOOK_TYPE_APP || type == Book.BOOK_TYPE_ZIP_FILE) {
				Database db = new Database(getApplicationContext());
				if (packageName == null || packageName.length() == 0) {
					db.updateOpenDate(path);
					db.updateIsReaded(path, true);
				} else {
					db.updateOpenDate(packageName);
					db.updateIsReaded(packageName, true);
				}
				db.close();
			}
			try {
				zipResouceManager = new ZipResouceManager(path, password);
			} catch (FileNotFoundException e) {
				Log.w(e);
				Toast.makeText(this, R.string.toast_not_found_file, Toast.LENGTH_SHORT).show();
				finish();
				return;
			} catch (UnsupportedEncodingException e) {
				Log.w(e);
				Toast.makeText(this, R.string.toast_invalid_password, Toast.LENGTH_SHORT).show();
				finish();
				return;
			} catch (IOException e) {
				Log.w(e);
				new File(path).delete();
				if (type == Book.BOOK_TYPE_APP || type == Book.BOOK_TYPE_ZIP_FILE) {
					Toast.makeText(this, R.string.toast_io_error_redownload, Toast.LENGTH_SHORT).show();
				}
				finish();
				return;
			}
			state = STATE_IMAGE_LOADING;

			// Under LEFT the next view holds the higher index: with currentIndex 4 the next view
			// loads page 5 and the previous view page 3, while under RIGHT they are swapped.
			int direction = (pageDirection == PageDirection.LEFT) ? 1 : -1;

			loadImage(currentIndex, currentScalableImageView);
			loadImage(currentIndex + direction, nextScalableImageView);
			loadImage(currentIndex - direction, preScalableImageView);
			canSetWallpaper = (type == Book.BOOK_TYPE_ZIP_FILE) ? true : zipResouceManager.canSetWallpaper();
		}
	}

	/**
	 * Gives each of the three views its role for the current reference assignment: the previous
	 * view is padded one screen width plus the gap off to the right, the next view the same
	 * distance off to the left, and only the current view takes input and is linked to its two
	 * neighbours. It must run again after every rotation and after a configuration change, because
	 * the widths come from the display.
	 */
	private void initScaleVierSetting() {
		Display d = getWindowManager().getDefaultDisplay();
		preScalableImageView.setPadding(d.getWidth() + PADDING, 0, 0, 0);
		preScalableImageView.setActivity(mActivity);
		preScalableImageView.setMode(ScalableImageView.NONE);
		preScalableImageView.setType(ScalableImageView.RIGHT);
		preScalableImageView.setOnFinishFitImageListener(this);
		preScalableImageView.setVisibility(View.VISIBLE);
		preScalableImageView.setClickable(false);
		preScalableImageView.setFocusable(false);
		preScalableImageView.setFocusableInTouchMode(false);
		preScalableImageView.setPreScalableImageView(null);
		preScalableImageView.setNextScalableImageView(null);
		preScalableImageView.resetSize();
		nextScalableImageView.setPadding(-d.getWidth() - PADDING, 0, 0, 0);
		nextScalableImageView.setActivity(mActivity);
		nextScalableImageView.setMode(ScalableImageView.NONE);
		nextScalableImageView.setType(ScalableImageView.LEFT);
		nextScalableImageView.setOnFinishFitImageListener(this);
		nextScalableImageView.setVisibility(View.VISIBLE);
		nextScalableImageView.setClickable(false);
		nextScalableImageView.setFocusable(false);
		nextScalableImageView.setFocusableInTouchMode(false);
		nextScalableImageView.setPreScalableImageView(null);
		nextScalableImageView.setNextScalableImageView(null);
		nextScalableImageView.resetSize();
		currentScalableImageView.setActivity(mActivity);
		currentScalableImageView.setMode(ScalableImageView.NONE);
		currentScalableImageView.setType(ScalableImageView.CURRENT);
		currentScalableImageView.setScalableImageViewCallback(this);
		currentScalableImageView.setOnFinishFitImageListener(this);
		currentScalableImageView.setClickable(true);
		currentScalableImageView.setFocusable(true);
		currentScalableImageView.setFocusableInTouchMode(true);
		currentScalableImageView.setNextScalableImageView(nextScalableImageView);
		currentScalableImageView.setPreScalableImageView(preScalableImageView);
		currentScalableImageView.resetSize();
	}

	/**
	 * Shows the placeholder icon at once, then cancels any unfinished unzip task attached to the
	 * same view so a late result for an earlier index cannot overwrite the new one. The new task
	 * receives this activity and the target view, and the decoded bitmap comes back through
	 * onLoadImage.
	 */
	private void loadImage(int index, ScalableImageView targetScalableImageView) {
		Display d = getWindowManager().getDefaultDisplay();
		targetScalableImageView.setImage(loading, d.getWidth(), d.getHeight() - adHeight);
		targetScalableImageView.setAdHeight(adHeight);
		if (targetScalableImageView.getUnZipTask() != null) {
			targetScalableImageView.getUnZipTask().cancel(true);
		}
		targetScalableImageView.setUnZipTask((UnZipTask) new UnZipTask(index, this, targetScalableImageView).execute(path, password));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		initScaleVierSetting();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		isVolumeKeyHook = MyPreference.getVolumeKeyHook(this);
		isVisiblePagerButtons = MyPreference.getVisiblePagerButtons(this);
		isVisibleZoomButtons = MyPreference.getVisibleZoomButtons(this);
		if (!hasPageDirectionSetting && pageDirection != MyPreference.getPageDirection(this)) {
			pageDirection = MyPreference.getPageDirection(this);
			// The neighbours change sides with the direction.
			loadNeighbourImages();
		}
		refleshControls();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = true;
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (isVolumeKeyHook) {
				if (action == KeyEvent.ACTION_UP)
					ViewerActivity.this.back();
			} else {
				result = super.dispatchKeyEvent(event);
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (isVolumeKeyHook) {
				if (action == KeyEvent.ACTION_UP)
					ViewerActivity.this.forward();
			} else {
				result = super.dispatchKeyEvent(event);
			}
			break;
		default:
			result = super.dispatchKeyEvent(event);
			break;
		}
		return result;
	}

	@Override
	public void moveRightPage(float offsetX, float scaleX) {
		Display d = getWindowManager().getDefaultDisplay();
		viewFlipper.setInAnimation(AnimationHelper.slideInAnimation(d.getWidth() + offsetX + PADDING, scaleX));
		viewFlipper.setOutAnimation(AnimationHelper.slideOutAnimation(offsetX, -d.getWidth() - PADDING, scaleX, this));

		currentScalableImageView.resetOffsetX();
		preScalableImageView.resetOffsetX();
		preScalableImageView.setPadding(0, 0, 0, 0);

		// Under LEFT the previous view holds the lower index, so a page coming in from the right
		// means going back one page.
		switch (pageDirection) {
		case LEFT:
			loadPage(currentIndex - 1);
			break;
		case RIGHT:
			loadPage(currentIndex + 1);
			break;
		}
	}

	@Override
	public void moveLeftPage(float offsetX, float scaleX) {
		Display d = getWindowManager().getDefaultDisplay();
		viewFlipper.setInAnimation(AnimationHelper.slideInAnimation(-d.getWidth() + offsetX - PADDING, scaleX));
		viewFlipper.setOutAnimation(AnimationHelper.slideOutAnimation(offsetX, d.getWidth() + PADDING, scaleX, this));

		currentScalableImageView.resetOffsetX();
		nextScalableImageView.resetOffsetX();
		nextScalableImageView.setPadding(0, 0, 0, 0);

		switch (pageDirection) {
		case LEFT:
			loadPage(currentIndex + 1);
			break;
		case RIGHT:
			loadPage(currentIndex - 1);
			break;
		}
	}

	@Override
	public void back() {
		switch (pageDirection) {
		case LEFT:
			moveRightPage(0, 1);
			break;
		case RIGHT:
			moveLeftPage(0, 1);
			break;
		}
	}

	@Override
	public void forward() {
		switch (pageDirection) {
		case LEFT:
			moveLeftPage(0, 1);
			break;
		case RIGHT:
			moveRightPage(0, 1);
			break;
		}
	}

	/**
	 * Negative indexes are ignored and an index past the end is handed to lastPage without
	 * changing the current page. Example under LEFT: from 4 to 5, diff is 1, so the flipper shows
	 * the next view, the old current view becomes previous, and the old previous view, which held
	 * 3, is reused as the next view and loads page 6.
	 */
	private void loadPage(int index) {
		if (state == STATE_IMAGE_LOADING || index < 0)
			return;
		if (index > zipResouceManager.getPageCount() - 1) {
			lastPage();
			return;
		}
		int diff = index - currentIndex;
		currentIndex = index;
		MyPreference.saveLastPageIndex(this, path, currentIndex);
		// Only one-step moves can reuse the already loaded neighbour; a jump of more than one page
		// reloads all three views.
		if (Math.abs(diff) == 1) {
			ScalableImageView targetScalableImageView;
			// The first branch covers a move toward the next view's side under either direction;
			// the second covers the previous view's side.
			if ((diff > 0 && pageDirection == PageDirection.LEFT) || (diff < 0 && pageDirection == PageDirection.RIGHT)) {
				targetScalableImageView = preScalableImageView;
				viewFlipper.showNext();
				ScalableImageView tmp = preScalableImageView;
				preScalableImageView = currentScalableImageView;
				currentScalableImageView = nextScalableImageView;
				nextScalableImageView = tmp;
			} else {
				targetScalableImageView = nextScalableImageView;
				viewFlipper.showPrevious();
				ScalableImageView tmp = nextScalableImageView;
				nextScalableImageView = currentScalableImageView;
				currentScalableImageView = preScalableImageView;
				preScalableImageView = tmp;
			}
			// currentIndex + diff is the page one further in the direction of travel, which is
			// what the recycled view must now hold.
			loadImage(currentIndex + diff, targetScalableImageView);
		} else if (Math.abs(diff) > 1) {
			// Example: a jump from page 7 to page 2 gives diff -5, so the current view reloads
			// page 2 and its neighbours reload pages around it.
			loadImage(currentIndex, currentScalableImageView);
			loadNeighbourImages();
		}
		refleshControls();
	}

	private void loadNeighbourImages() {
		// As in onCreate: with LEFT the next view holds the higher index, with RIGHT the lower.
		int direction = (pageDirection == PageDirection.LEFT) ? 1 : -1;
		loadImage(currentIndex + direction, nextScalableImageView);
		loadImage(currentIndex - direction, preScalableImageView);
	}

	@Override
	public void lastPage() {
		if (currentIndex <= 0) {
			noticeOtherWay();
		} else {
			finishReadingAction();
		}
		currentScalableImageView.fitImage();
		preScalableImageView.fitImage();
		nextScalableImageView.fitImage();
	}

	public void noticeOtherWay() {
		Toast.makeText(ViewerActivity.this, R.string.toast_other_way, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Zip-file books have no end-of-book action. Other books get the three-entry dialog when the
	 * archive supplies a finish URL other than the literal "false", and the five-entry store
	 * dialog otherwise.
	 */
	public void finishReadingAction() {
		if (type == Book.BOOK_TYPE_ZIP_FILE)
			return;
		if (zipResouceManager.getFinishUrl() != null && !(zipResouceManager.getFinishUrl().equals("false"))) {
			finishAsapReadingAction();
		} else {
			finishPlayReadingAction();
		}
	}

	public void finishAsapReadingAction() {
		// The entry positions 0 and 1 map to sharing and opening the finish URL; any other
		// position, which here is only the last entry, cancels the dialog.
		if (confirmOpenMarketDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("最終ページです");
			final CharSequence[] items = { "感想を共有する", "他の作品を探す", "キャンセル" };
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					switch (item) {
					case 0:
						shareForSocial(ViewerActivity.this.mActivity, zipResouceManager.getShareMessage());
						break;
					case 1:
						runDefaultBrowser(ViewerActivity.this.mActivity, zipResouceManager.getFinishUrl());
						break;
					default:
						dialog.cancel();
						break;
					}
				}
			});
			confirmOpenMarketDialog = builder.create();
			confirmOpenMarketDialog.show();
		} else if (!confirmOpenMarketDialog.isShowing()) {
			confirmOpenMarketDialog.show();
		}
	}

	public void finishPlayReadingAction() {
		// Built on every call but captured only by the listener of the dialog that is actually
		// built, so the text from the first call is the one shared.
		final String def_message = "「" + appName + "」 https://play.google.com/store/apps/details?id=" + packageName + "&hl=ja";
		if (confirmOpenMarketDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("最終ページです");
			final CharSequence[] items = { "感想を共有する", "作品をレビューする", "他の作品を探す", "この作者の作品一覧を見る", "キャンセル" };
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// The item constants follow the order of the items array; the fifth entry at
					// position 4 matches none of them and cancels the dialog.
					if (item == FINISH_READING_ACTION_LIST_SHARE) {
						shareForSocial(ViewerActivity.this.mActivity, def_message);
					} else if (item == FINISH_READING_ACTION_LIST_REVIEW) {
						review(ViewerActivity.this.mActivity, packageName);
					} else if (item == FINISH_READING_ACTION_LIST_SEARCH_OTHER) {
						searchOtherBooks(ViewerActivity.this.mActivity);
					} else if (item == FINISH_READING_ACTION_LIST_AUTHOR) {
						searchAuthorOtherBooks(ViewerActivity.this.mActivity, packageName);
					} else {
						dialog.cancel();
					}
				}
			});
			confirmOpenMarketDialog = builder.create();
			confirmOpenMarketDialog.show();
		} else if (!confirmOpenMarketDialog.isShowing()) {
			confirmOpenMarketDialog.show();
		}
	}

	/**
	 * Positions in the items array of finishPlayReadingAction; reordering that array requires
	 * changing these values to match.
	 */
	private static final int FINISH_READING_ACTION_LIST_SHARE = 0;
	private static final int FINISH_READING_ACTION_LIST_REVIEW = 1;
	private static final int FINISH_READING_ACTION_LIST_SEARCH_OTHER = 2;
	private static final int FINISH_READING_ACTION_LIST_AUTHOR = 3;

	/**
	 * Hands the text to any app that accepts a plain-text send intent; with no such app,
	 * startActivity throws.
	 */
	private static void shareForSocial(Activity activity, String message) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, message);
		intent.setType("text/plain");
		activity.startActivity(intent);
	}

	private static void review(Activity activity, String packageName) {
		// The market scheme opens the store listing for the given package.
		Uri url = Uri.parse("market://details?id=" + packageName);
		Intent intent = new Intent(Intent.ACTION_VIEW, url);
		activity.startActivity(intent);
	}

	/**
	 * Returns RESULT_OK with the launching intent and closes the viewer, leaving the caller to
	 * show other books.
	 */
	private static void searchOtherBooks(Activity activity) {
		Intent returnIntent = activity.getIntent();
		activity.setResult(RESULT_OK, returnIntent);
		activity.finish();
	}

	private static void searchAuthorOtherBooks(final Activity activity, final String packageName) {
		// 作者の問い合わせはUIスレッドの外で行う
		new Thread(new Runnable() {
			// get_author blocks on an HTTP request, so it runs on this worker thread, and the
			// activity is only started and finished back on the UI thread.
			public void run() {
				final String Author = get_author(packageName);
				activity.runOnUiThread(new Runnable() {
					public void run() {
						Uri url = Uri.parse("market://search?q=pub%3A" + Author);
						Intent intent = new Intent(Intent.ACTION_VIEW, url);
						activity.startActivity(intent);
						activity.finish();
					}
				});
			}
		}).start();
	}

	private static void storeReview(Activity activity, String series_id) {
		Intent intent = new Intent();
		intent.putExtra("URL", "http://store.comicshelf.example//review/form/input/" + series_id);
		activity.setResult(RESULT_OK, intent);
		activity.finish();
	}

	private static void storeSearchSameSeries(Activity activity, String series_id) {
		Intent intent = new Intent();
		intent.putExtra("URL", "http://store.comicshelf.example//book/detail/" + series_id);
		activity.setResult(RESULT_OK, intent);
		activity.finish();
	}

	private static void storeSearchAuthorOtherBooks(Activity activity, String authorName) {
		Intent intent = new Intent();
		try {
			intent.putExtra("URL", "http://store.comicshelf.example//book/search?type=1&keyword=" + URLEncoder.encode(authorName, "UTF8"));
		} catch (UnsupportedEncodingException e) {
		}
		activity.setResult(RESULT_OK, intent);
		activity.finish();
	}

	/**
	 * Pins the view intent to a specific installed browser activity, chosen by platform version,
	 * when one is found; otherwise the intent carries no component and the system picks a handler
	 * for the URL.
	 */
	private static void runDefaultBrowser(Activity activity, String url) {
		Uri data = Uri.parse(url);
		Intent intent = new Intent();

		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
			if (Util.isExistsBrowser(activity)) {
				intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
			} else if (Util.isExistsChromeBrowser(activity)) {
				intent.setClassName("com.android.chrome", "com.google.android.apps.chrome.Main");
			}
		} else {
			if (Util.isExistsChromeBrowser(activity)) {
				intent.setClassName("com.android.chrome", "com.google.android.apps.chrome.Main");
			}
		}

		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(data);
		activity.startActivity(intent);
		activity.fileList();
	}

	/**
	 * Posts a JSON body containing only the package name and returns the author field of the
	 * reply. Returns null when there is no response or when author_parse reports failure. Blocks
	 * on the network, so it must not be called on the UI thread.
	 */
	public static String get_author(String Package) {
		httpManager http = new httpManager();
		JsonParser json = new JsonParser();
		HashMap<String, String> hash = new HashMap<String, String>();
		hash.put("package", Package);
		json.compose(hash);
		String responsString = http.doPost("http://api.comicshelf.example/get_author/v1/json/index.php", json.objects.toString());
		if (responsString == null || !json.author_parse(responsString)) {
			return null;
		}else{
			return json.hash.get("author");
		}
	}

	@Override
	public void onLoadImage(Bitmap image, ScalableImageView targetView) {
		Display d = getWindowManager().getDefaultDisplay();
		targetView.setImage(image, d.getWidth(), d.getHeight() - adHeight, 0.0F);
		targetView.setAdHeight(adHeight);
		state = STATE_IDLE;
	}

	@Override
	public void onFailedLoadImage(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		if (canSetWallpaper)
			inflater.inflate(R.menu.viewer_can_wallpaper_menu, menu);
		else
			inflater.inflate(R.menu.viewer_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case R.id.menu_item_page_jump:
			int size = zipResouceManager.getPageCount();
			// Entries are labelled from 1 while positions stay zero-based: choosing "3" calls
			// loadPage(2).
			String[] pages = new String[size];
			for (int i = 0; i < pages.length; i++)
				pages[i] = String.valueOf(i + 1);
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setItems(pages, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					loadPage(which);
				}
			});
			dialog.show();
			break;
		case R.id.menu_item_set_wallpaper:
			setWallpaper();
			break;
		case R.id.menu_item_preference:
			startActivityForResult(new Intent(this, SettingActivity.class), 1);
		}
		return true;
	}

	private void setWallpaper() {
		// Takes whatever bitmap the current view shows at that moment and sets it through a
		// background task that reports back in onSetWallpaper.
		BitmapDrawable bd = (BitmapDrawable) currentScalableImageView.getDrawable();
		SetWallpaperTask setWallpaperTask = new SetWallpaperTask(this, this);
		setWallpaperTask.execute(bd.getBitmap());
	}

	@Override
	public void onSetWallpaper(boolean result) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(result ? R.string.dialog_set_wallpeper_done : R.string.dialog_set_wallpaper_failed);
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The on-screen pager buttons check first whether a page exists on that side; when none
		// does they open the end-of-book handling instead of sliding.
		if (id == R.id.btnMoveLeftPage) {
			if (hasLeftPage()) {
				moveLeftPage(0, 1);
			} else {
				lastPage();
			}
		} else if (id == R.id.btnMoveRightPage) {
			if (hasRightPage()) {
				moveRightPage(0, 1);
			} else {
				lastPage();
			}
		} else if (id == R.id.zoomIn) {
			// zoomIn reports whether a further step is possible, which sets the zoom-in button,
			// while zooming in always leaves room to zoom out.
			boolean result = currentScalableImageView.zoomIn();
			zoomControls.setIsZoomInEnabled(result);
			zoomControls.setIsZoomOutEnabled(true);
		} else if (id == R.id.zoomOut) {
			boolean result = currentScalableImageView.zoomOut();
			zoomControls.setIsZoomInEnabled(true);
			zoomControls.setIsZoomOutEnabled(result);
		}
	}

	@Override
	public void toggleVisibleControls() {
		isVisibleControllerButton = !isVisibleControllerButton;
		refleshControls();
	}

	public void refleshControls() {
		// Each control needs both its preference and the toggled flag. A pager button also needs
		// either a page on its side or a current index above 0.
		if (isVisibleZoomButtons && isVisibleControllerButton) {
			zoomControls.setVisibility(View.VISIBLE);
		} else {
			zoomControls.setVisibility(View.GONE);
		}
		if (isVisiblePagerButtons && isVisibleControllerButton && (currentIndex > 0 || hasLeftPage())) {
			btnMoveLeftPage.setVisibility(View.VISIBLE);
		} else {
			btnMoveLeftPage.setVisibility(View.GONE);
		}
		if (isVisiblePagerButtons && isVisibleControllerButton && (currentIndex > 0 || hasRightPage())) {
			btnMoveRightPage.setVisibility(View.VISIBLE);
		} else {
			btnMoveRightPage.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean hasRightPage() {
		boolean result = true;
		switch (pageDirection) {
		case LEFT:
			if (currentIndex <= 0)
				result = false;
			break;
		case RIGHT:
			if (currentIndex + 1 >= zipResouceManager.getPageCount())
				result = false;
			break;
		default:
			result = false;
			break;
		}
		return result;
	}

	@Override
	public boolean hasLeftPage() {
		boolean result = true;
		switch (pageDirection) {
		case LEFT:
			if (currentIndex + 1 >= zipResouceManager.getPageCount())
				result = false;
			break;
		case RIGHT:
			if (currentIndex <= 0)
				result = false;
			break;
		default:
			result = false;
			break;
		}
		return result;
	}

	@Override
	public boolean onLongClick(View view) {
		currentScalableImageView.freeze();
		return false;
	}

	@Override
	public void onReleaseLongClick(View view) {
		// On release the view is unfrozen and fitted again, which in turn triggers
		// onFinishFitImage to refresh the zoom buttons.
		currentScalableImageView.breakFreeze();
		currentScalableImageView.fitImage();
	}

	@Override
	public void onFinishFitImage() {
		zoomControls.setIsZoomInEnabled(currentScalableImageView.canZoomIn());
		zoomControls.setIsZoomOutEnabled(currentScalableImageView.canZoomOut());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (tracker != null)
			tracker.stopSession();
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		initScaleVierSetting();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		// WebView timers are shared across the process, so a temporary instance is enough to
		// resume them for every WebView; onPause pauses them the same way.
		WebView webView = new WebView(this);
		webView.resumeTimers();
	}

	@Override
	protected void onPause() {
		super.onPause();
		WebView webView = new WebView(this);
		webView.pauseTimers();
	}

}
