import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of frames from one resource. The format: 2 bytes header length L, low byte first (what
 * GameUtil.readResource(path, false) reads), then L header bytes: frame count N, sheet height H,
 * N frame widths, N spacings (signed; the font's extra advance per glyph, 0 elsewhere), then a PNG
 * holding the N frames side by side (width the sum of the widths, height H). Level pictures are
 * the sheets /level1.hex, /level2.hex ..., named by level number.
 *
 * The flags: 32 mirrors each frame sideways and 1024 upside down; 4096 scales each colour by
 * spacing / 256 and adds offset, the statics as they are when the sheet is built; 512 (the pressed
 * font) and 64 (a level picture) change nothing else. A missing resource gives no frames.
 */
public final class SpriteSheet {
    public static int spacing;
    public static int offset;
    public int[] frameWidths = new int[0];
    public byte[] spacings;
    public Image[] frames = new Image[0];
    public int sheetHeight;

    public SpriteSheet(int flags, String path) {
        byte[] header = GameUtil.readResource(path, false);
        if (header == null)
            return;
        int count = header[0] & 0xFF;
        this.sheetHeight = header[1] & 0xFF;
        this.frameWidths = new int[count];
        this.spacings = new byte[count];
        this.frames = new Image[count];
        try {
            InputStream in = GameUtil.openResource(path);
            readFully(in, new byte[2 + header.length]);
            Image sheet = Image.createImage(in);
            in.close();
            int x = 0;
            for (int i = 0; i < count; i++) {
                int w = this.frameWidths[i] = header[2 + i] & 0xFF;
                this.spacings[i] = header[2 + count + i];
                int h = this.sheetHeight;
                int[] from = new int[w * h];
                int[] to = new int[w * h];
                sheet.getRGB(from, 0, w, x, 0, w, h);
                for (int p = 0; p < from.length; p++) {
                    int c = from[p];
                    if ((flags & 4096) != 0) {
                        c = c & 0xFF000000 | scale(c >> 16) << 16 | scale(c >> 8) << 8 | scale(c);
                    }
                    int px = p % w;
                    int py = p / w;
                    if ((flags & 32) != 0)
                        px = w - 1 - px;
                    if ((flags & 1024) != 0)
                        py = h - 1 - py;
                    to[py * w + px] = c;
                }
                this.frames[i] = Image.createRGBImage(to, w, h, true);
                x += w;
            }
        } catch (Exception exception) {
        }
    }

    public SpriteSheet(int flags, int level) {
        this(flags, "/level" + level + ".hex");
    }

    private static int scale(int colour) {
        return (colour & 0xFF) * spacing / 256 + offset;
    }

    /**
     * Sheets are cached by name and flags until GameUtil.clearCache.
     */
    public static SpriteSheet loadScaled(String path, int flags) {
        SpriteSheet sheet = GameUtil.findSprite(path, flags);
        if (sheet == null) {
            sheet = new SpriteSheet(flags, path);
            int n = GameUtil.sprites.length;
            GameUtil.growArrays(n);
            GameUtil.recordKeys[n] = path;
            GameUtil.cacheFlags[n] = flags;
            GameUtil.sprites[n] = sheet;
        }
        return sheet;
    }

    public static SpriteSheet loadSheet(String path) {
        return loadScaled(path, 0);
    }

    public static SpriteSheet loadImage(int level, int flags) {
        return loadScaled("/level" + level + ".hex", flags);
    }

    public static void readFully(InputStream in, byte[] buffer) throws IOException {
        int done = 0;
        while (done < buffer.length) {
            int n = in.read(buffer, done, buffer.length - done);
            if (n < 0)
                throw new IOException();
            done += n;
        }
    }

    public Image getImage(int frame) {
        return (frame < this.frames.length) ? this.frames[frame] : null;
    }

    public void drawFrame(Graphics graphics, int frame, int x, int y) {
        Image image = getImage(frame);
        if (image != null)
            graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public int getSpacing(int frame) {
        return this.spacings[frame];
    }

    public int getFrameCount() {
        return this.frames.length;
    }

    public int getWidth() {
        return this.frameWidths[0];
    }

    public int height() {
        return this.sheetHeight;
    }
}
