/*
 * Exercises BookDao against a real SQLite file through Robolectric. The tests cover a full store,
 * query, update and delete round, replacement on a repeated content id, and the upgrade of a
 * version-1 file. Every count asserted assumes the database starts empty in each test.
 */
package net.ralrenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.ralrenex.db.dao.BookDao;
import net.ralrenex.db.obj.BookObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BookDaoTest {
	private final BookDao dao = new BookDao(RuntimeEnvironment.getApplication());

	private static BookObject book(int contentId, int seriesId, int index, String title, String kana, int ctime, int isReaded) {
		BookObject book = new BookObject();
		book.setContentId(contentId);
		// The partner id is "p" plus the content id, so book 11 carries "p11", which the first
		// test reads back.
		book.setPartnerContentId("p" + contentId);
		book.setSeriesId(seriesId);
		book.setIndex(index);
		book.setTitle(title);
		book.setTitleKana(kana);
		book.setDirection(1);
		book.setCtime(ctime);
		book.setUtime(ctime);
		book.setIsReaded(isReaded);
		return book;
	}

	private static List<Integer> ids(List<BookObject> books) {
		List<Integer> ids = new ArrayList<Integer>();
		for (BookObject book : books) {
			ids.add(book.getContentId());
		}
		return ids;
	}

	@Test
	public void storeBookRecords() {
		// Books go in as 12, 11, 21, so none of the expected orders below is just the insertion
		// order.
		assertTrue(dao.insert(book(12, 1, 2, "海の本 2", "うみのほん", 300, 1)));
		assertTrue(dao.insert(book(11, 1, 1, "海の本 1", "うみのほん", 100, 1)));
		assertTrue(dao.insert(book(21, 2, 1, "山の本", "やまのほん", 200, 0)));

		assertEquals("p11", dao.get(11).getPartnerContentId());
		assertEquals(3, dao.getAll().size());
		// Series 1 comes back by index: 11 (index 1) before 12 (index 2), even though 12 was
		// stored first.
		assertEquals(List.of(11, 12), ids(dao.getsBySeriesId(1)));
		// The expected 21, 12, 11 is descending content id. By ctime alone, 12 (300) would come
		// before 21 (200).
		assertEquals(List.of(21, 12, 11), ids(dao.getLatests()));
		assertEquals(List.of(12), ids(dao.search("2", 1)));
		// The katakana query "ウミ" finds both books whose kana is the hiragana "うみのほん". The same
		// query with 2 as the second argument finds none.
		assertEquals(List.of(11, 12), ids(dao.search("ウミ", 1)));
		assertEquals(List.of(), ids(dao.search("ウミ", 2)));
		assertEquals(3, dao.countAll());
		assertEquals(1, dao.countUnread());

		assertTrue(dao.updateLastPage(12, 7));
		assertEquals(7, dao.get(12).getLastPage());
		assertTrue(dao.updateIsReaded(21, true));
		assertEquals(0, dao.countUnread());
		assertTrue(dao.delete(11));
		assertNull(dao.get(11));
		assertEquals(2, dao.countAll());
	}

	@Test
	public void insertWithAnExistingContentIdReplacesTheBook() {
		dao.insert(book(11, 1, 1, "旧題", "きゅうだい", 100, 0));
		dao.insert(book(11, 1, 1, "新題", "しんだい", 100, 0));
		assertEquals(1, dao.countAll());
		assertEquals("新題", dao.get(11).getTitle());
		assertNull(dao.get(99));
	}

	@Test
	public void versionOneDatabaseGainsTheReadFlag() {
		android.database.sqlite.SQLiteDatabase old = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(
				RuntimeEnvironment.getApplication().getDatabasePath("RalrenexStoreDB"), null);
		// The replace target must match createString exactly; otherwise the file gets the full
		// table and the upgrade path goes untested. The database name must equal
		// DatabaseOpenHelper's DB_NAME. The file is closed so BookDao opens it fresh at version 1.
		old.execSQL(BookDao.createString.replace(", `is_readed` integer not null DEFAULT 1 )", ")"));
		old.setVersion(1);
		old.close();
		assertTrue(dao.insert(book(11, 1, 1, "海の本", "うみのほん", 100, 0)));
		assertEquals(1, dao.countUnread());
	}
}
