/*
 * Runs a Canvas game whose state lives in static fields shared across the game's classes. update()
 * picks one per-tick logic path from pause, prompt, full-screen, layoutMode and screenId, and
 * render() picks the matching paint routine, then draws the popup box and the notice or prompt
 * overlay. Text messages go into five parallel arrays with at most eight entries, and cooldown is
 * both the count and the next free slot. loadTables parses the binary "/table" resource into
 * tableData and builds EffectNode entities from it. freeResources releases all of them and resets
 * the slot counters, so it must run before loadTables is called again.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState extends Canvas implements Runnable, DataTables {
	public static int gameState;
	/**
	 * Every softkey and on-screen button in this code is a frame of sprites[100], so that slot
	 * must be loaded before any overlay is drawn.
	 */
	public static SpriteSheet[] sprites = new SpriteSheet[150];
	static int currentFrame;
	static int[] bufferOffsets;
	static int[] buffer = new int[100];
	static int menuHead;
	static int lastTick;
	static int colCount;
	static boolean paused = false;
	static boolean paused2 = false;
	static int fadeTimer;
	static SpriteSheet currentSprite;
	static int currentLevel = -1;
	static boolean keyLeft = false;
	static boolean inGame = false;
	static int cursor;
	static final int[] frameIndexMap = {0, 1, 2, 3, 4, 5, 6, 7, 8, 0};
	static final int buttonIds[] = {5, 7, 8, 38, 42};
	static final int[] layoutA;
	static final int[] altKeys;
	static int keyCode;
	static int targetY;
	static int targetW;
	static final byte[] digits;
	static final byte[] keyGroupBytes;
	static boolean inputLocked;
	static final int menuIdsShort[];
	static int stepIndex;
	static int popupTimer;
	static int mode;
	static SpriteSheet itemSprite;
	static boolean bossAlive;
	static int delay;
	static int currentTab;
	static int activeSide;
	static boolean autoPlay;
	static boolean hasOpponent;
	/**
	 * Indexed by activeSide for "$a" and by 1 - activeSide for "$b", so it needs at least two
	 * entries.
	 */
	static int comboCount2[];
	/**
	 * msgIds, msgData, msgDelay, msgStamp and msgArg are parallel arrays written at the same index
	 * by the queue methods and need room for eight entries.
	 */
	static int msgIds[];
	static byte msgData[][];
	static int msgDelay[];
	static int msgStamp[];
	static int msgArg[];
	/**
	 * Number of queued messages, which is also the index the next message is written to;
	 * drawOverlay hides the softkey label while it is above zero.
	 */
	static int cooldown;
	static long elapsed;
	static int screenId;
	static int inputEvent;
	static int layoutMode;
	public static boolean debugLog;
	public static boolean debugMode;
	/**
	 * Time in milliseconds of the previous render; a negative value makes render treat the current
	 * frame as the first one.
	 */
	static long frameStamp;
	/**
	 * Indexed as [resource][record][field]: field 0 is the record id, fields 1 and 2 are x and y,
	 * and the record's trailing shorts start at field 3.
	 */
	static short[][][] tableData;
	/**
	 * Last path point read by createSprite, so each new point can be joined to the one before it.
	 */
	static int[] prevPoint;
	static EffectNode[] effects;
	static EffectNode[] sceneNext;
	static EffectNode cursorActor;
	static EffectNode cameraNode;
	static EffectNode activePiece;
	static EffectNode nodeB;
	/**
	 * firstItem is the head and listTail the end of the list that createSprite links through next;
	 * only entities 0 to 15 are added to it.
	 */
	static EffectNode listTail;
	static EffectNode firstItem;
	/**
	 * pointCount counts path points; extraA, extraB and extraC are the next free slots in the two
	 * parts of EffectNode.segments and in EffectNode.markers. Only freeResources resets them.
	 */
	static int pointCount;
	static int extraA;
	static int extraB;
	static int extraC;
	static boolean actionLocked;
	static int itemCount;
	static int selection;
	static boolean menuLocked;
	public static boolean dirUp;
	public static boolean dirDown;
	public static boolean dirRight;
	public static boolean dirLeft;
	public static boolean vibrateOn;
	public static boolean hintA;
	public static boolean hintB;
	public static boolean hintC;
	public static boolean hintD;
	static boolean altLabel;
	static int frameIndex2;
	static int nowTicks;
	static boolean fullScreen;
	public static boolean challengeMode;
	static int outLength;
	static int screenWidth2;
	static int screenHeight;
	static boolean pausedFlag;
	static boolean overlayShown;
	static Image splashImage;
	static Graphics bufferGraphics;
	static Graphics screenGraphics;
	static SpriteSheet[] actors;
	static int popupHeight;
	static int gameMode;
	static int menuChoice;

	static void drawOverlay(final Graphics g) 
	{
		// the softkey label is hidden on these screens and while messages are queued
		if (screenId != 300 && screenId != 280 && screenId != 60 && screenId != 320 && screenId != 360 && screenId != 506 && screenId != 350 && screenId != 579 && (screenId != 560 || screenId == 560 && elapsed > 0L) && screenId != 400 && !bossAlive && screenId != 800 && mode != 1 && screenId != 505 && screenId != 506 && (screenId != 500 || screenId == 500 && inputEvent != 0) && cooldown <= 0 || screenId == 620)
		{
			// altLabel switches between frames 54 and 55.
			sprites[100].drawFrame(screenGraphics, altLabel ? 55 : 54, 10, 0, 8);
		}
		switch (screenId) {
			case 500:
				return;
			case 510:
				return;
			case 520:
				// The bottom-right button is skipped only when menuChoice is 5 and a selection is
				// set.
				if (menuChoice != 5 || selection == -1) drawMenuButton();
				if (hasOpponent) {
					drawMenuButtons();
				} else {
					delay = 30;
				}
				if (gameMode != 1)
					sprites[100]
							.drawFrame(screenGraphics, hintB ? 78 : 77, 250, 10, 8);
				// hintB is cleared right after frame 78 has been drawn, so the highlighted frame
				// shows for only one paint.
				if (hintB) {
					hintB = !hintB;
					return;
				}
				break;
			case 530:
				drawMenuButton();
				break;
			case 620:
				drawTopButtons();
				// A press inside the 40 by 40 square in the top-left corner starts
				// ScreenFlow.runTransitionA.
				if (hitTestPress(0, 0, 40, 40)) {
					ScreenFlow.runTransitionA();
					return;
				}
				return;

		}

	}
	/**
	 * Draws one button 25 pixels in from the bottom-right corner, using frame 57 while hintA is
	 * set and 56 otherwise.
	 */
	private static void drawMenuButton() {
		sprites[100].drawFrame(screenGraphics,
				hintA ? 57 : 56,
				screenWidth2 - 25,
				screenHeight - 25, 8);
	}

	/**
	 * Draws a row of buttons 20 pixels above the bottom edge at x positions 60, 115, 180 and 242;
	 * each one uses its highlighted frame while its flag is set.
	 */
	private static void drawMenuButtons() {
		sprites[100].drawFrame(screenGraphics,
				dirRight ? 74 : 73,
				115,
				screenHeight - 20, 8);
		sprites[100].drawFrame(screenGraphics,
				dirLeft ? 72 : 71,
				60,
				screenHeight - 20, 8);
		// When menuChoice is 5 the button at x 180 needs itemCount nonzero and actionLocked clear.
		// For example, with itemCount 2 and actionLocked true the outer test passes but neither
		// inner branch draws. For any other menuChoice it needs both locks clear.
		if (!actionLocked && !menuLocked && menuChoice != 5 || menuChoice == 5 && itemCount != 0) {
			if (!actionLocked && menuChoice == 5) {
				sprites[100].drawFrame(screenGraphics,
						vibrateOn ? 65 : 64,
						180,
						screenHeight - 20, 8);
			} else if (menuChoice != 5) {
				sprites[100].drawFrame(screenGraphics,
						vibrateOn ? 65 : 64,
						180,
						screenHeight - 20, 8);
			}
		}
		if (autoPlay
				&& (menuChoice == 3 || menuChoice == 0 || menuChoice == 2)
				&& !menuLocked) {
			sprites[100].drawFrame(screenGraphics,
					hintC ? 53 : 52,
					242,
					screenHeight - 20, 8);
		}
	}
	private static void drawTopButtons() {
		// Tab 2 gets no direction pad. On other tabs the base frame 66 is drawn first, then one
		// overlay frame for each pressed direction, so two directions can show as pressed at once.
		if (currentTab != 2) {
			sprites[100].drawFrame(screenGraphics,
					66,
					75,
					screenHeight - 40, 8);
			if (dirUp) {
				sprites[100].drawFrame(screenGraphics,
						67,
						75,
						screenHeight - 40, 8);
			}
			if (dirDown) {
				sprites[100].drawFrame(screenGraphics,
						68,
						75,
						screenHeight - 40, 8);
			}
			if (dirRight) {
				sprites[100].drawFrame(screenGraphics,
						70,
						75,
						screenHeight - 40, 8);
			}
			if (dirLeft) {
				sprites[100].drawFrame(screenGraphics,
						69,
						75,
						screenHeight - 40, 8);
			}
		}
		// This button at (20, screenHeight - 20) is drawn on every tab.
		sprites[100].drawFrame(screenGraphics
				,hintD ? 61 : 60,
				20,
				screenHeight - 20, 8);
	}

	/**
	 * Adds a message holding the caller's byte array. Once eight are queued, further calls are
	 * dropped without notice, and a negative delay becomes 5000.
	 */
	static void queueMessage(final int dest, final byte[] data,
							 int delay, final int arg) {
		if (cooldown >= 8) {
			return;
		}
		if (delay < 0) {
			delay = 5000;
		}
		msgIds[cooldown] = dest;
		msgData[cooldown] = data;
		msgDelay[cooldown] = delay;
		// The stamp comes from the slot index before cooldown is incremented.
		msgStamp[cooldown] = ScreenOps.messageStamp(cooldown);
		msgArg[cooldown] = arg;
		cooldown++;
	}

	/**
	 * Queues template text with no extra argument; msgArg gets -1.
	 */
	static void queueTextAt(final int dest, final int src, final int delay) {
		queueTextWithIndex(dest, src, delay, -1);
	}

	/**
	 * Like queueMessage, but the bytes are the expanded template src read from the shared text
	 * buffer. Nothing is queued in gameMode 5 or when eight messages are waiting.
	 */
	private static void queueTextWithIndex(final int dest, final int src,
									final int delay, final int arg) {
		if (gameMode == 5) {
			return;
		}
		if (cooldown >= 8) {
			return;
		}
		int tmp;
        tmp = delay;
		if (delay < 0) {
			tmp = 5000;
		}
		// The template has to be expanded before textBuffer() is read on the next lines, because
		// that call returns what queueTemplate produced.
		queueTemplate(src);
		msgIds[cooldown] = dest;
		msgData[cooldown] = ScreenOps.textBuffer();
		msgDelay[cooldown] = tmp;
		msgStamp[cooldown] = ScreenOps.messageStamp(cooldown);
		msgArg[cooldown] = arg;
		cooldown++;
	}

	/**
	 * Screens 300 and 20 set debugMode before the pause check. After that, the first matching case
	 * takes the whole tick: paused, one-shot challenge, pending prompt, full screen, layoutMode 1,
	 * and then screenId.
	 */
	private static void update() 
	{
		if (screenId == 300) {
			debugMode = false;
		} else if (screenId == 20) {
			debugMode = true;
		}
		// Any exception thrown in this tick is caught and dropped, so the tick just ends and the
		// next one runs normally.
		try {
			if (pausedFlag) {
				return;
			}
			layoutMenu();

			if (challengeMode) {
				// The flag is cleared before the transition runs, so the transition happens only
				// once for each time the flag is set.
				challengeMode = false;
				ScreenFlow.runTransitionA();
				return;
			}
			// A pending prompt takes over the tick on every screen except 300.
			if (screenId != 300 && ScreenOps.hasPrompt()) {
				SceneOps.updatePrompt();
				clearPointer();
				return;
			}
			if (fullScreen && screenId != 5 && screenId != 0) {
				ScreenOps.updateFullScreen();
				clearPointer();
				return;
			}
			// Applied before the layoutMode test, so layoutMode 1 also gets its layout before
			// handleState runs.
			ScreenOps.applyLayoutMode(layoutMode);
			if (layoutMode == 1) {
				handleState();
				clearPointer();
				return;
			}
			switch (screenId) {
				case 0:
					SceneOps.updateScreen0();
					break;
				case 5:
					ScreenOps.updateScreen5();
					break;
				case 10:
                    ScreenOps.updateScreen10();
					break;
				case 20:
					runLoadPhase();
					break;
				case 25:
					ScreenOps.updateScreen25();
					break;
				case 30:
					ScreenFlow.updateScreen30();
					break;
				case 40:
					debugLog = true;
					ScreenFlow.updateScreen40();
					break;
				case 50:
					runMainMenu();
					break;
				case 60:
					ScreenFlow.updateScreen60();
					break;
				case 70:
					ScreenFlow.updateScreen70();
					break;
				case 71:
					runOptionsMenu();
					break;
				case 80:
					ScreenFlow.updateScreen80();
					break;
				case 90:
					ScreenFlow.updateScreen90();
					break;
				case 110:
					ScreenFlow.updateScreen110();
					break;
				case 114:
					ScreenFlow.updateScreen114();
					break;
				case 116:
					ScreenFlow.updateScreen116();
					break;
				case 118:
					ScreenFlow.updateScreen118();
					break;
				case 120:
					ScreenFlow.updateScreen120();
					break;
				case 130:
					ScreenFlow.updateScreen130();
					break;
				case 150:
					ScreenFlow.updateScreen150();
					break;
				case 160:
					ScreenFlow.updateScreen160();
					break;
				case 170:
					ScreenFlow.updateScreen170();
					break;
				case 180:
					ScreenFlow.updateScreen180();
					break;
				case 200:
					ScreenFlow.updateScreen200();
					break;
				case 210:
					ScreenFlow.updateScreen210();
					break;
				case 230:
					ScreenFlow.updateScreen230();
					break;
				case 240:
					ScreenFlow.updateScreen240();
					break;
				case 260:
					ScreenFlow.updateScreen260();
					break;
				case 270:
					ScreenFlow.updateScreen270();
					break;
				case 290:
					ScreenOps.updateScreen290();
					break;
				case 330:
					ScreenFlow.updateScreen330();
					break;
				case 370:
					ScreenFlow.updateScreen370();
					break;
				case 390:
					ScreenFlow.updateScreen390();
					break;
				case 440:
					ScreenFlow.updateScreen440();
					break;
				case 1000:
					initBackBuffer();
					break;
                default:
                    break;
			}
			// Only the screenId path reaches here, so frameIndex2 does not advance on the prompt,
			// full-screen or layoutMode early returns.
			clearPointer();
			frameIndex2++;
		} catch (final Exception e) {
		}
	}

	static void drawBackground(final Graphics g) {
		SpriteSheet.paintBackground(g, 0, 0, screenWidth2, screenHeight);
	}

	/**
	 * Paints one frame, either into the back buffer or straight onto target. The chosen screen is
	 * painted first, then the popup, then the buffered image, then at most one overlay.
	 */
	private static void render(final Graphics target) 
    {
		if (frameStamp < 0L) {
			frameStamp = System.currentTimeMillis();
		}
		final long offset;
		// A gap of more than 3000 ms between frames, for example a stamp of 10000 and a current
		// time of 14000, gives an offset of 4000, which triggers a pause followed by a resume.
		if ((offset = System.currentTimeMillis() - frameStamp) > 3000L) {
			pauseGame();
			resumeGame();
		}
		frameStamp = System.currentTimeMillis();
		try {
			// nowTicks advances only while input is unlocked.
			if (!inputLocked) {
				nowTicks++;
			}
			// When double buffering is on and the back buffer exists, every paint routine draws
			// through screenGraphics into the buffer instead of target.
			if (DeviceConfig.doubleBuffered && bufferGraphics != null) {
				screenGraphics = bufferGraphics;
			} else {
				screenGraphics = target;
			}
			if (layoutMode == 1) {
				ScreenFlow.paintLayoutMode();
			} else {
				switch (screenId) {
					case 0:
						SceneOps.paintScreen0();
						break;
					case 10:
						ScreenOps.paintScreen10();
						break;
					case 20:
						ScreenFlow.paintScreen20();
						break;
					case 25:
						ScreenOps.paintScreen25();
						break;
					case 30:
						ScreenFlow.paintScreen30();
						break;
					case 40:
						ScreenFlow.paintScreen40();
						break;
					case 50:
						ScreenFlow.paintScreen50();
						break;
					case 60:
						ScreenFlow.paintScreen60();
						break;
					case 70:
						ScreenFlow.paintScreen70();
						break;
					case 71:
						resetGame();
						break;
					case 80:
						ScreenFlow.paintScreen80();
						break;
					case 90:
						ScreenFlow.paintScreen90();
						break;
					case 110:
						ScreenFlow.paintScreen110();
						break;
					case 114:
					case 116:
					case 118:
						ScreenFlow.paintScreen114();
						break;
					case 120:
						ScreenFlow.paintScreen120();
						break;
					case 130:
						ScreenFlow.paintScreen130();
						break;
					case 150:
						ScreenFlow.paintScreen150();
						break;
					case 160:
						ScreenFlow.paintScreen160();
						break;
					case 170:
						ScreenFlow.paintScreen170();
						break;
					case 180:
						ScreenFlow.paintScreen180();
						break;
					case 200:
						ScreenFlow.paintScreen200();
						break;
					case 210:
						ScreenFlow.paintScreen210();
						break;
					case 230:
						ScreenFlow.paintScreen230();
						break;
					case 240:
						ScreenFlow.paintScreen240();
						break;
					case 260:
						ScreenFlow.paintScreen260();
						break;
					case 270:
						ScreenFlow.paintScreen270();
						break;
					case 290:
						ScreenFlow.paintScreen290();
						break;
					case 330:
						ScreenFlow.paintScreen330();
						break;
					case 370:
						ScreenFlow.paintScreen370();
						break;
					case 390:
						ScreenFlow.paintScreen390();
						break;
					case 440:
						ScreenFlow.paintScreen440();
						break;
					case 1000:
						InputCheck.paint(screenGraphics);
						break;
                    default:
                        break;
				}
			}

			if (popupTimer > 0) {
				int dy;
				dy = 0;

				screenGraphics.setColor(0);
				// The box is 180 pixels wide, starting 90 pixels left of center. With a width of
				// 240 it runs from x 30 to 210. Its height is popupHeight + 20, ending 10 pixels
				// below the vertical center.
				SpriteSheet.fillBox(screenGraphics,
						(screenWidth2 >> 1) - 80 - 10,
						(screenHeight >> 1) - popupHeight - 10, 180,
						popupHeight + 20);
				screenGraphics.setColor(255);
				SpriteSheet.drawBox(screenGraphics,
						(screenWidth2 >> 1) - 80 - 10,
						(screenHeight >> 1) - popupHeight - 10, 180,
						popupHeight + 20);

				drawTextRecord(screenGraphics, actors, null, menuIdsShort[stepIndex],
						0, screenWidth2 >> 1, screenHeight >> 1, 33);
			}
			// In double-buffered mode this image is copied onto target after all painting into the
			// buffer is done.
			if (DeviceConfig.doubleBuffered && splashImage != null) {
				target.drawImage(splashImage, 0, 0, 0);
			}
			// The notice is checked before the prompt, so when both are pending only the notice is
			// painted in this frame.
			if (ScreenOps.hasNotice()) {
				SceneOps.paintNotice();
				overlayShown = true;
				return;
			}
			if (ScreenOps.hasPrompt()) {
				SceneOps.paintPrompt();
				overlayShown = true;
				return;
			}
			overlayShown = false;
		} catch (final Exception e) {
		}
	}

	/**
	 * Loads text src into the shared output and replaces each "$a" or "$b" with chunk 336 + num.
	 * For example, with "X$aY", pos 1 appends "X", then the chunk, and sets dst to 3. The final
	 * call appends "Y". A '$' followed by any other byte is kept inside the next copied segment.
	 */
	private static void queueTemplate(final int src) {
		int dst;
		int seg_start;
		byte res_text2[];
		int pos;
		int seg_len;

		dst = 0;
		outLength = 0;
		res_text2 = ScreenOps.loadText(src);

		// "$a" and "$b" insert the entry of the active and of the other side
		for (pos = 0; pos < res_text2.length; pos++) {
			if (res_text2[pos] == '$') {
				if (res_text2[pos + 1] == 'a') {
					int num;
					num = comboCount2[activeSide];
					// Side 1 with menuChoice 3 shows its value through ScreenOps.adjustValue
					// instead of the raw count.
					if (activeSide == 1 && menuChoice == 3) {
						num = ScreenOps.adjustValue(comboCount2[activeSide]);
					}
					seg_start = dst;
					seg_len = pos - seg_start;
					appendBytesRange(res_text2, seg_start, seg_len);
					appendChunk(336 + num);
					dst = pos + 2;
				} else if (res_text2[pos + 1] == 'b') {
					int num;
					num = comboCount2[1 - activeSide];
					if (1 - activeSide == 1 && menuChoice == 3) {
						num = ScreenOps.adjustValue(comboCount2[1 - activeSide]);
					}
					seg_start = dst;
					seg_len = pos - seg_start;
					appendBytesRange(res_text2, seg_start, seg_len);
					appendChunk(336 + num);
					dst = pos + 2;
				}
			}
		}
		appendBytesRange(res_text2, dst, res_text2.length - dst);
	}

	/**
	 * Resets the output and fills it with text src as it is, with no placeholder expansion.
	 */
	static void drawText(final int src) {
		byte[] mem1;
		mem1 = ScreenOps.loadText(src);
		resetAndAppend(mem1);
	}

	/**
	 * Expands the text already in ScreenOps.textBuffer() rather than loading a new one. Only the
	 * first "%t" is replaced by chunk num, and with no "%t" the whole buffer is appended
	 * unchanged.
	 */
	static byte[] buildTemplate(final int num) {
		int dst;
		int seg_start;
		byte res_text2[];
		int pos;
		int seg_len;
		seg_start = 0;

		dst = 0;
		res_text2 = ScreenOps.textBuffer();
		outLength = 0;

		// the first "%t" is replaced by the given chunk
		for (pos = 0; pos < res_text2.length; pos++) {
			if (res_text2[pos] == '%' && res_text2[pos + 1] == 't') {
				seg_len = pos - seg_start;
				appendBytesRange(res_text2, seg_start, seg_len);
				appendChunk(num);
				dst = pos + 2;
				break;
			}
		}

		appendBytesRange(res_text2, dst, res_text2.length - dst);
		return ScreenOps.textBuffer();
	}

	/**
	 * The order matters: tables are read first, then the level is prepared, shapes are set up,
	 * node arrays are allocated, and finally entities are created from the records. Tables 0, 1
	 * and 5 must hold at least 6, 25 and 16 records.
	 */
	static void loadTables() {
		int tbl;

		ScreenOps.openResource("/table");
		tableData = new short[43][][];

		loadFrames(0);
		loadFrames(1);
		loadFrames(2);
		loadFrames(5);
		loadFrames(6);
		loadFrames(7);
		loadFrames(8);

		loadFrames(levelTableIndex());

		SceneOps.prepareLevel();

		initShape(0);
		initShape(1);

		sceneNext = new EffectNode[6];
		effects = new EffectNode[16];

		// The 25 path points of table 1 make 24 segments. Points 1, 5, 9, 13, 17 and 21 go to
		// slots 18 to 23, and the other 18 go to slots 0 to 17.
		EffectNode.segments = new EffectNode[24];
		EffectNode.extraSegments = new EffectNode[0];
		EffectNode.bonusSegments = new EffectNode[0];

		EffectNode.markers = new EffectNode[12];

		EffectNode.smallPool = new EffectNode(128);
		EffectNode.largePool = new EffectNode(256);

		for (tbl = 0; tbl < 6; tbl++) {
			createSprite(0, tbl, 25);
		}
		for (tbl = 0; tbl < 25; tbl++) {
			createSprite(1, tbl, 26);
		}
		for (tbl = 0; tbl < 16; tbl++) {
			createSprite(5, tbl, 0 + tbl);
		}

		cursorActor = new EffectNode(512);
		cursorActor.type = 24;

		cameraNode = new EffectNode(512);
		cameraNode.type = 66;
		cameraNode.drawMode = 2;
		cameraNode.imageId = 66;
		cameraNode.screenX = tileToScreenX(-2408448);
		cameraNode.screenY = tileToScreenY(950272);
		cameraNode.view = new SpriteView(itemSprite, 0, 0);
		cameraNode.view.setFrame(0);
		cameraNode.view.flags |= 65536;

		// Reset here because freeResources clears firstItem but not listTail; the next load then
		// starts a new list.
		listTail = null;
		prevPoint = null;
	}

	/**
	 * Makes two passes over the table bytes: the first counts records, the second fills them in. A
	 * record is 8 bytes plus 2 per trailing short; a count of 3 takes 7 + 6 + 1 = 14 bytes. A
	 * single byte left at the end is ignored.
	 */
	private static void loadFrames(final int res) {
		int cnt;
		int ptr;
		byte res_data[];
		int i;
		int tmp;
		int j;
		res_data = ScreenOps.readTable(res);
		ptr = 0;
		cnt = 0;
		tableData[res] = (short[][]) null;

		// each record: id byte, two skipped bytes, x and y as little-endian shorts,
		// then a count byte followed by that many little-endian shorts
		while (ptr < res_data.length - 1) {
			cnt++;
			ptr += 7;
			ptr += 2 * (res_data[ptr] & 0xFF);
			ptr++;
		}

		tableData[res] = new short[cnt][];

		for (i = 0, ptr = 0, j = 0; ptr < res_data.length - 1; i++) {
			// Each row has 3 fixed fields, one per trailing short, and one extra slot.
			tableData[res][i] = new short[3 + (res_data[ptr + 7] & 0xFF) + 1];
			tableData[res][i][0] = (short) (res_data[ptr++] & 0xFF);
			ptr += 2;
			tableData[res][i][1] = (short) ((res_data[ptr++] & 0xFF) | (res_data[ptr++] & 0xFF) << 8);
			tableData[res][i][2] = (short) ((res_data[ptr++] & 0xFF) | (res_data[ptr++] & 0xFF) << 8);
			tmp = res_data[ptr++];
			for (cnt = 0; cnt < tmp; cnt++) {
				tableData[res][i][3 + cnt] = (short) ((res_data[ptr++] & 0xFF) | (res_data[ptr++] & 0xFF) << 8);
			}
		}
	}

	/**
	 * Creates one entity from a table record. Coordinates are shifted left by 14, so x 10 becomes
	 * 163840, and y is negated. Id 25 fills sceneNext, id 26 builds the path, and ids 0 to 15 fill
	 * effects and join the list.
	 */
	private static void createSprite(final int res_id, final int index,
							  final int entity_id) {
		EffectNode n;
		short sp_x;
		short sp_y;
		sp_x = tableData[res_id][index][1];
		sp_y = tableData[res_id][index][2];
		n = null;
		if (entity_id == 25) {
			n = new EffectNode(2);
			n.type = entity_id;
			n.setPosition(sp_x << 14, -sp_y << 14);
			short off_x = tableData[res_id][index][8];
			short off_y = tableData[res_id][index][9];
			// The start point is the position plus the offset stored in fields 8 and 9.
			Rng.set(n.start, (sp_x + off_x) << 14, -((sp_y + off_y)) << 14);
			sceneNext[index] = n;
			n.screenX = tileToScreenX(n.posX);
			n.screenY = tileToScreenY(n.posY);
			return;
		} else if (entity_id == 26) {
			// The first point only sets prevPoint; each later point adds a segment from the
			// previous point, with its unit direction and a perpendicular normal.
			if (prevPoint != null) {
				EffectNode nx;
				nx = new EffectNode(8);
				nx.type = entity_id;
				Rng.copy(nx.start, prevPoint);
				Rng.set(nx.end, sp_x << 14, -sp_y << 14);
				if (pointCount % 4 == 1) {
					EffectNode.segments[18 + extraA++] = nx;
				} else {
					EffectNode.segments[extraB++] = nx;
				}
				Rng.copy(nx.direction, nx.end);
				Rng.subtract(nx.direction, prevPoint);
				Rng.normalize(nx.direction);
				Rng.copy(nx.normal, nx.direction);
				Rng.perpendicular(nx.normal);
			}
			pointCount++;
			// A point becomes a marker only when bit 0x2 of field 7 is clear.
			if ((tableData[res_id][index][7] & 0x2) == 0) {
				EffectNode nx;
				nx = new EffectNode(16);
				nx.type = entity_id;
				nx.setPosition(sp_x << 14, -sp_y << 14);
				EffectNode.markers[extraC++] = nx;
			}
			prevPoint = Rng.vector(sp_x << 14, -sp_y << 14);
			return;
		} else if (entity_id >= 0 && entity_id <= 15) {
			n = new EffectNode(1);
			n.setPosition(sp_x << 14, -sp_y << 14);
			Rng.set(n.start, sp_x << 14, -sp_y << 14);
			n.screenX = tileToScreenX(n.posX);
			n.screenY = tileToScreenY(n.posY);
			n.state = 0;
			n.drawMode = 1;
			n.type = entity_id;
			n.imageId = entity_id;
			n.active = true;
			n.solid = true;
			n.moving = false;
			n.hit = false;
			n.solid = false;
			n.target = null;
			n.depth = 100 >> 5;
			effects[entity_id] = n;
		}
		// Only ids 0 to 15 reach this point, because ids 25 and 26 return earlier.
		if (listTail == null) {
			firstItem = n;
			listTail = firstItem;
			n.next = null;
		} else {
			listTail.next = n;
			n.next = null;
			listTail = n;
		}
		// activePiece and nodeB are the same nodes stored in effects[0] and effects[8].
		switch (entity_id) {
			case 0:
				activePiece = n;
				break;
			case 8:
				nodeB = n;
				break;
		}
	}

	/**
	 * Releases every table, node array and singleton node and sets them to null. It also zeroes
	 * the slot counters; without this, a second loadTables would start writing segments at slot 18
	 * and above.
	 */
	static void freeResources() {
		int i;
		if (tableData != null) {
			for (i = 0; i < tableData.length; i++) {
				if (tableData[i] != null) {
					for (int j = 0; j < tableData[i].length; j++) {
						tableData[i][j] = null;
					}
					tableData[i] = (short[][]) null;
				}
			}
			tableData = (short[][][]) null;
		}

		pointCount = 0;
		extraA = 0;
		extraB = 0;
		extraC = 0;

		if (sceneNext != null) {
			for (i = 0; i < sceneNext.length; i++) {
				if (sceneNext[i] != null) {
					sceneNext[i].release();
					sceneNext[i] = null;
				}
			}
			sceneNext = null;
		}
		if (effects != null) {
			for (i = 0; i < effects.length; i++) {
				if (effects[i] != null) {
					effects[i].release();
					effects[i] = null;
				}
			}
			effects = null;
		}

		if (EffectNode.segments != null) {
			for (i = 0; i < EffectNode.segments.length; i++) {
				if (EffectNode.segments[i] != null) {
					EffectNode.segments[i].release();
					EffectNode.segments[i] = null;
				}
			}
			EffectNode.segments = null;
		}
		if (EffectNode.extraSegments != null) {
			for (i = 0; i < EffectNode.extraSegments.length; i++) {
				if (EffectNode.extraSegments[i] != null) {
					EffectNode.extraSegments[i].release();
					EffectNode.extraSegments[i] = null;
				}
			}
			EffectNode.extraSegments = null;
		}
		if (EffectNode.bonusSegments != null) {
			for (i = 0; i < EffectNode.bonusSegments.length; i++) {
				if (EffectNode.bonusSegments[i] != null) {
					EffectNode.bonusSegments[i].release();
					EffectNode.bonusSegments[i] = null;
				}
			}
			EffectNode.bonusSegments = null;
		}
		if (EffectNode.markers != null) {
			for (i = 0; i < EffectNode.markers.length; i++) {
				if (EffectNode.markers[i] != null) {
					EffectNode.markers[i].release();
					EffectNode.markers[i] = null;
				}
			}
			EffectNode.markers = null;
		}

		// Only the head of the list is released here; the entities themselves were already
		// released through effects.
		if (firstItem != null) {
			firstItem.release();
			firstItem = null;
		}

		prevPoint = null;

		// These are the same objects as effects[0] and effects[8], which were released above.
		if (activePiece != null) {
			activePiece.release();
			activePiece = null;
		}
		if (nodeB != null) {
			nodeB.release();
			nodeB = null;
		}

		if (EffectNode.headNode != null) {
			EffectNode.headNode.release();
			EffectNode.headNode = null;
		}
		if (EffectNode.tailNode != null) {
			EffectNode.tailNode.release();
			EffectNode.tailNode = null;
		}
		if (EffectNode.activeNode != null) {
			EffectNode.activeNode.release();
			EffectNode.activeNode = null;
		}
		if (EffectNode.spareNode != null) {
			EffectNode.spareNode.release();
			EffectNode.spareNode = null;
		}
		if (EffectNode.overlayNode != null) {
			EffectNode.overlayNode.release();
			EffectNode.overlayNode = null;
		}
		if (cursorActor != null) {
			cursorActor.release();
			cursorActor = null;
		}
		if (cameraNode != null) {
			cameraNode.release();
			cameraNode = null;
		}
		releaseSprites();
	}

}
