/*
 * Runs an ad and menu phase in front of the app it extends, then hands control to that app, all
 * through static state shared with the loop thread, the splash canvas and the timer task. On its
 * first run, startApp reads the JAD properties, builds the canvas and a menu with a continue entry
 * plus optional premium and more entries, starts a GameLoopThread, and opens an ad session through
 * UserIdStore. Ad events arrive in handleAdEvent. While the menu is still up they are parked in
 * pendingEvent and replayed once continue is chosen. suspendForAd clears running, arms the
 * interval timer and starts the wrapped app; resumeFromAd or destroyApp later bring the ad screen
 * back. Painting, keys and pointer input go to UserIdStore while an ad is showing, and to the menu
 * or waiting screen otherwise.
 */
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

import adwrap.AdListener;
import adwrap.UserIdStore;

/**
 * AdMidlet wraps a MIDlet and shows an ad screen before the original midlet, with a menu
 * to move on, open the premium link, or open the "more" link.
 */
public class AdMidlet extends GameUtil implements AdListener, CommandListener {

	private static SplashCanvas adCanvas;
	/**
	 * The canvas UserIdStore was last initialised with; showAdScreen compares against it so init
	 * runs again only after a new canvas has been created.
	 */
	private static Canvas shownCanvas;
	private static Displayable savedDisplayable;
	private static Display display;
	/**
	 * True while the ad phase owns the app; startApp, pauseApp and destroyApp switch to the
	 * wrapped app's behaviour when it is false.
	 */
	private static boolean running = true;
	/**
	 * Stays false from the start when no link buttons exist, so events are handled at once instead
	 * of being parked.
	 */
	private static boolean menuActive = true;
	private static boolean adShowing;

	// set while the wrapped app runs between two ad screens
	private static boolean restartPending;
	private static boolean adStarted;

	private static boolean reporting;

	private static boolean initialized;
	private static boolean canvasCreated;
	private static boolean waiting;
	private static boolean paused;
	private static boolean everStarted;
	/**
	 * -99 means no parked event; any other value is an ad event waiting for the menu to be left.
	 */
	private static int pendingEvent = -99;
	/**
	 * Indices into the button arrays, left at -1 when the matching link is absent so they never
	 * match a button.
	 */
	private static int premiumIndex = -1;
	private static int moreIndex = -1;
	private static AdMidlet midlet;
	private static GameLoopThread updateThread;
	private static boolean exitRequested;
	/**
	 * Start time of the waiting screen's progress bar, set when the continue button is chosen.
	 */
	private static long lastClickTime;

	private static boolean loopRunning;

	private static String intervalMinutesProp;
	private static String intervalRepeatProp;
	private static String noNetGracefulProp;
	private static String premiumLink;
	private static String moreLink;
	private static String timeoutProp;

	private static String version;
	private static String appName;
	private static String appId;
	private static String locale;
	private static String language;
	private static String languageCode;

	/**
	 * Delay between ad sessions in minutes; 0 disables the timer, and a value that cannot be
	 * parsed keeps the default of 1.
	 */
	private static int intervalMinutes = 1;
	private static int showCount;
	/**
	 * A value of 0 hides the progress bar and makes the waiting text pulse instead; an unparseable
	 * property leaves it at 0.
	 */
	private static int timeoutSeconds;
	private static boolean noNetGraceful;
	private static boolean intervalRepeat;

	static {
		locale = System.getProperty("microedition.locale");
	}
	private static TextBundle strings = new TextBundle("/wrapText.dat");
	private static Font textFont;
	private static Font titleFont;
	private static int selectedIndex;
	private static int colorIndex;
	/**
	 * Sixteen greys that ramp up to white and back; colorIndex advances one step per paint, so the
	 * highlighted text appears to pulse.
	 */
	private static final int[] palette = new int[]{0x202020, 0x404040, 0x606060,
			0x808080, 0xa0a0a0, 0xc0c0c0, 0xe0e0e0, 0xf0f0f0, 0xffffff,
			0xf0f0f0, 0xe0e0e0, 0xc0c0c0, 0xa0a0a0, 0x808080, 0x606060, 0x404040};
	/**
	 * Written by the key callback and consumed by handleKeyPresses; 0 means no key waiting.
	 */
	private static int lastKeyCode;
	private static int pointerY;
	private static int pointerX;
	private static int buttonCount;
	private static String[] buttonLabels;
	private static String[] buttonUrls;
	/**
	 * Vertical hit bands of each button, recorded by paintAd and searched by handlePointerClick;
	 * until the first paint every band is 0 to 0 and matches nothing.
	 */
	private static int[] buttonTops;
	private static int[] buttonBottoms;
	private static Timer adTimer;

