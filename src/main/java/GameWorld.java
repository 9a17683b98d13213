import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds game state plus the day cycle, unit unlocking, choice lists, photo export and the two save
 * records "shopone" and "shoptwo".
 */
public final class GameWorld {
    public int screenState = -1;
    /**
     * Field initializers run in textual order, so this copies the -1 already stored in
     * screenState.
     */
    private int lastScreen = screenState;
    public int phase = -1;
    public boolean canSkip = false;
    public boolean commandLocked = false;
    public int tick2 = 0;
    public int[] flags;
    private int currentSide;
    public int battleTimer;
    public int level = 0;
    public static final int[] pieceIdsA = {193, 194, 195, 196, 197, 198, 199, 200, 201, 202, 203, 204, 205, 206, 207,
            208, 209, 210, 211, 212, 213};
    public static final int[] frameIds = {214, 215, 220, 221, 225, 228, 231, 234, 235, 216, 217, 218, 219, 222, 223,
            224, 226, 227, 229, 230, 232, 233, 236, 237, 238, 239};
    // Each row: the level at which it applies, then indices into pieceIdsA.
    public static final int[][] gridOffsets = {{1, 3, 4, 5}, {3, 0, 1, 2}, {5, 6, 7, 8}, {14, 9, 10, 11},
            {17, 12, 13, 14}, {8, 15, 16, 17}, {11, 18, 19, 20}};
    public boolean[] unlocked;
    private boolean scrolling = false;
    private int subState;
    /**
     * Same value endDay restores; startDay replaces it with 32000 plus 10000 per difficulty step.
     */
    public int elapsedTicks = 35000;
    public Dialog menu2;
    public String message = "";
    public int screenWidth;
    public int screenHeight;
    private int[] spareValues;
    public boolean canAfford;
    public static byte[] stringData;
    public Sprite[] sprites;
    private boolean ready;
    public Image background;
    public boolean ended;
    private int returnScreen;
    private int scale;
    private int viewX;
    private int viewY;
    public int difficulty = 0;
    public int bonus3;
    public int cityX;
    public int cityY;
    public int dustX = 0;
    public int clickCount = 0;
    public int glowX;
    public int glowY;
    public int baseX;
    public int baseY;
    public static int gridWidth = 7;
    public static int gridHeight = 6;
    public static int originX = 0;
    public static int originY = 0;
    /**
     * Sized once from the static grid size when the object is built, 7 * 6 = 42 cells; changing
     * gridWidth or gridHeight later does not resize it.
     */
    private boolean[] occupied = new boolean[gridWidth * gridHeight];
    public Unit[] units;
    public GameCanvas font;
    public int tick;
    public int activeActor;
    public int[] resources = new int[6];
    private int pendingCount = 1;
    private int ammo;
    private int critCount;
    private int kills;
    private int attacks;
    private int builds2;
    private int medals;
    private int crates;
    private int[] counters = new int[7];
    private int builds;
    private int missCount;
    private int coinsSpent;
    private int maxStreak;
    private int maxAge;
    private int achievements;
    private int defends;
    private int earned;
    private int budget = 0;
    private int comboTimer;
    private int chainCount;
    public int threshold = 1900;
    public int multiplier = 0;
    public int coins;
    public boolean actionPending;
    private int pendingHeal;
    private int budgetCursor;
    private static int[] menuItems;
    private static int menuOffset;
    private int[] choiceCodes;
    public String[] choiceLabels;
    private int choiceCursor;
    private static int randomSeed = 0;
    private static int[] sineTable;
    private ImageQuantizer progress;
    private boolean cheatsEnabled;

    private void nextStage() {
        level++;
        buildChoices();
        showStageTitle();
        // Level is raised first, so this submits once, on reaching 18.
        if (level == 18 && !cheatsEnabled && !ShopScene.hasUpgrade) {
            ShopScene.miniGame.submit(0, new int[]{chainCount / pendingCount}, null);
        }
    }

