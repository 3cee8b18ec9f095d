/*
 * Reads and writes the UUID under the preference key "uuid", shared with KeySettings; an unset
 * value reads back as "none".
 */
package net.ralrenex.pushnotification;

import android.content.Context;
import android.preference.PreferenceManager;

public class UuidSettings {

	public final static String UUID = "uuid";

	public static void setUuid(Context context, String uuid) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(UUID, uuid).commit();
	}

	public static String getUuid(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getString(UUID, "none");
	}

}
