import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image sheet of frames side by side. A sheet resource /kNN.hex is 2 bytes header length L (low
 * byte first, as GameMidlet.loadBlock(path, false) reads it), then L header bytes: frame count N,
 * sheet height H, N frame widths, N spacings (signed; the font's extra advance per glyph, 0
 * elsewhere), then a PNG holding the N frames side by side (width = sum of the widths, height H).
 * Level pictures are sheets named by level number, /level1.hex and on, one frame 176x208.
 * The type flags: 32 mirrors every frame sideways, 1024 upside down, 1056 both, so one quarter of
 * the background fills all four; 512 (the pressed font), 64 (a level picture) and 8192 (the one
 * behind play) change nothing else. A missing resource gives a sheet with no frames.
 */
public class Sprite {
	public int[] widths = new int[0];
	public byte[] spacings = new byte[0];
	public Image[] frames = new Image[0];
	public int height;

	public Sprite(int type, String name) {
		byte[] header = GameMidlet.loadBlock(name, false);
		if (header == null) {
			return;
		}
		int count = header[0] & 0xff;
		height = header[1] & 0xff;
		widths = new int[count];
		spacings = new byte[count];
		frames = new Image[count];
		try {
			InputStream in = GameMidlet.openResource(name);
			readFully(in, new byte[2 + header.length]);
			Image sheet = Image.createImage(in);
			in.close();
			// MIDP transforms: 2 mirrors sideways, 1 upside down, 3 (a half turn) both.
			int transform = ((type & 32) != 0 ? 2 : 0) | ((type & 1024) != 0 ? 1 : 0);
			int x = 0;
			for (int i = 0; i < count; i++) {
				widths[i] = header[2 + i] & 0xff;
				spacings[i] = header[2 + count + i];
				frames[i] = Image.createImage(sheet, x, 0, widths[i], height, transform);
				x += widths[i];
			}
		}
		catch (IOException e) {
			frames = new Image[0];
		}
	}

	public Sprite(int type, int level) {
		this(type, "/level" + level + ".hex");
	}

	public static Sprite load(String name) {
		return load(name, 0);
	}

	/**
	 * Shares one sheet per name and type through GameMidlet's cache until clearCache.
	 */
	public static Sprite load(String name, int type) {
		Sprite sprite = GameMidlet.findCachedResource(name, type);
		if (sprite == null) {
			sprite = new Sprite(type, name);
			int size = GameMidlet.recordNames.length;
			GameMidlet.growCaches(size);
			GameMidlet.recordNames[size] = name;
			GameMidlet.recordIds[size] = type;
			GameMidlet.resources[size] = sprite;
		}
		return sprite;
	}

	public static Sprite create(int level, int type) {
		return load("/level" + level + ".hex", type);
	}

	public static void readFully(InputStream in, byte[] buffer) throws IOException {
		new DataInputStream(in).readFully(buffer);
	}

	public int getCount() {
		return frames.length;
	}

	public Image getFrame(int frame) {
		return frame < frames.length ? frames[frame] : null;
	}

	public int getWidth() {
		return widths.length > 0 ? widths[0] : 0;
	}

	public int getHeight() {
		return height;
	}

	public int getSpacing(int glyph) {
		return spacings[glyph];
	}

	public void draw(Graphics g, int frame, int x, int y) {
		Image image = getFrame(frame);
		if (image != null) {
			g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}
}
