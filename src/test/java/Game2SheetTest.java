/*
 * Draws game 2's canvas, stages and play screen, then checks the font's width and pixel placement,
 * how Sprite's mirror flags turn frames of a test resource, that missing resources give no frames,
 * and how the sprite cache reuses instances. The setup builds a GameCanvas2 directly and sets it
 * as GameMidlet's current screen rather than going through the hand-over.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Game 2's sheets: the screens drawn from them, the font's widths, the mirror flags, the cache. */
public class Game2SheetTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start("AdMidlet2");
        assertTrue(Phone.waitFor(5000, () -> AdMidlet2.getInstance() != null));
        AdMidlet2.getInstance().initGame();
        GameMidlet.currentScreen = new GameCanvas2(1);
    }

    /**
     * Reads all of an image's pixels, row by row, for exact comparison.
     */
    static int[] pixels(Image image) {
        return Phone.pixels(image, 0, 0, image.getWidth(), image.getHeight());
    }

    @Test
    public void everyScreenDrawsWithTheFont() throws Exception {
        Image screen = Phone.screen();
        Graphics g = screen.getGraphics();
        GameMidlet.currentScreen.paint(g);
        GameMidlet.currentScreen.drawBackground(g);
        Stage stage = new Stage(1);
        stage.draw(g);
        // "ROCKS": five 6 px glyphs, each followed by the font's 1 px spacing, centred at y 60.
        assertEquals(35, GameMidlet.drawGlyphs(null, "ROCKS", 0, 0));
        // The 35 px title starts at (176 - 35) / 2 = 70. The first glyph fills 70 to 75, 76 is
        // background spacing, and the next glyph starts at 77. Past the last spacing, 105 is
        // background again.
        int[] row = new int[176];
        screen.getRGB(row, 0, 176, 0, 60, 176, 1);
        assertEquals(0xeeeeee, row[70] & 0xffffff);
        assertEquals(0xeeeeee, row[75] & 0xffffff);
        assertEquals(0x102040, row[76] & 0xffffff);
        assertEquals(0xeeeeee, row[77] & 0xffffff);
        assertEquals(0x102040, row[105] & 0xffffff);
        stage.onKey(-5, 8);
        stage.draw(g);
        stage.onKey(-2, 6);
        stage.onKey(-5, 8);
        stage.draw(g);
        // In play a select and two frames go on, and keyLeft leaves the screen in state 3.
        GameScreen play = new GameScreen();
        play.drawFrame(g);
        play.onKey(-5, 8);
        play.drawFrame(g);
        play.drawFrame(g);
        play.onKey(GameCanvas2.keyLeft, 0);
        play.drawFrame(g);
        assertEquals(3, play.state);
        // Level complete, the level picture, its start text, then game over.
        play.nextLevel();
        for (int i = 0; i < 3; i++) {
            play.drawFrame(g);
            play.onKey(-5, 8);
        }
        // After those steps the bottom row's first pixel is checked for 0x401818, and then the
        // game-over screen is drawn.
        screen.getRGB(row, 0, 176, 0, 200, 176, 1);
        assertEquals(0x401818, row[0] & 0xffffff);
        play.endRun();
        play.drawFrame(g);
    }

    @Test
    public void mirrorFlagsTurnEachFrame() {
        int red = 0xff0000, green = 0xff00, blue = 0xff, white = 0xffffff;
        // Frame 0 of flip.hex is red green above blue white. Flag 32 swaps the columns, 1024 swaps
        // the rows, and 1056 does both. The bits 8192, 512 and 64 leave the frame as stored.
        assertArrayEquals(new int[] {red, green, blue, white}, pixels(new Sprite(0, "/flip.hex").getFrame(0)));
        assertArrayEquals(new int[] {green, red, white, blue}, pixels(new Sprite(32, "/flip.hex").getFrame(0)));
        assertArrayEquals(new int[] {blue, white, red, green}, pixels(new Sprite(1024, "/flip.hex").getFrame(0)));
        Sprite both = new Sprite(1056, "/flip.hex");
        assertArrayEquals(new int[] {white, blue, green, red}, pixels(both.getFrame(0)));
        assertArrayEquals(new int[] {0xffff00, 0}, pixels(both.getFrame(1)));
        assertArrayEquals(new int[] {red, green, blue, white}, pixels(new Sprite(8192 | 512 | 64, "/flip.hex").getFrame(0)));
    }

    @Test
    public void missingResourceHasNoFrames() {
        // A missing resource gives a sprite with no frames and a null frame, and loadImage returns
        // null for it. k81 with both mirror flags still has its two frames.
        Sprite missing = new Sprite(0, "/k78.hex");
        assertEquals(0, missing.getCount());
        assertNull(missing.getFrame(0));
        assertNull(GameMidlet.loadImage("/k78.hex", 0, 0));
        assertEquals(2, new Sprite(1056, "/k81.hex").getCount());
    }

    @Test
    public void cacheReusesBySameNameAndNumber() {
        // The cache is cleared first so that hud is a fresh load. Sprites are reused by name and
        // flag number, and after clearCache the same name loads a new instance.
        GameMidlet.clearCache();
        Sprite hud = Sprite.load("/k20.hex");
        assertSame(hud, Sprite.load("/k20.hex"));
        assertNotSame(hud, Sprite.load("/k20.hex", 512));
        assertSame(Sprite.create(2, 64), Sprite.create(2, 64));
        assertNotSame(Sprite.create(2, 64), Sprite.create(3, 64));
        GameMidlet.clearCache();
        assertNotSame(hud, Sprite.load("/k20.hex"));
    }
}
