import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The screens other than play: 1 the start screen, 3 the menu, 13 and 14 the help and about texts
 * (the k44 entries they page through). update returns the next screen, 0 to stay, 5 to play
 * level GameUtil.startLevel.
 */
public final class GameScreen3 {
    public static int fontHeight = GameUtil.defaultFont.height();
    public static int lineSpacing = 4;
    /**
     * The premium level skip; nothing turns it on in this build.
     */
    public static boolean levelSkip;
    public int ticks;
    public int screen;
    public int next;
    public int item;
    public int level = GameUtil.savedProgress;
    public int page;
    public String[] lines;
    public String[] texts = new String[19];
    public int highlightColour = GameUtil.parseIntLine(0, "/k24.hex");

    public GameScreen3(int screen) {
        this.screen = screen;
        for (int i = 0; i < this.texts.length; i++)
            this.texts[i] = GameUtil.readText(i);
        if (screen > 3)
            this.lines = GameUtil.wrapLines(this.texts[screen], 160);
        GameUtil.canvas.setAltHitBox(0, 0, 0, 0);
        // On the start screen a tap anywhere acts as the left soft key.
        GameUtil.canvas.setHitBox(-1, -1, (screen == 1) ? 178 : 0, 210);
    }

    public static int perPage() {
        return 150 / (fontHeight + lineSpacing);
    }

    public void keyDown(int keyCode, int action) {
        // The background is redrawn under the changed screen.
        GameUtil.canvas.frameCounter = 1;
        if (this.screen == 1) {
            this.next = 3;
            return;
        }
        if (keyCode == GameTimer.KEY_RIGHT) {
            if (this.screen > 3)
                this.next = 3;
            return;
        }
        if (keyCode == GameTimer.KEY_LEFT)
            action = Canvas.FIRE;
        if (this.screen > 3) {
            // FIRE turns the page; after the last page it goes back to the menu.
            if (action == Canvas.FIRE && ++this.page * perPage() >= this.lines.length)
                this.next = 3;
            return;
        }
        switch (action) {
        case Canvas.UP:
            this.item = (this.item + 3) % 4;
            break;
        case Canvas.DOWN:
            this.item = (this.item + 1) % 4;
            break;
        case Canvas.LEFT:
            this.level = Math.max(this.level - 1, 1);
            break;
        case Canvas.RIGHT:
            this.level = Math.min(this.level + 1, GameUtil.savedProgress);
            break;
        case Canvas.FIRE:
            if (this.item == 0) {
                GameUtil.startLevel = this.level;
                this.next = 5;
            } else if (this.item == 3) {
                // The loop ends, and destroyGame brings the wrapper's exit ad.
                GameUtil.canvas.stop();
            } else {
                this.next = 12 + this.item;
            }
            break;
        default:
            break;
        }
    }

    public void keyUp(int keyCode, int action) {}

    public int update() {
        // The blink below changes every 16 frames.
        if ((this.ticks & 15) == 0)
            GameUtil.canvas.frameCounter = 1;
        return this.next;
    }

    public void draw(Graphics graphics) {
        int step = fontHeight + lineSpacing;
        int bottom = 208 - fontHeight - 1;
        GameUtil.drawGlyphs(graphics, this.texts[(this.screen > 3) ? this.screen - 11 : 0], GameUtil.CENTER_X, 16);
        if (this.screen == 1) {
            if ((this.ticks & 16) == 0)
                GameUtil.drawGlyphs(graphics, this.texts[7], GameUtil.CENTER_X, 104);
            return;
        }
        if (this.screen == 3) {
            graphics.setColor(this.highlightColour);
            graphics.fillRect(0, 54 + this.item * step, 176, step);
            for (int i = 0; i < 4; i++) {
                String text = this.texts[1 + i];
                if (i == 0)
                    text = text + " " + this.texts[18] + " " + this.level;
                GameUtil.drawGlyphs(graphics, text, GameUtil.CENTER_X, 56 + i * step);
            }
        } else {
            for (int i = 0; i < perPage() && this.page * perPage() + i < this.lines.length; i++)
                GameUtil.drawGlyphs(graphics, this.lines[this.page * perPage() + i], 8, 40 + i * step);
            GameUtil.drawTextRight(graphics, this.texts[17], 176 - GameUtil.drawGlyphs(null, this.texts[17], 0, 0) - 1, bottom);
        }
        GameUtil.drawText(graphics, this.texts[16], 1, bottom);
    }
}
