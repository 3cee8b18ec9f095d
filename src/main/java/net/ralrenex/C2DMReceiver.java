/*
 * Handles push-messaging callbacks. Registration, unregistration and error events are sent as text
 * to the handler held in GCMUtil.mH, and each incoming message is parsed as JSON into tags that
 * each become a system notification. sendMessage targets that shared handler, so the handler has
 * to exist before a callback arrives. Each notification opens SplashActivity with the tag's link,
 * and the tag's list index serves as both notification id and request code.
 */
package net.ralrenex;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.google.android.c2dm.C2DMBaseReceiver;

import java.util.List;

import net.ralrenex.pushnotification.JsonParser;
import net.ralrenex.pushnotification.TagObject;
import net.ralrenex.util.GCMUtil;

public class C2DMReceiver extends C2DMBaseReceiver {
	
	public C2DMReceiver() {
		// The super constructor receives the sender account for this registration.
		super("push.sender@mail.example");
	}
	
	@Override
	public void onRegistered(Context context, String registrationId) {
		Log.v("DEBUG_C2DM", "C2DM Registered");
		Log.w("registration id:", "received");
		// The id: prefix lets the handler tell a registration id apart from an err: message or the
		// plain unregister text.
		this.sendMessage("id:" + registrationId );
	}

	@Override
	public void onUnregistered(Context context) {
		Log.v("DEBUG_C2DM", "C2DM Unregistered");
		this.sendMessage("C2DM Unregistered");
	}
	
	@Override
	public void onError(Context context, String errorId) {
		Log.v("DEBUG_C2DM", "on Error");
		this.sendMessage("err:" + errorId);
	}
	
	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.v("DEBUG_C2DM", "on message");
		String str = intent.getStringExtra("message");
		Log.v("DEBUG_C2DM", str);
		this.showNotification(str);
	}
	
	private void sendMessage(String str) {
		Log.v("DEBUG_C2DM", "send message");
		// Message.obtain with the handler makes it the message's target, and receivedMessageFlag
		// marks the bundle as coming from this receiver.
		Message mes = Message.obtain(GCMUtil.mH);
		Bundle data = mes.getData();
		data.putBoolean("receivedMessageFlag", true);
		data.putString("receivedMessageString", str);
		GCMUtil.mH.sendMessage(mes);
	}		
	
	private void showNotification(String str){
		JsonParser jPs = new JsonParser();
		// Entries are posted only when push_parse returns true. Because each index becomes the
		// notification id, a later message replaces earlier notifications index by index.
		if(jPs.push_parse(str)){
			List<TagObject> tagList = jPs.entries;
			for(int i = 0; i < tagList.size(); i++){
				TagObject tag = tagList.get(i);
				this.setNotification(i, tag);
			}
		}
	}
	
	private void setNotification(int notificationId, TagObject tag) {
    	String title = tag.getTitle();
    	String message = tag.getMessage();
    	String link = tag.getLink();

    	String ns = Context.NOTIFICATION_SERVICE;
    	NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
    	int icon = R.drawable.drawable_hdpi_v9e;        // 通知バーに表示されるアイコン 

    	CharSequence tickerText = title; // 通知バーに表示される内容
    	long when = System.currentTimeMillis();				// 通知する時間(今を通知)

    	/* 振動を鳴らす場合 */
    	int defaults = 0;
    	boolean vibrate = true;
    	if (vibrate) {
    		defaults |= Notification.DEFAULT_VIBRATE;
    	}

    	/* ライトを点滅させる場合 */
    	boolean lights = true;
    	if (lights) {
    		defaults |= Notification.DEFAULT_LIGHTS;
    	}
    	Notification notification = new Notification(icon, tickerText, when);

    	// FLAG_AUTO_CANCEL removes the notification once the user taps it.
    	notification.flags = Notification.FLAG_AUTO_CANCEL;

    	notification.defaults = defaults;

    	// Activityを呼び出す
    	Context context = getApplicationContext();
    	CharSequence contentTitle = "ralrenex";	// 通知のタイトル
    	CharSequence contentText = message;			// 通知の詳細

    	Intent notificationIntent = new Intent(this,SplashActivity.class);
    	// This is the same action that MainActivity tests before it reads the url extra.
    	notificationIntent.setAction("com.google.android.c2dm.intent.RECEIVE");
    	notificationIntent.putExtra("url", link);
    	notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	// The notification id as request code keeps a PendingIntent, and so a link, per notification.
    	PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);

    	notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

    	mNotificationManager.notify(notificationId, notification);
    }
}
