import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

/** Game 2's play (GameObject, SpriteLayer): a level shot down through the canvas, then the rules. */
public class Game2PlayTest {
    static GameCanvas2 canvas;
    static Graphics g;

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start("AdMidlet2", "2-AdWrap-IntervalMinutes: 60");
        assertTrue(Phone.waitFor(5000, () -> AdMidlet2.getInstance() != null));
        // The hand-over the wrapper makes once its ad is done.
        AdMidlet2.suspendForAd();
        assertTrue(Phone.waitFor(5000, () -> Phone.current() instanceof GameCanvas2));
        canvas = (GameCanvas2) Phone.current();
        g = Phone.screen().getGraphics();
    }

    static GameScreen scene() throws Exception {
        Field field = GameCanvas2.class.getDeclaredField("scene");
        field.setAccessible(true);
        return (GameScreen) field.get(canvas);
    }

    /** One frame of play, 0.1 s after the last. */
    static void frame(GameScreen screen) {
        screen.lastTickMs = System.currentTimeMillis() - 100;
        screen.drawPlayfield(g);
    }

    static GameObject rock(int size, int x, int y) {
        GameObject.spawn(size, x, y);
        GameObject.firstLayer.velX = 0;
        GameObject.firstLayer.velY = 0;
        return GameObject.firstLayer;
    }

    /** How many rocks of the size there are. */
    static int rocks(int size) {
        int count = 0;
        for (GameObject rock = GameObject.firstLayer; rock != null; rock = rock.nextLayer) {
            count += rock.size == size ? 1 : 0;
        }
        return count;
    }

    @Test
    public void levelShotDownThroughTheCanvas() throws Exception {
        canvas.keyPressed(42);
        canvas.keyPressed(-5);
        assertTrue(Phone.waitFor(3000, () -> scene() != null));
        GameScreen screen = scene();
        int level = GameMidlet.startLevel;
        canvas.keyPressed(-5);
        assertTrue(Phone.waitFor(3000, () -> screen.state == 2));
        // FIRE held; every rock is kept still straight ahead of the ship, so each shot hits one.
        canvas.keyPressed(-5);
        assertTrue(Phone.waitFor(30000, () -> {
            for (GameObject rock = GameObject.firstLayer; rock != null; rock = rock.nextLayer) {
                rock.x = 88 << 20;
                rock.y = 50 << 20;
                rock.velX = 0;
                rock.velY = 0;
            }
            return screen.state == 4;
        }));
        canvas.keyReleased(-5);
        // Six large rocks, each shot into two medium and four small ones.
        assertEquals(6 * (20 + 2 * 50 + 4 * 100), screen.score);
        assertEquals(5, screen.starCount);
        assertEquals(level + 1, GameMidlet.startLevel);
        // The level picture, then the next level with six large rocks and the score kept.
        canvas.keyPressed(-5);
        assertTrue(Phone.waitFor(3000, () -> screen.state == 5));
        canvas.keyPressed(-5);
        assertTrue(Phone.waitFor(3000, () -> screen.state == 0 && rocks(2) == 6));
        assertEquals(3120, screen.score);
        // Leaving to the menu drops everything.
        canvas.keyPressed(-7);
        canvas.keyPressed(-7);
        assertTrue(Phone.waitFor(3000, () -> scene() == null));
        assertNull(GameObject.firstLayer);
    }

    @Test
    public void shotSplitsRockBySizeAndScores() {
        GameScreen screen = new GameScreen();
        int[] points = {100, 50, 20};
        int score = 0;
        for (int size = 2; size >= 0; size--) {
            GameObject.clearAll();
            rock(size, 88, 50);
            screen.board.shoot();
            for (int i = 0; i < 5; i++) {
                GameObject.advanceTime(104857);
            }
            score += points[size];
            assertEquals(score, screen.score);
            assertEquals(size > 0 ? 2 : 0, rocks(size - 1));
            assertEquals(0, rocks(size));
            // The spent shot is dropped from the list.
            assertNull(GameObject.drawList(g, GameObject.particleHead));
        }
    }

    @Test
    public void crashCostsStarAndTheLevelWaitsForTheWreck() {
        GameScreen screen = new GameScreen();
        screen.state = 2;
        GameObject.clearAll();
        rock(0, 88, 104);
        // Safe while it blinks.
        frame(screen);
        assertEquals(3, screen.board.phase);
        screen.board.blinkTicks = 0;
        frame(screen);
        assertEquals(2, screen.starCount);
        assertEquals(100, screen.score);
        assertNull(GameObject.firstLayer);
        assertEquals(3, screen.particles.liveCount);
        // No rock is left, but the level goes on until the lines have faded.
        for (int i = 0; screen.board.phase != 3; i++) {
            assertTrue(i < 30);
            assertEquals(2, screen.state);
            frame(screen);
        }
        assertEquals(4, screen.state);
        assertEquals(0, screen.particles.liveCount);
        // The ship is back in the middle, blinking and safe.
        assertEquals(88 << 20, screen.board.x);
        assertEquals(104 << 20, screen.board.y);
        assertTrue(screen.board.blinkTicks > 0);
        screen.state = 2;
        rock(2, 88, 104);
        frame(screen);
        frame(screen);
        assertEquals(3, screen.board.phase);
        assertEquals(2, screen.starCount);
    }

    @Test
    public void runEndsWithNoStarLeftAndSavesTheBest() {
        GameScreen screen = new GameScreen();
        screen.state = 2;
        screen.starCount = 1;
        screen.score = GameMidlet.bestScore + 1000;
        GameObject.clearAll();
        rock(2, 88, 104);
        frame(screen);
        screen.board.blinkTicks = 0;
        frame(screen);
        assertEquals(0, screen.starCount);
        for (int i = 0; screen.state == 2; i++) {
            assertTrue(i < 30);
            frame(screen);
        }
        assertEquals(8, screen.state);
        assertEquals(0, screen.board.phase);
        int best = screen.score;
        assertEquals(best, GameMidlet.bestScore);
        GameMidlet.bestScore = 0;
        GameMidlet.loadProgress();
        assertEquals(best, GameMidlet.bestScore);
    }

    @Test
    public void rocksShotsAndShipWrapAtTheEdges() {
        GameScreen screen = new GameScreen();
        GameObject.clearAll();
        GameObject rock = rock(2, 190, 100);
        rock.velX = 40 << 10;
        GameObject.advanceTime(104857);
        assertTrue(rock.x < 0 && rock.x > -16 << 20);
        GameObject ship = screen.board;
        ship.y = -14 << 20;
        ship.shoot();
        ship.velY = -40 << 10;
        ship.step(104857);
        assertTrue(ship.y >> 20 > 208);
        GameObject.advanceTime(104857);
        assertTrue(GameObject.particleHead.posY >> 20 > 150);
    }
}
