/*
 * Exercises, under Robolectric, how the shop web view on page 0 routes the links it follows, how
 * an APK link is fetched from a local replacement server and handed to the package installer, and
 * how push registration and message intents become a stored flag and notifications. Each test
 * starts the app through TestSupport.launch, which runs SplashActivity and then MainActivity. Each
 * test uses TestSupport.waitUntil to pump the main looper while work finishes on other threads.
 * The class rule runs one server for all tests and serves files from APK_FOLDER. setUp writes
 * shop.apk there before every test so the download has something to fetch.
 */
package net.ralrenex;

import static net.ralrenex.TestSupport.idle;
import static net.ralrenex.TestSupport.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.file.Files;

import net.ralrenex.fragment.webview.WebviewFragment;
import net.ralrenex.pushnotification.KeySettings;
import net.ralrenex.util.Path;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShopAndPushTest {
	/**
	 * The path is relative to the working directory of the test run, and both the server rule and
	 * setUp use it. The file written in setUp is therefore what the download link on the APK host
	 * receives.
	 */
	private static final File APK_FOLDER = new File("target/cdn-apk");

	/**
	 * Being a static class rule, the server starts once before the first test and stops after the
	 * last, not once per test.
	 */
	@ClassRule
	public static final ExternalResource SERVER = TestSupport.replacementServer(APK_FOLDER);

	@Before
	public void setUp() throws Exception {
		// Must run before any launch, because mounted storage and inline AsyncTask execution are
		// set here.
		TestSupport.setUp();
		APK_FOLDER.mkdirs();
		// These fixed bytes are compared against the downloaded file later, which shows the
		// content really came through the server.
		Files.write(new File(APK_FOLDER, "shop.apk").toPath(), "apk bytes".getBytes());
	}

	private static WebView shopView(MainActivity main) {
		// Page 0 of the pager holds the shop fragment, and its root view contains the web view
		// with id web_view.
		return (WebView) main.getFragment(0).getView().findViewById(R.id.web_view);
	}

	/** Plays the web view: a link is followed on page 0; true when the app took it over. */
	private static boolean follow(MainActivity main, String url) {
		WebView webView = shopView(main);
		// Calls the client's override hook directly, as a real WebView would on a link tap. False
		// means the web view keeps loading the URL itself.
		return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
	}

	private static Intent started(MainActivity main) {
		// Consumes the next recorded activity start, so each check reads only the start caused by
		// the most recent follow.
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void shopPageRoutesItsLinks() throws Exception {
		MainActivity main = launch(new Intent(Intent.ACTION_MAIN));
		assertEquals("http://shop.example/", ((WebviewFragment) main.getFragment(0)).getUrl());

		// Links on the store host and on the share site stay in the web view.
		assertFalse(follow(main, "http://store.vendor.example/book/1"));
		assertFalse(follow(main, "http://www.facebook.com/share"));
		// a shop link followed while the shelf is on screen loads on page 0
		assertTrue(follow(main, "http://shop.vendor.example/top"));
		assertEquals("http://shop.vendor.example/top", shadowOf(shopView(main)).getLastLoadedUrl());
		// Once page 0 itself is current, the same shop link is left to the web view, which is why
		// this follow returns false.
		main.setCurrentPage(0, false);
		assertFalse(follow(main, "http://shop.vendor.example/top"));

		// The APK link is taken over, and background work saves the file into Path.APK_DIR.
		assertTrue(follow(main, "http://cdn.vendor.example/vendor_shop/apk/shop.apk"));
		// the download runs off the UI thread: the link is taken at once, the installer opens after
		assertNull(started(main));
		// peek leaves the start queued, so started() below still returns the installer intent.
		TestSupport.waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		File apk = new File(Path.APK_DIR, "shop.apk");
		assertEquals("apk bytes", new String(Files.readAllBytes(apk.toPath())));
		Intent install = started(main);
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer's data URI points at the absolute path of the saved file.
		assertEquals(apk.getAbsolutePath(), install.getData().getPath());

		// This host and any other outside host open in a separate activity that carries the same
		// URL.
		assertTrue(follow(main, "http://get.mobu.jp/ad"));
		assertEquals("http://get.mobu.jp/ad", started(main).getDataString());
		assertTrue(follow(main, "http://www.example.com/other"));
		Intent outside = started(main);
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("http://www.example.com/other", outside.getDataString());
		// a mail link has neither host nor path
		assertTrue(follow(main, "mailto:info@shop.example"));
		assertEquals("mailto:info@shop.example", started(main).getDataString());

		// The client is fetched again so that its page-finished callback can be driven directly.
		WebViewClient client = shadowOf(shopView(main)).getWebViewClient();
		// When a page on the store host finishes, its URL is remembered in the default preferences
		// under storeLastPage.
		client.onPageFinished(shopView(main), "http://store.vendor.example/book/2");
		assertEquals("http://store.vendor.example/book/2", PreferenceManager
				.getDefaultSharedPreferences(main).getString("storeLastPage", null));
		// A non-http page finishing is fed in as well, and the test only requires that it
		// completes without an exception.
		client.onPageFinished(shopView(main), "about:blank");
	}

	@Test
	public void apkNameEscapingItsFolderIsNotWritten() throws Exception {
		MainActivity main = launch(new Intent(Intent.ACTION_MAIN));
		// The encoded ../ segments would place the file two folders above APK_DIR if they were
		// decoded into the name.
		assertTrue(follow(main, "http://cdn.vendor.example/vendor_shop/apk/..%2F..%2Fshop.apk"));
		// Nothing observable signals that the work is done, so the test waits a fixed time and
		// drains the looper. Only then does it check that no file was written and no installer was
		// started.
		Thread.sleep(200);
		idle();
		assertFalse(new File(Path.APK_DIR, "../../shop.apk").exists());
		assertNull(started(main));
	}

	private static void push(Intent intent) throws Exception {
		// Builds the receiver service with the intent and delivers it once through startCommand,
		// with flags 0 and startId 1.
		Robolectric.buildService(C2DMReceiver.class, intent).create().startCommand(0, 1);
	}

	private static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void pushNoticesRegisterNotifyAndOpenTheShop() throws Exception {
		MainActivity main = launch(new Intent(Intent.ACTION_MAIN));
		// Launching alone starts the C2DM registration service, carrying the sender and an app
		// PendingIntent.
		Intent register = shadowOf(main).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("push.sender@mail.example", register.getStringExtra("sender"));
		assertTrue(register.getParcelableExtra("app") instanceof PendingIntent);

		// A registration id sets the flag in KeySettings, and the unregistered extra clears it
		// again. Handling is asynchronous, so each change is awaited.
		push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-1"));
		TestSupport.waitUntil(() -> KeySettings.getGcmflag(main));
		push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", "x"));
		TestSupport.waitUntil(() -> !KeySettings.getGcmflag(main));

		// The message JSON holds an array of two entries, each with a title, a message and a link.
		// One notification is expected per entry.
		push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message",
				"{\"ralrenex\":[{\"title\":\"新刊\",\"message\":\"第2巻\",\"link\":\"http://shop.reader.example/book/2\"},"
						+ "{\"title\":\"告知\",\"message\":\"外\",\"link\":\"http://www.example.com/\"}]}"));
		TestSupport.waitUntil(() -> shadowOf(notifications()).size() == 2);
		Notification first = shadowOf(notifications()).getNotification(0);
		// Auto-cancel makes the notification disappear when it is tapped.
		assertTrue((first.flags & Notification.FLAG_AUTO_CANCEL) != 0);

		// tapping it: SplashActivity, then MainActivity with the shop link on page 0
		Intent tap = shadowOf(first.contentIntent).getSavedIntent();
		assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
		// Launching the saved intent replays the tap. A link on the reader host lands on page 0
		// with that URL loaded.
		MainActivity opened = launch(tap);
		assertEquals(0, opened.getCurrentPage());
		assertEquals("http://shop.reader.example/book/2", ((WebviewFragment) opened.getFragment(0)).getUrl());

		// The second entry links outside the shop, so the app opens on the shelf, page 1, and the
		// shop keeps its start URL.
		MainActivity other = launch(shadowOf(shadowOf(notifications()).getNotification(1).contentIntent).getSavedIntent());
		assertEquals(1, other.getCurrentPage());
		assertEquals("http://shop.example/", ((WebviewFragment) other.getFragment(0)).getUrl());
	}

	@Test
	public void pushErrorsClearRegistrationAndMalformedMessagesPostNothing() throws Exception {
		MainActivity main = launch(new Intent(Intent.ACTION_MAIN));
		push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-1"));
		TestSupport.waitUntil(() -> KeySettings.getGcmflag(main));
		// An error extra clears the flag in the same way that unregistering does.
		push(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
		TestSupport.waitUntil(() -> !KeySettings.getGcmflag(main));

		// Truncated JSON. After a fixed wait and a drain of the looper, no notification may have
		// been posted.
		push(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "{\"ralrenex\":[{\"title\":"));
		Thread.sleep(200);
		idle();
		assertEquals(0, shadowOf(notifications()).size());
	}
}
