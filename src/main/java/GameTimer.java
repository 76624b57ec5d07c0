/*
 * Runs the game loop: run repeatedly repaints and then waits out the rest of a frameDelay budget,
 * so each paint advances the current screen by one step. The first paint reads the view size and
 * layout from the settings bytes, loads the background sprites, creates the starting screen and
 * fixes the play-area origin. After that, each paint takes the next screen id from
 * menuScreen.update or board.consumeStep and hands it to changeScreen, where 0 keeps the current
 * screen. Key and pointer events are shifted by the origin into play-area coordinates and passed
 * to whichever screen exists. start must be called to begin the loop; stop ends it by clearing
 * loopThread.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that drives the game loop on its own thread. After changeScreen it holds either board
 * (screen 5) or menuScreen, never both.
 */
public final class GameTimer extends Canvas implements Runnable {
    /**
     * One-shot flag: the first paint does the view, layout and sprite setup and creates the
     * starting screen.
     */
    private boolean firstPaint;
    private BubbleBoard board;
    private GameScreen3 menuScreen;
    /**
     * True when the last pointer position lies strictly inside the main hit box; recomputed by
     * updateHitBoxes.
     */
    public boolean pointerInside;
    /**
     * Main hit box in play-area coordinates, set through setHitBox each time GameUtil.drawText
     * draws its text.
     */
    public int hitLeft;
    public int hitTop;
    public int hitWidth;
    public int hitHeight;
    /**
     * Same as pointerInside, but for the alternate box that GameUtil.drawTextRight sets.
     */
    public boolean pointerInAlt;
    public int altLeft;
    public int altTop;
    public int altWidth;
    public int altHeight;
    /**
     * True from pointerPressed until pointerReleased; GameUtil.drawText and drawTextRight use it
     * to switch to the pressed font.
     */
    public boolean pointerDown;
    /**
     * Set on every release; nothing in this class clears it.
     */
    public boolean pointerReleasedFlag;
    /**
     * Id of the current screen: 5 means the board, any other non-zero value a GameScreen3.
     */
    private int screenId;
    /**
     * Number of upcoming frames that also redraw the full background. It starts at 1, rises by 2
     * on each screen change and by 3 on a size change, and pauseGame sets it to 3.
     */
    public int frameCounter;
    /**
     * One-shot flag for the initial black fill.
     */
    private boolean firstFrame;
    /**
     * Pointer position relative to originX/originY, which is the coordinate space the screens draw
     * in.
     */
    public int pointerX;
    public int pointerY;
    /**
     * Visible area size, taken from settings bytes 36 to 39 or from the canvas.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * Start time of the current frame; run uses it to work out how long to wait.
     */
    private long lastTickTime;
    /**
     * Start time of the previous frame, kept to spot long gaps between frames.
     */
    private long lastRepaintTime;
	/**
	 * Target frame length in milliseconds. It is static, starts at 25 and is reset to 25 on every
	 * screen change.
	 */
	private static int frameDelay;
	/**
	 * Translation applied in paint so that screens draw at (0, 0) of the 176x208 play area.
	 */
	public int originX;
	public int originY;
	/**
	 * The loop keeps running only while this equals the looping thread, so replacing it or setting
	 * it to null ends the loop.
	 */
	private volatile Thread loopThread;
    /**
     * The four quarters of the background, drawn by drawBackground.
     */
    public SpriteSheet backSprite;
    public SpriteSheet sideSprite;
    public SpriteSheet floorSprite;
    public SpriteSheet cornerSprite;
    /**
     * Settings bytes, loaded on first readByte.
     */
    public static byte[] settings;
    /**
     * Read from the settings resource during class initialisation. readByte loads that resource on
     * first use. These values are signed; the layout sizes are masked to 0..255.
     */
    public static final int KEY_LEFT = readByte(0x14);
    public static final int KEY_RIGHT = readByte(0x15);
    public static final int KEY_FIRE = readByte(0x1D);
    /**
     * Set when the first separate background sheet has at least one frame.
     */
    public static boolean hasSpriteSheet;
    /**
     * Set on first paint when either layout size byte is non-zero.
     */
    public static boolean useLargeLayout;
    /**
     * Shift applied when drawing the background. It is 32 and 56 from the static block, or the
     * layout sizes when the large layout is used.
     */
    public static int offsetX;
    public static int offsetY;
    public static final int LAYOUT_WIDTH = readByte(0x22) & 0xFF;
    public static final int LAYOUT_HEIGHT = readByte(0x23) & 0xFF;
    /**
     * GameUtil.saveProgress caps savedProgress at this value plus one.
     */
    public static final int LAYOUT_DEPTH = readByte(0x1E);

