// Writes the resource packs that the reader loads:  java tools/MakePacks.java src/main/resources
// All art here is a blank placeholder: every image is one plain colour. Glyph codes are ASCII values.
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import javax.imageio.ImageIO;

/**
 * Each pack is built in memory and then written once by pack, whose header addresses entries by
 * offsets into the body; main writes menu.pak, gr.pak, then 0.pak to 3.pak.
 */
public class MakePacks {
	/**
	 * WHITE fills the list background and font codes 0 to 32, INK the other glyph tiles, and PAPER
	 * the second splash page.
	 */
	static final int WHITE = 0xFFFFFF, INK = 0x303030, PAPER = 0xE8E8D8;
	static final int LIST_FLAGS = 1 | 8 | 16 | 128 | 256; // left-aligned, centred, filled, framed
	/**
	 * Set by main before any write; pack writes each file here.
	 */
	static File dir;

	/**
	 * One row per book, title first and then its paragraphs. Row k becomes book k in k.pak and
	 * Books row k. The middle book's 37-letter word is longer than a 29-glyph line, so it must
	 * split mid-word.
	 */
	static final String[][] BOOKS = {
		{ "The Lighthouse Cat",
			"Nobody on the island could say when the cat first came to the lighthouse. The keeper, a tall and quiet man called Orrin, said she had simply walked up the hundred and twelve steps one windy evening and sat down beside the lamp as if she had been hired.",
			"She was grey, with one white ear, and she watched the beam turn the way other cats watch birds. Every night the light swept over the water, and every night her head followed it round, patient and serious, as though she were counting the ships for him.",
			"In the mornings Orrin climbed down to the rocks to gather mussels. The cat came too, stepping from stone to stone with great care, never once wetting her paws. When he filled his bucket she inspected each shell and turned away from most of them.",
			"The fishermen teased him about it. A keeper with a cat, they said, will soon be a keeper with a parrot and a piano. Orrin only smiled and asked after their nets. He had lived alone for eleven winters and found that he did not mind the company.",
			"Late in the autumn a storm came up from the south. The wind leaned on the tower all night, and rain ran sideways across the glass. Around midnight the lamp flickered, because salt had crept into the wiring, and Orrin worked with cold fingers to keep it burning.",
			"It was the cat who noticed the small boat first. She pressed her nose to the window and made a low sound he had never heard from her. Out beyond the reef a single lantern rose and fell, far too close to the rocks.",
			"Orrin turned the great lens by hand, slowly, so that the beam lay across the safe channel and stayed there. For almost an hour he held it, arms shaking, while the lantern crept along the lit water and at last slipped into the harbour.",
			"In the morning a young fisherman climbed the hundred and twelve steps with a basket of fish and a jar of honey. He said that he had seen the light stop and point, and had followed it home. He did not know what had made it stop.",
			"Orrin said the lamp had been playing up. The cat said nothing at all. She chose the largest fish from the basket, carried it to the top step, and ate it slowly while the sun came up over a flat and shining sea.",
			"After that the fishermen stopped talking about parrots and pianos. Now and then one of them left a fish on the lowest step, and by evening it was always gone." },
		{ "The Word Collector",
			"Mina kept words in a notebook the way other children keep stones. Short ones went at the front and long ones at the back.",
			"Her grandfather gave her the longest of all, a word he swore was real: sunflowerseedcounterclockwisewindmill. It did not fit on one line, so she wrote it twice and drew an arrow between.",
			"She still says it to the windmill on the hill. The windmill has never answered." },
		{ "Rain on the Market",
			"On Saturday the rain came early and the market stayed open anyway. The baker covered his bread with a blue sheet, and the flower seller moved her buckets under the bridge.",
			"By noon the square smelled of wet pavement and warm apples, and everyone agreed it was the best market of the year." },
		{ "The Last Train",
			"The last train left at eleven. Tom ran the length of the platform and caught it by one sleeve.",
			"Inside sat a woman with a violin case and a boy asleep on a coat. Nobody spoke. The lights of the town slid past, then the dark fields, then his own small station, where the door opened onto the smell of cut grass." },
	};

	public static void main(String[] args) throws Exception {
		// mkdirs also creates missing parent folders.
		dir = new File(args.length > 0 ? args[0] : "src/main/resources");
		dir.mkdirs();
		writeMenu();
		writeFonts();
		writeBooks();
	}