    private void showStageTitle() {
        String[] lines = {""};
        // The table has 18 entries indexed by level - 1, so level must be 1..18 here.
        lines[0] = Tools.text((new int[]{177, 180, 178, 182, 179, 175, 184, 190, 181, 185, 191, 176, 186, 188, 187,
                183, 189, 192})[level - 1]);
        showDialog(null, 174, lines, sprites[80], -1, null, null,
                screenWidth < 150 ? 6 * screenWidth / 7 : 4 * screenWidth / 5, 4 * screenHeight / 5, 4);
    }

    private void maxAllUnits() {
        for (int i = 17; i <= 27; i++) {
            if (units[i] != null && units[units[i].parentIndex] != null && units[units[i].parentIndex].active) {
                // Inactive units 18, 19, 21, 22 and 27 are only switched on once their parent
                // reaches upgrade level 1 or 2; units that are already active are maxed either
                // way.
                if (!units[i].active && (i != 18 || units[units[i].parentIndex].upgradeLevel >= 1)
                        && (i != 19 || units[units[i].parentIndex].upgradeLevel >= 2)
                        && (i != 21 || units[units[i].parentIndex].upgradeLevel >= 1)
                        && (i != 22 || units[units[i].parentIndex].upgradeLevel >= 2)
                        && (i != 27 || units[units[i].parentIndex].upgradeLevel >= 1)) {
                    units[i].active = true;
                    units[i].name = units[i].defaultName;
                }
                for (int j = 0; j < 6; j++) {
                    units[i].needs[j] = 95000;
                }
                units[i].setState(6);
                // Above the 80000 mark that startDay counts as a medal day.
                units[i].health = 100000;
                units[units[i].parentIndex].needs[0] = 100000;
                units[units[i].parentIndex].needs[5] = 100000;
            }
        }
    }

    private void buildChoices() {
        choiceCodes = null;
        // If no row starts with the current level, choiceCodes stays null; if several do, the last
        // one wins.
        if (screenState == 17) {
            for (int row = 0; row < gridOffsets.length; row++) {
                if (gridOffsets[row][0] == level) {
                    choiceCodes = new int[gridOffsets[row].length - 1];
                    choiceLabels = new String[gridOffsets[row].length - 1];
                    for (int i = 0; i < choiceCodes.length; i++) {
                        choiceCodes[i] = gridOffsets[row][i + 1];
                        choiceLabels[i] = Tools.text(pieceIdsA[choiceCodes[i]]);
                    }
                }
            }
        } else if (screenState == 22 || returnScreen == 22) {
            // Enclosure unit indices start at 11, so subtracting 11 gives the spawnTable row.
            int enclosure = lastScreen == 21 ? units[battleTimer].parentIndex : currentSide;
            enclosure -= 11;
            // spawnTable rows hold pairs of (required level, item index)
            int count = spawnTable[enclosure].length / 2;
            choiceCodes = new int[count];
            choiceLabels = new String[count];
            for (int i = 0; i < spawnTable[enclosure].length; i += 2) {
                if (level >= spawnTable[enclosure][i]) {
                    choiceCodes[i / 2] = spawnTable[enclosure][i + 1];
                    // Text 147 only decides whether a space separates the name from the price.
                    String separator = Tools.text(147).length() > 3 ? " " : "";
                    choiceLabels[i / 2] = new StringBuffer().append(Tools.text(frameIds[choiceCodes[i / 2]]))
                            .append(separator)
                            .append(Tools.format(Tools.text(146),
                            new String[]{new StringBuffer().append("")
                                    .append(Tables.prices[spawnTable[enclosure][i + 1]]).toString()}))
                            .toString();
                } else {
                    // Items whose required level is not yet reached show placeholder entry 25
                    // instead of being left out, so the list length stays fixed.
                    choiceCodes[i / 2] = 25;
                    choiceLabels[i / 2] = Tools.text(frameIds[25]);
                }
            }
        }
        // The cursor is reset on every rebuild, even when choiceCodes ends up null.
        choiceCursor = 0;
    }

