// GameScreen, part 5 of 9. This part holds the per-frame camera and selection handling,
// the stage and menu logic, the achievement checks and the dialog and soft key setup.
// The other members of the class are declared in the other parts.
public final class GameScreen {
    public int idleTicks2 = -1;
    public int phase = -1;
    public boolean canSkip = false;
    public boolean confirmed = false;
    public int tick2 = 0;
    public String[] labels;
    public int[] flags;
    private int currentSide;
    public int focusIndex;
    public int level = 0;
    public int bonus = 0;
    public static final int[] pieceIdsA = {193, 194, 195, 196, 197, 198, 199, 200, 201, 202, 203, 204, 205, 206, 207, 208, 209, 210, 211, 212, 213};
    public static final int[][] gridOffsets = {{1, 3, 4, 5}, {3, 0, 1, 2}, {5, 6, 7, 8}, {14, 9, 10, 11}, {17, 12, 13, 14}, {8, 15, 16, 17}, {11, 18, 19, 20}};
    public boolean[] unlocked;
    public boolean[] enabled;
    public int score;
    public int bonus2 = 0;
    private boolean busy = false;
    private int subState;
    private int messageSlot = 1;
    public int budget2 = 35000;
    public Dialog menu2;
    public String messageText = "";
    public int screenWidth;
    public int screenHeight;
    private int[] tempValues;
    private int[] tempIndices;
    public boolean canAfford;
    private boolean menuShown;
    private boolean listShown;
    private boolean hintShown;
    private boolean panelOpen;
    private int startMode;
    public Sprite[] sprites;
    private boolean ready;
    private int attackBase;
    private int attackLevel;
    private int attackBonus;
    private int defenseBase;
    private int mana;
    private int scale;
    private int cameraX;
    private int cameraY;
    public int difficulty = 0;
    public int bonus3;
    public int cityX;
    public int flashX = 0;
    public int flashY = 0;
    public int cityY;
    public int dustX = 0;
    public int clickCount = 0;
    public int glowX;
    public Unit[] units;
    /**
     * One draw slot per unit, indices 0 to 30.
     */
    private int[] drawOrder = new int[31];
    public int activeActor;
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
    private int alerts;
    private int coinsSpent;
    private int maxStreak;
    private int maxAge;
    private int achievements;
    private int defends;
    private int earned;
    private int budget = 0;
    private int chainCount;
    public int multiplier = 0;
    public int elapsedTime;
    public int coins;
    public MiniGame2 menu;
    private static int idleTicks = 0;
    private static int[] menuItems;
    private static int menuOffset;
    public int elapsed;
    public int activeSprite;
    private int[] choiceCodes;
    private int choiceCursor;
    public int bannerShown = 0;
    public int[] actions;
    public int actionPos;
    public int buildCost;
    public int delay;
    public int cooldown;
    public int exitTarget = -1;

    private void updateAnimation(int deltaTime) {
        int centerX = 0, centerY = 0;
        if (idleTicks2 != 5) {
            if (idleTicks2 == 6) {
                centerX = units[currentSide].getRate(scale) * scale;
                centerY = units[currentSide].getCapacity(scale) * scale;
            } else if (idleTicks2 == 20 || idleTicks2 == 21) {
                centerX = units[focusIndex].getRate(scale) * scale;
                centerY = units[focusIndex].getCapacity(scale) * scale;
            } else if (idleTicks2 == 4) {
                centerX = units[9].getRate(scale) * scale;
                centerY = units[9].getCapacity(scale) * scale;
            }
        } else {
            // Action codes below 31 are unit indices. Codes 103 to 109 map to units 10 to 16.
            // Codes 120 and 124 aim at a fixed point, and any other code holds the camera still.
            if (actions[actionPos] < 31) {
                centerX = units[actions[actionPos]].getRate(scale) * scale;
                centerY = units[actions[actionPos]].getCapacity(scale) * scale;
            } else if (actions[actionPos] >= 103 && actions[actionPos] <= 109) {
                int target = 10 + actions[actionPos] - 103;
                centerX = units[target].getRate(scale) * scale;
                centerY = units[target].getCapacity(scale) * scale;
            } else if (actions[actionPos] == 120 || actions[actionPos] == 124) {
                // Half the combined width and 30% of the combined height, scaled.
                centerX = (attackLevel + attackBonus) * scale / 2;
                centerY = 30 * (attackBase + defenseBase) * scale / 100;
            } else {
                centerX = cameraX;
                centerY = cameraY;
            }
        }
        updateWave(deltaTime);
        // The camera stays put during phase 1, though the wave still updates.
        if (phase != 1) {
            moveCamera(centerX, centerY, deltaTime);
        }
        delay = Math.max(0, delay - deltaTime);
        if (cooldown > 0) {
            cooldown = Math.max(0, cooldown - deltaTime);
            // Runs only on the frame the cooldown reaches zero. Buttons are refreshed because
            // refreshButtons hides keys 6789 and 6788 while a cooldown is running.
            if (cooldown == 0) {
                actionPos = buildCost;
                delay = 1000;
                refreshButtons();
            }
        }
    }

