/*
 * Static helpers for activities: dialogs that need an activity context, and package-manager
 * lookups. Each lookup turns NameNotFoundException into a plain fallback value instead of
 * throwing.
 */
package net.ralrenex.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import net.ralrenex.R;

public class Util {
	/**
	 * 終了確認ダイアログ。「はい」でアクティビティを閉じる
	 */
	public static void showFinishDialog(final Activity activity) {
		new AlertDialog.Builder(activity)
			.setMessage(R.string.dialog_message_finish)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Only the positive button acts; the negative button's null listener just
					// closes the dialog.
					activity.finish();
				}
			})
			.setNegativeButton(R.string.no, null)
			.show();
	}

	/**
	 * アプリ名とバージョンを表示する
	 */
	public static void showInfoDialog(Activity activity) {
		new AlertDialog.Builder(activity)
			.setTitle(R.string.app_name)
			.setMessage(activity.getString(R.string.version) + " " + getVersion(activity))
			.setPositiveButton("OK", null)
			.show();
	}

	public static GoogleAnalyticsTracker getAnalyticsTracker(Context context) {
		// The context is not used; the tracker is the library's shared instance.
		return GoogleAnalyticsTracker.getInstance();
	}

	/**
	 * マニフェストのversionName
	 */
	public static String getVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * 標準ブラウザがインストールされているか
	 */
	public static boolean isExistsBrowser(Context context) {
		return isInstalled(context, "com.android.browser");
	}

	public static boolean isExistsChromeBrowser(Context context) {
		return isInstalled(context, "com.android.chrome");
	}

	/**
	 * A package counts as installed when the package manager knows its name. The lookup's
	 * exception is the only sign that it is absent.
	 */
	private static boolean isInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getApplicationInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
