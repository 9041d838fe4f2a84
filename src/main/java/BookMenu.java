/*
 * Runs a book reader on a fixed 176x220 canvas as a state machine kept in static fields: splash
 * pages, a cover, six list menus, a loading screen and the book view. Key presses, soft-key
 * commands and render calls each switch on state. Loading is spread over frames: runLoader
 * performs one step per render and advances loadStep. startLoading(true) builds the menus, and
 * startLoading(false) loads, splits and wraps the book at selectedIndex. Settings, the current
 * book, the scroll position and the bookmarks persist through loadConfig and saveConfig.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

class BookMenu extends GameLoopCanvas implements CommandListener {

	/**
	 * Screen size in pixels; the layout, scroll bar and progress bar arithmetic all depend on
	 * these values.
	 */
	static final int $GfxWidth								= 176;
	static final int $GfxHeight								= 220;

	static final int $State_Init							= 0;
	static final int $State_Book							= 1;
	static final int $State_BookMenu						= 2;
	static final int $State_Loading							= 3;
	static final int $State_Cover							= 4;
	/**
	 * The six list states are consecutive, so state - $State_ListMenu indexes pages, and the main
	 * menu opens a sub-list by adding its item index to state.
	 */
	static final int $State_ListMenu						= 5;
	static final int $State_ListBooks						= 6;
	static final int $State_ListRecency						= 7;
	static final int $State_ListSettings					= 8;
	static final int $State_ListPage4						= 9;
	static final int $State_ListPage5						= 10;

	static final int $LoadStep_OldAssets					= 0;
	static final int $LoadStep_ResetUi						= 100;
	static final int $LoadStep_InitConfig					= 101;
	static final int $LoadStep_LoadBookData					= 102;
	static final int $LoadStep_ParseBook					= 103;
	static final int $LoadStep_LayoutText					= 104;
	static final int $LoadStep_Done							= 105;
	/**
	 * Book loading and list loading reuse the numbers from 100 upward; the loading flag decides
	 * which set a value means.
	 */
	static final int $LoadStep_ListPagedLoadAssets			= 100;
	static final int $LoadStep_ListPagedLoadMenus			= 101;
	/**
	 * Lies past every step, so the loader stays idle once the state has left $State_Loading.
	 */
	static final int $LoadStep_Max							= 1024;

	static FontRenderer baseFont;
	/**
	 * May be the same object as baseFont when the chosen font id matches it; runLoader releases it
	 * only when it differs.
	 */
	static FontRenderer bookFont;
	static ListMenu[] pages;

	static Random rng									= new Random();
	
	/**
	 * A line split at this byte gets no marker, and the byte is skipped at the start of the next
	 * line.
	 */
	static byte breakByte;

	static long lastTick;

	static boolean loading;

	static DataInputStream input;

	static TileGrid background;

	static String title;

	static int breakWidth;
	static int state;
	static byte[][] textChunks;
	static int listLineColor;
	static int listBgColor;
	static int listHint;
	static int listHighlightColor;
	static int loadStep;
	static int progress;
	static short lineCount;
	/**
	 * Holds (start offset, signed length) pairs, one per wrapped line; lineCount counts shorts, so
	 * there are lineCount >> 1 lines.
	 */
	static short[] lineBreaks;
	static byte[] textBytes;
	static short selectedIndex;

	static byte pageCount, pageIndex;
	/**
	 * Only the first bookmarkCount slots are in use; the array can be longer after appendShort
	 * grows it.
	 */
	static short[] bookmarks;
	/**
	 * Book i is read from the pak named by pakIds[i + 1], so there are pakIds.length - 1 books.
	 */
	static byte[] pakIds;

	static short segmentCount;
	/**
	 * Holds (start, length) pairs for the text split at -1 bytes; segmentCount counts shorts.
	 */
	static short[] segments;
	static short segmentIndex;
	static boolean keyHeld;
	/**
	 * Pixel offset into the wrapped text, kept between 0 and scrollMax by the key handlers.
	 */
	static int scrollPos;
	static int scrollMax;
	static boolean randomBook;
	static byte bookFontId;
	static short bookmarkCount;

	static byte hyphenByte;
	static byte[] markerGlyphs;

	/**
	 * Lookup tables read from menu.pak; findBreak uses charClasses to map each byte value to a
	 * class.
	 */
	static byte[] glyphWidths, charClasses, lineData, textWidths;

	/**
	 * Reads the menu.pak header in a fixed order. loadConfig reads its own record, so it can sit
	 * between these reads. input is left open after the tables, and $State_Init reads the splash
	 * images from it one at a time.
	 */
	BookMenu() throws Exception {
		super(false);
		pageIndex = -1;

		input = Game.openResourceAt("/menu.pak", 0);

		// skip two header strings
		input.readUTF();
		input.readUTF();

		baseFont = FontRenderer.load(input.readByte());
		textChunks = Game.readByteArrays(input);

		listBgColor = input.readInt();
		listHint = input.readInt();
		listLineColor = input.readInt();
		listHighlightColor = input.readInt();
		pageCount = input.readByte();
		loadConfig();
		state = $State_Init;
		title = input.readUTF();

		breakByte = input.readByte();
		// The hyphen byte is also the glyph drawn after a mid-word split.
		markerGlyphs = new byte[] { hyphenByte = input.readByte() };

		// Each table is prefixed by its length as a short.
		Game.readBytes(input, glyphWidths = new byte [ input.readShort() ], 0, glyphWidths.length);
		Game.readBytes(input, lineData = new byte [ input.readShort() ], 0, lineData.length);
		Game.readBytes(input, textWidths = new byte [ input.readShort() ], 0, textWidths.length);
		Game.readBytes(input, charClasses = new byte [ input.readShort() ], 0, charClasses.length);
	}
	
	/**
	 * Any exception is swallowed so a bad command cannot stop the loop.
	 */
	public void commandAction(final Command command, final Displayable displayable) {
        try {
            switch (state) {
                case $State_Init: {
                    // skip to the next splash page
                    lastTick = GameLoopCanvas.frameTime - 1500L - 1L;
                    break;
                }
                case $State_Book: {
                    setupMenu();
                    state = $State_BookMenu;
                    break;
                }

				case $State_BookMenu: {
                	if (command.getCommandType() == Command.BACK) {
	                    state = $State_Book;
                	} else {
						handleMenuAction();
                	}
					break;
                }

                case $State_Cover: {
                    state = $State_ListMenu;
                    break;
                }

                case $State_ListMenu: {
                    if (command.getCommandType() == Command.OK) {
                        // Item 0 resumes the current book, item 6 quits, and items 1 to 5 open
                        // list states 6 to 10 by adding the index to state.
                        final int selected = pages[0].selected;
                        switch (selected) {
                            case 0: {
                                startLoading(false);
                                break;
                            }
                            case 6: {
                            	Game.shutdown();
                                break;
                            }
                            default: {
                                state += selected;
                                break;
                            }
                        }
                    } else {
                    	state = $State_Cover;
                    }
                    break;
                }

                case $State_ListBooks: {
                    if (command.getCommandType() == Command.OK) {
                        // The list position is used directly as the book index, because page 1
                        // lists the titles in book order.
                        selectedIndex = (short)pages[1].selected;
                        scrollPos = 0;
                        startLoading(false);
                    } else {
                        state = $State_ListMenu;
                    }
                    break;
                }

                case $State_ListRecency: {
                    if (command.getCommandType() == Command.OK) {
                        // A recency entry is mapped through bookmarks to a book index.
                        selectedIndex = bookmarks[pages[2].selected];
                        scrollPos = 0;
                        startLoading(false);
                    } else {
                    	state = $State_ListMenu;
                    }
                    break;
                }

                case $State_ListSettings: {
                    if (command.getCommandType() == Command.OK) {
                    	final ListMenu listMenu = pages[3];
                        final int selected = listMenu.selected;
                        if (selected == 0) {
                            // Item 0 copies the check state the list holds. Items 1 to 3 choose
                            // font id 0 to 2, and the loop keeps exactly one of those three checks
                            // set.
                            randomBook = listMenu.checked[0];
                        } else {
                            bookFontId = (byte)(selected - 1);
                            for (int i = 3; --i >= 0;) {
                                listMenu.checked[1 + i] = (bookFontId == i);
                            }
                        }
                    } else {
                        state = $State_ListMenu;
                    }
                    break;
                }

                case $State_ListPage4:
                case $State_ListPage5: {
                    state = $State_ListMenu;
                    break;
                }

                default: {
                    break;
				}
            }
		} catch(final Exception ex) {}
	}

	/**
	 * Rebuilds pages[0] as the three-item in-book menu; its items match handleMenuAction cases 0,
	 * 1 and 2. The width is set after layout so the menu spans the screen.
	 */
	static void setupMenu() {
        final ListMenu listMenu = pages[0];
		listMenu.count = 0;
        listMenu.selected = 0;
        listMenu.addItem(textChunks[3]);
        listMenu.addItem(textChunks[4]);
        listMenu.addItem(textChunks[6]);
        listMenu.layout();
        listMenu.width = $GfxWidth;
	}
	
	void render(Graphics g) {
        // Throwables are swallowed, so one failed frame does not stop the loop.
        try {
			g.setClip(0, 0, $GfxWidth, $GfxHeight);
			switch(state) {
				case $State_Init: {
                    // Splash pages advance every 1500 ms. pageIndex starts at -1, so the first
                    // page shows as soon as that much time has passed.
                    if (GameLoopCanvas.frameTime - lastTick > 1500L) {
						lastTick = GameLoopCanvas.frameTime;

                    	pageIndex++;
						// After the last splash page, the pak indexes and the pak id table are
						// loaded and the menu build starts, keeping the splash background.
						if (pageIndex >= pageCount) {
                            try {
                                Game.loadIndex("/0.pak");
                    			Game.loadIndex("/1.pak");
                    			Game.loadIndex("/2.pak");
                    			Game.loadIndex("/3.pak");
                            } catch (Exception ex2) {}
							
	                        final DataInputStream inputStream = Game.openResourceAt("/0.pak", 0);
	
	                        Game.readBytes(inputStream, pakIds = new byte [ inputStream.readShort() ], 0, pakIds.length);
	
	                        inputStream.close();

					        startLoading(true);
							
							break;
						}
						
						if (background != null) {
	                    	background.release();
						}

						// Each splash page is the next image sheet in the open menu.pak stream,
						// centred on the screen.
						ImageSheet template = ImageSheet.load((short)0, input);
						background = template.createTiles();
						background.setPosition(($GfxWidth - background.tileWidth) >> 1, ($GfxHeight - background.tileHeight) >> 1);

						paintFrame(g);
					}
					return;
				}
				case $State_Book: {
					paintLines(g);
					break;
				}
				case $State_BookMenu: {
					paintLines(g);
                    pages[0].draw(g);
					break;
				}
                case $State_Loading: {
                    runLoader(g);
					paintFrame(g);
					break;
                }
                case $State_Cover: {
	                g.setColor(0xFFFFFF);
	                g.fillRect(0,0,$GfxWidth,$GfxHeight);
					background.paintTile(g);

					break;
		        }
				case $State_ListMenu: case $State_ListBooks: case $State_ListRecency: case $State_ListSettings: case $State_ListPage4: case $State_ListPage5: {
					g.setColor(0xFFFFFF);
		            g.fillRect(0,0,$GfxWidth,$GfxHeight);
					background.paintTile(g);

					final int i = state - $State_ListMenu;
					g.setClip(0, 0, $GfxWidth, $GfxHeight);
					pages[i].draw(g);

					break;
				}
			}
        } catch (final Throwable t) {}
    }

	static void paintLines(final Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, $GfxWidth, $GfxHeight);

		final int ypitch = bookFont.getHeight();
		final int tryLines = $GfxHeight / ypitch; 
		final int firstLine = scrollPos / ypitch;
		int yi = ($GfxHeight - (tryLines * ypitch)) >> 1;

		// Limits drawing to the lines left after firstLine.
		int k = (lineCount >> 1) - firstLine;
		if (tryLines <= k) {
			k = tryLines;
		}
	
		for (int i = 0; i < k; i ++) {
			// The even slot of each pair is the start offset and the odd slot is the signed
			// length.
			final int seg = lineBreaks[((firstLine + i) << 1) + 1];
			final int textEnd = bookFont.drawText(textBytes, lineBreaks[(firstLine + i) << 1], Math.abs(seg), 1, yi, 0, g);
			// a negative length marks a line that was split inside a word
			if (seg < 0) {
				bookFont.drawString(markerGlyphs, textEnd, yi, 0, g);
			}
			yi += ypitch;
		}
		
        // draw scroll
		if (scrollMax > 0) {
			g.setClip(0, 0, $GfxWidth, $GfxHeight);
			g.setColor(0xC0C0F0);
			g.fillRect(174, 1, 2, 218);
			g.setColor(0x606060);
			// thumb height is 218 * 220 / (scrollMax + 220), at least one pixel
			int barH;
			// 47960 is 218 * 220. Example: scrollMax 880 gives a 43-pixel thumb, and scrollPos 440
			// puts its top at 1 + 218 * 440 / 1100 = 88.
			if ((barH = 47960 / (scrollMax + $GfxHeight)) < 1) {
				barH = 1;
			}
			g.fillRect(174, 1 + 218 * scrollPos / (scrollMax + $GfxHeight), 2, barH);
		}
    }

	/**
	 * Draws the background. In any state but $State_Init it also draws a 3-pixel bar at the bottom
	 * with a red line out to x = progress, so progress is meant to run up to 174.
	 */
	static void paintFrame(final Graphics g) {
		g.setClip(0, 0, $GfxWidth, $GfxHeight);
		if (background != null) {
			g.setColor(0xFFFFFF);
            g.fillRect(0,0,$GfxWidth,$GfxHeight);
			background.paintTile(g);
		}
	
		g.setClip(0, 0, $GfxWidth, $GfxHeight);
		if (state != $State_Init) {
			g.setColor(0);
			g.fillRect(0, 217, $GfxWidth, 3);
			g.setColor(0xFF0000);
			g.drawLine(1, 218, progress, 218);
		}
	}

	protected void keyPressed(final int keyCode) {
        try {
            final int mapped = GameLoopCanvas.mapKey(keyCode);
            switch (state) {
                case $State_Init: {
                    // skip to the next splash page
                    lastTick = GameLoopCanvas.frameTime - 1500L - 1L;
                	break;
                }
                case $State_Book: {
					final int height = bookFont.getHeight();
					// The page height is rounded down to whole lines, e.g. 208 for a 16-pixel
					// font.
					final int pageHeight = ($GfxHeight / height) * height;
					switch (mapped) {
						case 1: { // fire
			                setupMenu();
							state = $State_BookMenu;
							break;
						}
						case 3: case KEY_NUM2: { // up
							// moveSelection returns false when it has started loading another
							// book; scrolling is then skipped because scrollPos was already reset
							// to 0.
							if (moveSelection(false)) {
								scrollPos -= height;
								scrollPos = scrollPos < 0 ? 0 : scrollPos;
							}
							break;
						}
						case 4: case KEY_NUM8: { // down
							if (moveSelection(true)) {
								scrollPos += height;
								scrollPos = scrollPos > scrollMax ? scrollMax : scrollPos;
							}
							break;
						}
						case 5: case KEY_NUM4: { // left
							if (moveSelection(false)) {
								scrollPos -= pageHeight;
								scrollPos = scrollPos < 0 ? 0 : scrollPos;
							}
							break;
						}
						case 6: case KEY_NUM6: { // right
							if (moveSelection(true)) {
								scrollPos += pageHeight;
								scrollPos = scrollPos > scrollMax ? scrollMax : scrollPos;
							}
							break;
						}
						case KEY_NUM1: {
							scrollPos = 0;
							break;
						}
						case KEY_NUM7: {
							scrollPos = scrollMax;
							break;
						}
					}
					break;
				}
                case $State_BookMenu: {
                	pages[0].handleKey(mapped);
                    break;
                }
				case $State_Cover: {
	            	state = $State_ListMenu;
	            	break;
				}
				case $State_ListMenu: case $State_ListBooks: case $State_ListRecency: case $State_ListSettings: case $State_ListPage4: case $State_ListPage5: {
	            	// Stays true while a key is down in the list or cover states; keyReleased
	            	// clears it.
	            	keyHeld = true;
	            	pages[state - $State_ListMenu].handleKey(mapped);
	            	break;
				}
			}
        } catch (final Exception ex) { }
    }

	protected void keyReleased(final int keyCode) {
        try {
            switch (state) {
				case $State_Cover: case $State_ListMenu: case $State_ListBooks: case $State_ListRecency: case $State_ListSettings: case $State_ListPage4: case $State_ListPage5: {
                	keyHeld = false;
                	break;
                }
            }
        } catch (final Exception ex2) { }
    }


	/**
	 * Reads the "bookcfg" record in the order saveConfig writes it. Both methods walk the
	 * bookmarks from the last slot down, so their order round-trips. Any failure, including a
	 * missing record, resets every field to its default with no bookmarks.
	 */
	static void loadConfig() {
		try {
			final DataInputStream recordStream = Game.openRecord("bookcfg");
			randomBook = recordStream.readBoolean(); // random book
			bookFontId = recordStream.readByte(); // font
			selectedIndex = recordStream.readShort();
			scrollPos = recordStream.readInt();
			int i = (bookmarks = new short[bookmarkCount = recordStream.readShort()]).length;
			while (--i >= 0) {
				bookmarks[i] = recordStream.readShort();
			}
		} catch (Exception ex) {  
			randomBook = false;
			selectedIndex = 0;
			scrollPos = 0;
			bookFontId = 0;
			bookmarkCount = 0;
			bookmarks = new short[0];
		}
	}

	/**
	 * Called once per frame while loading. Each call performs one step and returns, so the
	 * progress bar repaints between steps. progress is reset to 0 on every call, so a step that
	 * does not set it shows an empty bar.
	 */
	static void runLoader(Graphics g) throws Exception {
        progress = 0;
		switch (loadStep) {
		
		case $LoadStep_OldAssets: {
            paintFrame(g);

            ImageSheet.resetBuffer();
			// Step 0 frees the menus, the shared image buffer, the book text and any book font
			// other than baseFont. The background is kept only when menus are being loaded.
			Game.clearArray(pages, 2);
			pages = null;
            if (!loading && background != null) {
               	background.release();
				background = null;
			}

            textBytes = null;
	        segments = null;
	        lineBreaks = null;
	        if (bookFont != null && bookFont.fontId != baseFont.fontId) {
	        	bookFont.release();
	        	bookFont = null;
	        }
	        progress = 33 + 1;
			// both loading paths continue at step 100
			loadStep = $LoadStep_ResetUi;
			return;
		}

		default: {
			if (loading) {
				switch (loadStep) {
					case $LoadStep_ListPagedLoadAssets: {
						if (background == null) {
							// When the background survives from the splash pages, input is still
							// the open menu.pak stream and reading continues from where it stands.
							// Otherwise the menu resource is reopened at entry pageCount + 1 and
							// the background is reloaded from it.
							input = Game.openResourceAt("/menu.pak", 4 + pageCount - 3);
							final ImageSheet sheet = ImageSheet.load((short) 0, input);
							background = sheet.createTiles();
							background.setPosition(($GfxWidth - sheet.width) >> 1, ($GfxHeight - sheet.height) >> 1);
						}
						progress = 90;
						loadStep++;
						break;
					}
			
					case $LoadStep_ListPagedLoadMenus: {
						final TileGrid arrows = ImageSheet.load((short) 1024, input).createTiles();
						
						// Each page reads its items and then two ints for ListMenu. Page i takes
						// main-menu item i as its title, so page 0 must be built first.
						pages = new ListMenu[6];
						
						for (int i = 0; i < 6; i++) {
							byte[][] choiceItems = Game.readByteArrays(input);
							pages[i] = new ListMenu(input.readInt(), choiceItems.length, i == 0 ? new byte[0] : pages[0].items[i], input.readInt(), baseFont, listBgColor, listHint, listLineColor, listHighlightColor);
							
							switch(i) {
								case 0: {
									int j = 0;
									while (j < choiceItems.length) {
										pages[i].addItem(choiceItems[j ++]);
									}
									
									pages[0].x = 4;
									pages[0].y = 200;
									pages[0].arrows = arrows;
									break;
								}
								case 1: {
									// book titles come from 0.pak, after the pak id table
									final DataInputStream listStream = Game.openResourceAt("/0.pak", 0);
									// Skips the pak id table, whose length is a short, to reach
									// the title list.
									listStream.readFully(new byte[listStream.readShort()]);
									choiceItems = Game.readByteArrays(listStream);
									listStream.close();
									pages[i].setCapacity(choiceItems.length);
									int j = 0;
									while (j < choiceItems.length) {
										pages[i].addItem(choiceItems[j ++]);
									}
									break;
								}
								case 2: {
									final byte[][] bookNames = pages[1].items;
									// Bookmarked book indices are mapped to the titles on page 1,
									// so page 1 must be filled before this page.
									pages[i].setCapacity(bookmarkCount);
									int j = 0;
									while (j < bookmarkCount) {
										pages[i].addItem(bookNames[bookmarks[j ++]]);
									}
									choiceItems = null;
									break;
								}
								case 3: {
									int j = 0;
									while (j < choiceItems.length) {
										pages[i].addItem(choiceItems[j ++]);
									}

									pages[i].checked[0] = randomBook;
									for (int k = 3; --k >= 0;) {
										pages[i].checked[1 + k] = (bookFontId == k);
									}

									break;
								}
								default: {
									int j = 0;
									while (j < choiceItems.length) {
										pages[i].addItem(choiceItems[j ++]);
									}
									break;
								}
							}
					
							pages[i].layout();
							pages[i].listener = Game.mainScreen;
							// Menus taller or wider than the screen are clamped to its size.
							if (pages[i].height > $GfxHeight) {
								pages[i].height = $GfxHeight;
							}
							if (pages[i].width > $GfxWidth) {
								pages[i].width = $GfxWidth;
							}
							Game.clearArray(choiceItems, 3);
						}
						
						input.close();
						input = null;
						state = $State_ListMenu;
						loadStep = $LoadStep_Max;
						progress = 174;
						break;
					}
				}
			} else {
				switch (loadStep) {
					case $LoadStep_ResetUi: {
						pages = new ListMenu[1];
						// In book mode, pages[0] is the in-book menu that setupMenu fills.
						pages[0] = new ListMenu(0, 4, textChunks[1], 218, baseFont, listBgColor, listHint, listLineColor, listHighlightColor);
						pages[0].listener = Game.mainScreen;
						progress = 33 + 8;
						loadStep++;
						break;
					}
					case $LoadStep_InitConfig: {
						// Reusing baseFont when the ids match keeps step 0 from releasing the
						// shared menu font.
						bookFont = bookFontId == baseFont.fontId ? baseFont : FontRenderer.load(bookFontId);
						progress = 33 + 19;
						loadStep++;
						break;
					}
					
					case $LoadStep_LoadBookData: {
						// Book i comes from the pak named by pakIds[i + 1], entry i + 1; its text
						// is a short length followed by that many bytes.
						input = Game.openResourceAt("/" + pakIds[selectedIndex + 1] + ".pak", selectedIndex + 1);
						Game.readBytes(input, textBytes = new byte[input.readShort()], 0, textBytes.length);
						input.close();
						input = null;
						progress = 33 + 27;
						loadStep++;
						break;
					}

					case $LoadStep_ParseBook: {
						segmentIndex = 0;
						segmentCount = 0;
						segments = new short [ 20 ];

						// segments are separated by -1 bytes
						short lineStart = 0;
						int pos;
						for (pos = 0; pos < textBytes.length; pos++) {
							if (textBytes[pos] == -1) {
								segments = appendShort(segments, segmentCount++, lineStart);
								segments = appendShort(segments, segmentCount++, (short)(pos - lineStart));
								lineStart = (short)(pos + 1);
							}
						}
						if (lineStart < pos) {
							segments = appendShort(segments, segmentCount++, lineStart);
							segments = appendShort(segments, segmentCount++, (short)(pos - lineStart));
						}
						
						lineCount = 0;
						// This is only a starting capacity; appendShort grows the array as lines
						// are added.
						lineBreaks = new short [ segmentCount < 20 ? 20 : segmentCount ];
						
						// The marker's width decides whether a mid-word split leaves room to draw
						// it.
						breakWidth = bookFont.measure(markerGlyphs);
						progress = 33 + 36;
						loadStep++;
						break;
					}

					case $LoadStep_LayoutText: {
						// Each call wraps one segment, so the bar advances once per segment.
						if (segmentIndex < segmentCount) {
							final short startOffset = segments[segmentIndex];
							final short segLen = segments[segmentIndex + 1];
							short lineW = 0, srcPos = 0;
							int pos = 0, lastBreak = 0;
							while (pos < segLen) {
								lineW += bookFont.charWidth(textBytes[startOffset + pos]);
								pos++;
								// When the line exceeds 174 pixels, the last character is dropped
								// and findBreak moves pos back by an offset of 0 or less to a
								// split point.
								if (lineW > 174) {
									pos--;
									final int overflow = pos;
									pos += findBreak(textBytes, startOffset, startOffset + pos, startOffset + lastBreak, startOffset + segLen);
									// If the split lies inside a word and moved back at most one
									// character, and that character is narrower than the marker,
									// the marker would not fit. One more character is dropped and
									// a break is searched for again.
									if (textBytes[startOffset + pos] != breakByte && overflow - pos <= 1 && bookFont.measureRange(textBytes, startOffset + pos, overflow - pos) < breakWidth) {
										pos--;
										pos += findBreak(textBytes, startOffset, startOffset + pos, startOffset + lastBreak, startOffset + segLen);
									}
									final boolean midWord = textBytes[startOffset + pos] != breakByte;

									lineBreaks = appendShort(lineBreaks, lineCount++, (short)(startOffset + srcPos));
									// Negative length only when the split is mid-word and the
									// previous character is not a hyphen, so a marker is drawn.
									lineBreaks = appendShort(lineBreaks, lineCount++, (short)(midWord && textBytes[startOffset + pos - 1] != hyphenByte ? (srcPos - pos) : (pos - srcPos)));
									// A clean break skips the break byte itself; a mid-word split
									// starts the next line at pos.
									srcPos = (short)(midWord ? pos : (pos + 1));
									// A line never starts with the hyphen or break byte left by a
									// split.
									if (midWord && textBytes[startOffset + srcPos] == hyphenByte) {
										srcPos++;
									}
									if (textBytes[startOffset + srcPos] == breakByte) {
										srcPos++;
									}
									lineW = 0;
									continue;
								}
								if (pos < segLen && textBytes[startOffset + pos] == breakByte) {
									lastBreak = pos;
								}
							}
							// Whatever is left of the segment after the last split becomes its
							// final line.
							if (srcPos < pos) {
								lineBreaks = appendShort(lineBreaks, lineCount++, (short)(startOffset + srcPos));
								lineBreaks = appendShort(lineBreaks, lineCount++, (short)(pos - srcPos));
							}
							segmentIndex += 2;
							// Layout fills progress from 40% to 100% of 174. Example: with 10
							// shorts (5 segments), the first segment gives 174 * 52 / 100 = 90.
							progress = (174 * (40 + ((100 - 40) * segmentIndex / segmentCount))) / 100;
							break;
						}
						loadStep++;
						break;
					}
					case $LoadStep_Done: {
						int lineH = bookFont.getHeight();
						// line count minus the lines that fit on one screen, in pixels
						scrollMax = ((lineCount >> 1) - ($GfxHeight / lineH)) * lineH;
						// Example: 50 lines of 16 pixels with 13 visible give 37 * 16 = 592. A
						// book shorter than one screen clamps to 0, which hides the scroll bar.
						scrollMax = scrollMax < 0 ? 0 : scrollMax;

						state = $State_Book;

			        	loadStep = $LoadStep_Max;
						progress = 174;
						break;
					}
				}
			}
	        System.gc();Thread.sleep(10);Thread.yield();
			return;
		}
		}
	}

	/**
	 * Item 0 reloads the list menus. Item 1 adds the current book to bookmarks if it is not
	 * already there, then falls through to item 2, which returns to the book.
	 */
	void handleMenuAction() throws Exception {
        switch (pages[0].selected) {
	        case 0: {
	        	startLoading(true);
	            break;
	        }
	        case 1: {
				int i = bookmarkCount;
                // Scans from the end; i ends at -1 when the book is not found.
                while (--i >= 0 && bookmarks[i] != selectedIndex) { }
	            if (i < 0) {
					bookmarks = appendShort(bookmarks, bookmarkCount ++, selectedIndex);
				}
	        }
	        case 2: {
	            state = $State_Book;
	            break;
	        }
        }
	}

	/**
	 * Writes the fields loadConfig reads, in the same order, with bookmarks from last to first,
	 * and saves them under "bookcfg".
	 */
	static void saveConfig() throws Exception {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final DataOutputStream recordStream = new DataOutputStream(bos);
		recordStream.writeBoolean(randomBook);
		recordStream.writeByte(bookFontId);
		recordStream.writeShort(selectedIndex);
		recordStream.writeInt(scrollPos);
		int i = bookmarkCount;
		recordStream.writeShort(i);
		while (--i >= 0) {
			recordStream.writeShort(bookmarks[i]);
		}
        Game.saveRecord("bookcfg", bos);
	}
	
	/**
	 * Always restarts at step 0, so old assets are freed before new ones load.
	 */
	static void startLoading(boolean bLoadingPaged) {
		loading = bLoadingPaged;
		state = $State_Loading;
		loadStep = $LoadStep_OldAssets;
	}

	// stores value at index count, growing the array when it is full
	static short[] appendShort(final short[] array, final int count, final short value) {
	    short[] result = array;
	    // Grows to 2n + 1 up to 256 and to 1.5n beyond, e.g. 20 becomes 41 and 300 becomes 450; an
	    // empty array becomes length 1. Callers must keep the returned array.
	    if (count == array.length) {
	        if (count <= 256) {
	            result = new short[(count << 1) + 1];
	        }
	        else {
	            result = new short[count + (count >> 1)];
	        }
	        System.arraycopy(array, 0, result, 0, count);
	    }
	    result[count] = value;
	    return result;
	}
	
	/**
	 * Returns true when the caller should scroll, either because there is room in that direction
	 * or because no other book can be chosen. At the end of the text it picks another book, a
	 * random one when randomBook is set or else the next or previous index, starts loading it and
	 * returns false.
	 */
	boolean moveSelection(boolean forward) {
        if (!(forward && scrollPos == scrollMax || !forward && scrollPos == 0)) {
               	return true;
         } else {
        		boolean flag = false;
        		
        		if (randomBook) {
        			selectedIndex = (short)(Math.abs(rng.nextInt()) % (pakIds.length - 1));
        			flag = true;
        		} else {
		            if (forward) {
		            	// Example: 5 pak ids give books 0 to 3, so moving forward stops at 3.
		            	if (selectedIndex < pakIds.length - 1 - 1) {
		            		selectedIndex++;
		            		flag = true;
		            	}
		            	
		            } else {
		            	if (selectedIndex > 0) {
		            		selectedIndex--;
		            		flag = true;
		            	}
		            }
				}
	            if (flag) {
	                scrollPos = 0;
	                startLoading(false);
				} else {
                	return true;
				}
			}
			return false;		
	}
	
	/**
	 * Returns an offset of 0 or less from pos at which to break the line. It is -1 when the
	 * previous byte is lastBreak, and 0 when pos is itself a break byte. Otherwise it steps
	 * backward, accepting a split after a hyphen two bytes back or where the class values of
	 * neighbouring bytes match one of the tested patterns. Reaching a break byte first makes the
	 * result land on lastBreak. The loop stops at the offset reached once fewer than four bytes
	 * remain before start.
	 */
	static int findBreak(final byte[] text, final int start, final int pos, final int lastBreak, final int end) {
	    int offset;
	    if (pos - 1 == lastBreak) {
	        offset = -1;
	    }
	    else if (text[pos] == breakByte) {
	        offset = 0;
	    }
	    else {
	        for (offset = 0; pos + offset - 4 > start; --offset) {
	            if (text[pos + offset - 2] == breakByte) {
	                // Sets offset so that pos + offset equals lastBreak.
	                offset += lastBreak - (pos + offset);
	                break;
	            }
	            final byte before2 = charClasses[0xFF & text[pos + offset - 2]];
	            // A neighbour at or past end counts as class 0.
	            final byte at = (pos < end) ? charClasses[0xFF & text[pos + offset]] : 0;
	            final byte before1 = charClasses[0xFF & text[pos + offset - 1]];
	            if (((text[pos + offset - 2] == hyphenByte) | ((before2 == 3) & ((before1 == 1) | (before1 == 2)) | (before2 == 1) & (before1 == 1)) & (at != 0))) {
	                --offset;
	                break;
	            }
	            if (text[pos + offset - 3] == breakByte) {
	                offset += lastBreak - (pos + offset);
	                break;
	            }
	            final byte before3 = charClasses[0xFF & text[pos + offset - 3]];
	            final byte after1 = (pos < end - 1) ? charClasses[0xFF & text[pos + offset + 1]] : 0;
	            if (((pos < end) & (before1 == 2) & (at == 1) & ((before3 == 1) & (before2 == 2) | (before3 == 2) & (before2 == 1)) | (pos < end - 1) & ((before3 == 1) & (before2 == 2) & (before1 == 2) & (at == 2) & (after1 == 1)))) {
	                --offset;
	                break;
	            }
	            if (text[pos + offset - 4] == breakByte) {
	                offset += lastBreak - (pos + offset);
	                break;
	            }
	            if ((charClasses[0xFF & text[pos + offset - 4]] == 1) & (before3 == 2) & (before2 == 2) & (before1 == 2) & (at == 2) & (after1 == 1)) {
	                --offset;
	                break;
	            }
	        }
	    }
	    return offset;
	}

}