    private void handleStage() {
        // Every branch ends with addRevenue(0) below. Levels 7, 10, 13 and 15 set exit targets 106
        // to 109.
        if (level == 6 || level == 12) {
            cycleEra();
            units[9].stunTimer = 1;
            setScreen(5);
            checkUnlocks();
        } else if (level == 7) {
            exitTarget = 106;
            setScreen(5);
        } else if (level == 10) {
            exitTarget = 107;
            setScreen(5);
        } else if (level == 13) {
            exitTarget = 108;
            setScreen(5);
        } else if (level == 15) {
            exitTarget = 109;
            setScreen(5);
        } else if (level == 18) {
            // At level 18 the camera pans over 5000 ms to three fifths of the width and 40% of the
            // height.
            moveCamera(3 * (attackLevel + attackBonus) * scale / 5, 40 * (attackBase + defenseBase) * scale / 100, 5000);
            setScreen(32);
        } else if (choiceCodes != null) {
            setScreen(18);
            // flags[9] makes this hint show only once per game.
            if (flags[9] == 0) {
                createDialog1(null, 319, null, null, -1, null, null, 4 * screenWidth / 5, 4 * screenHeight / 5, 4);
                busy = true;
                flags[9] = 1;
                subState = 4;
                refreshButtons();
            }
        } else {
            setScreen(5);
        }
        addRevenue(0);
    }

    private void applyScript(boolean doButtons) {
        // Codes come in groups of three: 0 to 2, 3 to 5, 6 to 8 and 9 to 11 pick unit frames; 12
        // to 14 set cityY; 15 to 17 set bonus3; 18 to 20 set cityX. Other codes change nothing.
        if (choiceCodes[choiceCursor] == 3) {
            units[0].frame = 0;
            units[2].frame = 0;
            units[1].frame = 0;
        } else if (choiceCodes[choiceCursor] == 4) {
            units[0].frame = 1;
            units[2].frame = 1;
            units[1].frame = 1;
        } else if (choiceCodes[choiceCursor] == 5) {
            units[0].frame = 2;
            units[2].frame = 2;
            units[1].frame = 2;
        } else if (choiceCodes[choiceCursor] == 0) {
            units[4].frame = 0;
            units[6].frame = 0;
        } else if (choiceCodes[choiceCursor] == 1) {
            units[4].frame = 1;
            units[6].frame = 1;
        } else if (choiceCodes[choiceCursor] == 2) {
            units[4].frame = 2;
            units[6].frame = 2;
        } else if (choiceCodes[choiceCursor] == 6) {
            units[5].frame = 0;
            units[7].frame = 0;
        } else if (choiceCodes[choiceCursor] == 7) {
            // Unit 5 steps its frame by 3 per choice while unit 7 steps by 1.
            units[5].frame = 3;
            units[7].frame = 1;
        } else if (choiceCodes[choiceCursor] == 8) {
            units[5].frame = 6;
            units[7].frame = 2;
        } else if (choiceCodes[choiceCursor] == 9) {
            units[3].frame = 0;
        } else if (choiceCodes[choiceCursor] == 10) {
            units[3].frame = 1;
        } else if (choiceCodes[choiceCursor] == 11) {
            units[3].frame = 2;
        } else if (choiceCodes[choiceCursor] == 12) {
            cityY = 0;
        } else if (choiceCodes[choiceCursor] == 13) {
            cityY = 1;
        } else if (choiceCodes[choiceCursor] == 14) {
            cityY = 2;
        } else if (choiceCodes[choiceCursor] == 15) {
            bonus3 = 0;
        } else if (choiceCodes[choiceCursor] == 16) {
            bonus3 = 1;
        } else if (choiceCodes[choiceCursor] == 17) {
            bonus3 = 2;
        } else if (choiceCodes[choiceCursor] == 18) {
            cityX = 0;
        } else if (choiceCodes[choiceCursor] == 19) {
            cityX = 1;
        } else if (choiceCodes[choiceCursor] == 20) {
            cityX = 2;
        }
        if (doButtons) {
            setScreen(5);
        }
    }

