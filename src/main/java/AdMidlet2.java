/*
 * Runs a pre-game phase inside a MIDlet and then hands control to the game. While `running` is
 * true, `startApp` reads JAD properties and picks fonts. It builds a menu of one to three buttons
 * and starts a `GameLoop`, then asks `UserIdStore` to begin. Actions that come back through
 * `dispatchAction` decide whether to show, finish, fail or exit. `suspendForAd` switches to the
 * game phase, where `startApp`, `pauseApp` and `destroyApp` forward to `GameMidlet`, and
 * `restoreCanvas` switches back. All state lives in static fields that other classes reach through
 * the package-private accessors. Keys are queued by `keyPressed` and consumed by `handleKeys`,
 * while taps are matched against hit bands that `paint` computes.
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

public class AdMidlet2 extends GameMidlet implements AdListener, CommandListener {
   /**
    * Current wrapper screen; `suspendForAd` sets it to null, and `startApp` or `restoreCanvas`
    * build a new one.
    */
   private static GameScreen2 canvas;
   /**
    * The canvas last passed to `UserIdStore.init`; `showCanvas` compares against it so init runs
    * once per canvas object.
    */
   private static Canvas lowCanvas;
   /**
    * Screen that the game-phase branch of `startApp` puts back on the display; it is set through
    * `setSavedDisplayable`.
    */
   private static Displayable sysScreen;
   private static Display display;
   /**
    * True in the wrapper phase and false in the game phase; `startApp`, `pauseApp` and
    * `destroyApp` branch on it.
    */
   private static boolean running = true;
   /**
    * True while the button menu is shown; it is cleared in `startApp` when only one button exists,
    * or by `activateButton`.
    */
   private static boolean menuActive = true;
   private static boolean adShowing = false;
   /**
    * Set by `suspendForAd` and cleared when the wrapper phase comes back; while it is set,
    * `dispatchAction` drops every action.
    */
   private static boolean reloadPending = false;
   /**
    * Set once, just before `initGame`; together with `appPaused` it picks the START, PAUSE or END
    * event names.
    */
   private static boolean adStarted = false;
   /**
    * While true, `trackEventAndWait` starts no new `AdReporter` but still sleeps.
    */
   private static boolean reporting = false;
   private static boolean configLoaded = false;
   private static boolean layoutDone = false;
   /**
    * Set when `showCanvas` begins a request and cleared by `dispatchAction`; while set, `startApp`
    * returns before showing the canvas again.
    */
   private static boolean adRequested = false;
   private static boolean appPaused = false;
   private static boolean launched = false;
   /**
    * -99 means no action is queued; an action that arrives while the menu is shown waits here
    * until `activateButton` replays it.
    */
   private static int pendingAction = -99;
   /**
    * Stays -1 unless the premium button is added; `activateButton` compares against it to choose
    * the event name.
    */
   private static int premiumIndex = -1;
   private static int moreIndex = -1;
   private static AdMidlet2 app;
   private static GameLoop worker;
   private static boolean adFinished = false;
   private static boolean loopRunning = false;
   /**
    * Moment the waiting screen began; `drawWaiting` measures progress against it.
    */
   private static long adStartTime;
   private static String intervalMinutesProp;
   private static String intervalRepeatProp;
   private static String noNetGracefulProp;
   private static String premiumLink;
   private static String moreLink;
   private static String timeoutProp;
   private static String version;
   private static String appName;
   private static String appId;
   private static String locale = System.getProperty("microedition.locale");
   private static String language;
   private static String languageCode;
   /**
    * Defaults to 1 and is replaced by the parsed property; 0 turns off `scheduleIntervalTimer`.
    */
   private static int intervalMinutes = 1;
   private static int showCount = 0;
   /**
    * Is 15 when the property is absent and stays 0 if parsing fails; 0 means no progress bar and a
    * cycling text color.
    */
   private static int timeoutSeconds = 0;
   private static boolean noNetGraceful = false;
   private static boolean repeatEnabled = false;
   private static TextResources resources = new TextResources("/wrapText.dat");
   private static Font textFont;
   private static Font titleFont;
   private static int selectedButton;
   private static int colorIndex;
   /**
    * Sixteen values that climb to the middle entry and fall back, so stepping one index per paint
    * cycles up and down and wraps to a neighbouring value.
    */
   private static final int[] palette = new int[]{
         2105376, 4210752, 6316128, 8421504, 10526880, 12632256, 14737632, 15790320, 16777215, 15790320, 14737632,
         12632256, 10526880, 8421504, 6316128, 4210752
   };
   /**
    * Last nonzero key code from `keyPressed`, or 0; `handleKeys` reads it and resets it.
    */
   private static int pendingKey;
   private static int pointerX;
   private static int pointerY;
   /**
    * Ranges from 1 to 3 and matches the three-slot arrays; entry 0 is always the button with no
    * URL.
    */
   private static int buttonCount;
   private static String[] buttonLabels;
   private static String[] buttonUrls;
   /**
    * Filled in by the menu drawing in `paint`, so taps can only match bands after at least one
    * menu paint.
    */
   private static int[] buttonTop;
   private static int[] buttonBottom;
   private static Timer timer;

   /**
    * Clears `loopRunning` and shows the alert, with an empty form named as the screen to follow
    * it.
    */
   private static void showError(String title, String message) {
      loopRunning = false;
      Form dummy = new Form(title);
      Alert dialog = new Alert(title, message, null, AlertType.ERROR);
      // The alert stays until a command is chosen. Any command reaches commandAction, which ends
      // the app.
      dialog.setTimeout(Alert.FOREVER);
      dialog.setCommandListener(app);
      Display.getDisplay(app).setCurrent(dialog, dummy);
   }

   public void commandAction(Command cmd, Displayable screen) {
      app.notifyDestroyed();
   }

   /**
    * Before the game starts, the START name is used; while it is paused, PAUSE; otherwise END.
    * Each call waits 1000 ms after starting the reporter.
    */
   private static void logClickAdState() {
      if (!adStarted) {
         trackEventAndWait("CLICKAD_START", 1000);
      } else if (appPaused) {
         trackEventAndWait("CLICKAD_PAUSE", 1000);
      } else {
         trackEventAndWait("CLICKAD_END", 1000);
      }
   }

   /**
    * When the app is not paused, it exits first, and exitApp reports the click; otherwise only the
    * click is reported. The flags are set afterwards.
    */
   public void onAdDismissed() {
      if (!appPaused) {
         exitApp();
      } else {
         logClickAdState();
      }

      // Both flags are set even after `exitApp` has run, since `destroyApp` may not end the app
      // when `reloadPending` is set.
      adShowing = false;
      adFinished = true;
   }

   /**
    * Reports the click before `destroyApp(false)`, which ends the app in the wrapper phase,
    * restarts it while a reload is pending, or else forwards to `GameMidlet`.
    */
   public void exitApp() {
      logClickAdState();
      destroyApp(false);
   }

   public void hideAd() {
      adShowing = false;
      adFinished = true;
   }

   /**
    * Once this is set, `paint` and key and pointer input are routed to `UserIdStore`.
    */
   public void showAd() {
      adShowing = true;
   }

   public void onKeyAction(int action) {
      dispatchAction(action);
   }

   /**
    * Handles action codes 2, 3 and 4. Code 2 reports an event and calls `UserIdStore.show`. Code 4
    * marks the wait finished if the game is paused, becomes code 3 when `noNetGraceful` is set,
    * and otherwise shows an error. Code 3 exits a running launched game and otherwise marks the
    * wait finished. For example, with `noNetGraceful` true before launch, code 4 becomes 3,
    * `launched` is false, and `adFinished` becomes true.
    */
   public static void dispatchAction(int action) {
      if (menuActive) {
         pendingAction = action;
      } else if (reloadPending) {
         System.out.println("ignoring!");
      } else {
         // Clearing the request flag lets a later `startApp` show the canvas and start a new
         // request.
         adRequested = false;
         pendingAction = -99;
         if (action == 2) {
            if (!adStarted) {
               trackEventAndWait("SHOWAD_START", 0);
            } else if (appPaused) {
               trackEventAndWait("SHOWAD_PAUSE", 0);
            } else {
               trackEventAndWait("SHOWAD_END", 0);
            }

            UserIdStore.show();
         } else if (action == 4) {
            if (adStarted && appPaused) {
               adFinished = true;
            } else if (noNetGraceful) {
               // Reassigning `action` lets the code-3 branch below handle this case.
               action = 3;
            } else {
               loopRunning = false;
               showError(resources.getText("e1"), resources.getText("e2"));
            }
         }

         if (action == 3) {
            // Only a game that is launched and running exits here; before launch or while paused,
            // the wait is marked finished instead.
            if (launched && !appPaused) {
               app.notifyDestroyed();
               return;
            }

            adFinished = true;
         }
      }
   }

   public static final AdMidlet2 getInstance() {
      return app;
   }

   /**
    * Two phases share this MIDlet: while running is true it shows the wrapper menu and waiting
    * screen; suspendForAd clears it, and later calls start or resume the game instead. A call once
    * the game is launched and not paused ends the app.
    */
   public void startApp() {
      if (running) {
         if (app == null) {
            app = this;
         }

         // Configuration is read only once, even though `startApp` runs again after each pause or
         // reload.
         if (!configLoaded) {
            // Takes the first two characters of `microedition.locale`, so "de-DE" gives "de"; a
            // null or shorter value gives "en".
            if (locale != null && locale.length() >= 2) {
               languageCode = locale.substring(0, 2);
            } else {
               languageCode = "en";
            }

            intervalMinutesProp = app.getAppProperty(BundleManager.rewriteJadParam2("AdWrap-IntervalMinutes"));
            timeoutProp = app.getAppProperty(BundleManager.rewriteJadParam2("AdWrap-Timeout"));
            intervalRepeatProp = app.getAppProperty(BundleManager.rewriteJadParam2("AdWrap-IntervalRepeat"));
            noNetGracefulProp = app.getAppProperty(BundleManager.rewriteJadParam2("AdWrap-NoNetGraceful"));
            premiumLink = app.getAppProperty(BundleManager.rewriteJadParam2("AdWrap-PremiumLink"));
            moreLink = app.getAppProperty(BundleManager.rewriteJadParam2("AdWrap-MoreLink"));
            appId = app.getAppProperty(BundleManager.rewriteJadParam2("AdWrap-AppID"));
            appName = app.getAppProperty(BundleManager.rewriteJadParam2("AdWrap-AppName"));
            // The value "none" counts as absent. The fallback order is `AdWrap-AppName`, then
            // `MIDlet-Name`, then the first field of `MIDlet-1`, and finally an empty string.
            if (appName == null || appName.equals("none")) {
               appName = app.getAppProperty(BundleManager.rewriteJadParam2("MIDlet-Name"));
            }

            if (appName == null) {
               appName = app.getAppProperty(BundleManager.rewriteJadParam2("MIDlet-1"));
               if (appName != null) {
                  // MIDlet-1 has the form "name, icon, class", so the name is the part before the
                  // first comma.
                  appName = appName.substring(0, appName.indexOf(','));
               }
            }

            if (appName == null) {
               appName = "";
            }

            version = app.getAppProperty(BundleManager.rewriteJadParam2("MIDlet-Version"));
            // `language` is whatever domain the resources settle on after `setDomain`, with "en"
            // when that is null.
            resources.setDomain(languageCode);
            language = resources.getDomain();
            if (language == null) {
               language = "en";
            }

            if (noNetGracefulProp != null) {
               noNetGraceful = noNetGracefulProp.equals("true");
            }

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
               repeatEnabled = intervalRepeatProp.equals("true");
            }

            // A value that cannot be parsed is ignored, so `intervalMinutes` keeps its default of
            // 1.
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

            configLoaded = true;
         }

         // The canvas, fonts, buttons and worker are set up only on the first wrapper-phase start.
         if (!layoutDone) {
            canvas = new GameScreen2(this);
            int width = canvas.getWidth();
            int height = canvas.getHeight();
            // A screen of 120 pixels or less in either dimension gets the small text font and the
            // medium title font.
            if (height > 120 && width > 120) {
               if (height > 230 && width > 230) {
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

            canvas.getKeyCode(Canvas.UP);
            canvas.getKeyCode(Canvas.DOWN);
            canvas.getKeyCode(Canvas.LEFT);
            canvas.getKeyCode(Canvas.RIGHT);
            canvas.getKeyCode(Canvas.FIRE);
            // Buttons are appended in a fixed order. With both links, `buttonCount` is 3,
            // `premiumIndex` is 1 and `moreIndex` is 2; with only `moreLink`, `moreIndex` is 1.
            buttonLabels = new String[3];
            buttonUrls = new String[3];
            buttonTop = new int[3];
            buttonBottom = new int[3];
            buttonCount = 1;
            buttonLabels[0] = resources.getText("a");
            buttonUrls[0] = null;
            if (premiumLink != null) {
               buttonLabels[buttonCount] = resources.getText("p");
               buttonUrls[buttonCount] = premiumLink;
               premiumIndex = buttonCount++;
            }

            if (moreLink != null) {
               buttonLabels[buttonCount] = resources.getText("m");
               buttonUrls[buttonCount] = moreLink;
               moreIndex = buttonCount++;
            }

            // With only the no-URL button, the menu is skipped and `paint` goes straight to the
            // waiting screen.
            if (buttonCount == 1) {
               menuActive = false;
            }

            worker = new GameLoop();
            worker.start();
            layoutDone = true;
         }

         // These cover a worker or canvas that was cleared after the first setup.
         if (worker == null) {
            worker = new GameLoop();
            worker.start();
         }

         if (canvas == null) {
            canvas = new GameScreen2(this);
         }

         // Returning here keeps a resume from restarting a request that is still showing or
         // pending.
         if (adShowing || adRequested) {
            return;
         }

         showCanvas();
      } else if (!launched || appPaused) {
         if (sysScreen != null && display != null) {
            display.setCurrent(sysScreen);
         }

         appPaused = false;
         launched = true;
         super.startApp();
      } else {
         // A start while the game is launched and not paused ends the app.
         app.notifyDestroyed();
      }
   }

   /**
    * Pauses in the wrapper phase are ignored. In the game phase they are forwarded, and
    * `appPaused` switches event names and the branches in `dispatchAction` and `startApp`.
    */
   public void pauseApp() {
      if (!running) {
         super.pauseApp();
         appPaused = true;
      }
   }

   /**
    * `UserIdStore.init` runs only when the canvas object differs from the last one initialised.
    * Each call then clears any queued action and marks a request in progress before `begin`.
    */
   private static void showCanvas() {
      if (lowCanvas != canvas) {
         lowCanvas = canvas;
         UserIdStore.init(app, canvas, appId, version, canvas.hasPointerEvents(), language, app);
      }

      pendingAction = -99;
      adRequested = true;
      UserIdStore.begin();
   }

   /**
    * Works only while a reload is pending. It returns to the wrapper phase, ensures a worker and
    * canvas exist, shows the canvas full screen and begins a new request.
    */
   public static void restoreCanvas() {
      if (reloadPending) {
         running = true;
         reloadPending = false;
         if (worker == null) {
            worker = new GameLoop();
            worker.start();
         }

         if (canvas == null) {
            canvas = new GameScreen2(app);
         } else {
            canvas.showNotify();
         }

         canvas.setFullScreenMode(true);
         Display.getDisplay(app).setCurrent(canvas);
         showCanvas();
      }
   }

   public static void exit() {
      app.notifyDestroyed();
   }

   /**
    * In the wrapper phase this ends the app. With a reload pending, it pauses the game and
    * re-enters `startApp` in the wrapper phase. Otherwise it forwards to `GameMidlet`.
    */
   public void destroyApp(boolean unconditional) {
      if (running) {
         app.notifyDestroyed();
      } else {
         if (reloadPending) {
            running = true;
            reloadPending = false;
            try {
               // A failure while pausing the game is ignored, so the restart below still runs.
               super.pauseApp();
            } catch (Exception e) {
            }

            this.startApp();
         } else {
            super.destroyApp(unconditional);
         }
      }
   }

   public static boolean isRunning() {
      return running;
   }

   /**
    * The first call schedules whenever `intervalMinutes` is nonzero; later calls schedule only
    * when `repeatEnabled` is set. A value of 3 gives a `StartupTask2` after 180000 ms, and any
    * earlier timer is cancelled, so at most one is pending.
    */
   public static void scheduleIntervalTimer() {
      if (intervalMinutes != 0 && (showCount == 0 || repeatEnabled)) {
         ++showCount;
         if (timer != null) {
            timer.cancel();
         }

         timer = new Timer();
         timer.schedule(new StartupTask2((byte)0), intervalMinutes * 60000);
      }
   }

   /**
    * `running` must be cleared before `startApp` so that it takes the game branch. `initGame` runs
    * only on the first switch; later switches just restart.
    */
   public static void suspendForAd() {
      running = false;
      reloadPending = true;
      canvas = null;
      adFinished = false;
      scheduleIntervalTimer();
      System.gc();
      if (!adStarted) {
         adStarted = true;
         app.initGame();
      }

      app.startApp();
   }

   public void drawCentered(Graphics graphics, String text) {
      // The anchor is TOP | LEFT, so centring is done by hand from the string and font sizes.
      graphics.drawString(
            text, (this.canvas.getWidth() - graphics.getFont().stringWidth(text)) / 2,
            (this.canvas.getHeight() - graphics.getFont().getHeight()) / 2, Graphics.TOP | Graphics.LEFT
      );
   }

   /**
    * Centres the waiting text. Its bar height is 1% of the screen height, at least 1 pixel.
    */
   public void drawWaiting(Graphics graphics) {
      String text = resources.getText("w");
      graphics.setFont(textFont);
      int width = graphics.getFont().stringWidth(text);
      int height = graphics.getFont().getHeight();
      int left = (this.canvas.getWidth() - width) / 2;
      int top = (this.canvas.getHeight() - height) / 2;
      int barHeight = this.canvas.getHeight() / 100;
      if (barHeight <= 0) {
         barHeight = 1;
      }

      // Without a timeout, the text takes the current cycling palette color; with one, it stays
      // fixed and a bar is drawn.
      if (timeoutSeconds == 0) {
         graphics.setColor(palette[colorIndex]);
      } else {
         graphics.setColor(255, 255, 255);
      }

      graphics.drawString(text, left, top, Graphics.TOP | Graphics.LEFT);
      if (timeoutSeconds != 0) {
         // Example: width 240 gives margin 36, bar width 168 and fill width 165. With a 15-second
         // timeout and 5000 ms elapsed, 165 * 5000 / 15000 gives 55.
         int progressTop = top + 2 * height;
         int margin = this.canvas.getWidth() * 15 / 100;
         int barWidth = this.canvas.getWidth() - 2 * margin;
         int innerWidth = barWidth - 3;
         // elapsed share of the timeout, clamped to the bar width
         long fill = (long)innerWidth * (System.currentTimeMillis() - adStartTime) / (long)(timeoutSeconds * 1000);
         if (fill > innerWidth) {
            fill = innerWidth;
         }

         graphics.drawRect(margin, progressTop, barWidth, barHeight + 4);
         graphics.fillRect(margin + 2, progressTop + 2, (int)fill, barHeight + 1);
      }
   }

   /**
    * While an ad is showing, `UserIdStore` draws everything. Otherwise each paint fills the
    * background and advances the palette index by one, wrapping at 16. It then draws either the
    * waiting screen or the menu.
    */
   public void paint(Graphics graphics) {
      if (adShowing) {
         UserIdStore.paint(graphics);
      } else if (this.canvas != null && graphics != null) {
         graphics.setClip(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
         graphics.setColor(6719709);
         graphics.fillRect(0, 0, this.canvas.getWidth(), this.canvas.getHeight());
         ++colorIndex;
         if (colorIndex >= palette.length) {
            colorIndex = 0;
         }

         if (!menuActive) {
            this.drawWaiting(graphics);
         } else {
            graphics.setFont(textFont);
            int lineHeight = graphics.getFont().getHeight();
            graphics.setFont(titleFont);
            int titleHeight = graphics.getFont().getHeight();
            String title = appName;
            // Spare height is split into three gaps. Example: height 320, title line 20, three
            // buttons gives (320 - 20 - 5 * 20) / 3 = 66.
            int gap = (this.canvas.getHeight() - titleHeight - (2 * buttonCount - 1) * titleHeight) / 3;
            // A shadow copy is drawn one pixel down and right before the main text; the button
            // labels below do the same.
            graphics.setColor(6316128);
            graphics
                  .drawString(
                        title, (this.canvas.getWidth() - graphics.getFont().stringWidth(title)) / 2 + 1, gap + 1, 0
                  );
            graphics.setColor(16777215);
            graphics.drawString(title, (this.canvas.getWidth() - graphics.getFont().stringWidth(title)) / 2, gap, 0);
            graphics.setFont(textFont);
            // The first label sits one gap below the title, which itself sits one gap below the
            // top.
            int startY = gap + (gap + titleHeight);

            for (int i = 0; i < buttonCount; ++i) {
               int hx = (this.canvas.getWidth() - graphics.getFont().stringWidth(buttonLabels[i])) / 2;
               int hy = startY + (i << 1) * lineHeight;
               graphics.setColor(6316128);
               graphics.drawString(buttonLabels[i], hx + 1, hy + 1, 0);
               if (i == selectedButton) {
                  // The selected label takes the current palette color, so its color changes every
                  // paint.
                  graphics.setColor(palette[colorIndex]);
               } else {
                  graphics.setColor(16777215);
               }

               graphics.drawString(buttonLabels[i], hx, hy, 0);
               // Hit bands run from half a line above each label to half a line below it. Labels
               // are 2 * lineHeight apart, so bands touch without overlapping. With lineHeight 20
               // and hy 100 the band is 90 to 130, and the next starts at 130.
               buttonTop[i] = hy - lineHeight / 2;
               buttonBottom[i] = hy + lineHeight + lineHeight / 2;
            }
         }
      }
   }

   /**
    * A button with a URL reports its event and opens the URL with `platformRequest`. The app exits
    * when that call returns true or before launch, and an exception leaves the app running. The
    * no-URL button records the start time, leaves the menu and replays any queued action.
    */
   public static void activateButton(int index) {
      if (buttonUrls[index] != null) {
         if (index == premiumIndex) {
            trackEventAndWait("PREMIUM", 1000);
         } else if (index == moreIndex) {
            trackEventAndWait("GETMORE", 1000);
         }

         try {
            if (app.platformRequest(buttonUrls[index]) || !launched) {
               app.notifyDestroyed();
            }
         } catch (Exception e) {
         }
      } else {
         adStartTime = System.currentTimeMillis();
         menuActive = false;
         if (pendingAction != -99) {
            dispatchAction(pendingAction);
         }
      }
   }

   /**
    * Reads and clears the queued key even when the menu is inactive. Up or 2 and down or 8 move
    * the selection, clamped to 0 and `buttonCount` - 1; fire or 5 activates the selection.
    */
   public static void handleKeys() {
      int key = pendingKey;
      pendingKey = 0;
      if (menuActive) {
         if (canvas.getGameAction(key) == Canvas.UP || key == Canvas.KEY_NUM2) {
            if (selectedButton > 0) {
               --selectedButton;
            }
         }

         if (canvas.getGameAction(key) == Canvas.DOWN || key == Canvas.KEY_NUM8) {
            if (selectedButton < buttonCount - 1) {
               ++selectedButton;
            }
         }

         if (canvas.getGameAction(key) == Canvas.FIRE || key == Canvas.KEY_NUM5) {
            activateButton(selectedButton);
         }
      }
   }

   /**
    * During an ad, up, down and fire (or 2, 8 and 5) become `UserIdStore.press` codes 0, 1 and 2.
    * Otherwise the key is queued for `handleKeys`, and key code 0 is ignored.
    */
   public void keyPressed(int keyCode) {
       if (adShowing) {
         if (canvas.getGameAction(keyCode) == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
            UserIdStore.press(0);
         }

         if (canvas.getGameAction(keyCode) == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
            UserIdStore.press(1);
         }

         if (canvas.getGameAction(keyCode) == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
            UserIdStore.press(2);
         }

      } else {
          if (keyCode != 0) {
              pendingKey = keyCode;
          }
      }
   }

    /**
     * Presses and releases reach `UserIdStore` only while an ad is showing; the menu uses
     * `handlePointerTap` instead.
     */
    public void pointerPressed(int x, int y) {
       if (adShowing) {
          UserIdStore.pointerPressed(x, y);
       }

    }

    public void pointerReleased(int x, int y) {
       if (adShowing) {
          UserIdStore.pointerReleased(x, y);
       }

    }

    public void setPointerPosition(int x, int y) {
       pointerX = x;
       pointerY = y;
    }

   /**
    * Clears the stored pointer position first. In the menu, only y matters: the search stops at
    * the first band with top <= y < bottom. If no band matches, index ends at `buttonCount` and
    * nothing happens; for example, y 130 skips a 90 to 130 band.
    */
   public static void handlePointerTap(int x, int y) {
      pointerX = 0;
      pointerY = 0;
      if (adShowing) {
         UserIdStore.pointerClicked(x, y);
      } else if (menuActive) {
         int index;
         for (index = 0; index < buttonCount && (y < buttonTop[index] || y >= buttonBottom[index]); ++index) {
         }

         if (index != buttonCount) {
            activateButton(index);
         }
      }
   }

   /**
    * A null name does nothing. Otherwise an `AdReporter` starts unless `reporting` is set, and the
    * calling thread sleeps for `delayMs` either way; an interrupt just ends the sleep early.
    */
   public static void trackEventAndWait(String eventName, int delayMs) {
      if (eventName != null) {
         if (!reporting) {
            AdReporter reporter = new AdReporter(eventName);
            reporter.start();
         }

         if (delayMs != 0) {
            try {
               Thread.sleep(delayMs);
            } catch (InterruptedException e) {
            }
         }

      }
   }

   /**
    * The package-private setters below return the value they store, so callers can use them inside
    * expressions.
    */
   static boolean setLoopRunning(boolean v) {
      loopRunning = v;
      return v;
   }

   static boolean setAdFinished(boolean v) {
      adFinished = v;
      return v;
   }

   static GameScreen2 getCanvas() {
      return canvas;
   }

   static GameScreen2 setCanvas(GameScreen2 c) {
      canvas = c;
      return c;
   }

   static AdMidlet2 getApp() {
      return app;
   }

   static long setAdStartTime(long v) {
      adStartTime = v;
      return v;
   }

   static boolean isLoopRunning() {
      return loopRunning;
   }

   static boolean isActive() {
      return running;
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

   static long getAdStartTime() {
      return adStartTime;
   }

   static boolean isNoNetGraceful() {
      return noNetGraceful;
   }

   static boolean isLaunched() {
      return launched;
   }

   static boolean isAppPaused() {
      return appPaused;
   }

   static TextResources getResources() {
      return resources;
   }

   static void showErrorDialog(String title, String message) {
      showError(title, message);
   }

   static boolean isReloadPending() {
      return reloadPending;
   }

   static int getPendingKey() {
      return pendingKey;
   }

   static int getPointerX() {
      return pointerX;
   }

   static int getPointerY() {
      return pointerY;
   }

   static boolean isAdDone() {
      return adFinished;
   }

   static boolean isAdBlocked() {
      return false;
   }

   static GameLoop setWorker(GameLoop loop) {
      worker = loop;
      return loop;
   }

   static Display setDisplay(Display d) {
      display = d;
      return d;
   }

   static Displayable setSavedDisplayable(Displayable screen) {
      sysScreen = screen;
      return screen;
   }

   static Display getDisplay() {
      return display;
   }

   static String[] getButtonLabels() {
      return buttonLabels;
   }

   static void refreshCanvas() {
      showCanvas();
   }

   /**
    * The argument is not used: the flag is cleared and false is returned.
    */
   static boolean clearReloadFlag(boolean v) {
      reloadPending = false;
      return false;
   }

   /**
    * The argument is not used: `running` becomes true and true is returned.
    */
   static boolean setRunning(boolean v) {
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

   static GameLoop getWorker() {
      return worker;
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

   static boolean setReporting(boolean v) {
      reporting = v;
      return v;
   }
}
