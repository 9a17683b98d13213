import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
{
    public int screenState = -1;
    /**
     * Field initializers run in order, so this starts at -1 like screenState.
     */
    private int lastScreen = this.screenState;
    public int phase = -1;
    public boolean canSkip = false;
    public boolean confirmed = false;
    public int tick2 = 0;
    public String labels[];
    private int activeSide;
    public int focusIndex;
    public int level = 0;
    public static final int[] SCREEN_PICTURE = new int[]
    {
        214, 215, 220, 221, 225, 228, 231, 234, 235, 216, 217, 218, 219, 222, 223, 224, 226, 227, 229, 230, 232, 233, 236, 237, 238, 239
    };
    public static final int[][] FORMATION_GRID =
    {
        {
            1, 3, 4, 5
        },
        {
            3, 0, 1, 2
        },
        {
            5, 6, 7, 8
        },
        {
            14, 9, 10, 11
        },
        {
            17, 12, 13, 14
        },
        {
            8, 15, 16, 17
        },
        {
            11, 18, 19, 20
        },
    };
    public int round;
    public int timer = 35000;
    public Dialog menu2;
    public String dialogText = "";
    public int screenWidth;
    public int screenHeight;
    public Animation sprites[];
    private boolean ready;
    public Image background;
    public boolean ended;
    private int scale;
    private int camX;
    private int bottomMargin;
    public int difficulty = 0;
    public int glowX;
    public static int gridWidth = 7;
    public static int originX = 0;
    public static int originY = 0;
    public static int[] cellStepX = new int[2];
    public static int[] cellStepY = new int[2];
    /**
     * Sized by the static gridWidth, which is already set when instances are built.
     */
    private boolean[] occupied = new boolean[GameScreen.gridWidth * GameScreen.defaultPage];
    public Unit[] units;
    public boolean isPlacing;
    public boolean effectsEnabled;
    private boolean needsRefresh;
    public BitmapFont font;
    public int clock;
    public int activeActor;
    public int freezeTimer = 0;
    private int comboTimer;
    public int threshold = 1900;
    public int multiplier = 0;
    public int popupTimers[] = new int[12];
    public int popupY[] = new int[12];
    public int popupX[] = new int[12];
    public int coins;
    public MiniGame2 miniGame;
    private static int idleTicks = 0;
    private static int[] menuItems;
    private static int menuOffset;
    public int activeSprite;
    private int[] choiceCodes;
    public String[] choiceLabels;
    private int choiceCursor;
    public String[] hints = {""};
    public int bannerShown = 0;
    public int bannerHeight;
    public int[] actions;
    public int actionPos;
    public int buildCost;
    private boolean cheatsEnabled;

    private void drawProgressBar(Graphics graphics) {
        if (phase != 0 && phase != 1) {
            sprites[71].setFrame(6 + multiplier);
            sprites[71].paint(graphics, screenWidth / 2, 0);
            sprites[71].setFrame(0);
            sprites[71].paint(graphics, screenWidth / 2, 0);
            short[] frameData = sprites[71].getFrameData();
            int offset = sprites[71].frameOffset;
            sprites[71].setFrame(1);
            // Clips the fill frame to the part of the bar reached. A progress of 63333 fills it
            // fully; 31666 on a 60-pixel bar gives a 29-pixel clip.
            graphics.setClip(screenWidth / 2 + frameData[offset + 2], 0 + frameData[offset + 3], frameData[offset + 4] * getProgress() / 63333, frameData[offset + 5]);
            sprites[71].paint(graphics, screenWidth / 2, 0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            int markFrame = 2;
            // Six ticks split the bar into sixths, with the last at its right end.
            for (int step = 1; step < 7; step++) {
                sprites[71].setFrame(2);
                sprites[71].paint(graphics, screenWidth / 2 + frameData[offset + 2] + frameData[offset + 4] / 6 * step, 0);
            }
            // Each listed level number picks a mark frame. Unlisted numbers keep 2, and then no
            // mark is drawn.
            if (level + 1 != 7 && level + 1 != 10 && level + 1 != 13 && level + 1 != 15) {
                if (level + 1 == 13 || level + 1 == 3 || level + 1 == 5 || level + 1 == 14 || level + 1 == 11 || level + 1 == 8 || level + 1 == 17) {
                    markFrame = 4;
                } else if (level + 1 == 2 || level + 1 == 4 || level + 1 == 9 || level + 1 == 16) {
                    markFrame = 5;
                }
            } else {
                markFrame = 3;
            }
            if (markFrame != 2) {
                sprites[71].setFrame(markFrame);
                int slot;
                // Level numbers wrap onto the six bar ticks, with 0 mapped to 6 so the mark sits
                // at the bar end. Level+1 of 8 gives slot 2, at two sixths of the width.
                if ((slot = (level + 1) % 6) == 0) {
                    slot = 6;
                }
                sprites[71].paint(graphics, screenWidth / 2 + frameData[offset + 2] + frameData[offset + 4] * slot / 6, 0);
            }
            if (comboTimer > 0) {
                int markerX = screenWidth / 2 + frameData[offset + 2] + frameData[offset + 4] * getProgress() / 63333;
                sprites[75].paint(graphics, markerX, 0);
            }
            if (screenState == 12) {
                int arrowX;
                int arrowY;
                // The arrow follows the active actor only while it is alive and the timer is at
                // most 30000 + difficulty*10000, which is 40000 on difficulty 1. Otherwise it
                // points at unit 8. It is raised by the stacked heights of sprites 44, 50 and 56.
                if (units[activeActor].alive && timer <= 30000 + difficulty * 10000) {
                    arrowX = units[activeActor].getScreenX(scale) - camX;
                    arrowY = units[activeActor].getScreenY(scale) - bottomMargin - sprites[44].getHeight() - sprites[50].getHeight() - sprites[56].getHeight();
                } else {
                    arrowX = units[8].getScreenX(scale) - camX;
                    arrowY = units[8].getScreenY(scale) - bottomMargin;
                }
                sprites[65].paint(graphics, arrowX, arrowY);
            }
            drawCoins(graphics);
            drawPopups(graphics);
        }
    }

    private void drawUnitPanels(Graphics graphics, boolean highlight) {
        int side;
        // In state 5 the side comes from the current action instead of activeSide.
        if (screenState == 5) {
            side = actions[actionPos];
        } else {
            side = activeSide;
        }
        int[] shown = new int[3];
        int count = 0;
        // Only units 17..27 of the given side that are alive and at stage 3 or more are listed.
        for (int index = 17; index <= 27; index++) {
            if (units[index] != null && units[index].owner == side && units[index].alive && units[index].stage >= 3) {
                shown[count++] = index;
            }
        }
        // && binds tighter than ||, so state 22 shows only the focused unit when entered from 21.
        // States 20 and 21 always do.
        if (screenState == 20 || screenState == 21 || screenState == 22 && lastScreen == 21) {
            shown[0] = focusIndex;
            count = 1;
        }
        int x = screenWidth / 2 - sprites[72].getWidth() - 15;
        for (int panel = 0; panel < count; panel++) {
            int y;
            int top = y = 2 + sprites[74].getHeight();
            int left = x - sprites[72].getWidth() / 2 - sprites[70].getWidth() / 2;
            y += 2;
            x += 2;
            int[] lowValues = new int[6];
            int[] lowStats = new int[6];
            boolean[] flags = new boolean[6];
            int lowCount = 0;
            for (int stat = 0; stat < 6; stat++) {
                int percent;
                // Stats run 0..100000 and are scaled to percent, so 30000 gives 30. Values of 30
                // or less count as low, and stat 1 is never listed.
                if ((percent = units[shown[panel]].stats[stat] * 100 / 100000) <= 30 && stat != 1) {
                    flags[lowCount] = false;
                    lowValues[lowCount] = percent;
                    lowStats[lowCount] = stat;
                    lowCount++;
                }
            }
            int barY;
            // Every other second the name is replaced by icons of the weakest stats
            if (lowCount > 0 && clock % 2000 > 1000) {
                boolean[] pending = new boolean[lowCount];
                for (int i = 0; i < lowCount; i++) {
                    pending[i] = true;
                }
                int[] sortedStats = new int[lowCount];
                boolean[] sortedFlags = new boolean[lowCount];
                // Selection sort, weakest first. min starts at 101, above any listed percent, so
                // an unpicked entry is always found. On a tie the earlier stat wins.
                for (int i = 0; i < lowCount; i++) {
                    int min = 101;
                    int minIndex = -1;
                    for (int j = 0; j < lowCount; j++) {
                        if (lowValues[j] < min && pending[j]) {
                            min = lowValues[j];
                            minIndex = j;
                        }
                    }
                    sortedStats[i] = lowStats[minIndex];
                    sortedFlags[i] = flags[minIndex];
                    pending[minIndex] = false;
                }
                int iconX = -(sprites[72].getWidth() / 2) + sprites[70].getWidth() / 2 - 3;
                int iconY = y + sprites[70].getHeight() / 2;
                // At most three low-stat icons fit, even when more stats are low.
                for (int i = 0; i < lowCount && i < 3; i++) {
                    if (sortedFlags[i]) {
                        sprites[70].setFrame(6);
                    } else {
                        sprites[70].setFrame(7);
                    }
                    sprites[70].paint(graphics, x + iconX, iconY);
                    sprites[70].setFrame(sortedStats[i]);
                    sprites[70].paint(graphics, x + iconX, iconY);
                    iconX += sprites[70].getWidth() + 1;
                }
                barY = iconY + sprites[70].getHeight() / 2;
            } else {
                int max = Math.max(0, font.getHeight() - sprites[70].getHeight());
                font.drawString(graphics, units[shown[panel]].name, x, y - max, 17);
                // Integer halving then doubling drops an odd pixel: a height of 9 gives 8.
                barY = y + sprites[70].getHeight() / 2 * 2;
            }
            int healthY = barY + sprites[72].getHeight();
            drawStatBar(graphics, units[shown[panel]].health * 100 / 100000, 8, x, healthY);
            x += sprites[72].getWidth() + 2;
            int bottom = healthY + (sprites[72].getHeight() + 2);
            int width = x - left - sprites[72].getWidth() / 2 + sprites[70].getWidth() / 2 - 3;
            int height = bottom - top;
            // idleTicks picks which panel gets the yellow (0xFFFF00) frame. The frame widens to
            // the name when the name is wider than the panel.
            if (idleTicks == panel && highlight) {
                graphics.setColor(16776960);
                if (font.stringWidth(units[shown[panel]].name) > width) {
                    left = x - sprites[72].getWidth() - 2 - font.stringWidth(units[shown[panel]].name) / 2;
                    width = font.stringWidth(units[shown[panel]].name);
                }
                graphics.drawRect(left, top, width, height);
            }
            x += 11;
        }
        if (screenState == 9) {
            int arrowX = units[focusIndex].getScreenX(scale) - camX;
            int arrowY = units[focusIndex].getScreenY(scale) - bottomMargin - sprites[units[focusIndex].spriteIndex].getHeight() / 2;
            sprites[65].paint(graphics, arrowX, arrowY);
        }
        if (highlight) {
            font.drawString(graphics, Main.getText(162), screenWidth / 2, screenHeight / 2, 17);
        }
        drawCoins(graphics);
        drawPopups(graphics);
    }

    private void drawPopups(Graphics graphics) {
        for (int i = 0; i < 12; i++) {
            if (popupTimers[i] > 0) {
                // The popup frame advances every 100 timer units and holds on the last frame.
                // popupY is in 1/100000 of screen height, so 50000 is mid-screen. popupX is in
                // world space, so camX is subtracted.
                int sway = sin(popupTimers[i] / 5 % 360) * 2 * sprites[62].getWidth() / 10000;
                sprites[62].setFrame(Math.min(popupTimers[i] / 100, sprites[62].getFrameCount() - 1));
                sprites[62].paint(graphics, popupX[i] - camX + sway, popupY[i] * screenHeight / 100000);
            }
        }
    }

    private void drawCoins(Graphics graphics) {
        int x = this.screenWidth;
        int y = 2 + sprites[73].getOffsetY();
        // Digits are drawn right to left from the screen edge. Leading zeros are skipped, but
        // place 1 always draws, so 0 shows as "0". Only the lowest six digits appear.
        for (int place = 1; place < 1000000; place *= 10) {
            if (coins / place > 0 || place == 1) {
                x -= sprites[73].getWidth();
                // For 4305 at place 100 this is 43 - 40 = 3. Inner zeros still draw because 430 >
                // 0.
                int digit = coins / place - coins / (place * 10) * 10;
                sprites[73].setFrame(digit);
                sprites[73].paint(graphics, x, y);
            }
        }
        // The coin icon sits left of the last digit drawn.
        int iconX = x - (sprites[73].getWidth() + (sprites[74].getWidth() - sprites[74].getOffsetX()));
        sprites[74].paint(graphics, iconX, y);
    }

    private void drawHints(Graphics graphics) {
        if (bannerShown > 0) {
            graphics.setColor(0);
            // The banner stops short of the bottom bar height.
            graphics.fillRect(0, screenHeight - bannerHeight, screenWidth, bannerHeight + 2 - Main.getBottomBarHeight());
            for (int line = 0; line < hints.length; line++) {
                font.drawString(graphics, hints[line], screenWidth / 2, screenHeight - bannerHeight + 1 + line * (font.getHeight() + 1), 17);
            }
        }
    }

    private void drawUnitDetail(Graphics graphics, boolean fullView) {
        int[][] portraits = {new int[]{90, 93, 96}, new int[]{91, 94, 97}, new int[]{92, 95, 98},
                new int[]{125, 128, 131}, new int[]{126, 129, 132}, new int[]{127, 130, 133},
                new int[]{147, 148, 149}, new int[]{137, 138, 139}, new int[]{144, 144, 144},
                new int[]{106, 106, 106}, new int[]{107, 107, 107}};
        int unit = menuItems[menuOffset];
        // Rows are units 17..27. Columns are the normal, healthy (80 or more) and weak (under 30)
        // sprite.
        int spriteIndex = portraits[unit - 17][0];
        int offsetY = -screenHeight / 16;
        if (spriteIndex >= 28 && spriteIndex <= 35 || unit == 24) {
            offsetY = -screenHeight;
        }
        // The vertical offset is passed in 1/100000 of screen width. A height of 160 gives -10,
        // which on a 240-wide screen becomes -4166.
        miniGame.paint(graphics, units[unit].stage - 3, 0, offsetY * 100000 / this.screenWidth);
        if (countUnits(999) > 1 && (!ready || background == null)) {
            sprites[64].setFrame(0);
            sprites[64].paint(graphics, sprites[64].getWidth(), sprites[64].getHeight() / 2);
            sprites[64].setFrame(2);
            sprites[64].paint(graphics, this.screenWidth - sprites[64].getWidth(), sprites[64].getHeight() / 2);
        } else if (countUnits(999) > 1 && (!ready || background == null)) {
            font.getHeight();
            font.getHeight();
            font.drawString(graphics, "<<", 4 - clock % 600 / 200, 0, 20);
            font.drawString(graphics, ">>", this.screenWidth - (4 - clock % 600 / 200), 0, 24);
        }
        if ((!ready || background == null) && screenHeight > 70) {
            font.drawString(graphics, units[unit].name, this.screenWidth / 2, 0, 17);
        }
        font.getHeight();
        int health;
        boolean healthy = (health = units[unit].health * 100 / 100000) >= 80;
        boolean weak = health < 30;
        if (healthy) {
            spriteIndex = portraits[unit - 17][1];
        } else if (weak) {
            spriteIndex = portraits[unit - 17][2];
        }
        // Unit 25 has one sprite for all three states, so its health shows through the frame.
        if (unit == 25) {
            if (healthy) {
                sprites[spriteIndex].setFrame(1);
            } else if (weak) {
                sprites[spriteIndex].setFrame(2);
            } else {
                sprites[spriteIndex].setFrame(0);
            }
        }
        activeSprite = spriteIndex;
        int gap = screenHeight / 50;
        int margin = this.screenWidth / 15;
        int baseY;
        if (ready && fullView) {
            baseY = (screenHeight >> 1) - (sprites[spriteIndex].getHeight() >> 1) + sprites[spriteIndex].getOffsetY();
        } else {
            baseY = screenHeight - 4 * sprites[72].getHeight() - 2 * gap - Main.getBottomBarHeight() - 20;
            if (unit == 24) {
                baseY -= gap;
            }
        }
        if (unit == 23) {
            sprites[150].paint(graphics, this.screenWidth >> 1, baseY);
        } else if (unit == 24) {
            sprites[157].paint(graphics, this.screenWidth >> 1, baseY);
        }
        sprites[spriteIndex].paint(graphics, this.screenWidth >> 1, baseY);
        short firstItemX = 0;
        int secondItemX = this.screenWidth;
        int firstItemY = baseY;
        int secondItemY = baseY;
        short[] frameData = null;
        int offset = 0;
        // Frame parts of type 7 and 8 mark where the two items are attached
        if (spriteIndex < 28 || spriteIndex > 35) {
            frameData = sprites[spriteIndex].getFrameData();
            offset = sprites[spriteIndex].frameOffset;
            for (int part = 0; part < frameData[offset]; part++) {
                if (frameData[offset + part * 5 + 1] == 7) {
                    firstItemX = frameData[offset + part * 5 + 2];
                    firstItemY = frameData[offset + part * 5 + 3];
                }
                if (frameData[offset + part * 5 + 1] == 8) {
                    secondItemX = frameData[offset + part * 5 + 2];
                    secondItemY = frameData[offset + part * 5 + 3];
                }
            }
        }
        if (unit == 26 || unit == 27) {
            short extraX = 0;
            short extraY = 0;
            // The type 0 part gives where overlay sprite 108 sits. Its type 8 part then replaces
            // the second item anchor, shifted by that position. An overlay at (5,-20) with anchor
            // (3,4) puts the item at (8,-16).
            for (int part = 0; part < frameData[offset]; part++) {
                if (frameData[offset + part * 5 + 1] == 0) {
                    extraX = frameData[offset + part * 5 + 2];
                    extraY = frameData[offset + part * 5 + 3];
                }
            }
            if (healthy) {
                sprites[108].setFrame(2);
            } else if (weak) {
                sprites[108].setFrame(0);
            } else {
                sprites[108].setFrame(1);
            }
            short[] extraData = sprites[108].getFrameData();
            int extraOffset = sprites[108].frameOffset;
            for (int part = 0; part < extraData[extraOffset]; part++) {
                if (extraData[extraOffset + part * 5 + 1] == 8) {
                    secondItemX = extraData[extraOffset + part * 5 + 2];
                    secondItemY = extraData[extraOffset + part * 5 + 3];
                }
            }
            secondItemX += extraX;
            secondItemY += extraY;
            sprites[108].paint(graphics, (this.screenWidth >> 1) + extraX, baseY + extraY);
        }
        // An item of -1 means none is drawn.
        if (units[unit].firstItem != -1) {
            sprites[87].setFrame(units[unit].firstItem);
            sprites[87].paint(graphics, (this.screenWidth >> 1) + firstItemX, baseY + firstItemY);
        }
        if (units[unit].secondItem != -1) {
            sprites[87].setFrame(units[unit].secondItem);
            sprites[87].paint(graphics, (this.screenWidth >> 1) + secondItemX, baseY + secondItemY);
        }
        // A full view without a background draws the corner frame and returns before the stat
        // grid.
        if (ready && fullView) {
            if (background == null) {
                drawCorners(graphics);
                return;
            }
        } else {
            // Three rows of two bars: health and stat 0, then stats 3 and 5, then stats 2 and 4.
            int rowY = screenHeight - 3 * sprites[72].getHeight() - 2 * gap - Main.getBottomBarHeight();
            int leftX = this.screenWidth / 2 - sprites[72].getWidth() / 2 - margin;
            drawStatBar(graphics, units[unit].health * 100 / 100000, 8, leftX, rowY);
            int rightX = this.screenWidth / 2 + sprites[72].getWidth() / 2 + margin;
            drawStatBar(graphics, units[unit].stats[0] * 100 / 100000, 0, rightX, rowY);
            rowY += sprites[72].getHeight() + gap;
            leftX = this.screenWidth / 2 - sprites[72].getWidth() / 2 - margin;
            drawStatBar(graphics, units[unit].stats[3] * 100 / 100000, 3, leftX, rowY);
            rightX = this.screenWidth / 2 + sprites[72].getWidth() / 2 + margin;
            drawStatBar(graphics, units[unit].stats[5] * 100 / 100000, 5, rightX, rowY);
            rowY += sprites[72].getHeight() + gap;
            leftX = this.screenWidth / 2 - sprites[72].getWidth() / 2 - margin;
            drawStatBar(graphics, units[unit].stats[2] * 100 / 100000, 2, leftX, rowY);
            rightX = this.screenWidth / 2 + sprites[72].getWidth() / 2 + margin;
            drawStatBar(graphics, units[unit].stats[4] * 100 / 100000, 4, rightX, rowY);
        }
    }

    // percent is 0..100; icon is the frame of the stat icon drawn left of the bar
    private void drawStatBar(Graphics graphics, int percent, int icon, int x, int y) {
        sprites[70].setFrame(icon);
        sprites[70].paint(graphics, x - sprites[72].getWidth() / 2 - 2, y);
        sprites[72].setFrame(0);
        sprites[72].paint(graphics, x, y);
        short[] frameData = sprites[72].getFrameData();
        int offset = sprites[72].frameOffset;
        // 80 and above uses frame 1, 31..79 uses frame 2, and 30 or below uses frame 3.
        if (percent >= 80) {
            sprites[72].setFrame(1);
        } else if (percent > 30) {
            sprites[72].setFrame(2);
        } else {
            sprites[72].setFrame(3);
        }
        // The clip is the fill part scaled by percent, so 55% of 40 pixels is 22. fillRect paints
        // only inside that clip with the current colour before the fill frame.
        graphics.setClip(x + frameData[offset + 2], y + frameData[offset + 3], frameData[offset + 4] * percent / 100, frameData[offset + 5]);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        sprites[72].paint(graphics, x, y);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private void drawChoices(Graphics graphics) {
        if (choiceCodes != null) {
            int iconSprite = 86;
            if (screenState == 22) {
                iconSprite = 88;
            }
            int cellWidth = sprites[67].getWidth() + 2;
            int cellHeight = sprites[67].getHeight() + 3;
            // The box is six cells wide and two cells plus one text line tall, centred on screen.
            menu2.fill(graphics, (screenWidth >> 1) - cellWidth * 3, (screenHeight >> 1) - cellHeight, cellWidth * 6, cellHeight * 2 + font.getHeight());
            Dialog.drawBorder(graphics, (screenWidth >> 1) - cellWidth * 3, (screenHeight >> 1) - cellHeight, cellWidth * 6, cellHeight * 2 + font.getHeight());
            font.drawString(graphics, choiceLabels[choiceCursor], screenWidth >> 1, (screenHeight >> 1) + cellHeight, 17);
            // Scroll arrows appear only when there are more codes than the three visible cells.
            if (choiceCodes.length > 3) {
                sprites[64].setFrame(0);
                sprites[64].paint(graphics, (screenWidth >> 1) - cellWidth * 5 / 2 + sprites[64].getWidth() / 8, screenHeight >> 1);
            }
            if (choiceCodes.length > 3) {
                sprites[64].setFrame(2);
                sprites[64].paint(graphics, (screenWidth >> 1) + cellWidth * 5 / 2 - sprites[64].getWidth() / 8, screenHeight >> 1);
            }
            int[] visible = new int[3];
            int first = 0;
            int last = 2;
            int focus = 1;
            // The three-cell window follows the cursor. It stays centred except at the ends. With
            // 5 codes and the cursor at 4, codes 2..4 show with focus in slot 2. The window always
            // reads three indices, so at least three codes are needed.
            if (choiceCursor == choiceCodes.length - 1) {
                focus = 2;
            } else if (choiceCursor == 0) {
                focus = 0;
            }
            if (focus == 1) {
                first = choiceCursor - 1;
                last = choiceCursor + 1;
            } else if (focus == 2) {
                first = choiceCursor - 2;
                last = choiceCursor;
            }
            int count = 0;
            for (int index = first; index <= last; index++) {
                visible[count] = choiceCodes[index];
                count++;
            }
            for (int slot = 0; slot < visible.length; slot++) {
                if (sprites[67] != null && slot == focus) {
                    // Slots sit 1.5 cells left of centre, at centre and 1.5 cells right. Only the
                    // focused one gets the cell frame.
                    sprites[67].paint(graphics, (screenWidth >> 1) - cellWidth * 3 / 2 + cellWidth * 3 / 2 * slot, screenHeight >> 1);
                }
                sprites[iconSprite].setFrame(visible[slot]);
                sprites[iconSprite].paint(graphics, (screenWidth >> 1) - cellWidth * 3 / 2 + cellWidth * 3 / 2 * slot, screenHeight >> 1);
            }
        }
    }

    private static void paintOverlay(Graphics graphics, int value, boolean enabled) {
        Painter.paint(graphics, value, enabled);
    }

    private void drawCorners(Graphics graphics) {
        if (!ready) {
            return;
        }
        // The animation advances one frame per 500 clock units and wraps.
        int frame = clock / 500 % sprites[82].getFrameCount();
        sprites[82].setFrame(frame);
        if (screenState == 23 || screenState == 25) {
            sprites[82].paint(graphics, screenWidth / 2, screenHeight / 2 + 60 + sprites[82].getHeight() / 2);
        }
        sprites[83].setFrame(0);
        // Four corner frames at ±70, ±60 around the centre, then frame 4 in the middle.
        sprites[83].paint(graphics, screenWidth / 2 - 70, screenHeight / 2 - 60);
        sprites[83].setFrame(1);
        sprites[83].paint(graphics, screenWidth / 2 + 70, screenHeight / 2 - 60);
        sprites[83].setFrame(2);
        sprites[83].paint(graphics, screenWidth / 2 + 70, screenHeight / 2 + 60);
        sprites[83].setFrame(3);
        sprites[83].paint(graphics, screenWidth / 2 - 70, screenHeight / 2 + 60);
        sprites[83].setFrame(4);
        sprites[83].paint(graphics, screenWidth / 2, screenHeight / 2);
    }

    private void updateScreenSize() {
        screenWidth = Main.getScreenWidth();
        screenHeight = Main.getScreenHeight();
    }

    public final void enableCheats() {
        cheatsEnabled = true;
    }

    public final void requestRefresh() {
        needsRefresh = true;
    }

    /**
     * Both dialog flags clear together with the text, so an old confirm cannot carry over.
     */
    public final void clearDialog() {
        dialogText = "";
        canSkip = false;
        confirmed = false;
        setActive(false);
    }

    /**
     * Sounds play only while effects are enabled. Vibration is gated separately by isPlacing.
     */
    public final void playSound(int sound) {
        if (effectsEnabled) {
            Main.playSound(sound, 1);
        }
    }

    public final void vibrate(int duration) {
        if (isPlacing) {
            Main.vibrate(duration);
        }
    }

    private void resetUnits() {
        for (int index = 17; index < 28; index++) {
            if (units[index] != null) {
                units[index].setAction(0);
                units[index].target = -1;
                units[index].cell = units[index].homeCell;
                units[index].step = 0;
                units[index].place(1, 1, occupied);
                // Units are placed from their owner's cell, not their own, at originX plus
                // column*cellStepX[0] plus row*cellStepX[1]. With gridWidth 7, cell 10 is column
                // 3, row 1. place() runs before x and y are set.
                units[index].x = originX + units[units[index].owner].cell % gridWidth * cellStepX[0] + units[units[index].owner].cell / gridWidth * cellStepX[1];
                units[index].y = originY + units[units[index].owner].cell % gridWidth * cellStepY[0] + units[units[index].owner].cell / gridWidth * cellStepY[1];
            }
        }
        selectUnit(0, 0);
    }
}
