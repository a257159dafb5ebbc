/*
 * Acts as one of four screens, chosen by the constructor: the no-argument constructor leaves mode
 * at 0 for the main menu, MenuScreen(int) sets -1 for a profile editor, MenuScreen(int, int) sets
 * 1 for a multiple-choice test, and MenuScreen(int, int, int) sets 2 for the record list. Each
 * public lifecycle entry point (pause, enter, load, keyPressed, update, paint, leave, unload)
 * tests mode != 2, then != 1, then != -1, and falls through to the matching mode's method. Many
 * instance fields hold different meanings per mode, as their comments note. Static fields are
 * shared by every instance: the menu state, the collected test answers, the answer layout and the
 * background scroll. A test instance gets its file and record through setTest before it is shown.
 * The menu then reads that instance's finished flag and the static answers when control returns.
 */
package unnamed;

import app.App;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class MenuScreen extends Screen
{
	/**
	 * Static, so it is shared by all instances; only the no-argument constructor resets it to 1.
	 * updateMenu drives it through 1 intro setup, 2 sound prompt, 3 logo animation, 4 press a key,
	 * 5 menu navigation, 6 auto-scrolling text, 7 user-scrolled text and 8 returning from a test.
	 */
	public static byte menuState;
	/**
	 * Maps a layout position in the menu file to a row of lines after one row is removed; position
	 * 6 holds -1, later positions are shifted down by one.
	 */
	public byte[] itemIds;
	/**
	 * Menu rows in menu mode, the test file's lines in test mode and the record option list in
	 * list mode.
	 */
	public String[] lines;
	/**
	 * Highlighted row, counted from firstItem rather than from the start of lines.
	 */
	public byte selected;
	//Menu scroll offset; sub-state in the profile, test and list modes
	public int scrollOffset;
	//Menu scroll target; record index in the profile and test modes; sub-state in the list mode
	public int scrollTarget;
	//Menu scroll position; progress bar width in the list mode
	public int scrollPos;
	/**
	 * Lower clamp for scrollPos, recomputed by paintMenu together with scrollMax whenever
	 * scrollPos holds Integer.MAX_VALUE.
	 */
	public int scrollMin;
	//Menu scroll limit; selected row in the profile mode; scroll target in the list mode
	public int scrollMax;
	//First visible menu item; birth day in the profile mode
	public byte firstItem;
	//Visible menu items; date digit in the profile mode; answer count in the test mode
	public byte visibleCount;
	//Animated cursor x; selected record in the list mode
	public int cursorX;
	//Cursor target x; progress bar x in the list mode
	public int targetX;
	/**
	 * Vertical offset of the help or about text passed to App.drawScrollingList; zero or negative
	 * while scrolling.
	 */
	public int textY;
	//Text scroll speed; birth month in the profile mode
	public byte scrollSpeed;
	/**
	 * One-based number of the chosen test, used to build both the test file name and the result
	 * text name.
	 */
	public byte testNumber;
	//Music saved while interrupted; test file in the test mode
	public String resourceName;
	/**
	 * Only loaded for the intro animation (states 1 to 3); releaseAnimation drops it again.
	 */
	public Image logoImage;
	/**
	 * Frames left to wait once both balls rest; initAnimation sets two seconds' worth, e.g. 2 *
	 * (1000 / 50) = 40 frames for a 50 ms frame delay.
	 */
	public int animationTimer;
	public Image ballImage;
	//Ball y; last record in the list mode
	public int ballY;
	//Ball speed; level index in the profile mode; line index in the test mode; scroll position in the list mode
	public int ballSpeed;
	//Second ball y; first record in the list mode
	public int ball2Y;
	/**
	 * Vertical speed of the second intro ball; capped at 9 and damped on each bounce like
	 * ballSpeed.
	 */
	public int ball2Speed;
	/**
	 * Background scroll offsets are static, so every screen that calls paintBackground continues
	 * the same drift instead of restarting it.
	 */
	public static int bgX = 0;
	public static int bgY = 0;
	/**
	 * Sprite frame used as the background tile; callers set 7 or 8 just before painting.
	 */
	public static byte bgFrame = 7;
	/**
	 * Selects the behaviour of every dispatching method: 0 menu, -1 profile, 1 test, 2 list.
	 */
	public int mode;
	/**
	 * Record being edited (profile), answered for (test) or shown in the details view (list).
	 */
	public Font slot;
	/**
	 * Level values the profile cycles through; a record stores the value itself in maxHeight,
	 * while ballSpeed holds its index here.
	 */
	public static int[] levelValues = new int[]{100, 110, 120, 130, 140, 150, 200, 210, 220, 230, 240, 250};
	//Birth year in the profile mode
	public short year;
	/**
	 * Set by updateTest only when all questions are answered; menu state 8 reads it to tell a
	 * completed test from one abandoned with the back key.
	 */
	public boolean finished;
	/**
	 * Screen shown after the test ends or is abandoned; set by the caller before switching to the
	 * test screen.
	 */
	public Screen returnScreen;
	/**
	 * Wrapped text of the current block: entry 0 is the question, entries 1 onward the answers, so
	 * a block may hold at most seven lines before its separator.
	 */
	public String[][] wrappedLines;
	/**
	 * Static count of answers stored in answers; enterTest resets it and each accepted digit key
	 * increments it.
	 */
	public static int answerCount;
	//Answers given in the current test
	public static byte[] answers = new byte[32];
	/**
	 * Music to resume after an interruption in test mode; test mode cannot use resourceName for
	 * this because that field holds the test file name there.
	 */
	public String savedMusic;
	/**
	 * Answer box layout is static and computed on the first question only (guarded by answerWidth
	 * == 0), then reused by every later test.
	 */
	public static int answerX = 0;
	public static int answerWidth = 0;
	public static int questionWidth = 0;
	/**
	 * Placeholder record drawn in the list row at ball2Y, the row that adds a new record; created
	 * lazily on the first openList.
	 */
	public static Font emptySlot = null;
	
	/**
	 * Restarts the menu from its intro; cursorX at Integer.MAX_VALUE makes paintMenu snap the
	 * cursor onto its target on the first paint instead of sliding in.
	 */
	public MenuScreen()
	{
		resourceName = null;
		menuState = 1;
		cursorX = Integer.MAX_VALUE;
		selected = 0;
		itemIds = null;
		
		//Remove softkeys before fade in
		App.setSoftkeys(null, null);
	}
	
	/**
	 * With shown true, only forces a full repaint, since paintMenu clears the screen while
	 * screenReady is false. On hiding, the !interrupted guard keeps the first saved tune if the
	 * screen is hidden twice before resuming.
	 */
	public void pauseMenu(boolean shown)
	{
		if (shown)
			App.screenReady = false;
		else if (!App.interrupted)
		{
			App.interrupted = true;
			
			//Save current midi for later
			resourceName = App.currentMidi;
			
			//Stop current music
			App.stopMusic();
			
			Game.instance.paused = true;
		}
	}
	
	/**
	 * Resets the frame counter used for blinking and wiggling. Music restarts except on the very
	 * first entry (state 1), where the sound prompt decides first and state 3 starts it.
	 */
	public boolean enterMenu()
	{
		App.frameCount = 0;
		if (menuState != 1)
			App.playMusic("/main.mid", -1);
		App.screenReady = false;
		return true;
	}
	
	public final void leaveMenu()
	{
	}
	
	/**
	 * Loads the title image and menu rows, then builds itemIds; itemIds is allocated only once, so
	 * a reload reuses the existing array sized by the first load.
	 */
	public final void loadMenu()
	{
		System.gc();
		App.titleImage = Game.loadImage("/title");
		lines = App.loadLines("/menu.txt", null, 0);
		if (itemIds == null)
			itemIds = new byte[lines.length];
		byte lineIndex = 0;
		
		// Trace: positions 0 to 5 map to rows 0 to 5, position 6 gets -1 and drops row 6 by
		// shifting the rest up, so position 7 maps to row 6, position 9 to row 8 and position 24
		// to row 23.
		for (int ix = 0; ix < itemIds.length; ix++)
		{
			if (ix != 6)
				itemIds[ix] = lineIndex++;
			else
			{
				itemIds[ix] = -1;
				
				//Remove line
				System.arraycopy(lines, lineIndex + 1, lines, lineIndex, lines.length - lineIndex - 1);
			}
		}
		
		super.load();
	}
	
	/**
	 * Nulls each row before dropping the array and then requests collection.
	 */
	public final void unloadMenu()
	{
		App.titleImage = null;
		for (int ix = lines.length - 1; ix >= 0; ix--)
			lines[ix] = null;
		lines = null;
		System.gc();
		
		super.unload();
	}
	
	/**
	 * Handles only resuming from an interruption through the keys in mask 0x1010: the saved tune
	 * is replayed unless the volume is 0, and keys are cleared so the resume press is not also
	 * read by updateMenu. All other input is read from Game.instance.keys in updateMenu.
	 */
	public void keyPressedMenu(int keyCode)
	{
		short keys = Game.instance.keys;
		if (App.interrupted && ((keys & 0x1010) != 0))
		{
			if (resourceName != null)
			{
				if (App.volume != 0)
					App.playMusic(resourceName, -1);
				resourceName = null;
			}
			App.screenReady = false;
			Game.instance.keys = 0;
			App.interrupted = false;
			Game.instance.paused = false;
			return;
		}
	}
	
	/**
	 * Arguments are layout positions, not rows. Example setSelection(13, 22, 13): firstItem =
	 * itemIds[13] = 12, visibleCount = 21 - 12 + 1 = 10, selected = 0. setSelection(0, 7, 1) shows
	 * rows 0 to 6 with the cursor on row 1. Rows are 15 px apart; offset and target are set
	 * together so the jump is not animated, and scrollPos = MAX_VALUE makes the next paint
	 * recompute the scroll range.
	 */
	private void setSelection(int fromItem, int toItem, int selectedItem)
	{
		firstItem = itemIds[fromItem];
		visibleCount = (byte)((itemIds[toItem] - itemIds[fromItem]) + 1);
		selected = (byte)(itemIds[selectedItem] - firstItem);
		
		scrollPos = Integer.MAX_VALUE;
		scrollTarget = scrollOffset = selected * 15;
	}
	
	/**
	 * Left and right labels are indices into App.texts, with -1 meaning no label; called on every
	 * paint, so a state change updates the labels on the next frame.
	 */
	private void updateSoftkeys()
	{
		int softLeft = -1;
		int softRight = -1;
		
		switch (menuState)
		{
			case 2:
				softLeft = 1;
				softRight = 2;
				break;
			case 5:
				softLeft = 4;
				// Row 0 starts only the top-level group, so this hides the back label there;
				// updateMenu's back branch also requires App.soft2 to be non-null.
				if (firstItem != itemIds[0]) //Not in the top menu
					softRight = 5;
				break;
			case 6:
			case 7:
				softLeft = 4;
				softRight = 5;
				break;
		}
		
		App.setSoftkeys((softLeft == -1) ? null : App.texts[softLeft], (softRight == -1) ? null : App.texts[softRight]);
	}
	
	/**
	 * Wraps the file to the view width minus 5 px and sizes the list to the view height minus the
	 * softkey bar; state 7 lets the user scroll it.
	 */
	private void showText(String name)
	{
		System.gc();
		App.initItemList(App.smallFont, App.loadLines(name, App.smallFont, App.viewWidth - 5), App.viewWidth, App.viewHeight - App.softkeyHeight);
		Game.instance.keys = 0;
		scrollSpeed = 0;
		textY = 0;
		menuState = 7;
	}
	
	/**
	 * Does nothing while interrupted or while screenReady is false, so input and animation wait
	 * for the screen to be shown.
	 */
	public void updateMenu()
	{
		if (App.interrupted)
			return;
		if (!App.screenReady)
			return;
		
		short keys = Game.instance.keys;
		switch (menuState)
		{
			case 1:
				initAnimation();
				// A muted game skips the sound prompt.
				menuState = (byte)((App.volume == 0) ? 3 : 2);
				break;
			case 2: //Confirm sound
				// Key mask 0x2000 keeps the sound; 0x4000 mutes it and stores the setting. Both
				// clear the keys so the press does not carry into the next state.
				if ((keys & 0x2000) != 0)
				{
					Game.instance.keys = 0;
					menuState = 3;
				}
				else if ((keys & 0x4000) != 0)
				{
					App.volume = 0;
					App.saveData();
					Game.instance.keys = 0;
					menuState = 3;
				}
				break;
			case 3:
				App.playMusic("/main.mid", -1);
				// Ends once animateBalls reports done (timer expired or any key held); the intro
				// images are released at that point.
				if (animateBalls())
				{
					releaseAnimation();
					Game.instance.keys = 0;
					menuState = 4;
				}
				break;
			case 4: //Press any key
				// Only keys in mask 0x3000 leave the title; the top-level group is positions 0 to
				// 7.
				if ((keys & 0x3000) != 0)
				{
					Game.instance.keys = 0;
					setSelection(0, 7, 0);
					menuState = 5;
				}
				break;
			case 5: //Main menu
				//Menu scrolling
				scrollOffset = App.approach(scrollOffset, scrollTarget, 6);
				if (scrollTarget == scrollOffset)
				{
					// 0x101 moves up and 0x202 moves down, each by one 15 px row, never leaving
					// the visible group.
					if ((keys & 0x101) != 0)
					{
						if (selected > 0)
						{
							selected--;
							scrollTarget -= 15;
						}
					}
					else if ((keys & 0x202) != 0 && selected < (visibleCount - 1))
					{
						selected++;
						scrollTarget += 15;
					}
					
					//Menu selection
					int selectedItem = firstItem + selected;
					if ((keys & 0x3000) != 0)
					{
						// Top-level items 0 to 2 open groups 9 to 11, 13 to 22 and 24 to 31, whose
						// last positions (11, 22, 31) are back items returning to the top with the
						// cursor on the group's own entry.
						if (selectedItem == itemIds[0])
							setSelection(9, 11, 9);
						else if (selectedItem == itemIds[1])
							setSelection(13, 22, 13);
						else if (selectedItem == itemIds[2])
							setSelection(24, 31, 24);
						else if (selectedItem == itemIds[3]) //Sound
						{
							// Cycles 0, 10, 50, 100, then back to 0; any other value is left
							// unchanged.
							switch (App.volume)
							{
								case 0:
									App.volume = 10;
									break;
								case 10:
									App.volume = 50;
									break;
								case 50:
									App.volume = 100;
									break;
								case 100:
									App.volume = 0;
									break;
							}
							
							if (App.volume != 0)
								App.playMusic("/main.mid", -1);
							else
								App.stopMusic();
							App.saveData();
						}
						else if (selectedItem == itemIds[11]) //Back to top menu
							setSelection(0, 7, 0);
						else if (selectedItem == itemIds[22]) //Back to top menu
							setSelection(0, 7, 1);
						else if (selectedItem == itemIds[31]) //Back to top menu
							setSelection(0, 7, 2);
						else if (selectedItem == itemIds[7]) //Quit
						{
							App.stopMusic();
							Game.instance.quit(true);
						}
						else if (selectedItem == itemIds[4]) //Help
							showText("/help.txt");
						else if (selectedItem == itemIds[5]) //About
						{
							System.gc();
							App.initItemList(App.smallFont, App.loadLines("/about.txt", App.smallFont, App.viewWidth - 5), App.viewWidth, App.viewHeight - App.softkeyHeight);
							Game.instance.keys = 0;
							textY = App.viewHeight;
							menuState = 6;
						}
						else if (selectedItem == itemIds[9]) //Player profile
							Game.instance.screen = new MenuScreen(0);
						else if (selectedItem == itemIds[10]) //Record list
						{
							App.listScreen.openList(1, App.recordCount() - 1);
							Game.instance.screen = App.listScreen;
						}
						else if (firstItem == itemIds[24]) //Start test
						{
							menuState = 8;
							testNumber = (byte)(selectedItem - itemIds[24] + 1);
							App.testScreen.setTest(-1, "/test" + testNumber);
							App.testScreen.returnScreen = this;
							Game.instance.screen = App.testScreen;
						}
						else if (firstItem == itemIds[13]) //Show concept text
							showText("/cons" + (selectedItem - itemIds[13] + 1));
						
						// Clears only the select bits, leaving other held keys in place.
						Game.instance.keys &= ~0x3000;
					}
					else if (App.soft2 != null && (keys & 0x4000) != 0)
					{
						if (firstItem == itemIds[9]) //Back to top menu
							setSelection(0, 7, 0);
						else if (firstItem == itemIds[13])
							setSelection(0, 7, 1);
						else if (firstItem == itemIds[24])
							setSelection(0, 7, 2);
						
						Game.instance.keys &= ~0x4000;
					}
				}
				break;
			case 6:
			case 7:
				// Any key in 0x7000 closes the text and returns to the menu; the branches below
				// then see state 5 and do nothing.
				if ((keys & 0x7000) != 0)
				{
					Game.instance.keys = 0;
					App.clearItemList();
					menuState = 5;
				}
				
				// Speed grows by one per frame up to ±5 while a key is held and decays by one
				// toward 0 otherwise. Down makes it negative, moving the text up to reveal later
				// lines.
				if (menuState == 7)
				{
					if ((keys & 0x202) != 0 && scrollSpeed > -5) //Move down
						scrollSpeed--;
					else if ((keys & 0x101) != 0 && scrollSpeed < 5) //Move up
						scrollSpeed++;
					else //Stop moving
						scrollSpeed -= App.sign(scrollSpeed);
					textY += scrollSpeed;
					int textHeight = App.itemCount * App.smallFont.height;
					
					//Don't scroll past the text
					textY = App.clamp(textY, (textHeight <= App.areaHeight) ? 0 : -(textHeight - App.areaHeight), 0);
					break;
				}
				// Credits start one view height down (set when opened) and rise 1 px per frame
				// until the whole text has passed the top.
				if (menuState == 6)
				{
					if (textY <= -App.itemCount * App.smallFont.height)
					{
						menuState = 5;
						break;
					}
					textY--;
				}
				break;
			// An unfinished test means the user backed out, so the menu simply resumes.
			case 8: //Returned from a test
				if (App.testScreen.finished)
				{
					int countA = 0;
					int countB = 0;
					int countC = 0;
					for (int ix = 0; ix < answerCount; ix++)
					{
						if (answers[ix] == 1)
							countA++;
						else if (answers[ix] == 2)
							countB++;
						else
							countC++;
					}
					
					//Result text is chosen by the most frequent answer
					int resultChar;
					// Ties favour the later letter: counts 3, 3, 1 give 'b' and 2, 1, 2 give 'c';
					// any answer other than 1 or 2 counts toward 'c'. Counts 2, 1, 1 give 'a' and
					// the file /test3a for test 3. showText switches to state 7, so the tally runs
					// once.
					if (countA > countB)
					{
						if (countA > countC)
							resultChar = 'a';
						else
							resultChar = 'c';
					}
					else if (countB > countC)
						resultChar = 'b';
					else
						resultChar = 'c';
					showText("/test" + testNumber + (char)resultChar);
					break;
				}
				menuState = 5;
				break;
			default:
				break;
		}
		App.frameCount++;
	}
	
	public void paintMenu(Graphics canvas)
	{
		// Before the screen is shown, recomputes the viewport and blacks out the whole screen.
		if (!App.screenReady)
		{
			App.updateViewport();
			App.applyClip(canvas, 1, 1);
			canvas.setColor(0);
			canvas.fillRect(0, 0, App.screenWidth, App.screenHeight);
		}
		App.applyClip(canvas, 2, 2);
		
		updateSoftkeys();
		switch (menuState)
		{
			case 2:
				App.smallFont.drawString(canvas, App.texts[6], App.halfViewWidth, App.halfViewHeight, Graphics.TOP | Graphics.HCENTER);
				break;
			
			case 3:
				paintAnimation(canvas);
				break;
			
			case 4:
			case 5:
			{
				bgFrame = 7;
				paintBackground(canvas);
				App.applyClip(canvas, 2, 2); //Needed for square BG
				// Views shorter than 147 px hide the logo on the title prompt and lift the menu 25
				// px.
				if ((menuState == 4) && (App.viewHeight < 147))
					;//Don't paint logo
				else
					canvas.drawImage(App.titleImage, App.halfViewWidth, 0, Graphics.TOP | Graphics.HCENTER);
				int menuY = App.titleImage.getHeight() + 5;
				if (App.viewHeight < 147)
					menuY -= 25;
				
				if (menuState == 4) //Press any key
				{
					App.sprites.drawFrame(canvas, 10, App.halfViewWidth, App.viewHeight, 0);
					
					// Blinks the prompt: visible for 8 of every 16 frames.
					if ((App.frameCount & 15) > 7)
						App.largeFont.drawString(canvas, App.texts[0], App.halfViewWidth, App.halfViewHeight, Graphics.TOP | Graphics.HCENTER);
					break;
				}
				
				//Main menu
				int viewportHeight = App.viewHeight - menuY - (App.largeFont.height + 5);
				if (scrollPos == Integer.MAX_VALUE)
				{
					// Example with a 100 px viewport: 3 rows (45 px) centre at 27 + 7 = 34; 10
					// rows (150 px) scroll between -43 and 7.
					int menuHeight = visibleCount * 15;
					if (menuHeight < viewportHeight)
					{
						//Center menu in viewport
						scrollMin = scrollMax = (viewportHeight - menuHeight >> 1) + 7;
					}
					else
					{
						//Allow scrolling
						scrollMin = viewportHeight - menuHeight + 7;
						scrollMax = 7;
					}
				}
				
				// Keeps the highlighted row near the viewport middle: with viewport 100 and offset
				// 60, scrollPos is 50 - 60 = -10, which lies inside -43..7, so row 4 lands at -10
				// + 60 = 50.
				scrollPos = (viewportHeight >> 1) - scrollOffset;
				scrollPos = App.clamp(scrollPos, scrollMin, scrollMax);
				
				// The origin moves to the menu top and the clip keeps rows from drawing over the
				// title image.
				canvas.translate(0, menuY);
				canvas.setClip(0, 0, App.viewWidth, viewportHeight);
				
				int lineY = scrollPos;
				int lineWidth = 0;
				
				//Draw visible menu lines
				for (int ix = 0; ix < visibleCount; ix++)
				{
					int menuItem = firstItem + ix;
					String menuLine = lines[menuItem];
					
					//Append the volume label to the sound option
					if (menuItem == itemIds[3])
					{
						switch (App.volume)
						{
							case 0:
								menuLine = menuLine + lines[itemIds[34]];
								break;
							case 10:
								menuLine = menuLine + lines[itemIds[35]];
								break;
							case 50:
								menuLine = menuLine + lines[itemIds[36]];
								break;
							case 100:
								menuLine = menuLine + lines[itemIds[37]];
								break;
						}
					}
					
					if (ix == selected) //Marked by the cursor
						lineWidth = App.largeFont.stringWidth(menuLine);
					App.largeFont.drawString(canvas, menuLine, App.halfViewWidth, lineY, Graphics.TOP | Graphics.HCENTER);
					
					lineY += 15;
				}
				
				//Animate cursor
				targetX = (App.viewWidth - lineWidth >> 1) - 5;
				if (cursorX == Integer.MAX_VALUE)
					cursorX = targetX;
				
				cursorX = App.approach(cursorX, targetX, 5);
				int x = cursorX;
				// The cursor wiggles left by 0 to 3 px only while it rests on its target.
				if (cursorX == targetX)
					x -= App.frameCount & 3;
				// The clip is widened to the whole view (offset by -menuY in translated
				// coordinates) so the cursor is not cut by the menu viewport.
				canvas.setClip(0, -menuY, App.viewWidth, App.viewHeight);
				
				App.sprites.drawFrame(canvas, 1, x, scrollPos + scrollOffset, 0);
				
				canvas.translate(0, -menuY);
				App.sprites.drawFrame(canvas, 0, 1, 1, 0);
				break;
			}
			
			case 6:
			case 7:
			{
				App.drawScrollingList(canvas, 0, 0, textY, 0x062900);
				break;
			}
		}
		
		// While interrupted, a bar showing texts[0] replaces the softkeys.
		if (App.interrupted)
		{
			App.applyClip(canvas, 2, 2);
			canvas.setColor(0);
			canvas.fillRect(0, App.viewHeight - App.smallFont.height - 2, App.viewWidth, App.smallFont.height + 2);
			App.smallFont.drawString(canvas, App.texts[0], App.halfViewWidth, App.viewHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);
		}
		else
			App.drawSoftkeys(canvas);
	}
	
	/**
	 * Balls start at different heights (-100 and -150) so they land at different times.
	 */
	private void initAnimation()
	{
		try
		{
			logoImage = Image.createImage("/m.png");
			ballImage = Image.createImage("/p.png");
		}
		catch (Exception e)
		{
		}
		
		ballY = -100;
		ballSpeed = 0;
		ball2Y = -150;
		ball2Speed = 0;
		animationTimer = (int)(2L * (1000L / Game.instance.frameDelay));
	}
	
	private void releaseAnimation()
	{
		ballImage = null;
		logoImage = null;
	}
	
	/**
	 * Each ball gains 1 px/frame of speed up to 9 and, when it passes y 13, is put back at 13 with
	 * speed reversed and cut to three quarters. Integer division brings it to rest: 9 becomes -6,
	 * then later 4 becomes -3, 3 becomes -2, 2 becomes -1 and 1 becomes 0. At rest, each frame
	 * adds 1, overshoots to 14 and resets to 13 with speed 0, so the rest check below stays true.
	 */
	private boolean animateBalls()
	{
		if (++ballSpeed > 9)
			ballSpeed = 9;
		if ((ballY += ballSpeed) > 13)
		{
			ballY = 13;
			ballSpeed = -ballSpeed * 3 / 4;
		}
		
		if (++ball2Speed > 9)
			ball2Speed = 9;
		if ((ball2Y += ball2Speed) > 13)
		{
			ball2Y = 13;
			ball2Speed = -ball2Speed * 3 / 4;
		}
		
		//Count down once both balls have come to rest
		if (ballY == 13 && ballSpeed == 0 && ball2Y == 13 && ball2Speed == 0)
			animationTimer--;
		
		if (animationTimer == 0 || Game.instance.keys != 0)
			return true;
		
		return false;
	}
	
	private void paintAnimation(Graphics canvas)
	{
		int width = App.viewWidth;
		int height = App.viewHeight;
		// Centres the logo; the balls are drawn at fixed offsets of 103 and 137 px from its left
		// edge.
		int x = width - logoImage.getWidth() >> 1;
		int y = height - logoImage.getHeight() >> 1;
		
		canvas.setColor(0xFF6600);
		canvas.fillRect(0, 0, width, height);
		canvas.drawImage(logoImage, x, y, 0);
		canvas.drawImage(ballImage, x + 103, y + ballY, 0);
		canvas.drawImage(ballImage, x + 137, y + ball2Y, 0);
	}
	
	/**
	 * Tiles 150 px squares over the screen and drifts them by one pixel per paint.
	 */
	public static void paintBackground(Graphics canvas)
	{
		final int TILE_WIDTH = 150;
		final int TILE_HEIGHT = 150;
		
		// Java division truncates toward zero, so negative offsets step one tile further. bgX =
		// -10 gives tile -1 and startX = 10 - 150 = -140, so the first column always begins at or
		// left of 0.
		int tilesX0 = bgX / TILE_WIDTH;
		if (bgX < 0)
			tilesX0--;
		int tilesY0 = bgY / TILE_HEIGHT;
		if (bgY < 0)
			tilesY0--;
		int startX = -bgX + tilesX0 * TILE_WIDTH;
		int startY = -bgY + tilesY0 * TILE_HEIGHT;
		
		for (int y = startY; y < App.screenHeight; y += TILE_HEIGHT)
		{
			for (int x = startX; x < App.screenWidth; x += TILE_WIDTH)
				App.sprites.drawFrame(canvas, bgFrame, x, y, 0);
		}
		
		//Scroll BG
		bgX--;
		bgY--;
	}
	
	/**
	 * Profile editor for the record at index; index 0 is the player's own record, whose changes
	 * invalidate cached matches on every other record. The date is copied into editable fields so
	 * Discard can restore it. The level index is found by searching levelValues from the end for
	 * the stored value.
	 */
	public MenuScreen(int index)
	{
		mode = -1;
		scrollMax = 0;
		resourceName = null;
		scrollTarget = index;
		slot = App.getRecord(index);
		
		App.initFields(1);
		App.inputFont = App.smallFont;
		App.addField(40, 110 + App.largeFont.height + 3, slot.name, 10);
		firstItem = slot.day;
		scrollSpeed = slot.month;
		year = slot.year;
		
		//Find the index of the player's level
		ballSpeed = levelValues.length - 1;
		while (ballSpeed >= 0 && levelValues[ballSpeed] != slot.maxHeight)
			ballSpeed--;
		// Starts in row-choosing sub-state 1 with the level row (0) highlighted.
		scrollOffset = 1;
		scrollMax = 0;
	}
	
	public final void pauseProfile(boolean shown)
	{
		if (shown)
			App.screenReady = false;
		else if (!App.interrupted)
		{
			App.interrupted = true;
			
			//Save current midi for later
			resourceName = App.currentMidi;
			
			//Stop current music
			App.stopMusic();
			
			Game.instance.paused = true;
		}
	}
	
	/**
	 * The no-argument constructor leaves mode at 0, so only the profile constructor's -1 reaches
	 * the profile path.
	 */
	public void pauseMenuOrProfile(boolean shown)
	{
		if (mode != -1)
			pauseMenu(shown);
		else
			pauseProfile(shown);
	}
	
	public final boolean enterProfile()
	{
		return true;
	}
	
	public boolean enterMenuOrProfile()
	{
		if (mode != -1)
			return enterMenu();
		
		return enterProfile();
	}
	
	/**
	 * After the resume check, keys go to App.handleKey for field editing. Editing is detected as
	 * finished when the active field goes from set to -1 across this call.
	 */
	public final void keyPressedProfile(int keyCode)
	{
		short keys = Game.instance.keys;
		if (App.interrupted && ((keys & 0x1010) != 0))
		{
			if (resourceName != null)
			{
				if (App.volume != 0)
					App.playMusic(resourceName, -1);
				resourceName = null;
			}
			App.screenReady = false;
			Game.instance.keys = 0;
			App.interrupted = false;
			Game.instance.paused = false;
			return;
		}
		
		int activeField = App.activeField;
		App.handleKey(keyCode);
		
		//Field editing has just finished
		if (activeField != -1 && App.activeField == -1)
		{
			switch (scrollMax)
			{
				// Only the name row saves on finishing; editing any row returns to row choosing.
				case 1: //Name
					slot.name = App.getFieldText(0);
					slot.nameMatch = -1;
					// Matches are computed against the player's own record, so renaming it clears
					// every other record's cached name match.
					if (scrollTarget == 0)
					{
						//Update player's cache of all records
						for (int ix = 1; ix < App.recordCount(); ix++)
							App.getRecord(ix).nameMatch = -1;
					}
					App.saveData();
					break;
				default:
					break;
			}
			
			scrollOffset = 1;
		}
	}
	
	public void keyPressedMenuOrProfile(int keyCode)
	{
		if (mode != -1)
			keyPressedMenu(keyCode);
		else
			keyPressedProfile(keyCode);
	}
	
	/**
	 * scrollOffset 1 chooses a row (scrollMax 0 to 3: level, name, birthday, compatibility test);
	 * scrollOffset 2 edits that row. Name editing is handled in keyPressedProfile, so no branch
	 * here covers row 1.
	 */
	public final void updateProfile()
	{
		if (App.interrupted)
			return;
		
		short keys = Game.instance.keys;
		if (scrollOffset == 1) //Choosing a row
		{
			if ((keys & 0x101) != 0)
			{
				if (scrollMax > 0)
					scrollMax--;
				Game.instance.keys = 0;
			}
			else if ((keys & 0x202) != 0)
			{
				if (scrollMax < 3)
					scrollMax++;
				Game.instance.keys = 0;
			}
			else if ((keys & 0x3000) != 0)
			{
				Game.instance.keys = 0;
				switch (scrollMax)
				{
					case 0: //Player level
						scrollOffset = 2;
						break;
					case 1: //Name
						App.selectField(0);
						scrollOffset = 2;
						break;
					case 2: //Birthday
						visibleCount = 0;
						scrollOffset = 2;
						break;
					case 3: //Compatibility test
						// The test screen stores its answers into this record, since scrollTarget
						// holds the record index.
						App.testScreen.setTest(scrollTarget, "/compat");
						App.testScreen.returnScreen = this;
						Game.instance.screen = App.testScreen;
						break;
					default:
						break;
				}
			}
			else if ((keys & 0x4000) != 0)
			{
				Game.instance.keys = 0;
				// Editing another record came from the list, so back returns there; the player's
				// own record returns to the main screen.
				if (scrollTarget != 0)
					Game.instance.screen = App.listScreen;
				else
					Game.instance.screen = App.mainScreen;
			}
		}
		else if (scrollMax == 0) //Player level
		{
			// 0x404 steps left and 0x808 right, wrapping at both ends of the 12 levels; keys are
			// cleared every frame, so each press moves one step.
			if ((keys & 0x404) != 0)
			{
				if (--ballSpeed < 0)
					ballSpeed = levelValues.length - 1;
			}
			else if ((keys & 0x808) != 0 && ++ballSpeed >= levelValues.length)
				ballSpeed = 0;
			
			if ((keys & 0x3000) != 0)
			{
				Game.instance.keys = 0;
				// Saving a level also clears the cached gender and table match; the table match is
				// cleared on every record when the player's own level changes.
				slot.maxHeight = levelValues[ballSpeed];
				slot.gender = -1;
				slot.tableMatch = -1;
				if (scrollTarget == 0)
				{
					//Update player's cache of all records
					for (int ix = 1; ix < App.recordCount(); ix++)
						App.getRecord(ix).tableMatch = -1;
				}
				App.saveData();
				
				scrollOffset = 1;
			}
			
			Game.instance.keys = 0;
		}
		else if (scrollMax == 2) //Birthday
		{
			// visibleCount is the digit cursor over DD MM YYYY: 0 and 1 are day tens and units, 2
			// and 3 month, 4 to 7 year.
			if ((keys & 0x404) != 0) //Previous digit
			{
				if (visibleCount > 0)
					visibleCount--;
			}
			else if ((keys & 0x808) != 0) //Next digit
			{
				if (visibleCount < 7)
					visibleCount++;
			}
			else if ((keys & 0x101) != 0) //Increase digit
			{
				// A step is skipped if it would pass 31 for the day, 12 for the month or 3000 for
				// the year; month 2 plus 10 gives 12, but month 5 stays 5.
				switch (visibleCount)
				{
					case 0:
						if (firstItem + 10 <= 31)
							firstItem += 10;
						break;
					case 1:
						if (firstItem + 1 <= 31)
							firstItem++;
						break;
					case 2:
						if (scrollSpeed + 10 <= 12)
							scrollSpeed += 10;
						break;
					case 3:
						if (scrollSpeed + 1 <= 12)
							scrollSpeed++;
						break;
					case 4:
						if (year + 1000 <= 3000)
							year += 1000;
						break;
					case 5:
						if (year + 100 <= 3000)
							year += 100;
						break;
					case 6:
						if (year + 10 <= 3000)
							year += 10;
						break;
					case 7:
						if (year + 1 <= 3000)
							year++;
						break;
					default:
						break;
				}
				// After the month or year changes, an impossible day is clamped into
				// 1..App.daysInMonth(month, year).
				if (!App.isValidDate(firstItem, scrollSpeed, year))
					firstItem = (byte)App.clamp(firstItem, 1, App.daysInMonth(scrollSpeed, year));
			}
			else if ((keys & 0x202) != 0) //Decrease digit
			{
				// Decreasing stops at 1 for day and month and at 1000 for the year.
				switch (visibleCount)
				{
					case 0:
						if (firstItem - 10 >= 1)
							firstItem -= 10;
						break;
					case 1:
						if (firstItem - 1 >= 1)
							firstItem--;
						break;
					case 2:
						if (scrollSpeed - 10 >= 1)
							scrollSpeed -= 10;
						break;
					case 3:
						if (scrollSpeed - 1 >= 1)
							scrollSpeed--;
						break;
					case 4:
						if (year - 1000 >= 1000)
							year -= 1000;
						break;
					case 5:
						if (year - 100 >= 1000)
							year -= 100;
						break;
					case 6:
						if (year - 10 >= 1000)
							year -= 10;
						break;
					case 7:
						if (year - 1 >= 1000)
							year--;
						break;
					default:
						break;
				}
				if (!App.isValidDate(firstItem, scrollSpeed, year))
					firstItem = (byte)App.clamp(firstItem, 1, App.daysInMonth(scrollSpeed, year));
			}
			else if ((keys & 0x3000) != 0) //Save
			{
				// Save copies the edited date into the record and clears its date-derived caches;
				// for the player's own record the date and table matches of every other record are
				// cleared too.
				slot.day = firstItem;
				slot.month = scrollSpeed;
				slot.year = year;
				
				App.saveData();
				slot.dateMatch = -1;
				slot.tableMatch = -1;
				slot.age = -1;
				slot.signIndex = -1;
				if (scrollTarget == 0)
				{
					//Update player's cache of all records
					for (int ix = 1; ix < App.recordCount(); ix++)
					{
						Font other = App.getRecord(ix);
						other.dateMatch = -1;
						other.tableMatch = -1;
					}
				}
				scrollOffset = 1;
			}
			else if ((keys & 0x4000) != 0) //Discard
			{
				firstItem = slot.day;
				scrollSpeed = slot.month;
				year = slot.year;
				
				scrollOffset = 1;
			}
			
			Game.instance.keys = 0;
		}
		
		App.frameCount++;
	}
	
	public void updateMenuOrProfile()
	{
		if (mode != -1)
			updateMenu();
		else
			updateProfile();
	}
	
	/**
	 * Rows sit at fixed y positions 5, 110, 170 and 230 with labels at x 40; the row cursor and
	 * softkey labels follow the sub-state.
	 */
	public final void paintProfile(Graphics canvas)
	{
		App.drawFrame(canvas);
		bgFrame = 7;
		paintBackground(canvas);
		App.largeFont.drawString(canvas, App.texts[7], 40, 5, 0);
		
		//Player level
		if ((scrollMax == 0) && (scrollOffset == 2))
		{
			// Carousel with avatars 70 px apart and the current level centred. With halfViewWidth
			// 88: sideCount 2, x0 = -52, and avatars at -52, 18, 88 and 158, the third being
			// ballSpeed; drawing stops once x0 reaches viewWidth + 35.
			int sideCount = App.halfViewWidth / 70 + 1;
			int x0 = App.halfViewWidth - sideCount * 70;
			int level = ballSpeed - sideCount;
			// Wraps a negative start once: level 0 with two avatars to its left starts from index
			// 10.
			if (level < 0)
				level = levelValues.length + level;
			
			while (x0 < (App.viewWidth + 35))
			{
				App.avatarSprites.drawFrame(canvas, App.avatarSprites.findFrame(levelValues[level]), x0, 60, 0);
				x0 += 70;
				
				if (++level >= levelValues.length)
					level = 0;
			}
		}
		else
			App.avatarSprites.drawFrame(canvas, App.avatarSprites.findFrame(levelValues[ballSpeed]), App.halfViewWidth, 60, 0);
		App.sprites.drawFrame(canvas, 4, App.halfViewWidth, 60, 0);
		
		//Name
		App.largeFont.drawString(canvas, App.texts[8], 40, 110, 0);
		
		//Birthday
		App.largeFont.drawString(canvas, App.texts[9], 40, 170, 0);
		int dateY = 170 + (App.largeFont.height + 3);
		App.drawDate(canvas, firstItem, scrollSpeed, year, 40, dateY, App.smallFont);
		
		App.largeFont.drawString(canvas, App.texts[10], 40, 230, 0);
		
		//Date digit cursor
		if ((scrollOffset == 2) && (scrollMax == 2))
		{
			// The offset counts one digit width per preceding digit, plus one '/' width once past
			// the day digits and another once past the month digits.
			int digitWidth = App.smallFont.charWidth('0');
			int markerX = 40 + visibleCount * digitWidth;
			if (visibleCount > 1)
				markerX += App.smallFont.charWidth('/');
			if (visibleCount > 3)
				markerX += App.smallFont.charWidth('/');
			
			App.sprites.drawFrame(canvas, 3, markerX + (digitWidth >> 1), dateY + App.smallFont.height + (App.frameCount & 3), 0);
		}
		
		App.drawFields(canvas);
		
		//Cursor for the selected row
		int cursorY = dateY;
		// Rows outside 0 to 3 leave the cursor at the date line.
		switch (scrollMax)
		{
			case 0: //Player level
				cursorY = 5;
				break;
			case 1: //Name
				cursorY = 110;
				break;
			case 2: //Birthday
				cursorY = 170;
				break;
			case 3:
				cursorY = 230;
				break;
			default:
				break;
		}
		cursorY += App.largeFont.height >> 1;
		// The row cursor wiggles only while a row is being chosen.
		if (scrollOffset == 1)
			App.sprites.drawFrame(canvas, 1, 40 - (App.frameCount & 3), cursorY, 0);
		else
			App.sprites.drawFrame(canvas, 1, 40, cursorY, 0);
		
		if (scrollOffset == 1)
			App.setSoftkeys(App.texts[20], App.texts[5]);
		else if (App.activeField == -1)
			App.setSoftkeys(App.texts[4], App.texts[21]);
		else
			App.setSoftkeys(App.texts[4], App.texts[22]);
		
		if (App.interrupted)
		{
			App.applyClip(canvas, 2, 2);
			canvas.setColor(0);
			canvas.fillRect(0, App.viewHeight - App.smallFont.height - 2, App.viewWidth, App.smallFont.height + 2);
			App.smallFont.drawString(canvas, App.texts[0], App.halfViewWidth, App.viewHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);
		}
		else
			App.drawSoftkeys(canvas);
	}
	
	public void paintMenuOrProfile(Graphics canvas)
	{
		if (mode != -1)
			paintMenu(canvas);
		else
			paintProfile(canvas);
	}
	
	public void loadMenuOrProfile()
	{
		if (mode != -1)
			loadMenu();
		else
			super.load();
	}
	
	public void leaveMenuOrProfile()
	{
		if (mode != -1)
			leaveMenu();
		else
			super.leave();
	}
	
	public void unloadMenuOrProfile()
	{
		if (mode != -1)
			unloadMenu();
		else
			super.unload();
	}
	
	/**
	 * Test screen; both arguments are ignored and only mode 1 matters.
	 */
	public MenuScreen(int kind, int variant)
	{
		mode = 1;
		savedMusic = null;
	}
	
	/** Sets the record to store answers for and the test file. */
	public void setTest(int recordIndex, String fileName)
	{
		// Index -1 keeps the answers only in the static answers array; enterTest then shows record
		// 0's slot.
		this.scrollTarget = recordIndex;
		this.resourceName = fileName;
	}
	
	/**
	 * Saves the tune in savedMusic, because resourceName holds the test file name in this mode.
	 */
	public final void pauseTest(boolean shown)
	{
		if (shown)
			App.screenReady = false;
		else if (!App.interrupted)
		{
			App.interrupted = true;
			
			//Save current midi for later
			savedMusic = App.currentMidi;
			
			//Stop current music
			App.stopMusic();
			
			Game.instance.paused = true;
		}
	}
	
	/**
	 * Mode 1 is the test; every other mode falls through to the menu/profile dispatch.
	 */
	public void pauseExceptList(boolean shown)
	{
		if (mode != 1)
			pauseMenuOrProfile(shown);
		else
			pauseTest(shown);
	}
	
	public final boolean enterTest()
	{
		slot = App.getRecord((scrollTarget != -1) ? scrollTarget : 0);
		ballSpeed = 1;
		visibleCount = 0;
		answerCount = 0;
		finished = false;
		scrollOffset = 0;
		return true;
	}
	
	public boolean enterExceptList()
	{
		if (mode != 1)
			return enterMenuOrProfile();
		
		return enterTest();
	}
	
	public final void leaveTest()
	{
		slot = null;
	}
	
	public void leaveExceptList()
	{
		if (mode != 1)
			leaveMenuOrProfile();
		else
			leaveTest();
	}
	
	/** Loads the test text. */
	public final void loadTest()
	{
		// resourceName holds the file set by setTest.
		lines = App.loadLines(resourceName, null, 0);
		
		// Seven slots: the question plus up to six answers.
		wrappedLines = new String[7][];
	}
	
	public void loadExceptList()
	{
		if (mode != 1)
			loadMenuOrProfile();
		else
			loadTest();
	}
	
	/** Clears test text from memory. */
	public final void unloadTest()
	{
		if (lines != null)
		{
			for (int ix = lines.length - 1; ix >= 0; ix--)
				lines[ix] = null;
			lines = null;
		}
		if (wrappedLines != null)
		{
			for (int ix = 0; ix < wrappedLines.length; ix++)
			{
				if (wrappedLines[ix] == null)
					continue;
				for (int jx = 0; jx < wrappedLines[ix].length; jx++)
					wrappedLines[ix][jx] = null;
				wrappedLines[ix] = null;
			}
			wrappedLines = null;
		}
	}
	
	public void unloadExceptList()
	{
		if (mode != 1)
			unloadMenuOrProfile();
		else
			unloadTest();
	}
	
	/**
	 * Apart from resuming, input is read only while waiting for an answer (scrollOffset 2). The
	 * back key returns without setting finished, so the menu treats the test as abandoned.
	 */
	public final void keyPressedTest(int keyCode)
	{
		short keys = Game.instance.keys;
		if (App.interrupted && ((keys & 0x1010) != 0))
		{
			if (savedMusic != null)
			{
				if (App.volume != 0)
					App.playMusic(savedMusic, -1);
				savedMusic = null;
			}
			App.screenReady = false;
			Game.instance.keys = 0;
			App.interrupted = false;
			Game.instance.paused = false;
			return;
		}
		
		//Waiting for an answer
		if (scrollOffset == 2)
		{
			if ((keys & 0x4000) != 0)
			{
				Game.instance.keys = 0;
				Game.instance.screen = returnScreen;
				return;
			}
			
			int choice;
			// Digit keys arrive as the character codes '0' to '9'. Only 1 to the block's answer
			// count is accepted: with 3 answers, '4' and '0' are ignored. The static answers array
			// holds 32 entries, so a test may have at most 32 questions.
			if ((keyCode >= '0') && (keyCode <= '9'))
			{
				choice = keyCode - '0';
				if ((choice >= 1) && (choice <= visibleCount))
				{
					answers[answerCount++] = (byte)choice;
					scrollOffset = 1;
				}
			}
		}
	}
	
	public void keyPressedExceptList(int keyCode)
	{
		if (mode != 1)
			keyPressedMenuOrProfile(keyCode);
		else
			keyPressedTest(keyCode);
	}
	
	public final void updateTest()
	{
		if (App.interrupted)
			return;
		
		// Sub-state 0 sets softkeys once; 1 loads the next block or finishes; 2 waits in
		// keyPressedTest for a digit.
		switch (scrollOffset)
		{
			case 0:
				App.setSoftkeys(null, App.texts[21]);
				scrollOffset = 1;
				return;
			case 1: //Prepare the next question
				if (visibleCount != 0) //Skip the previous question, its answers and the separator line
					ballSpeed += visibleCount + 2;
				
				if (ballSpeed >= lines.length)
				{
					finished = true;
					if (scrollTarget != -1) //Store answers in the record
					{
						// Copies the answers into the record and clears its cached answer match;
						// when the record is the player's, every other record's answer match is
						// cleared too.
						for (int ix = 0; ix < answerCount; ix++)
							slot.data[ix] = answers[ix];
						slot.answerMatch = -1;
						if (scrollTarget == 0)
						{
							//Update player's data in all records
							for (int ix = 1; ix < App.recordCount(); ix++)
								App.getRecord(ix).answerMatch = -1;
						}
						App.saveData();
					}
					Game.instance.keys = 0;
					Game.instance.screen = returnScreen;
					return;
				}
				
				if (answerWidth == 0)
				{
					// Tall views leave room for the record slot graphic on the left, so the
					// question width is 173 px; short views use the full width less 4 px.
					if (App.viewHeight >= 147)
						questionWidth = 173;
					else
						questionWidth = App.viewWidth - 4;
					// The answer boxes start after a left margin, the width of a number label and
					// 2 px of padding.
					answerX = 5 + App.smallFont.stringWidth("0)") + 2; //Left padding + number width + right padding
					answerWidth = App.viewWidth - answerX - 5;
				}
				
				//Wrap the question and its answers up to the separator line
				visibleCount = 0;
				// Wraps each line until one starting with '*'. Every block must end with such a
				// line before the file ends, and no line may be empty, since charAt(0) is read
				// from each. The loop counts the question too, so the decrement leaves the number
				// of answers: question plus 3 answers gives 3.
				while (lines[ballSpeed + visibleCount].charAt(0) != '*')
				{
					wrappedLines[visibleCount] = App.loadTextBytes(lines[ballSpeed + visibleCount].getBytes(), App.smallFont, (visibleCount == 0) ? questionWidth : answerWidth);
					visibleCount++;
				}
				visibleCount--;
				scrollOffset = 2;
				break;
			default:
				break;
		}
	}
	
	public void updateExceptList()
	{
		if (mode != 1)
			updateMenuOrProfile();
		else
			updateTest();
	}
	
	public final void paintTest(Graphics canvas)
	{
		if (!App.screenReady)
		{
			App.updateViewport();
			App.applyClip(canvas, 1, 1);
			canvas.setColor(0);
			canvas.fillRect(0, 0, App.screenWidth, App.screenHeight);
		}
		
		// Only sub-state 2 has a question ready to draw.
		switch (scrollOffset)
		{
			case 2:
			{
				App.applyClip(canvas, 2, 2); //Needed for square BG
				bgFrame = 8;
				paintBackground(canvas);
				
				//Question
				int x, y;
				if (App.viewHeight >= 147)
				{
					slot.drawSlot(canvas, 0);
					x = 63;
					// Centres the question in a 52 px band 4 px from the top: 3 lines of 12 px
					// give y = 4 + 8 = 12.
					y = 4 + (52 - wrappedLines[0].length * App.smallFont.height >> 1);
				}
				else
				{
					int boxHeight = wrappedLines[0].length * App.smallFont.height + 2;
					canvas.setColor(0x050340);
					canvas.fillRect(0, 0, App.viewWidth - 1, boxHeight);
					canvas.setColor(0xFFF600);
					canvas.drawRect(0, 0, App.viewWidth - 1, boxHeight);
					x = 1;
					y = 1;
				}
				
				for (int ix = 0; ix < wrappedLines[0].length; ix++)
				{
					App.smallFont.drawString(canvas, wrappedLines[0][ix], x, y, 0);
					y += App.smallFont.height;
				}
				
				//Answers
				int answerY;
				if (App.viewHeight >= 147)
					answerY = Font.tileSize() + 5;
				else
					answerY = wrappedLines[0].length * App.smallFont.height + 5;
				for (int ix = 1; ix < visibleCount + 1; ix++)
				{
					// Each answer advances answerY by 3, plus its text height, plus 5, which is 4
					// px more than its box height of lines * height + 4, leaving a 4 px gap
					// between boxes.
					int boxHeight = wrappedLines[ix].length * App.smallFont.height + 4;
					
					App.smallFont.drawString(canvas, ix + ")", 5, answerY + 3, 0);
					canvas.setColor(0x050340);
					canvas.fillRect(answerX, answerY, answerWidth, boxHeight);
					canvas.setColor(0xFFF600);
					canvas.drawRect(answerX, answerY, answerWidth, boxHeight);
					answerY += 3;
					for (int jx = 0; jx < wrappedLines[ix].length; jx++)
					{
						App.smallFont.drawString(canvas, wrappedLines[ix][jx], answerX + 3, answerY, 0);
						answerY += App.smallFont.height;
					}
					
					answerY += 5;
				}
				break;
			}
			default:
				break;
		}
		
		if (App.interrupted)
		{
			App.applyClip(canvas, 2, 2);
			canvas.setColor(0);
			canvas.fillRect(0, App.viewHeight - App.smallFont.height - 2, App.viewWidth, App.smallFont.height + 2);
			App.smallFont.drawString(canvas, App.texts[0], App.halfViewWidth, App.viewHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);
		}
		else
			App.drawSoftkeys(canvas);
	}
	
	public void paintExceptList(Graphics canvas)
	{
		if (mode != 1)
			paintMenuOrProfile(canvas);
		else
			paintTest(canvas);
	}
	
	/**
	 * List screen; the arguments are ignored. scrollPos 0 makes paintList compute the progress bar
	 * layout on first use.
	 */
	public MenuScreen(int kind, int variant, int extra)
	{
		mode = 2;
		resourceName = null;
		scrollPos = 0;
		targetX = 0;
	}
	
	/** Opens the record list with the given range of records. */
	public void openList(int first, int last)
	{
		if (emptySlot == null)
			emptySlot = new Font(App.texts[17], 0, 0, 0, -1);
		
		// ball2Y is the add-new placeholder row just above the first record, ballY the last
		// record. Example openList(1, 3): placeholder 0, records 1 to 3, cursor on 1, scroll
		// offset one tile height. With only one record the cursor sits on the placeholder.
		scrollOffset = 1;
		ball2Y = first - 1;
		ballY = last;
		cursorX = (App.recordCount() > 1) ? first : ball2Y;
		ballSpeed = scrollMax = (cursorX - ball2Y) * Font.tileSize();
		scrollTarget = 0;
	}
	
	/** Shows the details of the selected record. */
	public void selectSlot()
	{
		// Sub-state 1 shows the details of the record under the cursor.
		scrollTarget = 1;
		slot = App.getRecord(cursorX);
	}
	
	public final void pauseList(boolean shown)
	{
		if (shown)
			App.screenReady = false;
		else if (!App.interrupted)
		{
			App.interrupted = true;
			
			//Save current midi for later
			resourceName = App.currentMidi;
			
			//Stop current music
			App.stopMusic();
			
			Game.instance.paused = true;
		}
	}
	
	/**
	 * Top-level dispatch: mode 2 is the list and every other mode goes on to the next check.
	 */
	public void pause(boolean shown)
	{
		if (mode != 2)
			pauseExceptList(shown);
		else
			pauseList(shown);
	}
	
	public final boolean enterList()
	{
		// The option lines are loaded once and kept; unloadList does not drop them.
		if (lines == null)
			lines = App.loadLines("/menuedit.txt", null, 0);
		
		App.setSoftkeys(null, App.texts[5]);
		return true;
	}
	
	public boolean enter()
	{
		if (mode != 2)
			return enterExceptList();
		
		return enterList();
	}
	
	public final void loadList()
	{
		App.zodiacLines = App.loadLines("/zodiac.txt", null, 0);
		App.barImages = new Image[12];
		// Four bar styles with three images each, stored at ix * 3 + 0..2: bar2b lands at index 4.
		for (int ix = 0; ix < 4; ix++)
		{
			App.barImages[ix * 3 + 0] = Game.loadImage("/bar" + (ix + 1) + "a");
			App.barImages[ix * 3 + 1] = Game.loadImage("/bar" + (ix + 1) + "b");
			App.barImages[ix * 3 + 2] = Game.loadImage("/bar" + (ix + 1) + "c");
		}
	}
	
	public void load()
	{
		if (mode != 2)
			loadExceptList();
		else
			loadList();
	}
	
	public final void unloadList()
	{
		if (App.zodiacLines != null)
		{
			for (int ix = 0; ix < App.zodiacLines.length; ix++)
				App.zodiacLines[ix] = null;
			App.zodiacLines = null;
		}
		if (App.barImages != null)
		{
			for (int ix = 0; ix < App.barImages.length; ix++)
				App.barImages[ix] = null;
			App.barImages = null;
		}
	}
	
	/**
	 * List mode releases the zodiac lines and bar images; other modes dispatch further.
	 */
	public void unload()
	{
		if (mode != 2)
			unloadExceptList();
		else
			unloadList();
	}
	
	public final void keyPressedList(int keyCode)
	{
		short keys = Game.instance.keys;
		
		if (App.interrupted && ((keys & 0x1010) != 0))
		{
			if (resourceName != null)
			{
				if (App.volume != 0)
					App.playMusic(resourceName, -1);
				resourceName = null;
			}
			App.screenReady = false;
			Game.instance.keys = 0;
			App.interrupted = false;
			Game.instance.paused = false;
			return;
		}
	}
	
	public void keyPressed(int keyCode)
	{
		if (mode != 2)
			keyPressedExceptList(keyCode);
		else
			keyPressedList(keyCode);
	}
	
	public final void updateList()
	{
		if (App.interrupted)
			return;
		
		short keys = Game.instance.keys;
		// Sub-states: 0 record list, 1 record details, 3 removal confirmation.
		switch (scrollTarget)
		{
			case 0: //Record list
				if ((keys & 0x3000) != 0)
				{
					// Input waits until the scroll animation (ballSpeed) has reached its target
					// (scrollMax).
					if (ballSpeed == scrollMax)
					{
						Game.instance.keys = 0;
						if (cursorX == ball2Y) //Add a new record
						{
							// Selecting the placeholder appends a new record, moves the cursor and
							// range to it, saves, and opens the profile editor on it.
							App.records.addElement(new Font(0));
							cursorX = ballY = App.recordCount() - 1;
							ballSpeed = scrollMax = (cursorX - ball2Y) * Font.tileSize();
							App.saveData();
							Game.instance.screen = new MenuScreen(cursorX);
						}
						else
							selectSlot();
					}
				}
				else if ((keys & 0x101) != 0)
				{
					if (cursorX > ball2Y && ballSpeed == scrollMax)
					{
						cursorX--;
						scrollMax -= Font.tileSize();
					}
				}
				else if ((keys & 0x202) != 0)
				{
					if (cursorX < ballY && ballSpeed == scrollMax)
					{
						cursorX++;
						scrollMax += Font.tileSize();
					}
				}
				else if ((keys & 0x4000) != 0)
				{
					Game.instance.keys = 0;
					Game.instance.screen = App.mainScreen;
				}
				
				// Calls App.approach with a fifth of a row height as the step.
				ballSpeed = App.approach(ballSpeed, scrollMax, Font.tileSize() / 5);
				return;
			case 1: //Record details
				if ((keys & 0x3000) != 0)
				{
					Game.instance.keys = 0;
					// Without an open option list, another record gets the option list, while the
					// player's own record opens straight in the editor.
					if (App.menuList == null)
					{
						if (slot != App.getRecord(0))
						{
							App.setList(lines);
							return;
						}
						Game.instance.screen = new MenuScreen(cursorX);
						return;
					}
					
					// The option list's result picks the action: 0 asks to confirm removal, 1
					// edits the record.
					switch (App.closeList())
					{
						case 0: //Ask for removal
							scrollTarget = 3;
							return;
						case 1: //Edit
							Game.instance.screen = new MenuScreen(cursorX);
							break;
						default:
							break;
					}
					return;
				}
				if ((keys & 0x4000) != 0)
				{
					// Back closes an open option list first; otherwise scrollOffset 0 leaves for
					// the main screen and any other value returns to the record list.
					if (App.menuList != null)
						App.closeList();
					else if (scrollOffset == 0)
						Game.instance.screen = App.mainScreen;
					else
						scrollTarget = 0;
					Game.instance.keys = 0;
					return;
				}
				if (App.menuList != null)
				{
					if ((keys & 0x101) != 0)
						App.selectPrev();
					else if ((keys & 0x202) != 0)
						App.selectNext();
					Game.instance.keys = 0;
					return;
				}
				break;
			case 3: //Confirm removal
				if ((keys & 0x2000) != 0)
				{
					// Removing shrinks the range; if the cursor was past the new last record it
					// moves up one row, and the scroll offset jumps without animation. Records 1
					// to 3 with record 3 removed leave ballY 2 and the cursor on 2.
					App.records.removeElementAt(cursorX);
					ballY--;
					if (cursorX > ballY)
					{
						cursorX--;
						ballSpeed = (scrollMax -= Font.tileSize());
					}
					
					App.saveData();
					Game.instance.keys = 0;
					scrollTarget = 0;
					return;
				}
				if ((keys & 0x4000) != 0)
				{
					Game.instance.keys = 0;
					scrollTarget = 1;
				}
				break;
			default:
				break;
		}
	}
	
	public void update()
	{
		if (mode != 2)
			updateExceptList();
		else
			updateList();
	}
	
	public void paintSlots(Graphics canvas)
	{
		// The selected row always sits at y0, vertically centred: row k after the placeholder is
		// drawn at y0 - ballSpeed + k * tileSize, which equals y0 once ballSpeed reaches k *
		// tileSize.
		int y0 = App.viewHeight - Font.tileSize() >> 1;
		int y = y0 - ballSpeed;
		
		for (int ix = ball2Y; ix <= ballY; ix++)
		{
			Font record = (ix == ball2Y) ? emptySlot : App.getRecord(ix);
			
			record.drawSlot(canvas, y);
			record.drawScore(canvas, y);
			
			y += Font.tileSize();
		}
		
		//Mark selected slot
		canvas.setColor(0xFFFFFF);
		canvas.fillRect(0, y0, App.viewWidth, 3); //top
		canvas.fillRect(0, y0, 3, Font.tileSize()); //left
		canvas.fillRect(App.viewWidth - 3, y0, 3, Font.tileSize()); //right
		canvas.fillRect(0, y0 + Font.tileSize() - 3, App.viewWidth, 3); //bottom
	}
	
	public final void paintList(Graphics canvas)
	{
		App.drawFrame(canvas);
		bgFrame = 7;
		paintBackground(canvas);
		
		switch (scrollTarget)
		{
			case 0: //Record list
				App.setSoftkeys(App.texts[18], App.texts[5]);
				paintSlots(canvas);
				break;
			case 1:
			case 3:
			{
				Font owner = App.getRecord(0);
				if (slot != owner)
					App.setSoftkeys(App.texts[19], App.texts[5]);
				else
					App.setSoftkeys(App.texts[20], App.texts[5]);
				
				//Draw label
				int y;
				if (App.viewHeight >= 147)
				{
					slot.drawSlot(canvas, 0);
					slot.drawName(canvas, 0);
					y = Font.tileSize() + 3;
				}
				else
				{
					App.largeFont.drawString(canvas, slot.name, App.halfViewWidth, 0, Graphics.HCENTER);
					y = App.smallFont.height + 10;
				}
				
				//Print age and sign under label
				String ageAndSign = slot.getAge() + " " + App.texts[12] + ", " + slot.getSignName();
				App.smallFont.drawString(canvas, ageAndSign, 3, y, 0);
				y += App.smallFont.height + 10;
				
				//Scores are compared against the player's own record
				if (slot != owner)
				{
					App.largeFont.drawString(canvas, App.texts[11], 3, y, 0);
					int barY = y + (App.largeFont.height + 2);
					
					// Computed once from the width of the texts[16] label: viewWidth 176 and a 40
					// px label give a 120 px bar starting at x 51.
					if (scrollPos == 0)
					{
						int labelWidth = App.smallFont.stringWidth(App.texts[16]);
						scrollPos = App.viewWidth - 8 - labelWidth - 3 - 5;
						targetX = 8 + labelWidth + 3;
					}
					
					App.smallFont.drawString(canvas, App.texts[13], 8, barY + 11, Graphics.TOP);
					App.drawProgress(canvas, targetX, barY, slot.getNameMatch(owner), scrollPos, true, slot.getNameMatchText(owner));
					barY += 25;
					App.smallFont.drawString(canvas, App.texts[14], 8, barY + 11, Graphics.TOP);
					App.drawProgress(canvas, targetX, barY, slot.getTableMatch(owner), scrollPos, true, slot.getTableMatchText(owner));
					barY += 25;
					App.smallFont.drawString(canvas, App.texts[15], 8, barY + 11, Graphics.TOP);
					App.drawProgress(canvas, targetX, barY, slot.getDateMatch(owner), scrollPos, true, slot.getDateMatchText(owner));
					barY += 25;
					App.smallFont.drawString(canvas, App.texts[16], 8, barY + 11, Graphics.TOP);
					App.drawProgress(canvas, targetX, barY, slot.getAnswerMatch(owner), scrollPos, true, slot.getAnswerMatchText(owner));
				}
				
				if (scrollTarget == 3) //Confirm removal
				{
					App.setSoftkeys(App.texts[1], App.texts[2]);
					
					canvas.setColor(0);
					canvas.fillRect(0, App.halfViewHeight - (App.smallFont.height >> 1), App.viewWidth, App.smallFont.height);
					
					App.smallFont.drawString(canvas, App.texts[23], App.halfViewWidth, App.halfViewHeight, Graphics.TOP | Graphics.HCENTER);
				}
				
				break;
			}
			default:
				break;
		}
		
		// App.drawList is called after the page content, so whatever it draws is painted on top.
		App.drawList(canvas);
		
		if (App.interrupted)
		{
			App.applyClip(canvas, 2, 2);
			canvas.setColor(0);
			canvas.fillRect(0, App.viewHeight - App.smallFont.height - 2, App.viewWidth, App.smallFont.height + 2);
			App.smallFont.drawString(canvas, App.texts[0], App.halfViewWidth, App.viewHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);
		}
		else
			App.drawSoftkeys(canvas);
	}
	
	public void paint(Graphics canvas)
	{
		if (mode != 2)
			paintExceptList(canvas);
		else
			paintList(canvas);
	}
	
	/**
	 * List mode has nothing of its own to release on leaving and uses Screen's leave.
	 */
	public void leave()
	{
		if (mode != 2)
			leaveExceptList();
		else
			super.leave();
	}
}