	/**
	 * Shows a modal error alert over an empty form. Its only exit is commandAction, which ends the
	 * MIDlet, and the loop is stopped first.
	 */
	private static void showErrorAlert(String title, String message) {
		loopRunning = false;
		Form form = new Form(title);
		Alert alert = new Alert(title, message, null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		alert.setCommandListener(midlet);
		Display.getDisplay(midlet).setCurrent(alert, form);
	}

	public void commandAction(Command command, Displayable displayable) {
		midlet.notifyDestroyed();
	}

	/**
	 * Reports the close of a clicked ad with a tag that depends on the phase: START before the
	 * first hand-over, PAUSE while the wrapped app is paused, END otherwise. Each report blocks
	 * for one second.
	 */
	private static void reportClickAdState() {
		if (!adStarted) {
			sendEventAndWait("CLICKAD_START", 1000);
		} else if (paused) {
			sendEventAndWait("CLICKAD_PAUSE", 1000);
		} else {
			sendEventAndWait("CLICKAD_END", 1000);
		}
	}

	/**
	 * When the wrapped app is not paused, the whole app ends through exitApp. Otherwise only the
	 * click is reported and the loop is told to leave the ad.
	 */
	public void onAdDismissed() {
		if (!paused) {
			exitApp();
		} else {
			reportClickAdState();
		}
		adShowing = false;
		exitRequested = true;
	}

	public void exitApp() {
		reportClickAdState();
		destroyApp(false);
	}

	public void hideAd() {
		adShowing = false;
		exitRequested = true;
	}

	public void showAd() {
		adShowing = true;
	}

	public void onKeyAction(int keyCode) {
		handleAdEvent(keyCode);
	}

	// 2 shows the ad, 4 reports a failure, 3 finishes the ad screen
	public static void handleAdEvent(int event) {
		if (menuActive) {
			pendingEvent = event;
			return;
		}
		if (restartPending) {
			System.out.println("ignoring!");
			return;
		}

		waiting = false;
		pendingEvent = -99;
		if (event == 2) {
			if (!adStarted) {
				sendEventAndWait("SHOWAD_START", 0);
			} else if (paused) {
				sendEventAndWait("SHOWAD_PAUSE", 0);
			} else {
				sendEventAndWait("SHOWAD_END", 0);
			}
			UserIdStore.show();
		} else if (event == 4) {
			if (adStarted && paused) {
				exitRequested = true;
			} else if (noNetGraceful) {
				// With graceful no-network handling, a failure is treated exactly like a finished
				// ad screen by falling through to the event 3 branch below.
				event = 3;
			} else {
				loopRunning = false;
				showErrorAlert(strings.getText("e1"), strings.getText("e2"));
			}
		}

		if (event == 3) {
			// Once the wrapped app has run and is not paused, finishing ends the MIDlet; otherwise
			// the loop is asked to hand over.
			if (everStarted && !paused) {
				midlet.notifyDestroyed();
			} else {
				exitRequested = true;
			}
		}
	}

	public static final AdMidlet getInstance() {
		return midlet;
	}

	public void startApp() {
		// In the wrapped phase this is a resume: the saved screen comes back and the parent's
		// startApp runs, unless the app already ran and is not paused, in which case it is
		// destroyed.
		if (!running) {
			if (everStarted && !paused) {
				midlet.notifyDestroyed();
			} else {
				if ((savedDisplayable != null) && (display != null)) {
					display.setCurrent(savedDisplayable);
				}
				paused = false;
				everStarted = true;
				super.startApp();
			}
			return;
		}

		if (midlet == null) {
			midlet = this;
		}

		if (!initialized) {
			// Only the first two characters of the locale are used, so a locale of en-US becomes
			// "en".
			if ((locale != null) && (locale.length() >= 2)) {
				languageCode = locale.substring(0, 2);
			} else {
				languageCode = "en";
			}

			// plain MIDlet properties
			intervalMinutesProp = midlet.getAppProperty(BundleManager.rewriteJadParam1("AdWrap-IntervalMinutes"));
			timeoutProp = midlet.getAppProperty(BundleManager.rewriteJadParam1("AdWrap-Timeout"));
			intervalRepeatProp = midlet.getAppProperty(BundleManager.rewriteJadParam1("AdWrap-IntervalRepeat"));
			noNetGracefulProp = midlet.getAppProperty(BundleManager.rewriteJadParam1("AdWrap-NoNetGraceful"));
			premiumLink = midlet.getAppProperty(BundleManager.rewriteJadParam1("AdWrap-PremiumLink"));
			moreLink = midlet.getAppProperty(BundleManager.rewriteJadParam1("AdWrap-MoreLink"));
			appId = midlet.getAppProperty(BundleManager.rewriteJadParam1("AdWrap-AppID"));

			// display name, or app title, or first midlet name, or empty
			appName = midlet.getAppProperty(BundleManager.rewriteJadParam1("AdWrap-AppName"));
			if ((appName == null) || appName.equals("none")) {
				appName = midlet.getAppProperty(BundleManager.rewriteJadParam1("MIDlet-Name"));
			}
			if (appName == null) {
				appName = midlet.getAppProperty(BundleManager.rewriteJadParam1("MIDlet-1"));
				if (appName != null) {
					// MIDlet-1 is taken only up to its first comma.
					appName = appName.substring(0, appName.indexOf(','));
				}
			}
			if (appName == null) {
				appName = "";
			}
			version = midlet.getAppProperty(BundleManager.rewriteJadParam1("MIDlet-Version"));

			strings.setDomain(languageCode);
			language = strings.getDomain();
			if (language == null) {
				language = "en";
			}

			noNetGraceful = (noNetGracefulProp != null)
					&& noNetGracefulProp.equals("true");

			if (appId == null) {
				appId = "test";
			}

			if (premiumLink != null) {
				if (premiumLink.equals("none")) {
					premiumLink = null;
				} else if (!premiumLink.startsWith("http://") && !premiumLink.startsWith("https://")) {
					premiumLink = "http://" + premiumLink;
				}
			}
			if (moreLink != null) {
				if (moreLink.equals("none")) {
					moreLink = null;
				} else if (!moreLink.startsWith("http://") && !moreLink.startsWith("https://")) {
					moreLink = "http://" + moreLink;
				}
			}
			if (intervalRepeatProp != null) {
				intervalRepeat = intervalRepeatProp.equals("true");
			}
			// Parse failures are swallowed, so the preset values stay.
			try {
				if (intervalMinutesProp != null) {
					intervalMinutes = Integer.parseInt(intervalMinutesProp);
				}
			} catch (Exception e) {
			}
			try {
				if (timeoutProp != null) {
					timeoutSeconds = Integer.parseInt(timeoutProp);
				} else {
					timeoutSeconds = 15;
				}
			} catch (Exception e) {
			}
			initialized = true;
		}

		if (!canvasCreated) {
			adCanvas = new SplashCanvas(this);
			int w = adCanvas.getWidth();
			int h = adCanvas.getHeight();

			// Screens wider and taller than 120 pixels get medium text with a large title; smaller
			// screens get small text with a medium title.
			if ((h > 120) && (w > 120)) {
				if ((h > 230) && (w > 230)) {
					textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
					titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
				} else {
					textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
					titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
				}
			} else {
				textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			}

			adCanvas.getKeyCode(Canvas.UP);
			adCanvas.getKeyCode(Canvas.DOWN);
			adCanvas.getKeyCode(Canvas.LEFT);
			adCanvas.getKeyCode(Canvas.RIGHT);
			adCanvas.getKeyCode(Canvas.FIRE);
			buttonLabels = new String[3];
			buttonUrls = new String[3];
			buttonTops = new int[3];
			buttonBottoms = new int[3];
			buttonCount = 0;

			// The continue entry is always button 0 and has no URL; activateButton uses the
			// missing URL to recognise it.
			buttonLabels[buttonCount] = strings.getText("a");
			buttonUrls[buttonCount] = null;
			buttonCount++;

			if (premiumLink != null) {
				buttonLabels[buttonCount] = strings.getText("p");
				buttonUrls[buttonCount] = premiumLink;
				premiumIndex = buttonCount;
				buttonCount++;
			}
			if (moreLink != null) {
				buttonLabels[buttonCount] = strings.getText("m");
				buttonUrls[buttonCount] = moreLink;
				moreIndex = buttonCount;
				buttonCount++;
			}

			// With only the continue entry there is nothing to pick, so the menu is skipped and
			// the waiting screen shows at once.
			if (buttonCount == 1) {
				menuActive = false;
			}

			updateThread = new GameLoopThread();
			updateThread.start();
			canvasCreated = true;
		}

		// These rebuild the loop thread and canvas if other code has cleared them between runs.
		if (updateThread == null) {
			updateThread = new GameLoopThread();
			updateThread.start();
		}
		if (adCanvas == null) {
			adCanvas = new SplashCanvas(this);
		}

		// A session already in progress is not restarted.
		if (adShowing || waiting) {
			return;
		}
		showAdScreen();
	}

	public void pauseApp() {
		// Pausing is forwarded only in the wrapped phase; the paused flag then selects the PAUSE
		// report tags and the resume path in startApp.
		if (!running) {
			super.pauseApp();
			paused = true;
		}
	}

	private static void showAdScreen() {
		if (shownCanvas != adCanvas) {
			shownCanvas = adCanvas;
			UserIdStore.init(midlet, adCanvas, appId, version, adCanvas.hasPointerEvents(), language, midlet);
		}
		// Any parked event from an earlier session is discarded before a new one begins.
		pendingEvent = -99;
		waiting = true;
		UserIdStore.begin();
	}

	/**
	 * Does nothing unless a hand-over is pending. It switches back to the ad phase, rebuilds or
	 * re-shows the canvas in full-screen mode, and starts a new ad session.
	 */
	public static void resumeFromAd() {
		if (restartPending) {
			running = true;
			restartPending = false;
			if (updateThread == null) {
				updateThread = new GameLoopThread();
				updateThread.start();
			}
			if (adCanvas == null) {
				adCanvas = new SplashCanvas(midlet);
			} else {
				adCanvas.showNotify();
			}
			adCanvas.setFullScreenMode(true);
			Display.getDisplay(midlet).setCurrent(adCanvas);
			showAdScreen();
		}
	}

	public static void exitMidlet() {
		midlet.notifyDestroyed();
	}

	public void destroyApp(boolean unconditional) {
		// During the ad phase the MIDlet simply ends. With a pending hand-over, the wrapped app is
		// paused and startApp runs again with running set, which reopens the ad screen.
		if (running) {
			midlet.notifyDestroyed();
		} else if (restartPending) {
			running = true;
			restartPending = false;
			try {
				super.pauseApp();
			} catch (Exception e) {
			}
			startApp();
		} else {
			super.destroyApp(unconditional);
		}
	}

	public static boolean isRunning() {
		return running;
	}

	/**
	 * Runs on the first call, and on later ones only when repeating is enabled. Any earlier timer
	 * is cancelled first. With the default of 1 minute the StartupTask fires after 60000 ms.
	 */
	public static void scheduleAdTimer() {
		if ((intervalMinutes != 0)
				&& ((showCount == 0) || intervalRepeat)) {
			showCount++;
			if (adTimer != null) {
				adTimer.cancel();
			}
			adTimer = new Timer();
			adTimer.schedule(new StartupTask((byte) 0), intervalMinutes * 60000);
		}
	}

	/**
	 * Switches to the wrapped phase. adCanvas is cleared so the next ad session builds a new
	 * canvas and re-initialises UserIdStore. startApp then takes its !running branch.
	 */
	public static void suspendForAd() {
		running = false;
		restartPending = true;
		adCanvas = null;
		exitRequested = false;
		scheduleAdTimer();
		System.gc();
		// initGame runs only on the first hand-over.
		if (!adStarted) {
			adStarted = true;
			midlet.initGame();
		}
		midlet.startApp();
	}

	public void drawCenteredString(Graphics graphics, String text) {
		graphics.drawString(text, (adCanvas.getWidth() - graphics.getFont().stringWidth(text)) / 2,
				(adCanvas.getHeight() - graphics.getFont().getHeight()) / 2,
				Graphics.LEFT | Graphics.TOP);
	}

	public void drawAdScreen(Graphics graphics) {
		String text = strings.getText("w");
		graphics.setFont(textFont);
		int w2 = graphics.getFont().stringWidth(text);
		int h2 = graphics.getFont().getHeight();
		int x = (adCanvas.getWidth() - w2) / 2;
		int y = (adCanvas.getHeight() - h2) / 2;
		int barHeight = adCanvas.getHeight() / 100;
		if (barHeight <= 0) {
			barHeight = 1;
		}
		if (timeoutSeconds == 0) {
			graphics.setColor(palette[colorIndex]);
		} else {
			graphics.setColor(255, 255, 255);
		}
		graphics.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);

		// progress bar
		if (timeoutSeconds == 0) {
			return;
		}
		y += 2 * h2;
		x = adCanvas.getWidth() * 15 / 100;
		w2 = adCanvas.getWidth() - (2 * x);
		// The bar fills in proportion to elapsed time and is clamped at w2 - 3. On a
		// 240-pixel-wide screen x is 36 and w2 is 168; with a 15 s timeout and 5000 ms elapsed,
		// the fill is 165 * 5000 / 15000 = 55.
		long filled = System.currentTimeMillis() - lastClickTime;
		filled = (w2 - 3) * filled / (timeoutSeconds * 1000);
		if (filled > (w2 - 3)) {
			filled = w2 - 3;
		}
		graphics.drawRect(x, y, w2, barHeight + 4);
		graphics.fillRect(x + 2, y + 2, (int) filled, barHeight + 1);
	}

