/*
 * Robolectric tests for WebComicDownloaderActivity that play the WebView's part by hand, since
 * Robolectric's WebView runs no pages or scripts. A local HttpServer, shared by every test through
 * images and host, serves the pictures. read() fires the page callbacks and presses menu item 2.
 * It then pulls the one-use token out of the javascript: URL the activity loads, and answers
 * through onJsPrompt with the page's title, address and image sources. saveAs() fills and confirms
 * the name dialog that follows, and the tests check the zip written, the toasts and whether the
 * activity finishes.
 */
package net.ralrenex;

import static net.ralrenex.TestSupport.idle;
import static net.ralrenex.TestSupport.launch;
import static net.ralrenex.TestSupport.png;
import static net.ralrenex.TestSupport.shelfRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lingala.zip4j.ZipFile;
import net.ralrenex.util.Path;

import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebComicDownloaderTest {
	private static HttpServer images;
	private static String host;

	/** The web comic's images: two of comic size, one too small. */
	@BeforeClass
	public static void startImageServer() throws Exception {
		images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		serve("/big1.png", png(320, 300));
		serve("/comic/img/big2.png", png(300, 400));
		serve("/small.png", png(100, 100));
		byte[] slow = png(300, 300);
		// its bytes come a moment after the headers
		images.createContext("/slow.png", exchange -> {
			// The length is declared up front and flush sends the headers alone, with the body 300
			// ms later. downloadsComicSizeImagesIntoANewBook still counts this image among the
			// three zipped, so the download must wait for the whole body.
			exchange.sendResponseHeaders(200, slow.length);
			exchange.getResponseBody().flush();
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
			}
			exchange.getResponseBody().write(slow);
			exchange.close();
		});
		images.start();
		host = "127.0.0.1:" + images.getAddress().getPort();
	}

	/**
	 * Each path gets its own context that answers any request with status 200 and the given bytes,
	 * then closes the exchange.
	 */
	private static void serve(String path, byte[] body) {
		images.createContext(path, exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
	}

	@AfterClass
	public static void stopImageServer() {
		images.stop(0);
	}

	@Before
	public void setUp() {
		TestSupport.setUp();
	}

	private static WebView webView(Activity activity) {
		return (WebView) activity.findViewById(R.id.webview);
	}

	/** Plays the WebView: the page loads, then the script the activity injects sends its prompt. */
	private static void read(WebComicDownloaderActivity activity, String... srcs) throws Exception {
		WebView webView = webView(activity);
		// The page lies in /comic/, so the relative source img/big2.png resolves to
		// /comic/img/big2.png, the path it is served at, while /small.png resolves against the
		// host alone.
		String url = "http://" + host + "/comic/page.html";
		// Called in the order a real load makes them: start before finish.
		shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
		shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
		// The menu item with id 2 makes the activity inject its script as a javascript: URL; that
		// load is polled for with waitUntil rather than checked at once.
		shadowOf(activity).clickMenuItem(2);
		TestSupport.waitUntil(() -> shadowOf(webView).getLastLoadedUrl().startsWith("javascript:"));
		prompt(activity, token(activity), srcs);
	}

	private static String token(Activity activity) {
		// The token is the 32 lowercase hex digits the injected script passes as prompt's first
		// argument; onJsPrompt receives it as the message.
		Matcher matcher = Pattern.compile("prompt\\('([0-9a-f]{32})'").matcher(shadowOf(webView(activity)).getLastLoadedUrl());
		assertTrue(matcher.find());
		return matcher.group(1);
	}

	private static boolean prompt(Activity activity, String token, String... srcs) {
		// Sends what the injected script would: title, protocol, host, path and all image sources
		// joined by '|', as a JSON array in the prompt's default value. The return value tells
		// whether the activity took the prompt.
		JSONArray args = new JSONArray().put("第1話").put("http:").put(host).put("/comic/page.html")
				.put(String.join("|", srcs));
		return shadowOf(webView(activity)).getWebChromeClient().onJsPrompt(webView(activity), "", token,
				args.toString(), new JsPromptResult(new JsResult.ResultReceiver() {
					public void onJsResultComplete(JsResult result) {
					}
				}));
	}

	/** Types a save name into the name dialog and presses download. */
	private static AlertDialog saveAs(String name) {
		// The latest dialog's view is taken to be the name field; the dialog is returned so a
		// caller can tell whether a new one replaced it.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return dialog;
	}

	@Test
	public void downloadsComicSizeImagesIntoANewBook() throws Exception {
		MainActivity main = launch(new Intent(Intent.ACTION_MAIN));
		// The web comic menu item must start the downloader for a result with request code 2, and
		// that intent is reused to build the activity.
		shadowOf(main).clickMenuItem(R.id.main_web_comic);
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(2, started.requestCode);
		WebComicDownloaderActivity activity = Robolectric.buildActivity(WebComicDownloaderActivity.class,
				started.intent).setup().get();
		// The first page is a search over http, while searches typed into the address bar go to
		// https.
		assertTrue(shadowOf(webView(activity)).getLastLoadedUrl().startsWith("http://www.google.co.jp/search?q="));

		// Four sources: absolute, host-relative, page-relative and the slow one. small.png at
		// 100×100 is left out, so the zip holds 3 entries.
		read(activity, "http://" + host + "/big1.png", "/small.png", "img/big2.png", "/slow.png");
		// The name field starts out holding the title sent in the prompt.
		assertEquals("第1話", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
		saveAs("第1話");
		assertTrue(activity.isFinishing());
		String path = shadowOf(activity).getResultIntent().getStringExtra("PATH");
		assertEquals(Path.getWebComicSavePath("第1話"), path);
		assertEquals(3, new ZipFile(path).getFileHeaders().size());

		// Hands the downloader's result back to MainActivity, which must list the new book as
		// shelf row 1 and open it with the same PATH.
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
		idle();
		assertEquals("第1話.zip", shelfRows(main).get(1));
		assertEquals(path, shadowOf(main).getNextStartedActivity().getStringExtra("PATH"));
	}

	@Test
	public void explainDialogShowsUntilTickedAndAddressBarLoadsOrSearches() {
		WebComicDownloaderActivity activity = Robolectric.buildActivity(WebComicDownloaderActivity.class).setup().get();
		// Shown on first start; ticking the check box before OK keeps a second start from opening
		// another, so the latest dialog stays the same object.
		AlertDialog explain = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) shadowOf(explain).getView().findViewById(R.id.checkBox)).setChecked(true);
		explain.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Robolectric.buildActivity(WebComicDownloaderActivity.class).setup();
		assertSame(explain, ShadowAlertDialog.getLatestAlertDialog());

		EditText address = (EditText) activity.findViewById(R.id.textView);
		KeyEvent enter = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
		// Text that is a URL is loaded as typed; other text becomes a search with its UTF-8 bytes
		// percent-encoded, as the two search URLs below show.
		address.setText("http://" + host + "/comic/page.html");
		activity.onEditorAction(address, EditorInfo.IME_ACTION_SEARCH, enter);
		assertEquals("http://" + host + "/comic/page.html", shadowOf(webView(activity)).getLastLoadedUrl());
		address.setText("ウェブ漫画");
		activity.onEditorAction(address, EditorInfo.IME_ACTION_SEARCH, enter);
		assertEquals("https://www.google.co.jp/search?q=%E3%82%A6%E3%82%A7%E3%83%96%E6%BC%AB%E7%94%BB",
				shadowOf(webView(activity)).getLastLoadedUrl());
		// the keyboard's search action comes without a key event
		address.setText("漫画");
		activity.onEditorAction(address, EditorInfo.IME_ACTION_SEARCH, null);
		assertEquals("https://www.google.co.jp/search?q=%E6%BC%AB%E7%94%BB", shadowOf(webView(activity)).getLastLoadedUrl());
	}

	@Test
	public void badOrTakenNamesAreAskedAgainWithTheirText() throws Exception {
		// Creates an empty file under the save name, with any missing folders, so that saving as
		// "taken" collides.
		new File(Path.getWebComicSavePath("taken")).getParentFile().mkdirs();
		new File(Path.getWebComicSavePath("taken")).createNewFile();
		WebComicDownloaderActivity activity = Robolectric.buildActivity(WebComicDownloaderActivity.class).setup().get();
		read(activity, "/big1.png");

		// A name with a slash is refused, and a new name dialog opens holding the same text; the
		// activity keeps running after both refusals.
		AlertDialog asked = saveAs("a/b");
		assertEquals("使用できない文字列が含まれています", ShadowToast.getTextOfLatestToast());
		assertNotSame(asked, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("a/b", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());

		saveAs("taken");
		assertEquals("既に同じ名前のファイルがあります", ShadowToast.getTextOfLatestToast());
		assertEquals("taken", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void pageWithoutComicSizeImagesSaysSoAndStays() throws Exception {
		WebComicDownloaderActivity activity = Robolectric.buildActivity(WebComicDownloaderActivity.class).setup().get();
		// With only the 100×100 image nothing is comic-sized, so a toast says so and no zip is
		// made under the given name.
		read(activity, "/small.png");
		saveAs("小さい");
		assertEquals("このページには漫画サイズの画像がありません", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		assertFalse(new File(Path.getWebComicSavePath("小さい")).exists());

		// a name too long for a file: the zip can't be written
		activity = Robolectric.buildActivity(WebComicDownloaderActivity.class).setup().get();
		read(activity, "/big1.png");
		// 100 characters of 3 UTF-8 bytes each make a 300-byte name.
		saveAs("長".repeat(100));
		assertEquals("ファイルの保存に失敗しました", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void promptWithoutTheCurrentTokenChangesNothing() throws Exception {
		WebComicDownloaderActivity activity = Robolectric.buildActivity(WebComicDownloaderActivity.class).setup().get();
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// A token the activity never issued is refused and opens no dialog.
		assertFalse(prompt(activity, "0123456789abcdef0123456789abcdef", "/big1.png"));
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

		read(activity, "/big1.png");
		AlertDialog named = ShadowAlertDialog.getLatestAlertDialog();
		// The token read() already used is refused a second time, leaving its name dialog the
		// latest.
		assertFalse(prompt(activity, token(activity), "/big1.png"));
		assertSame(named, ShadowAlertDialog.getLatestAlertDialog());
	}
}