    private void handleSelection(int codes) {
        int[] parts;
        if ((parts = menu2.pollEvent(codes)) != null) {
            // Confirmation needs event 1 with code 36 and a non-empty name. Event 0 with code 5
            // returns to screen 6 without saving.
            if (parts[0] == 1 && parts[1] == 36 && menu2.readText(0).length() > 0) {
                units[focusIndex].active = true;
                units[focusIndex].stunTimer = 1;
                playEffect(65553);
                units[focusIndex].name = menu2.readText(0);
                // The counter grows only when the name differs from the default title.
                if (!units[focusIndex].name.equals(units[focusIndex].title)) {
                    earned++;
                    checkUnlocks();
                }
                // incomes is indexed by kind minus 3, so the unit's kind must be at least 3.
                trySpend(BalanceTables.incomes[units[focusIndex].kind - 3]);
                int temp = currentSide;
                if (phase == 4) {
                    setScreen(5);
                } else {
                    setScreen(6);
                }
                // currentSide is restored after the screen change so the same side stays selected.
                currentSide = temp;
                return;
            } else if (parts[0] == 0 && parts[1] == 5) {
                setScreen(6);
            }
        }
    }

    private void moveCursor(int deltaX) {
        int targetX = cameraX;
        // deltaX serves both as the step direction and as the camera move time. Each flag shifts
        // the target by 15 per unit. When opposing flags are both set, the first one listed wins.
        int targetY = cameraY;
        if (hintShown) {
            targetX -= deltaX * 5 * 3;
        } else if (panelOpen) {
            targetX += deltaX * 5 * 3;
        }
        if (menuShown) {
            targetY -= deltaX * 5 * 3;
        } else if (listShown) {
            targetY += deltaX * 5 * 3;
        }
        moveCamera(targetX, targetY, deltaX);
        updateWave(deltaX);
    }

    private void stepEnemy(int deltaTime) {
        int count = 0;
        updateWave(deltaTime);
        // Skips inactive units for up to five steps. Past 30 the index wraps to 28, so the enemy
        // turn cycles over units 28 to 30.
        while (!units[activeActor].active && count < 5) {
            activeActor++;
            count++;
            if (activeActor > 30) {
                activeActor = 28;
            }
        }
        if (count >= 5) {
            activeActor = 28;
        }
        // Above the threshold the camera watches unit 8 instead. For example, difficulty 1 gives a
        // threshold of 40000.
        if (budget2 > 30000 + difficulty * 10000) {
            moveCamera(units[8].getRate(scale) * scale, units[8].getCapacity(scale) * scale, 1000);
            return;
        }
        // A rate of -1 means the unit has no position, so the camera is left where it is.
        if (units[activeActor].getRate(scale) != -1) {
            // The view is raised by mana / 20. For example, mana 400 lifts it by 20.
            moveCamera(units[activeActor].getRate(scale) * scale, units[activeActor].getCapacity(scale) * scale - mana / 2 / 10, deltaTime);
        }
    }

    private void advanceDistance(int deltaTime) {
        if (flags[6] == 0) {
            // The hint fires only on the frame where elapsed crosses 2000 ms. This test must run
            // before elapsed is advanced below.
            if (elapsed < 2000 && elapsed + deltaTime >= 2000) {
                createDialog1(null, 315, null, null, -1, null, null, 4 * screenWidth / 5, 4 * screenHeight / 5, 4);
                busy = true;
                flags[6] = 1;
                subState = 1;
                refreshButtons();
            }
        } else if (ready && flags[13] == 0) {
            if (units[menuItems[menuOffset]].floor > 0) {
                if (elapsed < 2000 && elapsed + deltaTime >= 2000) {
                    createDialog1(null, 316, null, null, -1, null, null, 4 * screenWidth / 5, 4 * screenHeight / 5, 4);
                    busy = true;
                    flags[13] = 1;
                    subState = 8;
                    refreshButtons();
                }
            }
        }
        // Time still accumulates when there is no active sprite.
        elapsed += deltaTime;
        if (activeSprite < 0) {
            return;
        }
        if (menuItems[menuOffset] != 25) {
            // Animates only during the first 1000 ms of each 5000 ms window. For example, elapsed
            // 10400 gives 400, so the sprite advances.
            if (elapsed % 5000 < 1000) {
                sprites[activeSprite].advance(deltaTime);
                if (menuItems[menuOffset] == 23) {
                    sprites[150].advance(deltaTime);
                }
            }
        }
    }