	public void paintAd(Graphics graphics) {
		// UserIdStore paints the whole screen while an ad is up.
		if (adShowing) {
			UserIdStore.paint(graphics);
			return;
		}

		if ((adCanvas == null) || (graphics == null)) {
			return;
		}

		graphics.setClip(0, 0, adCanvas.getWidth(), adCanvas.getHeight());
		graphics.setColor(0x6688dd);
		graphics.fillRect(0, 0, adCanvas.getWidth(), adCanvas.getHeight());
		colorIndex++;
		if (colorIndex >= palette.length) {
			colorIndex = 0;
		}

		if (!menuActive) {
			drawAdScreen(graphics);
			return;
		}

		graphics.setFont(textFont);
		int lineHeight = graphics.getFont().getHeight();
		graphics.setFont(titleFont);
		int titleHeight = graphics.getFont().getHeight();
		String title = appName;
		// Spreads the free height over three gaps. E.g. height 320, title font 20 and 3 buttons
		// give (320 - 20 - 100) / 3 = 66; the first button row then starts at 66 + 66 + 20 = 152.
		int y = ((adCanvas.getHeight() - titleHeight) - ((2 * buttonCount) - 1) * titleHeight) / 3;
		graphics.setColor(0x606060);
		graphics.drawString(title, (adCanvas.getWidth() - graphics.getFont().stringWidth(title)) / 2 + 1,
				y + 1, 0);
		graphics.setColor(0xffffff);
		graphics.drawString(title, (adCanvas.getWidth() - graphics.getFont().stringWidth(title)) / 2,
				y, 0);
		// Adds a second gap equal to the first, below the title, so the first row starts at gap +
		// gap + title height.
		y += y + titleHeight;
		graphics.setFont(textFont);
		for (int i = 0; i < buttonCount; i++) {
			int x = (adCanvas.getWidth() - graphics.getFont().stringWidth(buttonLabels[i])) / 2;
			int rowY = y + (i << 1) * lineHeight;
			graphics.setColor(0x606060);
			graphics.drawString(buttonLabels[i], x + 1, rowY + 1, 0);
			if (i == selectedIndex) {
				graphics.setColor(palette[colorIndex]);
			} else {
				graphics.setColor(0xffffff);
			}
			graphics.drawString(buttonLabels[i], x, rowY, 0);
			// Each hit band reaches half a line above and half a line below the label, so
			// neighbouring bands two lines apart touch without overlapping.
			buttonTops[i] = rowY - (lineHeight / 2);
			buttonBottoms[i] = rowY + lineHeight + (lineHeight / 2);
		}
	}

