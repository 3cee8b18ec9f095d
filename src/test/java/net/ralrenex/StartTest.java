/*
 * Checks the cold start: SplashActivity forwards to MainActivity and finishes, and the pager opens
 * on the shelf page 1 with the shop page 0 beside it. The home item returns to the shelf, and Back
 * finishes only after the confirm dialog's positive button is pressed. The test ends by printing
 * the tab titles, marking the current one, and the shelf rows to standard output.
 */
package net.ralrenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.ListView;

import net.ralrenex.fragment.shelf.play.ShelfPlayFragment;
import net.ralrenex.fragment.webview.WebviewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherOpensMainOnShelfWithShopBeside() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
				new Intent(Intent.ACTION_MAIN)).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// Main-looper work posted during setup must run before the pager and the shelf list are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		assertEquals(1, pager.getCurrentItem());
		assertEquals("本棚", pager.getAdapter().getPageTitle(1));
		ShelfPlayFragment shelf = (ShelfPlayFragment) main.getFragment(1);
		ListView list = shelf.getListView();
		assertEquals(main.getString(R.string.local_booklist_search_market),
				((net.ralrenex.db.Book) list.getAdapter().getItem(0)).name);
		WebviewFragment shop = (WebviewFragment) main.getFragment(0);
		assertEquals("http://shop.example/", shop.getUrl());

		// home returns to the shelf; Back asks before finishing
		main.setCurrentPage(0, false);
		// The test moves to the shop page first, so the pager check below shows that home really
		// brought it back to index 1.
		shadowOf(main).clickMenuItem(android.R.id.home);
		assertEquals(1, pager.getCurrentItem());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.dialog_message_finish), shadowOf(dialog).getMessage().toString());
		// Pressing the positive button starts the finish. The looper is drained so its posted work
		// completes before isFinishing is checked.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());

		// what the main screen shows, for the README's start command
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			System.out.println("tab " + i + ": " + pager.getAdapter().getPageTitle(i)
					+ (i == pager.getCurrentItem() ? " (current)" : ""));
		}
		// Rows are read through the adapter as Book objects, and only their names are printed.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			System.out.println("shelf row " + i + ": " + ((net.ralrenex.db.Book) list.getAdapter().getItem(i)).name);
		}
	}
}