    private static int prevIndex(int index, int length) {
        int newI = index;
        --newI;
        if (newI < 0) {
            newI = length - 1;
        }
        return newI;
    }

    private static int nextIndex(int index, int length) {
        int newI = index;
        ++newI;
        if (newI >= length) {
            newI = 0;
        }
        return newI;
    }

    private void collectNearby() {
        // Holds up to three matching unit indices. idleTicks chooses one of them, and unused slots
        // stay 0.
        int[] temp = new int[3];
        int i = 0;
        int j = 0;
        while (i < units.length) {
            if (units[i] != null && units[i].ownerIndex == currentSide && units[i].kind >= 3 && units[i].active) {
                temp[j++] = i;
            }
            ++i;
        }
        // On screen 21 the current focus is kept.
        if (idleTicks2 != 21) {
            focusIndex = temp[idleTicks];
        }
    }

    private void sortSprites() {
        for (int curIndex = 9; curIndex < 30; curIndex++) {
            // Sorts drawOrder entries 9 to 30 by level, then by height. A unit in state 0 is
            // placed by its owner's height. Null slots are pushed toward the end.
            if (units[drawOrder[curIndex]] != null && units[drawOrder[curIndex + 1]] != null) {
                int yA = units[drawOrder[curIndex]].state == 0 ? units[units[drawOrder[curIndex]].ownerIndex].getCapacity(scale) : units[drawOrder[curIndex]].getCapacity(scale);
                int yB = units[drawOrder[curIndex + 1]].state == 0 ? units[units[drawOrder[curIndex + 1]].ownerIndex].getCapacity(scale) : units[drawOrder[curIndex + 1]].getCapacity(scale);
                if (yA > yB && units[drawOrder[curIndex]].level >= units[drawOrder[curIndex + 1]].level || units[drawOrder[curIndex]].level > units[drawOrder[curIndex + 1]].level) {
                    int temp = drawOrder[curIndex];
                    drawOrder[curIndex] = drawOrder[curIndex + 1];
                    drawOrder[curIndex + 1] = temp;
                    // After a swap the scan steps back, never below 9, so a moved entry is
                    // compared again with its new neighbour.
                    curIndex = Math.max(9, curIndex - 2);
                }
            } else if (units[drawOrder[curIndex + 1]] == null && units[drawOrder[curIndex]] != null) {
                int temp = drawOrder[curIndex];
                drawOrder[curIndex] = drawOrder[curIndex + 1];
                drawOrder[curIndex + 1] = temp;
                curIndex = Math.max(9, curIndex - 2);
            }
        }
    }

    private void applyHealing() {
        // Multiplication is done in long to avoid int overflow. Collecting 3 of 5 items adds
        // 42000, capped at 100000. totalItems must be nonzero.
        units[focusIndex].stats[4] = (int) (units[focusIndex].stats[4] + menu.collected * 70000L / menu.totalItems);
        units[focusIndex].stats[4] = Math.min(100000, units[focusIndex].stats[4]);
        // Each heal also removes 20000 from stats[3], floored at 0.
        units[focusIndex].stats[3] = units[focusIndex].stats[3] - 20000;
        units[focusIndex].stats[3] = Math.max(0, units[focusIndex].stats[3]);
    }

    private void resetEnabled() {
        // score ends as the number of enabled entries: 25, or 24 when entry 23 is disabled because
        // ready is false.
        score = 25;
        for (int i = 0; i < 25; i++) {
            if (i != 23 || ready) {
                enabled[i] = true;
            } else {
                enabled[i] = false;
                --score;
            }
        }
    }