	/**
	 * A link button reports PREMIUM or GETMORE, then asks the platform to open the URL. The MIDlet
	 * ends when the platform asks for that or the wrapped app never ran; exceptions from the
	 * request are swallowed. The continue button starts the progress bar clock, leaves the menu,
	 * and replays any parked event.
	 */
	public static void activateButton(int button) {
		if (buttonUrls[button] != null) {
			if (button == premiumIndex) {
				sendEventAndWait("PREMIUM", 1000);
			} else if (button == moreIndex) {
				sendEventAndWait("GETMORE", 1000);
			}
			try {
				if (midlet.platformRequest(buttonUrls[button]) || !everStarted) {
					midlet.notifyDestroyed();
				}
			} catch (Exception e) {
			}
		} else {
			lastClickTime = System.currentTimeMillis();
			menuActive = false;
			if (pendingEvent != -99) {
				handleAdEvent(pendingEvent);
			}
		}
	}

	/**
	 * Runs from the loop thread. The key is consumed even when the menu is inactive, and the
	 * selection is clamped to the range 0 to buttonCount - 1. The number keys 2, 8 and 5 work like
	 * up, down and fire.
	 */
	public static void handleKeyPresses() {
		int keyCode = lastKeyCode;
		lastKeyCode = 0;
		if (!menuActive) {
			return;
		}
		if ((adCanvas.getGameAction(keyCode) == Canvas.UP)
				|| (keyCode == Canvas.KEY_NUM2)) {
			if (selectedIndex > 0) {
				selectedIndex--;
			}
		}
		if ((adCanvas.getGameAction(keyCode) == Canvas.DOWN)
				|| (keyCode == Canvas.KEY_NUM8)) {
			if (selectedIndex < buttonCount - 1) {
				selectedIndex++;
			}
		}
		if ((adCanvas.getGameAction(keyCode) == Canvas.FIRE)
				|| (keyCode == Canvas.KEY_NUM5)) {
			activateButton(selectedIndex);
		}
	}

