/*
 * MIDlet entry point and shared static toolkit. The first startApp creates one GameTimer on screen
 * 1, loads the saved progress, starts the loop and shows the canvas; later startApp and pauseApp
 * calls only pause. The helpers read resources through names rewritten by BundleManager, pick
 * ';'-separated text entries, keep a sprite cache in parallel arrays, draw bitmap-font text
 * through glyphMap while recording pointer hit boxes on the canvas, wrap text to a pixel width,
 * and save three ints in a record store. initGame sets instance and the fonts, which openResource
 * and drawGlyphs rely on.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Application entry point, which also holds the static state shared by all screens. recordKeys,
 * cacheFlags and sprites are parallel cache arrays and must always have the same length.
 */
public class GameUtil extends MIDlet {
    /**
     * Set by initGame; openResource and getIntProperty go through it.
     */
    public static GameUtil instance;
    /**
     * Highest reached level as saved; saveProgress keeps it at least startLevel and at most
     * LAYOUT_DEPTH + 1.
     */
    public static int savedProgress;
    public static int startLevel;
    public static int highScore;
    public static int[] cacheFlags = new int[0];
    public static final int MENU_ITEM_COUNT = 19;
    public static final int PLAYER_LIMIT = 18;
    public static final int SCREEN_WIDTH = 176;
    public static final int SCREEN_HEIGHT = 208;
    public static GameTimer canvas;
    public static final int SPEED_LEVEL = 14;
    public static final int TILE_COUNT = 11;
    public static final int BONUS_POINTS = 20;
    public static final int LEVEL_LAST = 15;
    public static final int LEVEL_FIRST = 5;
    public static final String RMS_STORE_NAME = "rms_data";
    public static final int FRAME_DELAY = 3;
    public static final int GRAVITY = 1;
    public static final int FRAME_COUNTER = 0;
    public static final int MAX_ROUNDS = 17;
    public static final int HUD_MARGIN = 12;
    public static final int ITEM_ROWS = 9;
    public static final int ITEM_COLUMNS = 21;
    public static final int LIVES_START = 10;
    public static final int SOUND_ON = 7;
    public static final int HIGH_SCORE_SLOTS = 6;
    public static String[] recordKeys = new String[0];
    /**
     * Maps a character code (0 to 127) to its frame index in the font sheet; filled by initGame.
     */
    public static byte[] glyphMap = new byte[128];
    /**
     * Set by pauseGame; nothing in this class clears it.
     */
    public static boolean paused = false;
    public static final int SECOND_INDEX = 2;
    public static final int FLAG_INDEX = 6;
    public static final int PAUSE_KEY = 13;
    public static final int EXIT_KEY = 22;
    public static final int PAGE_SIZE = 16;
    public static final int DEFAULT_OFFSET = 8;
    public static final int ANIM_STEPS = 4;
    private static final int KEY_PAD_X = 16;
    private static final int KEY_PAD_Y = 16;
    private static final int KEY_PAD_Z = 19;
    public static SpriteSheet[] sprites = new SpriteSheet[0];
    /**
     * Font used by drawGlyphs; drawText and drawTextRight swap in pressedFont for one call and
     * then restore defaultFont.
     */
    public static SpriteSheet activeFont;
    public static SpriteSheet pressedFont;
    public static SpriteSheet defaultFont;
    public static int titleScreen = 1;
    /**
     * When set, readText takes its entries from this resource instead of the default one.
     */
    public static String textResource = null;
    /**
     * A value of 0 means the size has not been read yet.
     */
    public static int cachedWidth = 0;
    public static int cachedHeight = 0;
    public static Random random = new Random();
    public static boolean firstStart = true;
    /**
     * Out-value from trimToWidth to wrapInto: set when the line was cut at a newline, which must
     * then be skipped.
     */
    public static boolean cutAtNewline;
    public static final int TEXT_MARGIN = 26;
    /**
     * Passing this as x to drawGlyphs centers the text on the screen width.
     */
    public static final int CENTER_X = 10000;

