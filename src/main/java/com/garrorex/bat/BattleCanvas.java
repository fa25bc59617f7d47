package com.garrorex.bat;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Main canvas: logo and title splash, menu, the game itself, winner and register screens
public class BattleCanvas extends Canvas implements Runnable {

	private static Thread gameThread;

	/////////////////// Static Variables //////////////////////////////

	/** Display and screen dimensions.	 */
	private static Display display;
	public static int screenWidth;
	private static int screenHeight;

	/** Which screen are we on? */
	public static int screenState;

	/** # frames we've spent in this screenState. */
	private static int stateFrames;
	private static final int splashFrames = 40;

	/** The current battlefield. */
	private static Battlefield battlefield;

	/////////////////// Screen States /////////////////////////////////

	public final static int STATE_PLAYING = 0;
	public final static int STATE_LOGO = 1;
	public final static int STATE_TITLE = 2;
	public final static int STATE_WINNER = 4;

	public final static int STATE_REGISTER = 6;
	public final static int STATE_MENU = 5;

	//////////////////// Menu Constants /////////////////////////////

	public final static int OPTION_ON = 1;

	private static Image spareImage;
	private static Image titleImage;
	/** Shell type icons, indexed by the tank's shell type. */
	private Image[] shellImages = new Image[3];

	/////////////////// Game Info ///////////////////////////////////

	/** Array of player objects. */
	private Strategy[] players;
	/** Current player. */
	static int currentPlayer;
	/** Current selections in the main menu. */
	private static int menuCursor;     //currently selected option
	/** The menu is redrawn while this differs from menuCursor. */
	private static int lastDrawnCursor;

	/** Number of players who are alive; eg if only 1, that guy wins. */
	private int aliveCount;

	/////////////////// String Buffers ///////////////////////////////////

	/** The first 4 characters ("Ang:" / "Pow:") are kept,
	 * everything after them is replaced when the value is redrawn.*/
	StringBuffer angleText;
	StringBuffer powerText;
	StringBuffer scratchBuffer;

	/////////////////// Fonts /////////////////////////////////////////