	public void onKeyPressed(int keyCode) {
		// While an ad is showing, keys are handed straight to UserIdStore as 0 for up, 1 for down
		// and 2 for fire; otherwise they are stored for handleKeyPresses.
		if (adShowing) {
			if ((adCanvas.getGameAction(keyCode) == Canvas.UP)
					|| (keyCode == Canvas.KEY_NUM2)) {
				UserIdStore.press(0);
			}
			if ((adCanvas.getGameAction(keyCode) == Canvas.DOWN)
					|| (keyCode == Canvas.KEY_NUM8)) {
				UserIdStore.press(1);
			}
			if ((adCanvas.getGameAction(keyCode) == Canvas.FIRE)
					|| (keyCode == Canvas.KEY_NUM5)) {
				UserIdStore.press(2);
			}
		} else if (keyCode != 0) {
			lastKeyCode = keyCode;
		}
	}

	public void onPointerPressed(int x, int y) {
		if (adShowing) {
			UserIdStore.pointerPressed(x, y);
		}
	}

	public void onPointerReleased(int x, int y) {
		if (adShowing) {
			UserIdStore.pointerReleased(x, y);
		}
	}

	public void setPointerPos(int x, int y) {
		pointerY = y;
		pointerX = x;
	}

	/**
	 * Clears the stored position, then looks for the first button whose band contains y; a tap
	 * outside every band does nothing. x is used only while an ad is showing.
	 */
	public static void handlePointerClick(int x, int y) {
		pointerY = 0;
		pointerX = 0;
		if (adShowing) {
			UserIdStore.pointerClicked(x, y);
		} else if (menuActive) {
			int button = 0;
			while ((button < buttonCount)
					&& (y < buttonTops[button] || (y >= buttonBottoms[button]))) {
				button++;
			}
			if (button != buttonCount) {
				activateButton(button);
			}
		}
	}