    /**
     * Only records the starting screen id; the screen object is created on the first paint, after
     * the sprites are loaded.
     */
    public GameTimer(final int screenId) {
        this.loopThread = null;
        this.menuScreen = null;
        this.board = null;
        this.lastTickTime = 0L;
        this.lastRepaintTime = 0L;
        this.firstPaint = true;
        this.viewHeight = 0;
        this.viewWidth = 0;
        this.frameCounter = 1;
        this.firstFrame = true;
        this.originX = 0;
        this.originY = 0;
        this.pointerX = 0;
        this.pointerY = 0;
        this.pointerInside = false;
        this.hitLeft = 0;
        this.hitTop = 0;
        this.hitWidth = 0;
        this.hitHeight = 0;
        this.pointerInAlt = false;
        this.altLeft = 0;
        this.altTop = 0;
        this.altWidth = 0;
        this.altHeight = 0;
        this.pointerDown = false;
        this.pointerReleasedFlag = false;
        this.screenId = screenId;
        this.setFullScreenMode(true);
    }

    /**
     * The tests are strict, so the edges count as outside. For example, a box at (10, 20) that is
     * 30 wide covers x values 11 to 39 only. Both flags can be true at once; pointerReleased
     * checks the main box first.
     */
    protected void updateHitBoxes() {
        this.pointerInside = (this.pointerX > this.hitLeft && this.pointerY > this.hitTop && this.pointerX < this.hitLeft + this.hitWidth && this.pointerY < this.hitTop + this.hitHeight);
        this.pointerInAlt = (this.pointerX > this.altLeft && this.pointerY > this.altTop && this.pointerX < this.altLeft + this.altWidth && this.pointerY < this.altTop + this.altHeight);
    }

    /**
     * b chooses press or release, n is the raw key code and n2 the game action; each screen that
     * exists receives the event.
     */
    private void dispatchKey(final boolean b, final int n, final int n2) {
        if (this.board != null) {
            if (b) {
                this.board.keyPressed(n, n2);
            }
            else {
                this.board.keyReleased(n, n2);
            }
        }
        if (this.menuScreen != null) {
            if (b) {
                this.menuScreen.keyDown(n, n2);
            }
            else {
                this.menuScreen.keyUp(n, n2);
            }
        }
    }

    public static int getFrameDelay() {
        return GameTimer.frameDelay;
    }

    /**
     * Reads a big-endian unsigned 16-bit value from two settings bytes. For example, bytes 0x01
     * and 0x40 give 320. Positions past the end read as 0.
     */
    public static int readShort(final int n) {
        return ((readByte(n) & 0xFF) << 8) + (readByte(n + 1) & 0xFF);
    }

    /**
     * Indexes beyond the loaded bytes return 0, and values are signed bytes.
     */
    public static int readByte(final int n) {
        if (GameTimer.settings == null) {
            GameTimer.settings = GameUtil.readSettings();
        }
        return (n < GameTimer.settings.length) ? GameTimer.settings[n] : 0;
    }

    /**
     * getGameAction can throw for codes it does not know, in which case the action falls back to
     * 0.
     */
    private void dispatchKeyAction(final boolean b, final int n) {
        int gameAction = 0;
        try {
            gameAction = this.getGameAction(n);
        }
        catch (Exception ex) {}
        this.dispatchKey(b, n, gameAction);
    }

