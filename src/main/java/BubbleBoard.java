/*
 * Runs a bubble-shooter board on a MIDP canvas. reset builds a grid of staggered rows filled with
 * random colours and loads the sprites and buffers; keyPressed and the pointer handlers change
 * gameState; paint dispatches on gameState and calls paintGame to draw the board. paintGame moves
 * each shot through phase (aim, flight, popping, end) using elapsed time in 20-bit fixed point. It
 * draws over a background buffer that drawBoard re-renders whenever the grid changes. When a shot
 * lands, findTarget, popCluster and floodFill work on the shared visited array, and every removed
 * bubble becomes a PopEffect that paintGame animates until the list is empty.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BubbleBoard {
    public static final int boardWidth = GameUtil.getScreenWidth();
    public static final int boardHeight = GameUtil.getScreenHeight();
    public static final int levelCount = GameTimer.LAYOUT_DEPTH;
    /**
     * One quarter cycle of 64 entries; sinFixed mirrors and negates it to cover all 256 steps of a
     * full cycle.
     */
    public static final byte[] sineTable = {
        0, 2, 4, 7, 9, 12, 14, 17, 19, 21,
        24, 26, 29, 31, 33, 35, 38, 40, 42, 44,
        47, 49, 51, 53, 55, 57, 59, 61, 63, 65,
        67, 68, 70, 72, 74, 75, 77, 78, 80, 81,
        83, 84, 85, 87, 88, 89, 90, 91, 92, 93,
        94, 94, 95, 96, 97, 97, 98, 98, 98, 99,
        99, 99, 99, 99
    };
    /**
     * Pixel row of the shooter ball's centre, 19 pixels above the bottom edge.
     */
    public static final int boardTop = boardHeight - 8 - 11;
    /**
     * Counts grid rows, not columns: each row is 14 pixels tall after a 1 pixel top margin, so a
     * 208-pixel screen gives (208 - 14) / 14 = 13 rows.
     */
    public static final int columns = (boardHeight - 1 - 13) / 14;
    /**
     * Board width in the same 20-bit fixed point as ballPosX, so moveBall can compare them
     * directly.
     */
    public static final int boardWidthFixed = boardWidth << 20;
    public static final int arrowTop = boardTop + 8 - 1;

    /**
     * Top-left pixel of each cell, indexed [column][row] and filled by layoutGrid.
     */
    public int[][] bubbleX;
    public int[][] bubbleY;
    public int shooterY;
    public int ballX;
    public int ballY;
    public byte currentColour;
    public byte nextColour;
    public int[] colourCount;
    public long animPhase;
    /**
     * Fixed-point aim; shifted right by 14 it gives the 256-step table index, so the start value
     * 2097152 is index 128, which gives zero horizontal offset.
     */
    public long aimAngle;
    /**
     * Pixel offset from ball to aim cursor, shifted left by 20; moveBall scales it by elapsed
     * time.
     */
    public long velocityX;
    public long velocityY;
    /**
     * Turn speeds that build up while a direction key is held and return to zero on release.
     */
    public long accelLeft;
    public long accelRight;
    public long savedAim;
    /**
     * Ball centre in 20-bit fixed point; ballX and ballY are the whole-pixel parts.
     */
    public long ballPosX;
    public long ballPosY;
    /**
     * floodFill marks: 0 unvisited, 1 reached but of another colour, 2 matched and counted.
     */
    public byte visited[][];
    /**
     * 0 idle, 1 first aiming frame, 2 aiming, 3 ball in flight, 4 popping, 5 popping after the
     * last bubble went, 6 board reached bottom.
     */
    public int phase;
    public SpriteSheet overlay;
    public SpriteSheet bannerSprite;
    public SpriteSheet bubbleSprite;
    public SpriteSheet arrowSprite;
    public SpriteSheet[] bubbleFrames;
    public SpriteSheet nextBubbleSprite;
    public SpriteSheet shotsSprite;
    public boolean leftHeld;
    public int level = GameUtil.startLevel;
    /**
     * Cell count of each row, 11 or 10 depending on indentation.
     */
    public int[] columnHeights;
    /**
     * Misses remaining before addRow pushes a new row in; refilled from dropInterval.
     */
    public byte shotsLeft;
    public int hitColumn;
    public int hitRow;
    /**
     * 0 title, 1 starting, 2 playing, 3 paused, 4 level complete, 5 showing overlay, 7 loading
     * text, 6 reload, 8 game over, 9 full restart.
     */
    public int gameState;
    public byte grid[][];
    public int cursorX;
    public int cursorY;
    public boolean blink;
    public int savedTime;
    public int savedState;
    public long lastTime;
    public boolean dirty = true;
    public boolean rightHeld;
    public int score;
    public String pauseLeftText;
    public String gameOverText;
    public String loadedTexts;
    public String titleText;
    public String loadingText;
    public String pressKeyText;
    public String pauseRightText;
    public String levelCompleteText;
    public int touchStartX;
    public long lastTapTime;
    public boolean dragging;
    public int highlightColour;
    /**
     * Set to 3 by exitGame and handed out by consumeStep.
     */
    public int pendingStep = 0;
    public SpriteSheet hudSprite;
    public static Graphics bufferGraphics;
    public static Image bufferImage;
    public static Graphics uiGraphics;
    public static Image uiImage;

    /**
     * The arrays must exist before reset(true), which lays out and fills them.
     */
    public BubbleBoard() {
        this.bubbleFrames = new SpriteSheet[9];
        this.visited = new byte[11][columns];
        this.grid = new byte[11][columns];
        this.bubbleX = new int[11][columns];
        this.bubbleY = new int[11][columns];
        this.columnHeights = new int[columns];
        this.colourCount = new int[4];
        reset(true);
        resetInput();
    }

    /**
     * The argument is the length of the row just above row 0, so each row flips between 11
     * unindented cells and 10 cells indented by 8 pixels; layoutGrid(10) makes row 0 eleven cells
     * at x 0, 16, ..., 160, y 1, and row 1 ten cells from x 8 at y 15.
     */
    public void layoutGrid(int length) {
        int y = 1;
        for (int row = 0; row < columns; row++) {
            int x = 0;
            int indent;
            // rows alternate between 11 bubbles and 10 indented bubbles
            if (length == 11) {
                indent = 8;
                length = 10;
            } else {
                indent = 0;
                length = 11;
            }
            this.columnHeights[row] = length;
            for (int col = 0; col < length; col++) {
                this.bubbleX[col][row] = x + indent;
                this.bubbleY[col][row] = y;
                x += 16;
            }
            y += 14;
        }
    }

    /**
     * Returns true and removes bubbles only if the landed bubble joins a same-colour group of at
     * least three; removals are staggered through the time value that removeBubble returns.
     */
    public boolean popCluster(int column, int row) {
        int time = 0;
        for (int r = 0; r < columns; r++) {
            for (int c = 0; c < 11; c++)
                this.visited[c][r] = 0;
        }
        // visited must be all zero here, because floodFill skips any marked cell.
        if (floodFill(false, this.grid[column][row], column, row, 0) > 2) {
            for (int r = 0; r < columns; r++) {
                for (int c = 0; c < 11; c++) {
                    if (this.visited[c][r] == 2)
                        time = removeBubble(time, c, r);
                    this.visited[c][r] = 0;
                }
            }
            // mark everything still connected to the top row
            for (int c = 0; c < 11; c++)
                floodFill(true, 0, c, 0, 0);
            // An occupied cell left unmarked has no path to row 0 and is removed; its delay
            // continues after the matched ones.
            for (int r = 0; r < columns; r++) {
                for (int c = 0; c < this.columnHeights[r]; c++) {
                    if (this.grid[c][r] != 80 && this.visited[c][r] == 0)
                        time = removeBubble(time, c, r);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Counts cells reachable from (column, row) through occupied neighbours, either of one colour
     * or of any colour; count is passed through the nested calls as a running total, and each call
     * returns the total after its whole branch.
     */
    public int floodFill(boolean anyColour, int colour, int column, int row, int count) {
        // Out-of-range, empty and already-marked cells return the count unchanged, which ends the
        // recursion.
        if (column >= 0 && row >= 0 && row < columns && column < this.columnHeights[row] && this.grid[column][row] != 80 && this.visited[column][row] == 0) {
            if (!anyColour && this.grid[column][row] != colour) {
                // Marking with 1 stops this cell being tested again, without counting it or
                // spreading from it.
                this.visited[column][row] = 1;
            } else {
                this.visited[column][row] = 2;
                count++;
                // The inner call's result feeds the outer call, so the total from the left side
                // carries into the right side.
                int i = floodFill(anyColour, colour, column + 1, row, floodFill(anyColour, colour, column - 1, row, count));
                // In an unindented 11-cell row the diagonal neighbours above and below are at
                // column-1 and column; in an indented row they are at column and column+1.
                if (this.columnHeights[row] == 11) {
                    count = floodFill(anyColour, colour, column, row + 1, floodFill(anyColour, colour, column - 1, row + 1, floodFill(anyColour, colour, column, row - 1, floodFill(anyColour, colour, column - 1, row - 1, i))));
                } else {
                    count = floodFill(anyColour, colour, column + 1, row + 1, floodFill(anyColour, colour, column, row + 1, floodFill(anyColour, colour, column + 1, row - 1, floodFill(anyColour, colour, column, row - 1, i))));
                }
            }
        }
        return count;
    }

    /**
     * Searches the cells near the ball for the nearest centre within 16 pixels, storing it in
     * hitColumn and hitRow; empty selects whether occupied or empty cells qualify.
     */
    public boolean findTarget(boolean empty) {
        int x = (int)(this.ballPosX >> 20);
        int y = (int)(this.ballPosY >> 20);
        int left = x - 16 - 8;
        int top = y - 8;
        // Window of 3 columns by 4 rows, starting one bubble left of the ball, holds the
        // candidates.
        int firstColumn = left / 16;
        int firstRow = top / 16;
        boolean found = false;
        int best = 10000;
        for (int n = firstRow; n < firstRow + 4; n++) {
            for (int i1 = firstColumn; i1 < firstColumn + 3; i1++) {
                if (i1 >= 0 && n >= 0 && n < columns && i1 < this.columnHeights[n]) {
                    int i2 = this.bubbleX[i1][n] + 8;
                    int i3 = this.bubbleY[i1][n] + 8;
                    // With empty false only occupied cells pass; with empty true only empty ones
                    // do.
                    if (empty ^ this.grid[i1][n] != 80) {
                        int i4 = i2 - x;
                        int i5 = i3 - y;
                        int i6 = i4 * i4 + i5 * i5;
                        // 256 is 16 squared, so a candidate counts when its centre is within one
                        // bubble width of the ball.
                        if (i6 < 256) {
                            found = true;
                            if (i6 < best) {
                                best = i6;
                                this.hitColumn = i1;
                                this.hitRow = n;
                            }
                        }
                    }
                }
            }
        }
        return found;
    }

    /**
     * The grid has reached the bottom when the last row holds any bubble; callers use this as the
     * game-over test.
     */
    public boolean hasBottomRow() {
        for (int i = 0; i < this.columnHeights[columns - 1]; i++) {
            if (this.grid[i][columns - 1] != 80)
                return true;
        }
        return false;
    }

    /**
     * Updates the colour count, queues a pop animation and clears the cell; the returned time is
     * 104857 later, about 0.1 s in 20-bit fixed point, so the third removal in a batch starting at
     * 0 gets 209714.
     */
    public int removeBubble(int time, int column, int row) {
        byte colour = this.grid[column][row];
        this.colourCount[colour]--;
        PopEffect.spawn(time, colour, this.bubbleX[column][row], this.bubbleY[column][row]);
        this.grid[column][row] = 80;
        return time + 104857;
    }

    /**
     * 262144 shifted right by 12 is 64 table steps, a quarter of the 256-step cycle.
     */
    public static int cosFixed(long angle) {
        return sinFixed(angle + 262144L);
    }

    public static final Image createImage(int width, int height) {
        return Image.createImage(width, height);
    }

    public static final void fillRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    /**
     * The high score is saved only when beaten; either way the board moves to the game-over
     * screen.
     */
    public void recordScore() {
        if (this.score > GameUtil.highScore) {
            GameUtil.highScore = this.score;
            GameUtil.saveProgress();
        }
        this.gameState = 8;
    }

    /**
     * Retries until the drawn colour still has bubbles on the board, so callers must ensure some
     * count is above zero; noColoursLeft checks this first.
     */
    public byte randomColour(boolean count) {
        byte b;
        do {
            b = (byte)GameUtil.randomInt(4);
        } while (this.colourCount[b] == 0);
        if (count)
            this.colourCount[b]++;
        return b;
    }

    /**
     * Level 1 fills 2 rows and level 2 fills 3; from level 3 it is level - 6, at least 4 and at
     * most columns - 3, so level 12 with 13 rows fills 6.
     */
    public int rowsForLevel() {
        switch (this.level) {
        case 1:
            return 2;
        case 2:
            return 3;
        default:
            return Math.min(Math.max(this.level - 6, 4), columns - 3);
        }
    }

    /**
     * Level 3 gives 7, so the eighth miss in a row adds a row; from level 10 every miss does.
     */
    public byte dropInterval() {
        return (byte)Math.max(10 - this.level, 0);
    }

    /**
     * Restores the state and frame delay saved by pause.
     */
    public void resume() {
        GameTimer.setFrameDelay(this.savedTime);
        this.gameState = this.savedState;
        resetInput();
        requestRepaint();
    }

    /**
     * Advances the ball by time (20-bit fixed-point seconds) in small substeps so it cannot pass
     * through a bubble or wall in one jump; returns true once it touches the top edge or an
     * occupied cell, false when time runs out first.
     */
    public boolean moveBall(long time) {
        do {
            if (time <= 0L)
                return false;
            long step = time;
            // 6291 is about 0.006 s.
            if (step > 6291L)
                step = 6291L;
            time -= step;
            // velocity times step is shifted by 20 bits plus 2 fewer, so the ball covers four
            // times its cursor offset per second.
            this.ballPosX += this.velocityX * step >> 18;
            this.ballPosY += this.velocityY * step >> 18;
            // bounce off the side walls
            if (this.ballPosX < 8388608L) {
                // 8388608 and 16777216 are 8 and 16 pixels in fixed point; a centre at 6 pixels,
                // less than one radius from the wall, reflects to 10 pixels.
                this.ballPosX = 16777216L - this.ballPosX;
                this.velocityX = -this.velocityX;
            }
            if (this.ballPosX + 8388608L >= boardWidthFixed) {
                this.ballPosX = boardWidthFixed - (this.ballPosX + 8388608L - boardWidthFixed) - 8388608L;
                this.velocityX = -this.velocityX;
            }
            this.ballX = (int)(this.ballPosX >> 20);
            this.ballY = (int)(this.ballPosY >> 20);
            // The arrow slides down by as much as the ball rises, so it leaves the screen as the
            // shot climbs.
            this.shooterY = arrowTop + (boardTop - this.ballY);
        } while (this.ballY - 8 >= 0 && !findTarget(false));
        return true;
    }

    /**
     * pendingStep 3 reaches the owner through consumeStep.
     */
    public void exitGame() {
        GameTimer.setFrameDelay(this.savedTime);
        beforeExit();
        this.pendingStep = 3;
    }

    /**
     * Starts the level in this.level: full is only passed on, while sprites, buffers and texts are
     * loaded only if missing; a fresh grid fills the first rowsForLevel() rows.
     */
    public void reset(boolean full) {
        this.gameState = 0;
        this.phase = 1;
        this.dirty = true;
        this.lastTime = 0L;
        this.blink = true;
        // Starts aiming at zero horizontal offset.
        this.aimAngle = 2097152L;
        this.currentColour = (byte)GameUtil.randomInt(4);
        this.nextColour = (byte)GameUtil.randomInt(4);
        this.shotsLeft = dropInterval();
        this.overlay = null;
        // Dropping the overlay before collecting frees its memory ahead of the image loads below.
        System.gc();
        if (this.bubbleSprite == null) {
            for (int i = 0; i < this.bubbleFrames.length; i++) {
                // spacing is static and read by the constructor, so it must be set before each of
                // the 9 frames is built; it runs from 16 up to 16 + 256 * 8 / 10 = 220.
                SpriteSheet.spacing = 16 + 256 * i / 10;
                this.bubbleFrames[i] = new SpriteSheet(4096, "/k20.hex");
            }
            this.hudSprite = SpriteSheet.loadSheet("/z01.hex");
            this.nextBubbleSprite = SpriteSheet.loadSheet("/k21.hex");
            this.shotsSprite = SpriteSheet.loadSheet("/k22.hex");
            this.bubbleSprite = this.bubbleFrames[this.bubbleFrames.length - 1];
        }
        // Passing 10 makes row 0 an unindented 11-cell row.
        layoutGrid(10);
        int rows = rowsForLevel();
        for (int j = 0; j < this.colourCount.length; j++)
            this.colourCount[j] = 0;
        for (int j = 0; j < columns; j++) {
            for (int c = 0; c < this.columnHeights[j]; c++) {
                byte colour;
                // colourCount is rebuilt from the placed bubbles, since randomColour and
                // noColoursLeft rely on it.
                if (j < rows) {
                    colour = (byte)GameUtil.randomInt(4);
                    this.colourCount[colour]++;
                } else {
                    colour = 80;
                }
                this.grid[c][j] = colour;
            }
        }
        // Screen-sized back buffer, created once and kept across resets.
        if (bufferGraphics == null) {
            bufferImage = createImage(boardWidth, boardHeight);
            bufferGraphics = bufferImage.getGraphics();
        }
        this.bannerSprite = null;
        System.gc();
        if (uiGraphics == null) {
            uiImage = createImage(boardWidth, 32);
            uiGraphics = uiImage.getGraphics();
        }
        // The banner is drawn once into the 32-pixel strip uiImage at y -32, then released;
        // drawBoard later pastes that strip at the bottom.
        SpriteSheet.spacing = 24;
        SpriteSheet.offset = 48;
        this.bannerSprite = new SpriteSheet(5184, 1 + (this.level - 1) % levelCount);
        if (this.arrowSprite == null)
            this.arrowSprite = SpriteSheet.loadScaled("/k23.hex", 4096);
        this.bannerSprite.drawFrame(uiGraphics, 0, 0, -32);
        this.bannerSprite = null;
        System.gc();
        SpriteSheet.spacing = 51;
        SpriteSheet.offset = 0;
        // Background picture for this level, cycling through levelCount images.
        this.bannerSprite = SpriteSheet.loadImage(1 + (this.level - 1) % levelCount, 4160);
        try {
            // The trajectory dot colour comes from the first line of a resource; any read or parse
            // failure falls back to a fixed colour.
            this.highlightColour = Integer.parseInt(GameUtil.readLine(0, "/k24.hex"));
        } catch (Exception exception) {
            this.highlightColour = 12632256;
        }
        // Needs bannerSprite, uiImage and all sprites set above.
        drawBoard();
        if (this.pressKeyText == null) {
            this.loadingText = GameUtil.readText(10);
            this.pauseLeftText = GameUtil.readText(5);
            this.pauseRightText = GameUtil.readText(15);
            this.pressKeyText = GameUtil.readText(7);
        }
        if (this.loadedTexts == null) {
            this.titleText = GameUtil.readText(6);
            this.levelCompleteText = GameUtil.readText(8);
            this.gameOverText = GameUtil.readText(9);
        }
        // Fast frame delay for play; idle screens raise it to 200.
        GameTimer.setFrameDelay(5);
    }

    /**
     * Pushes every row down one and fills a new row 0 with counted random colours; layoutGrid with
     * the old row 0 length flips the indentation, so the staggering stays consistent with the
     * shifted cells.
     */
    public void addRow() {
        layoutGrid(this.columnHeights[0]);
        // Copies from the bottom up so each row reads its upper neighbour before that row is
        // overwritten; the old last row is lost.
        for (int row = columns - 1; row > 0; row--) {
            for (int c = 0; c < 11; c++)
                this.grid[c][row] = this.grid[c][row - 1];
        }
        for (int c = 0; c < this.columnHeights[0]; c++)
            this.grid[c][0] = randomColour(true);
    }

    /**
     * Soft keys toggle pause/resume and pause/exit except on the level-complete screens; the star
     * key skips a level when enabled; directions set held flags and FIRE steps gameState forward.
     */
    public void keyPressed(int keyCode, int action) {
        if (isLeftSoftKey(keyCode)) {
            if (this.gameState != 4 && this.gameState != 5) {
                if (this.gameState == 3) {
                    resume();
                } else {
                    pause(true);
                }
            }
            return;
        }
        if (isRightSoftKey(keyCode)) {
            if (this.gameState != 4 && this.gameState != 5) {
                if (this.gameState == 3) {
                    exitGame();
                } else {
                    pause(false);
                }
            }
            return;
        }
        switch (keyCode) {
        case Canvas.KEY_STAR:
            if (GameScreen3.levelSkip) {
                nextLevel();
            }
            break;
        default:
            switch (action) {
            case Canvas.LEFT:
                this.leftHeld = true;
                break;
            case Canvas.RIGHT:
                this.rightHeld = true;
                break;
            case Canvas.FIRE:
                switch (this.gameState) {
                case 0:
                    this.gameState = 1;
                    break;
                case 2:
                    if (this.phase == 2) {
                        this.phase = 3;
                        this.dirty = true;
                    }
                    break;
                case 4:
                    this.overlay = null;
                    System.gc();
                    GameUtil.clearCache();
                    // nextLevel has already incremented level, so level - 2 selects the picture of
                    // the level just finished: after level 1, 1 + 0 % levelCount = 1.
                    this.overlay = SpriteSheet.loadImage(1 + (this.level - 2) % levelCount, 64);
                    this.gameState = 5;
                    break;
                case 5:
                    this.gameState = 7;
                    break;
                case 8:
                    this.gameState = 9;
                    break;
                default:
                    break;
                }
                break;
            default:
                break;
            }
            break;
        }
    }

    public boolean isLeftSoftKey(int keyCode) {
        return keyCode == GameTimer.KEY_LEFT;
    }

    public boolean isRightSoftKey(int keyCode) {
        return keyCode == GameTimer.KEY_RIGHT;
    }

    /**
     * Releasing a direction also clears its speed, so the next press turns slowly again.
     */
    public void keyReleased(int keyCode, int action) {
        if (!isLeftSoftKey(keyCode) && !isRightSoftKey(keyCode)) {
            switch (action) {
            case Canvas.LEFT:
                this.leftHeld = false;
                this.accelLeft = 0L;
                break;
            case Canvas.RIGHT:
                this.rightHeld = false;
                this.accelRight = 0L;
                break;
            default:
                break;
            }
        }
    }

    /**
     * Also moves the next colour up to current, and draws a new next colour only while bubbles
     * remain, since randomColour would loop forever on an empty board.
     */
    public boolean noColoursLeft() {
        int i = 0;
        for (int j = 0; j < 4; j++)
            i += this.colourCount[j];
        this.currentColour = this.nextColour;
        if (i > 0)
            this.nextColour = randomColour(false);
        return (i == 0);
    }

    /**
     * Drawing also drives state changes: each gameState's case sets the frame delay, toggles blink
     * or moves to the next state.
     */
    public void paint(Graphics graphics) {
        // A release in the top-left 20 by 20 pixels skips the level when level skipping is on.
        if (GameUtil.canvas.pointerReleasedFlag && GameScreen3.levelSkip
                && this.gameState != 4 && GameUtil.canvas.pointerX < 20 && GameUtil.canvas.pointerY < 20)
            nextLevel();
        // Loading text is drawn first and the state becomes 6, so the slow reset(false) runs on
        // the following paint with the text already shown.
        if (this.gameState == 7) {
            this.overlay.drawFrame(graphics, 0, 0, 0);
            GameUtil.drawGlyphs(graphics, this.loadingText, GameUtil.CENTER_X, (boardHeight - GameUtil.defaultFont.height() >> 1) - (GameScreen3.fontHeight >> 1));
            this.gameState = 6;
        } else {
            if (this.gameState != 6)
                if (this.gameState == 5) {
                    this.overlay.drawFrame(graphics, 0, 0, 0);
                } else {
                    paintGame(graphics);
                }
            switch (this.gameState) {
            case 0:
                GameTimer.setFrameDelay(200);
                drawCentered(graphics, new StringBuffer().append(this.titleText).append(" ").append(this.level).toString(), null, false);
                this.blink = !this.blink;
                requestRepaint();
                break;
            case 1:
                GameTimer.setFrameDelay(5);
                GameUtil.paused = false;
                this.gameState = 2;
                requestRepaint();
                break;
            case 2:
                // GameUtil.paused is set outside this class; it is turned into the pause screen
                // here, saving state and delay like pause does.
                if (GameUtil.paused) {
                    GameUtil.paused = false;
                    if (this.gameState != 3) {
                        this.savedState = this.gameState;
                        this.savedTime = GameTimer.getFrameDelay();
                    }
                    this.gameState = 3;
                    this.leftHeld = false;
                    this.accelLeft = 0L;
                    this.rightHeld = false;
                    this.accelRight = 0L;
                }
                break;
            case 3:
                GameTimer.setFrameDelay(200);
                if (GameUtil.paused)
                    GameUtil.paused = false;
                if (this.blink) {
                    String left = this.pauseLeftText;
                    String right = this.pauseRightText;
                    // The two soft-key labels are drawn on alternate frames so they blink; the
                    // right one is placed by its measured width.
                    GameUtil.drawText(graphics, left, 1, boardHeight - GameScreen3.fontHeight - 1);
                    GameUtil.drawTextRight(graphics, right, boardWidth - GameUtil.drawGlyphs(null, right, 0, 0) - 1, boardHeight - GameScreen3.fontHeight - 1);
                }
                this.blink = !this.blink;
                requestRepaint();
                break;
            case 4:
                GameTimer.setFrameDelay(200);
                drawCentered(graphics, this.levelCompleteText, null, false);
                this.blink = !this.blink;
                requestRepaint();
                break;
            case 5:
                // Only the blinking prompt, at the bottom, over the overlay picture.
                drawCentered(graphics, "", null, true);
                this.blink = !this.blink;
                break;
            case 6:
                // Reloads the next level; reset(true) under state 9 starts over after game over.
                reset(false);
                break;
            case 8:
                GameTimer.setFrameDelay(200);
                drawCentered(graphics, this.gameOverText, null, false);
                this.blink = !this.blink;
                requestRepaint();
                break;
            case 9:
                reset(true);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Turns wall-clock time into capped fixed-point elapsed time, copies the back buffer (clipped
     * to the changed area when nothing else is dirty), then runs the step for the current phase.
     */
    public void paintGame(Graphics graphics) {
        long now = System.currentTimeMillis();
        long elapsed = 0L;
        if (this.gameState != 2) {
            this.lastTime = 0L;
        } else {
            if (this.lastTime != 0L)
                elapsed = Math.min((now - this.lastTime << 20) / 1000L, 104857L);
            this.lastTime = now;
        }
        // While aiming with nothing else changed, only the 5 by 5 cursor area needs restoring from
        // the buffer.
        if (this.phase == 2 && !this.dirty)
            setClip(graphics, this.cursorX - 2, this.cursorY - 2, 5, 5);
        // In flight the ball's column is restored down to the bottom while the arrow is on screen,
        // otherwise just the ball square.
        if (this.phase == 3 && !this.dirty)
            setClip(graphics, this.ballX - 8, this.ballY - 8, 16, (this.shooterY < boardHeight) ? (boardHeight - this.ballY + 8) : 16);
        graphics.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (this.phase == 2 || this.phase == 3)
            setClip(graphics, 0, 0, boardWidth, boardHeight);
        this.dirty = false;
        // When paused, the HUD is redrawn over the buffer in the bottom-left corner.
        if (this.gameState == 3) {
            setClip(graphics, 0, boardHeight - 12 - 1, 16, 13);
            drawHud(graphics);
            setClip(graphics, 0, 0, boardWidth, boardHeight);
        }
        switch (this.phase) {
        case 1:
        case 2: {
            if (this.leftHeld) {
                // Speed grows by twice elapsed up to 1 << 20 and the angle moves by speed times
                // elapsed; left raises the angle, right lowers it, within 1258291 to 2936012
                // (table indices 76 to 179).
                this.accelLeft = Math.min(this.accelLeft + (elapsed << 1), 1048576L);
                this.aimAngle = Math.min(this.aimAngle + (this.accelLeft * elapsed >> 20), 2936012L);
            }
            if (this.rightHeld) {
                this.accelRight = Math.min(this.accelRight + (elapsed << 1), 1048576L);
                this.aimAngle = Math.max(this.aimAngle - (this.accelRight * elapsed >> 20), 1258291L);
            }
            if (GameUtil.canvas.pointerDown && this.gameState == 2) {
                // Dragging 10 pixels left of the press point adds 10 << 12 = 40960 to the aim
                // saved at press time.
                this.aimAngle = this.savedAim + (this.touchStartX - GameUtil.canvas.pointerX << 12);
                this.aimAngle = Math.min(this.aimAngle, 2936012L);
                this.aimAngle = Math.max(this.aimAngle, 1258291L);
            }
            // Cursor sits at 40 per cent of the table value from the ball centre.
            int i = sinFixed(this.aimAngle >> 2) * 40 / 100;
            int j = cosFixed(this.aimAngle >> 2) * 40 / 100;
            // animPhase wraps after one fixed-point second and scrolls the trajectory dots.
            this.animPhase += elapsed << 1;
            if (this.animPhase > 1048576L)
                this.animPhase = 0L;
            this.ballX = boardWidth >> 1;
            this.ballY = boardTop;
            this.shooterY = arrowTop;
            this.cursorX = this.ballX + i;
            this.cursorY = this.ballY + j;
            // Each aiming frame re-arms the ball at the shooter, so a shot always starts from here
            // with the latest aim.
            this.ballPosX = (this.ballX << 20);
            this.ballPosY = (this.ballY << 20);
            this.velocityX = (this.cursorX - this.ballX << 20);
            this.velocityY = (this.cursorY - this.ballY << 20);
            this.bubbleSprite.drawFrame(graphics, 4, this.cursorX - 2, this.cursorY - 2);
            this.bubbleSprite.drawFrame(graphics, this.currentColour, this.ballX - 8, this.ballY - 8);
            this.arrowSprite.drawFrame(graphics, this.currentColour, this.ballX - 8, this.shooterY);
            // Levels 1 to 4 show a guide of 4 down to 1 dots.
            if (this.level < 5)
                drawTrajectory(graphics, 5 - this.level);
            if (this.phase == 1)
                this.phase = 2;
            break;
        }
        case 3: {
            boolean hit = moveBall(elapsed);
            this.bubbleSprite.drawFrame(graphics, this.currentColour, this.ballX - 8, this.ballY - 8);
            if (this.shooterY < boardHeight)
                this.arrowSprite.drawFrame(graphics, this.currentColour, this.ballX - 8, this.shooterY);
            // findTarget(true) snaps the ball to the nearest empty cell, where it is placed and
            // counted before the pop test.
            if (hit) {
                findTarget(true);
                this.grid[this.hitColumn][this.hitRow] = this.currentColour;
                this.colourCount[this.currentColour]++;
                if (popCluster(this.hitColumn, this.hitRow)) {
                    this.phase = 4;
                    drawBoard();
                    if (noColoursLeft())
                        this.phase = 5;
                } else {
                    // A miss that reaches the last row ends the game; otherwise it costs a shot
                    // and may add a row.
                    if (hasBottomRow()) {
                        this.phase = 6;
                        drawBoard();
                    } else {
                        this.phase = 1;
                        this.shotsLeft--;
                        if (this.shotsLeft < 0) {
                            this.shotsLeft = dropInterval();
                            addRow();
                            if (hasBottomRow())
                                this.phase = 6;
                        }
                        // Called for its side effect of advancing the colours; the board cannot be
                        // empty after a miss.
                        noColoursLeft();
                        drawBoard();
                    }
                }
            }
            break;
        }
        case 4:
        case 5:
            // Popping lasts until PopEffect empties its list; then the board is cleared (phase 5)
            // or aiming resumes.
            if (PopEffect.head == null) {
                if (this.phase == 5) {
                    this.phase = 0;
                    nextLevel();
                } else {
                    this.phase = 1;
                    drawBoard();
                }
            } else {
                PopEffect.head.draw(graphics, elapsed, this.bubbleFrames);
            }
            break;
        case 6:
            this.phase = 0;
            recordScore();
            break;
        default:
            break;
        }
    }

    /**
     * Rebuilds the back buffer in layer order: background, banner strip, HUD, bubbles, next-colour
     * preview and shots indicator.
     */
    public void drawBoard() {
        this.bannerSprite.drawFrame(bufferGraphics, 0, 0, 0);
        bufferGraphics.drawImage(uiImage, 0, boardHeight - 32, Graphics.TOP | Graphics.LEFT);
        drawHud(bufferGraphics);
        for (int row = 0; row < columns; row++) {
            for (int c = 0; c < this.columnHeights[row]; c++) {
                int i = this.bubbleX[c][row];
                int j = this.bubbleY[c][row];
                byte b = this.grid[c][row];
                if (b != 80)
                    this.bubbleSprite.drawFrame(bufferGraphics, b, i, j);
            }
        }
        this.nextBubbleSprite.drawFrame(bufferGraphics, this.nextColour, 1, boardHeight - this.nextBubbleSprite.height() - 1);
        this.shotsSprite.drawFrame(bufferGraphics, this.shotsLeft, 10, boardHeight - this.shotsSprite.height() - 1);
    }

    /**
     * Centres first in the screen, with the prompt below on blinking frames; with second the lines
     * are a full line apart, otherwise half.
     */
    public void drawCentered(Graphics graphics, String first, String second, boolean atBottom) {
        int i = (GameScreen3.fontHeight + GameScreen3.lineSpacing) / ((second == null) ? 2 : 1);
        int j = boardHeight - GameScreen3.fontHeight >> 1;
        GameUtil.drawGlyphs(graphics, first, GameUtil.CENTER_X, j - i);
        if (second != null)
            GameUtil.drawGlyphs(graphics, second, GameUtil.CENTER_X, j);
        if (this.blink) {
            int k = j + i;
            if (atBottom)
                k = boardHeight - GameScreen3.fontHeight - 1;
            GameUtil.drawGlyphs(graphics, this.pressKeyText, GameUtil.CENTER_X, k);
        }
    }

    /**
     * Walks the aim line from 40 pixels out in 8 pixel steps, offset by animPhase so the dots
     * move, and stops at the top or at the first occupied cell; with 5 steps per dot, length dots
     * are drawn at most.
     */
    public void drawTrajectory(Graphics graphics, int length) {
        int spacing = 8;
        int counter = 0;
        for (int dot = 0; dot < length * 5; dot++) {
            counter++;
            int distance = 40 + dot * spacing + (int)(this.animPhase * 40L >> 20);
            int x = this.ballX + sinFixed(this.aimAngle >> 2) * distance / 100 - 1;
            int y = this.ballY + cosFixed(this.aimAngle >> 2) * distance / 100 - 1;
            if (y < 1)
                return;
            // Row and column come from the pixel position, taking away row 0's indent when it is
            // indented.
            int row = (y - 1) / 14;
            int column = (x - 0 - ((this.bubbleX[0][row] == 0) ? 0 : 8)) / 16;
            if (column < 0 || column >= this.bubbleX.length ||
                this.grid[column][row] != 80)
                return;
            // only every fifth step is drawn
            if (counter == 5) {
                counter = 0;
                graphics.setColor(this.highlightColour);
                fillRect(graphics, x, y, 2, 2);
                this.dirty = true;
            }
        }
    }

    /**
     * Draws HUD frames 0 and 1 in the bottom corners only when the sheet has frames.
     */
    public void drawHud(Graphics graphics) {
        if (this.hudSprite.getFrameCount() > 0) {
            this.hudSprite.drawFrame(graphics, 0, 0, boardHeight - this.hudSprite.height());
            this.hudSprite.drawFrame(graphics, 1, boardWidth - this.hudSprite.getWidth(), boardHeight - this.hudSprite.height());
        }
    }

    public void requestRepaint() {
        this.dirty = true;
    }

    public void beforeExit() {}

    public static final void setClip(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    /**
     * The state and delay are saved only when not already paused, so resume always returns to the
     * state before pausing; the overlay screen cannot be paused.
     */
    public void pause(boolean fromKey) {
        if (this.gameState == 5)
            return;
        if (this.gameState != 3) {
            this.savedState = this.gameState;
            this.savedTime = GameTimer.getFrameDelay();
        }
        this.gameState = 3;
    }

    public void resetInput() {
        GameUtil.canvas.setHitBox(0, 0, 0, 0);
        GameUtil.canvas.setAltHitBox(0, 0, 0, 0);
    }

    public static int sinFixed(long angle) {
        int i = (int)(angle >> 12) & 0xFF;
        if (i < 64)
            return sineTable[i];
        if (i < 128)
            return sineTable[127 - i];
        if (i < 192)
            return -sineTable[i - 128];
        return -sineTable[63 - (i - 192)];
    }

    /**
     * Records where the drag began and the aim at that moment for paintGame's touch steering.
     */
    public boolean pointerPressed(int x, int y, boolean dragging) {
        this.touchStartX = x;
        this.savedAim = this.aimAngle;
        this.dragging = dragging;
        return false;
    }

    /**
     * Taps near the ball fire, two releases within 400 ms pause, and a plain tap on any non-play
     * screen acts as FIRE; on the level-complete screens every release does.
     */
    public boolean pointerReleased(int x, int y, boolean dragged) {
        if (this.gameState != 4 && this.gameState != 5) {
            int dx = this.ballX - x;
            int dy = this.ballY - y;
            // a tap on the ball fires it
            if (this.gameState != 3 && dx * dx + dy * dy < 625) {
                keyPressed(0, Canvas.FIRE);
                return true;
            }
            long now = System.currentTimeMillis();
            // double tap pauses
            if (now - this.lastTapTime < 400L) {
                pause(true);
            }
            this.lastTapTime = now;
            if (this.gameState != 2 && !dragged) {
                keyPressed(0, Canvas.FIRE);
                return true;
            }
            return false;
        }
        keyPressed(0, Canvas.FIRE);
        return true;
    }

    /**
     * Clears the pop pools on exit so no effects carry over.
     */
    public int consumeStep() {
        if (this.pendingStep == 3)
            PopEffect.clearPool();
        return this.pendingStep;
    }

    /**
     * The static start level is advanced and saved as well, so progress persists beyond this
     * board.
     */
    public void nextLevel() {
        GameUtil.startLevel++;
        this.level++;
        GameUtil.saveProgress();
        this.gameState = 4;
    }
}
