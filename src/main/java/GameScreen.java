/*
 * Runs one play screen as a state machine driven by GameCanvas2. drawFrame is called each frame
 * and draws or advances by state, while the key and touch handlers set held-input flags or change
 * state. State 0 shows level and best score; FIRE passes through 1 into play at 2, and goToPause
 * leads to 3. nextLevel sets 4, FIRE then leads through 5 and 7 to 6, which resets to 0. endRun
 * sets 8, and FIRE then leads to 9 and a full reset. exitToMenu sets resultCode 3, which
 * GameCanvas2 reads through getResult and answers by creating Stage(3).
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen {
    /**
     * Read once from GameMidlet when the class loads; used for layout and spawn positions.
     */
    public static final int screenWidth = GameMidlet.getDisplayWidth();
    public static final int screenHeight = GameMidlet.getDisplayHeight();
    public static final int variantCount = GameCanvas2.variantTotal;
    /**
     * A nonzero value makes GameCanvas2 leave this screen. exitToMenu sets it to 3.
     */
    public int resultCode = 0;
    public Sprite digitSprite;
    public Sprite fxSprite;
    public Sprite headerSprite;
    public Sprite laneSprite;
    /**
     * True once a key has set a held flag. While false, drawPlayfield rebuilds the held flags from
     * touches each frame. onTouchStart clears it.
     */
    public boolean inputHandled;
    public boolean laneRightHeld;
    public boolean laneMidLeftHeld;
    public boolean laneMidRightHeld;
    public boolean laneLeftHeld;
    public boolean needsRepaint = true;
    /**
     * Fixed point where 1 << 20 means finished. It animates the shown score from prevScore to
     * score, and addScore restarts it at 0.
     */
    public int scrollProgress;
    /**
     * Three on a full reset, plus one for each threshold crossed in addScore. When it is 0 and
     * board.step reports true, the run ends.
     */
    public int starCount;
    public int score;
    public int prevScore;
    public int scoreMarker;
    /**
     * Counts down in drawPlayfield's dt units, not milliseconds, between repeated shots.
     */
    public int timerMs;
    public int state;
    /**
     * Starts from the saved GameMidlet.startLevel, which nextLevel increments along with it.
     */
    public int levelNumber = GameMidlet.startLevel;
    /**
     * Captured by goToPause or by the paused check in drawFrame. resumeGame restores both, and
     * exitToMenu restores the delay.
     */
    public int savedFrameDelay;
    public int savedState;
    public boolean blinkOn;
    public String startText;
    public String titleText;
    public String pausedText;
    public String continueText;
    public String playerLabel;
    public String menuText;
    public String scoreLabelText;
    public String scoreHeader;
    public String bestLabelText;
    public Sprite background;
    public Sprite levelSprite;
    public GameObject particles;
    public GameObject board;
    public GameObject effectBoard;
    /**
     * Alternates each frame while sweep mode and the drop flag are on, so the effect board is
     * drawn every other frame.
     */
    public boolean sweepPending;
    /**
     * Time of the previous tap above the lane strip, used for the double-tap pause; 0 means no
     * earlier tap.
     */
    public long lastTouchMs;
    /**
     * Time of the previous drawPlayfield call; 0 makes the next dt 0.
     */
    public long lastTickMs;

    public GameScreen() {
        this.inputHandled = false;
        this.sweepPending = false;
        this.laneRightHeld = false;
        this.laneLeftHeld = false;
        this.laneMidLeftHeld = false;
        // clearTouches goes through GameMidlet.currentScreen, which must already be set when a
        // GameScreen is built.
        this.reset(true);
        this.clearTouches();
    }

    public void reset(boolean full) {
        this.state = 0;
        this.blinkOn = true;
        this.needsRepaint = true;
        // A partial reset, used between levels, keeps stars and score.
        if (full) {
            this.starCount = 3;
            this.score = 0;
            this.scoreMarker = 0;
        }
        // Marks the score animation as finished, so the shown score equals score at once.
        this.scrollProgress = 1 << 20;
        GameObject.bind(this);
        GameObject.clearAll();
        // Level art is dropped and GameMidlet's cache is cleared before new art loads, which
        // lowers peak memory.
        this.levelSprite = null;
        this.background = null;
        System.gc();
        GameMidlet.clearCache();
        // The HUD and lane sprites, board and particles are created once per GameScreen and
        // reused. effectBoard is rebuilt on every reset.
        if (this.digitSprite == null) {
            this.fxSprite = Sprite.load("/k22.hex");
            this.headerSprite = Sprite.load("/k20.hex");
            this.laneSprite = Sprite.load("/k23.hex");
            this.digitSprite = Sprite.load("/k21.hex");
        }
        if (this.board == null) {
            this.particles = new GameObject();
            this.board = new GameObject();
        }
        this.effectBoard = new GameObject();
        // Background variants cycle through variantCount. Example: with 4 variants, level 6 uses 1
        // + (5 % 4) = 2.
        this.background = new Sprite(8256, 1 + (this.levelNumber - 1) % variantCount);
        this.board.rebuild();
        this.particles.clear();
        int spawnY = 0;
        // Spawns three objects at each side edge. With a height of 208, spawnY runs 0, 104, 208,
        // then wraps (312 - 208 - 104 = 0) and repeats 0, 104, 208.
        for (int i = 0; i < 6; ++i) {
            GameObject.spawn(2, i < 3 ? 0 : screenWidth, spawnY);
            spawnY += screenHeight >> 1;
            if (spawnY <= screenHeight) continue;
            spawnY = spawnY - screenHeight - (screenHeight >> 1);
        }
        // Texts are read again from GameMidlet resource lines on every reset.
        this.startText = GameMidlet.readResourceLine(10);
        this.titleText = GameMidlet.readResourceLine(5);
        this.pausedText = GameMidlet.readResourceLine(15);
        this.continueText = GameMidlet.readResourceLine(7);
        this.playerLabel = GameMidlet.readResourceLine(6);
        this.menuText = GameMidlet.readResourceLine(8);
        this.scoreLabelText = GameMidlet.readResourceLine(9);
        this.scoreHeader = GameMidlet.readResourceLine(12);
        this.bestLabelText = GameMidlet.readResourceLine(11);
        GameCanvas2.setFrameDelay(25);
    }

    /**
     * GameMidlet.bestScore is saved only when beaten.
     */
    public void endRun() {
        if (score > GameMidlet.bestScore) {
            GameMidlet.bestScore = score;
            GameMidlet.saveProgress();
        }
        state = 8;
    }

    public void markDirty() {
        this.needsRepaint = true;
    }

    public void onIdle() {
    }

    public void nextLevel() {
        GameMidlet.startLevel++;
        ++this.levelNumber;
        GameMidlet.saveProgress();
        this.state = 4;
    }

    public void goToPause(boolean fromKeyboard) {
        // Pausing is ignored in state 5. The state and delay are saved only when not already
        // paused, so resuming returns to the state before the pause rather than to 3.
        if (state == 5) {
            return;
        }
        if (state != 3) {
            savedFrameDelay = GameCanvas2.getFrameDelay();
            savedState = state;
        }
        state = 3;
    }

    public void resumeGame() {
        GameCanvas2.setFrameDelay(savedFrameDelay);
        state = savedState;
        clearTouches();
        markDirty();
    }

    public boolean isSelectKey(int keyCode) {
        return keyCode == GameCanvas2.keyLeft;
    }

    public boolean isRightKey(int keyCode) {
        return keyCode == GameCanvas2.keyRight;
    }

    public void exitToMenu() {
        GameCanvas2.setFrameDelay(savedFrameDelay);
        onIdle();
        this.resultCode = 3;
    }

    public void addScore(int bonus) {
        prevScore = score;
        score += bonus;
        scrollProgress = 0;
        // A star is won when the score first passes 1250 or crosses a multiple of 2500. Example: a
        // marker of 1000 and score 1300 passes 1250. A marker of 2400 and score 2600 gives 2400 >
        // 100, so the remainder wrapped.
        if (scoreMarker < 1250 && score >= 1250 || scoreMarker % 2500 > score % 2500) {
            ++starCount;
        }
        scoreMarker = score;
    }

    public void onKey(int keyCode, int gameAction) {
        // Select toggles pause. The right key leaves through exitToMenu when paused. Both keys are
        // ignored in states 4 and 5.
        if (isSelectKey(keyCode)) {
            if (state == 4 || state == 5) return;
            if (state == 3) {
                resumeGame();
                return;
            }
            goToPause(true);
            return;
        }
        if (isRightKey(keyCode)) {
            if (state == 4 || state == 5) return;
            if (state == 3) {
                exitToMenu();
                return;
            }
            goToPause(false);
            return;
        }
        switch (keyCode) {
            // The * key skips a level, but only for premium.
            case Canvas.KEY_STAR: {
                if (!Stage.premium) return;
                nextLevel();
                return;
            }
            default:
                break;
        }
        // UP holds thrust, RIGHT and LEFT turn, and FIRE advances the state or, during play,
        // holds the repeating shot.
        switch (gameAction) {
            case Canvas.UP: {
                laneRightHeld = true;
                inputHandled = true;
                return;
            }
            case Canvas.RIGHT: {
                laneMidLeftHeld = true;
                inputHandled = true;
                return;
            }
            case Canvas.FIRE: {
                switch (state) {
                    // nextLevel has already raised levelNumber, so levelNumber - 2 picks the level
                    // just finished. Example: finishing level 3 makes 4, and 1 + (4 - 2) % n
                    // equals the 1 + (3 - 1) % n that level 3's background used.
                    case 4: {
                        levelSprite = null;
                        System.gc();
                        GameMidlet.clearCache();
                        levelSprite = Sprite.create(1 + (levelNumber - 2) % variantCount, 64);
                        state = 5;
                        return;
                    }
                    case 8: {
                        state = 9;
                        return;
                    }
                    case 5: {
                        state = 7;
                        return;
                    }
                    case 0: {
                        state = 1;
                        return;
                    }
                    // Zeroing the timer makes the first shot fire on the next frame with a
                    // positive dt, since 0 - dt < 0.
                    case 2: {
                        laneMidRightHeld = true;
                        timerMs = 0;
                        inputHandled = true;
                        return;
                    }
                }
                return;
            }
            case Canvas.LEFT: {
                laneLeftHeld = true;
                inputHandled = true;
                return;
            }
        }
    }

    public void onKeyReleased(int keyCode, int gameAction) {
        // A pause or exit key that also maps to a game action would otherwise clear that action's
        // held flag on release.
        if (isSelectKey(keyCode) || isRightKey(keyCode)) return;
        switch (gameAction) {
            case Canvas.UP: {
                laneRightHeld = false;
                return;
            }
            case Canvas.RIGHT: {
                laneMidLeftHeld = false;
                return;
            }
            case Canvas.FIRE: {
                laneMidRightHeld = false;
                return;
            }
            case Canvas.LEFT: {
                laneLeftHeld = false;
                return;
            }
        }
    }

    public void clearTouches() {
        GameMidlet.currentScreen.setButtonA(0, 0, 0, 0);
        GameMidlet.currentScreen.setButtonB(0, 0, 0, 0);
    }

    /**
     * Any touch hands input back to the touch path in drawPlayfield. During play, a touch in the
     * bottom strip at x 90 to 131 starts the shot at once with the timer at 0. Outside play it
     * returns false and does nothing more.
     */
    public boolean onTouchStart(int x, int y, boolean pressedOnKey) {
        inputHandled = false;
        if (state != 2) return false;
        for (int i = 0; i < GameMidlet.currentScreen.touchCount; ++i) {
            int touchX = GameMidlet.currentScreen.touchX[i];
            if (GameMidlet.currentScreen.touchY[i] < 180 || touchX < 90 || touchX >= 132) continue;
            laneMidRightHeld = true;
            timerMs = 0;
        }
        return true;
    }

    public boolean onTouchEnd(int x, int y, boolean pressedOnKey) {
        long now;
        // After a level, any tap acts as FIRE and returns true, so GameCanvas2 sends no button
        // key.
        if (state == 4 || state == 5) {
            onKey(0, Canvas.FIRE);
            return true;
        }
        if (state == 2) {
            now = System.currentTimeMillis();
            // Taps in the lane strip below y 172 do not count toward a double tap and reset it.
            // Two taps above the strip within 400 ms pause the game.
            if (y > 172) {
                lastTouchMs = 0L;
                return false;
            }
            if (now - lastTouchMs < 400L) {
                goToPause(true);
                return true;
            }
            lastTouchMs = now;
            return false;
        }
        // A tap over an on-screen button returns false so GameCanvas2 turns it into a key.
        // Anywhere else it acts as FIRE.
        if (pressedOnKey) return false;
        onKey(0, Canvas.FIRE);
        return false;
    }

    public void drawPlayfield(Graphics graphics) {
        long now = System.currentTimeMillis();
        // Outside play lastTickMs is cleared, so the first play frame after another state gets dt
        // 0 instead of a jump.
        if (state != 2) {
            lastTickMs = 0L;
        }
        // elapsed time in 1/1048576 s units, capped at 0.1 s
        long dt = lastTickMs == 0L ? 0L : Math.min((now - lastTickMs << 20) / 1000L, 104857L);
        lastTickMs = now;
        background.draw(graphics, 0, 0, 0);
        boolean sweepMode = board.phase == 3;
        boolean showBoard = true;
        // Read before the touch flags are recomputed, so with touch input it holds the previous
        // frame's rightmost lane.
        boolean dropRequested = laneRightHeld;
        if (!inputHandled) {
            laneLeftHeld = false;
            laneMidLeftHeld = false;
            laneMidRightHeld = false;
            laneRightHeld = false;
            if (state == 2) {
                // Lanes sit in the strip at y 180 and below: x -32..39, 44..85, 90..131 and
                // 136..207. Touches in the gaps set nothing. Each lit lane is drawn highlighted.
                for (int i = 0; i < GameMidlet.currentScreen.touchCount; ++i) {
                    int x = GameMidlet.currentScreen.touchX[i];
                    if (GameMidlet.currentScreen.touchY[i] < 180) continue;
                    laneLeftHeld |= x >= -32 && x < 40;
                    laneMidLeftHeld |= x >= 44 && x < 86;
                    laneMidRightHeld |= x >= 90 && x < 132;
                    laneRightHeld |= x >= 136 && x < 208;
                }
            }
            if (laneLeftHeld) {
                laneSprite.draw(graphics, 0, -32, 180);
            }
            if (laneMidLeftHeld) {
                laneSprite.draw(graphics, 1, 44, 180);
            }
            if (laneMidRightHeld) {
                laneSprite.draw(graphics, 2, 90, 180);
            }
            if (laneRightHeld) {
                laneSprite.draw(graphics, 3, 136, 180);
            }
        }
        GameObject.advanceTime(dt);
        if (this.particles.step(dt)) {
            this.particles.clear();
        }
        if (dropRequested) {
            this.board.thrust(dt);
        }
        if (laneLeftHeld) {
            this.board.move(dt, true);
        }
        if (laneMidLeftHeld) {
            this.board.move(dt, false);
        }
        // A true result rebuilds the board. With no stars left, the run ends and the board returns
        // to phase 0.
        if (this.board.step(dt)) {
            this.board.rebuild();
            if (this.starCount == 0) {
                this.endRun();
                this.board.phase = 0;
            }
        }
        // Bit 7 of the millisecond clock flips every 128 ms, so during play the board blinks while
        // blinkTicks is positive.
        if (state == 2 && this.board.blinkTicks > 0 && (now >> 7 & 1L) == 1L) {
            showBoard = false;
        } else if (sweepMode && dropRequested && sweepPending) {
            effectBoard.copyFrom(board);
            effectBoard.step(dt);
        }
        if (state == 2) {
            if (laneMidRightHeld) {
                // When the countdown drops below zero it restarts at 314572 units, about 0.3 s. A
                // shot fires only in sweep mode.
                timerMs = (int)((long)timerMs - dt);
                if (timerMs < 0) {
                    timerMs = 314572;
                    if (sweepMode) {
                        this.board.shoot();
                    }
                }
            }
        } else {
            sweepPending = false;
        }
        this.particles.draw(graphics);
        for (GameObject layer = GameObject.firstLayer; layer != null; layer = layer.nextLayer) {
            layer.draw(graphics);
        }
        if (showBoard) {
            this.board.draw(graphics);
            // The first frame of a held sweep only sets sweepPending. The next frame copies and
            // steps the board into effectBoard, draws it and clears the flag.
            if (sweepMode && dropRequested) {
                if (sweepPending) {
                    effectBoard.draw(graphics);
                    sweepPending = false;
                } else {
                    sweepPending = true;
                }
            }
        } else {
            this.board.hide();
        }
        // drawList returns the new list head, which is stored back.
        GameObject.particleHead = GameObject.drawList(graphics, GameObject.particleHead);
        GameObject.effectHead = GameObject.drawList(graphics, GameObject.effectHead);
        int hudY = 1;
        headerSprite.draw(graphics, 0, 1, hudY);
        headerSprite.draw(graphics, 1, screenWidth - headerSprite.getWidth() - digitSprite.getWidth() - 2, hudY);
        int divisor = 10000;
        int dx = headerSprite.getWidth() + 2;
        boolean seenNonZero = false;
        // Example: prevScore 100, score 200 and scrollProgress 1 << 19 show 100 + 100 * (1 << 19)
        // / (1 << 20) = 150.
        scrollProgress = (int)((long)scrollProgress + dt);
        int displayScore;
        if (scrollProgress < 1 << 20) {
            displayScore = prevScore + (score - prevScore) * scrollProgress / (1 << 20);
        } else {
            scrollProgress = 1 << 20;
            displayScore = score;
        }
        int remaining = Math.min(displayScore, 99999);
        // Leading zeros are skipped and the value is capped at 99999. Example: 1205 skips the
        // 10000s digit and draws 1, 2, 0, 5. A score of 0 still draws one 0 because divisor 1
        // always counts.
        while (divisor > 0) {
            int digit = remaining / divisor;
            if (digit > 0 || divisor == 1) {
                seenNonZero = true;
            }
            if (seenNonZero) {
                digitSprite.draw(graphics, digit, dx, hudY);
                dx += digitSprite.getWidth();
            }
            remaining -= digit * divisor;
            divisor /= 10;
        }
        // The star count is shown as one digit, capped at 9.
        digitSprite.draw(graphics, Math.min(starCount, 9), screenWidth - digitSprite.getWidth() - 1, hudY);
        // During play the level is complete once there are no object layers and no live particles.
        if (state == 2 && GameObject.firstLayer == null && particles.liveCount == 0) {
            nextLevel();
        }
    }

    public void drawCenteredText(Graphics graphics, String title, String score, boolean clearedBoard) {
        int titleY;
        // Example: with fontHeight 10 and lineGap 2, the title sits 12 pixels above the centred
        // score line, or 6 when there is no score line.
        int lineHeight = (Stage.fontHeight + Stage.lineGap) / (score == null ? 2 : 1);
        int textY = screenHeight - Stage.fontHeight >> 1;
        GameMidlet.drawGlyphs(graphics, title, GameMidlet.centerMarker, textY - lineHeight);
        if (score != null) {
            GameMidlet.drawGlyphs(graphics, score, GameMidlet.centerMarker, textY);
        }
        // The continue text blinks below the score, or sits on the bottom row when clearedBoard is
        // set.
        if (blinkOn) {
            titleY = textY + lineHeight;
            if (clearedBoard) {
                titleY = screenHeight - Stage.fontHeight - 1;
            }
            GameMidlet.drawGlyphs(graphics, continueText, GameMidlet.centerMarker, titleY);
        }
    }

    public void drawFrame(Graphics graphics) {
        // For premium, a released tap in the top-left 20-pixel corner skips a level, except in
        // state 4.
        if (GameMidlet.currentScreen.released && Stage.premium && state != 4 && GameMidlet.currentScreen.pointerX < 20 && GameMidlet.currentScreen.pointerY < 20) {
            nextLevel();
        }
        // State 7 draws the level picture and start text once, then becomes 6. On the next frame,
        // 6 skips drawing and does a partial reset back to state 0.
        if (state == 7) {
            levelSprite.draw(graphics, 0, 0, 0);
            int textY = (screenHeight - GameMidlet.defaultFont.getHeight() >> 1) - (Stage.fontHeight >> 1);
            GameMidlet.drawGlyphs(graphics, startText, GameMidlet.centerMarker, textY);
            this.state = 6;
            return;
        }
        if (state != 6) {
            if (state == 5) {
                levelSprite.draw(graphics, 0, 0, 0);
            } else {
                drawPlayfield(graphics);
            }
        }
        switch (state) {
            case 6: {
                reset(false);
                return;
            }
            case 9: {
                this.reset(true);
                return;
            }
            case 0: {
                // Title, end and level screens run at 200 ms frames so blinkOn alternates visibly;
                // markDirty requests each redraw.
                GameCanvas2.setFrameDelay(200);
                drawCenteredText(graphics, new StringBuffer().append(playerLabel).append(" ").append(levelNumber).toString(), new StringBuffer().append(bestLabelText).append(" ").append(GameMidlet.bestScore).toString(), false);
                blinkOn = !blinkOn;
                markDirty();
                return;
            }
            case 1: {
                GameCanvas2.setFrameDelay(25);
                GameMidlet.paused = false;
                state = 2;
                markDirty();
                return;
            }
            case 8: {
                GameCanvas2.setFrameDelay(200);
                drawCenteredText(graphics, scoreLabelText, new StringBuffer().append(scoreHeader).append(" ").append(score).toString(), false);
                blinkOn = !blinkOn;
                markDirty();
                return;
            }
            case 4: {
                GameCanvas2.setFrameDelay(200);
                drawCenteredText(graphics, menuText, null, false);
                blinkOn = !blinkOn;
                markDirty();
                return;
            }
            case 5: {
                drawCenteredText(graphics, "", null, true);
                blinkOn = !blinkOn;
                return;
            }
            case 2: {
                // GameMidlet.paused moves play into state 3, saving state and delay. It clears the
                // held flags so nothing is still held when play resumes.
                if (GameMidlet.paused) {
                    GameMidlet.paused = false;
                    if (state != 3) {
                        savedState = state;
                        savedFrameDelay = GameCanvas2.getFrameDelay();
                    }
                    state = 3;
                    laneMidRightHeld = false;
                    laneRightHeld = false;
                    laneLeftHeld = false;
                    laneMidLeftHeld = false;
                    return;
                }
                return;
            }
            case 3: {
                GameCanvas2.setFrameDelay(200);
                if (GameMidlet.paused) {
                    GameMidlet.paused = false;
                }
                if (blinkOn) {
                    String label = titleText;
                    String right = pausedText;
                    GameMidlet.drawLabel(graphics, label, 1, screenHeight - Stage.fontHeight - 1);
                    // The value drawGlyphs returns for a null Graphics is used as the text width,
                    // so the paused label ends one pixel from the right edge.
                    GameMidlet.drawLabelRight(graphics, right, GameScreen.screenWidth - GameMidlet.drawGlyphs(null, right, 0, 0) - 1, screenHeight - Stage.fontHeight - 1);
                }
                blinkOn = !blinkOn;
                markDirty();
            }
        }
    }

    public int getResult() {
        // Called every frame by GameCanvas2. A nonzero result calls GameObject.releaseAll before
        // the screen is replaced.
        if (resultCode != 0) {
            GameObject.releaseAll();
        }
        return resultCode;
    }
}
