/*
 * Pools pop animations: spawn takes an entry from the free list and appends it to the active list
 * from head, and draw walks the list recursively each frame. An entry shows the whole bubble until
 * its delay runs out, then plays the frames backward, then goes back to the free list.
 */
import javax.microedition.lcdui.Graphics;

public final class PopEffect {
    public byte colour;
    public long timeLeft;
    public PopEffect next;
    public boolean active;
    public int x;
    public int y;
    public static PopEffect head;
    public static PopEffect free;

    public PopEffect() {
        this.next = free;
        free = this;
    }

    /**
     * Creates a new entry only when the pool is empty; the entry is appended at the tail so it is
     * drawn last.
     */
    public static void spawn(int time, byte colour, int x, int y) {
        if (free == null) {
            new PopEffect();
        }
        if (head != null) {
            PopEffect tail;
            for (tail = head; tail.next != null; tail = tail.next) {}
            tail.next = free;
        } else {
            head = free;
        }
        free.active = true;
        free.timeLeft = time;
        free.colour = colour;
        free.x = x;
        free.y = y;
        PopEffect effect = free;
        free = free.next;
        effect.next = null;
    }

    /**
     * following is read first because returning this entry to the pool rewrites next.
     */
    public void draw(Graphics graphics, long elapsed, SpriteSheet[] frames) {
        PopEffect following = this.next;
        this.timeLeft -= elapsed;
        if (this.active) {
            if (this.timeLeft < 0L) {
                this.active = false;
                // 419429 is about 0.4 s; the frame index timeLeft * length / 419430 then falls
                // from the last frame to 0, so 209715 with 9 frames gives frame 4.
                this.timeLeft = 419429L;
            }
            frames[frames.length - 1].drawFrame(graphics, this.colour, this.x, this.y);
        } else if (this.timeLeft < 0L) {
            // unlink from the head of the list and return to the free pool
            head = head.next;
            this.next = free;
            free = this;
        } else {
            frames[(int)(this.timeLeft * frames.length / 419430L)].drawFrame(graphics, this.colour, this.x, this.y);
        }
        if (following != null)
            following.draw(graphics, elapsed, frames);
    }

    public static void clearPool() {
        head = null;
        free = null;
    }
}
