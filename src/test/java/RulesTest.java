/*
 * Checks the rules under the jobs one at a time. findBreak and the loader's layout steps run by
 * reflection inside the reader started once for the class, so they use its loaded packs and base
 * font. appendShort and ListMenu are used directly, with key codes fed by hand, and Game's pack
 * and stream readers go through Reader.call. layout overwrites BookMenu's text, font and loader
 * fields each time it runs.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.InvocationTargetException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that the jobs rest on. Line breaking runs in the started reader, with the break byte,
 * marker and character classes of its packs and its 6 px base font, so 29 glyphs fill a line.
 */
public class RulesTest {
	@BeforeClass
	public static void reader() throws Exception {
		Reader.mainMenu();
	}

	static byte[] bytes(String s) throws Exception {
		// '|' becomes byte 255, the byte MakePacks puts between paragraphs.
		return s.replace('|', (char) 255).getBytes("ISO-8859-1");
	}

	static int findBreak(String text, int pos, int lastBreak, int end) throws Exception {
		// The text starts at offset 0, and the line breaks at pos plus the result.
		return (Integer) Reader.call("BookMenu", "findBreak", bytes(text), 0, pos, lastBreak, end);
	}

	/** Lays out a book text ('|' between paragraphs) as the loader does; returns (start, length) per line. */
	static short[] layout(String text) throws Exception {
		Reader.set("BookMenu", "textBytes", bytes(text));
		Reader.set("BookMenu", "bookFont", Reader.get("BookMenu", "baseFont"));
		Reader.set("BookMenu", "loading", false);
		// The fields runLoader reads are set first, then steps from 103 run, one call at a time,
		// until the step reaches 105.
		Reader.set("BookMenu", "loadStep", 103);
		while ((Integer) Reader.get("BookMenu", "loadStep") < 105) {
			Reader.call("BookMenu", "runLoader", (Object) null);
		}
		// lineCount counts shorts, two per line.
		short[] lines = new short[(Short) Reader.get("BookMenu", "lineCount")];
		System.arraycopy(Reader.get("BookMenu", "lineBreaks"), 0, lines, 0, lines.length);
		return lines;
	}

	@Test
	public void findBreakEndsLinesAtSpacesSyllablesOrTheLastBreak() throws Exception {
		// Traced: "ab cdef" gives 3 − 1 = 2, the space; "xx banana" gives 8 − 1 = 7, bana|na; at
		// the text's end "xx boat" falls back 6 − 4 = 2; "bcdfghjklm" with no space gives 9 − 5 =
		// 4.
		assertEquals("right after the last break", -1, findBreak("ab cdef", 3, 2, 7));
		assertEquals("on a space", 0, findBreak("abcd efgh", 4, 0, 9));
		assertEquals("consonant-vowel before consonant-vowel: bana-na", -1, findBreak("xx banana", 8, 2, 9));
		assertEquals("two vowels: bo-at", -1, findBreak("xx boat", 6, 2, 7));
		assertEquals("no class rule at the end of the text", -4, findBreak("xx boat", 6, 2, 6));
		assertEquals("after a hyphen: well-known", -1, findBreak("ab well-known", 9, 2, 13));
		assertEquals("no rule: back to the last break", -7, findBreak("ab strngth", 9, 2, 10));
		assertEquals("no rule and no break: four past the start", -5, findBreak("bcdfghjklm", 9, 0, 10));
	}

	@Test
	public void layoutMarksMidWordSplitsButNotHyphensAndKeepsTheLastParagraph() throws Exception {
		// The 29-glyph line ends mid-word at 27, banana|banana, and the length is stored as −27 so
		// the marker is drawn.
		assertArrayEquals(new short[] { 0, -27, 27, 6 }, layout("xxxxxxxxxxxxxxxxxxxx bananabanana"));
		// The line ends after the hyphen at 25 with a positive length, so no marker is drawn.
		assertArrayEquals(new short[] { 0, 26, 26, 5 }, layout("xxxxxxxxxxxxxxxxxxxx well-known"));
		assertArrayEquals(new short[] { 0, 29, 30, 3 }, layout("xxxxxxxxxxxxxxxxxxxx xxxxxxxx xxx"));
		// Byte 255 at 2 ends a line and is skipped, and the last paragraph, with no byte after it,
		// still gets its line (3, 1).
		assertArrayEquals(new short[] { 0, 2, 3, 1 }, layout("ab|c"));
	}

