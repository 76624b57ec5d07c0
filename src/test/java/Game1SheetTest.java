/*
 * Draws game 1's screens and board states from their sheets and checks the font's measured widths
 * and where its pixels land. It builds a small resource by hand to test SpriteSheet's mirror and
 * colour-scaling flags, and it checks a missing resource and the sheet cache. The canvas comes
 * from Game1PlayTest's setup.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Game 1's sheets: every screen drawn from them, the font's widths, the flags, the cache. */
public class Game1SheetTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Game1PlayTest.startGame();
    }

    @Test
    public void everyScreenDrawsWithTheFont() throws Exception {
        Image screen = Phone.screen();
        Graphics g = screen.getGraphics();
        // Painting the canvas loads its sheets, so the corner sprite can be inspected afterwards.
        GameUtil.canvas.paint(g);
        // No k78: the k81 quarter, mirrored, fills the four quarters, which meet at the centre.
        assertEquals(2, GameUtil.canvas.cornerSprite.getFrameCount());
        GameUtil.canvas.drawBackground(g);
        assertEquals(0x182848, Phone.pixels(screen, 87, 103, 1, 1)[0]);
        for (int s : new int[] {1, 3, 13, 14}) {
            new GameScreen3(s).draw(g);
        }
        BubbleBoard b = new BubbleBoard();
        // State 4 comes last, so the two (0, 8) keys after the loop lead from it to state 6.
        for (int state : new int[] {0, 2, 3, 8, 4}) {
            b.gameState = state;
            b.paint(g);
        }
        b.keyPressed(0, 8);
        b.paint(g);
        b.keyPressed(0, 8);
        b.paint(g);
        assertEquals(6, b.gameState);
        // Two 6 px glyphs, each followed by the font's 1 px spacing, centred.
        assertEquals(14, GameUtil.drawGlyphs(null, "AB", 0, 0));
        // Three characters including the space measure 20 px.
        assertEquals(20, GameUtil.drawGlyphs(null, "A B", 0, 0));
        // Each character has its own glyph, in the order of k44's entry 19.
        assertEquals(1, GameUtil.glyphMap['B']);
        assertEquals(61, GameUtil.glyphMap['9']);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        // x 10000 lies off the 176 px screen, yet the 14 px text starts at 81, that is (176 - 14)
        // / 2. A fills 81 to 86, 87 is the spacing, and B fills 88 to 93.
        GameUtil.drawGlyphs(g, "AB", 10000, 100);
        int[] row = Phone.pixels(screen, 0, 100, 176, 1);
        assertEquals(0, row[80]);
        assertEquals(0xf0f0f0, row[81]);
        assertEquals(0xf0f0f0, row[86]);
        assertEquals(0, row[87]);
        assertEquals(0xf0f0f0, row[93]);
        assertEquals(0, row[94]);
    }

    @Test
    public void flagsMirrorEachFrameAndScaleTheColours() throws Exception {
        // Frames 1 and 2 px wide, 2 high: a / d, then b c / e f.
        BufferedImage png = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
        png.setRGB(0, 0, 3, 2, new int[] {0xa, 0x204060, 0xc, 0xd, 0xe, 0xf}, 0, 3);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {6, 0, 2, 2, 1, 2, 0, 0});
        ImageIO.write(png, "png", out);
        new File("target/test-classes/1").mkdirs();
        // The hand-built resource goes into the test classpath's 1 folder, from which SpriteSheet
        // then loads /t.hex.
        try (FileOutputStream file = new FileOutputStream("target/test-classes/1/t.hex")) {
            file.write(out.toByteArray());
        }
        SpriteSheet side = new SpriteSheet(32, "/t.hex");
        // Flag 32 mirrors each frame left to right, so frame 1's b c / e f becomes c b / f e.
        assertArrayEquals(new int[] {0xc, 0x204060, 0xf, 0xe}, Phone.pixels(side.getImage(1), 0, 0, 2, 2));
        // 1056 is 1024 | 32: frame 0, a above d, turns upside down, and frame 1 is turned both
        // ways.
        SpriteSheet both = new SpriteSheet(1056, "/t.hex");
        assertArrayEquals(new int[] {0xd, 0xa}, Phone.pixels(both.getImage(0), 0, 0, 1, 2));
        assertArrayEquals(new int[] {0xf, 0xe, 0xc, 0x204060}, Phone.pixels(both.getImage(1), 0, 0, 2, 2));
        // With spacing 128 and offset 16 each component becomes c * 128 / 256 + 16. For 0x204060
        // that gives 0x20, 0x30, 0x40, which is 0x203040. Spacing is then set back to 256.
        SpriteSheet.spacing = 128;
        SpriteSheet.offset = 16;
        SpriteSheet scaled = new SpriteSheet(4096, "/t.hex");
        SpriteSheet.spacing = 256;
        assertEquals(0x203040, Phone.pixels(scaled.getImage(1), 0, 0, 1, 1)[0]);
    }

    @Test
    public void aMissingResourceGivesNoFrames() {
        // A resource that cannot be found yields a sheet with no frames and null images, not an
        // exception.
        SpriteSheet none = new SpriteSheet(0, "/k78.hex");
        assertEquals(0, none.getFrameCount());
        assertNull(none.getImage(0));
    }

    @Test
    public void theCacheKeepsASheetByNameAndNumber() {
        // Sheets are cached by name and flag number. A scaled load is a separate entry, and
        // clearCache empties the cache so the next load builds a new sheet.
        SpriteSheet bubbles = SpriteSheet.loadSheet("/k21.hex");
        assertSame(bubbles, SpriteSheet.loadSheet("/k21.hex"));
        assertNotSame(bubbles, SpriteSheet.loadScaled("/k21.hex", 4096));
        assertSame(SpriteSheet.loadImage(2, 64), SpriteSheet.loadImage(2, 64));
        GameUtil.clearCache();
        assertNotSame(bubbles, SpriteSheet.loadSheet("/k21.hex"));
    }
}