    private void cycleCursor(int skipAmount, boolean forward) {
        // A skipAmount of 0 or more is an absolute start index; otherwise the cursor moves one
        // step with wraparound. Adding 25 keeps the Java remainder non-negative.
        int index = skipAmount > -1 ? skipAmount : forward ? (bonus2 + 1) % 25 : ((bonus2 - 1) + 25) % 25;
        // step in the chosen direction until an enabled entry is reached
        while (!enabled[index]) {
            index = (index + ((forward ? 1 : -1) + 25)) % 25;
        }
        bonus2 = index;
        showMenuItem();
    }

    private void showMenuItem() {
        int[] starTexts =
                new int[]{265, 266, 267, 268, 269, 270, 271, 272, 273, 274, 275, 276, 277, 278, 279, 280, 281, 282, 283, 284, 285, 286, 287, 288, 289};
        int[] descIdsRaw =
                new int[]{240, 241, 242, 243, 244, 245, 246, 247, 248, 249, 250, 251, 252, 253, 254, 255, 256, 257, 258, 259, 260, 261, 262, 263, 264};
        // progress value shown for the selected entry
        String numText = "0";
        switch (bonus2) {
            case 18:
                numText = String.valueOf(maxAge);
                break;
            case 15:
                numText = String.valueOf(builds);
                break;
            case 22:
                numText = String.valueOf(defends);
                break;
            case 23:
                numText = String.valueOf(coinsSpent);
                break;
            case 24:
                numText = String.valueOf(earned);
                break;
            case 4:
                numText = String.valueOf(kills);
                break;
            case 5:
                numText = String.valueOf(attacks);
                break;
            case 6:
                numText = String.valueOf(builds2);
                break;
            case 1:
            case 2:
            case 3:
                numText = String.valueOf(ammo);
                break;
        }
        String[] bodyArgs = {numText, unlocked[bonus2] ? Ui.getText(290) : Ui.getText(291)};
        int countEnabled = 0;
        // The shown number counts only enabled entries up to this one. With entry 23 disabled,
        // entry 24 is numbered 24.
        for (int i1 = 0; i1 <= bonus2; i1++) {
            if (enabled[i1]) {
                countEnabled++;
            }
        }
        String numberPrefix = new StringBuffer().append(countEnabled).append(". ").append(Ui.getText(descIdsRaw[bonus2])).toString();
        if (busy) {
            createDialog1(null, 292, new String[]{Ui.getText(descIdsRaw[bonus2])}, null, -1, null, sprites[0x51], 4 * screenWidth / 5, 4 * screenHeight / 5 - 0, 4);
        } else {
            createDialog1(numberPrefix, -1, null, sprites[0x51], starTexts[bonus2], bodyArgs, null, 4 * screenWidth / 5, 9 * screenHeight / 10 - 0, 5);
        }
        messageSlot = 0;
        // Every index from 0 to 24 falls into one of these groups, so messageSlot ends between 1
        // and 4.
        if (bonus2 == 4 || bonus2 == 5 || bonus2 == 6 || bonus2 == 17 || bonus2 == 18 || bonus2 == 24 || bonus2 == 23) {
            messageSlot = 1;
        } else if (bonus2 == 11 || bonus2 == 12 || bonus2 == 10 || bonus2 == 9 || bonus2 == 7 || bonus2 == 8) {
            messageSlot = 2;
        } else if (bonus2 == 1 || bonus2 == 2 || bonus2 == 3 || bonus2 == 13 || bonus2 == 14 || bonus2 == 15 || bonus2 == 16 || bonus2 == 22) {
            messageSlot = 3;
        } else if (bonus2 == 19 || bonus2 == 0 || bonus2 == 21 || bonus2 == 20) {
            messageSlot = 4;
        }
        // While busy, the dialog is an announcement. Locked entries get no highlight slot.
        if (busy) {
            menu2.setHighlight(1, messageSlot);
        } else if (unlocked[bonus2]) {
            menu2.setHighlight(0, messageSlot);
        } else {
            menu2.setHighlight(0, 0);
        }
        refreshButtons();
    }

