/*
 * Draws byte strings with a bitmap font made of three tile grids loaded together from one resource
 * pack. The constructor flattens the grids into two parallel lookup tables: glyphMap picks a grid
 * for a character code and glyphIndex picks the tile within it. Measuring and drawing both go
 * through these tables, each glyph advancing by its grid's tile width.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

class FontRenderer {
	TileGrid[] glyphs;

	byte[] glyphMap;

	byte[] glyphIndex;

	byte fontId;

	/**
	 * Codes are assigned in grid order: with tile counts 32, 64 and 160, codes 0–31 map to grid 0,
	 * 32–95 to grid 1 and 96–255 to grid 2, each to its tile by position. Character codes must
	 * stay below the total tile count.
	 */
	FontRenderer(TileGrid[] g, byte fontid) {
		fontId = fontid;
		glyphs = g;
		int n = 0;
		int i = glyphs.length;
		while (--i >= 0) {
			n += glyphs[i].tileCount;
		}
		glyphMap = new byte[n];
		glyphIndex = new byte[n];

		i = glyphs.length;
		while (--i >= 0) {
			byte id = (byte) i;
			int j = glyphs[i].tileCount;
			while (--j >= 0) {
				glyphMap[--n] = id;
				glyphIndex[n] = (byte) j;
			}
		}

	}

	int charWidth(byte ch) {

		return glyphs[glyphMap[0xFF & ch]].tileWidth;
	}

	void release() {
		glyphIndex = null;
		glyphMap = null;
		Game.clearArray(glyphs, 1);
	}

	int drawString(byte[] s, int x, int y, int anchor, Graphics g) {
		return drawText(s, 0, s.length, x, y, anchor, g);
	}

	/**
	 * Returns the x just past the last glyph, so further text can continue from there.
	 */
	int drawText(byte[] text, int offset, int len, int x, int y, int anchor, Graphics g) {
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= measureRange(text, offset, len) >> 1;
		}

		TileGrid t0 = glyphs[0];
		TileGrid t1 = glyphs[1];
		TileGrid t2 = glyphs[2];
		// All three grids get the row position up front, since any of them may hold the characters
		// drawn.
		t0.clipY = y;
		t1.clipY = y;
		t2.clipY = y;

		int ox = g.getClipX();
		int oy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();

		int i = 0;
		while (i < len) {
			int c = 255 & text[offset + i];
			TileGrid glyph = glyphs[glyphMap[c]];
			glyph.clipX = x;
			glyph.tileIndex = glyphIndex[c];
			glyph.paintTile(g);
			x += glyph.tileWidth;
			i++;
		}
		g.setClip(ox, oy, cw, ch);
		return x;
	}

	/**
	 * The three sheets are read in sequence from one stream starting at entry id*3, so their order
	 * fixes which codes each grid serves.
	 */
	static FontRenderer load(byte id) throws Exception {
		TileGrid[] g = new TileGrid[3];
		DataInputStream s = Game.openResourceAt("/gr.pak", id * 3);
		ImageSheet sh = ImageSheet.load((short) 0, s);
		g[0] = sh.createTiles();
		sh = ImageSheet.load((short) 0, s);
		g[1] = sh.createTiles();
		sh = ImageSheet.load((short) 0, s);
		g[2] = sh.createTiles();
		s.close();
		ImageSheet.resetBuffer();
		return new FontRenderer(g, id);
	}

	int getHeight() {
		return glyphs[0].tileHeight;
	}

	int measure(byte[] s) {
		return measureRange(s, 0, s.length);
	}

	int measureRange(byte[] text, int offset, int len) {
		int x = 0;
		while (--len >= 0) {
			int c = 255 & text[offset + len];
			x += glyphs[glyphMap[c]].tileWidth;
		}

		return x;
	}
}