    public final boolean isCellFree(int cell) {
        boolean free = true;
        for (int i = 8; i <= 16; i++) {
            // A cell counts as taken when an active unit 8..16 stands on it or on one of its four
            // index neighbours (±1, ±gridWidth).
            if (units[i] != null && units[i].active && (units[i].cell == cell || units[i].cell + 1 == cell
                    || units[i].cell - 1 == cell || units[i].cell + gridWidth == cell
                    || units[i].cell - gridWidth == cell)) {
                free = false;
            }
        }
        return free;
    }

    private void startDay() {
        // Example: difficulty 1 gives 30000 + 10000 + 2000 = 42000.
        elapsedTicks = 30000 + difficulty * 10000 + 2000;
        restoreView();
        for (int i = 0; i < resources.length; i++) {
            resources[i] = 0;
        }
        threshold = 0;
        for (int i = 0; i < Tables.tierBudgets[multiplier].length; i++) {
            threshold += Tables.tierBudgets[multiplier][i];
        }
        // The threshold is the sum of this tier's budget row times 63.
        threshold *= 63;
        medals = 0;
        maxStreak = 0;
        maxAge = 0;
        for (int i = 17; i <= 27; i++) {
            // Healthy units extend their streak; other active units reset it; inactive units are
            // left alone.
            if (units[i] != null && units[i].active && units[i].health > 80000) {
                medals++;
                units[i].streak++;
                if (units[i].streak > maxStreak) {
                    maxStreak = units[i].streak;
                }
            } else if (units[i] != null && units[i].active) {
                units[i].streak = 0;
            }
            if (units[i] != null && units[i].active) {
                units[i].age++;
                if (units[i].age > maxAge) {
                    maxAge = units[i].age;
                }
            }
        }
        counters = new int[7];
        resetDayCounters();
        crates = 0;
        showMessage(Tools.format(Tools.text(164), new String[]{new StringBuffer().append(pendingCount).append("")
                .toString()}));
    }

    private void endDay() {
        elapsedTicks = 35000;
        // Raised here so the next startDay message shows the following day number.
        pendingCount++;
        units[28].active = false;
        units[29].active = false;
        units[30].active = false;
        setSelection(0, 0);
        for (int i = 17; i <= 27; i++) {
            if (units[i] != null && units[i].active) {
                if (units[i].streak >= 2) {
                    scrollTo(units[11].screenX(scale) * scale, units[11].screenY(scale) * scale, 5000);
                    addEffect(units[i].screenX(scale),
                            units[i].screenY(scale) - viewY - sprites[units[i].spriteIndex].getHeight() / 2, 1);
                    // flags[12] makes this dialog appear only once; the flag is saved with the
                    // full record.
                    if (flags[12] == 0) {
                        showDialog(null, 322, null, null, -1, null, null, 4 * screenWidth / 5,
                                4 * screenHeight / 5, 4);
                        scrolling = true;
                        flags[12] = 1;
                        subState = 7;
                        refresh();
                    }
                }
                units[i].nextDay();
            }
        }
        if (phase < 0) {
            int score = ShopScene.miniGame.fetch(1, 1)[0];
            if (!cheatsEnabled && !ShopScene.hasUpgrade) {
                ShopScene.miniGame.submit(1, new int[]{score + crates}, null);
            }
        }
        if (phase < 0) {
            // The full record is written last, after the day's units have advanced with nextDay.
            save(true);
        }
    }

    private void addPendingHeal(int amount) {
        pendingHeal += amount;
    }

    private boolean reserveCoins(int amount) {
        // budgetCursor sums everything reserved so far. Example: coins 100, already reserved 60,
        // asking 50 fails because 100 < 110.
        if (coins >= amount + budgetCursor) {
            budgetCursor += amount;
            return true;
        }
        actionPending = true;
        return false;
    }

