/*
 * Drives the reader end to end in the headless host. Each test starts a new phone through
 * Reader.mainMenu or Reader.start, presses keys through Reader and reads BookMenu's static fields
 * and pages by reflection. The helpers build on each other: item walks the main menu, openBook
 * goes through Books to one book, bookMenu and toList use the in-book menu, and loadAnother waits
 * for a book swap. The states checked are 0 splash, 1 reading, 2 in-book menu, 4 cover, 5 main
 * menu, and 6 to 10 for main-menu items 1 to 5. Reader.key returns only after the host has run the
 * key, so most asserts follow it directly; book loading finishes later, so it is awaited with
 * until.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** One test a job, each from a new start of the reader in the host. */
public class JobsTest {
	/**
	 * Titles in list order: index k is book k, so Books row k, selectedIndex k and a bookmark
	 * value of k all name TITLES[k].
	 */
	static final String[] TITLES = { "The Lighthouse Cat", "The Word Collector", "Rain on the Market", "The Last Train" };

	static Object menu(String name) throws Exception {
		// Giving the owner as a class name makes Reader.get read a static field of BookMenu as
		// loaded by the host's class loader.
		return Reader.get("BookMenu", name);
	}

	static int num(Object owner, String name) throws Exception {
		// Going through Number lets short, byte and int fields all compare as int; lineCount, for
		// one, is stored as a Short.
		return ((Number) Reader.get(owner, name)).intValue();
	}

	static int num(String name) throws Exception {
		return num("BookMenu", name);
	}

	/** From the main menu: moves right to item n and selects it. */
	static void item(int n) throws Exception {
		// At most seven Right presses, one per main-menu item, so the loop ends even if n never
		// shows. Right wraps from 6 to 0, so n is reached from any start row.
		for (int i = 0; i < 7 && num(Reader.page(0), "selected") != n; i++) {
			Reader.key(Reader.RIGHT);
		}
		Reader.key(Reader.SELECT);
	}

	/** From the main menu: Books, then book k. */
	static void openBook(int k) throws Exception {
		item(1);
		Reader.keys(Reader.DOWN, k);
		Reader.key(Reader.SELECT);
		// The book loads after the key returns, so this waits for state 1.
		Reader.untilState(1);
	}

	/** In a book: presses a key that loads another book and waits until it shows. */
	static void loadAnother(int code) throws Exception {
		// The old array is kept because the condition compares references: it holds only once a
		// new text array is in place and the reader is back in state 1.
		Object before = menu("textBytes");
		Reader.key(code);
		Reader.until(() -> Reader.state() == 1 && menu("textBytes") != null && menu("textBytes") != before);
	}

	/** In a book: in-book menu item i (0 to the list, 1 bookmark, 2 back). */
	static void bookMenu(int i) throws Exception {
		Reader.key(Reader.SOFT1);
		// The key has already been handled, so the menu must be showing now.
		assertEquals(2, Reader.state());
		Reader.keys(Reader.DOWN, i);
		Reader.key(Reader.SELECT);
	}

	static void toList() throws Exception {
		bookMenu(0);
		// Leaving a book through the list ends on the main menu, state 5.
		Reader.untilState(5);
	}

	static String text(byte[] b) throws Exception {
		// ISO-8859-1 maps each byte to one char, so pack bytes compare with Java strings char for
		// char.
		return new String(b, "ISO-8859-1");
	}

	@Test
	public void startShowsSplashPagesThenTheMainMenu() throws Exception {
		Reader.start(false);
		assertEquals(0, Reader.state());
		Reader.until(() -> num("pageIndex") == 0);
		long shown = System.currentTimeMillis();
		Reader.key('0');
		Reader.until(() -> num("pageIndex") == 1);
		// A key moves on to page 1 within 1400 ms of page 0 first being seen.
		assertTrue("a key skips the page", System.currentTimeMillis() - shown < 1400);
		Reader.untilState(5);
		// The main menu is the seven-item, mode-5 page that MakePacks writes first.
		assertEquals(174, num("progress"));
		assertEquals(7, num(Reader.page(0), "count"));
		assertEquals(5, num(Reader.page(0), "mode"));
	}

	@Test
	public void mainMenuMovesWrapsAndOpensItsPages() throws Exception {
		Reader.mainMenu();
		Object main = Reader.page(0);
		Reader.key(Reader.LEFT);
		// Left from row 0 wraps to the last of the seven rows, and Right wraps back.
		assertEquals(6, num(main, "selected"));
		Reader.key(Reader.RIGHT);
		assertEquals(0, num(main, "selected"));
		for (int n = 1; n <= 5; n++) {
			item(n);
			// Items 1 to 5 open states 6 to 10, and the right soft key returns each one to the
			// main menu.
			assertEquals(5 + n, Reader.state());
			Reader.key(Reader.SOFT2);
			assertEquals(5, Reader.state());
		}
		// The right soft key on the main menu itself shows the cover, and '5' leaves it.
		Reader.key(Reader.SOFT2);
		assertEquals("cover", 4, Reader.state());
		Reader.key('5');
		assertEquals(5, Reader.state());
	}

