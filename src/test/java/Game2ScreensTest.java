/*
 * Walks game 2's Stage screens through the GameCanvas2 installed by the wrapper's hand-over: the
 * start screen, the menu, play, leaving from pause, and a tap that opens the next screen. Stage
 * instances built directly check how the menu's level choice is bounded and how the help and text
 * screens page.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/** Game 2's screens (Stage): start, menu, play, back, the texts and exit through the exit ad. */
public class Game2ScreensTest {
    static GameCanvas2 canvas;

    /**
     * The midlet starts without properties. suspendForAd then does the hand-over that makes the
     * game canvas current.
     */
    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start("AdMidlet2");
        assertTrue(Phone.waitFor(5000, () -> AdMidlet2.getInstance() != null));
        // The hand-over the wrapper makes once its ad is done.
        AdMidlet2.suspendForAd();
        assertTrue(Phone.waitFor(5000, () -> Phone.current() instanceof GameCanvas2));
        canvas = (GameCanvas2) Phone.current();
    }

    /**
     * Reads a private GameCanvas2 field by reflection, so the test can see which stage or scene is
     * live.
     */
    static Object screen(String name) throws Exception {
        Field field = GameCanvas2.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(canvas);
    }

    @Test
    public void startMenuPlayBackAndExit() throws Exception {
        assertTrue(Phone.waitFor(3000, () -> screen("stage") != null));
        Stage start = (Stage) screen("stage");
        assertEquals(1, start.screen);
        canvas.keyPressed(42);
        assertEquals(3, start.screen);
        canvas.keyPressed(-5);
        assertTrue(Phone.waitFor(3000, () -> screen("scene") != null));
        assertEquals(GameMidlet.unlockedLevel, GameMidlet.startLevel);
        // Pause, then leave from the pause.
        canvas.keyPressed(-7);
        canvas.keyPressed(-7);
        assertTrue(Phone.waitFor(3000, () -> screen("stage") != null));
        Stage menu = (Stage) screen("stage");
        assertEquals(3, menu.screen);
        for (int i = 0; i < 3; i++) {
            canvas.keyPressed(-2);
        }
        // A tap on the Select label acts as the left soft key.
        assertTrue(Phone.waitFor(3000, () -> canvas.buttonAWidth > 0));
        canvas.pointerPressed(canvas.drawOffsetX + 3, canvas.drawOffsetY + 200);
        canvas.pointerReleased(canvas.drawOffsetX + 3, canvas.drawOffsetY + 200);
        assertTrue(Phone.waitFor(5000, () -> Phone.current() instanceof GameScreen2));
    }

    @Test
    public void menuLevelStaysWithinLevelsReached() {
        GameMidlet.unlockedLevel = 3;
        Stage menu = new Stage(3);
        assertEquals(3, menu.level);
        menu.onKey(-4, 5);
        assertEquals(3, menu.level);
        for (int i = 0; i < 3; i++) {
            menu.onKey(-3, 2);
        }
        assertEquals(1, menu.level);
        menu.onKey(-4, 5);
        assertEquals(0, menu.getState());
        menu.onKey(-5, 8);
        assertEquals(2, GameMidlet.startLevel);
        assertEquals(5, menu.getState());
    }

    @Test
    public void helpTextIsPaged() {
        Stage menu = new Stage(3);
        menu.onKey(-2, 6);
        menu.onKey(-5, 8);
        assertEquals(13, menu.screen);
        for (String line : menu.lines) {
            assertTrue(line, GameMidlet.drawGlyphs(null, line, 0, 0) <= 168);
        }
        menu.onKey(-5, 8);
        assertEquals(13, menu.screen);
        assertTrue(menu.page > 0 && menu.page < menu.lines.length);
        menu.onKey(GameCanvas2.keyLeft, 0);
        assertEquals(3, menu.screen);
        menu.onKey(-2, 6);
        menu.onKey(-5, 8);
        assertEquals(14, menu.screen);
        menu.onKey(GameCanvas2.keyRight, 0);
        assertEquals(3, menu.screen);
    }
}
