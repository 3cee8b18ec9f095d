/*
 * Drives the shelf page of MainActivity, ExplorerActivity and RemoveBookReceiver, with book
 * records kept in Database and real files under TestSupport.storage. The shelf starts with the
 * shop search row, then lists recorded books most recent first, with installed material packages
 * after them until they are recorded. Picking a zip in the explorer returns its path to
 * MainActivity, which records it, writes a cover and opens the viewer. Long presses offer to
 * remove a record, a file or a package.
 */
package net.ralrenex;

import static net.ralrenex.TestSupport.idle;
import static net.ralrenex.TestSupport.launch;
import static net.ralrenex.TestSupport.shelf;
import static net.ralrenex.TestSupport.shelfRows;
import static net.ralrenex.TestSupport.storage;
import static net.ralrenex.TestSupport.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import net.ralrenex.db.Book;
import net.ralrenex.db.Database;
import net.ralrenex.receiver.RemoveBookReceiver;
import net.ralrenex.util.Hash;
import net.ralrenex.util.Path;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ShelfTest {
	private static final String MATERIAL = "net.ralrenex.material.sample";

	@Before
	public void setUp() {
		TestSupport.setUp();
	}

	private static void addBook(String path, long lastOpenDate) {
		Database db = new Database(RuntimeEnvironment.getApplication());
		// The date is passed as both time arguments. A larger value lists earlier, as 2000 before
		// 1000 in the first test.
		db.addBook(new Book(1, new File(path).getName(), path, lastOpenDate, lastOpenDate, 0));
		db.close();
	}

	private static boolean hasRecord(String path) {
		Database db = new Database(RuntimeEnvironment.getApplication());
		boolean result = db.hasRecord(path);
		db.close();
		return result;
	}

	/** Holds a finger on the row past the long-press timeout, then lifts it. */
	private static void longPress(MainActivity main, int position) {
		ListView list = shelf(main).getListView();
		// getChildAt counts only visible rows, so the list position is shifted by the first
		// visible position.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Idling past the long-press timeout, with 200 ms to spare, lets the list's pending
		// long-press check fire while the finger is still down.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
		// Lifting with the same down time ends the single gesture. The callers check that it
		// started no activity.
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	private static List<String> explorerRows(ExplorerActivity explorer) {
		ListView list = explorer.getListView();
		String[] rows = new String[list.getAdapter().getCount()];
		for (int i = 0; i < rows.length; i++) {
			// The adapter's items are File objects, so rows are compared by the last segment of
			// the name.
			rows[i] = ((File) list.getAdapter().getItem(i)).getName();
		}
		return Arrays.asList(rows);
	}

	private static void pick(ExplorerActivity explorer, String name) {
		// The name must be listed. Otherwise indexOf gives -1 and the click goes to position -1.
		int position = explorerRows(explorer).indexOf(name);
		explorer.getListView().performItemClick(null, position, position);
	}

	@Test
	public void shelfListsBooksLatestFirstAndMaterialPackagesOnce() throws Exception {
		addBook("/sdcard/old.zip", 1000);
		addBook("/sdcard/new.zip", 2000);
		TestSupport.installPackage(MATERIAL, "サンプル漫画");
		MainActivity main = launch(new Intent(Intent.ACTION_MAIN));
		// new.zip (2000) comes before old.zip (1000), and the unrecorded package comes last.
		assertEquals(Arrays.asList("ショップで漫画を探す", "new.zip", "old.zip", "サンプル漫画"), shelfRows(main));

		// the material book was recorded: a reload lists it once, as the most recently added
		shelf(main).onStart();
		idle();
		assertEquals(Arrays.asList("ショップで漫画を探す", "サンプル漫画", "new.zip", "old.zip"), shelfRows(main));

		((EditText) main.findViewById(R.id.search_text_view)).setText("new");
		// Filtering happens after setText returns, so the test polls until only the search row and
		// one match remain.
		TestSupport.waitUntil(() -> shelfRows(main).size() == 2);
		assertEquals(Arrays.asList("ショップで漫画を探す", "new.zip"), shelfRows(main));

		// the search row opens the shop page
		shelf(main).getListView().performItemClick(null, 0, 0);
		// Row 0 is not a book: clicking it selects page 0, the shop web view.
		assertEquals(0, main.getCurrentPage());
	}

	@Test
	public void explorerPicksZipThatShelfRecordsWithCoverAndOpens() throws Exception {
		File dir = storage("comics");
		dir.mkdirs();
		// a.zip and B.zip are real archives; sub and notes.txt check which entries the explorer
		// shows.
		File zip = zip(new File(dir, "a.zip"), null, "01.png=40x60", "02.png=40x60");
		zip(new File(dir, "B.zip"), null, "01.png=40x60");
		new File(dir, "sub").mkdir();
		new File(dir, "notes.txt").createNewFile();
		MainActivity main = launch(new Intent(Intent.ACTION_MAIN));

		shadowOf(main).clickMenuItem(R.id.main_explorer);
		org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		// The explorer is started for a result with request code 2, and its intent is reused below
		// to deliver results.
		assertEquals(2, started.requestCode);
		Intent explorerIntent = started.intent;
		ExplorerActivity explorer = Robolectric.buildActivity(ExplorerActivity.class, explorerIntent).setup().get();
		pick(explorer, "comics");
		// notes.txt is hidden, and ".." leads. a.zip comes before B.zip even though 'B' sorts
		// before 'a' by character code, so the order ignores case.
		assertEquals(Arrays.asList("..", "a.zip", "B.zip", "sub"), explorerRows(explorer));
		LinearLayout crumbs = (LinearLayout) explorer.findViewById(R.id.pathViewer);
		// The last breadcrumb in pathViewer names the current folder.
		assertEquals("comics", ((TextView) crumbs.getChildAt(crumbs.getChildCount() - 1)).getText().toString());
		pick(explorer, "a.zip");
		assertTrue(explorer.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(explorer).getResultCode());
		Intent result = shadowOf(explorer).getResultIntent();
		assertEquals(zip.getAbsolutePath(), result.getStringExtra("PATH"));

		shadowOf(main).receiveResult(explorerIntent, Activity.RESULT_OK, result);
		idle();
		assertTrue(hasRecord(zip.getAbsolutePath()));
		// The cover lands in ZIP_COVER_DIR, named by the MD5 of the absolute path plus .jpg.
		assertTrue(new File(Path.ZIP_COVER_DIR, Hash.md5(zip.getAbsolutePath()) + ".jpg").exists());
		// The new record sorts first among the books, right after the search row.
		assertEquals("a.zip", shelfRows(main).get(1));
		Intent viewer = shadowOf(main).getNextStartedActivity();
		assertEquals(ViewerActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(1, viewer.getIntExtra("TYPE", 0));
		assertEquals(zip.getAbsolutePath(), viewer.getStringExtra("PATH"));

		// picked again right after the shelf reloads, the zip is not recorded twice and opens
		shelf(main).onStart();
		shadowOf(main).receiveResult(explorerIntent, Activity.RESULT_OK, result);
		// The viewer starts before the looper idles, so opening does not wait for recording.
		assertEquals(zip.getAbsolutePath(), shadowOf(main).getNextStartedActivity().getStringExtra("PATH"));
		idle();
		Database db = new Database(RuntimeEnvironment.getApplication());
		// Both counts stay at 1, so the second pick neither added a second record nor marked the
		// book read.
		assertEquals(1, db.countUnread());
		assertEquals(1, db.countAll());
		db.close();

		// the explorer reopens in the last directory
		ExplorerActivity again = Robolectric.buildActivity(ExplorerActivity.class).setup().get();
		// Built without an intent, the explorer opens in comics, the folder where the first
		// explorer ended.
		assertEquals(Arrays.asList("..", "a.zip", "B.zip", "sub"), explorerRows(again));
	}

	@Test
	public void zipSentByAnotherAppIsAdded() throws Exception {
		File zip = zip(storage("Download/sent.zip"), null, "01.png=40x60");
		// MainActivity is launched directly with the file URI, and the record exists before any
		// idle.
		MainActivity main = launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(zip)));
		assertTrue(hasRecord(zip.getAbsolutePath()));
		assertTrue(shelfRows(main).contains("sent.zip"));
	}

	@Test
	public void longPressRemovesRecordOrFileAndUninstallsMaterial() throws Exception {
		File keep = zip(storage("keep.zip"), null, "01.png=40x60");
		File gone = zip(storage("gone.zip"), null, "01.png=40x60");
		addBook(keep.getAbsolutePath(), 2000);
		addBook(gone.getAbsolutePath(), 1000);
		TestSupport.installPackage(MATERIAL, "サンプル漫画");
		MainActivity main = launch(new Intent(Intent.ACTION_MAIN));
		// keep.zip (2000) lists before gone.zip (1000). The package is not recorded yet, so it
		// comes last.
		assertEquals(Arrays.asList("ショップで漫画を探す", "keep.zip", "gone.zip", "サンプル漫画"), shelfRows(main));

		// remove: the record goes, the file stays; the long press opens no book
		longPress(main, 1);
		assertNull(shadowOf(main).getNextStartedActivity());
		// Item 1 of the long-press menu opens a confirmation whose positive button drops only the
		// record.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(hasRecord(keep.getAbsolutePath()));
		assertTrue(keep.exists());
		// The package was recorded on the first load, so after the reload it sorts ahead of
		// gone.zip.
		assertEquals(Arrays.asList("ショップで漫画を探す", "サンプル漫画", "gone.zip"), shelfRows(main));

		// file delete: both go
		longPress(main, 2);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// The neutral button of the same confirmation deletes the file as well as the record.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertFalse(hasRecord(gone.getAbsolutePath()));
		assertFalse(gone.exists());

		// a material book asks the system to uninstall its package
		longPress(main, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// For a package row, item 1 starts the system uninstall straight away, with no
		// confirmation.
		Intent delete = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:" + MATERIAL, delete.getDataString());
	}

	@Test
	public void missingZipOffersToDropItsRecord() throws Exception {
		addBook(storage("lost.zip").getAbsolutePath(), 1000);
		MainActivity main = launch(new Intent(Intent.ACTION_MAIN));
		ListView list = shelf(main).getListView();
		// Clicking the record of a missing file shows the not-found dialog instead of opening a
		// viewer.
		list.performItemClick(null, 1, 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.dialog_message_not_found_file), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(hasRecord(storage("lost.zip").getAbsolutePath()));
		assertEquals(Arrays.asList("ショップで漫画を探す"), shelfRows(main));
	}

	@Test
	public void uninstalledMaterialLosesItsDownloadAndRecord() throws Exception {
		// The download sits at DOWNLOAD_DIR/<package>.zip, and the record's path is the bare
		// package name.
		File download = zip(new File(Path.DOWNLOAD_DIR, MATERIAL + ".zip"), null, "01.png=40x60");
		Database db = new Database(RuntimeEnvironment.getApplication());
		db.addBook(new Book(0, "サンプル漫画", MATERIAL, 1, 1, 0));
		db.close();
		// Robolectric keeps only the actions of a manifest receiver's filter, so the test hands the
		// system's intent, with its package: data, to the receiver registered for the action
		List<android.content.BroadcastReceiver> receivers = shadowOf(RuntimeEnvironment.getApplication())
				.getReceiversForIntent(new Intent(Intent.ACTION_PACKAGE_REMOVED));
		assertEquals(RemoveBookReceiver.class, receivers.get(0).getClass());
		receivers.get(0).onReceive(RuntimeEnvironment.getApplication(),
				new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + MATERIAL)));
		// The receiver removes both the downloaded zip and the record for the package named in the
		// intent's data.
		assertFalse(download.exists());
		assertFalse(hasRecord(MATERIAL));
	}

	@Test
	public void explorerListsOnlyDirectoriesAndZipsAndBackClimbsToRoot() throws Exception {
		File dir = storage("shelf/inner");
		dir.mkdirs();
		new File(dir.getParentFile(), "x.txt").createNewFile();
		ExplorerActivity explorer = Robolectric.buildActivity(ExplorerActivity.class).setup().get();
		// inner's parent also holds x.txt, which must not appear in the list.
		explorer.performMoveDirectory(dir.getAbsolutePath());
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		// Back climbs one level, to shelf, whose rows are only ".." and inner.
		explorer.onKeyUp(KeyEvent.KEYCODE_BACK, back);
		assertEquals(Arrays.asList("..", "inner"), explorerRows(explorer));
		pick(explorer, "..");
		assertTrue(explorerRows(explorer).contains("shelf"));

		// At the root there is no parent row, and back there cancels the explorer.
		explorer.performMoveDirectory("/");
		assertFalse(explorerRows(explorer).contains(".."));
		explorer.onKeyUp(KeyEvent.KEYCODE_BACK, back);
		assertTrue(explorer.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(explorer).getResultCode());

		ExplorerActivity home = Robolectric.buildActivity(ExplorerActivity.class).setup().get();
		// The action-bar home item also closes the explorer.
		shadowOf(home).clickMenuItem(android.R.id.home);
		assertTrue(home.isFinishing());
	}
}
