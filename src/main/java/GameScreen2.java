import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game canvas that handles input events and rendering.
 * Forwards input and painting to the main game logic.
 */
final class GameScreen2 extends GameCanvas {
	private AdMidlet2 game;
	/**
	 * Flag indicating if repaint is in progress.
	 * Prevents recursive painting.
	 */
	private boolean painting = false;

	GameScreen2(AdMidlet2 game) {
		super(false);
		super.setFullScreenMode(true);
		if (this.game == null) {
			this.game = game;
		}

		Display.getDisplay(this.game).setCurrent(this);
	}

	/**
	 * GameLoop calls this with null, so drawing goes to the off-screen buffer and flushGraphics
	 * shows it. A call made while painting only shows the buffer.
	 */
	public final void paint(Graphics graphics) {
		if (graphics == null) {
			// Fallback if graphics is null
			graphics = super.getGraphics();
		} else if (this.painting) {
			// the repaint that flushGraphics asks for shows the buffer
			super.paint(graphics);
		}

		if (this.painting) {
			return;
		}

		this.painting = true;
		this.game.paint(graphics);
		super.flushGraphics();
		this.painting = false;
	}

	public final void showNotify() {
		// No action needed on show notify
	}

	public final void hideNotify() {
		// No action needed on hide notify
	}

	public final void keyPressed(int keyCode) {
		if (this.game != null) {
			this.game.keyPressed(keyCode);
		}
	}

	/**
	 * A drag reaches the game as a press held on. A release also sets the pointer position,
	 * which GameLoop takes as the tap.
	 */
	public final void pointerDragged(int x, int y) {
		if (this.game != null) {
			this.game.pointerPressed(x, y);
		}
	}

	public final void pointerPressed(int x, int y) {
		if (this.game != null) {
			this.game.pointerPressed(x, y);
		}
	}

	public final void pointerReleased(int x, int y) {
		if (this.game != null) {
			this.game.pointerReleased(x, y);
			this.game.setPointerPosition(x, y);
		}
	}
}
