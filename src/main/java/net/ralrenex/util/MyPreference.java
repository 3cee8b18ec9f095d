/*
 * Static getters and savers over the default shared preferences, the same store SettingActivity
 * writes, so the keys here must match the preference XML. Each call fetches the store again. Each
 * save commits synchronously and discards the boolean result.
 */
package net.ralrenex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

/**
 * 設定の永続化クラス。設定画面(res/xml/preference.xml)と同じキーを使う
 */
public class MyPreference {
	private static final String VOLUME_KEY_HOOK = "volumeKeyHook";
	private static final String VISIBLE_PAGER_BUTTONS = "visiblePagerButtons";
	private static final String VISIBLE_ZOOM_BUTTONS = "visibleZoomButtons";
	private static final String PAGE_DIRECTION = "pageDirection";
	private static final String LAST_DIRECTORY = "lastDirectory";
	/**
	 * A prefix, not a whole key: each book's path is appended to it, so "/sdcard/a.zip" is stored
	 * under lastPageIndex:/sdcard/a.zip.
	 */
	private static final String LAST_PAGE_INDEX = "lastPageIndex:";
	private static final String STORE_LAST_PAGE = "storeLastPage";

	private static SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static boolean getVolumeKeyHook(Context context) {
		return getPreferences(context).getBoolean(VOLUME_KEY_HOOK, false);
	}

	public static boolean getVisiblePagerButtons(Context context) {
		return getPreferences(context).getBoolean(VISIBLE_PAGER_BUTTONS, true);
	}

	public static boolean getVisibleZoomButtons(Context context) {
		return getPreferences(context).getBoolean(VISIBLE_ZOOM_BUTTONS, true);
	}

	public static PageDirection getPageDirection(Context context) {
		// The stored value must be a constant name, LEFT or RIGHT. valueOf throws
		// IllegalArgumentException for anything else, and LEFT is used when nothing is stored.
		return PageDirection.valueOf(getPreferences(context).getString(PAGE_DIRECTION, PageDirection.LEFT.name()));
	}

	/**
	 * 初回は外部ストレージのルート
	 */
	public static String getLastDirectory(Context context) {
		// The default is read from Environment on every call and never written back. It therefore
		// follows the current external storage root until saveLastDirecotry runs.
		return getPreferences(context).getString(LAST_DIRECTORY,
				Environment.getExternalStorageDirectory().getAbsolutePath());
	}

	public static void saveLastDirecotry(Context context, String path) {
		getPreferences(context).edit().putString(LAST_DIRECTORY, path).commit();
	}

	/**
	 * 本(パス)ごとの最後に開いたページ。初回は0
	 */
	public static int getLastPageIndex(Context context, String path) {
		return getPreferences(context).getInt(LAST_PAGE_INDEX + path, 0);
	}

	public static void saveLastPageIndex(Context context, String path, int index) {
		getPreferences(context).edit().putInt(LAST_PAGE_INDEX + path, index).commit();
	}

	public static void saveStoreLastPage(Context context, String url) {
		getPreferences(context).edit().putString(STORE_LAST_PAGE, url).commit();
	}
}
