/*
 * Runs the front-end menus as a small state machine: a scrollable list of string ids for each
 * menu, a name-entry screen for a new high score, the high-score table, a blinking title prompt, a
 * resize animation for the menu window and a link prompt. handleKey moves between menus or states
 * according to key codes. paint draws whatever the current state needs, and both methods read the
 * static layout fields that updateLayout fills. Entering state 4 through setState recomputes the
 * layout and animates the window from its current height to the new target, after which state 0
 * draws the list. buildMenus must have run before any key or paint, since both index menuItems.
 */
package src;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
	/**
	 * Index into menuItems of the menu on screen; it also indexes headerIds and the three
	 * back-navigation arrays.
	 */
	private int menuIndex;
	/**
	 * For each menu, the menu that Back (key 128) returns to.
	 */
	private int[] parentMenus = new int[11];
	/**
	 * savedCursors and savedScrolls hold, under each child menu's index, the parent's cursor and
	 * scroll offset from the moment the child was opened.
	 */
	private int[] savedCursors = new int[11];
	private int[] savedScrolls = new int[11];
	/**
	 * Row of menuItems[menuIndex] that is highlighted; FIRE or key 32 acts on it.
	 */
	private int cursor;
	private GameCanvas host;
	/**
	 * Kept in statics so a later MenuScreen reuses them; releaseResources drops them.
	 */
	public static Image bgImage = null;
	public static Image altBgImage = null;
	private static SpriteSheet panel = null;
	/**
	 * Set when the list or selection changes; the list state paints only while it is true and
	 * clears it, so a call with no change draws nothing.
	 */
	public static boolean dirty = false;
	/**
	 * Running y position shared by drawHeader and paint: drawHeader resets it to 30 and the
	 * callers keep adding row heights to it.
	 */
	private static int drawY;
	/**
	 * String id of the title above each menu, or 0 for none; a non-zero id also adds headerHeight
	 * to the window height.
	 */
	private int[] headerIds = {0, 0, 0, 0, 0, 10, 0, 0, 0, 20, 57};
	private static int listTop = 0;
	/**
	 * currentHeight is the settled window height, animHeight the height drawn this frame and
	 * targetHeight the height the layout wants; animProgress accumulates frame time during the
	 * animation.
	 */
	private static int currentHeight = 0;
	private static int animHeight = 0;
	private static int targetHeight = 0;
	private static int animProgress = 0;
	/**
	 * Values handled by handleKey and paint: 0 list, 1 name entry, 2 score table, 3 title prompt,
	 * 4 window animation, 5 link prompt, 6 opening a link.
	 */
	private static int state;
	/**
	 * True when the score table or another screen was opened from the main menu; the table then
	 * closes with key 128 instead of 32, and the soft keys change to match.
	 */
	public static boolean awaitingReturn = false;
	/**
	 * One array of item ids per menu, built by buildMenus; menu 9 holds level numbers rather than
	 * string ids, and menu 8 is null with a single language.
	 */
	private int[][] menuItems;
	/**
	 * visibleRows rows are shown, starting at index scrollOffset.
	 */
	private static int visibleRows = 0;
	private static int scrollOffset = 0;
	private static boolean hasNonZeroDigit = false;
	
	/**
	 * Switches state and does the entry work that some states need. State 4 goes straight to 0
	 * when the new layout needs no resize, so an unchanged height gives no animation; animProgress
	 * restarts at 0 either way. State 3 zeroes currentHeight so the next window grows from
	 * nothing, and state 1 clears the entered name.
	 */
	private void setState(int newState)
	{
		switch (newState)
		{
			case 4:
				if(updateLayout())
					state = 0;
				else
					state = newState;
				animProgress = 0;
				return;
				
			case 3:
				currentHeight = 0;
				break;
			
			case 1:
				
				for (int l = 0; l < GameCanvas.digits.length; l++) {
					GameCanvas.digits[l] = 0;
				}
				GameCanvas.digitCursor = 0;
				break;
				
			case 6:
				// Open the link; fall back to the idle state if the platform refuses
				try {
					// With no link, nothing is requested and the screen still moves on to state 4.
					if (GameResources.promptLinks[0] != null)
						host.midlet.platformRequest(GameResources.promptLinks[0]);
				} catch (Exception et) {
					state = 0;
					return;
				}
				
				setState(4);
				return;
		}
		state = newState;
	}


	/**
	 * Loads the shared images only when they are not already cached, then builds the menus, which
	 * also enters startState. currentHeight is reset first so that a state 4 start animates from
	 * zero height.
	 */
	public MenuScreen(GameCanvas host, int startState) {
		this.host = host;
		// Back from the main menu opens menu 5, whose item 36 quits the game and item 37
		// returns to menu 0.
		parentMenus[0] = 5;
		if (bgImage == null)
			bgImage = GameResources.loadRawImage(GameResources.backLabel, 0);
		if (altBgImage == null)
			altBgImage = GameResources.loadRawImage(GameResources.backLabel, 1);
		if (panel == null) {
			panel = new SpriteSheet(GameResources.deskLabel, GameResources.loadRawImage(GameResources.deskLabel, 1));
		}
		if (GameScreen.itemSprites == null)
			GameScreen.itemSprites = new SpriteSheet("ITEM", GameResources.loadRawImage("ITEM", 0));
		currentHeight = 0;
		buildMenus(startState);
		GameScreen.initWaves();
		// Run again after buildMenus so visibleRows and targetHeight match menu 0 even when
		// startState did not pass through state 4.
		updateLayout();
	}
	
	/**
	 * Recomputes the row count and target window height for menuIndex and resets the scroll. It
	 * returns true when the window already has the target height, which setState(4) uses to skip
	 * the animation.
	 */
	private boolean updateLayout()
	{	
		// Rows that fit below the 76-pixel top area, the bottom padding on both sides and the
		// optional header. With canvasHeight 320, barHeight 10, headerHeight 20 and lineHeight 20:
		// (320 - 76 - 20 - 20) / 20 = 10 rows.
		visibleRows = (GameResources.canvasHeight - 76 - (GameCanvas.barHeight << 1) - (headerIds[menuIndex] != 0 ? GameResources.headerHeight : 0)) / GameResources.lineHeight;
		// Short menus shrink the window to their item count; menu 5 with 2 items gets 2 rows.
		if (visibleRows > menuItems[menuIndex].length) {
			visibleRows = menuItems[menuIndex].length;
		}
		// paint recomputes listTop before using it, both in state 4 and in the list state.
		listTop = 76 + (GameResources.canvasHeight - 76) >> 1;
		// One extra row of height is added around the items. With 4 visible rows, lineHeight 20
		// and a header of 20, the target is 5 * 20 + 20 = 120.
		targetHeight = (visibleRows + 1) * GameResources.lineHeight;
		if (headerIds[menuIndex] != 0) {
			targetHeight += GameResources.headerHeight;
		}
		// Each new layout starts at the top of the list; Back restores the parent's scroll after
		// this call.
		scrollOffset = 0;
		return targetHeight == currentHeight;
	}
	
	/**
	 * Builds the item ids of every menu from the current records and settings, then sets the soft
	 * key codes and enters startState. Menus 5, 7 and 10 are fixed in the literal; the others are
	 * replaced below.
	 */
	public final void buildMenus(int startState)
	{
		int[][] loadedItems = {new int[0], new int[0], new int[0], new int[0], new int[0], {37, 36}, new int[0], {3, 4, 5}, new int[0], new int[0], {36, 37}, new int[0], new int[0]};
		// Reloaded first because saveCount, highestLevel and langCount decide the sizes below.
		GameResources.syncRecords(false);


		// As handleKey maps them: 11 starts the new-game path, 15 opens menu 4, 52 shows the score
		// table and 70 opens screen 75.
		loadedItems[0] = new int[4];

		loadedItems[0][0] = 11;

		loadedItems[0][1] = 15;

		loadedItems[0][2] = 52;
		loadedItems[0][3] = 70;

		int l1;
		int i = 0;
		// The array is sized from the same two conditions that add the optional entries, so it
		// holds no unused slots. Order: 12 if a slot is saved, always 17, then 20 if a level was
		// reached.
		loadedItems[1] = new int[1 + (GameResources.saveCount > 0 ? 1 : 0) + (GameResources.highestLevel > 0 ? 1 : 0)];

		if (GameResources.saveCount > 0) {

			loadedItems[1][i++] = 12;
		}

		loadedItems[1][i++] = 17;

		if (GameResources.highestLevel > 0) {

			loadedItems[1][i] = 20;
		}


		// Menus 2 and 3 always have three rows, one per save slot; paint draws slot cards for them
		// instead of these ids.
		loadedItems[2] = new int[3];

		for (l1 = 0; l1 < 3; l1++) {
			loadedItems[2][l1] = 14;
		}


		loadedItems[3] = new int[3];

		for (l1 = 0; l1 < 3; l1++) {
			loadedItems[3][l1] = 14;
		}
		
		int pos = 0;
		// Optional language entry 48, then sound and vibration toggles whose ids are 27 and 29
		// when on and 28 and 30 when off, then 16. With two languages, sound off and vibration on,
		// this is {48, 28, 29, 16}.
		loadedItems[4] = new int[2 + (GameResources.langCount > 1 ? 1 : 0) + 1];
		if (GameResources.langCount > 1) {
			loadedItems[4][pos++] = 48;
		}
		loadedItems[4][pos++] = 27 + (GameResources.soundEnabled ? 0 : 1);
		loadedItems[4][pos++] = 29 + (GameResources.vibrationEnabled ? 0 : 1);
		loadedItems[4][pos] = 16;
		
		// In handleKey, 19 sets three lives with gameMode 1 and 18 sets no lives with gameMode 0.
		loadedItems[6] = new int[2];

		loadedItems[6][0] = 19;

		loadedItems[6][1] = 18;

		// Language ids start at 31, so handleKey maps the chosen row back with value - 31. With
		// one language, menu 8 is null and item 48 is not offered.
		if (GameResources.langCount > 1) {
			loadedItems[8] = new int[GameResources.langCount];

			for (int k = 0; k < GameResources.langCount; k++) {
				loadedItems[8][k] = k + 31;
			}

		} else {
			loadedItems[8] = null;
		}

		if (GameResources.highestLevel > 0) {

			// Menu 9 lists levels 1 through highestLevel as plain numbers, which paint draws with
			// valueOf, not as string ids.
			loadedItems[9] = new int[GameResources.highestLevel];

			for (int i2 = 0; i2 < GameResources.highestLevel; i2++) {
				loadedItems[9][i2] = i2 + 1;
			}

		}
		menuItems = loadedItems;
		// The list repaints once the new state allows it.
		dirty = true;
		host.leftKey = 4;
		host.rightKey = 5;
		setState(startState);
	}
	
	/**
	 * Drops the menu data and cached images. Only indices 0 to 10 are cleared before the whole
	 * array is released. handleKey and paint both index menuItems, so neither can run afterwards.
	 */
	public final void releaseResources()
	{
		bgImage = null;
		altBgImage = null;
		for (int i = 0; i < 11; i++)
			menuItems[i] = null;
		menuItems = null;
		panel = null;
	}

	
	/**
	 * Dispatches by state. The list case navigates menus, stores parent, cursor and scroll on each
	 * change, and animates through state 4. State 4 ignores keys, so input during the resize is
	 * dropped.
	 */
	public final void handleKey(int keyCode)
	{
		switch (state) {
			case 1: {
				// Works on a local copy of the cursor and writes it back at the end of the case.
				int digitCursor = GameCanvas.digitCursor;
				int[] digits = GameCanvas.digits;
				char[] chars = GameCanvas.digitChars;
				
				// Left and right wrap around the name positions, and FIRE also advances. Up and
				// down step the selected position through digitChars and wrap; index 0 is the
				// character paint shows as an underscore.
				if (keyCode == Canvas.LEFT) {
					if (--digitCursor < 0) {
						digitCursor = digits.length - 1;
					}
				} else if (keyCode == Canvas.RIGHT || keyCode == Canvas.FIRE) {
					if (++digitCursor >= digits.length) {
						digitCursor = 0;
					}
				} else if (keyCode == Canvas.DOWN) {
					if (++digits[digitCursor] >= chars.length) {
						digits[digitCursor] = 0;
					}
				} else if (keyCode == Canvas.UP) {
					if (--digits[digitCursor] < 0) {
						digits[digitCursor] = chars.length - 1;
					}
				} else if (keyCode == 32) {
					StringBuffer playerName = new StringBuffer();
					int len = 6;

					// Trailing zeros are trimmed over six positions, so digits {3,0,5,0,0,0} give
					// a three-character name that keeps the inner chars[0].
					while (len > 0 && digits[len - 1] == 0) {
						len--;
					}
					hasNonZeroDigit = false;

					for (int i = 0; i < len; i++) {
						playerName.append(String.valueOf(chars[digits[i]]));
						if (digits[i] != 0) {
							hasNonZeroDigit = true;
						}
					}

					// A name with no non-blank character is stored as "AAAAAA". The score is
					// passed as a one-element array.
					GameResources.insertScore(hasNonZeroDigit ? playerName.toString() : "AAAAAA", new int[] {GameResources.score});
					GameResources.syncRecords(true);
					// After saving, the score table is shown.
					setState(2);
				}
				
				GameCanvas.digitCursor = digitCursor;
				break;
			}
				
				
				
			
			case 2: {
				// Key 32 closes the table after name entry; when the table was opened from the
				// main menu, only key 128 closes it, matching the soft keys paint draws.
				if ((!awaitingReturn && keyCode == 32) || (awaitingReturn && keyCode == 128)) {
					dirty = true;
					awaitingReturn = false;
					setState(4);
					// A completed game goes on to screen 76 once the window animation has been
					// started.
					if (GameResources.gameCompleted) {
						GameResources.gameCompleted = false;
						host.showScreen(76);
					}
				}
				break;
			}
				
			
			case 3: {
				// Any non-zero key on the title prompt opens the menu window.
				if (keyCode != 0) {
					setState(4);
				}
				break;
			}
				
			case 4: {
				break;
			}
			
			case 5: {
				// 32 accepts the prompt and opens its link through state 6; 128 declines it and
				// clears promptPending. Other keys are ignored.
				if (keyCode != 32 && keyCode != 128) {
					break;
				}
				dirty = true;
				awaitingReturn = false;
				GameResources.promptLines[0] = null;
				if (keyCode == 32) {
					setState(6);
					break;
				}
				GameResources.promptPending = false;
				setState(4);
				break;
			}
				
				
				
			default: {
				dirty = true;
				
				// Up wraps. When the list is longer than the window, reaching a row near the end
				// moves the view to the last page; otherwise the view follows upward. With 12
				// items and 8 rows the threshold is 12 - 8 + 2 - 1 = 5, so cursors 6 to 11 give
				// scrollOffset 4.
				if (keyCode == Canvas.UP && menuItems[menuIndex].length > 1) {
					cursor = (cursor > 0 ? cursor - 1 : menuItems[menuIndex].length - 1);
					
					if (menuItems[menuIndex].length > visibleRows) {
						if (cursor > menuItems[menuIndex].length - visibleRows + (visibleRows >> 2) - 1) {
							scrollOffset = menuItems[menuIndex].length - visibleRows;
						} else if (scrollOffset > 0) {
							scrollOffset--;
						}
					}
					
				} else if (keyCode == Canvas.DOWN && menuItems[menuIndex].length > 1) {
					// Down wraps. The view stays at the top until the cursor passes visibleRows/2
					// + visibleRows/4, then scrolls one row per step up to the last page. With 12
					// items and 8 rows, cursors 0 to 6 keep offset 0, 7 gives 1 and 10 and 11 give
					// 4.
					cursor = (cursor >= menuItems[menuIndex].length - 1 ? 0 : cursor + 1);
					
					if (menuItems[menuIndex].length > visibleRows) {
						if (cursor <= (visibleRows >> 1) + (visibleRows >> 2)) {
							scrollOffset = 0;
						} else if (scrollOffset <= menuItems[menuIndex].length - visibleRows - 1) {
							scrollOffset++;
						}
					}
					
				} else if (keyCode == Canvas.FIRE || keyCode == 32) {
					// lastMenuIndex and lastCursor let the code after the switch tell whether a
					// submenu was entered.
					int value = menuItems[menuIndex][cursor];
					int lastMenuIndex = menuIndex;
					int lastCursor = cursor;
					
					switch (menuIndex) {
						case 0: {
							if (value == 11) {
								GameResources.currentLevel = 0;
								GameResources.saveSlot = -1;
								GameResources.gameMode = 1;
								
								// With no level reached and no save, the continue menu is skipped:
								// play goes to menu 6, or to the difficulty menu with slot 0 when
								// hasProgress is false.
								if (GameResources.highestLevel <= 0 && GameResources.saveCount <= 0) {
									if (GameResources.hasProgress) {
										menuIndex = 6;
									} else {
										GameResources.introSeen = false;
										GameResources.saveSlot = 0;
										menuIndex = 7;
									}
								} else {
									menuIndex = 1;
								}
							} else if (value == 15) {
								menuIndex = 4;
							} else if (value == 52) {
								// The score table is a state of this screen, so menuIndex stays at
								// 0; awaitingReturn makes key 128 close it.
								setState(2);
								awaitingReturn = true;
							} else if (value == 70) {
								host.showScreen(75);
								awaitingReturn = true;
							}
							break;
						}
						
						case 1: {
							if (value == 17) {
								GameResources.allCollected = true;
								GameResources.introSeen = false;
								if (GameResources.hasProgress) {
									menuIndex = 6;
								} else {
									menuIndex = 7;
								}
							} else if (value == 12) {
								menuIndex = 2;
							} else if (value == 20) {
								menuIndex = 9;
							}
							break;
						}
						
						case 2: {
							// Here cursor is a slot index; the records are reloaded before the
							// slot is read.
							if (cursor < 3) {
								GameResources.syncRecords(false);
							}
							// An empty slot (null or level -1) does nothing; a filled one restores
							// its seven fields and starts play through screen 128.
							if (GameResources.saveSlots[cursor] != null && GameResources.saveSlots[cursor][0] != -1) {
								GameResources.currentLevel = GameResources.saveSlots[cursor][0];
								GameResources.gameMode = GameResources.saveSlots[cursor][1];
								GameResources.difficulty = GameResources.saveSlots[cursor][2];
								GameResources.score = GameResources.saveSlots[cursor][3];
								GameResources.checkpoint = GameResources.saveSlots[cursor][4];
								GameResources.savedLives = GameResources.saveSlots[cursor][5];
								GameResources.allCollected = GameResources.saveSlots[cursor][6] != 0;
								GameResources.saveSlot = cursor;
								GameResources.introSeen = true;
								
								host.showScreen(128);
							}
							break;
						}
						
						case 3: {
							// An empty slot (level below 0) is used at once; a filled one asks to
							// overwrite through menu 10.
							GameResources.saveSlot = cursor;
							
							if (GameResources.saveSlots[cursor][0] < 0) {
								host.showScreen(128);
							} else {
								menuIndex = 10;
							}
							break;
						}
						
						case 4: {
							if (value == 48) {
								menuIndex = 8;
							} else if (value == 16) {
								host.showScreen(76);
								awaitingReturn = true;
							} else if (value == 27 || value == 28) {
								// Flips the setting, rewrites this row's id so the label changes
								// at once, saves, and restarts or stops the sound.
								GameResources.soundEnabled = !GameResources.soundEnabled;
								menuItems[4][cursor] = 27 + (GameResources.soundEnabled ? 0 : 1);
								GameResources.syncRecords(true);
								if (GameResources.soundEnabled) {
									GameResources.stopSound();
									GameResources.queueSound(0, true);
								} else {
									GameResources.stopSound();
								}
							} else if (value == 29 || value == 30) {
								GameResources.vibrationEnabled = !GameResources.vibrationEnabled;
								menuItems[4][cursor] = 29 + (GameResources.vibrationEnabled ? 0 : 1);
								GameResources.syncRecords(true);
								if (GameResources.vibrationEnabled) {
									GameCanvas.vibrate(1000);
								}
							} else if (value == 58) {
								// mode cycles 0, 1, 2, 0.
								switch (GameResources.mode) {
									case 0:
										GameResources.mode = 1;
										break;
									case 1:
										GameResources.mode = 2;
										break;
									case 2:
										GameResources.mode = 0;
										break;
								}
								GameResources.syncRecords(true);
							}
							break;
						}
						
						case 5: {
							if (value == 36) {
								host.quit();
							} else {
								menuIndex = 0;
							}
							break;
						}
						
						case 6: {
							menuIndex = 7;
							if (value == 19) {
								GameResources.savedLives = 3;
								GameResources.gameMode = 1;
							} else if (value == 18) {
								GameResources.savedLives = 0;
								GameResources.gameMode = 0;
							}
							break;
						}
						
						case 7: {
							// Menu 7 holds ids 3, 4 and 5, so difficulty is 0, 1 or 2, and the
							// easiest gets 5 lives instead of 3.
							GameResources.difficulty = value - 3;
							GameResources.score = 0;
							GameResources.savedLives = (GameResources.difficulty == 0 ? 5 : 3);
							// gameMode 2 is set only by the level menu, so a chosen level starts
							// at once without asking for a slot.
							if (GameResources.gameMode == 2) {
								host.showScreen(128);
							} else if (GameResources.saveCount > 0) {
								menuIndex = 3;
							} else {
								GameResources.saveSlot = 0;
								host.showScreen(128);
							}
							break;
						}
						
						case 8: {
							// Row ids start at 31, so the chosen id minus 31 is the language
							// index.
							GameResources.selectedLang = value - 31;
							GameResources.loadLanguage(GameResources.selectedLang);
							GameResources.syncRecords(true);
							
							// Goes back to the parent and returns. Without the return, the check
							// below would see the changed menuIndex and record menu 8 as the
							// parent of menu 4, breaking Back.
							handleKey(128);
							return;
						}
						
						case 9: {
							GameResources.allCollected = false;
							GameResources.gameMode = 2;
							GameResources.currentLevel = value - 1;
							menuIndex = 7;
							break;
						}
						
						case 10: {
							if (value == 36) {
								host.showScreen(128);
							} else {
								// Any other choice backs out to the slot menu, as in case 8.
								handleKey(128);
								return;
							}
							break;
						}
					}
					
					if (lastMenuIndex != menuIndex) {
						// The difficulty menu opens on its middle row, id 4; every other menu
						// opens on its first row.
						cursor = (menuIndex == 7 ? 1 : 0);
						// The parent and the cursor and scroll to return to are stored under the
						// child's index, so Back from the child restores them.
						parentMenus[menuIndex] = lastMenuIndex;
						
						savedCursors[menuIndex] = lastCursor;
						savedScrolls[menuIndex] = scrollOffset;
						scrollOffset = 0;
						
						setState(4);
					}
					
				} else if (keyCode == 128) {
					// Read before menuIndex changes, as both arrays are indexed by the child.
					int scroll = savedScrolls[menuIndex];
					cursor = savedCursors[menuIndex];
					
					menuIndex = parentMenus[menuIndex];
					setState(4);
					// The new layout put the list back at its first row; the parent's scroll
					// returns after it.
					scrollOffset = scroll;
				}
				
				break;
			}
		}
	}
	
	
	
	
	
	/**
	 * Draws the alternate backdrop when asked for and loaded, otherwise the main one; with neither
	 * loaded, nothing is drawn.
	 */
	private static void drawBackground(Graphics g, boolean useAlt)
	{
		if (useAlt && altBgImage != null) {
			g.drawImage(altBgImage, 0, 0, 0);
		} else if (bgImage != null) {
			g.drawImage(bgImage, 0, 0, 0);
		}
	}

	/**
	 * Draws the current state. Name entry, the score table and the title prompt redraw on every
	 * call, the list state draws only while dirty, and states 5 and 6 draw nothing here.
	 */
	public final void paint(Graphics gfx) {
		int boxX = 0;
		int rowY = 0;
		switch (state) {
			case 1: {
				GameResources.setFont(GameResources.menuFont);
				GameScreen.drawWaves(gfx, 11151165, panel);
				GameResources.setFont(0);
				if (GameResources.gameCompleted) {
					GameResources.drawString(gfx, GameResources.getString(2), GameResources.centerX, GameResources.screenHeight >> 4, 1);
				} else {
					GameResources.drawString(gfx, GameResources.getString(1), GameResources.centerX, GameResources.screenHeight >> 4, 1);
				}
				GameResources.setFont(GameResources.menuFont);
				GameResources.drawString(gfx, GameResources.getString(49), GameResources.centerX, (GameResources.screenHeight / 3) + (GameResources.capHeight / 2), 1);
				// The six characters sit 2 * capWidth apart, with position 2 on centerX. With
				// centerX 120 and capWidth 8 they start at 88, and the cursor is drawn one pixel
				// left of the selected character.
				boxX = (GameResources.centerX + ((GameResources.capWidth << 1) * (GameCanvas.digitCursor - 2))) - 1;
				rowY = GameResources.centerY + 3;
				for (int i2 = 0; i2 < 6; i2++) {
					String value = String.valueOf(GameCanvas.digitChars[GameCanvas.digits[i2]]);
					if (GameCanvas.digits[i2] == 0) {
						value = "_";
					}
					GameResources.drawString(gfx, value, GameResources.centerX + ((GameResources.capWidth << 1) * (i2 - 2)), rowY, 1);
				}
				gfx.setClip(0, 0, GameResources.screenWidth, GameResources.screenHeight);
				GameCanvas.drawCursorBox(gfx, boxX, rowY + (GameResources.capHeight << 1), GameResources.capWidth, GameResources.capWidth, 11917298, 0);
				GameCanvas.drawCursorFrame(gfx, boxX, rowY + 2, GameResources.capWidth, GameResources.capWidth, 11917298, 0);
				GameResources.drawString(gfx, GameResources.getString(54) + ": " + GameResources.score, GameResources.centerX, (GameResources.screenHeight >> 1) + (GameResources.capHeight * 3), 1);
				host.drawSoftKeys(gfx, 5, -1);
				break;
			}
			case 2:
				drawHeader(gfx, 52);
				GameResources.setFont(GameResources.menuFont);
				// Column labels, then five rows of name and score, aligned left and right at a
				// margin of 1/32 of the width.
				GameResources.drawString(gfx, GameResources.getString(51), GameResources.screenWidth >> 5, drawY, 0);
				GameResources.drawString(gfx, GameResources.getString(54), GameResources.screenWidth - (GameResources.screenWidth >> 5), drawY, 2);
				drawY += GameResources.capHeight / 2;
				for (int j2 = 0; j2 < 5; j2++) {
					drawY += GameResources.capHeight;
					GameResources.drawString(gfx, GameResources.highScores[j2][0], GameResources.screenWidth >> 5, drawY, 0);
					GameResources.drawString(gfx, GameResources.highScores[j2][1], GameResources.screenWidth - (GameResources.screenWidth >> 5), drawY, 2);
				}
				// The soft keys follow the key that closes the table in handleKey.
				host.drawSoftKeys(gfx, awaitingReturn ? -1 : 5, awaitingReturn ? 4 : -1);
				break;
			case 3:
				GameResources.setFont(GameResources.menuFont);
				gfx.setClip(0, 0, GameResources.canvasWidth, GameResources.canvasHeight);
				drawBackground(gfx, false);
				// The prompt shows only in the upper half of each 1024 ms cycle, so it blinks.
				if ((System.currentTimeMillis() & 1023L) > 511L) {
					GameResources.drawString(gfx, GameResources.getString(8), GameResources.titleX, GameResources.canvasHeight - GameResources.titlePromptOffset, 1);
				}
				break;
			case 4:
				gfx.setClip(0, 0, GameResources.canvasWidth, GameResources.canvasHeight);
				drawBackground(gfx, true);
				// animProgress was reset to 0 when state 4 was entered.
				animProgress += GameCanvas.frameDelta;
				if (currentHeight > targetHeight) {
					// The height moves one pixel for every 4 units of accumulated frameDelta,
					// toward the target.
					animHeight = currentHeight - (animProgress >> 2);
				} else {
					animHeight = currentHeight + (animProgress >> 2);
				}
				// Keeps the window centred between the 76-pixel top area and the bar. With
				// currentHeight 120, target 80 and animProgress 40, animHeight is 120 - 10 = 110.
				listTop = 76 + ((GameResources.canvasHeight - 76 - GameCanvas.barHeight) >> 1) - (animHeight >> 1);
				GameScreen.drawWindowFrame(gfx, GameResources.panelLeft, listTop, GameResources.canvasWidth - GameResources.panelInset, animHeight);
				// Ends once animHeight reaches or passes the target in the direction of travel;
				// the height snaps to the target and state 0 takes over.
				if ((animHeight >= targetHeight && currentHeight <= targetHeight) || (animHeight <= targetHeight && currentHeight > targetHeight)) {
					currentHeight = targetHeight;
					animHeight = targetHeight;
					setState(0);
				}
				break;
			case 5:
				break;
			case 6:
				break;
			default:
				if (dirty) {
					dirty = false;
					// The save menus draw three slot cards instead of the list, and the filled
					// card marks the cursor. A used slot shows level plus one, mode, difficulty
					// and score; an empty slot shows string 14.
					if (menuIndex == 3 || menuIndex == 2) {
						if (menuIndex == 3) {
							drawHeader(gfx, 13);
						} else {
							drawHeader(gfx, 12);
						}
						GameResources.setFont(GameResources.menuFont);
						gfx.setColor(11917298);
						drawY += GameResources.capHeight >> 1;
						for (int k2 = 0; k2 < 3; k2++) {
							gfx.setClip(0, 0, GameResources.canvasWidth, GameResources.canvasHeight);
							if (k2 == cursor - scrollOffset) {
								gfx.fillRect(3, (drawY + GameResources.capHeight), GameResources.canvasWidth - 6, GameResources.capHeight << 1);
							} else {
								gfx.drawRect(3, (drawY + GameResources.capHeight), GameResources.canvasWidth - 6, GameResources.capHeight << 1);
							}
							drawY += GameResources.capHeight;
							if (GameResources.saveSlots[k2][0] >= 0) {
								GameResources.drawString(gfx, GameResources.getString(23) + String.valueOf(GameResources.saveSlots[k2][0] + 1), GameResources.screenWidth >> 5, drawY, 0);
								GameResources.drawString(gfx, GameResources.getString(18 + GameResources.saveSlots[k2][1]), GameResources.screenWidth - (GameResources.screenWidth >> 5), drawY, 2);
								drawY += GameResources.capHeight;
								GameResources.drawString(gfx, GameResources.getString(3 + GameResources.saveSlots[k2][2]), GameResources.screenWidth >> 5, drawY, 0);
								GameResources.drawString(gfx, GameResources.getString(54) + ": " + String.valueOf(GameResources.saveSlots[k2][3]), GameResources.screenWidth - (GameResources.screenWidth >> 5), drawY, 2);
							} else {
								GameResources.drawString(gfx, GameResources.getString(14), GameResources.titleX, drawY, 1);
								drawY += GameResources.capHeight;
							}
							drawY += GameResources.capHeight >> 1;
						}
						host.drawSoftKeys(gfx, awaitingReturn ? -1 : 5, 4);
						return;
					}
					gfx.setClip(0, 0, GameResources.canvasWidth, GameResources.canvasHeight);
					drawBackground(gfx, true);
					// Same centring as the animation, using the settled height.
					drawY = 76 + ((GameResources.canvasHeight - 76 - GameCanvas.barHeight) >> 1) - (currentHeight >> 1);
					listTop = drawY;
					GameScreen.drawWindowFrame(gfx, GameResources.panelLeft, drawY, GameResources.canvasWidth - GameResources.panelInset, currentHeight);
					if (headerIds[menuIndex] != 0) {
						GameResources.setFont(GameResources.menuFont);
						GameResources.drawString(gfx, GameResources.getString(headerIds[menuIndex]), GameResources.titleX, drawY, 1);
						drawY += GameResources.headerHeight;
					}
					drawY += (GameResources.lineHeight >> 1);
					GameResources.setFont(GameResources.menuFont);
					// Only rows scrollOffset to scrollOffset + visibleRows - 1 are drawn; the
					// cursor row gets a filled bar clipped to one text line.
					for (int i = scrollOffset;i < scrollOffset + visibleRows; i++) {
						if (cursor == i) {
							gfx.setColor(14364744);
							gfx.setClip(GameResources.panelLeft - 3, drawY, (GameResources.canvasWidth - GameResources.panelInset) + 7, GameResources.capHeight);
							gfx.fillRect(GameResources.panelLeft - 3, drawY, (GameResources.canvasWidth - GameResources.panelInset) + 7, GameResources.capHeight);
						}
						// Level menu items are numbers drawn as text; the other menus hold string
						// ids.
						if (menuIndex == 9) {
							GameResources.drawStringAnimated(gfx, String.valueOf(menuItems[menuIndex][i]), GameResources.titleX, drawY, 1, cursor == i);
						} else {
							GameResources.drawStringAnimated(gfx, GameResources.getString(menuItems[menuIndex][i]), GameResources.titleX, drawY, 1, cursor == i);
						}
						drawY += GameResources.capHeight;
					}
					// Bit 256 of the clock toggles every 256 ms, so the arrows blink. Frame 5
					// marks rows above the view and frame 6 rows below it.
					if ((System.currentTimeMillis() & 256L) > 64L) {
						if (scrollOffset != 0) {
							GameCanvas.uiSprites.paintFrame(gfx, (GameResources.canvasWidth - GameResources.panelInset) + GameResources.panelLeft, listTop + (headerIds[menuIndex] != 0 ? GameResources.lineHeight << 1 : 0), 5);
						}
						if (scrollOffset + visibleRows < menuItems[menuIndex].length) {
							GameCanvas.uiSprites.paintFrame(gfx, (GameResources.canvasWidth - GameResources.panelInset) + GameResources.panelLeft, listTop + currentHeight, 6);
						}
					}
					host.drawSoftKeys(gfx, 5, 4);
				}
				break;
		}
	}
	
	/**
	 * Draws the wave backdrop, a two-tone rule one lineHeight below y 30 and the title string, and
	 * leaves drawY at 30 for the caller to continue from.
	 */
	private static void drawHeader(Graphics g, int labelIndex)
	{
		drawY = 30;
		GameScreen.drawWaves(g, 11151165, panel);
		g.setClip(0, 0, GameResources.canvasWidth, GameResources.canvasHeight);
		int k = GameResources.lineHeight;
		g.setColor(15658734);
		g.drawLine(GameResources.canvasWidth >> 5, drawY + k, GameResources.canvasWidth - (GameResources.canvasWidth >> 5), drawY + k);
		g.setColor(0);
		g.drawLine(GameResources.canvasWidth >> 5, (drawY + k + 1), GameResources.canvasWidth - (GameResources.canvasWidth >> 5), (drawY + k + 1));
		GameResources.setFont(0);
		GameResources.drawString(g, GameResources.getString(labelIndex), GameResources.titleX, drawY, 9);
	}
}