	final static Font smallFont = Font.getFont(Font.FACE_MONOSPACE,
			Font.STYLE_BOLD, Font.SIZE_SMALL);
	final static Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL,
			Font.STYLE_BOLD, Font.SIZE_LARGE);
	/** Height of a line of text with smallFont */
	int lineHeight;       // height of one line of text

	/////////////////// Menus /////////////////////////////////////////

	/** Y-position (from top) of each menu item (the first/title too). */
	private static int[] menuRowY;

	/** The font to use for the selected option. */
	private static Font selectedFont;
	private static Font itemFont;

	/** Values each menu item can take; null entries can't be selected. */
	private static String[][] menuOptions = {
	        {null, "1", "2", "3"},                  // # of local human players
	        {"0", "1", "2", "3"},                   // # of AI players
	        {"Easy", "Med", "Hard", null},          // level
	        {"S", "M", "L", null},                  // map size
	        {"On", "Off", null, null},              // minimap
	        new String[4]                           // start
	};
	private static String[] menuLabels = {"Humans", "AI", "Diff.", "MapSize", "Minimap", "Start"};
	private static int[] menuSelections = {1, 1, 1, 1, 0, 0};

	/** Time to wait between frames, in ms. */
	public final static int FRAME_DELAY_MS = 50;
	/** How many ms the last animation frame took. */
	private static long frameDurationMs;
	/** Time at which the current frame started. */
	private static long frameStartMs;
	private static int framesPerSecond;

	/** Current player object */
	private static Strategy activePlayer;

	/** Current turn is over */
	boolean turnOver = false;

	private boolean keyDown;               // is key currently down?
	private boolean waitingForRelease;     // waiting for key to come up
	private int pendingAction;
	private int lastAction;
	private int heldKey;
	private int holdFrames;                // how many frames key pressed?
	private static boolean scrolling;

	// for last screen
	int shotCount = 0;
	Explosion[] shots;

	/** Load the images and set up the text buffers. */
	public BattleCanvas(MIDlet parent) {
		display = Display.getDisplay(parent);
		screenWidth = getWidth();
		screenHeight = getHeight();
		stateFrames = 0;
		screenState = STATE_LOGO;

		try {
			shellImages[0] = Image.createImage("/images/Single.png");
			shellImages[1] = Image.createImage("/images/MIRV.png");

			titleImage = Image.createImage("/images/edo.png");
		} catch (IOException e) {
			System.out.println("-----------------------\n\nCouldn't Load Images\n\n--------------------");
			screenState = STATE_PLAYING;
		}
		powerText = new StringBuffer("Pow: ");
		angleText = new StringBuffer("Ang: ");

		lineHeight = smallFont.getHeight() + 2;
	}

	/** If game is live, call down the chain.  Otherwise draw the current screen. */
	public final void paint(Graphics g) {
		if (screenState == STATE_PLAYING) {
			Battlefield.updateAndDraw(g);
			if (!Battlefield.animating && activePlayer != null) {
				g.setColor(255, 255, 255);
				g.fillRect(0, Battlefield.bufferHeight + Battlefield.minimapHeight, screenWidth,
						screenHeight - Battlefield.bufferHeight);
				// "Ang: " becomes "Ang:" plus the angle, such as "Ang:45"; the space after the
				// colon is dropped on every redraw.
				angleText.delete(4, angleText.length());
				angleText.append(activePlayer.target.angle);
				g.setColor(0x0);
				g.drawString(angleText.toString(), 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
				powerText.delete(4, powerText.length());
				powerText.append(activePlayer.target.power);
				g.drawString(powerText.toString(), screenWidth, screenHeight,
						Graphics.RIGHT | Graphics.BOTTOM);
				g.drawImage(shellImages[players[currentPlayer].target.shellType], screenWidth / 2, screenHeight,
						Graphics.HCENTER | Graphics.BOTTOM);
				g.setColor(0);
				g.setFont(selectedFont);
				// Within 30 pixels of the bottom of the view, the label goes 15 pixels below the
				// tank; otherwise it goes 15 above. Screen x is posX - cameraX plus half the
				// width, so a tank at cameraX is centred.
				if (players[currentPlayer].target.screenY > Battlefield.viewHeight - 30) {
					g.drawString(players[currentPlayer].label,
							(players[currentPlayer].target.posX - Battlefield.cameraX) + screenWidth / 2,
							Battlefield.minimapHeight + (players[currentPlayer].target.screenY + 15),
							Graphics.BOTTOM | Graphics.HCENTER);
				} else {
					g.drawString(players[currentPlayer].label,
							(players[currentPlayer].target.posX - Battlefield.cameraX) + screenWidth / 2,
							Battlefield.minimapHeight + (players[currentPlayer].target.screenY - 15),
							Graphics.BOTTOM | Graphics.HCENTER);
				}
			}

		} else if (screenState == STATE_REGISTER) {
			drawRegisterPrompt(g);
		} else if (screenState == STATE_LOGO) {
			drawLogo(g);
		} else if (screenState == STATE_TITLE) {
			drawTitleScreen(g);
		} else if (screenState == STATE_WINNER) {
			drawWinner(g);
		} else if (screenState == STATE_MENU) {
			// update the screen if user has changed an option
			if (menuCursor != lastDrawnCursor) {
				drawMenu(g);
			}
		}
	}

	/** Draw the title screen */
	private void drawTitleScreen(Graphics g) {

		g.setFont(smallFont);
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, screenWidth, screenHeight);

		g.setColor(0);
		// This draws a 1-pixel border: drawRect with width w + 1 covers w + 2 pixels, framing the
		// image drawn one pixel inside.
		g.drawRect(screenWidth / 2 - titleImage.getWidth() / 2 - 1,
				screenHeight / 2 - titleImage.getHeight() / 2 - 1,
				titleImage.getWidth() + 1, titleImage.getHeight() + 1);
		g.drawImage(titleImage, screenWidth / 2 - titleImage.getWidth() / 2,
				screenHeight / 2 - titleImage.getHeight() / 2,
				Graphics.TOP | Graphics.LEFT);

		// stateFrames was reset to 0 when the logo ended, so the title stays for 41 paints,
		// roughly two seconds at 50 ms a frame.
		stateFrames++;
		if (stateFrames > splashFrames) {

			// Clearing titleImage makes run() build the menu background into the same field on its
			// next pass.
			titleImage = null;
			System.gc();
			g.setColor(255, 255, 255);
			screenState = STATE_MENU;
		}
	}

	/** Draw the logo splash screen */
	private void drawLogo(Graphics g) {

		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, screenWidth, screenHeight);

		g.setColor(0);
		g.drawRect(screenWidth / 2 - titleImage.getWidth() / 2 - 1,
				screenHeight / 2 - titleImage.getHeight() / 2 - 1,
				titleImage.getWidth() + 1, titleImage.getHeight() + 1);
		g.drawImage(titleImage, screenWidth / 2 - titleImage.getWidth() / 2,
				screenHeight / 2 - titleImage.getHeight() / 2,
				Graphics.TOP | Graphics.LEFT);

		stateFrames++;
		g.drawString("battle.example", screenWidth / 2, screenHeight / 2 + titleImage.getHeight() / 2 + 9, Graphics.HCENTER | Graphics.TOP);
		if (stateFrames > splashFrames) {

			// The logo image is dropped before title.png is loaded, so the two are not referenced
			// at once.
			titleImage = null;
			System.gc();
			screenState = STATE_TITLE;

			try {
				stateFrames = 0;
				titleImage = Image.createImage("/images/title.png");
			} catch (IOException e) {
				screenState = STATE_PLAYING;
			}
		}
	}

	/** Draw a "Please Register" prompt */
	private void drawRegisterPrompt(Graphics g) {
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		g.setFont(selectedFont);
		g.drawString("Please Register!", screenWidth / 2, 19,
				Graphics.HCENTER | Graphics.TOP);
		g.setFont(itemFont);
		g.drawString("http://", screenWidth / 2, 34,
				Graphics.HCENTER | Graphics.TOP);
		g.drawString("battle.example", screenWidth / 2, 49,
				Graphics.HCENTER | Graphics.TOP);
		g.drawString("/register", screenWidth / 2, 64,
				Graphics.HCENTER | Graphics.TOP);
		stateFrames++;
		// The prompt is shown for 61 paints before returning to the menu.
		if (stateFrames > 60) {
			stateFrames = 0;
			System.gc();
			screenState = STATE_MENU;
		}
	}


	/** Draw the background of the menu. */
	public final static void buildMenuBackground() {

		// titleImage is reused as the offscreen menu background, replacing the splash image;
		// drawMenu only copies it.
		titleImage = Image.createImage(screenWidth, screenHeight);
		Graphics g = titleImage.getGraphics();

		int lightColor = 0xB59074;
		int shadowColor = 0x87CEFA;

		for (int i = 0; i < screenWidth / 3; i++) {

			// From the left edge the terrain rises from half the screen toward nine tenths.
			// Multiplying before dividing keeps integer steps from truncating to zero: at 120x160,
			// column 0 is 80 high and column 39 is 142.
			int height = screenHeight / 2 + i * (4 * screenHeight) / 10 / (screenWidth / 3);
			g.setColor(lightColor);
			g.drawLine(i, screenHeight - height, i, screenHeight);
			g.setColor(shadowColor);
			g.drawLine(i, screenHeight - height, i, 0);
		}

		for (int i = screenWidth / 3; i < 3 * screenWidth / 5; i++) {

			// The middle part falls from nine tenths to three tenths of the height.
			int height = 9 * screenHeight / 10 - (i - screenWidth / 3) * (6 * screenHeight) / 10 / (3 * screenWidth / 5 - screenWidth / 3);
			g.setColor(lightColor);
			g.drawLine(i, screenHeight - height, i, screenHeight);
			g.setColor(shadowColor);
			g.drawLine(i, screenHeight - height, i, 0);
		}

		for (int i = 3 * screenWidth / 5; i < screenWidth; i++) {

			// The right part climbs back from three tenths toward seven tenths.
			int height = 3 * screenHeight / 10 + (i - 3 * screenWidth / 5) * (4 * screenHeight) / 10 / (screenWidth - 3 * screenWidth / 5);
			g.setColor(lightColor);
			g.drawLine(i, screenHeight - height, i, screenHeight);
			g.setColor(shadowColor);
			g.drawLine(i, screenHeight - height, i, 0);
		}


		// Draw the options onto the background
		selectedFont = Font.getFont(Font.FACE_PROPORTIONAL,
				Font.STYLE_BOLD, Font.SIZE_SMALL);
		itemFont = Font.getFont(Font.FACE_PROPORTIONAL,
				Font.STYLE_PLAIN, Font.SIZE_SMALL);

		// space left over after the title, four item lines and one selected line
		int availableHeight = screenHeight - (titleFont.getHeight() + 4 * itemFont.getHeight() + selectedFont.getHeight());
		// Index 0 is the title row and indexes 1 to 6 are the items, so drawMenu reads menuRowY[i
		// + 1].
		menuRowY = new int[menuOptions.length + 1];
		// how much space separation between rows, at least 2 pixels.
		int offset = Math.max((availableHeight) / (menuOptions.length + 1), 1) + 1;
		menuRowY[0] = 2 * offset;
		// each entry is the (position of previous entry) + (space between entries, at least a row)
		menuRowY[1] = menuRowY[0] + titleFont.getHeight() + offset;
		for (int i = 2; i < menuRowY.length; i++) {
			menuRowY[i] = menuRowY[i - 1] + Math.max(offset, itemFont.getHeight());
		}

		g.setFont(titleFont);
		// The title colour shows registration: green when checkRegistration() is true, red
		// otherwise.
		if (BGMid.checkRegistration()) {
			g.setColor(0x00FF00);
		} else {
			g.setColor(0xFF0000);
		}
		g.drawString("Battleground", screenWidth / 2, menuRowY[0],
				Graphics.HCENTER | Graphics.TOP);
		menuCursor = 0;
		// -1 never equals a cursor, so the first paint draws the menu.
		lastDrawnCursor = -1;
	}

	/** Draw the main options menu. */
	public static void drawMenu(Graphics g) {

		// paint can reach drawMenu before run() has built the background, so it is built here too.
		if (titleImage == null) {
			buildMenuBackground();
		}


		g.drawImage(titleImage, 0, 0, Graphics.LEFT | Graphics.TOP);
		int i, width, height;
		int color;
		Font menuFont;
		String itemString;
		for (i = 0; i < menuOptions.length; i++) {
			color = 0;
			// This compares references. It matches because menuLabels holds the same "Start"
			// literal, and Java interns equal string literals.
			if (menuLabels[i] == "Start") {
				itemString = menuLabels[i];
				if (menuCursor == i) {
					color = 0x00FF00;
				}
			} else {
				// menuSelections must always point at a non-null entry, or "null" would be shown.
				// LEFT and RIGHT only step onto non-null values.
				itemString = menuLabels[i] + ": " + menuOptions[i][menuSelections[i]];
			}
			if (i == menuCursor) {
				// draw selected entries differently
				menuFont = selectedFont;
			} else {
				menuFont = itemFont;
			}
			g.setColor(color);

			g.setFont(menuFont);
			g.drawString(itemString, screenWidth / 2, menuRowY[i + 1], Graphics.HCENTER | Graphics.TOP);

			width = menuFont.stringWidth(itemString);
			height = menuFont.getHeight();

			// Draw the arrow if this is the selected item AND the user can move to the left from it.
			g.setColor(0);
			int centerX = screenWidth / 2 - width / 2 - 3;
			int centerY = menuRowY[i + 1] + height / 2;
			// This is the same test as the LEFT handler in run(), so an arrow appears only where a
			// move is possible.
			if (i == menuCursor && menuSelections[i] > 0 && menuOptions[i][menuSelections[i] - 1] != null) {
				// draw an arrow!
				g.drawLine(centerX, centerY + 2, centerX, centerY - 2);
				g.drawLine(centerX - 1, centerY + 2, centerX - 1, centerY - 2);
				g.drawLine(centerX - 2, centerY + 1, centerX - 2, centerY - 1);
				g.drawLine(centerX - 3, centerY, centerX - 3, centerY);
			}

			// Draw the arrow if this is the selected item AND the user can move to the right from it.
			if (i == menuCursor && menuSelections[menuCursor] < menuOptions[menuCursor].length - 1 && menuOptions[menuCursor][menuSelections[menuCursor] + 1] != null) {
				// draw an arrow!
				centerX = screenWidth / 2 + width / 2 + 3;
				centerY = menuRowY[i + 1] + height / 2;
				g.drawLine(centerX, centerY + 2, centerX, centerY - 2);
				g.drawLine(centerX + 1, centerY + 2, centerX + 1, centerY - 2);
				g.drawLine(centerX + 2, centerY + 1, centerX + 2, centerY - 1);
				g.drawLine(centerX + 3, centerY, centerX + 3, centerY);
			}
		}//for each menuItem

	}

	///////////////// STATE MACHINE ///////////////////////////////////
	// main loop, printing funcs

	/** a little function to start up a thread for us! */
	public final void startThread() {

		gameThread = new Thread(this);
		gameThread.start();
	}

	/** Main loop : a solid state machine! */
	public final void run() {

		// talking about the current thread!
		Thread myThread = Thread.currentThread();
		try {

			// if someone's nulled out the thread, thus terminating us, quit
			while (gameThread == myThread) {

				if (screenState == STATE_PLAYING) {
					// playing, hand off the pace of the game to the players, then animation.
					// a new player begins the game
					activePlayer = players[currentPlayer];
					turnOver = false;
					while (!turnOver) {
						if (keyDown) {
							holdFrames++;
						}
						if (scrolling) {
							if (pendingAction == LEFT) {
								// While scrolling, left and right move the view, faster the
								// longer the key is held, since holdFrames grows each frame.
								Battlefield.scrollBy(-holdFrames);
							} else if (pendingAction == RIGHT) {
								Battlefield.scrollBy(holdFrames);
							}
						} else {
							// Input is ignored until the camera has reached the active tank.
							if (!Battlefield.scrollToward(activePlayer.target.posX)) {
								turnOver = activePlayer.decide(pendingAction, holdFrames, heldKey, keyDown);
							}
						}
						frameStartMs = System.currentTimeMillis();
						repaint();
						synchronized (this) {
							// Java requires holding the monitor for wait(); the timed wait sets
							// the frame pace.
							wait(FRAME_DELAY_MS);
						}
					}
					// turn is over, take a shot.
					scrolling = false;
					Battlefield.fireTank(players[currentPlayer].target);
					// animate until the shot is done.
					while (Battlefield.animating) {
						frameStartMs = System.currentTimeMillis();
						repaint();
						synchronized (this) {
							wait(FRAME_DELAY_MS);
						}
						frameDurationMs = System.currentTimeMillis() - frameStartMs;
						// A zero duration would divide by zero. A 50 ms frame gives 20.
						framesPerSecond = (frameDurationMs == 0 ? 0 : (1000 / (int)frameDurationMs));
					}
					aliveCount = 0;

					int newPlayer = -1;
					// Walking i downward means the last living index assigned is the nearest one
					// after currentPlayer, wrapping around; i = length - 1 checks currentPlayer
					// itself. With 4 players, current 1 and player 2 dead, newPlayer becomes 3.
					for (int i = players.length - 1; i > -1; i--) {
						if (players[(currentPlayer + i + 1) % players.length].target.health > 0) {
							aliveCount++;
							newPlayer = (currentPlayer + i + 1) % players.length;
						}
					}
					// With nobody alive, newPlayer stays -1 and aliveCount is 0; drawWinner then
					// shows "Nobody" instead of indexing players.
					currentPlayer = newPlayer;

					if (aliveCount < 2) {
						screenState = STATE_WINNER;
						stateFrames = 0;
						// These are the fireworks for the winner screen; at most six explosions
						// exist at once.
						shots = new Explosion[6];
					}

				} else if (screenState == STATE_MENU) {
					// reset the title screen/set it for initial use
					if (titleImage == null || restartRequested) {
						// A restart request forces a rebuild even when the background already
						// exists.
						restartRequested = false;
						BGMid.showRegisterCommands();
						buildMenuBackground();
						repaint();
					}
					if (lastAction != -10) {
						// -10 marks the last key action as already handled.
						switch (pendingAction) {
							case UP:
								// Adding the length first keeps the result non-negative, since
								// Java's % takes the sign of the dividend: from 0 with 6 items it
								// wraps to 5.
								menuCursor = (menuCursor - 1 + menuOptions.length) % (menuOptions.length);
								repaint();
								break;
							case DOWN:
								menuCursor = (menuCursor + 1) % (menuOptions.length);
								repaint();
								break;
							case LEFT:
								if (menuSelections[menuCursor] > 0 && menuOptions[menuCursor][menuSelections[menuCursor] - 1] != null) {
									menuSelections[menuCursor]--;
									// lastDrawnCursor starts at -1 and only ever decreases, so it
									// never equals the non-negative menuCursor and paint keeps
									// redrawing the menu.
									lastDrawnCursor--;
									repaint();
								}
								break;
							case RIGHT:
								if (menuSelections[menuCursor] < menuOptions[menuCursor].length - 1 && menuOptions[menuCursor][menuSelections[menuCursor] + 1] != null) {
									menuSelections[menuCursor]++;
									lastDrawnCursor--;
									repaint();
								}
								break;
							case FIRE:
								// Selection indexes equal the counts shown ("1" sits at index 1),
								// so this needs the cursor on Start, at least two units and at
								// least one human. Index 4 is passed as minimap, where 0 means On.
								if (menuCursor == menuOptions.length - 1 && (menuSelections[0] + menuSelections[1]) >= 2 && menuSelections[0] > 0) {
									startGame(menuSelections[0] + menuSelections[1], menuSelections[3], menuSelections[4]);
									// A null titleImage makes the next menu visit rebuild the
									// background.
									titleImage = null;
								}
								break;
						}
						// Clearing pendingAction means a key still held does not act again until
						// it is pressed anew.
						lastAction = -10;
						pendingAction = -1;
					}
					waitingForRelease = false;

					// let the keypress wait
					synchronized (this) {
						wait(FRAME_DELAY_MS);
					}

				} else {

					// the splash screens, the winner or the register screen
					repaint();

					synchronized (this) {
						wait(FRAME_DELAY_MS);
					}
				}// if stateFlag...
			}// while not null
		} catch (InterruptedException error) {}
	}

	/** Start a new game with the given parameters.
	 * @param numberOfUnits Total number of units
	 * @param size the selected map size
	 * @param minimap the selected minimap option, 0 is on
	 */
	private void startGame(int numberOfUnits, int size, int minimap) {
		BGMid.showGameCommands();
		// At most four units play. Surplus AI choices are dropped, while humans (at most 3) always
		// get their slots.
		if (numberOfUnits > 4) {
			numberOfUnits = 4;
		}
		players = new Strategy[numberOfUnits];
		currentPlayer = 0;
		battlefield = new Battlefield(screenWidth, screenHeight, numberOfUnits, minimap == 0, size);
		// human players first, then all remaining units as AI players.
		int i = 0;
		// Humans take the first indexes, so player i always drives tank i.
		while (i < menuSelections[0]) {
			players[i] = new HumanPlayer();
			players[i].setTarget(Battlefield.tanks[i]);
			players[i].label = "Human " + (i + 1);
			i++;
		}
		while (i < numberOfUnits) {
			players[i] = new AiPlayer(menuSelections[2]);
			players[i].setTarget(Battlefield.tanks[i]);
			// AI labels count from 1 separately from humans: with 2 humans, player 2 is "AI 1".
			players[i].label = "AI " + (i - menuSelections[0] + 1);
			i++;
		}

		screenState = STATE_PLAYING;
	}

	/** Event handler for releasing a key. */
	public void keyReleased(int keyCode) {
		// If the menu already handled the press, pendingAction is -1 here, so lastAction becomes
		// -1 and the next menu pass matches no case.
		lastAction = pendingAction;
		pendingAction = -1;
		heldKey = -1;
		holdFrames = 0;
		keyDown = false;
		waitingForRelease = true;
	}

	/** Event handler for keypress. */
	public void keyPressed(int keyCode) {
		keyDown = true;
		// pendingAction holds the game action and heldKey the raw key code; decide receives both.
		pendingAction = getGameAction(keyCode);
		heldKey = keyCode;
		holdFrames = 0;
		waitingForRelease = false;
		lastAction = -1;
	}

	///////////////// Scrolling & Shell Selection ////////////////////////

	public boolean toggleScrolling() {
		// while set, left/right scroll the battlefield instead of aiming;
		// only for human players and only if not currently animating.
		if (!Battlefield.animating && (players[currentPlayer] instanceof HumanPlayer)) {
			scrolling = !scrolling;
		}
		return scrolling;
	}

	/** Just select the next shell type */
	public void nextShellType() {
		if (players[currentPlayer] instanceof HumanPlayer) {
			// This cycles through as many shell types as Projectile.LIFETIMES has entries; paint
			// also uses the value to index shellImages.
			players[currentPlayer].target.shellType = (players[currentPlayer].target.shellType + 1) % Projectile.LIFETIMES.length;
		}
	}

	///////////////// End Screen //////////////////////////////////////
	//

	/** Draw the "so-and-so WINS" screen */
	public void drawWinner(Graphics g) {
		stateFrames++;
		Battlefield.updateAndDraw(g);

		g.setColor(255, 255, 255);
		g.fillRect(0, Battlefield.bufferHeight + Battlefield.minimapHeight, screenWidth,
				screenHeight - Battlefield.bufferHeight);

		int randomValue;

		// nextInt() % 10 ranges from -9 to 9 and only 4 to 9 pass, so a new shot starts on about
		// 30% of frames.
		if (Battlefield.random.nextInt() % 10 > 3 && shotCount < shots.length) {
			// start a new shot
			int sourceX, sourceY;
			randomValue = Battlefield.random.nextInt();
			sourceX = (Math.abs(randomValue) % screenWidth) << 10;
			randomValue = Battlefield.random.nextInt();
			sourceY = Math.abs(randomValue) % screenHeight;
			shots[shotCount] = new Explosion(sourceX, sourceY, 0);
			shotCount++;
		}

		g.setFont(titleFont);
		g.setColor(0xFFFFFF);
		g.drawString((aliveCount > 0 ? players[currentPlayer].label : "Nobody"), screenWidth / 2, screenHeight / 4,
				Graphics.HCENTER | Graphics.TOP);
		g.drawString("Wins!", screenWidth / 2, 3 * screenHeight / 4,
				Graphics.HCENTER | Graphics.TOP);

		Explosion current;
		for (int i = 0; i < shotCount; i++) {
			current = shots[i];
			// the explosion image holds 5 frames per row, each frame 35x49
			g.setClip(current.worldX - 17, current.worldY - 24, 35, 49);
			// The frame number is 15 - framesLeft: its column is the number % 5 and its row the
			// number / 5. At framesLeft 8, frame 7 sits in column 2, row 1, so the sheet is
			// shifted 70 left and 49 up.
			g.drawImage(Explosion.image, current.worldX - 17 - ((15 - current.framesLeft) % 5) * 35, current.worldY - 24 - ((15 - current.framesLeft) / 5) * 49, Graphics.TOP | Graphics.LEFT);


			if (!shots[i].tick()) {
				// remove that dead shot
				for (int j = i + 1; j < shotCount; j++) {
					// The shot moved into slot i is not drawn again until the next frame, since i
					// still advances.
					shots[j - 1] = shots[j];
				}
				shotCount--;
			}
		}//for

		// pendingAction is FIRE only while the key is held, because keyReleased resets it to -1.
		if (stateFrames > splashFrames && pendingAction == FIRE) {
			// user can move past the screen
			// reset the game history
			shotCount = 0;
			for (int i = 0; i < shots.length; i++) {
				shots[i] = null;
			}
			menuCursor = 0;
			lastDrawnCursor = -1;
			if (BGMid.checkRegistration()) {
				screenState = STATE_MENU;
			} else {
				stateFrames = 0;
				screenState = STATE_REGISTER;
				System.out.println("Please Register! http://battle.example/register/");
			}
		}
	}//drawWinner()

	////////////////////// Aiming Functions ///////////////////////////

	/** Pick a random living tank other than the current player's. */
	public static Tank pickLivingUnit() {
		// The search starts 0 to 9 places after the current player, then probes forward. It
		// requires at least one living tank other than the current one in order to return.
		int index = (Math.abs(Battlefield.random.nextInt()) % 10 + currentPlayer) % Battlefield.tanks.length;
		while (index == currentPlayer || Battlefield.tanks[index].health <= 0) {
			index = (index + 1) % Battlefield.tanks.length;
		}
		return Battlefield.tanks[index];
	}

	////////////////////// Misc Functions ///////////////////////////////

	/** Request that the menu be rebuilt and redrawn */
	public void requestRestart() {
		restartRequested = true;
	}

	/** Restart the menu quickly */
	private boolean restartRequested = false;

}
