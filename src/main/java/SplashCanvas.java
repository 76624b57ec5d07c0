import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Full-screen canvas that shows itself on construction and passes painting and input to AdMidlet.
 */
final class SplashCanvas extends GameCanvas {
    private AdMidlet engine;
    private boolean painting;

    SplashCanvas(final AdMidlet engine) {
        super(false);
        this.painting = false;
        this.setFullScreenMode(true);
        if (this.engine == null) {
            this.engine = engine;
        }
        Display.getDisplay(this.engine).setCurrent(this);
    }

    public final void paint(Graphics graphics) {
        // A direct call with null draws into the GameCanvas buffer. flushGraphics then puts it on
        // screen, through a repaint that lands here while painting is set and shows the buffer.
        if (graphics == null) {
            graphics = this.getGraphics();
        } else if (this.painting) {
            super.paint(graphics);
        }
        // Prevents re-entry while paintAd is still running.
        if (this.painting) {
            return;
        }
        this.painting = true;
        this.engine.paintAd(graphics);
        this.flushGraphics();
        this.painting = false;
    }

    public final void showNotify() {
    }

    public final void hideNotify() {
    }

    public final void keyPressed(final int keyCode) {
        if (this.engine != null) {
            this.engine.onKeyPressed(keyCode);
        }
    }

    // A drag reaches the engine as a press held on. A release also sets the pointer position,
    // which GameLoopThread takes as the tap.
    public final void pointerDragged(final int x, final int y) {
        if (this.engine != null) {
            this.engine.onPointerPressed(x, y);
        }
    }

    public final void pointerPressed(final int x, final int y) {
        if (this.engine != null) {
            this.engine.onPointerPressed(x, y);
        }
    }

    public final void pointerReleased(final int x, final int y) {
        if (this.engine != null) {
            this.engine.onPointerReleased(x, y);
            this.engine.setPointerPos(x, y);
        }
    }
}
