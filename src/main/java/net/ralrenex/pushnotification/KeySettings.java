/*
 * Persists the device UUID and a push-registration flag in the default SharedPreferences. commit
 * writes the value synchronously before returning.
 */
package net.ralrenex.pushnotification;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * 設定の永続化クラス
 */

public class KeySettings {

	/**
	 * This is the same key UuidSettings uses, so both classes read and write one stored value.
	 */
	public final static String UUID = "uuid";
	
	public final static String Gcm_flag = "whomor_gcm";

	public static void setUuid(Context context, String uuid) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(UUID, uuid).commit();
	}

	public static String getUuid(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString(UUID, "none");
	}
	
	/**
	 * putBoolean takes a primitive, so passing null throws NullPointerException.
	 */
	public static void setGcmflag(Context context, Boolean gcmflag) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean(Gcm_flag, gcmflag).commit();
	}

	public static Boolean getGcmflag(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(Gcm_flag, false);
	}

}
