/*
 * Acts as the game's Canvas and holds the static state shared by drawing, saving, audio and text.
 * Each paint may fire a delayed pointer release, runs update, then renders with fullRedraw set
 * only for that call. The record-store helpers open a store, act on it and always close it in
 * finally, swallowing errors. Audio uses one Player at a time, built from cached clip bytes. The
 * text routines share static layout arrays filled by ScreenOps.layoutLines, so layout must run
 * before a line is drawn, and every call overwrites those arrays.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameState extends Canvas implements Runnable, DataTables {
  public static int gameState;
  static int frameCounter2;
  static int[] bufferOffsets;
  static int[] buffer = new int[100];
  static int menuHead;
  static int menuStart;
  static int firstSlot;
  static int lastTick;
  static boolean paused2 = false;
  static int fadeTimer;
  static SpriteSheet currentSprite;
  static SpriteView current;
  static long startTime2;
  static final int[] softKeys = {18, 19};
  static boolean active = true;
  static boolean keyLeft = false;
  static int keyCode;
  static int expectedSequence;
  static int offsetTop;
  static int screenId;
  static int cameraY;
  static int layoutMode;
  public static int pointerX, pointerY;
  /**
   * Holds -1 when idle; otherwise paint counts it down once per frame, and at 0 a pending press is
   * released.
   */
  static int dragTimer;
  static boolean pointerDown;
  static int clickCount;
  static boolean fullScreen;
  static int lastSoundId;
  static Player musicPlayer;
  static byte[][] musicData;
  static int currentSound;
  static int currentLoops;
  static int lastSpriteSlot;
  static byte fontIndex;
  static byte textAlign;
  static byte textStyle;
  static int lineSpacing;
  static int[] noteQueue;
  static int[] noteDurations;
  static byte[] fontIds;
  static int segmentIndex;
  static int[] channelPitch;
  static int[] channelVol;
  static int[] channelPan;
  static byte[] channelKind;
  static byte[] channelLoop;
  static int wordIndex;
  /**
   * Append methods never let outLength exceed 1999, whatever this array's size.
   */
  static byte[] outBuffer;
  static int outLength;
  static byte[] dataBuffer;
  static int cooldown2;
  static int screenWidth2;
  static int screenHeight;
  static boolean fullRedraw;
  static Image backBuffer;
  static Graphics screenGraphics;
  static boolean infoShown;
  static boolean sfxEnabled;

  /**
   * When the canvas is hidden, only ScreenOps.onHidden runs: no update, no render and no timer
   * countdown.
   */
  public final void paint(Graphics graphics) {
    if (!isShown()) {
      ScreenOps.onHidden();
      return;
    }
    if (dragTimer != -1) {
      dragTimer--;
    }
    // The synthetic release fires on the paint where the count reaches 0; e.g. dragTimer 3 fires
    // on the third paint, then drops to -1 on the next one and stays there.
    if (dragTimer == 0 && pointerDown == true) {
      pointerReleased(pointerX, pointerY);
    }
    update();
    // Rendering is skipped while clickCount is positive, and cooldown2 only counts down on frames
    // that actually render.
    if (clickCount <= 0) {
      fullRedraw = true;
      render(graphics);
      fullRedraw = false;
      if (cooldown2 > 0) {
        cooldown2--;
      }
    }
  }

  /**
   * Reacts only when lastSoundId is 101 or 102: exactly 320x240 sets fullScreen and pauses, and
   * any other size clears it and resumes.
   */
  protected final void sizeChanged(int width, int height) {
    if (lastSoundId == 101 || lastSoundId == 102) {
      if (width == 320 && height == 240) {
        fullScreen = true;
        pauseGame();
      } else {
        fullScreen = false;
        resumeGame();
      }
    }
  }

  public static void runGc() {
    if (Config.gcEnabled) {
      System.gc();
      Thread.yield();
    }
  }

  /**
   * On first open, a one-byte placeholder record is added so later setRecord calls have a record
   * to replace; the SceneOps callback runs only on that creation.
   */
  static void openExtraStore() {
    RecordStore recordStore;
    recordStore = null;
    try {
      recordStore = RecordStore.openRecordStore("MidnightPoolExtra", true);
      if (recordStore.getNumRecords() == 0) {
        recordStore.addRecord(new byte[1], 0, 1);
        SceneOps.onExtraStoreCreated();
      }
    } catch (Exception exception) {
    } finally {
      if (recordStore != null) {
        try {
          recordStore.closeRecordStore();
        } catch (Exception exception) {
        }
      }
    }
  }

  static void openIgpStore() {
    RecordStore recordStore;
    recordStore = null;
    try {
      recordStore = RecordStore.openRecordStore("MidnightPoolIGP", true);
      if (recordStore.getNumRecords() == 0) {
        recordStore.addRecord(new byte[1], 0, 1);
      }
    } catch (Exception exception) {
    } finally {
      if (recordStore != null) {
        try {
          recordStore.closeRecordStore();
        } catch (Exception exception) {
        }
      }
    }
  }

  /**
   * Returns null on any failure; since the store is opened with create set, a missing store is
   * created empty and getRecord then fails, giving null.
   */
  static byte[] readRecord(int recordId, String name) {
    RecordStore recordStore;
    byte[] data;
    recordStore = null;
    data = null;
    try {
      recordStore = RecordStore.openRecordStore(name, true);
      data = recordStore.getRecord(recordId);
    } catch (Exception exception) {
    } finally {
      if (recordStore != null) {
        try {
          recordStore.closeRecordStore();
        } catch (Exception exception) {
        }
      }
    }
    return data;
  }

  /**
   * setRecord only replaces an existing record, so the store must already hold recordId; failures
   * are printed, not thrown.
   */
  static void writeRecord(int recordId, byte[] data, String name) {
    RecordStore recordStore;
    recordStore = null;
    try {
      recordStore = RecordStore.openRecordStore(name, true);
      recordStore.setRecord(recordId, data, 0, data.length);
    } catch (Exception exception) {
      System.out.println("error: " + exception);
    } finally {
      if (recordStore != null) {
        try {
          recordStore.closeRecordStore();
        } catch (Exception exception) {
        }
      }
    }
  }

  /**
   * Drops every cached clip as well as the player, so startSound returns early for all ids until
   * musicData is refilled.
   */
  static void stopMusic() {
    for (int i = 0; i < musicData.length; i++) {
      musicData[i] = null;
    }
    if (musicPlayer != null) {
      try {
        musicPlayer.stop();
        musicPlayer.deallocate();
        musicPlayer.close();
        musicPlayer = null;
        Thread.sleep(10L);
      } catch (Exception exception) {
        exception.printStackTrace();
        musicPlayer = null;
      }
    }
    GameState.runGc();
  }

  static void playSound(int id, int loopCount) {
    startSound(id, loopCount);
  }

  /**
   * Returns silently for ids outside 0..17, empty slots, both audio flags off, or when ScreenOps
   * blocks sound; any thrown error releases the player.
   */
  static void startSound(int id, int loopCount) {
    try {
      if (id < 0 || id >= 18) {
        return;
      }
      if (musicData[id] == null) {
        return;
      }
      if (!infoShown && !sfxEnabled) {
        return;
      }
      if (ScreenOps.isSoundBlocked()) {
        return;
      }
      // Id 9 passes whenever a flag is on; otherwise ids above 8 need infoShown and ids below 8
      // need sfxEnabled, e.g. id 12 needs infoShown and id 3 needs sfxEnabled.
      if (id != 9 && !(infoShown && id > 8) && !(sfxEnabled && id < 8)) {
        return;
      }
      // A new player is built only when the id changes or none exists; replaying the same id
      // reuses the prefetched player and only resets its loop count.
      if (currentSound != id || musicPlayer == null) {
        stopSound();
        // Pick the content type from the data's leading magic bytes.
        String mimeType = null;
        if (musicData[id][0] == 77 && musicData[id][1] == 84 && musicData[id][2] == 104 && musicData[id][3] == 100) {
          mimeType = "audio/midi";
        } else if (musicData[id][0] == 82 && musicData[id][1] == 73 && musicData[id][2] == 70 && musicData[id][3] == 70) {
          mimeType = "audio/x-wav";
        } else if (musicData[id][0] == 35 && musicData[id][1] == 33 && musicData[id][2] == 65 && musicData[id][3] == 77) {
          mimeType = "audio/amr";
        } else if (musicData[id][0] == 77 && musicData[id][1] == 77 && musicData[id][2] == 77 && musicData[id][3] == 68) {
          mimeType = "audio/x-smaf";
        } else {
          // Data whose first four bytes match none of the signatures above is handed to the player
          // as MPEG audio.
          mimeType = "audio/mpeg";
        }
        musicPlayer = Manager.createPlayer(new ByteArrayInputStream(musicData[id]), mimeType);
        musicPlayer.realize();
        musicPlayer.prefetch();
      }
      // A zero or negative loopCount plays the clip once.
      if (loopCount > 0) {
        musicPlayer.setLoopCount(loopCount);
      } else {
        musicPlayer.setLoopCount(1);
      }
      System.out.println("state.......................:" + screenId);
      if (id == 9) {
        if (screenId == 120 || screenId == 40 || (screenId == 20 && cameraY != 1000) || keyLeft == true) {
          keyLeft = false;
        }
      }
      musicPlayer.start();
      System.out.println("play sound.................1111111111.............:" + loopCount);
      currentSound = id;
      currentLoops = loopCount;
    } catch (Exception exception) {
      stopSound();
    }
  }

  /**
   * Returns whether a player existed; currentSound becomes -1, so the next startSound of any id
   * builds a fresh player.
   */
  static boolean stopSound() {
    if (musicPlayer == null) {
      return false;
    }
    currentSound = -1;
    try {
      musicPlayer.stop();
      musicPlayer.deallocate();
      musicPlayer.close();
      musicPlayer = null;
    } catch (Exception exception) {
    }
    return true;
  }

  /**
   * On screen 110 the back buffer is shifted left and its cut-off strip wraps to the right edge,
   * e.g. width 240 and scroll 40 draw columns 40..239 at x 0 and columns 0..39 at x 200; other
   * screens shift it up by scroll.
   */
  private static void drawScrollStrip(int scroll) {
    if (screenId == 110) {
      int width = screenWidth2 - scroll;
      screenGraphics.drawRegion(backBuffer, scroll, 0, width, screenHeight, 0, 0, 0, 20);
      if (scroll > 0) {
        if (screenId == 110) {
          screenGraphics.drawRegion(backBuffer, 0, 0, scroll, screenHeight, 0, screenWidth2 - scroll, 0, 20);
        }
      }
    } else {
      screenGraphics.drawImage(backBuffer, 0, -scroll, 0);
    }
  }

  /**
   * Clips to the visible area before drawRGB: the right edge is 240 in layoutMode 1, else
   * screenWidth2, and the bottom edge is screenHeight.
   */
  static void drawClippedRgb(Graphics g, int[] rgb, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
    int endX = 0;
    if (layoutMode == 1) {
      endX = 240;
    } else {
      endX = screenWidth2;
    }
    // E.g. x -10, width 50 becomes x 0, width 40, with offset moved 10 pixels into the source.
    if (x <= 0) {
      width += x;
      offset -= x;
      x = 0;
    }
    if (x + width >= endX) {
      width = endX - x;
    }
    if (y + height >= screenHeight) {
      height = screenHeight - y;
    }
    // A negative y skips -y source rows by advancing offset by -y scanlines; the bottom clip above
    // runs first, on the unclipped y.
    if (y <= 0) {
      height += y;
      offset -= y * scanlength;
      y = 0;
    }
    g.drawRGB(rgb, offset, scanlength, x, y, width, height, processAlpha);
  }

  // Fixed-point (Q14) conversions between table and screen coordinates.
  public static final int tileToScreenX(int x) {
    // Input is Q14; 22938/16384 is about 1.4 screen pixels per unit, and 8192 is half a unit for
    // rounding. screenToTileY undoes this mapping.
    return screenWidth2 - (((int) (8192L + 22938L * -x >> 14) >> 14) - expectedSequence) - 37;
  }

  public static final int tileToScreenY(int y) {
    // E.g. y 10<<14 gives 22938*163840+8192 >> 14 = 229380, then >> 14 = 14, so offsetTop+36.
    // screenToTileX undoes this mapping.
    return offsetTop + 22 + ((int) (8192L + 22938L * y >> 14) >> 14);
  }

  public static final int screenToTileX(int x) {
    // 11703/16384 is about 0.714, the inverse of 1.4; the result is again Q14.
    return (int) (8192L + 11703L * (x - offsetTop - 22 << 14) >> 14);
  }

  public static final int screenToTileY(int y) {
    return (int) (8192L + 11703L * (y - screenWidth2 - expectedSequence - -37 << 14) >> 14);
  }

  /**
   * Little-endian 32-bit read: bytes 01 00 00 00 give 1. offset+3 must lie inside the array.
   */
  static int readIntLe(byte[] buffer, int offset) {
    return (buffer[offset] & 0xFF) + ((buffer[offset + 1] & 0xFF) << 8) + ((buffer[offset + 2] & 0xFF) << 16) + ((buffer[offset + 3] & 0xFF) << 24);
  }

  /**
   * Returns null if the platform lacks the UTF-8 encoding.
   */
  public static byte[] toUtf8Bytes(String s) {
    try {
      return s.getBytes("UTF-8");
    } catch (Exception exception) {
      return null;
    }
  }

  private static void resetAndAppend(byte[] data) {
    outLength = 0;
    appendBytes(data);
  }

  static void resetAndAppendChunk(int packedRange) {
    outLength = 0;
    appendChunk(packedRange);
  }

  /**
   * ScreenOps splits packedRange into an offset and length in dataBuffer. A chunk that would pass
   * 1999 bytes is dropped whole, not truncated: at outLength 1990, a 10-byte chunk is dropped and
   * a 9-byte chunk fits.
   */
  static void appendChunk(int packedRange) {
    int offset = ScreenOps.rangeOffset(packedRange);
    int length = ScreenOps.rangeLength(packedRange);
    if (outLength > 1999 - length) {
      return;
    }
    System.arraycopy(dataBuffer, offset, outBuffer, outLength, length);
    outLength += length;
  }

  static void appendBytes(byte[] data) {
    appendBytesRange(data, 0, data.length);
  }

  static void appendBytesRange(byte[] data, int offset, int length) {
    if (length <= 0) {
      return;
    }
    if (outLength > 1999 - length) {
      return;
    }
    System.arraycopy(data, offset, outBuffer, outLength, length);
    outLength += length;
  }

  /**
   * Resets layout state only when index differs from lastSpriteSlot, then repeatedly lays out from
   * the byte after the last returned position until channelPitch[wordIndex] reaches the end of the
   * range. The first pass gets the whole span and later passes get the remainder. Returns the
   * resulting wordIndex.
   */
  private static int layoutText(SpriteSheet[] fontArray, SpriteSheet zoomImage, int index, int position, int length, int lineWidth) {
    if (index != lastSpriteSlot) {
      wordIndex = 0;
      segmentIndex = 0;
      lastSpriteSlot = index;
      fontIndex = 0;
      lineSpacing = fontArray[0].spacing;
      textAlign = 0;
      textStyle = 0;
    }
    int remaining = ScreenOps.rangeOffset(index);
    int spanEnd = ScreenOps.rangeLength(index);
    int i = 0;
    int wordStart = remaining - 1;
    do {
      int from = wordStart + 1;
      int count = wordIndex == 0 ? spanEnd : spanEnd + remaining - from;
      wordStart = ScreenOps.layoutLines(fontArray, dataBuffer, from, count, length, lineWidth, i);
      i++;
    } while (channelPitch[wordIndex] < remaining + spanEnd);
    return wordIndex;
  }

  /**
   * Lays the text out from start, then draws line lineIdx, whose segments run from
   * channelVol[lineIdx] to channelVol[lineIdx+1], with noteQueue[i] holding each segment's end
   * byte. Returns true when this line ends exactly at start+byteLen.
   */
  public static boolean drawTextLine(Graphics g, SpriteSheet[] fonts, int align, SpriteSheet zoomImg, byte[] text, int start, int byteLen, int x, int y, int width, int lineWidth, int lineIdx, int flags) {
    fontIndex = 0;
    wordIndex = 0;
    segmentIndex = 0;
    lastSpriteSlot = 0;
    if (screenId == 290) {
      lineSpacing = 3;
    } else {
      lineSpacing = fonts[fontIndex].spacing;
    }
    textAlign = align > -1 ? (byte) align : 0;
    textStyle = 0;
    int lineSegmentCount = 0;
    int startX = x;
    if (lineIdx >= wordIndex) {
      if (wordIndex != 0) {
        lineSegmentCount = noteQueue[channelVol[wordIndex]] + 1;
      } else {
        lineSegmentCount = start;
      }
      ScreenOps.layoutLines(fonts, text, lineSegmentCount, wordIndex == 0 ? byteLen : start + byteLen - lineSegmentCount, width, lineWidth, lineIdx);
    }
    // Flag 0x10 leaves y as is, 0x20 moves it down by the full slack and otherwise by half:
    // lineWidth 40 and channelPan 16 add 12.
    if ((flags & 0x10) == 0) {
      if ((flags & 0x20) != 0) {
        y += lineWidth - channelPan[lineIdx];
      } else {
        y += lineWidth - channelPan[lineIdx] >> 1;
      }
    }
    // The line's own style and font override the shared values only while it draws, and are
    // restored afterwards.
    byte savedTextStyle = textStyle;
    textStyle = channelKind[lineIdx];
    byte savedFontIndex = fontIndex;
    fontIndex = channelLoop[lineIdx];
    int end = channelVol[lineIdx + 1];
    for (int i = channelVol[lineIdx]; i < end; i++) {
      // Flag 8 right-aligns each segment in width and flag 1 centres it, using the segment width
      // in noteDurations.
      if ((flags & 8) != 0) {
        x = startX + width - noteDurations[i];
      } else if ((flags & 1) != 0) {
        x = startX + (width - noteDurations[i] >> 1);
      }
      lineSegmentCount = i != 0 ? noteQueue[i - 1] + 1 : start;
      int wordHeight = ScreenOps.lineHeight(fonts[fontIds[i]]);
      int segLen = noteQueue[i] - lineSegmentCount;
      SceneOps.drawText(g, fonts, text, lineSegmentCount, segLen, x, y + (wordHeight - ScreenOps.lineHeight(fonts[fontIndex])));
      if (i < end - 1) {
        y += lineSpacing + wordHeight;
      }
    }
    textStyle = savedTextStyle;
    fontIndex = savedFontIndex;
    if (channelPitch[lineIdx + 1] == start + byteLen) {
      return true;
    }
    return false;
  }

  /**
   * This and the next two wrappers reset the shared text state and put textAlign into the static
   * fontIndex before drawing.
   */
  static void drawTextAligned(Graphics g, SpriteSheet[] fonts, SpriteSheet zoomImg, byte[] text, int x, int y, int textAlign, int width, int lineSpacing, int flags) {
    segmentIndex = 0;
    wordIndex = 0;
    textStyle = 0;
    fontIndex = (byte) textAlign;
    drawTextRange(g, fonts, zoomImg, text, x, y, width, lineSpacing, flags);
  }

  static void drawTextBlock(Graphics g, SpriteSheet[] fonts, SpriteSheet zoomImg, byte[] text, int textAlign, int fontIndex, int width, int lineSpacing) {
    int start = 0;
    int byteLen = text.length;
    segmentIndex = 0;
    wordIndex = 0;
    textStyle = 0;
    GameState.fontIndex = (byte) textAlign;
    drawTextRange(g, fonts, zoomImg, text, start, byteLen, fontIndex, width, lineSpacing);
  }

  /**
   * The text comes from the dataBuffer range encoded in packedRange.
   */
  static void drawTextRecord(Graphics g, SpriteSheet[] fonts, SpriteSheet zoomImg, int packedRange, int textAlign, int fontIndex, int width, int lineSpacing) {
    int start = ScreenOps.rangeOffset(packedRange);
    int byteLen = ScreenOps.rangeLength(packedRange);
    segmentIndex = 0;
    wordIndex = 0;
    textStyle = 0;
    GameState.fontIndex = (byte) textAlign;
    drawTextRange(g, fonts, zoomImg, dataBuffer, start, byteLen, fontIndex, width, lineSpacing);
  }

  /**
   * Mask 0x2b covers exactly the bits tested below, so measuring layout runs only when an
   * alignment shift is needed.
   */
  private static void drawTextRange(Graphics g, SpriteSheet[] fonts, SpriteSheet zoomImg, byte[] text, int start, int byteLen, int x, int y, int flags) {
    if ((flags & 0x2b) != 0) {
      ScreenOps.layoutLines(fonts, text, start, byteLen, screenWidth2, screenHeight, 0);
      textStyle = 0;
      // Flag 8 moves x left by the full measured width and flag 1 by half, e.g. width 60 moves x
      // by 30; flags 0x20 and 2 do the same vertically with the font's first metric.
      if ((flags & 8) != 0) {
        x -= noteDurations[segmentIndex];
      } else if ((flags & 1) != 0) {
        x -= noteDurations[segmentIndex] >> 1;
      }
      if ((flags & 0x20) != 0) {
        y -= fonts[fontIndex].metrics[0] & 0xFF;
      } else if ((flags & 2) != 0) {
        y -= (fonts[fontIndex].metrics[0] & 0xFF) >> 1;
      }
    }
    SceneOps.drawText(g, fonts, text, start, byteLen, x, y);
  }

  /**
   * Measures the whole array with ScreenOps.textWidth after clearing segmentIndex and textStyle.
   */
  static int measureText(SpriteSheet zoomImg, byte[] text) {
    int start = 0;
    int byteLen = text.length;
    segmentIndex = 0;
    textStyle = 0;
    return ScreenOps.textWidth(zoomImg, text, start, byteLen);
  }
}
