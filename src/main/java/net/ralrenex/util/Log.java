/*
 * Sends app logging to android.util.Log under one tag. d turns a null message into the text "null"
 * through String.valueOf.
 */
package net.ralrenex.util;

/**
 * アプリ共通のログ出力
 */
public class Log {
	private static final String TAG = "ralrenex";

	public static void d(String message) {
		android.util.Log.d(TAG, String.valueOf(message));
	}

	public static void w(Throwable e) {
		android.util.Log.w(TAG, e);
	}
}
