/*
 * Shows a boxed list of byte-string items drawn with a FontRenderer, with a selection, scrolling
 * and an optional title. The constructor allocates storage through setCapacity, addItem fills it,
 * layout sizes the box, then draw runs each frame and handleKey takes key codes in the form
 * GameLoopCanvas.mapKey returns. draw computes visibleCount, which handleKey relies on for paging,
 * and both use GameLoopCanvas.frameTime for timing. Mode 1 adds checkboxes, mode 2 treats the
 * selection as a scroll offset, mode 3 adds a blinking cursor and mode 5 shows one item between
 * arrows. Results reach the listener as BACK or OK commands.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class ListMenu {
	int mode;
	TileGrid arrows;
	FontRenderer font;
	int width;
	int height;
	int selected;
	int count;
	int hint;
	int scrollTop;
	long pauseTime;
	long lastTime;
	boolean loop;
	long blinkStart;
	int x;
	int y;
	int bgColor;
	int lineColor;
	int highlightColor;
	int flags;
	byte[][] items;
	boolean[] checked;
	byte[] title;
	byte extraFlags;
	Image background;
	int padding;
	int visibleCount;
	CommandListener listener;

	ListMenu(int mode, int capacity, byte[] title, int flags, FontRenderer font, int bgcolor,
			int hint, int linecolor, int selectcolor) {
		this.mode = mode;
		setCapacity(capacity);
		this.title = title;
		this.flags = flags;
		this.font = font;
		bgColor = bgcolor;
		this.hint = hint;
		lineColor = linecolor;
		highlightColor = selectcolor;
	}

	void addItem(byte[] s) {
		if (count == items.length) {
			return;
		}
		items[count] = s;
		count++;
	}

	/**
	 * Each item takes font height plus 2, so font 10 with 3 items gives 36; flag 512 adds 2 more
	 * per item and a title adds its row plus 4. visibleCount stays unlimited until draw computes
	 * it.
	 */
	void layout() {
		width = 0;
		height = (font.getHeight() + 2) * count - 2 + 1 + 1;
		if ((flags & 512) != 0) {
			height += 2 * count;
		}
		if (title.length > 0) {
			height += font.getHeight() + 4;
			width = font.measure(title);
		}
		int i = count;
		while (--i >= 0) {
			int len;
			if ((len = font.measure(items[i])) > width) {
				width = len;
			}
		}
		visibleCount = Integer.MAX_VALUE;
		switch (mode) {
			// Mode 1 falls through so the checkbox column adds 14 on top of the usual 7; mode 5
			// sizes to one line between two arrow tiles.
			case 1: {
				width += 14;
			}
			// fall through
			default: {
				width += 7;
				break;
			}
			case 5: {
				height = font.getHeight();
				height = arrows.tileHeight > height ? arrows.tileHeight : height;
				width += (arrows.tileWidth << 1) + 10;
				break;
			}
		}
	}

	void release() {
		Game.clearArray(items, 3);
		items = null;
		checked = null;
		title = null;
		background = null;
		if (arrows != null) {
			arrows.release();
		}
		arrows = null;
		listener = null;
		font = null;
	}

	void handleKey(int key) {
		switch (key) {
			case 2: {
				// The listener must also be the Displayable passed back.
				listener.commandAction(new Command("", Command.BACK, 1), (Displayable) listener);
				return;
			}
			case 4:
			case 6:
			case Canvas.KEY_NUM6:
			case Canvas.KEY_NUM8: {
				// Moving down wraps to the top, except in mode 2, where selected is the scroll
				// position itself and stops at count minus visibleCount. Resetting lastTime
				// restarts the marquee delay for the newly selected item.
				++selected;
				if (mode == 2) {
					if (selected > count - visibleCount) {
						selected = count - visibleCount;
					}
					scrollTop = selected;
				} else if (selected >= count) {
					scrollTop = 0;
					selected = 0;
				}

				lastTime = GameLoopCanvas.frameTime;
				if (scrollTop <= selected - visibleCount && count != 0) {
					scrollTop = selected - visibleCount + 1;
				}
				break;
			}
			case 3:
			case 5:
			case Canvas.KEY_NUM2:
			case Canvas.KEY_NUM4: {
				// Moving up from the first item wraps to the last and scrolls so the last page
				// shows; mode 2 stops at 0 instead.
				if (--selected < 0) {
					if (mode == 2) {
						selected = 0;
					} else {
						selected = count - 1;
						scrollTop = count - visibleCount;
					}
				}
				lastTime = GameLoopCanvas.frameTime;
				if (scrollTop > selected || mode == 2) {
					scrollTop = selected;
				}
				break;
			}
			case 1:
			case 7:
			case Canvas.KEY_NUM5: {
				// In mode 1, confirming toggles the checkbox before OK is reported.
				if (mode == 1) {
					checked[selected] = !checked[selected];
				}
				listener.commandAction(new Command("", Command.OK, 1), (Displayable) listener);
			}
		}
	}

	void draw(Graphics g) {
		if (mode == 5) {
			arrows.tileIndex = 1;
			arrows.setPosition(x, y);
			arrows.paintTile(g);
			int tx = x + width / 2;
			int ty = y + (arrows.tileHeight - font.getHeight()) / 2;
			font.drawString(items[selected], tx, ty, Graphics.HCENTER | Graphics.TOP, g);
			arrows.tileIndex = 0;
			arrows.setPosition(x + width - arrows.tileWidth, y);
			arrows.paintTile(g);
		} else {
			if (lastTime == 0L) {
				lastTime = GameLoopCanvas.frameTime;
			}
			// Flags 8 and 16 centre the box on screen each frame; 128 fills it, 256 frames it and
			// 512 draws a rounded, shadowed box per item.
			if ((flags & 8) != 0) {
				x = BookMenu.$GfxWidth - width >> 1;
			}
			if ((flags & 16) != 0) {
				y = BookMenu.$GfxHeight - height >> 1;
			}
			if ((flags & 128) != 0) {
				if (background == null) {
					g.setColor(bgColor);
					g.fillRect(x, y, width, height);
				} else {
					int clipX = g.getClipX();
					int clipY = g.getClipY();
					int clipW = g.getClipWidth();
					int clipH = g.getClipHeight();
					g.setClip(x, y, width, height);
					g.drawImage(background, x, y, 0);
					g.setClip(clipX, clipY, clipW, clipH);
				}
			}
			int h = height - 1 - 1;
			int itemH = font.getHeight() + 2;
			if ((flags & 512) != 0) {
				itemH += 2;
			}
			int textX = x + 4;
			int textY = y + 1;
			if (title.length > 0) {
				int titleX = x + (width - font.measure(title) >> 1);
				font.drawString(title, titleX, textY, Graphics.TOP | Graphics.LEFT, g);
				textY += itemH;
				g.setColor(lineColor);
				g.drawLine(x + 5, textY, x + width - 6, textY);
				textY += 2;
				h -= itemH + 2;
			}
			// Counts the rows that fit: height 36 gives h 34 and, with itemH 12, visible is
			// (34+2)/12 = 3. The leftover height is split to centre the rows, and storing the
			// count in visibleCount lets handleKey scroll by pages.
			int visible = (h + 2) / itemH;
			if (visible > count - scrollTop) {
				visible = count - scrollTop;
			}
			visibleCount = visible;
			int startY = h - (visible * itemH);
			textY += startY >> 1;
			int listTop = textY;
			int boxH = h - startY;
			int scrollbar = visible < count ? 2 : 0;
			int i;
			if ((flags & 512) != 0) {
				int yy = textY;
				for (i = 0; i < visible; ++i) {
					g.setColor(0);
					g.fillRoundRect(x + 3, yy + 3, width - 3 - scrollbar, itemH - 2 - 2, 5, 5);
					g.setColor(scrollTop + i == selected ? highlightColor : bgColor);
					g.fillRoundRect(x + 1, yy + 1, width - 3 - scrollbar, itemH - 2 - 2, 5, 5);
					yy += itemH;
				}
			}
			if (mode == 0 || mode == 1) {
				if (count != 0 && (flags & 512) == 0) {
					g.setColor(highlightColor);
					g.fillRect(0, textY + (selected - scrollTop) * itemH, BookMenu.$GfxWidth, itemH - 2 + 2);
				}
			}
			if (mode == 1) {
				// Centres the 9-pixel checkbox vertically in its row.
				i = textY + (itemH - 9 >> 1);
				for (int el = 0; el < visible; ++el) {
					g.setColor(0xFFFFFF);
					g.drawRect(textX, i, 8, 8);
					g.setColor(0);
					g.drawRect(textX - 1, i - 1, 10, 10);
					if (checked[scrollTop + el]) {
						g.fillRect(textX + 2, i + 2, 5, 5);
					}
					i += itemH;
				}
				textX += 14;
			}
			int maxW = width - (textX - x) - 1 - 2 - scrollbar;
			int scroll = 0;
			int w = 0;
			int offset = 0;
			i = 0;
			while (i < visible) {
				int xx;
				scroll = 0;
				w = font.measure(items[scrollTop + i]);
				// Only the selected item in modes 0 and 1 scrolls when wider than maxW. After 2 s,
				// t rises by 1 every 100 ms and scroll bounces between 0 and the overflow xx: with
				// xx 5, t 0–4 gives 0–4 and t 5–9 gives 5 down to 1. Flag 4 reverses the
				// direction.
				if (scrollTop + i == selected && (mode == 0 || mode == 1)) {
					xx = w - maxW;
					if (xx > 0) {
						int t;
						if ((t = (int) (GameLoopCanvas.frameTime - lastTime - 2000L) / 100) > 0) {
							scroll = (t / xx & 1) == 0 ? t % xx : xx - t % xx;
							if ((flags & 4) != 0) {
								scroll = -scroll;
							}
						} else {
							scroll = 0;
						}
					}
				}
				// Flag 1 aligns left; otherwise items align right, or centred when flag 2 halves
				// the gap.
				offset = (flags & 1) != 0 ? 0 : maxW - w;
				if ((flags & 2) != 0) {
					offset >>= 1;
				}
				font.drawString(items[scrollTop + i], textX - scroll + offset, textY, Graphics.TOP | Graphics.LEFT, g);
				textY += itemH;
				++i;
			}
			// The cursor blinks in 500 ms phases after the last drawn item, reusing the w, offset
			// and textY left by the loop.
			if (mode == 3 && ((GameLoopCanvas.frameTime - blinkStart) / 500L & 1L) == 0L) {
				g.setColor(highlightColor);
				g.drawLine(textX + w + offset - 1, textY - itemH + 1, textX + w + offset - 1, textY - 2);
			}
			if (visible < count) {
				g.setColor(0xC0C0F0);
				g.fillRect(x + width - 2, listTop, 2, boxH);
				// Thumb height and position are the visible and scrolled fractions of the track
				// height.
				int maxH = boxH * visible / count;
				g.setColor(0x606060);
				g.fillRect(x + width - 2, listTop + boxH * scrollTop / count, 2, maxH);
			}
			if ((flags & 256) != 0) {
				g.setColor(lineColor);
				g.drawRect(x, y, width - 1, height - 1);
			}
		}
	}

	void setCapacity(int capacity) {
		Game.clearArray(items, 3);
		items = new byte[capacity][];
		// checked is created only in mode 1, the only mode that reads or toggles it.
		if (mode == 1) {
			checked = new boolean[capacity];
		}
	}
}