	@Test
	public void booksListsTheTitlesAndOpensOne() throws Exception {
		Reader.mainMenu();
		item(1);
		assertEquals(6, Reader.state());
		byte[][] items = (byte[][]) Reader.get(Reader.page(1), "items");
		for (int k = 0; k < TITLES.length; k++) {
			assertEquals(TITLES[k], text(items[k]));
		}
		Reader.keys(Reader.DOWN, 2);
		Reader.key(Reader.SELECT);
		Reader.untilState(1);
		assertEquals(2, num("selectedIndex"));
		// Row 2 is "Rain on the Market", whose text opens with this sentence.
		assertTrue(text((byte[]) menu("textBytes")).startsWith("On Saturday the rain"));
		short[] lines = (short[]) menu("lineBreaks");
		assertTrue(num("lineCount") > 10);
		// lineBreaks holds a (start, length) pair per line, so lineCount counts shorts and i steps
		// by two. A negative length marks a word split with the marker, hence abs; 29 glyphs × 6
		// px = 174 is the widest line allowed.
		for (int i = 0; i < num("lineCount"); i += 2) {
			int width = 6 * Math.abs(lines[i + 1]); // the base font is 6 px wide
			assertTrue("line " + i / 2 + " is " + width + " px", width <= 174);
		}
	}

	@Test
	public void readingScrollsAndMovesBetweenBooks() throws Exception {
		Reader.mainMenu();
		openBook(0);
		// One line is 10 px, the tile height of the base font; one page is 220 px.
		int line = 10, page = 220;
		assertTrue(num("scrollMax") > page);
		Reader.key(Reader.DOWN);
		assertEquals(line, num("scrollPos"));
		Reader.key(Reader.UP);
		assertEquals(0, num("scrollPos"));
		Reader.key(Reader.RIGHT);
		assertEquals(page, num("scrollPos"));
		Reader.key(Reader.LEFT);
		assertEquals(0, num("scrollPos"));
		Reader.key(Reader.DOWN);
		// Enough Right presses to pass the end: with scrollMax 500, (500 − 10) / 220 + 1 = 3
		// presses go 230, 450, then stop at 500.
		Reader.keys(Reader.RIGHT, (num("scrollMax") - line) / page + 1);
		assertEquals(num("scrollMax"), num("scrollPos"));
		Reader.key('1');
		assertEquals(0, num("scrollPos"));
		Reader.key('7');
		assertEquals(num("scrollMax"), num("scrollPos"));
		// Down at the very end opens the next book at its top, and Up at the top of book 1 opens
		// book 0.
		loadAnother(Reader.DOWN);
		assertEquals(1, num("selectedIndex"));
		assertEquals(0, num("scrollPos"));
		loadAnother(Reader.UP);
		assertEquals(0, num("selectedIndex"));
		Reader.key(Reader.LEFT);
		// Left at the top of the first book keeps it open.
		assertEquals("no book before the first", 0, num("selectedIndex"));
		assertEquals(1, Reader.state());
		toList();
		openBook(3);
		Reader.key('7');
		Reader.key(Reader.DOWN);
		// Down past the end of the last book loads nothing.
		assertEquals("no book after the last", 3, num("selectedIndex"));
		assertEquals(1, Reader.state());
	}

	@Test
	public void inBookMenuBookmarksOnceReturnsAndGoesToTheList() throws Exception {
		Reader.mainMenu();
		openBook(3);
		bookMenu(1);
		assertEquals(1, Reader.state());
		// Bookmarking the same book twice keeps one entry, and that entry holds the book index.
		bookMenu(1);
		assertEquals(1, num("bookmarkCount"));
		assertEquals(3, ((short[]) menu("bookmarks"))[0]);
		bookMenu(2);
		assertEquals(1, Reader.state());
		Reader.key(Reader.SOFT1);
		// The right soft key closes the in-book menu and goes back to reading.
		Reader.key(Reader.SOFT2);
		assertEquals(1, Reader.state());
		toList();
		// Six pages, one per page in menu.pak; the recent list, page 2, now starts with the
		// bookmarked book.
		assertEquals(6, ((Object[]) menu("pages")).length);
		assertEquals(TITLES[3], text(((byte[][]) Reader.get(Reader.page(2), "items"))[0]));
	}

