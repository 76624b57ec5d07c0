import javax.microedition.lcdui.Graphics;

/**
 * Game 2's play objects: the rocks (a list from firstLayer through nextLayer, drawn from the
 * screen's fxSprite: frame 0 large, 1 medium, 2 small, each centred in its cell), the ship (the
 * screen's board, drawn as lines), its thrust flame (effectBoard) and its wreck (particles).
 * Shots and the debris of a hit are Particles listed from particleHead and effectHead through
 * next. Positions and times carry 20 fractional bits (1048576 is one pixel or one second), rock
 * and ship speeds are pixels per second with 10 and a full turn is 1048576. Everything wraps
 * 16 pixels past the field's edges.
 */
public final class GameObject {
	/** Points for a hit on a small, medium and large rock. */
	public static final int[] SCORES = {100, 50, 20};
	/** The angles of the ship's corners from its heading: nose, tail, tail. */
	public static final int[] HULL = {0, 393216, 655360};
	public static GameScreen screen;
	public static GameObject firstLayer;
	public static Particle particleHead;
	public static Particle effectHead;
	public GameObject nextLayer;
	/** 2 large, 1 medium, 0 small; -1 for the ship, its flame and its wreck. */
	public int size = -1;
	public int x;
	public int y;
	public int velX;
	public int velY;
	public int angle;
	/** 3 while the ship flies, 2 while its wreck fades, 0 once the run is over. */
	public int phase;
	/** Time left to blink, safe from rocks. */
	public int blinkTicks;
	/** The wreck's lines still alive; for the flame, how far it reaches this frame. */
	public int liveCount;
	public Particle lines;

	public static void bind(GameScreen gameScreen) {
		screen = gameScreen;
	}

	public static void clearAll() {
		firstLayer = null;
		particleHead = null;
		effectHead = null;
	}

	public static void releaseAll() {
		clearAll();
		screen = null;
	}

	/**
	 * A rock at pixel x, y drifting in any direction, smaller ones faster: up to 24 pixels a
	 * second on each axis for a large one, 48 for a small one.
	 */
	public static void spawn(int size, int x, int y) {
		GameObject rock = new GameObject();
		int speed = 48 - 12 * size;
		rock.size = size;
		rock.x = x << 20;
		rock.y = y << 20;
		rock.velX = GameMidlet.randomInt(2 * speed + 1) - speed << 10;
		rock.velY = GameMidlet.randomInt(2 * speed + 1) - speed << 10;
		rock.nextLayer = firstLayer;
		firstLayer = rock;
	}

	/**
	 * Moves the rocks, the shots and the debris. A shot inside a rock's square hits it and is
	 * spent.
	 */
	public static void advanceTime(long dt) {
		for (GameObject rock = firstLayer; rock != null; rock = rock.nextLayer) {
			rock.fly(dt);
		}
		for (Particle shot = particleHead; shot != null; shot = shot.next) {
			shot.posX = wrap(shot.posX, GameScreen.screenWidth);
			shot.posY = wrap(shot.posY, GameScreen.screenHeight);
			shot.update(dt);
			for (GameObject rock = firstLayer; rock != null && shot.life > 0; rock = rock.nextLayer) {
				if (rock.meets(shot.posX >> 20, shot.posY >> 20, shot.posX >> 20, shot.posY >> 20)) {
					shot.life = 0;
					rock.hit();
				}
			}
		}
		for (Particle bit = effectHead; bit != null; bit = bit.next) {
			bit.update(dt);
		}
	}

	/**
	 * Draws the list and returns it without the members whose life has run out, linked afresh
	 * (Particle.draw unlinks each one it draws).
	 */
	public static Particle drawList(Graphics g, Particle head) {
		Particle kept = null;
		while (head != null) {
			Particle next = head.next;
			if (head.life > 0) {
				head.draw(g);
				head.next = kept;
				kept = head;
			}
			head = next;
		}
		return kept;
	}

	public static int wrap(int position, int span) {
		if (position < -16 << 20) {
			return position + (span + 32 << 20);
		}
		return position >= span + 16 << 20 ? position - (span + 32 << 20) : position;
	}

	public void fly(long dt) {
		x = wrap((int)(x + (velX * dt >> 10)), GameScreen.screenWidth);
		y = wrap((int)(y + (velY * dt >> 10)), GameScreen.screenHeight);
	}

	/**
	 * True when the box from x1, y1 to x2, y2 (pixels) overlaps this rock's square.
	 */
	public boolean meets(int x1, int y1, int x2, int y2) {
		int half = 4 << size;
		return x2 >= (x >> 20) - half && x1 < (x >> 20) + half && y2 >= (y >> 20) - half && y1 < (y >> 20) + half;
	}

	/**
	 * Scores, scatters four bits of debris and takes the rock out; a large or medium one leaves
	 * two of the next size down in its place.
	 */
	public void hit() {
		screen.addScore(SCORES[size]);
		for (int i = 0; i < 4; ++i) {
			Particle bit = new Particle();
			bit.x1 = bit.x2 = x >> 20;
			bit.y1 = bit.y2 = y >> 20;
			bit.initParticle(2);
			bit.next = effectHead;
			effectHead = bit;
		}
		if (firstLayer == this) {
			firstLayer = nextLayer;
		} else {
			GameObject rock = firstLayer;
			while (rock.nextLayer != this) {
				rock = rock.nextLayer;
			}
			rock.nextLayer = nextLayer;
		}
		if (size > 0) {
			spawn(size - 1, x >> 20, y >> 20);
			spawn(size - 1, x >> 20, y >> 20);
		}
	}