	public static void sendEventAndWait(String event, int waitMillis) {
		if (event == null) {
			return;
		}
		// The sleep still runs while another report is being sent, so callers keep the same timing;
		// a wait of 0 returns at once.
		if (!reporting) {
			// A new EventReporter thread is started only when no report is in flight, so events
			// sent meanwhile are dropped.
			new EventReporter(event).start();
		}
		if (waitMillis != 0) {
			try {
				Thread.sleep(waitMillis);
			} catch (InterruptedException e) {
			}
		}
	}

	static boolean setLoopRunning(boolean v) {
		loopRunning = v;
		return v;
	}

	static boolean setExitRequested(boolean v) {
		exitRequested = v;
		return v;
	}

	static SplashCanvas getAdCanvas() {
		return adCanvas;
	}

	static SplashCanvas setAdCanvas(SplashCanvas c) {
		adCanvas = c;
		return c;
	}

	static AdMidlet getMidlet() {
		return midlet;
	}

	static long setLastClickTime(long v) {
		lastClickTime = v;
		return v;
	}

	static boolean isLoopRunning() {
		return loopRunning;
	}

	static boolean isAdShowing() {
		return adShowing;
	}

	static boolean isMenuActive() {
		return menuActive;
	}

	static int getTimeoutSeconds() {
		return timeoutSeconds;
	}