	public void initGame() {
		GameUtil.instance = this;
		GameUtil.activeFont = SpriteSheet.loadSheet("/k13.hex");
		GameUtil.defaultFont = GameUtil.activeFont;
		// The pressed-state font comes from the same resource as the normal one, with flag 512,
		// which changes nothing else.
		GameUtil.pressedFont = SpriteSheet.loadScaled("/k13.hex", 512);
		// Text entry 19 lists the font's characters in frame order, so character i maps to frame
		// i. For example, an entry "AB" maps 'B' to frame 1.
		final String readText = readText(19);
		// Maps each character code to its glyph index in the font sheet
		for (int i = 0; i < readText.length(); ++i) {
			final byte b = (byte) readText.charAt(i);
			glyphMap[b] = (byte) i;
		}
	}

	/**
	 * Splits s into lines no wider than width pixels when drawn with activeFont.
	 */
	public static String[] wrapLines(String s, int width) {
		// Copies the wrapped lines from the Vector into an array in the same order.
		Vector lines = wrapInto(new Vector(), s, width);
		String[] out = new String[lines.size()];
		for (int i = 0; i < out.length; i++) {
			out[i] = (String) lines.elementAt(i);
		}
		return out;
	}

	/**
	 * Each pass skips leading spaces, takes at most 30 characters, shortens them to fit the width
	 * and moves on by the kept length, plus 1 to skip a newline. For example, "one two three" that
	 * does not fit in one line yields "one two" and "three", because trimToWidth keeps "one two "
	 * (8 characters) and the next pass starts at "three".
	 */
	public static Vector wrapInto(Vector out, String s, int width) {
		int start = 0;
		while (true) {
			while (start < s.length() && s.charAt(start) == ' ') {
				start++;
			}
			int end = Math.min(s.length(), start + 30);
			cutAtNewline = false;
			String line = trimToWidth(new String(s.substring(start, end)), width);
			// The length counted is that of the untrimmed line, so trailing spaces are consumed
			// too.
			start += (cutAtNewline ? 1 : 0) + line.length();
			out.addElement(line.trim());
			if (start >= s.length()) {
				return out;
			}
		}
	}

    /**
     * stop clears the loop thread, and that thread then calls destroyGame once more; by then
     * canvas is null, so the second call skips stop. The display is then set to no displayable
     * before AdMidlet.resumeFromAd.
     */
    public void destroyGame() {
        if (GameUtil.canvas != null) {
            GameUtil.canvas.stop();
        }
        GameUtil.canvas = null;
        Display.getDisplay(GameUtil.instance).setCurrent(GameUtil.canvas);
        AdMidlet.resumeFromAd();
    }

    /**
     * All three arrays are replaced together so that their lengths stay equal.
     */
    public static void clearCache() {
        GameUtil.recordKeys = new String[0];
        GameUtil.sprites = new SpriteSheet[0];
        GameUtil.cacheFlags = new int[0];
        System.gc();
    }

    /**
     * Linear search matching both the flag and the name; returns null when no entry matches.
     */
    public static SpriteSheet findSprite(final String s, final int n) {
        for (int i = 0; i < GameUtil.recordKeys.length; ++i) {
            if (n == GameUtil.cacheFlags[i] && 0 == s.compareTo(GameUtil.recordKeys[i])) {
                return GameUtil.sprites[i];
            }
        }
        return null;
    }

    /**
     * Loads a sheet without the cache and returns its frame n2.
     */
    public static Image loadImage(final String s, final int n, final int n2) {
        return new SpriteSheet(n, s).getImage(n2);
    }

    /**
     * Falls back to n when the property is missing, empty or not a number.
     */
    public static int getIntProperty(final String s, final int n) {
        try {
            final String appProperty = GameUtil.instance.getAppProperty(BundleManager.rewriteJadParam1(s));
            if (appProperty != null && appProperty.length() > 0) {
                return Integer.parseInt(appProperty);
            }
        }
        catch (Exception ex) {
        }
        return n;
    }

    /**
     * For positive n this gives a value from 0 to n - 1; for n of 0 it gives 0 without dividing.
     */
    public static int randomInt(final int n) {
        return (n == 0) ? 0 : (Math.abs(GameUtil.random.nextInt()) % n);
    }

    /**
     * getResourceAsStream returns null for a missing resource, so callers fail in their own catch
     * blocks.
     */
    public static InputStream openResource(final String s) {
        return GameUtil.instance.getClass().getResourceAsStream(BundleManager.rewriteResource1(s));
    }

    public static int getScreenHeight() {
        // 0 marks "not read yet", and the default is SCREEN_HEIGHT. A property value of 0 is
        // read again on every call.
        if (GameUtil.cachedHeight == 0) {
            // Defaults to SCREEN_HEIGHT when the property is missing.
            GameUtil.cachedHeight = getIntProperty("Device-Display-Height", SCREEN_HEIGHT);
        }
        return GameUtil.cachedHeight;
    }

