/*
 * Shared helpers for the job tests. setUp prepares storage and AsyncTask execution,
 * replacementServer wraps a local server as a JUnit rule, and idle and waitUntil pump the main
 * looper so work from other threads reaches the UI. The other helpers build inputs: PNG bytes, zip
 * books, installed packages and preferences. They also drive screens: launching through the
 * splash, reading the page on screen, pressing keys, jumping pages and listing shelf rows.
 * ShopAndPushTest and ViewerTest call setUp in their @Before before anything is launched.
 */
package net.ralrenex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;
import net.ralrenex.db.Book;
import net.ralrenex.fragment.shelf.play.ShelfPlayFragment;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import replacement.ReplacementServer;

/** Input and waiting shared by the job tests. */
class TestSupport {

	/** Mounted storage, and AsyncTasks run at once with their results posted to the main looper. */
	static void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
	}

	/** The replacement server of the author API and the APK host, for a test class. */
	static ExternalResource replacementServer(final File apkFolder) {
		// One server instance per rule. before creates and starts it, and after stops it.
		return new ExternalResource() {
			private ReplacementServer server;

			@Override
			protected void before() throws IOException {
				// Listens on port 80, is given the author data set, and serves files from the
				// given folder.
				server = new ReplacementServer(80, ReplacementServer.AUTHORS, apkFolder);
				server.start();
			}

			@Override
			protected void after() {
				// ExternalResource calls after even when the tests fail, so the port is released
				// for the next class.
				server.stop();
			}
		};
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for work done on other threads. */
	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// Up to 500 rounds of a 10 ms sleep followed by a looper drain, about five seconds, before
		// giving up.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		// One last check after the loop, so a condition that became true in the final round still
		// passes.
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}

	static File storage(String name) {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		// Creates missing parent folders so callers can write at once. For a plain name the parent
		// is the storage root itself.
		file.getParentFile().mkdirs();
		return file;
	}

	static byte[] png(int width, int height) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// A blank RGB image. Only its size matters, because the tests tell pages apart by width.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", os);
		return os.toByteArray();
	}

	/**
	 * A zip of entries "name=WIDTHxHEIGHT" (a PNG page) or "name=text", locked with AES when a
	 * password is given.
	 */
	static File zip(File file, String password, String... entries) throws IOException {
		file.getParentFile().mkdirs();
		// With a null password the stream is given no password and writes plain entries.
		ZipOutputStream zos = new ZipOutputStream(new java.io.FileOutputStream(file),
				password == null ? null : password.toCharArray());
		for (String entry : entries) {
			// Splits at the first '=', so a text value may contain '='. For example,
			// "p1.png=200x300" gives the name "p1.png" and the value "200x300".
			String name = entry.substring(0, entry.indexOf('='));
			String value = entry.substring(entry.indexOf('=') + 1);
			ZipParameters parameters = new ZipParameters();
			parameters.setFileNameInZip(name);
			if (password != null) {
				parameters.setEncryptFiles(true);
				parameters.setEncryptionMethod(EncryptionMethod.AES);
			}
			zos.putNextEntry(parameters);
			// Only digits, x, digits becomes an image. A value such as "120x" is written as UTF-8
			// text.
			if (value.matches("\\d+x\\d+")) {
				String[] size = value.split("x");
				zos.write(png(Integer.parseInt(size[0]), Integer.parseInt(size[1])));
			} else {
				zos.write(value.getBytes("UTF-8"));
			}
			zos.closeEntry();
		}
		// Closing the stream finishes the archive, and the file is not a readable zip until then.
		zos.close();
		return file;
	}

	/** Installs a package as Robolectric's package manager holds it. */
	static void installPackage(String packageName, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		// Registers the info with the shadow package manager, so a lookup by that package name
		// finds it with the given label.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** Launches the app as Android would: SplashActivity with the intent, then MainActivity. */
	static MainActivity launch(Intent intent) {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
		// MainActivity is opened with the intent the splash started, not the one passed in, so it
		// sees exactly what the splash forwards.
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				shadowOf(splash).getNextStartedActivity()).setup().get();
		idle();
		return main;
	}

	/** Width of the page on screen: 200 + its 0-based index. */
	static int page(ViewerActivity viewer) {
		ViewFlipper flipper = (ViewFlipper) viewer.findViewById(R.id.viewFlipper);
		// Subtracts 200 from the width of the shown bitmap. With the ViewerTest pages, 200 to 203
		// wide, a width of 202 gives 2.
		return ((BitmapDrawable) ((ImageView) flipper.getCurrentView()).getDrawable()).getBitmap().getWidth() - 200;
	}

	static void key(ViewerActivity viewer, int keyCode) {
		// A full press, down then up, is dispatched through the activity, and the looper is then
		// drained so the page change is visible.
		viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		idle();
	}

	static void jump(ViewerActivity viewer, int pageLabel) {
		shadowOf(viewer).clickMenuItem(R.id.menu_item_page_jump);
		// Dialog items count from 0 while the label counts from 1, so jump(viewer, 4) clicks item
		// 3.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(pageLabel - 1);
		idle();
	}

	static void setVolumeKeys() {
		// commit writes synchronously, so the activity built next already reads the setting as
		// true.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("volumeKeyHook", true).commit();
	}

	static ViewerActivity viewer(Intent intent) {
		ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class, intent).setup().get();
		idle();
		return viewer;
	}

	static ShelfPlayFragment shelf(MainActivity main) {
		// Index 1 of the pager is the shelf page.
		return (ShelfPlayFragment) main.getFragment(1);
	}

	static List<String> shelfRows(MainActivity main) {
		ListView list = shelf(main).getListView();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Every adapter row is included, the fixed search row at index 0 as well, and each is
			// reduced to its name.
			rows.add(((Book) list.getAdapter().getItem(i)).name);
		}
		return rows;
	}
}
