/*
 * Stand-in for the analytics service's tracker (com.google.android.apps.analytics), which can't
 * be had here. It keeps the app's calls working and sends nothing.
 */
package com.google.android.apps.analytics;

public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	/**
	 * The real tracker stores page views for dispatch.
	 */
	public void trackPageView(String page) {
	}

	public void stopSession() {
	}
}