    /**
     * The frame count of the first separate sheet decides whether the other three separate sheets
     * are loaded at all.
     */
    private void loadSprites() {
        this.backSprite = new SpriteSheet(0, "/k78.hex");
        if (this.backSprite.getFrameCount() > 0) {
            GameTimer.hasSpriteSheet = true;
            this.sideSprite = new SpriteSheet(0, "/k79.hex");
            this.floorSprite = new SpriteSheet(0, "/k80.hex");
            this.cornerSprite = new SpriteSheet(0, "/k81.hex");
        }
    }

    /**
     * Nothing is drawn when the first background image is missing. The small layout without
     * separate sheets draws frames 0 and 1 of each mirrored copy at the fixed split point (88,
     * 104). Otherwise each sheet's frame 0 is placed so that the quarters meet at the width and
     * height of backSprite, shifted back by offsetX/offsetY.
     */
    public void drawBackground(final Graphics graphics) {
        if (this.backSprite.getImage(0) != null) {
            if (!GameTimer.useLargeLayout && !GameTimer.hasSpriteSheet) {
                this.backSprite.drawFrame(graphics, 0, 0 - GameTimer.offsetX, 0 - GameTimer.offsetY);
                this.backSprite.drawFrame(graphics, 1, 0 - GameTimer.offsetX, 0 - GameTimer.offsetY);
                this.sideSprite.drawFrame(graphics, 0, 88, 0 - GameTimer.offsetY);
                this.sideSprite.drawFrame(graphics, 1, 88, 0 - GameTimer.offsetY);
                this.floorSprite.drawFrame(graphics, 0, 0 - GameTimer.offsetX, 104);
                this.floorSprite.drawFrame(graphics, 1, 0 - GameTimer.offsetX, 104);
                this.cornerSprite.drawFrame(graphics, 0, 88, 104);
                this.cornerSprite.drawFrame(graphics, 1, 88, 104);
            }
            else {
                this.backSprite.drawFrame(graphics, 0, 0 - GameTimer.offsetX, 0 - GameTimer.offsetY);
                this.sideSprite.drawFrame(graphics, 0, this.backSprite.getWidth() - GameTimer.offsetX, 0 - GameTimer.offsetY);
                this.floorSprite.drawFrame(graphics, 0, 0 - GameTimer.offsetX, this.backSprite.height() - GameTimer.offsetY);
                this.cornerSprite.drawFrame(graphics, 0, this.backSprite.getWidth() - GameTimer.offsetX, this.backSprite.height() - GameTimer.offsetY);
            }
        }
    }

    public static void setFrameDelay(final int frameDelay1) {
        GameTimer.frameDelay = frameDelay1;
    }

    protected void setHitBox(final int hitLeft, final int hitTop, final int hitWidth, final int hitHeight) {
        this.hitLeft = hitLeft;
        this.hitTop = hitTop;
        this.hitWidth = hitWidth;
        this.hitHeight = hitHeight;
    }

    protected void setAltHitBox(final int altLeft, final int altTop, final int altWidth, final int altHeight) {
        this.altLeft = altLeft;
        this.altTop = altTop;
        this.altWidth = altWidth;
        this.altHeight = altHeight;
    }

    /**
     * A screenId of 0 keeps the current screen. Any other id clears the sprite cache and drops
     * both screens before creating the new one, so at most one of them exists.
     */
    protected void changeScreen(final int screenId) {
        if (screenId != 0) {
            GameUtil.clearCache();
            this.board = null;
            this.menuScreen = null;
            System.gc();
            setFrameDelay(25);
            this.screenId = screenId;
            if (this.screenId == 5) {
                this.board = new BubbleBoard();
            }
            else {
                this.menuScreen = new GameScreen3(this.screenId);
            }
            // Because this runs inside paint, it moves the frame start forward, so the loop waits
            // a full frameDelay after a screen change.
            this.lastTickTime = System.currentTimeMillis();
            // Redraws the background for two more frames so that the new screen starts on a clean
            // background.
            this.frameCounter += 2;
        }
    }

    /**
     * Pauses the game whenever the canvas is hidden.
     */
    protected void hideNotify() {
        GameUtil.pauseGame();
    }

