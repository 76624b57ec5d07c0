/*
 * Plays game 1 by driving its GameTimer canvas and by setting BubbleBoard fields directly, then
 * asserts on the board, the menu and the saved progress. startGame builds one canvas, and the
 * helpers press keys, paint frames and fire shots against it. The board, the menu and the GameUtil
 * statics (startLevel, savedProgress, canvas) are shared state, so tests reset the statics they
 * read. Boards are either reached through the canvas or built empty and filled cell by cell with
 * put, which keeps the colour counts matching the grid.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

/** Game 1's play through its canvas, and the rules of the board and the menu. */
public class Game1PlayTest {
    /**
     * Graphics of the phone screen, set once in startGame and used by every helper that paints.
     */
    static Graphics g;

    /**
     * Game1SheetTest calls this too, so both classes start from the same canvas and board.
     */
    @BeforeClass
    public static void startGame() throws Exception {
        // The wrapper waits in its menu; the game is set up as its hand-over does, and the test
        // drives the canvas.
        Phone.start("AdMidlet", "1-AdWrap-IntervalMinutes: 0");
        // The midlet instance appears only after the asynchronous start, so the test polls for it
        // for up to 5 s before using it.
        assertTrue(Phone.waitFor(5000, () -> AdMidlet.getInstance() != null));
        AdMidlet.getInstance().initGame();
        GameUtil.canvas = new GameTimer(1);
        g = Phone.screen().getGraphics();
    }

    /**
     * Reads a private field of the current canvas by reflection, so tests can reach menuScreen and
     * board without accessors. A wrong name throws NoSuchFieldException.
     */
    static Object screen(String name) throws Exception {
        Field field = GameTimer.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(GameUtil.canvas);
    }

    /**
     * A press, a release and then one paint, so the canvas has acted on the key before the caller
     * asserts.
     */
    static void key(int code) {
        GameUtil.canvas.keyPressed(code);
        GameUtil.canvas.keyReleased(code);
        GameUtil.canvas.paint(g);
    }

    /** Paints the board until the condition holds, at most 5 s. */
    static void playUntil(BubbleBoard b, Phone.Condition until) throws Exception {
        // At most 500 rounds of 10 ms, about 5 s plus paint time. The assert after the loop fails
        // the test if the condition never held.
        for (int i = 0; i < 500 && !until.holds(); i++) {
            // A null board paints the whole canvas, which covers menus and state changes.
            // Otherwise only the board's play is advanced.
            if (b == null) {
                GameUtil.canvas.paint(g);
            } else {
                b.paintGame(g);
            }
            Thread.sleep(10);
        }
        assertTrue(until.holds());
    }

    /**
     * Value 80 is what the tests read as an empty cell, for example after a pop. The four counts
     * start at zero so that put and popCluster keep them matching the grid.
     */
    static BubbleBoard emptyBoard() {
        BubbleBoard b = new BubbleBoard();
        for (byte[] column : b.grid) {
            java.util.Arrays.fill(column, (byte) 80);
        }
        b.colourCount = new int[4];
        return b;
    }

    static void put(BubbleBoard b, int column, int row, int colour) {
        b.grid[column][row] = (byte) colour;
        b.colourCount[colour]++;
    }

    /** Shoots straight up from below the board and plays until the ball has landed. */
    static void shoot(BubbleBoard b, int colour) throws Exception {
        // State 2 with phase 3 is a ball in flight, and playUntil waits for phase to leave 3.
        // Positions are shifted by 20 bits: x 88, y 60, and a speed of 40 upward with no sideways
        // part, so the ball rises straight into column 5.
        b.gameState = 2;
        b.phase = 3;
        b.currentColour = (byte) colour;
        b.nextColour = (byte) colour;
        b.ballPosX = 88L << 20;
        b.ballPosY = 60L << 20;
        b.velocityX = 0;
        b.velocityY = -40L << 20;
        playUntil(b, () -> b.phase != 3);
    }