    // Linear congruential generator; returns a value in [0, bound).
    public static int random(int bound) {
        // The seed wraps modulo 2^32 as int arithmetic does; the same seed always yields the same
        // sequence.
        randomSeed = -1644122275 * randomSeed - 1644122275;
        // Multiply binds tighter than >>>, so this is (bound * low16) >>> 16; the unsigned shift
        // keeps it in [0, bound) for bound up to 65536. Example: low16 0x8000 and bound 10 gives
        // 5.
        return bound * (randomSeed & 0xffff) >>> 16;
    }

    private static void seedRandom() {
        // Only the low 32 bits of the clock are kept.
        randomSeed = (int) System.currentTimeMillis();
    }

    // Sine of an angle in degrees, scaled by 10000.
    public static int sin(int degrees) {
        // Maps 360 degrees onto 256 table steps; & 0xff wraps negative and large angles. Example:
        // -90 gives -64, which masks to 192, the negated value of 90 degrees.
        int index = degrees * 256 / 360;
        // Table entries peak near 65536, so 90 degrees (index 64) gives about 10000.
        return sineTable[index & 0xff] * 10000 >> 16;
    }

    private static void initSineTable() {
        if (sineTable == null) {
            sineTable = new int[256];
            int sine = 0;
            // 32768 is 1.0 in 15-bit fixed point; 804 / 32768 is about 2π / 256, one table step of
            // rotation.
            int cosine = 32768;
            int i;
            for (i = 0; i < 128; i++) {
                // Doubled so the peak approaches 65536, i.e. 1.0 with 16 fraction bits.
                sineTable[i] = sine << 1;
                cosine -= sine * 804 >> 15;
                sine += cosine * 804 >> 15;
            }
            // The first loop already filled 0..127, so this fills the second half with the negated
            // first half.
            for (; i < 256; i++) {
                if (i < 128) {
                    sineTable[i] = sineTable[63 - (i - 64)];
                } else {
                    sineTable[i] = -sineTable[i - 128];
                }
            }
        }
    }

    public final void save(boolean full) {
        // Nothing is written while cheats or the upgrade are active.
        if (!cheatsEnabled && !ShopScene.hasUpgrade) {
            try {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                DataOutputStream out;
                (out = new DataOutputStream(stream)).writeUTF(message);
                out.writeInt(canSkip ? 1 : 0);
                out.writeInt(commandLocked ? 1 : 0);
                byte[] data = stream.toByteArray();
                out.close();
                stream.close();
                Tools.saveRecord("shopone", data, 0);
            } catch (IOException ex) {}
            if (full) {
                try {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    DataOutputStream out;
                    (out = new DataOutputStream(stream)).writeInt(coins);
                    out.writeInt(budget);
                    out.writeInt(chainCount);
                    out.writeInt(this.level);
                    // load reads this slot as a count of addExpansion calls, not as difficulty
                    // itself.
                    out.writeInt(difficulty);
                    out.writeInt(units[0].stock);
                    out.writeInt(units[4].stock);
                    out.writeInt(units[5].stock);
                    out.writeInt(units[3].stock);
                    out.writeInt(cityY);
                    out.writeInt(bonus3);
                    out.writeInt(cityX);
                    for (int i = 17; i <= 27; i++) {
                        if (units[i] != null && units[i].active) {
                            out.writeInt(i);
                            for (int j = 0; j < 6; j++) {
                                out.writeInt(units[i].needs[j]);
                            }
                            out.writeInt(units[i].fedCount);
                            out.writeInt(units[i].cleanCount);
                            out.writeInt(units[i].playCount);
                            out.writeInt(units[i].age);
                            out.writeInt(units[i].streak);
                            out.writeUTF(units[i].name);
                        }
                    }
                    // -9999 ends each unit list; written unit indices are 17..27 here and 11..16
                    // below.
                    out.writeInt(-9999);
                    for (int i = 11; i <= 16; i++) {
                        if (units[i] != null && units[i].active) {
                            out.writeInt(i);
                            for (int j = 0; j < 6; j++) {
                                out.writeInt(units[i].needs[j]);
                            }
                            out.writeInt(units[i].upgradeLevel);
                        }
                    }
                    out.writeInt(-9999);
                    out.writeInt(units[10].active ? 1 : 0);
                    out.writeInt(pendingCount);
                    out.writeInt(ammo);
                    // unlocked needs at least 25 entries and flags at least 16, on both save and
                    // load.
                    for (int i = 0; i < 25; i++) {
                        out.writeInt(unlocked[i] ? 1 : 0);
                    }
                    out.writeInt(critCount);
                    out.writeInt(kills);
                    out.writeInt(attacks);
                    out.writeInt(builds2);
                    out.writeInt(builds);
                    out.writeInt(missCount);
                    out.writeInt(coinsSpent);
                    out.writeInt(defends);
                    out.writeInt(earned);
                    out.writeInt(achievements);
                    for (int i = 0; i < 16; i++) {
                        out.writeInt(flags[i]);
                    }
                    byte[] data = stream.toByteArray();
                    out.close();
                    stream.close();
                    Tools.saveRecord("shoptwo", data, 0);
                } catch (IOException ex) {
                }
            }
        }
    }