	static void writeMenu() throws Exception {
		// Fields go in the fixed order in which the reader reads menu.pak: strings, colours, the
		// splash count, the break rules, the character classes, the images, then the six pages.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		out.writeUTF("Book reader");
		out.writeUTF("1.0");
		out.writeByte(0); // base font
		arrays(out, "Book reader", "Menu", "Loading", "To list", "Bookmark", "Exit", "Back");
		out.writeInt(WHITE); // list background
		out.writeInt(0x808080); // hint
		out.writeInt(0x000000); // lines and frame
		out.writeInt(0xFFE080); // selected row
		out.writeByte(2); // splash pages
		out.writeUTF("Books");
		out.writeByte(' '); // break byte
		out.writeByte('-'); // marker drawn after a word split across lines
		out.writeShort(0); // glyph widths
		out.writeShort(0); // line data
		out.writeShort(0); // text widths
		// One class per byte value, 256 in all, for the syllable rules of line breaking.
		out.writeShort(256);
		for (int c = 0; c < 256; c++) {
			char l = Character.toLowerCase((char) c);
			// Letters are folded to lower case, so 'B' becomes 'b' and gets 2 (consonant); vowels
			// get 1, 'y' gets 3, and everything else gets 0, including codes 128 to 255, whose
			// lower case lies above 'z'.
			out.writeByte(l < 'a' || l > 'z' ? 0 : "aeiou".indexOf(l) >= 0 ? 1 : l == 'y' ? 3 : 2);
		}
		out.write(image(176, 220, 1, 0xC8D8F0));
		// The body offset of the second splash, where entry 3 of menu.pak starts.
		int lastSplash = body.size();
		out.write(image(176, 220, 1, PAPER));
		out.write(image(10, 14, 2, 0x2050A0)); // spinner arrows
		// Mode 5, seven items and flags 0; the main menu is the only page without LIST_FLAGS.
		page(out, 5, 0, "Read", "Books", "Recent", "Settings", "Help", "About", "Exit");
		page(out, 0, LIST_FLAGS); // book titles, filled from 0.pak
		page(out, 0, LIST_FLAGS); // bookmarks
		// Mode 1, a check list: row 0 is a toggle and rows 1 to 3 choose the font.
		page(out, 1, LIST_FLAGS, "Random book", "Small font", "Medium font", "Large font");
		// Help and About use mode 2, plain text rows.
		page(out, 2, LIST_FLAGS, "Up, Down: one line", "Left, Right: one page", "1: top, 7: end", "Left soft key: book menu", "Right soft key: cover");
		// Entry 0 covers the whole body; entry 3 starts at lastSplash.
		page(out, 2, LIST_FLAGS, "Book reader 1.0", "Four short stories", "for small screens");
		// the list rebuilt after a book reads its background from entry pageCount + 1
		pack("menu.pak", body.toByteArray(), 0, 0, 2 + 1, lastSplash);
	}

	static void writeFonts() throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Pairs of (id, start) for pack, one pair per font.
		int[] entries = new int[6];
		for (int font = 0; font < 3; font++) {
			// Font f is (6 + f) × (10 + 2f) px: 6 × 10, 7 × 12 and 8 × 14; the first is the
			// 29-glyph base font.
			int w = 6 + font, h = 10 + 2 * font;
			// Font ids are 0, 3 and 6, three ids apart, one per image.
			entries[2 * font] = 3 * font;
			entries[2 * font + 1] = body.size();
			// The three images give 33 + 95 + 128 = 256 tiles, one per byte code.
			body.write(image(w, h, 33, WHITE)); // codes 0 to 32: control codes and space
			body.write(image(w, h, 95, INK)); // 33 to 127
			body.write(image(w, h, 128, INK)); // 128 to 255
		}
		pack("gr.pak", body.toByteArray(), entries);
	}

	static void writeBooks() throws Exception {
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(table);
		// 5 counts the unused byte plus one file byte per book.
		out.writeShort(BOOKS.length + 1);
		out.writeByte(0); // unused
		for (int k = 0; k < BOOKS.length; k++) {
			out.writeByte(k); // book k lives in k.pak
		}
		String[] titles = new String[BOOKS.length];
		for (int k = 0; k < BOOKS.length; k++) {
			titles[k] = BOOKS[k][0];
		}
		arrays(out, titles);
		for (int k = 0; k < BOOKS.length; k++) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (k == 0) {
				// Only 0.pak carries the table, ahead of its text.
				table.writeTo(body);
			}
			// byte -1 between paragraphs
			String text = String.join("\u00ff", java.util.Arrays.copyOfRange(BOOKS[k], 1, BOOKS[k].length));
			// 0 for books 1 to 3, and the table's size for book 0.
			int at = body.size();
			out = new DataOutputStream(body);
			// The char count equals the byte count, since ISO-8859-1 writes one byte per char.
			out.writeShort(text.length());
			out.write(text.getBytes("ISO-8859-1"));
			// Book k's text has id k + 1; in 0.pak, id 0 starts at 0, so it spans the table and
			// the text.
			pack(k + ".pak", body.toByteArray(), k == 0 ? new int[] { 0, 0, 1, at } : new int[] { k + 1, at });
		}
	}

	// a short count, then per array a short length and its bytes
	static void arrays(DataOutputStream out, String... items) throws Exception {
		out.writeShort(items.length);
		for (String s : items) {
			out.writeShort(s.length());
			// writeBytes keeps the low byte of each char, so the length written is the byte count.
			out.writeBytes(s);
		}
	}

	static void page(DataOutputStream out, int mode, int flags, String... items) throws Exception {
		arrays(out, items);
		out.writeInt(mode);
		// Items first, then mode and flags as ints, which is the layout each page takes in
		// menu.pak.
		out.writeInt(flags);
	}

	// tile width, tile height, tile count, byte length, then a PNG of one colour, 16 tiles a row
	static byte[] image(int w, int h, int tiles, int rgb) throws Exception {
		// At most 16 tiles per row, and rows = ceil(tiles / 16): 95 tiles of 6 × 10 give 96 × 60
		// px.
		BufferedImage img = new BufferedImage(w * Math.min(tiles, 16), h * ((tiles + 15) / 16), BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		ByteArrayOutputStream rec = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(rec);
		out.writeShort(w);
		out.writeShort(h);
		out.writeShort(tiles);
		out.writeShort(png.size());
		png.writeTo(out);
		return rec.toByteArray();
	}

	// int count, then per entry int id, int size and int offset from the start of the file
	static void pack(String name, byte[] body, int... idsAndStarts) throws Exception {
		// The header is 4 + 12n bytes, so entry offsets are body starts plus head: two entries
		// give 28.
		int n = idsAndStarts.length / 2, head = 4 + 12 * n;
		DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, name)));
		out.writeInt(n);
		for (int i = 0; i < n; i++) {
			out.writeInt(idsAndStarts[2 * i]);
			// Each entry runs from its start to the end of the body.
			out.writeInt(body.length - idsAndStarts[2 * i + 1]);
			out.writeInt(head + idsAndStarts[2 * i + 1]);
		}
		out.write(body);
		out.close();
	}
}
