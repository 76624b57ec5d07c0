/*
 * Animates a line segment whose center moves and spins in fixed point with 20 fractional bits,
 * fading from white to grey 48 as life runs out. initParticle seeds motion from the current
 * endpoints, update advances the endpoints and color by deltaTime, and draw strokes the segment.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Represents a visual effect particle with position and rotation.
 * Handles rendering and updating its state based on time elapsed.
 */
public final class Particle {
	public int x1;
	public int y1;
	public int x2;
	public int y2;
	public int velX;
	public int velY;
	public int angle;
	public int angularSpeed;
	public int posX;
	public int posY;
	public int life;
	public Particle next; //Linked particle, cleared after drawing
	public Particle child = null;
	public int color;
	public boolean hidden;
	public int shapeIndex;
	public int minX;
	public int minY;
	public int maxX;
	public int maxY;

	public Particle() {
		this.reset();
	}

	public void normalizeBounds() {
		if (this.x1 < this.x2) {
			this.minX = this.x1;
			this.maxX = this.x2;
		}
		else {
			this.minX = this.x2;
			this.maxX = this.x1;
		}

		if (this.y1 < this.y2) {
			this.minY = this.y1;
			this.maxY = this.y2;
		}
		else {
			this.minY = this.y2;
			this.maxY = this.y1;
		}
	}

	public void reset() {
		this.color = 16777215;
		this.hidden = false;
		this.next = null;
	}

	public void initParticle(int shape) {
		// (x1 + x2) << 19 equals their average << 20, so endpoints 10 and 30 give center 20.
		this.posX = this.x1 + this.x2 << 19;
		this.posY = this.y1 + this.y2 << 19;
		this.angle = GameMidlet.randomInt(1048576);
		this.angularSpeed = 52428 + GameMidlet.randomInt(314572);
		this.velX = GameMidlet.randomInt(150) - 75;
		this.velY = GameMidlet.randomInt(150) - 75;
		this.shapeIndex = shape;
		// The shade below is 48 + 207 = 255 at this full life, 151 at half life and 48 at zero.
		this.life = 2097152;
	}

	public void draw(Graphics graphics) {
		if (!this.hidden) {
			graphics.setColor(this.color);
			graphics.drawLine(this.x1, this.y1, this.x2, this.y2);
		}

		this.hidden = false;
		this.next = null;
	}

	public void update(long deltaTime) {
		this.posX = (int)(this.posX + this.velX * deltaTime);
		this.posY = (int)(this.posY + this.velY * deltaTime);
		this.angle = (int)(this.angle + (this.angularSpeed * deltaTime >> 20));
		int dx = SpriteLayer.cos(this.angle, this.shapeIndex);
		int dy = SpriteLayer.sin(this.angle, this.shapeIndex);
		// The endpoints are the center plus and minus the SpriteLayer offsets, so the segment
		// keeps its midpoint as it turns.
		this.x1 = (this.posX >> 20) - dx;
		this.y1 = (this.posY >> 20) - dy;
		this.x2 = (this.posX >> 20) + dx;
		this.y2 = (this.posY >> 20) + dy;
		this.life = (int)(this.life - deltaTime);
		if (this.life < 0) {
			this.life = 0;
		}

		// Fade the grey level as life runs out
		int shade = 48 + (207 * this.life >> 21);
		this.color = shade + (shade << 8) + (shade << 16);
	}
}