    /**
     * Cached the same way as getScreenHeight, with SCREEN_WIDTH as the default.
     */
    public static int getScreenWidth() {
        if (GameUtil.cachedWidth == 0) {
            GameUtil.cachedWidth = getIntProperty("Device-Display-Width", SCREEN_WIDTH);
        }
        return GameUtil.cachedWidth;
    }

    /**
     * n must be the current cache length. The arrays grow by one and the first n entries are
     * copied, so for example length 3 becomes 4 with slot 3 empty, ready to be filled.
     */
    public static void growArrays(final int n) {
        final SpriteSheet[] sprites = new SpriteSheet[n + 1];
        final String[] recordKeys = new String[n + 1];
        System.arraycopy(GameUtil.recordKeys, 0, recordKeys, 0, n);
        System.arraycopy(GameUtil.sprites, 0, sprites, 0, n);
        final int[] cacheFlags = new int[n + 1];
        System.arraycopy(GameUtil.cacheFlags, 0, cacheFlags, 0, n);
        GameUtil.recordKeys = recordKeys;
        GameUtil.sprites = sprites;
        GameUtil.cacheFlags = cacheFlags;
    }

    /**
     * Reads startLevel, highScore and savedProgress in that order. A missing or short record makes
     * readInt throw, which resets all three to 1, 0 and 1.
     */
    public static void loadProgress() {
        try {
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(readRecord(RMS_STORE_NAME)));
            GameUtil.startLevel = dataInputStream.readInt();
            GameUtil.highScore = dataInputStream.readInt();
            GameUtil.savedProgress = dataInputStream.readInt();
        }
        catch (Exception ex) {
            GameUtil.startLevel = 1;
            GameUtil.highScore = 0;
            GameUtil.savedProgress = 1;
        }
    }

    /**
     * Uses the pressed font while the pointer is held inside the box from the previous draw. The
     * new box starts TEXT_MARGIN (26) above the text and extends 26 pixels past its right end. For
     * example, a 50-pixel text at (10, 100) gives a box at (10, 74) that is 76 wide and fontHeight
     * + 27 high.
     */
    public static void drawText(final Graphics graphics, final String s, final int n, final int n2) {
        if (GameUtil.canvas.pointerDown && GameUtil.canvas.pointerInside) {
            GameUtil.activeFont = GameUtil.pressedFont;
        }
        GameUtil.canvas.setHitBox(n, n2 - TEXT_MARGIN, drawGlyphs(graphics, s, n, n2) + TEXT_MARGIN, GameScreen3.fontHeight + TEXT_MARGIN + 1);
        GameUtil.activeFont = GameUtil.defaultFont;
    }

    /**
     * Like drawText, but for the alternate box, which extends 26 pixels on both the left and the
     * right of the text.
     */
    public static void drawTextRight(final Graphics graphics, final String s, final int n, final int n2) {
        if (GameUtil.canvas.pointerDown && GameUtil.canvas.pointerInAlt) {
            GameUtil.activeFont = GameUtil.pressedFont;
        }
        GameUtil.canvas.setAltHitBox(n - TEXT_MARGIN, n2 - TEXT_MARGIN, drawGlyphs(graphics, s, n, n2) + 2 * TEXT_MARGIN, GameScreen3.fontHeight + TEXT_MARGIN + 1);
        GameUtil.activeFont = GameUtil.defaultFont;
    }

    /**
     * Returns the drawn width in pixels and only measures when graphics is null. A space advances
     * 6 pixels; any other character advances by its frame width plus spacing.
     */
    public static int drawGlyphs(final Graphics graphics, final String s, final int n, final int n2) {
        final byte[] bytes = s.getBytes();
        int n3 = n;
        // An x of CENTER_X centers the text horizontally
        if (n == CENTER_X) {
            // Measures first and then centers. For example, a 100-pixel text on a 176-pixel screen
            // starts at x 38.
            n3 = (getScreenWidth() - drawGlyphs(null, s, 0, 0) >> 1);
        }
        int n4 = n3;
        for (int i = 0; i < bytes.length; ++i) {
            if (bytes[i] != 32) {
                final byte b = GameUtil.glyphMap[bytes[i]];
                if (graphics != null) {
                    GameUtil.activeFont.drawFrame(graphics, b, n4, n2);
                }
                n4 += GameUtil.activeFont.frameWidths[b] + GameUtil.activeFont.getSpacing(b);
            }
            else {
                n4 += 6;
            }
        }
        return n4 - n3;
    }

    /**
     * Reads fixed-size block number int1: it skips int1 blocks of n bytes and then reads n bytes.
     * For example, n 16 and int1 2 read bytes 32 to 47. Returns null on failure.
     */
    public static byte[] readResourceSkip(final String s, final int n, int int1) {
        InputStream resource = null;
        try {
            final byte[] array = new byte[n];
            resource = openResource(s);
            while (int1-- > 0) {
                resource.skip(n);
            }
            SpriteSheet.readFully(resource, array);
            return array;
        }
        catch (Exception ex) {
            return null;
        }
        finally {
            closeStream(resource);
        }
    }

    /**
     * With b, the first byte counts groups of three bytes. Otherwise two bytes give a
     * little-endian length, so 0x10 and 0x02 give 528. Returns null on failure.
     */
    public static byte[] readResource(final String s, final boolean b) {
        InputStream resource = null;
        try {
            resource = openResource(s);
            int n;
            if (b) {
                // Length is stored in triples; zero stands for 256 of them
                n = resource.read() * 3;
                if (n == 0) {
                    n = 768;
                }
            }
            else {
                // The first byte read is the low byte and the second the high byte.
                n = (resource.read() & 0xFF | resource.read() << 8);
            }
            final byte[] array = new byte[n];
            SpriteSheet.readFully(resource, array);
            return array;
        }
        catch (Exception ex) {
            return null;
        }
        finally {
            closeStream(resource);
        }
    }

    /**
     * Closes the stream if there is one. A failure to close is ignored.
     */
    public static void closeStream(final InputStream inputStream) {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Reads a resource whose first byte counts groups of three bytes.
     */
    public static byte[] readResourceAll(final String s) {
        return readResource(s, true);
    }

    /**
     * Returns the first record the enumeration gives, or an empty array, not null, when the store
     * is missing, empty or fails. The store is opened without creating it.
     */
    public static byte[] readRecord(final String s) {
        byte[] record = new byte[0];
        RecordStore openRecordStore = null;
        try {
            openRecordStore = BundleManager.rewriteOpenRecordStore1(s, false);
            final RecordEnumeration enumerateRecords = openRecordStore.enumerateRecords(null, null, false);
            if (enumerateRecords.hasNextElement()) {
                record = openRecordStore.getRecord(enumerateRecords.nextRecordId());
            }
            enumerateRecords.destroy();
        }
        catch (Exception ex) {}
        closeStore(openRecordStore);
        return record;
    }

    /**
     * Returns 0 when the entry is missing or not a number, because parseInt throws on both.
     */
    public static int parseIntLine(final int n, final String s) {
        try {
            return Integer.parseInt(readLine(n, s));
        }
        catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Format: a big-endian 16-bit count, then that many big-endian ints. Returns null on any
     * failure.
     */
    public static int[] readIntArray(final String s) {
        DataInputStream dataInputStream = null;
        try {
            dataInputStream = new DataInputStream(openResource(s));
            final int[] array = new int[dataInputStream.readShort()];
            for (int i = 0; i < array.length; ++i) {
                array[i] = dataInputStream.readInt();
            }
            return array;
        }
        catch (Exception ex) {
            return null;
        }
        finally {
            closeStream(dataInputStream);
        }
    }

    /**
     * The first byte gives the length (0 to 255) of the settings that follow; returns null on
     * failure.
     */
    public static byte[] readSettings() {
        InputStream openResource = null;
        try {
            openResource = openResource("/k45.hex");
            byte[] array = new byte[openResource.read()];
            SpriteSheet.readFully(openResource, array);
            return array;
        }
        catch (Exception ex) {
            return null;
        }
        finally {
            closeStream(openResource);
        }
    }

    /**
     * n is a zero-based entry index, and each byte is taken as one character. For example,
     * "a;bc;d" with n 1 gives "bc": the first ';' brings n to 0, 'b' and 'c' are collected, and
     * the next ';' ends the read. '\r' is dropped, an index past the last entry gives an empty
     * string, and a failure gives null.
     */
    public static String readLine(int n, final String s) {
        try {
            final InputStream openResource = openResource(s);
            String s2 = new String("");
            // Entries are separated by ';'; only the n-th one is collected
            for (int n2 = openResource.read(); n2 >= 0; n2 = openResource.read()) {
                if ((char)n2 == ';') {
                    if (--n < 0) {
                        break;
                    }
                    continue;
                }
                else {
                    if (n == 0 && (char)n2 != '\r') {
                        s2 = new StringBuffer().append(s2).append((char)n2).toString();
                    }
                }
            }
            openResource.close();
            System.gc();
            return s2;
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Entries come from textResource when it is set, otherwise from the default text resource.
     */
    public static String readText(final int n) {
        return readLine(n, (GameUtil.textResource == null) ? "/k44.hex" : GameUtil.textResource);
    }

    /**
     * Cuts at the first newline and flags cutAtNewline so the caller skips it. Then, while the text
     * is too wide, shortens it back to the last space. A text with no space after index 0 loses
     * one character per step instead. For example, "one two three" that is too wide becomes "one
     * two ".
     */
    public static String trimToWidth(String substring, final int n) {
        final int index = substring.indexOf("\n");
        if (index >= 0) {
            GameUtil.cutAtNewline = true;
            substring = substring.substring(0, index);
        }
        while (drawGlyphs(null, substring, 0, 0) > n) {
            do {
                // Once shortening starts, the cut is no longer at the newline, so wrapInto must
                // not skip an extra character.
                GameUtil.cutAtNewline = false;
                substring = substring.substring(0, substring.length() - 1);
            } while (!substring.endsWith(" ") && substring.length() > 1 && substring.indexOf(" ") > 0);
        }
        return substring;
    }

    /**
     * Clamps before writing. For example, savedProgress 3, startLevel 5 and LAYOUT_DEPTH 4 store
     * 5. The ints are written in the order loadProgress reads them, and failures are ignored.
     */
    public static void saveProgress() {
        GameUtil.savedProgress = Math.max(GameUtil.savedProgress, GameUtil.startLevel);
        GameUtil.savedProgress = Math.min(GameUtil.savedProgress, GameTimer.LAYOUT_DEPTH + 1);
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(GameUtil.startLevel);
            dataOutputStream.writeInt(GameUtil.highScore);
            dataOutputStream.writeInt(GameUtil.savedProgress);
            writeRecord(RMS_STORE_NAME, byteArrayOutputStream.toByteArray());
        }
        catch (Exception ex) {}
    }

    /**
     * Forces the background to be redrawn for the next three frames.
     */
    public static void pauseGame() {
        GameUtil.paused = true;
        if (GameUtil.canvas != null) {
            GameUtil.canvas.frameCounter = 3;
        }
    }

    /**
     * Only the first call builds the canvas, and progress is loaded before its loop starts. Later
     * calls, such as a resume after pauseApp, only pause.
     */
    public static void startGame() {
        if (GameUtil.firstStart) {
            GameUtil.firstStart = false;
            GameUtil.canvas = new GameTimer(1);
            loadProgress();
            GameUtil.canvas.start();
            Display.getDisplay(GameUtil.instance).setCurrent(GameUtil.canvas);
        }
        else {
            pauseGame();
        }
    }

    /**
     * Deletes the whole store first, so it holds only this one record, which readRecord then
     * returns. Failures are ignored.
     */
    public static void writeRecord(final String s, final byte[] array) {
        try {
            RecordStore.deleteRecordStore(BundleManager.rewriteDeleteRecordStore1(s));
        }
        catch (Exception ex) {}
        RecordStore openRecordStore = null;
        try {
            openRecordStore = BundleManager.rewriteOpenRecordStore1(s, true);
            openRecordStore.addRecord(array, 0, array.length);
        }
        catch (Exception ex2) {}
        closeStore(openRecordStore);
    }

    /**
     * Closes the store if there is one. A failure to close is ignored.
     */
    public static void closeStore(final RecordStore recordStore) {
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        }
        catch (Exception ex) {}
    }

    public void destroyApp(final boolean b) {
        this.destroyGame();
    }

    public void pauseApp() {
        pauseGame();
    }

    public void startApp() {
        startGame();
    }

    static {
        // The same defaults that loadProgress falls back to.
        GameUtil.startLevel = 1;
        GameUtil.highScore = 0;
        GameUtil.savedProgress = 1;
    }
}
