import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Game 2's screens other than play (canvas modes other than 5): screen 1 is the start screen, 3
 * the menu, 13 and 14 the help and about texts (their k44 entries), paged. Play sets
 * GameMidlet.startLevel to the level chosen and returns mode 5; exit stops the canvas, whose loop
 * then closes the screen.
 */
public class Stage {
	public static int fontHeight = GameMidlet.defaultFont.getHeight();
	public static int lineGap = 4;
	// The premium level skip, off in this ad-supported build.
	public static boolean premium;
	public int frameCount;
	public int screen;
	public int nextMode;
	public int item;
	public int level = GameMidlet.unlockedLevel;
	public int page;
	public String[] lines;
	public String[] texts = new String[19];

	public Stage(int mode) {
		screen = mode;
		// On the start screen a tap anywhere acts as the left soft key.
		if (mode == 1) {
			GameMidlet.currentScreen.setButtonA(-1, -1, 178, 210);
		}
		for (int i = 0; i < texts.length; i++) {
			texts[i] = GameMidlet.readResourceLine(i);
		}
	}

	// Lines of a text page, between its heading and the soft-key labels.
	private int pageLines() {
		return 160 / (fontHeight + lineGap);
	}

	public void onKey(int keyCode, int gameAction) {
		if (screen == 1) {
			screen = 3;
		} else if (screen == 3) {
			if (gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
				item = (item + (gameAction == Canvas.UP ? 3 : 1)) % 4;
			} else if (gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT) {
				level = Math.max(1, Math.min(GameMidlet.unlockedLevel, level + (gameAction == Canvas.LEFT ? -1 : 1)));
			} else if (gameAction == Canvas.FIRE || keyCode == GameCanvas2.keyLeft) {
				select();
			}
		} else if (keyCode == GameCanvas2.keyRight) {
			screen = 3;
		} else if (gameAction == Canvas.FIRE || keyCode == GameCanvas2.keyLeft) {
			page += pageLines();
			if (page >= lines.length) {
				screen = 3;
			}
		}
	}

	private void select() {
		if (item == 0) {
			GameMidlet.startLevel = level;
			nextMode = 5;
		} else if (item == 3) {
			GameMidlet.currentScreen.stop();
		} else {
			screen = 12 + item;
			lines = GameMidlet.wrapText(texts[screen], 168);
			page = 0;
		}
	}

	public void onKeyReleased(int keyCode, int gameAction) {
	}

	public int getState() {
		return nextMode;
	}

	public void draw(Graphics g) {
		g.setColor(0x102040);
		g.fillRect(0, 0, 176, 208);
		int step = fontHeight + lineGap;
		int labelY = 208 - fontHeight - 1;
		if (screen == 1) {
			GameMidlet.drawGlyphs(g, texts[0], GameMidlet.centerMarker, 60);
			if ((frameCount & 16) == 0) {
				GameMidlet.drawGlyphs(g, texts[7], GameMidlet.centerMarker, 140);
			}
		} else if (screen == 3) {
			GameMidlet.drawGlyphs(g, texts[0], GameMidlet.centerMarker, 30);
			for (int i = 0; i < 4; i++) {
				GameMidlet.drawGlyphs(g, i == item ? "> " + texts[1 + i] + " <" : texts[1 + i], GameMidlet.centerMarker, 70 + i * step);
			}
			GameMidlet.drawGlyphs(g, "< " + texts[18] + " " + level + " >", GameMidlet.centerMarker, 70 + 5 * step);
		} else {
			GameMidlet.drawGlyphs(g, texts[screen - 11], GameMidlet.centerMarker, 8);
			for (int i = page; i < lines.length && i < page + pageLines(); i++) {
				GameMidlet.drawGlyphs(g, lines[i], 4, 28 + (i - page) * step);
			}
			GameMidlet.drawLabelRight(g, texts[17], 175 - GameMidlet.drawGlyphs(null, texts[17], 0, 0), labelY);
		}
		if (screen != 1) {
			GameMidlet.drawLabel(g, texts[16], 1, labelY);
		}
	}
}