	static long getLastClickTime() {
		return lastClickTime;
	}

	static boolean isNoNetGraceful() {
		return noNetGraceful;
	}

	static boolean hasStarted() {
		return everStarted;
	}

	static boolean isPaused() {
		return paused;
	}

	static TextBundle getStrings() {
		return strings;
	}

	static void showErrorMessage(String title, String message) {
		showErrorAlert(title, message);
	}

	static boolean isRestartPending() {
		return restartPending;
	}

	static int getLastKeyCode() {
		return lastKeyCode;
	}

	static int getPointerX() {
		return pointerX;
	}

	static int getPointerY() {
		return pointerY;
	}

	static boolean isExitRequested() {
		return exitRequested;
	}

	static boolean isAdsBlocked() {
		return false;
	}

	static GameLoopThread setUpdateThread(GameLoopThread t) {
		updateThread = t;
		return t;
	}

	static Display setDisplay(Display d) {
		display = d;
		return d;
	}

	static Displayable setSavedDisplayable(Displayable d) {
		savedDisplayable = d;
		return d;
	}

	static Display getDisplay() {
		return display;
	}

	static String[] getButtonLabels() {
		return buttonLabels;
	}

	static void refreshAdScreen() {
		showAdScreen();
	}

	/**
	 * The argument is ignored; the flag is always cleared and false returned. markRunning below
	 * likewise always sets and returns true.
	 */
	static boolean clearRestartPending(boolean v) {
		restartPending = false;
		return false;
	}

	static boolean markRunning(boolean v) {
		running = true;
		return true;
	}

	static boolean setMenuActive(boolean v) {
		menuActive = v;
		return v;
	}

	static int getButtonCount() {
		return buttonCount;
	}

	static GameLoopThread getUpdateThread() {
		return updateThread;
	}

	static String getAppName() {
		return appName;
	}

	static String getVersion() {
		return version;
	}

	static String getAppId() {
		return appId;
	}

	static String getLanguageCode() {
		return languageCode;
	}

	/**
	 * Set around a report by other code, which makes sendEventAndWait skip starting a new
	 * reporter.
	 */
	static boolean setReporting(boolean v) {
		reporting = v;
		return v;
	}
}
