/*
 * Opens a four-page zip book the way the shelf does and checks the reading behaviour. This covers
 * page order, turning by button, swipe, volume key and jump, zoom, stopping at the last page,
 * saved progress, settings applied on return, setting a wallpaper, downsampling a large page, and
 * closing on a missing or corrupt file. setUp rewrites the zip on external storage before each
 * test. openFromShelf adds it to the database once, launches the main screen and clicks its shelf
 * row to capture the viewer intent. TestSupport.page then names the shown page by its bitmap
 * width.
 */
package net.ralrenex;

import static net.ralrenex.TestSupport.idle;
import static net.ralrenex.TestSupport.jump;
import static net.ralrenex.TestSupport.key;
import static net.ralrenex.TestSupport.page;
import static net.ralrenex.TestSupport.setVolumeKeys;
import static net.ralrenex.TestSupport.launch;
import static net.ralrenex.TestSupport.shelf;
import static net.ralrenex.TestSupport.viewer;
import static net.ralrenex.TestSupport.storage;
import static net.ralrenex.TestSupport.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewFlipper;

import java.io.File;
import java.util.LinkedList;

import net.ralrenex.db.Book;
import net.ralrenex.db.Database;
import net.ralrenex.ui.ScalableImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
	/** Pages in the order ZipResouceManager sorts them (shorter names first), told apart by width. */
	private static final String[] PAGES = { "p10.png=203x300", "p2.png=201x300", "p1.png=200x300", "p3.png=202x300" };

	private File book;

	@Before
	public void setUp() throws Exception {
		TestSupport.setUp();
		book = zip(storage("book.zip"), null, PAGES);
	}

	/** The viewer as the shelf starts it for a zip row. */
	private Intent openFromShelf() {
		Database db = new Database(RuntimeEnvironment.getApplication());
		// The database outlives a single openFromShelf call, and this check keeps a second call in
		// the same test from adding the book again.
		if (!db.hasRecord(book.getAbsolutePath())) {
			db.addBook(new Book(1, "book.zip", book.getAbsolutePath(), 1, 1, 0));
		}
		db.close();
		MainActivity main = launch(new Intent(Intent.ACTION_MAIN));
		// Position 1 is used because row 0 is the fixed search entry. The click starts the viewer,
		// and its intent is returned rather than launched.
		shelf(main).getListView().performItemClick(null, 1, 1);
		return shadowOf(main).getNextStartedActivity();
	}

	/** A touch on the page on screen: a tap, or a swipe of dx pixels. */
	private static void touch(ViewerActivity viewer, float dx) {
		// Every event is aimed at (150, 100) on the current page view, and a swipe moves only
		// sideways.
		View view = ((ViewFlipper) viewer.findViewById(R.id.viewFlipper)).getCurrentView();
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 150, 100, 0));
		if (dx != 0) {
			// Two move events at the shifted x, then an up 60 ms after the down, make one short
			// horizontal drag.
			view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 150 + dx, 100, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_MOVE, 150 + dx, 100, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, 150 + dx, 100, 0));
		idle();
	}

	@Test
	public void readsZipPagesInOrderAndRemembersThePage() {
		// Volume keys turn pages only when the volumeKeyHook preference is on.
		setVolumeKeys();
		ViewerActivity viewer = viewer(openFromShelf());
		assertEquals(0, page(viewer));

		// a tap shows the controls; the left button turns forward in the default direction
		View left = viewer.findViewById(R.id.btnMoveLeftPage);
		assertEquals(View.GONE, left.getVisibility());
		touch(viewer, 0);
		assertEquals(View.VISIBLE, left.getVisibility());
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.zoomControls).getVisibility());
		left.performClick();
		idle();
		assertEquals(1, page(viewer));

		// Volume down turns forward and volume up turns back.
		key(viewer, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(2, page(viewer));
		key(viewer, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(1, page(viewer));

		ScalableImageView current = (ScalableImageView) ((ViewFlipper) viewer.findViewById(R.id.viewFlipper)).getCurrentView();
		float scale = current.getScale();
		viewer.findViewById(R.id.zoomIn).performClick();
		assertTrue(current.getScale() > scale);

		// Label 4 is the last page, index 3.
		jump(viewer, 4);
		assertEquals(3, page(viewer));
		// past the last page a zip book stays there, with no end-of-book menu
		AlertDialog jumpDialog = ShadowAlertDialog.getLatestAlertDialog();
		key(viewer, KeyEvent.KEYCODE_VOLUME_DOWN);
		// The same dialog staying the latest shows that the extra turn opened no new dialog.
		assertSame(jumpDialog, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(3, page(viewer));
		assertFalse(viewer.isFinishing());

		Database db = new Database(RuntimeEnvironment.getApplication());
		LinkedList<Book> books = db.getAllBooks();
		db.close();
		// Reading updated the stored record: isReaded is 1 and lastOpenDate has moved past 1.
		assertEquals(1, books.get(0).isReaded);
		assertTrue(books.get(0).lastOpenDate > 1);

		// reopened, the book shows the last page read
		assertEquals(3, page(viewer(openFromShelf())));
	}

	@Test
	public void turnsRotateTheViewsBothWaysAndStopAtBothEnds() {
		setVolumeKeys();
		ViewerActivity viewer = viewer(openFromShelf());
		// A 150 px swipe to the left on the first page only shows the toast_other_way message, and
		// page 0 stays shown.
		touch(viewer, -150);
		assertEquals(viewer.getString(R.string.toast_other_way), ShadowToast.getTextOfLatestToast());
		assertEquals(0, page(viewer));
		// Three turns forward reach the last page, and three back return to the first, each step
		// checked.
		for (int i = 1; i <= 3; i++) {
			key(viewer, KeyEvent.KEYCODE_VOLUME_DOWN);
			assertEquals(i, page(viewer));
		}
		for (int i = 2; i >= 0; i--) {
			key(viewer, KeyEvent.KEYCODE_VOLUME_UP);
			assertEquals(i, page(viewer));
		}
	}

	@Test
	public void jumpKeepsTheReadingDirectionForTheNextTurn() {
		setVolumeKeys();
		Intent intent = openFromShelf();
		// The extra sets the direction for this opening. After the jump to label 3, volume down
		// must still reach index 3, and two volume ups reach index 1.
		intent.putExtra("PAGE_DIRECTION", "RIGHT");
		ViewerActivity viewer = viewer(intent);
		jump(viewer, 3);
		assertEquals(2, page(viewer));
		key(viewer, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(3, page(viewer));
		key(viewer, KeyEvent.KEYCODE_VOLUME_UP);
		key(viewer, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(1, page(viewer));
	}

	@Test
	public void settingsFromMainAndViewerMenusApplyOnReturn() {
		MainActivity main = launch(new Intent(Intent.ACTION_MAIN));
		shadowOf(main).clickMenuItem(R.id.main_setting);
		// From the main menu the settings screen is a plain start.
		assertEquals(SettingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		ViewerActivity viewer = viewer(openFromShelf());
		shadowOf(viewer).clickMenuItem(R.id.menu_item_preference);
		// From the viewer, settings are started for a result, and returning the result is what
		// makes the viewer apply the changes.
		Intent settingsIntent = shadowOf(viewer).getNextStartedActivityForResult().intent;
		assertEquals(SettingActivity.class.getName(), settingsIntent.getComponent().getClassName());
		ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class, settingsIntent).setup();
		// Clicking toggles volumeKeyHook, which the volume-down check at the end needs switched
		// on.
		settings.get().getPreferenceScreen().findPreference("volumeKeyHook").performClick(settings.get().getPreferenceScreen());
		((android.preference.ListPreference) settings.get().getPreferenceScreen().findPreference("pageDirection")).setValue("RIGHT");
		// The settings activity is taken through pause, stop and destroy before the result reaches
		// the viewer.
		settings.pause().stop().destroy();
		// A result with code 0 and no data is enough. Afterwards volume down moves from 0 to 1.
		shadowOf(viewer).receiveResult(settingsIntent, 0, null);

		key(viewer, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(1, page(viewer));
	}

	/**
	 * The device's wallpaper service. Robolectric's own shadow of WallpaperManager can't load on
	 * SDK 35 (it names a class of SDK 36), so this one takes its place.
	 */
	@Implements(WallpaperManager.class)
	public static class WallpaperService {
		/**
		 * Static, so the test can read the last bitmap handed to the shadow.
		 */
		static Bitmap wallpaper;

		@Implementation
		protected int setBitmap(Bitmap fullImage, Rect visibleCropHint, boolean allowBackup, int which) {
			wallpaper = fullImage;
			return 1;
		}
	}

	@Test
	@Config(shadows = WallpaperService.class)
	public void setsTheCurrentPageAsWallpaper() {
		ViewerActivity viewer = viewer(openFromShelf());
		shadowOf(viewer).clickMenuItem(R.id.menu_item_set_wallpaper);
		idle();
		// The first page is 200 px wide, so the wallpaper received the page bitmap at its full
		// width.
		assertEquals(200, WallpaperService.wallpaper.getWidth());
		assertEquals(viewer.getString(R.string.dialog_set_wallpeper_done),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void aLargePageIsSampledDownToItsByteBudget() throws Exception {
		// 2000x1600 at 2 bytes a pixel is four times the 1600000 bytes a page may take: half each way
		zip(book, null, "p1.png=2000x1600");
		// Adding 200 back gives the raw width: 2000 halved is 1000.
		assertEquals(1000, page(viewer(openFromShelf())) + 200);
	}

	@Test
	public void noAuthorWhenTheAuthorApiDoesNotAnswer() {
		// no replacement server runs for this class
		assertNull(ViewerActivity.get_author("net.ralrenex.material.sample"));
	}

	@Test
	public void missingOrBrokenZipClosesWithItsToast() throws Exception {
		Intent intent = openFromShelf();
		// The intent was captured while the file existed, so deleting it now makes the viewer meet
		// a missing file.
		book.delete();
		ViewerActivity viewer = viewer(intent);
		assertEquals(viewer.getString(R.string.toast_not_found_file), ShadowToast.getTextOfLatestToast());
		assertTrue(viewer.isFinishing());

		// The same path now holds bytes that are not a zip. The viewer shows the redownload toast,
		// finishes, and deletes the file.
		java.nio.file.Files.write(book.toPath(), "not a zip".getBytes());
		viewer = viewer(intent);
		assertEquals(viewer.getString(R.string.toast_io_error_redownload), ShadowToast.getTextOfLatestToast());
		assertTrue(viewer.isFinishing());
		assertFalse(book.exists());
	}
}
