/*
 * Drives a comic that a material package supplies. The shelf's package row asks the package's
 * OpenBookActivity for a result with request code 1. The answer carries the zip path, the
 * encrypted password, the app name and a reading direction, and MainActivity then starts
 * ViewerActivity for a result with request code 3. The end-of-book dialog is checked item by item:
 * 0 shares, 1 opens the store page or the URL from the zip's .absetting entry, 2 goes back to the
 * shop page, and 3 looks up the author.
 */
package net.ralrenex;

import static net.ralrenex.TestSupport.idle;
import static net.ralrenex.TestSupport.jump;
import static net.ralrenex.TestSupport.key;
import static net.ralrenex.TestSupport.launch;
import static net.ralrenex.TestSupport.page;
import static net.ralrenex.TestSupport.shelf;
import static net.ralrenex.TestSupport.storage;
import static net.ralrenex.TestSupport.viewer;
import static net.ralrenex.TestSupport.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import java.io.File;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MaterialBookTest {
	private static final String MATERIAL = "net.ralrenex.material.sample";

	/**
	 * JUnit starts this resource once before the first test in the class and stops it after the
	 * last one.
	 */
	@ClassRule
	public static final ExternalResource SERVER = TestSupport.replacementServer(new File("target"));

	@Before
	public void setUp() {
		TestSupport.setUp();
		// After this setup the tests turn pages, and reach the end dialog, with the volume-down
		// key.
		TestSupport.setVolumeKeys();
	}

	/** The password as a material package hands it over: AES with the key it shares with the app. */
	private static byte[] encrypt(String password) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// Must stay in step with CipherUtil's transformation and key, or the viewer cannot recover
		// the password.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("ralrenex-materia".getBytes("UTF-8"), "AES"));
		return cipher.doFinal(password.getBytes("UTF-8"));
	}

	/** What the material package's OpenBookActivity answers. */
	private static Intent answer(File zip, String password) throws Exception {
		return new Intent().putExtra("PATH", zip.getAbsolutePath()).putExtra("PASSWORD", encrypt(password))
				.putExtra("APP_NAME", "サンプル漫画").putExtra("PACKAGE_NAME", MATERIAL)
				.putExtra("PAGE_DIRECTION", "RIGHT");
	}

	/** Taps the material row and plays the package's part; returns the viewer MainActivity opens. */
	private static ViewerActivity open(Intent answer) {
		TestSupport.installPackage(MATERIAL, "サンプル漫画");
		MainActivity main = launch(new Intent(Intent.ACTION_MAIN));
		// Row 0 is the shop search row, so with no other books the installed package sits at
		// position 1.
		shelf(main).getListView().performItemClick(null, 1, 1);
		IntentForResult openBook = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(1, openBook.requestCode);
		assertEquals("net.ralrenex.material.action.OPEN_BOOK", openBook.intent.getAction());
		assertEquals(MATERIAL + ".OpenBookActivity", openBook.intent.getComponent().getClassName());
		// Feeding the answer back runs MainActivity's result handling, which must start the viewer
		// for a result with request code 3.
		shadowOf(main).receiveResult(openBook.intent, Activity.RESULT_OK, answer);
		IntentForResult viewer = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(3, viewer.requestCode);
		return viewer(viewer.intent);
	}

	private static ViewerActivity atEnd(ViewerActivity viewer) {
		// The fixtures here have two pages. This jump plus one more volume-down press brings up
		// the end-of-book dialog that the callers read.
		jump(viewer, 2);
		key(viewer, KeyEvent.KEYCODE_VOLUME_DOWN);
		return viewer;
	}

	@Test
	public void materialBookOpensItsLockedZip() throws Exception {
		// TestSupport.zip takes the target file, a password or null, and the entries as strings.
		File zip = zip(storage("material.zip"), "s3cret", "01.png=200x300", "02.png=201x300");
		ViewerActivity viewer = open(answer(zip, "s3cret"));
		assertEquals(0, page(viewer));
		// the package asked for right-to-left reading
		key(viewer, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(1, page(viewer));
	}

	@Test
	public void wrongPasswordClosesWithItsToast() throws Exception {
		File zip = zip(storage("material.zip"), "s3cret", "01.png=200x300");
		// "guess" is encrypted correctly, so decryption works and the failure comes from the zip
		// rejecting that password.
		ViewerActivity viewer = open(answer(zip, "guess"));
		assertEquals(viewer.getString(R.string.toast_invalid_password), ShadowToast.getTextOfLatestToast());
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void openBookActionsOpenTheViewerDirectly() throws Exception {
		File zip = zip(storage("material.zip"), "s3cret", "01.png=200x300");
		// Both actions skip the shelf round trip and start the viewer with a plain start, not for
		// a result, as getNextStartedActivity shows.
		for (String action : new String[] { "net.ralrenex.OPEN_BOOK", "net.ralrenex.OPNE_STORE_BOOK" }) {
			MainActivity main = launch(answer(zip, "s3cret").setAction(action));
			Intent viewer = shadowOf(main).getNextStartedActivity();
			assertEquals(ViewerActivity.class.getName(), viewer.getComponent().getClassName());
			assertEquals(0, page(viewer(viewer)));
		}
	}

	@Test
	public void endOfBookOffersShareReviewOtherBooksAndAuthor() throws Exception {
		File zip = zip(storage("material.zip"), "s3cret", "01.png=200x300", "02.png=201x300");
		ViewerActivity viewer = atEnd(open(answer(zip, "s3cret")));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent share = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// Without a settings entry, the shared text includes the app name from the answer.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("サンプル漫画"));

		// The viewer stays on its last page, so one more press reopens the dialog for the next
		// item.
		key(viewer, KeyEvent.KEYCODE_VOLUME_DOWN);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("market://details?id=" + MATERIAL, shadowOf(viewer).getNextStartedActivity().getDataString());

		key(viewer, KeyEvent.KEYCODE_VOLUME_DOWN);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		// the author API is asked off the UI thread
		ViewerActivity asking = viewer;
		assertFalse(asking.isFinishing());
		TestSupport.waitUntil(() -> asking.isFinishing());
		// The market search uses the name the author API returned, with the colon of pub:
		// percent-encoded as %3A.
		assertEquals("market://search?q=pub%3A山田太郎", shadowOf(viewer).getNextStartedActivity().getDataString());
		assertTrue(viewer.isFinishing());

		// other books: back to the main screen's shop page
		viewer = atEnd(open(answer(zip, "s3cret")));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertTrue(viewer.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
		MainActivity main = launch(new Intent(Intent.ACTION_MAIN));
		// A new MainActivity receives the viewer's result intent. Once the looper idles it must
		// show page 0, the shop.
		shadowOf(main).receiveResult(new Intent(main, ViewerActivity.class), Activity.RESULT_OK, shadowOf(viewer).getResultIntent());
		idle();
		assertEquals(0, main.getCurrentPage());
	}

	@Test
	public void endOfBookWithSettingSharesItsMessageAndOpensItsUrl() throws Exception {
		File zip = zip(storage("material.zip"), "s3cret", "01.png=200x300", "02.png=201x300",
				".absetting={\"url\":\"http://www.example.com/next\",\"shareMessage\":\"読み終えた\"}");
		ViewerActivity viewer = atEnd(open(answer(zip, "s3cret")));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// With a shareMessage in .absetting the shared text is that message alone, and item 1
		// opens its url instead of the store page.
		assertEquals("読み終えた", shadowOf(viewer).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		key(viewer, KeyEvent.KEYCODE_VOLUME_DOWN);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent browser = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.example.com/next", browser.getDataString());
	}

	@Test
	public void authorApiKnowsNoAuthorForAnUnknownPackage() {
		assertEquals("山田太郎", ViewerActivity.get_author(MATERIAL));
		assertNull(ViewerActivity.get_author("net.ralrenex.material.unknown"));
	}
}