    private boolean load(boolean full) {
        boolean loaded = false;
        try {
            byte[] data;
            if ((data = Tools.loadRecord("shopone")) != null) {
                ByteArrayInputStream stream = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(stream);
                message = in.readUTF();
                canSkip = in.readInt() == 1;
                commandLocked = in.readInt() == 1;
                in.close();
                stream.close();
                if (!full) {
                    loaded = true;
                }
            }
        } catch (IOException ex) {}
        try {
            byte[] data;
            // A full load succeeds only if "shoptwo" exists; the first record alone counts only
            // when full is false.
            if (full && (data = Tools.loadRecord("shoptwo")) != null) {
                ByteArrayInputStream stream = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(stream);
                coins = in.readInt();
                budget = in.readInt();
                chainCount = in.readInt();
                this.level = in.readInt();
                // Capped at 2. Example: budget 190000 with comboTimer 0 gives 3, clamped to 2;
                // budget 63334 gives 1.
                multiplier = Math.min(2, 3 * (budget + comboTimer) / 190000);
                for (int remaining = in.readInt(); remaining > 0; remaining--) {
                    addExpansion();
                }
                int stockA = in.readInt();
                units[0].stock = stockA;
                // Only units 0, 4, 5 and 3 are saved; their partners are restored from those
                // values, unit 7 at a third of unit 5's.
                units[2].stock = stockA;
                units[1].stock = stockA;
                int stockB = in.readInt();
                units[4].stock = stockB;
                units[6].stock = stockB;
                int stockC = in.readInt();
                units[5].stock = stockC;
                units[7].stock = stockC / 3;
                int stockD = in.readInt();
                units[3].stock = stockD;
                cityY = in.readInt();
                bonus3 = in.readInt();
                cityX = in.readInt();
                for (int index = in.readInt(); index != -9999; index = in.readInt()) {
                    // The index comes straight from the record and is used unchecked.
                    units[index].active = true;
                    for (int j = 0; j < 6; j++) {
                        units[index].needs[j] = in.readInt();
                    }
                    units[index].fedCount = in.readInt();
                    units[index].cleanCount = in.readInt();
                    units[index].playCount = in.readInt();
                    units[index].age = in.readInt();
                    units[index].streak = in.readInt();
                    units[index].name = in.readUTF();
                }
                int index;
                while ((index = in.readInt()) != -9999) {
                    units[index].active = true;
                    for (int j = 0; j < 6; j++) {
                        units[index].needs[j] = in.readInt();
                    }
                    units[index].upgradeLevel = in.readInt();
                }
                units[10].active = in.readInt() == 1;
                pendingCount = in.readInt();
                ammo = in.readInt();
                for (int i = 0; i < 25; i++) {
                    unlocked[i] = in.readInt() == 1;
                }
                critCount = in.readInt();
                kills = in.readInt();
                attacks = in.readInt();
                builds2 = in.readInt();
                builds = in.readInt();
                missCount = in.readInt();
                coinsSpent = in.readInt();
                defends = in.readInt();
                earned = in.readInt();
                achievements = in.readInt();
                for (int i = 0; i < 16; i++) {
                    flags[i] = in.readInt();
                }
                in.close();
                stream.close();
                loaded = true;
            }
        } catch (IOException ex) {}
        return loaded;
    }

