/*
 * Provides a MIDlet game's shared static services: startup and lifecycle, bitmap-font text drawing
 * and wrapping, resource and record-store loading, and saved progress. initGame must run first,
 * because it sets midlet, which openResource and getIntProperty use, and fills charIndexTable,
 * which drawGlyphs reads. The first startApp builds a GameCanvas2 and loads progress before
 * starting it, and later startApp calls only pause. Text goes from readTextLine through fitText
 * and fillWrappedLines into lines that drawGlyphs measures. The caches recordNames, resources and
 * recordIds are parallel arrays that grow and clear together.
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

public class GameMidlet extends MIDlet {
	public static final int defaultWidth = 176;
	public static final int defaultHeight = 208;
	public static final String recordStoreName = "rms_data";
	public static final int codeZero = 0;
	public static final int codeTen = 10;
	public static final int codeEleven = 11;
	private static final int codeSixteenX = 16;
	private static final int codeSixteenY = 16;
	private static final int codeNineteenZ = 19;
	public static final int codeNineteen = 19;
	public static final int codeTwenty = 20;
	public static final int codeTwentyOne = 21;
	public static final int codeTwentyTwo = 22;
	public static final int codeSixUpper = 6;
	public static final int codeNine = 9;
	public static final int codeEight = 8;
	public static final int codeSeven = 7;
	public static final int codeSix = 6;
	public static final int codeFive = 5;
	public static final int codeFour = 4;
	public static final int codeThree = 3;
	public static final int codeTwo = 2;
	public static final int codeOne = 1;
	public static final int codeTwelve = 12;
	public static final int codeThirteen = 13;
	public static final int codeFourteen = 14;
	public static final int codeFifteen = 15;
	public static final int codeSixteen = 16;
	public static final int codeSeventeen = 17;
	public static final int codeEighteen = 18;
	/**
	 * Passing this as x to drawGlyphs centers the text across the display width instead of drawing
	 * at that x.
	 */
	public static final int centerMarker = 10000;
	/**
	 * Margin in pixels that makes a label's button hit box larger than its drawn text.
	 */
	public static final int labelOffset = 26;
	public static byte charIndexTable[] = new byte[128]; //Maps character codes to glyph indices for rendering text.
	public static boolean wrapFlag = false; //Used to signal text wrapping when a newline is encountered.
	/**
	 * recordIds, recordNames and resources are parallel: index i of each describes the same cached
	 * entry, so their lengths must stay equal.
	 */
	public static int recordIds[] = new int[0];
	public static int bestScore;
	public static Sprite[] resources = new Sprite[0]; //Array of Sprite for caching loaded sprite resources.
	public static String resourcePath = null; //Optional override path for the text resource.
	public static int currentLevel = 1;
	public static int startLevel = 1;
	public static GameMidlet midlet;
	public static String recordNames[] = new String[0]; //Array used for caching resource file names.
	public static GameCanvas2 currentScreen;
	public static boolean paused; //Indicates whether or not the app is paused.
	public static Sprite activeFont; //The Sprite currently used for text rendering.
	public static Sprite pressedFont; //The Sprite used for pressed labels.
	public static Sprite defaultFont; //The default font for text rendering.
	public static Random random; //Random number generator used for various randomizations.
	public static int cachedWidth; //Cached value for display width.
	public static int cachedHeight; //Cached value for display height.
	public static boolean firstStart = true;
	/**
	 * After saveProgress this is never below startLevel and at most GameCanvas2.variantTotal + 1.
	 */
	public static int unlockedLevel;

	static {
		random = new Random();
		unlockedLevel = 1;
		// Zero marks the display size as not yet read, and the getters fill these in on first use.
		cachedWidth = 0;
		cachedHeight = 0;
	}

	public GameMidlet() {
	}

	public void initGame() {
		// Set first, because readResourceLine below opens resources through midlet.
		midlet = this;
		activeFont = Sprite.load("/k13.hex");
		defaultFont = activeFont;
		pressedFont = Sprite.load("/k13.hex", 512);
		// Each character of entry 19 gets its position in that entry as its glyph index, so for
		// "AB" 'A' maps to 0 and 'B' to 1.
		String charset = readResourceLine(19);
		for (int i = 0; i < charset.length(); i++) {
			byte charCode = (byte)charset.charAt(i);
			charIndexTable[charCode] = (byte)i;
		}
	}

	public static String[] wrapText(String text, int maxWidth) {
		Vector lines = fillWrappedLines(new Vector(), text, maxWidth);
		String result[] = new String[lines.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = (String)lines.elementAt(i);
		}

		return result;
	}

	public static Vector fillWrappedLines(Vector vector, String text, int maxWidth) {
		// Each pass skips leading spaces, takes a window of at most 30 characters and lets fitText
		// cut it at a newline or to fit maxWidth. For "ab\ncd" the first pass keeps "ab", wrapFlag
		// adds 1 to skip the newline, and the second pass starts at "cd".
		int start = 0;
		do {
			while (start < text.length() && text.charAt(start) == ' ') {
				start++;
			}

			int end = Math.min(text.length(), 30 + start);
			wrapFlag = false;
			String line = fitText(new String(text.substring(start, end)), maxWidth);
			int offset = wrapFlag ? 1 : 0;
			start += offset + line.length();
			vector.addElement(line.trim());
		}
		while (start < text.length());
		return vector;
	}

	public void closeScreen() {
		if (currentScreen != null) {
			currentScreen.stop();
		}

		currentScreen = null;
		Display.getDisplay(midlet).setCurrent(currentScreen);
		AdMidlet2.restoreCanvas();
	}

	public static void clearCache() {
		recordNames = new String[0];
		resources = new Sprite[0];
		recordIds = new int[0];
		// All three caches are replaced together so their lengths stay equal before the collection
		// hint.
		System.gc();
	}

	public static Sprite findCachedResource(String name, int type) {
		// An entry matches only when both its type and its name match, and null means nothing is
		// cached under that pair.
		for (int i = 0; i < recordNames.length; i++) {
			if (type == recordIds[i] && 0 == name.compareTo(recordNames[i])) {
				return resources[i];
			}
		}

		return null;
	}

	public static Image loadImage(String name, int type, int index) {
		// Builds a new Sprite on every call without consulting the cache.
		Sprite sprite = new Sprite(type, name);
		return sprite.getFrame(index);
	}

	public static int getIntProperty(String name, int defaultValue) {
		try {
			// A missing, empty or non-numeric property gives defaultValue.
			String property = midlet.getAppProperty(BundleManager.rewriteJadParam2(name));
			if (property != null && property.length() > 0) {
				return Integer.parseInt(property);
			}
		}
		catch (Exception e) {
			// Ignored
		}

		return defaultValue;
	}

	public static int randomInt(int bound) {
		// A bound of 0 returns 0 instead of dividing by zero; otherwise nextInt -7 with bound 5
		// gives 7 % 5 = 2.
		return bound == 0 ? 0 : Math.abs(random.nextInt()) % bound;
	}

	public static InputStream openResource(String path) {
		// When nothing is found the stream is null, and the loaders below catch the resulting
		// exception and return their failure value.
		return midlet.getClass().getResourceAsStream(BundleManager.rewriteResource2(path));
	}

	public static int getDisplayHeight() {
		// A property value of 0 is stored as 0, which still reads as not cached, so it is read
		// again on every call.
		if (cachedHeight == 0) {
			cachedHeight = getIntProperty("Device-Display-Height", defaultHeight);
		}

		return cachedHeight;
	}

	public static int getDisplayWidth() {
		if (cachedWidth == 0) {
			cachedWidth = getIntProperty("Device-Display-Width", defaultWidth);
		}

		return cachedWidth;
	}

	public static void growCaches(int size) {
		// size must be the current array length, so that every entry is copied and the new last
		// slot is free for the caller.
		Sprite[] newResources = new Sprite[size + 1];
		String[] newRecordNames = new String[size + 1];
		System.arraycopy(recordNames, 0, newRecordNames, 0, size);
		System.arraycopy(resources, 0, newResources, 0, size);
		int[] newRecordIds = new int[size + 1];
		System.arraycopy(recordIds, 0, newRecordIds, 0, size);
		recordNames = newRecordNames;
		resources = newResources;
		recordIds = newRecordIds;
	}

	/**
	 * Reads startLevel, bestScore and unlockedLevel in the order saveProgress writes them. A missing
	 * store gives an empty array, readInt fails, and the defaults 1, 0, 1 apply.
	 */
	public static void loadProgress() {
		try {
			DataInputStream dataInput =
				new DataInputStream(new ByteArrayInputStream(loadRecord(recordStoreName)));
			startLevel = dataInput.readInt();
			bestScore = dataInput.readInt();
			unlockedLevel = dataInput.readInt();
		}
		catch (Exception e) {
			startLevel = 1;
			bestScore = 0;
			unlockedLevel = 1;
		}
	}

	public static void drawLabel(Graphics graphics, String text, int x, int y) {
		// The pressed font is used only while the pointer is held on button A, and defaultFont is
		// restored afterwards either way. The hit box starts labelOffset px above y and is
		// labelOffset px wider than the drawn text.
		if (currentScreen.pressed && currentScreen.overButtonA) {
			activeFont = pressedFont;
		}

		// For text 50 px wide at (20, 180), the box is at (20, 154), 76 px wide and
		// Stage.fontHeight + 27 high.
		currentScreen.setButtonA(x, y - labelOffset, drawGlyphs(graphics, text, x, y) + labelOffset,
			Stage.fontHeight + labelOffset + 1);
		activeFont = defaultFont;
	}

	public static void drawLabelRight(Graphics graphics, String text, int x, int y) {
		if (currentScreen.pressed && currentScreen.overButtonB) {
			activeFont = pressedFont;
		}

		// Unlike drawLabel, the box also extends labelOffset to the left: text 50 px wide at (100,
		// 180) gives a box at (74, 154) that is 102 px wide.
		currentScreen.setButtonB(x - labelOffset, y - labelOffset, drawGlyphs(graphics, text, x, y) + 2 * labelOffset,
			Stage.fontHeight + labelOffset + 1);
		activeFont = defaultFont;
	}

	public static int drawGlyphs(Graphics graphics, String text, int x, int y) {
		byte[] textBytes = text.getBytes();
		int startX = x;
		if (x == centerMarker) {
			// Measures first with a null Graphics and then centers. Width 176 and text 40 px wide
			// give (176 - 40) >> 1 = 68, because the subtraction binds before the shift.
			startX = getDisplayWidth() - drawGlyphs(null, text, 0, 0) >> 1;
		}

		int currentX = startX;
		for (int i = 0; i < textBytes.length; i++) {
			// Spaces advance a fixed 6 px and draw nothing, while other bytes go through
			// charIndexTable, so initGame must have run.
			if (textBytes[i] != ' ') {
				byte glyphIndex = charIndexTable[textBytes[i]];
				// With null graphics only the advances are summed, which lets this method serve as
				// a text measurer.
				if (graphics != null) {
					activeFont.draw(graphics, glyphIndex, currentX, y);
				}

				currentX = currentX + activeFont.widths[glyphIndex] + activeFont.getSpacing(glyphIndex);
			}
			else {
				currentX += 6;
			}
		}

		return currentX - startX;
	}

	public static byte[] loadChunk(String path, int chunkSize, int skipCount) {
		InputStream inputStream = null;
		try {
			// Skips skipCount whole chunks and then reads one, so chunkSize 64 with skipCount 2
			// returns bytes 128 to 191. Any failure returns null.
			byte[] buffer = new byte[chunkSize];
			inputStream = openResource(path);
			while (skipCount-- > 0) {
				inputStream.skip(chunkSize);
			}

			Sprite.readFully(inputStream, buffer);
			return buffer;
		}
		catch (Exception e) {
			return null;
		}
		finally {
			closeStream(inputStream);
		}
	}

	public static byte[] loadBlock(String path, boolean tripled) {
		InputStream inputStream = null;
		try {
			byte[] buffer;
			int length;
			inputStream = openResource(path);
			// In tripled mode the length is three times the first byte, and a zero byte means 768.
			// Otherwise it is two bytes, low first, so 0x10 then 0x02 gives 528.
			if (tripled) {
				length = inputStream.read() * 3;
				if (length == 0) {
					length = 768;
				}
			}
			else {
				length = inputStream.read() & 0xff | inputStream.read() << 8;
			}

			buffer = new byte[length];
			Sprite.readFully(inputStream, buffer);
			return buffer;
		}
		catch (Exception e) {
			return null;
		}
		finally {
			closeStream(inputStream);
		}
	}

	/**
	 * Closes the stream if there is one. A failure to close is ignored.
	 */
	public static void closeStream(InputStream inputStream) {
		try {
			if (inputStream != null) {
				inputStream.close();
			}
		}
		catch (Exception e) {
			// Ignored
		}
	}

	public static byte[] loadBytes(String path) {
		return loadBlock(path, true);
	}

	public static byte[] loadRecord(String name) {
		// Returns the store's first record, or an empty array when there is none or opening or
		// reading fails. The store is closed in every case.
		byte[] resultBytes = new byte[0];
		RecordStore recordStore = null;
		try {
			recordStore = BundleManager.rewriteOpenRecordStore2(name, false);
			RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);
			if (recordEnum.hasNextElement()) {
				resultBytes = recordStore.getRecord(recordEnum.nextRecordId());
			}

			recordEnum.destroy();
		}
		catch (Exception e) {
			// Ignored
		}

		closeStore(recordStore);

		return resultBytes;
	}

	public static int getIntSetting(int index, String resource) {
		try {
			// readTextLine returns null on failure and parseInt then throws, so a missing entry
			// and non-numeric text both give 0.
			return Integer.parseInt(readTextLine(index, resource));
		}
		catch (Exception e) {
			return 0;
		}
	}

	public static int[] loadIntArray(String path) {
		DataInputStream dataInput = null;
		try {
			dataInput = new DataInputStream(openResource(path));
			// The layout is a big-endian short count followed by that many ints, and a negative
			// count or short data ends in the catch and null.
			short count = dataInput.readShort();
			int[] resultArray = new int[count];
			for (int i = 0; i < count; i++) {
				resultArray[i] = dataInput.readInt();
			}

			return resultArray;
		}
		catch (Exception e) {
			return null;
		}
		finally {
			closeStream(dataInput);
		}
	}

	public static byte[] loadDataBlock() {
		InputStream inputStream = null;
		try {
			inputStream = openResource("/k45.hex");
			// One byte gives the length, so the block holds at most 255 bytes. An empty resource
			// reads -1, and the array allocation fails into null.
			int blockSize = inputStream.read();
			byte[] dataBlock = new byte[blockSize];
			Sprite.readFully(inputStream, dataBlock);
			return dataBlock;
		}
		catch (Exception e) {
			return null;
		}
		finally {
			closeStream(inputStream);
		}
	}

	/**
	 * Returns the zero-based entry lineNumber from ';'-separated text read byte by byte, dropping
	 * carriage returns but keeping line feeds for fitText. For "a;bc;d" and lineNumber 1 the
	 * result is "bc". The last entry ends at end of stream, and a resource that cannot be opened
	 * gives null.
	 */
	public static String readTextLine(int lineNumber, String resourcePath) {
		try {
			InputStream inputStream = openResource(resourcePath);
			String result = new String("");
			int ch = inputStream.read();
			while (ch >= 0) {
				if ((char)ch != ';') {
					if (lineNumber == 0 && (char)ch != '\r') {
						result = result + (char)ch;
					}

					ch = inputStream.read();
				}
				else {
					if (--lineNumber < 0) {
						break;
					}

					ch = inputStream.read();
				}
			}

			inputStream.close();
			System.gc();
			return result;
		}
		catch (Exception e) {
			return null;
		}
	}

	public static String readResourceLine(int lineNumber) {
		// A non-null resourcePath replaces the default resource for every text lookup.
		return readTextLine(lineNumber, resourcePath == null ? "/k44.hex" : resourcePath);
	}

	public static String fitText(String text, int maxWidth) {
		// Cuts at the first newline and sets wrapFlag. While the text is too wide, it drops a
		// character and backs up to the last space, so lines break between words when a space
		// exists past the first character. Any shortening clears wrapFlag, because the newline no
		// longer ends the kept text.
		int newlineIndex = text.indexOf("\n");
		if (newlineIndex >= 0) {
			wrapFlag = true;
			text = text.substring(0, newlineIndex);
		}

		while (drawGlyphs(null, text, 0, 0) > maxWidth) {
			wrapFlag = false;
			text = text.substring(0, text.length() - 1);
			while (!text.endsWith(" ") && text.length() > 1 && text.indexOf(" ") > 0) {
				wrapFlag = false;
				text = text.substring(0, text.length() - 1);
			}
		}

		return text;
	}

	public static void saveProgress() {
		// unlockedLevel is raised to startLevel, then capped. For example, startLevel 4,
		// unlockedLevel 2 and variantTotal 10 give 4.
		unlockedLevel = Math.max(unlockedLevel, startLevel);
		unlockedLevel = Math.min(unlockedLevel, GameCanvas2.variantTotal + 1);
		try {
			// The three ints are written in the order loadProgress reads them back.
			ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
			DataOutputStream dataOutput = new DataOutputStream(byteOutput);
			dataOutput.writeInt(startLevel);
			dataOutput.writeInt(bestScore);
			dataOutput.writeInt(unlockedLevel);
			saveRecord(recordStoreName, byteOutput.toByteArray());
		}
		catch (Exception e) {
			// Ignored
		}
	}

	public static void pauseGame() {
		// Reached from pauseApp and from every startApp after the first, so a resume also takes
		// this path.
		paused = true;
		if (currentScreen != null) {
			currentScreen.redrawCount = 3;
		}
	}

	public static void startOrResume() {
		if (firstStart) {
			firstStart = false;
			currentScreen = new GameCanvas2(1);
			// Progress is loaded after the screen is built, so the saved levels are set before
			// start runs.
			loadProgress();
			currentScreen.start();
			Display.getDisplay(midlet).setCurrent(currentScreen);
		}
		else {
			pauseGame();
		}
	}

	public static void saveRecord(String name, byte[] data) {
		try {
			// The store is deleted first so that it holds only the new record, which loadRecord
			// returns as its first. A failed delete, as when no store exists yet, is ignored.
			RecordStore.deleteRecordStore(BundleManager.rewriteDeleteRecordStore2(name));
		}
		catch (Exception e) {
			// Ignored
		}

		RecordStore recordStore = null;
		try {
			recordStore = BundleManager.rewriteOpenRecordStore2(name, true);
			// A failed open or add is ignored, and closeStore accepts the null store that a failed
			// open leaves.
			recordStore.addRecord(data, 0, data.length);
		}
		catch (Exception e) {
			// Ignored
		}

		closeStore(recordStore);
	}

	/**
	 * Closes the store if there is one. A failure to close is ignored.
	 */
	public static void closeStore(RecordStore recordStore) {
		try {
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
		}
		catch (Exception e) {
			// Ignored
		}
	}

	/**
	 * The platform's destroy, pause and start callbacks each forward to the static handlers above.
	 */
	public void destroyApp(boolean unconditional) {
		closeScreen();
	}

	public void pauseApp() {
		pauseGame();
	}

	public void startApp() {
		startOrResume();
	}
}