    /**
     * The menu is reached with key 48, five -3 presses pick level 1, and -5 starts play. The board
     * then holds colour 2 at (4, 0) and (6, 0), and a colour 2 shot lands between them.
     */
    @Test
    public void aLevelIsPlayedToItsEnd() throws Exception {
        GameUtil.canvas.paint(g);
        key(48);
        GameScreen3 menu = (GameScreen3) screen("menuScreen");
        assertEquals(3, menu.screen);
        for (int i = 0; i < 5; i++) {
            key(-3);
        }
        key(-5);
        BubbleBoard b = (BubbleBoard) screen("board");
        assertEquals(1, b.level);
        key(-5);
        assertEquals(2, b.gameState);
        // Two bubbles of one colour at the top, a gap between them where the shot lands.
        for (byte[] column : b.grid) {
            java.util.Arrays.fill(column, (byte) 80);
        }
        b.colourCount = new int[] {0, 0, 2, 0};
        b.grid[4][0] = b.grid[6][0] = 2;
        b.currentColour = b.nextColour = 2;
        key(-5);
        playUntil(null, () -> b.gameState == 4);
        // The landed bubble popped together with its two neighbours, which cleared the board and
        // moved on to level 2.
        assertEquals(80, b.grid[5][0]);
        assertEquals(2, b.level);
        // startLevel is zeroed first, so reading 2 back proves the level came from stored
        // progress.
        GameUtil.startLevel = 0;
        GameUtil.loadProgress();
        assertEquals(2, GameUtil.startLevel);
        key(-5);
        key(-5);
        GameUtil.canvas.paint(g);
        assertEquals(0, b.gameState);
        // Level 2 starts with three rows.
        assertNotEquals(80, b.grid[0][2]);
        assertEquals(80, b.grid[0][3]);
    }

    @Test
    public void aClusterPopsAndWhatHangsFreeFalls() {
        BubbleBoard b = emptyBoard();
        put(b, 0, 0, 0);
        put(b, 1, 0, 0);
        put(b, 0, 1, 0);
        put(b, 2, 0, 1);
        // Hangs from (0, 1) only, so it falls with the cluster.
        put(b, 0, 2, 2);
        // Hangs from (1, 0) and (2, 0), so it stays.
        put(b, 1, 1, 3);
        assertFalse(b.popCluster(2, 0));
        assertTrue(b.popCluster(0, 1));
        assertEquals(80, b.grid[0][0]);
        assertEquals(80, b.grid[1][0]);
        assertEquals(80, b.grid[0][2]);
        assertEquals(1, b.grid[2][0]);
        assertEquals(3, b.grid[1][1]);
        assertArrayEquals(new int[] {0, 1, 0, 1}, b.colourCount);
        // Pops leave effects in a pool; clearing it keeps them out of later tests.
        PopEffect.clearPool();
    }

    @Test
    public void aRowDropsAfterTheMissesWithTheRowsStaggered() throws Exception {
        BubbleBoard b = emptyBoard();
        b.level = 9;
        b.shotsLeft = 1;
        put(b, 0, 0, 0);
        assertEquals(11, b.columnHeights[0]);
        assertEquals(8, b.bubbleX[0][1]);
        shoot(b, 1);
        assertEquals(1, b.grid[5][0]);
        assertEquals(0, b.shotsLeft);
        // Lands under (5, 0) in the shifted row: two alike, no pop.
        shoot(b, 1);
        assertEquals(1, b.shotsLeft);
        assertEquals(10, b.columnHeights[0]);
        assertEquals(8, b.bubbleX[0][0]);
        assertEquals(0, b.bubbleX[0][1]);
        assertEquals(0, b.grid[0][1]);
        assertEquals(1, b.grid[5][1]);
        assertEquals(1, b.grid[4][2]);
        for (int c = 0; c < 10; c++) {
            assertTrue(b.grid[c][0] == 0 || b.grid[c][0] == 1);
        }
    }