    protected void keyPressed(final int n) {
        this.dispatchKeyAction(true, n);
    }

    protected void keyReleased(final int n) {
        this.dispatchKeyAction(false, n);
    }

    protected void paint(final Graphics graphics) {
        if (this.firstFrame) {
            this.firstFrame = false;
            graphics.setColor(0);
            // Clears a 1024x1024 area to black once, before anything else is drawn.
            graphics.fillRect(0, 0, 1024, 1024);
        }
        if (this.firstPaint) {
            this.firstPaint = false;
            // The stored size (bytes 36 to 39) is used when its width is not 0; otherwise the view
            // falls back to the canvas size.
            this.viewWidth = readShort(0x24);
            this.viewHeight = readShort(0x26);
            if (this.viewWidth == 0) {
                this.viewWidth = this.getWidth();
                this.viewHeight = this.getHeight();
            }
            // With the large layout, the background shift and, further down, the origin both come
            // from the layout sizes.
            if (GameTimer.LAYOUT_WIDTH > 0 || GameTimer.LAYOUT_HEIGHT > 0) {
                GameTimer.useLargeLayout = true;
                GameTimer.offsetX = GameTimer.LAYOUT_WIDTH;
                GameTimer.offsetY = GameTimer.LAYOUT_HEIGHT;
                this.loadSprites();
            }
            else {
                this.loadSprites();
                if (!GameTimer.hasSpriteSheet) {
                    // Without the separate sheets, the four parts come from one resource, mirrored
                    // sideways (32), upside down (1024) or both (1056).
                    this.backSprite = new SpriteSheet(0, "/k81.hex");
                    this.sideSprite = new SpriteSheet(32, "/k81.hex");
                    this.floorSprite = new SpriteSheet(1024, "/k81.hex");
                    this.cornerSprite = new SpriteSheet(1056, "/k81.hex");
                }
            }
            // Creates the starting screen only now, once the sprites are loaded.
            this.changeScreen(this.screenId);
            if (GameTimer.useLargeLayout) {
                this.originX = GameTimer.LAYOUT_WIDTH;
                this.originY = GameTimer.LAYOUT_HEIGHT;
            }
            else {
                // Centers the 176x208 play area on the display
                this.originX = (this.viewWidth - 176 >> 1);
                // The shift rounds down. For example, a 240x320 view gives an origin of (32, 56),
                // and a view narrower than 176 gives a negative originX.
                this.originY = (this.viewHeight - 208 >> 1);
            }
        }
        // Everything up to the matching translate below draws in play-area coordinates; that
        // translate also runs when drawing throws, because the exception is caught.
        graphics.translate(this.originX, this.originY);
        try {
            int next = 0;
            if (this.menuScreen != null) {
                // The tick count is raised before update, so update sees the count for the current
                // frame.
                this.menuScreen.ticks++;
            }
            if (this.menuScreen != null) {
                next = this.menuScreen.update();
            }
            if (this.board != null) {
                next = this.board.consumeStep();
            }
            // May replace the screen objects, so the drawing below already uses the new screen.
            this.changeScreen(next);
            if (this.frameCounter > 0) {
                --this.frameCounter;
                // The clip covers the whole view, expressed in play-area coordinates, so the
                // background can also fill the borders around the play area.
                graphics.setClip(0 - this.originX, 0 - this.originY, this.viewWidth, this.viewHeight);
                this.drawBackground(graphics);
            }
            // Screen drawing is clipped to the 176x208 play area.
            graphics.setClip(0, 0, 176, 208);
            if (this.menuScreen != null) {
                this.menuScreen.draw(graphics);
            }
            if (this.board != null) {
                this.board.paint(graphics);
            }
        }
        catch (Exception ex) {}
        // Undoes the origin translation so the next paint starts from untranslated coordinates.
        graphics.translate(0 - this.originX, 0 - this.originY);
    }

    protected void pointerDragged(final int n, final int n2) {
        this.pointerMoved(n, n2);
    }