    private void checkUnlocks() {
        for (int i = 0; i < 25; i++) {
            if (!unlocked[i] && enabled[i]) {
                // At most one achievement is granted per call, since i = 25 ends the scan after
                // the first match. Entry 0 has no condition here and is only set in initGame.
                boolean condition =
                        i == 1 && ammo > 0 || i == 2 && ammo > 19 || i == 3 && ammo > 99 || i == 4 && kills > 14 || i == 5 && attacks > 29 || i == 6 && builds2 > 49 || i == 7 && medals > 2 || i == 8 && medals > 5 || i == 9 && medals > 10 || i == 10 && crates > 9 || i == 11 && crates > 19 || i == 12 && crates > 29 || i == 13 && counters[6] > 1 || i == 14 && counters[6] > 3 || i == 15 && builds > 9 || i == 16 && missCount == 0 && level >= 18 || i == 19 && alerts == 1 || i ==
                        17 && maxStreak >= 3 || i == 20 && pendingCount <= 50 && level >= 18 || i == 21 && pendingCount <= 20 && level >= 18 || i == 18 && maxAge >= 20 || i == 22 && defends >= 3 || i == 23 && coinsSpent >= 2 || i == 24 && earned >= 20;
                if (condition) {
                    bonus2 = i;
                    busy = true;
                    subState = 0;
                    unlocked[i] = true;
                    showMenuItem();
                    achievements++;
                    // The first time any achievement is earned, the hint dialog replaces the
                    // announcement and the unlock and count are rolled back, so the same
                    // achievement is detected again on a later check.
                    if (flags[7] == 0) {
                        createDialog1(null, 317, null, null, -1, null, null, 4 * screenWidth / 5, 4 * screenHeight / 5, 4);
                        busy = true;
                        flags[7] = 1;
                        subState = 9;
                        refreshButtons();
                        unlocked[i] = false;
                        achievements--;
                    }
                    i = 25;
                }
            }
        }
    }

    public final void createDialog1(String title, int textId, String[] textArgs, Sprite icon, int bodyId, String[] bodyArgs, Sprite bodyIcon, int x, int y, int rows) {
        menu2 = new Dialog();
        menu2.init(1, 2, 3);
        // Null arguments become empty arrays before formatting. The title row is added only when
        // non-empty, and both options are always added.
        if (textArgs == null) {
            textArgs = new String[0];
        }
        if (bodyArgs == null) {
            bodyArgs = new String[0];
        }
        if (title != null && title.length() > 0) {
            menu2.addText(title, (Sprite) null, 1);
        }
        menu2.addOption(0, 1, Ui.formatText(Ui.getText(textId), textArgs), icon, 0);
        menu2.addOption(1, 1, Ui.formatText(Ui.getText(bodyId), bodyArgs), bodyIcon, 0);
        menu2.setRows(rows);
        menu2.setPosition(x, y);
        menu2.show();
        menu2.pollEvent(1);
    }

    public final void refreshButtons() {
        Ui.clearSoftKeys();
        // Phases 0, 1, 4, 9 and 10 get only key 9, plus key 6786 in phases 0 and 1.
        if (phase != 0 && phase != 1 && phase != 4 && phase != 9 && phase != 10) {
            // While a dialog is pending, only key 1 is offered.
            if (busy) {
                Ui.setSoftKey(1, 0);
            } else if (idleTicks2 == -1 || idleTicks2 == 36 || idleTicks2 == 37 || idleTicks2 == 38 || idleTicks2 == 28 || idleTicks2 == 29) {
                // these screens show no soft keys
            } else if (idleTicks2 == 3 || idleTicks2 == 8 || ready && (idleTicks2 == 27)) {
                if (menu2 != null) {
                    menu2.show();
                }
            } else if (idleTicks2 == 0) {
                Ui.setSoftKey(0, 0);
                Ui.setSoftKey(5, 0);
            } else if (idleTicks2 == 9) {
                Ui.setSoftKey(0, 0);
                Ui.setSoftKey(5, 0);
            } else if (idleTicks2 == 18) {
                Ui.setSoftKey(0, 0);
            } else if (idleTicks2 == 2 || idleTicks2 == 11 || idleTicks2 == 14 || idleTicks2 == 19 || idleTicks2 == 30) {
                Ui.setSoftKey(2, 0);
                Ui.setSoftKey(7, 0);
            } else if (idleTicks2 == 13 || idleTicks2 == 17 || idleTicks2 == 35 || idleTicks2 == 33 ||
                    idleTicks2 == 34) {
                Ui.setSoftKey(1, 0);
            } else if (idleTicks2 == 10) {
                boolean activeTimerExists = false;
                boolean newActiveTimer = false;
                if (ready) {
                    if (flags[13] == 0) {
                        newActiveTimer = true;
                        if (units[menuItems[menuOffset]].floor > 0) {
                            activeTimerExists = true;
                        }
                    }
                }
                if (flags[6] == 0) {
                    activeTimerExists = true;
                }
                // Key 5 stays hidden while a hint from advanceDistance is still due. Key 6785
                // appears only after the flags[13] hint has been shown.
                if (activeTimerExists == false) {
                    Ui.setSoftKey(5, 0);
                    if (ready && newActiveTimer == false) {
                        Ui.setSoftKey(6785, 0);
                    }
                }
            } else if (idleTicks2 == 15 || idleTicks2 == 31) {
                Ui.setSoftKey(5, 0);
            } else if (idleTicks2 == 6 || idleTicks2 == 20 || idleTicks2 == 21 || idleTicks2 == 22 || idleTicks2 == 4) {
                if (cooldown <= 0) {
                    Ui.setSoftKey(6789, 0);
                    Ui.setSoftKey(6788, 0);
                }
            } else if (ready && (idleTicks2 == 23 || idleTicks2 == 24 || idleTicks2 == 25)) {
                Ui.setSoftKey(5, 0);
                Ui.setSoftKey(6787, 0);
            } else if (idleTicks2 == 32) {
                int delta = elapsedTime;
                // Key 1 appears once 10000 ms have elapsed.
                if (delta >= 1000 * 10) {
                    Ui.setSoftKey(1, 0);
                }
            } else {
                Ui.setSoftKey(9, 0);
                if (idleTicks2 == 5) {
                    if (cooldown <= 0) {
                        Ui.setSoftKey(6789, 0);
                    }
                } else if (idleTicks2 == 7) {
                    if (menu.state == 99) {
                        Ui.setSoftKey(1, 0);
                    }
                }
            }
        } else {
            Ui.setSoftKey(9, 0);
            if (phase == 0 || phase == 1) {
                Ui.setSoftKey(6786, 0);
            }
        }
    }