    @Test
    public void levelCompleteSavesAndGameOverRestarts() throws Exception {
        GameUtil.startLevel = 5;
        GameUtil.savedProgress = 5;
        BubbleBoard b = new BubbleBoard();
        b.nextLevel();
        assertEquals(4, b.gameState);
        GameUtil.startLevel = GameUtil.savedProgress = 0;
        GameUtil.loadProgress();
        // The level to play goes on; the furthest level offered in the menu stops at pictures + 1.
        assertEquals(6, GameUtil.startLevel);
        assertEquals(5, GameUtil.savedProgress);
        b.keyPressed(0, 8);
        assertEquals(5, b.gameState);
        assertEquals(1, b.overlay.getFrameCount());
        b.keyPressed(0, 8);
        b.paint(g);
        b.paint(g);
        assertEquals(0, b.gameState);
        assertEquals(6, b.level);
        assertNotEquals(80, b.grid[0][3]);

        b = emptyBoard();
        put(b, 0, 0, 0);
        // A bubble at index BubbleBoard.columns - 1 of column 0 makes the landing shot end the
        // game in state 8. The restart that follows plays level 6, GameUtil.startLevel, not level
        // 1.
        put(b, 0, BubbleBoard.columns - 1, 0);
        shoot(b, 1);
        b.paintGame(g);
        assertEquals(8, b.gameState);
        b.keyPressed(0, 8);
        b.paint(g);
        assertEquals(0, b.gameState);
        assertEquals(6, b.level);
    }

    @Test
    public void softKeysAndDoubleTapPauseAndResume() {
        BubbleBoard b = new BubbleBoard();
        b.gameState = 2;
        GameTimer.setFrameDelay(5);
        b.keyPressed(GameTimer.KEY_LEFT, 0);
        assertEquals(3, b.gameState);
        GameTimer.setFrameDelay(200);
        b.keyPressed(GameTimer.KEY_LEFT, 0);
        assertEquals(2, b.gameState);
        assertEquals(5, GameTimer.getFrameDelay());
        b.pointerReleased(170, 10, true);
        b.pointerReleased(170, 10, true);
        assertEquals(3, b.gameState);
        b.resume();
        GameUtil.pauseGame();
        b.paint(g);
        assertEquals(3, b.gameState);
        b.keyPressed(GameTimer.KEY_RIGHT, 0);
        assertEquals(3, b.consumeStep());
        b.gameState = 4;
        b.keyPressed(GameTimer.KEY_LEFT, 0);
        assertEquals(4, b.gameState);
    }

    @Test
    public void theAimStaysWithinItsLimits() {
        BubbleBoard b = new BubbleBoard();
        b.gameState = 2;
        b.leftHeld = true;
        for (int i = 0; i < 20; i++) {
            b.lastTime = System.currentTimeMillis() - 1000;
            b.paintGame(g);
        }
        assertEquals(2936012L, b.aimAngle);
        b.leftHeld = false;
        b.rightHeld = true;
        for (int i = 0; i < 30; i++) {
            b.lastTime = System.currentTimeMillis() - 1000;
            b.paintGame(g);
        }
        assertEquals(1258291L, b.aimAngle);
        b.rightHeld = false;
        b.pointerPressed(0, 0, false);
        GameUtil.canvas.pointerX = -1000;
        GameUtil.canvas.pointerDown = true;
        b.paintGame(g);
        GameUtil.canvas.pointerDown = false;
        assertEquals(2936012L, b.aimAngle);
    }

    @Test
    public void theMenuOffersTheLevelsReached() {
        GameUtil.savedProgress = 3;
        GameScreen3 menu = new GameScreen3(3);
        menu.keyDown(-4, 5);
        assertEquals(3, menu.level);
        for (int i = 0; i < 3; i++) {
            menu.keyDown(-3, 2);
        }
        assertEquals(1, menu.level);
        menu.keyDown(-4, 5);
        menu.keyDown(-5, 8);
        assertEquals(5, menu.update());
        assertEquals(2, GameUtil.startLevel);
    }
}