    protected void pointerMoved(final int n, final int n2) {
        // Converts the pointer position to play-area coordinates.
        this.pointerX = n - this.originX;
        this.pointerY = n2 - this.originY;
        this.updateHitBoxes();
    }

    protected void pointerPressed(final int n, final int n2) {
        this.pointerX = n - this.originX;
        this.pointerY = n2 - this.originY;
        this.updateHitBoxes();
        if (this.board != null) {
            // The board is told whether the press landed on either text hit box; pointerDown is
            // set only after that call.
            this.board.pointerPressed(this.pointerX, this.pointerY, this.pointerInside || this.pointerInAlt);
        }
        this.pointerDown = true;
    }

    protected void pointerReleased(final int n, final int n2) {
        this.pointerX = n - this.originX;
        this.pointerY = n2 - this.originY;
        // When the board does not take the release, a tap on the main box becomes a KEY_LEFT press
        // and release, and a tap on the alternate box becomes KEY_RIGHT. The box flags come from
        // the last press or move, not from this position.
        if (this.board != null && !this.board.pointerReleased(this.pointerX, this.pointerY, this.pointerInside || this.pointerInAlt)) {
            if (this.pointerInside) {
                this.keyPressed(GameTimer.KEY_LEFT);
                this.keyReleased(GameTimer.KEY_LEFT);
            }
            else if (this.pointerInAlt) {
                this.keyPressed(GameTimer.KEY_RIGHT);
                this.keyReleased(GameTimer.KEY_RIGHT);
            }
        }
        // Menu screens always get the key mapping for taps on the boxes.
        if (this.menuScreen != null) {
            if (this.pointerInside) {
                this.keyPressed(GameTimer.KEY_LEFT);
                this.keyReleased(GameTimer.KEY_LEFT);
            }
            else if (this.pointerInAlt) {
                this.keyPressed(GameTimer.KEY_RIGHT);
                this.keyReleased(GameTimer.KEY_RIGHT);
            }
        }
        this.pointerDown = false;
        this.pointerReleasedFlag = true;
    }

    public void run() {
        // Records that the loop body ran at least once, so destroyGame is called only after a loop
        // that actually started.
        boolean b = false;
        try {
            while (Thread.currentThread() == this.loopThread) {
                b = true;
                this.lastTickTime = System.currentTimeMillis();
                // A long gap between frames means the app was suspended
                if (this.lastRepaintTime != 0L && this.lastTickTime - this.lastRepaintTime > 2500L) {
                    GameUtil.pauseGame();
                }
                this.lastRepaintTime = this.lastTickTime;
                if (this.loopThread != null) {
                    this.repaint();
                    this.serviceRepaints();
                }
                // Waits for the rest of the frame budget. For example, a tick at 1000 with a delay
                // of 25 and a current time of 1010 waits 15 ms. An overrun waits 2 ms, because
                // wait(0) would block with no time limit.
                long n = this.lastTickTime + GameTimer.frameDelay - System.currentTimeMillis();
                if (n <= 0L) {
                    n = 2L;
                }
                synchronized (this) {
                    this.wait(n);
                }
            }
        }
        catch (Exception ex) {}
        if (b && GameUtil.instance != null) {
            GameUtil.instance.destroyGame();
        }
    }

    /**
     * Redraws the background for three more frames and pauses.
     */
    protected void sizeChanged(final int n, final int n2) {
        this.frameCounter += 3;
        GameUtil.pauseGame();
    }

    public synchronized void start() {
        (this.loopThread = new Thread(this)).start();
    }

    /**
     * Lets the board run beforeExit, ignoring its failures, and then clears loopThread so the loop
     * exits on its next check.
     */
    public synchronized void stop() {
        try {
            if (this.board != null) {
                this.board.beforeExit();
            }
        }
        catch (Exception ex) {}
        this.loopThread = null;
    }

	static {
		// Defaults: a 25 ms frame and a background shift of (32, 56) for the small layout.
		GameTimer.frameDelay = 25;
		GameTimer.offsetX = 32;
		GameTimer.offsetY = 56;
	}
}