	/**
	 * The ship back in the middle, still, heading up and blinking for 3 seconds, with its three
	 * lines: side, back and side.
	 */
	public void rebuild() {
		x = GameScreen.screenWidth << 19;
		y = GameScreen.screenHeight << 19;
		velX = 0;
		velY = 0;
		angle = 786432;
		phase = 3;
		blinkTicks = 3 << 20;
		lines = null;
		for (int i = 0; i < 3; ++i) {
			Particle line = new Particle();
			line.shapeIndex = i & 1;
			line.child = lines;
			lines = line;
		}
	}

	/** Turns three quarters of a turn a second, left against the clock. */
	public void move(long dt, boolean left) {
		angle += (int)((left ? -786432L : 786432L) * dt >> 20);
	}

	/** Thrust: 96 pixels a second more each second along the heading. */
	public void thrust(long dt) {
		velX += (int)(SpriteLayer.cos(angle, 3) * 12288L * dt >> 20);
		velY += (int)(SpriteLayer.sin(angle, 3) * 12288L * dt >> 20);
	}

	/** A shot from the nose at 120 pixels a second on top of the ship's speed, for 1.5 s. */
	public void shoot() {
		Particle shot = new Particle();
		shot.posX = x + (SpriteLayer.cos(angle, 3) << 20);
		shot.posY = y + (SpriteLayer.sin(angle, 3) << 20);
		shot.velX = SpriteLayer.cos(angle, 3) * 15 + (velX >> 10);
		shot.velY = SpriteLayer.sin(angle, 3) * 15 + (velY >> 10);
		shot.angle = angle;
		shot.angularSpeed = 0;
		shot.shapeIndex = 2;
		shot.life = 1572864;
		shot.update(0);
		shot.next = particleHead;
		particleHead = shot;
	}

	/**
	 * The wreck moves its lines and is true in the frame its last one fades. The flame flickers.
	 * The ship, while it flies, blinks down, loses its speed at a rate of once a second (so it
	 * tops out at 96 pixels a second) and moves; once out of blinking, a rock that meets one of
	 * its lines as last drawn (or hidden) is hit and breaks the ship into a wreck of them, which
	 * costs a star. Until that wreck has faded the ship is then gone, and true once it has.
	 */
	public boolean step(long dt) {
		if (this == screen.particles) {
			liveCount = 0;
			for (Particle line = lines; line != null; line = line.child) {
				line.update(dt);
				if (line.life > 0) {
					++liveCount;
				}
			}
			return lines != null && liveCount == 0;
		}
		if (this == screen.effectBoard) {
			liveCount = GameMidlet.randomInt(2) * 2 + 2;
			return false;
		}
		if (phase == 2) {
			return screen.particles.liveCount == 0;
		}
		if (phase != 3) {
			return false;
		}
		blinkTicks = (int)Math.max(0L, blinkTicks - dt);
		velX -= (int)(velX * dt >> 20);
		velY -= (int)(velY * dt >> 20);
		fly(dt);
		for (GameObject rock = firstLayer; rock != null && blinkTicks == 0; rock = rock.nextLayer) {
			for (Particle line = lines; line != null; line = line.child) {
				if (rock.meets(line.minX, line.minY, line.maxX, line.maxY)) {
					--screen.starCount;
					screen.particles.lines = lines;
					screen.particles.liveCount = 3;
					for (line = lines; line != null; line = line.child) {
						line.initParticle(line.shapeIndex);
					}
					lines = null;
					phase = 2;
					rock.hit();
					return false;
				}
			}
		}
		return false;
	}

	/** Places the ship's lines for this frame without drawing them. */
	public void hide() {
		int i = 0;
		for (Particle line = lines; line != null; line = line.child) {
			line.x1 = cornerX(i);
			line.y1 = cornerY(i);
			line.x2 = cornerX(++i);
			line.y2 = cornerY(i);
			line.normalizeBounds();
		}
	}

	public int cornerX(int corner) {
		return (x >> 20) + SpriteLayer.cos(angle + HULL[corner % 3], 3);
	}

	public int cornerY(int corner) {
		return (y >> 20) + SpriteLayer.sin(angle + HULL[corner % 3], 3);
	}

	/**
	 * A rock from its sheet frame, the flame as two lines from the ship's tail corners to a tip
	 * 10 or 12 pixels behind its middle, the flying ship and the wreck as lines.
	 */
	public void draw(Graphics g) {
		if (size >= 0) {
			Sprite sheet = screen.fxSprite;
			sheet.draw(g, 2 - size, (x >> 20) - (4 << size), (y >> 20) - (sheet.getHeight() >> 1));
			return;
		}
		if (this == screen.effectBoard) {
			int tipX = (x >> 20) - SpriteLayer.cos(angle, 3) * (liveCount + 8) / 8;
			int tipY = (y >> 20) - SpriteLayer.sin(angle, 3) * (liveCount + 8) / 8;
			g.setColor(0xff8000);
			g.drawLine(cornerX(1), cornerY(1), tipX, tipY);
			g.drawLine(cornerX(2), cornerY(2), tipX, tipY);
			return;
		}
		if (this == screen.board) {
			if (phase != 3) {
				return;
			}
			hide();
		}
		for (Particle line = lines; line != null; line = line.child) {
			line.draw(g);
		}
	}

	public void copyFrom(GameObject other) {
		x = other.x;
		y = other.y;
		angle = other.angle;
	}

	public void clear() {
		lines = null;
		liveCount = 0;
	}
}
