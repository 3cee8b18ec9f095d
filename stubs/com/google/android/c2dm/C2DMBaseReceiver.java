/*
 * Stand-in for the push service's client (com.google.android.c2dm), which can't be had here. An
 * IntentService that hands the push service's intents to the app's callbacks:
 * com.google.android.c2dm.intent.REGISTRATION ("unregistered", "error" or "registration_id" extra)
 * and com.google.android.c2dm.intent.RECEIVE.
 */
package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class C2DMBaseReceiver extends IntentService {
	private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	public C2DMBaseReceiver(String senderId) {
		super(senderId);
	}

	public abstract void onRegistered(Context context, String registrationId);

	public abstract void onUnregistered(Context context);

	public abstract void onError(Context context, String errorId);

	protected abstract void onMessage(Context context, Intent intent);

	@Override
	protected void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		String action = intent.getAction();
		// The real client also holds a wake lock, saves or clears the registration id and retries
		// SERVICE_NOT_AVAILABLE errors; here only the callbacks run.
		if (REGISTRATION.equals(action)) {
			if (intent.getStringExtra("unregistered") != null) {
				onUnregistered(context);
			} else if (intent.getStringExtra("error") != null) {
				onError(context, intent.getStringExtra("error"));
			} else {
				onRegistered(context, intent.getStringExtra("registration_id"));
			}
		} else if (RECEIVE.equals(action)) {
			onMessage(context, intent);
		}
	}
}
