import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    public int screenState = -1;
    private int lastScreen = screenState;
    public int phase = -1;
    public int tick = 0;
    public String[] baseY;
    public int[] values;
    public int selectedUnit;
    public int level = 0;
    public static final int[] frameIds = {214, 215, 220, 221, 225, 228, 231, 234, 235, 216, 217, 218, 219, 222, 223, 224,
            226, 227, 229, 230, 232, 233, 236, 237, 238, 239};
    public int score;
    public Dialog dialog;
    public String message = "";
    public int screenWidth;
    public int screenHeight;
    // Pending input queue; -678912 marks a free slot.
    private int[] cooldowns;
    private int[] capacity;
    private boolean menuShown;
    private boolean listShown;
    private boolean hintShown;
    private boolean cleared;
    public static byte[] rawData;
    public Sprite[] sprites;
    private boolean ready;
    public Image background;
    private int introStep;
    private int attackBase;
    private int attackLevel;
    private int attackBonus;
    private int defenseBase;
    private int maxStock;
    private int mana;
    private int scale;
    private int cameraX;
    private int cameraY;
    private int viewX;
    private int gapSize;
    public int counter;
    public int total;
    public int posX;
    public int posY;
    // Board grid: a cell index is column + row * gridColumns.
    public static int gridColumns = 7;
    public static int lastRow = 6;
    public static int originX = 0;
    public static int originY = 0;
    public static int[] axisX = new int[2];
    public static int[] axisY = new int[2];
    public Unit[] units;
    private boolean introPlayed;
    public Font font;
    public int activeUnit;
    private int pendingCount = 1;
    private int ammo;
    private int achievements;
    private int fadeTotal = 250;
    private int fadeStep;
    public String[] bannerLines = {""};
    public int bannerShown = 0;
    public int bannerHeight;
    public int actionPos;
    public static boolean inputLocked = false;

    /**
     * Draws the scrolling text box and the phase 0 and phase 1 fades. Nothing is drawn before tick
     * 1000 unless phase is 1, or outside screen states 5, 6, 12 and 14.
     */
    private void renderFrame(Graphics graphics) {
        if (tick < 1000 && phase != 1) {
            return;
        }
        if (screenState != 5 && screenState != 6 && screenState != 12 && screenState != 14) {
            return;
        }
        int top = 0;
        int lineCount = 0;
        int lineHeight = font.getLineHeight() + 1;
        if (phase == 0 || phase == 1) {
            top = 0;
            lineCount = 4;
        }
        if (phase == 1) {
            top = 0;
            lineCount = 2;
            drawActors(graphics);
        }
        if (phase != 2 && phase != 3 && phase != 5 && phase != 6 && phase != 7 && phase != 8
                && (phase != 10 || units[11].stats[5] >= 95000) && phase != 11
                && (phase != 12 || screenState == 22) && phase != 13) {
            if (phase != 14 && phase != 15) {
                if (phase == 16 && screenState == 12) {
                    lineCount = 3;
                    top = screenHeight - bannerHeight - 3 * lineHeight;
                }
            } else {
                lineCount = 2;
                top = screenHeight - bannerHeight - 2 * lineHeight;
                // For phase 15 the text is hidden for the first 3000 ticks and for the last third
                // of every 15000-tick cycle.
                if (phase == 15 && (tick % 15000 > 10000 || tick < 3000)) {
                    lineCount = 0;
                }
            }
        } else {
            // Places the text just below the stacked heights of sprites 73 (twice), 70 and 72.
            top = 2 * sprites[73].getHeight() + sprites[70].getHeight() + sprites[72].getHeight();
            lineCount = 2;
        }
        // The box is never taller than the lines available; a lineCount of 0 gives a zero-height
        // box, so no text shows.
        int boxHeight = Math.min(lineCount, baseY.length) * lineHeight;
        graphics.setClip(0, top, screenWidth, boxHeight);
        graphics.setColor(8973824);
        graphics.fillRect(0, top, screenWidth, boxHeight);
        int y = top;
        int overflow = baseY.length * lineHeight - boxHeight;
        // Scrolling starts after 3000 ticks and only when the lines do not fit in the box.
        if (tick > 3000 && overflow > 0) {
            // Scroll the lines upwards, wrapping around after the last one.
            y -= ((tick - 3000) * lineHeight / 2000) % (baseY.length * lineHeight + lineHeight / 3);
        }
        // Draws the list twice so the copy fills the box while the first pass scrolls out of view.
        for (int i = 0; i < baseY.length * 2; i++) {
            font.drawString(graphics, baseY[i % baseY.length], screenWidth / 2, y, 17);
            y += lineHeight + (i == baseY.length - 1 ? lineHeight / 3 : 0);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (phase == 0 && tick >= 6000) {
            graphics.setColor(16777215);
            // A white rectangle grows from the centre over 2000 ticks. Example: with screenWidth
            // 176, at tick 7000 halfWidth is 89 * 1000 / 2000 = 44.
            int halfWidth = (1 + screenWidth / 2) * (tick - 6000) / 2000;
            int halfHeight = (1 + screenHeight / 2) * (tick - 6000) / 2000;
            graphics.fillRect(screenWidth / 2 - halfWidth, screenHeight / 2 - halfHeight, 2 * halfWidth, 2 * halfHeight);
        }
        if (phase == 1) {
            // Fills the screen white and shows the world only inside a centre clip that grows over
            // the first 2000 ticks, then returns early so nothing else is drawn over it.
            if (tick <= 2000) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                int halfWidth = (1 + screenWidth / 2) * tick / 2000;
                int halfHeight = (1 + screenHeight / 2) * tick / 2000;
                graphics.setClip(screenWidth / 2 - halfWidth, screenHeight / 2 - halfHeight, 2 * halfWidth, 2 * halfHeight);
                drawWorld(graphics);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                return;
            }
            // From tick 18000 a black rectangle grows from the centre in the same way.
            if (tick >= 18000) {
                graphics.setColor(0);
                int halfWidth = (1 + screenWidth / 2) * (tick - 18000) / 2000;
                int halfHeight = (1 + screenHeight / 2) * (tick - 18000) / 2000;
                graphics.fillRect(screenWidth / 2 - halfWidth, screenHeight / 2 - halfHeight, 2 * halfWidth, 2 * halfHeight);
            }
        }
    }

    // Moves each actor from one grid cell to another over time, then plays its idle frames.
    private void drawActors(Graphics graphics) {
        if (sprites[28] != null) {
            int from = 1;
            int to = 4 * gridColumns + 1;
            // A cell index maps to world coordinates as originX + column * axisX[0] + row *
            // axisX[1], and likewise for y. Example: with 7 columns, cell 29 is column 1, row 4.
            int fromX = originX + from % gridColumns * axisX[0] + from / gridColumns * axisX[1];
            int toX = originX + to % gridColumns * axisX[0] + to / gridColumns * axisX[1];
            int fromY = originY + from % gridColumns * axisY[0] + from / gridColumns * axisY[1];
            int toY = originY + to % gridColumns * axisY[0] + to / gridColumns * axisY[1];
            // Moves linearly from the start cell to the end cell over 14000 ticks, then stays on
            // the end cell.
            int x = tick < 14000 ? fromX + (toX - fromX) * tick / 14000 : toX;
            int y = tick < 14000 ? fromY + (toY - fromY) * tick / 14000 : toY;
            // While moving, plays four frames starting at frame 4; once it arrives, it alternates
            // between frames 21 and 22.
            int frame = tick < 14000 ? 4 + tick % (4 * Animation.frameTimes[0]) / Animation.frameTimes[0]
                    : 21 + tick % (2 * Animation.frameTimes[0]) / Animation.frameTimes[0];
            sprites[28].setFrame(frame);
            // World coordinates are divided by scale and shifted by the camera offset to get
            // screen pixels.
            sprites[28].draw(graphics, x / scale - viewX, y / scale - gapSize);
        }
        if (sprites[31] != null) {
            int from = lastRow * gridColumns + 2;
            int to = 3 * gridColumns + 2;
            int fromX = originX + from % gridColumns * axisX[0] + from / gridColumns * axisX[1];
            int toX = originX + to % gridColumns * axisX[0] + to / gridColumns * axisX[1];
            int fromY = originY + from % gridColumns * axisY[0] + from / gridColumns * axisY[1];
            int toY = originY + to % gridColumns * axisY[0] + to / gridColumns * axisY[1];
            int x = tick < 12000 ? fromX + (toX - fromX) * tick / 12000 : toX;
            int y = tick < 12000 ? fromY + (toY - fromY) * tick / 12000 : toY;
            int frame = tick < 12000 ? 12 + tick % (4 * Animation.frameTimes[1]) / Animation.frameTimes[1]
                    : 21 + tick % (2 * Animation.frameTimes[1]) / Animation.frameTimes[1];
            sprites[31].setFrame(frame);
            sprites[31].draw(graphics, x / scale - viewX, y / scale - gapSize);
        }
        if (sprites[38] != null) {
            int from = (lastRow - 1) * gridColumns + 2;
            int to = (lastRow - 1) * gridColumns + 5;
            int fromX = originX + from % gridColumns * axisX[0] + from / gridColumns * axisX[1];
            int toX = originX + to % gridColumns * axisX[0] + to / gridColumns * axisX[1];
            int fromY = originY + from % gridColumns * axisY[0] + from / gridColumns * axisY[1];
            int toY = originY + to % gridColumns * axisY[0] + to / gridColumns * axisY[1];
            int x = tick < 20000 ? fromX + (toX - fromX) * tick / 20000 : toX;
            int y = tick < 20000 ? fromY + (toY - fromY) * tick / 20000 : toY;
            int frame = tick < 20000 ? 0 + tick % (4 * Animation.frameTimes[4]) / Animation.frameTimes[4]
                    : 21 + tick % (2 * Animation.frameTimes[4]) / Animation.frameTimes[4];
            sprites[38].setFrame(frame);
            sprites[38].draw(graphics, x / scale - viewX, y / scale - gapSize);
        }
        if (sprites[37] != null) {
            int from = 1 * gridColumns + 4;
            // Start and end cells are the same, so for non-negative tick this actor stays on one
            // cell and plays only the idle frames.
            int to = from;
            int fromX = originX + from % gridColumns * axisX[0] + from / gridColumns * axisX[1];
            int toX = originX + to % gridColumns * axisX[0] + to / gridColumns * axisX[1];
            int fromY = originY + from % gridColumns * axisY[0] + from / gridColumns * axisY[1];
            int toY = originY + to % gridColumns * axisY[0] + to / gridColumns * axisY[1];
            int x = tick < 0 ? fromX + (toX - fromX) * tick / 0 : toX;
            int y = tick < 0 ? fromY + (toY - fromY) * tick / 0 : toY;
            int frame = tick < 0 ? 12 + tick % (4 * Animation.frameTimes[2]) / Animation.frameTimes[2]
                    : 21 + tick % (2 * Animation.frameTimes[2]) / Animation.frameTimes[2];
            sprites[37].setFrame(frame);
            sprites[37].draw(graphics, x / scale - viewX, y / scale - gapSize);
        }
        if (sprites[34] != null) {
            int from = 3 * gridColumns + 3;
            int to = from;
            int fromX = originX + from % gridColumns * axisX[0] + from / gridColumns * axisX[1];
            int toX = originX + to % gridColumns * axisX[0] + to / gridColumns * axisX[1];
            int fromY = originY + from % gridColumns * axisY[0] + from / gridColumns * axisY[1];
            int toY = originY + to % gridColumns * axisY[0] + to / gridColumns * axisY[1];
            int x = tick < 0 ? fromX + (toX - fromX) * tick / 0 : toX;
            int y = tick < 0 ? fromY + (toY - fromY) * tick / 0 : toY;
            int frame = tick < 0 ? 12 + tick % (4 * Animation.frameTimes[5]) / Animation.frameTimes[5]
                    : 21 + tick % (2 * Animation.frameTimes[5]) / Animation.frameTimes[5];
            sprites[34].setFrame(frame);
            sprites[34].draw(graphics, x / scale - viewX, y / scale - gapSize);
        }
        if (sprites[36] != null) {
            int from = lastRow * gridColumns + gridColumns - 1;
            int to = 0 * gridColumns + gridColumns - 1;
            int fromX = originX + from % gridColumns * axisX[0] + from / gridColumns * axisX[1];
            int toX = originX + to % gridColumns * axisX[0] + to / gridColumns * axisX[1];
            int fromY = originY + from % gridColumns * axisY[0] + from / gridColumns * axisY[1];
            int toY = originY + to % gridColumns * axisY[0] + to / gridColumns * axisY[1];
            int x = tick < 15000 ? fromX + (toX - fromX) * tick / 15000 : toX;
            int y = tick < 15000 ? fromY + (toY - fromY) * tick / 15000 : toY;
            int frame = tick < 15000 ? 12 + tick % (4 * Animation.frameTimes[3]) / Animation.frameTimes[3]
                    : 21 + tick % (2 * Animation.frameTimes[3]) / Animation.frameTimes[3];
            sprites[36].setFrame(frame);
            sprites[36].draw(graphics, x / scale - viewX, y / scale - gapSize);
        }
    }

    private void setScreen(int screen) {
        if (this.ready) {
            this.menuShown = false;
            this.listShown = false;
            this.hintShown = false;
            this.cleared = false;
        }
        // The previous state has to be saved before screenState is overwritten, because the check
        // below looks at both.
        this.lastScreen = this.screenState;
        this.screenState = screen;
        // A new screen starts with the banner hidden.
        this.bannerShown = 0;
        if (this.screenState == 7 || this.lastScreen == 7) {
            this.introPlayed = true;
        }
        if (this.screenState == 0) {
            this.dialog = new Dialog();
            this.dialog.setGrid(0, 4, 3);
            this.dialog.addTitle(Platform.getText(84), (Sprite) null, 1);
            if (this.message.length() > 0) {
                this.dialog.addItem(0, 0, Platform.format(Platform.getText(85), new String[]{this.message}), (Sprite) null, 0);
            }
            this.dialog.addItem(1, 0, Platform.getText(86), (Sprite) null, 0);
            this.dialog.addItem(2, 0, Platform.getText(87), (Sprite) null, 0);
            this.dialog.addItem(3, 0, Platform.getText(88), (Sprite) null, 0);
            this.dialog.setButtons(3);
            this.dialog.setSize(screenWidth, screenHeight);
            this.dialog.setSelection(this.dialog.findItem(-1));
            this.dialog.setLayer(1);
        } else if (this.screenState == 34) {
            showDialog(null, 90, null, null, -1, null, null, screenWidth, screenHeight, 3);
        } else if (this.screenState == 35) {
            showDialog(null, 308, null, null, -1, null, null, screenWidth, screenHeight, 3);
        } else if (this.screenState == 2) {
            showDialog(null, 89, new String[]{this.message}, null, -1, null, null, screenWidth, screenHeight, 3);
        } else if (this.screenState == 3) {
            this.dialog = new Dialog();
            this.dialog.setGrid(0, 2, 2);
            String text = Platform.getText(93);
            // The input limit is at least 14 characters, or longer if the default text needs more.
            int max = Math.max(14, text.length());
            this.dialog.addInput(0, 1, text, Platform.getText(92), (Sprite) null, max, 0);
            this.dialog.addItem(1, 0, Platform.getText(91), (Sprite) null, 36);
            this.dialog.setProperty(0, 0);
            this.dialog.setProperty(5, 1);
            this.dialog.setButtons(3);
            this.dialog.setSize(screenWidth, screenHeight);
            this.dialog.setLayer(1);
        } else if (this.screenState == 8) {
            this.dialog = new Dialog();
            this.dialog.setGrid(0, 2, 2);
            // The limit is at least 7 characters, or the length of the unit's current title if
            // that is longer.
            int max2 = Math.max(7, this.units[this.selectedUnit].title.length());
            this.dialog.addInput(0, 1, this.units[this.selectedUnit].title, Platform.getText(156), (Sprite) null, max2, 0);
            this.dialog.addItem(1, 0, Platform.getText(91), (Sprite) null, 36);
            this.dialog.setProperty(0, 0);
            if (this.phase != 3) {
                this.dialog.setProperty(5, 1);
            }
            this.dialog.setButtons(4);
            this.dialog.setSize((5 * screenWidth) / 6, (2 * screenHeight) / 3);
            this.dialog.setLayer(1);
        } else if (this.ready && this.screenState == 27) {
            this.dialog = new Dialog();
            this.dialog.setGrid(0, 2, 2);
            this.dialog.addImage(null, this.background, 1);
            // Input limit is 160 less the lengths of texts 170 and 169 and one more character.
            int stringWidth = 160 - (Platform.getText(170).length() + Platform.getText(169).length() + 1);
            this.dialog.addInput(0, 1, Platform.getText(167), Platform.getText(166), (Sprite) null, stringWidth, 0);
            this.dialog.addItem(1, 0, Platform.getText(165), (Sprite) null, 28);
            this.dialog.setProperty(21, 0);
            this.dialog.setProperty(5, 1);
            this.dialog.setButtons(2);
            this.dialog.setSize(screenWidth, screenHeight);
            this.dialog.setLayer(1);
        } else if (this.ready && this.screenState == 30) {
            showDialog(null, 171, null, null, -1, null, null, (4 * screenWidth) / 5, (4 * screenHeight) / 5, 4);
        } else if (this.ready && (this.screenState == 29 || this.screenState == 28)) {
            this.introPlayed = true;
        } else if (this.screenState == 11) {
            showDialog(null, 157, null, null, -1, null, null, (4 * screenWidth) / 5, (4 * screenHeight) / 5, 4);
        } else if (this.screenState == 14) {
            String str = this.units[this.units[this.activeUnit].target].name;
            // A positive threat selects text 159 with the threat value; otherwise text 161 is
            // used.
            if (this.units[this.activeUnit].threat > 0) {
                showDialog(null, 159, new String[]{str, new StringBuffer().append(this.units[this.activeUnit].threat).append("").toString()}, null, -1, null, this.sprites[63], (4 * screenWidth) / 5, (2 * screenHeight) / 3, 4);
            } else {
                showDialog(null, 161, new String[]{str}, this.sprites[80], -1, null, this.sprites[63], (4 * screenWidth) / 5, (2 * screenHeight) / 3, 4);
            }
        } else if (this.screenState == 19) {
            String str2 = this.units[this.units[this.activeUnit].target].name;
            // The threat is shown negated.
            showDialog(null, 160, new String[]{str2, new StringBuffer().append(-1 * this.units[this.activeUnit].threat).append("").toString(), str2}, this.sprites[80], -1, null, null, (4 * screenWidth) / 5, (2 * screenHeight) / 3, 4);
        } else if (this.screenState == 13) {
            showDialog(null, 158, new String[]{"35"}, null, -1, null, null, screenWidth, screenHeight, 3);
        } else if (this.screenState == 33) {
            showDialog(null, 172, null, null, -1, null, null, screenWidth, screenHeight, 3);
        } else if (this.screenState == 17) {
            nextStage();
        } else if (this.screenState == 36 || this.screenState == 37 || this.screenState == 38) {
            this.introStep = 0;
            this.introPlayed = true;
        } else if (this.screenState == 5 || this.screenState == 6 || this.screenState == 20 || this.screenState == 21 || this.screenState == 4) {
            this.actionPos = 0;
            buildMenu();
        } else if (this.ready && this.screenState == 26) {
            this.fadeStep = this.fadeTotal;
        } else if (this.screenState == 15) {
            showDialog(this.message, 66, new String[]{new StringBuffer().append(this.pendingCount).append("").toString()}, this.sprites[79], 67, new String[]{new StringBuffer().append(this.ammo).append("").toString(), new StringBuffer().append(this.achievements).append("").toString(), new StringBuffer().append(this.score).append("").toString()}, this.sprites[78], (5 * screenWidth) / 6, (5 * screenHeight) / 6, 4);
        } else if (this.screenState == 32) {
            updateLinkedUnits();
            this.introPlayed = true;
        }
        // Runs for every state, including those that build no dialog.
        refreshButtons();
    }

    public final void setMessage(String str) {
        // Wraps the text to the screen width less 2 pixels. renderFrame uses bannerHeight to place
        // its text box above the banner.
        this.bannerLines = Dialog.wrap(str, this.font, screenWidth - 2);
        this.bannerShown = 3000;
        this.bannerHeight = (this.bannerLines.length * (this.font.getLineHeight() + 1)) + Platform.textMargin();
    }

    /**
     * Moves the camera toward (i, i2), limited per call to i3 * maxStock / 1200 horizontally and
     * i3 * mana / 1200 vertically. Example: i3 = 100 and maxStock = 2400 allow a step of 200.
     */
    private void moveCamera(int i, int i2, int i3) {
        int i4 = i;
        int i5 = i2;
        if (i4 < this.cameraX) {
            i4 = Math.max(i4, this.cameraX - ((i3 * this.maxStock) / 1200));
        }
        if (i4 > this.cameraX) {
            i4 = Math.min(i4, this.cameraX + ((i3 * this.maxStock) / 1200));
        }
        if (i5 < this.cameraY) {
            i5 = Math.max(i5, this.cameraY - ((i3 * this.mana) / 1200));
        }
        if (i5 > this.cameraY) {
            i5 = Math.min(i5, this.cameraY + ((i3 * this.mana) / 1200));
        }
        if (this.ready && this.screenState == 23) {
            // Each coordinate is clamped with the upper bound applied last, so the upper bound
            // wins if the bounds cross. State 23 uses wider limits than the other states.
            this.cameraX = Math.min(this.attackBonus * this.scale, Math.max(this.attackLevel * this.scale, i4));
            this.cameraY = Math.min(this.defenseBase * this.scale, Math.max((this.attackBase - (screenHeight / 4)) * this.scale, i5));
        } else {
            this.cameraX = Math.min((this.attackBonus - (screenWidth / 3)) * this.scale, Math.max((this.attackLevel + (screenWidth / 3)) * this.scale, i4));
            this.cameraY = Math.min((this.defenseBase - (screenHeight / 3)) * this.scale, Math.max(this.attackBase * this.scale, i5));
        }
        // viewX and gapSize are the pixel offsets that put the camera position at the centre of
        // the screen.
        this.viewX = (this.cameraX / this.scale) - (screenWidth / 2);
        this.gapSize = (this.cameraY / this.scale) - (screenHeight / 2);
    }

    public final void enqueue(int i, int i2) {
        // Input is dropped while no screen is set, in states 36 to 38, and while inputLocked is
        // set.
        if (this.screenState == -1 || this.screenState == 36 || inputLocked || this.screenState == 37 || this.screenState == 38) {
            return;
        }
        int i3 = 0;
        while (i3 < 4 && this.cooldowns[i3] != -678912) {
            i3++;
        }
        this.capacity[i3] = i;
        this.cooldowns[i3] = i2;
    }

    /**
     * Hands queued input to handleKey in arrival order, always taking slot 0 and shifting the rest
     * down one place. The arrays are created on the first call with every slot free.
     */
    private void processQueue() {
        if (this.cooldowns == null) {
            // Slots 0 to 3 are scanned for a free one; when all four are taken the new entry goes
            // into slot 4 and replaces whatever is there, so the queue never holds more than five
            // entries.
            this.cooldowns = new int[5];
            this.capacity = new int[5];
            for (int i = 0; i < 5; i++) {
                this.cooldowns[i] = -678912;
                this.capacity[i] = -678912;
            }
        }
        while (this.cooldowns[0] != -678912) {
            handleKey(this.capacity[0], this.cooldowns[0]);
            for (int i2 = 0; i2 < 4; i2++) {
                this.cooldowns[i2] = this.cooldowns[i2 + 1];
                this.capacity[i2] = this.capacity[i2 + 1];
            }
            // The last slot has nothing to shift in from, so it is freed explicitly; the loop ends
            // once slot 0 is free.
            this.cooldowns[4] = -678912;
            this.capacity[4] = -678912;
        }
    }
}