    private void unlockAll(boolean includeAnimals) {
        int last = includeAnimals ? 27 : 16;
        for (int i = 10; i <= last; i++) {
            if (units[i] != null) {
                units[i].active = true;
                units[i].name = units[i].defaultName;
            }
        }
        addExpansion();
        addExpansion();
        if (includeAnimals) {
            units[11].upgradeLevel = 2;
            units[12].upgradeLevel = 2;
            units[16].upgradeLevel = 1;
        }
        layoutUnits();
        // Both variants set level and budget; the lighter one then drops to level 17 and budget
        // 189990, which the load formula still rounds to multiplier 2.
        level = 18;
        budget = 190000;
        multiplier = 2;
        updateMultiplier();
        if (!includeAnimals) {
            coins += 50000;
            level = 17;
            budget = 189990;
        }
    }

    private void sendPhoto() {
        if (!ready) {
            return;
        }
        byte[] data = progress.toBytes();
        // The quantizer is released once its bytes are taken.
        progress = null;
        String sender;
        // An empty name or the default prompt text falls back to text 168.
        if ((sender = menu2.getText(0)).length() == 0 || sender.compareTo(Tools.text(167)) == 0) {
            sender = Tools.text(168);
        }
        String caption = new StringBuffer().append(sender).append(" ")
                .append(Tools.format(Tools.text(169), new String[]{Tools.text(170)})).toString();
        PhotoExport.send(ended ? message : units[menuItems[menuOffset]].name, data, caption, 140, 120);
        setScreen(29);
    }

    private void takePhoto(boolean ended) {
        if (!ready) {
            return;
        }
        this.ended = ended;
        background = Image.createImage(140, 120);
        Graphics graphics = background.getGraphics();
        // Offsets that center a 140x120 frame on the screen. Example: a 176x208 screen gives 18
        // and 44.
        int offsetX = (screenWidth - 140) / 2;
        int offsetY = (screenHeight - 120) / 2;
        // After the game ends, the view shifts so the screen's middle lands in the photo;
        // otherwise the screen size is set to the photo size while drawing.
        if (this.ended) {
            viewX += offsetX;
            viewY += offsetY;
        } else {
            screenWidth = 140;
            screenHeight = 120;
        }
        // Leaves a 2-pixel border, and the clip keeps the scene inside it.
        graphics.fillRoundRect(2, 2, 136, 116, 2, 2);
        graphics.setClip(2, 2, 136, 116);
        drawScene(graphics);
        if (ended) {
            // 17 is Graphics.HCENTER | Graphics.TOP, centered on x 70 of the 140-wide image.
            font.drawString(graphics, message, 70, 2, 17);
        } else {
            font.drawString(graphics, units[menuItems[menuOffset]].name, 70, 2, 17);
        }
        // Undoes the temporary view or size change so normal drawing is unaffected.
        if (this.ended) {
            viewX -= offsetX;
            viewY -= offsetY;
        } else {
            screenWidth = Tools.screenWidth();
            screenHeight = Tools.screenHeight();
        }
        if (screenState == 25) {
            restoreView();
        }
        setScreen(26);
    }
}