    private void initGame() {
        menu = new MiniGame2(this);
        loadStats();
        initMapOffsets();
        initTiles();
        // Both arrays must exist before resetEnabled and before the confirmed branch sets
        // unlocked[0].
        unlocked = new boolean[25];
        enabled = new boolean[25];
        resetEnabled();
        // The camera starts at half the combined width and two fifths of the combined height.
        cameraX = scale * (attackLevel + attackBonus) / 2;
        cameraY = scale * 2 * (attackBase + defenseBase) / 5;
        // Soft keys are registered here once. The ready-only keys are registered only when ready
        // is true.
        Ui.addSoftKey(6789, 6, Sprite.create(524363, 0, 1), 0);
        Ui.addSoftKey(6788, 8, Sprite.create(524361, 0, 1), 2);
        Ui.addSoftKey(9, 11, Sprite.create(524365, 0, 1), 2);
        if (ready) {
            Ui.addSoftKey(6787, 17, null, 0);
            Ui.addSoftKey(21, 15, null, 0);
            Ui.addSoftKey(6785, 16, null, 0);
        }
        Ui.addSoftKey(6786, 18, null, 0);

        coins = 2500;
        bannerShown = 0;
        // Calls cycleEra until difficulty returns to 0.
        while (difficulty != 0) {
            cycleEra();
        }
        level = bonus = 0;
        budget = 0;
        budget2 = 35000;
        pendingCount = 1;
        ammo = multiplier = 0;
        critCount = chainCount = kills = attacks = builds2 = builds = missCount = coinsSpent = achievements = defends = earned = 0;
        counters = new int[7];
        medals = crates = 0;
        maxStreak = 0;
        alerts = 0;
        maxAge = 0;
        phase = -1;
        // Hint flags are reset each game, so every one-time hint can show again.
        flags = new int[16];
        if (confirmed) {
            flags[15] = 1;
            unlocked[0] = true;
            achievements = 1;
        }
        elapsedTime = 0;
        if (startMode == 2) {
            units[11].active = true;
            units[12].active = true;
            units[17].active = true;
            units[17].name = units[17].title;
            units[20].active = true;
            units[20].name = units[20].title;
            // This mode starts with half coins, 1250 of 2500.
            coins /= 2;
        } else if (startMode == 0) {
            // Loading runs after the resets so saved values replace the defaults.
            loadGame(true);
            loadCosts();
        } else if (startMode == 3) {
            updateStage(0);
            canSkip = true;
            saveGame(false);
        }
    }
}