	@Test
	public void recentListsTheBookmarksAndOpensOne() throws Exception {
		Reader.mainMenu();
		item(2);
		assertEquals(7, Reader.state());
		Reader.key(Reader.SELECT);
		assertEquals("an empty list", 7, Reader.state());
		Reader.key(Reader.SOFT2);
		openBook(2);
		bookMenu(1);
		toList();
		// Book 0 is opened without a bookmark, so the recent list's first row is still book 2.
		openBook(0);
		toList();
		item(2);
		Reader.key(Reader.SELECT);
		Reader.untilState(1);
		assertEquals(2, num("selectedIndex"));
	}

	@Test
	public void settingsToggleRandomAndPickTheFont() throws Exception {
		Reader.mainMenu();
		item(3);
		// The array is read once, and the later asserts see changes, so the settings page updates
		// this same array. Row 0 is random book, then come the three fonts.
		boolean[] checked = (boolean[]) Reader.get(Reader.page(3), "checked");
		assertArrayEquals(new boolean[] { false, true, false, false }, checked);
		Reader.key(Reader.SELECT);
		assertEquals(true, menu("randomBook"));
		Reader.key(Reader.SELECT);
		assertEquals(false, menu("randomBook"));
		Reader.keys(Reader.DOWN, 3);
		Reader.key(Reader.SELECT);
		// The font rows act as one choice: checking Large clears Small, then Medium clears Large,
		// and Medium sets bookFontId 1.
		assertArrayEquals(new boolean[] { false, false, false, true }, checked);
		Reader.key(Reader.UP);
		Reader.key(Reader.SELECT);
		assertArrayEquals(new boolean[] { false, false, true, false }, checked);
		assertEquals(1, num("bookFontId"));
		Reader.keys(Reader.UP, 2);
		Reader.key(Reader.SELECT);
		assertEquals(true, menu("randomBook"));
		Reader.key(Reader.SOFT2);
		item(0);
		Reader.untilState(1);
		// Font 1's tiles are 12 px high, since MakePacks makes font f 10 + 2f px high.
		assertEquals(12, num(((Object[]) Reader.get(menu("bookFont"), "glyphs"))[0], "tileHeight"));
		Reader.key('7');
		loadAnother(Reader.DOWN);
		// With random on, any book may follow the end, so only the range is checked.
		assertTrue(num("selectedIndex") < TITLES.length);
	}

	@Test
	public void textPagesOpenAndReturn() throws Exception {
		Reader.mainMenu();
		item(4);
		assertEquals(9, Reader.state());
		assertTrue(num(Reader.page(4), "count") > 2);
		Reader.key(Reader.SELECT);
		assertEquals(5, Reader.state());
		item(5);
		assertEquals(10, Reader.state());
		Reader.key(Reader.SOFT2);
		assertEquals(5, Reader.state());
	}

	@Test
	public void exitSavesTheSettingsAndANewStartRestoresThem() throws Exception {
		Reader.mainMenu();
		assertEquals(false, menu("randomBook"));
		assertEquals(0, num("bookFontId") + num("selectedIndex") + num("scrollPos") + num("bookmarkCount"));
		item(3);
		Reader.key(Reader.SELECT);
		// From row 0, Up wraps to row 3, Large font, so bookFontId becomes 2.
		Reader.key(Reader.UP);
		Reader.key(Reader.SELECT);
		Reader.key(Reader.SOFT2);
		openBook(2);
		bookMenu(1);
		toList();
		openBook(1);
		bookMenu(1);
		// Two Down presses in the large font scroll 2 × 14 = 28 px, the value restored below.
		Reader.keys(Reader.DOWN, 2);
		toList();
		Reader.key(Reader.LEFT);
		// Left has wrapped to row 6, Exit. press sends Select without waiting on the host, and the
		// next line waits for Game.game to clear.
		Reader.press(Reader.SELECT);
		Reader.until(() -> Reader.get("Game", "game") == null);
		// start(true) restarts on the same host, which keeps its record store.
		Reader.start(true);
		Reader.untilState(5);
		assertEquals(true, menu("randomBook"));
		assertEquals(2, num("bookFontId"));
		// The last book opened and its scroll come back, and the bookmarks return in the order
		// they were added, 2 then 1.
		assertEquals(1, num("selectedIndex"));
		assertEquals(28, num("scrollPos"));
		assertEquals(2, num("bookmarkCount"));
		assertEquals(2, ((short[]) menu("bookmarks"))[0]);
		assertEquals(1, ((short[]) menu("bookmarks"))[1]);
		assertArrayEquals(new boolean[] { true, false, false, true }, (boolean[]) Reader.get(Reader.page(3), "checked"));
	}
}
