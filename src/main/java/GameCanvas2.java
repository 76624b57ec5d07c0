/*
 * Full-screen canvas that runs the game loop and hosts one active screen: a GameScreen for mode 5,
 * or a Stage for any other nonzero mode. start launches a thread whose run repaints once per frame
 * delay. Each paint asks the active screen for a mode, switches when it is nonzero, redraws the
 * background if requested and draws the screen clipped to a 176x208 area at drawOffsetX/Y. Key and
 * pointer events are moved into that area's coordinates and forwarded. On-screen buttons A and B
 * become presses of keyLeft and keyRight. Key codes and sizes come from a data block that readByte
 * loads on first use.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas2 extends Canvas implements Runnable {
    /**
     * The static block at the end fills these from the data block. The fixed sizes are masked to
     * 0..255, while the key codes keep the signed byte value.
     */
    public static final int fixedWidth;
    public static final int fixedHeight;
    public static final int keyFire;
    public static final int keyRight;
    public static final int keyLeft;
    /**
     * Static initializers run in source order, so this is the first readByte call and it loads
     * dataBlob before the static block reads the other settings.
     */
    public static final int variantTotal = GameCanvas2.readByte(30);
    /**
     * Holds the result of GameMidlet.loadDataBlock, loaded on the first readByte call and shared
     * by every later read.
     */
    public static byte[] dataBlob;
    public static boolean hasLargeArt = false;
    /**
     * Button bounds in game-area coordinates, set through setButtonA and setButtonB and tested by
     * updateHitTest.
     */
    public int buttonAX;
    public int buttonAY;
    public int buttonAWidth;
    public int buttonAHeight;
    public int buttonBX;
    public int buttonBY;
    public int buttonBWidth;
    public int buttonBHeight;
    /**
     * Pointer position in game-area coordinates: the raw position minus drawOffsetX/Y.
     */
    public int pointerX;
    public int pointerY;
    public boolean pressed;
    /**
     * Set on each pointer release. GameScreen.drawFrame reads it together with the pointer
     * position for its corner tap.
     */
    public boolean released;
    public boolean overButtonA;
    public boolean overButtonB;
    private GameScreen scene = null;
    private Stage stage = null;
    public Sprite bgMain;
    public Sprite bgRight;
    public Sprite bgBottom;
    public Sprite bgCorner;
    private boolean needsClear;
    private int gameMode;
    public int touchCount;
    public int[] touchX;
    public int[] touchY;
    /**
     * Number of upcoming paints that also redraw the background. switchMode adds 2, sizeChanged
     * adds 3, and each paint that draws the background subtracts 1.
     */
    public int redrawCount;
    public int drawOffsetX;
    public int drawOffsetY;
    /**
     * run keeps looping only while this equals its own thread, so clearing or replacing it ends
     * the old loop at its next check. It is volatile so the loop thread sees the change.
     */
    private volatile Thread loopThread = null;
    private long frameNowMs = 0L;
    private long lastFrameMs = 0L;
    private static int frameDelayMs = 25;
    /**
     * Subtracted from every background position. Replaced by fixedWidth/fixedHeight when the data
     * block sets either one.
     */
    public static int artOffsetX = 32;
    public static int artOffsetY = 56;
    public static boolean fixedSize;
    private boolean needsLayout = true;
    private int canvasWidth = 0;
    private int canvasHeight = 0;

    /**
     * Only one touch point is tracked, so the touch arrays have one slot and touchCount is 0 or 1.
     * A redrawCount of 1 makes the first game paint draw the background.
     */
    public GameCanvas2(int gameMode) {
        this.gameMode = gameMode;
        this.needsClear = true;
        this.redrawCount = 1;
        this.touchX = new int[1];
        this.touchY = new int[1];
        this.setFullScreenMode(true);
    }

    /**
     * The comparisons are strict, so edges never match. A button of zero size, as
     * GameScreen.clearTouches sets, can never match. Example: a button at x 10 with width 20
     * matches pointerX 11 through 29.
     */
    protected void updateHitTest() {
        this.overButtonA = this.pointerX > this.buttonAX && this.pointerY > this.buttonAY && this.pointerX < this.buttonAX + this.buttonAWidth && this.pointerY < this.buttonAY + this.buttonAHeight;
        this.overButtonB = this.pointerX > this.buttonBX && this.pointerY > this.buttonBY && this.pointerX < this.buttonBX + this.buttonBWidth && this.pointerY < this.buttonBY + this.buttonBHeight;
    }

    /**
     * Forwards to whichever of scene and stage exists. switchMode creates only one of them, so
     * normally only one receives the key.
     */
    private void routeKey(boolean pressed, int code, int gameAction) {
        if (this.scene != null) {
            if (pressed) {
                this.scene.onKey(code, gameAction);
            } else {
                this.scene.onKeyReleased(code, gameAction);
            }
        }
        if (this.stage != null) {
            if (pressed) {
                this.stage.onKey(code, gameAction);
            } else {
                this.stage.onKeyReleased(code, gameAction);
            }
        }
    }

    public static int getFrameDelay() {
        return frameDelayMs;
    }

    /**
     * Big-endian unsigned 16-bit read; masking keeps signed bytes from going negative. Example:
     * bytes 0x01 and 0x20 give (1 << 8) + 32 = 288.
     */
    public static int readShort(int offset) {
        return ((GameCanvas2.readByte(offset) & 0xFF) << 8) + (GameCanvas2.readByte(offset + 1) & 0xFF);
    }

    private void handleKey(boolean pressed, int code) {
        int gameAction = 0;
        // getGameAction throws IllegalArgumentException for a code the device does not map.
        // gameAction then stays 0, and the raw code is still routed.
        try {
            gameAction = this.getGameAction(code);
        }
        catch (Exception exception) {
        }
        this.routeKey(pressed, code, gameAction);
    }

    /**
     * Only when the first sprite has frames does this set hasLargeArt and load the other three
     * pieces. Otherwise paint builds all four pieces from one file.
     */
    private void loadArt() {
        this.bgMain = new Sprite(0, "/k78.hex");
        if (this.bgMain.getCount() > 0) {
            GameCanvas2.hasLargeArt = true;
            this.bgRight = new Sprite(0, "/k79.hex");
            this.bgBottom = new Sprite(0, "/k80.hex");
            this.bgCorner = new Sprite(0, "/k81.hex");
        }
    }

    /**
     * Returns the signed byte. Offsets at or past the end of the block read as 0, so missing
     * settings come out as zero.
     */
    public static int readByte(int offset) {
        if (GameCanvas2.dataBlob == null) {
            GameCanvas2.dataBlob = GameMidlet.loadDataBlock();
        }
        if (offset < GameCanvas2.dataBlob.length) {
            return GameCanvas2.dataBlob[offset];
        }
        return 0;
    }

    /**
     * Nothing is drawn until bgMain has a first frame. The unfixed, small-art case draws frames 0
     * and 1 of each piece at the fixed positions 88 and 104. Otherwise one frame per piece is
     * tiled right of and below bgMain using its width and height, all shifted by artOffsetX/Y.
     */
    public void drawBackground(Graphics g) {
        if (this.bgMain.getFrame(0) != null) {
            if (!fixedSize && !hasLargeArt) {
                this.bgMain.draw(g, 0, -artOffsetX, -artOffsetY);
                this.bgMain.draw(g, 1, -artOffsetX, -artOffsetY);
                this.bgRight.draw(g, 0, 88, -artOffsetY);
                this.bgRight.draw(g, 1, 88, -artOffsetY);
                this.bgBottom.draw(g, 0, -artOffsetX, 104);
                this.bgBottom.draw(g, 1, -artOffsetX, 104);
                this.bgCorner.draw(g, 0, 88, 104);
                this.bgCorner.draw(g, 1, 88, 104);
            } else {
                this.bgMain.draw(g, 0, 0 - artOffsetX, 0 - artOffsetY);
                this.bgRight.draw(g, 0, this.bgMain.getWidth() - artOffsetX, 0 - artOffsetY);
                this.bgBottom.draw(g, 0, 0 - artOffsetX, this.bgMain.getHeight() - artOffsetY);
                this.bgCorner.draw(g, 0, this.bgMain.getWidth() - artOffsetX, this.bgMain.getHeight() - artOffsetY);
            }
        }
    }

    public static void setFrameDelay(int ms) {
        frameDelayMs = ms;
    }

    protected void setButtonA(int x, int y, int width, int height) {
        this.buttonAX = x;
        this.buttonAY = y;
        this.buttonAWidth = width;
        this.buttonAHeight = height;
    }

    protected void setButtonB(int x, int y, int width, int height) {
        this.buttonBX = x;
        this.buttonBY = y;
        this.buttonBWidth = width;
        this.buttonBHeight = height;
    }

    /**
     * Zero means "no change". paint relies on this because it passes the screen's result every
     * frame. The old screens are dropped and the cache is cleared before the new screen is built,
     * so both are not held at once. Two background redraws follow.
     */
    protected void switchMode(int gameMode) {
        if (gameMode != 0) {
            GameMidlet.clearCache();
            this.scene = null;
            this.stage = null;
            System.gc();
            GameCanvas2.setFrameDelay(25);
            this.gameMode = gameMode;
            if (this.gameMode == 5) {
                this.scene = new GameScreen();
            } else {
                this.stage = new Stage(this.gameMode);
            }
            this.frameNowMs = System.currentTimeMillis();
            this.redrawCount += 2;
        }
    }

    /**
     * Any time the canvas is hidden, the game is paused through GameMidlet.
     */
    protected void hideNotify() {
        GameMidlet.pauseGame();
    }

    protected void keyPressed(int keyCode) {
        this.handleKey(true, keyCode);
    }

    protected void keyReleased(int keyCode) {
        this.handleKey(false, keyCode);
    }

    protected void paint(Graphics g) {
        int gameMode;
        // The first paint fills a 1024-pixel square with black, covering the canvas before any
        // background exists.
        if (this.needsClear) {
            this.needsClear = false;
            g.setColor(0);
            g.fillRect(0, 0, 1024, 1024);
        }
        if (this.needsLayout) {
            this.needsLayout = false;
            // Game-area size comes from two 16-bit settings. A zero width falls back to the real
            // canvas size for both dimensions.
            this.canvasWidth = GameCanvas2.readShort(36);
            this.canvasHeight = GameCanvas2.readShort(38);
            if (this.canvasWidth == 0) {
                this.canvasWidth = this.getWidth();
                this.canvasHeight = this.getHeight();
            }
            // A fixed size from the data block replaces the art offsets and, below, the draw
            // offset. Without large art, the four pieces are cut from one file at different sprite
            // offsets.
            if (fixedWidth > 0 || fixedHeight > 0) {
                fixedSize = true;
                artOffsetX = fixedWidth;
                artOffsetY = fixedHeight;
                this.loadArt();
            } else {
                this.loadArt();
                if (!hasLargeArt) {
                    this.bgMain = new Sprite(0, "/k81.hex");
                    this.bgRight = new Sprite(32, "/k81.hex");
                    this.bgBottom = new Sprite(1024, "/k81.hex");
                    this.bgCorner = new Sprite(1056, "/k81.hex");
                }
            }
            // The mode passed to the constructor creates the first screen here. A zero mode would
            // leave both screens null.
            this.switchMode(this.gameMode);
            if (fixedSize) {
                this.drawOffsetX = fixedWidth;
                this.drawOffsetY = fixedHeight;
            } else {
                // Centres the 176x208 area. Example: a 240x320 canvas gives (240-176)>>1 = 32 and
                // (320-208)>>1 = 56.
                this.drawOffsetX = this.canvasWidth - 176 >> 1;
                this.drawOffsetY = this.canvasHeight - 208 >> 1;
            }
        }
        g.translate(this.drawOffsetX, this.drawOffsetY);
        try {
            // The requested mode is the stage's state or the scene's result. Zero keeps the
            // current screen.
            gameMode = 0;
            if (this.stage != null) {
                ++this.stage.frameCount;
            }
            if (this.stage != null) {
                gameMode = this.stage.getState();
            }
            if (this.scene != null) {
                gameMode = this.scene.getResult();
            }
            this.switchMode(gameMode);
            if (this.redrawCount > 0) {
                --this.redrawCount;
                // This clip covers the whole canvas in translated coordinates, so background art
                // outside the game area is drawn too.
                g.setClip(-this.drawOffsetX, -this.drawOffsetY, this.canvasWidth, this.canvasHeight);
                this.drawBackground(g);
            }
            g.setClip(0, 0, 176, 208);
            if (this.stage != null) {
                this.stage.draw(g);
            }
            if (this.scene != null) {
                this.scene.drawFrame(g);
            }
        }
        catch (Exception exception) {
        }
        // Runs even after an exception, because the catch above swallows it. The next paint
        // therefore starts untranslated.
        g.translate(-this.drawOffsetX, -this.drawOffsetY);
    }

    protected void pointerDragged(int x, int y) {
        this.updatePointer(x, y);
    }

    /**
     * Used for drags. It updates the position and hit flags but leaves touchCount unchanged and
     * does not notify the scene.
     */
    protected void updatePointer(int x, int y) {
        this.pointerX = x - this.drawOffsetX;
        this.pointerY = y - this.drawOffsetY;
        this.touchX[0] = this.pointerX;
        this.touchY[0] = this.pointerY;
        this.updateHitTest();
    }

    protected void pointerPressed(int x, int y) {
        this.pointerX = x - this.drawOffsetX;
        this.pointerY = y - this.drawOffsetY;
        this.touchCount = 1;
        this.touchX[0] = this.pointerX;
        this.touchY[0] = this.pointerY;
        this.updateHitTest();
        if (this.scene != null) {
            this.scene.onTouchStart(this.pointerX, this.pointerY, this.overButtonA || this.overButtonB);
        }
        this.pressed = true;
    }

    /**
     * The hit flags are not recomputed here, so they reflect the last press or drag. A GameScreen
     * gets the button key only when onTouchEnd returns false; a Stage always gets it. Example: a
     * release over A sends a press and a release of keyLeft.
     */
    protected void pointerReleased(int x, int y) {
        this.pointerX = x - this.drawOffsetX;
        this.pointerY = y - this.drawOffsetY;
        if (!(this.scene == null || this.scene.onTouchEnd(this.pointerX, this.pointerY, this.overButtonA || this.overButtonB))) {
            if (this.overButtonA) {
                this.keyPressed(keyLeft);
                this.keyReleased(keyLeft);
            } else if (this.overButtonB) {
                this.keyPressed(keyRight);
                this.keyReleased(keyRight);
            }
        }
        if (this.stage != null) {
            if (this.overButtonA) {
                this.keyPressed(keyLeft);
                this.keyReleased(keyLeft);
            } else if (this.overButtonB) {
                this.keyPressed(keyRight);
                this.keyReleased(keyRight);
            }
        }
        this.touchCount = 0;
        this.pressed = false;
        this.released = true;
    }

    /**
     * Each pass stamps the frame time and pauses the game if more than 2500 ms have passed since
     * the previous frame. It repaints synchronously, then waits out the rest of the delay.
     * Example: with a 25 ms delay, a 10 ms frame waits 15 ms, and a 30 ms frame waits the 2 ms
     * minimum.
     */
    public void run() {
        boolean ran = false;
        try {
            while (Thread.currentThread() == this.loopThread) {
                ran = true;
                this.frameNowMs = System.currentTimeMillis();
                if (this.lastFrameMs != 0L && this.frameNowMs - this.lastFrameMs > 2500L) {
                    GameMidlet.pauseGame();
                }
                this.lastFrameMs = this.frameNowMs;
                if (this.loopThread != null) {
                    this.repaint();
                    this.serviceRepaints();
                }
                long sleepFor = this.frameNowMs + (long)frameDelayMs - System.currentTimeMillis();
                if (sleepFor <= 0L) {
                    sleepFor = 2L;
                }
                // wait needs this object's monitor; here it serves as a timed sleep.
                synchronized (this) {
                    this.wait(sleepFor);
                }
            }
        }
        catch (Exception exception) {
        }
        // The screen is closed only if at least one frame ran. An exception, such as interruption
        // of wait, also ends the loop and reaches this point.
        if (ran && GameMidlet.midlet != null) {
            GameMidlet.midlet.closeScreen();
        }
    }

    protected void sizeChanged(int w, int h) {
        // The next three paints redraw the background.
        this.redrawCount += 3;
        GameMidlet.pauseGame();
    }

    public synchronized void start() {
        // Replacing loopThread makes any earlier loop stop at its next check.
        this.loopThread = new Thread(this);
        this.loopThread.start();
    }

    public synchronized void stop() {
        try {
            if (this.scene != null) {
                this.scene.onIdle();
            }
        }
        catch (Exception exception) {
        }
        // Clearing loopThread ends the run loop, which then calls closeScreen.
        this.loopThread = null;
    }

    static {
        // Key codes and fixed offsets are read once per class load; later changes to the data
        // block are not seen.
        keyLeft = GameCanvas2.readByte(20);
        keyRight = GameCanvas2.readByte(21);
        keyFire = GameCanvas2.readByte(29);
        fixedWidth = GameCanvas2.readByte(34) & 0xFF;
        fixedHeight = GameCanvas2.readByte(35) & 0xFF;
    }
}