	@Test
	public void appendShortGrowsWhenFull() {
		short[] a = BookMenu.appendShort(new short[0], 0, (short) 7);
		assertArrayEquals(new short[] { 7 }, a);
		// The same array comes back while count is below its length; when full, a larger copy
		// returns, 0 → 1, 20 → 41, 300 → 450, with old entries kept.
		assertSame(a, BookMenu.appendShort(a, 0, (short) 8));
		assertEquals(41, BookMenu.appendShort(new short[20], 20, (short) 1).length);
		short[] b = new short[300];
		b[299] = 5;
		b = BookMenu.appendShort(b, 300, (short) 6);
		assertEquals(450, b.length);
		assertEquals(5, b[299]);
		assertEquals(6, b[300]);
	}

	/**
	 * A Canvas only to be a Displayable; it records the type of the last command it got.
	 */
	static class Listener extends Canvas implements CommandListener {
		int commandType;

		protected void paint(Graphics g) {}

		public void commandAction(Command c, Displayable d) {
			commandType = c.getCommandType();
		}
	}

	static ListMenu list(int mode, int count, int visible) {
		ListMenu m = new ListMenu(mode, count, new byte[0], 0, null, 0, 0, 0, 0);
		while (--count >= 0) {
			m.addItem(new byte[0]);
		}
		// Adds count empty items, then sets visibleCount directly.
		m.visibleCount = visible;
		return m;
	}

	static int[] keys(ListMenu m, int... keys) {
		int[] selected = new int[keys.length];
		for (int i = 0; i < keys.length; i++) {
			m.handleKey(keys[i]);
			selected[i] = m.selected;
		}
		return selected;
	}

	@Test
	public void listKeysWrapInMode0StopInMode2AndCheckInMode1() {
		// handleKey takes these codes, not the host's negative key codes.
		int down = 4, up = 3, select = 7, back = 2;
		// Mode 0 wraps: 0→1→2→0, and Up from 0 goes to 2.
		assertArrayEquals(new int[] { 1, 2, 0, 2 }, keys(list(0, 3, 3), down, down, down, up));
		ListMenu scrolling = list(2, 5, 3);
		// Mode 2 with 5 rows and 3 visible: the third Down leaves the selection at 2, and Up stops
		// at 0, leaving scrollTop 0.
		assertArrayEquals(new int[] { 1, 2, 2, 1, 0, 0 }, keys(scrolling, down, down, down, up, up, up));
		assertEquals(0, scrolling.scrollTop);
		ListMenu checks = list(1, 2, 2);
		Listener listener = new Listener();
		checks.listener = listener;
		// In mode 1, Select toggles the row and sends OK, and Back sends BACK.
		keys(checks, down, select);
		assertArrayEquals(new boolean[] { false, true }, checks.checked);
		assertEquals(Command.OK, listener.commandType);
		keys(checks, select);
		assertFalse(checks.checked[1]);
		keys(checks, back);
		assertEquals(Command.BACK, listener.commandType);
	}

	@Test
	public void openResourceAtFindsListedIdsOnly() throws Exception {
		// menu.pak lists only ids 0 and 3, so id 1 fails, and Method.invoke wraps the failure in
		// InvocationTargetException.
		assertNotNull(Reader.call("Game", "openResourceAt", "/menu.pak", 3));
		try {
			Reader.call("Game", "openResourceAt", "/menu.pak", 1);
			fail("id 1 is not in menu.pak");
		} catch (InvocationTargetException expected) {
		}
	}

	@Test
	public void byteArraysAreReadWholeWhenAReadStopsShort() throws Exception {
		// each read of this stream stops at the end of its first part
		SequenceInputStream parts = new SequenceInputStream(new ByteArrayInputStream(new byte[] { 0, 1, 0, 3, 7 }),
				new ByteArrayInputStream(new byte[] { 8, 9 }));
		// Count 1, length 3, then 7 from the first part; a read stops after 7, so getting 8 and 9
		// shows readByteArrays keeps reading.
		byte[][] arrays = (byte[][]) Reader.call("Game", "readByteArrays", new DataInputStream(parts));
		assertArrayEquals(new byte[] { 7, 8, 9 }, arrays[0]);
	}
}
