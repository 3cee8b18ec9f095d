/*
 * Sends the push registration intent, then turns the result that C2DMReceiver posts to mH into the
 * stored push flag. register must run first, because it saves the application context that
 * handleMessage needs; messages that arrive before that are dropped.
 */
package net.ralrenex.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import net.ralrenex.pushnotification.KeySettings;

/**
 * プッシュ通知(C2DM)への登録と、C2DMReceiverからの結果の受け取り
 */
public class GCMUtil {
	/** C2DMReceiverがC2DMBaseReceiverに渡す送信者ID */
	private static final String SENDER_ID = "push.sender@mail.example";

	private static Context context;

	/**
	 * C2DMReceiverが送る文字列: "id:"+登録ID、"err:"+エラーID、または登録解除の通知
	 */
	public static Handler mH = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			String str = msg.getData().getString("receivedMessageString");
			if (context == null || str == null) {
				return;
			}
			// Only a registration id sets the flag to true. An error or an unregistration message
			// sets it to false.
			KeySettings.setGcmflag(context, str.startsWith("id:"));
		}
	};

	public static void register(Context context) {
		GCMUtil.context = context.getApplicationContext();
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
		// the push service's package
		intent.setPackage("com.google.android.gsf");
		// C2DM identifies the requesting app through the PendingIntent given under "app".
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		intent.putExtra("sender", SENDER_ID);
		context.startService(intent);
	}
}
