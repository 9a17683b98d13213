// This file holds one part of the GameScreen class: the key handling and the
// option menu building. The members below are declared in other parts of the class:
//   GameScreen(GameCanvas font)
//   int tick(int ticks)
//   void setMessage(String text)
//   void handleKey(int eventType, int keyCode)
//   void setScreen(int screen)
//   void refreshButtons()
//   void cycleCursor(int index, boolean forward)
//   void playEffect(int effect)
//   void loadCosts()
//   void checkUnlocks()
//   void collectNearby()
//   void tryTrainUnit()
//   void buildChoices()
//   void selectTargets(int screen)
//   boolean trySpend(int cost)
//   void setupStage(boolean flag)
//   void addSpent(int amount)
//   void addRevenue(int amount)
//   void showDialog(String text, int a, String[] textsA, Sprite spriteA, int b, String[] textsB, Sprite spriteB, int c, int d, int e)
//   static String csvItem(String text)
public final class GameScreen {
	public int screenState = -1;
	public int phase = -1;
	public boolean allowSkip = false;
	public boolean paused = false;
	public int clickCount = 0;
	public String[] labels;
	public int[] flags;
	private int currentSide;
	public int focusIndex;
	public int level = 0;
	public int score;
	private boolean busy = false;
	private int subState;
	public int budget2 = 35000;
	public String message = "";
	public int screenWidth;
	public int screenHeight;
	private int[] cooldowns;
	private int[] capacity;
	public boolean confirmed;
	public static byte[] data;
	private boolean ready;
	public boolean ended;
	public int difficulty = 0;
	public int cityX;
	public int cityY;
	public int tickCount = 0;
	public static int speed = 7;
	public Unit[] units;
	public GameCanvas font;
	private int kills;
	private int alerts;
	public boolean actionPending;
	private int budgetCursor;
	private static int idleTicks = 0;
	public int targetIndex;
	public int mode = 0;
	public int stage;
	public int[] icons;
	public int[] actions;
	public String[][] lines;
	public int actionPos;
	public int stepSize;
	public int delay;
	public int scrollDirection;
	public int cooldown;
	public int exitTarget = -1;
	private boolean cheatsEnabled;

	/**
	 * Input is ignored while cooldown is above 0, and only event types 0 and 3 are handled. Key 54
	 * moves right and 52 moves left. Key 56 or game key 6788 goes back. Key 53 or game key 6789
	 * confirms.
	 */
	private void handleKey(int eventType, int keyCode, int gameKey) {
		if (cooldown <= 0 && (eventType == 0 || eventType == 3)) {
			if (keyCode == 54 || keyCode == 52) {
				int dir = keyCode == 54 ? 1 : -1;

				// stepSize keeps the previous cursor position, so the check below can tell whether
				// the cursor really moved.
				stepSize = actionPos;
				// Adding actions.length keeps the modulo non-negative when stepping left; for
				// example, with length 5, position 0 and dir -1, (0 - 1 + 5) % 5 gives 4. The loop
				// below skips -1 slots, so at least one entry must not be -1 or it never ends.
				actionPos = (actionPos + dir + actions.length) % actions.length;
				while (actions[actionPos] == -1) {
					actionPos = (actionPos + dir + actions.length) % actions.length;
				}
				if (screenState == 20) {
					focusIndex = actions[actionPos];
				}
				if (actionPos != stepSize) {
					// Screens 6 and 21 get a 1000 delay, all other screens 500.
					delay = screenState != 6 && screenState != 21 ? 500 : 1000;
					scrollDirection = keyCode == 54 ? 2 : 1;
				}
				return;
			}
			if (eventType == 0 && keyCode == 56 || eventType == 3 && gameKey == 6788) {
				if (screenState == 6) {
					exitTarget = currentSide;
					setScreen(5);
					return;
				}
				if (screenState == 20) {
					focusIndex = actions[actionPos];
					exitTarget = 124;
					setScreen(5);
					return;
				}
				if (screenState == 21) {
					exitTarget = focusIndex;
					setScreen(20);
					return;
				}
				if (screenState == 4) {
					exitTarget = 9;
					setScreen(5);
					return;
				}
			} else {
				if (cheatsEnabled && gameKey == 49) {
					addRevenue(6333);
					return;
				}

				if (cheatsEnabled && gameKey == 51) {
					addSpent(1000);
					return;
				}

				if (cheatsEnabled && gameKey == 55) {
					setupStage(true);
					return;
				}

				if (cheatsEnabled && gameKey == 57) {
					setupStage(false);
					return;
				}

				if (eventType == 0 && keyCode == 53 || eventType == 3 && gameKey == 6789) {
					actionPending = false;
					if (actions[actionPos] == 8) {
						if (budget2 > 0) {
							// The amount is shown in thousands and is never below 1: 35000 shows
							// 35 and 500 shows 1.
							setMessage(Platform.format(Platform.getText(150), new String[] {Math.max(1, budget2 / 1000) + ""}));
							exitTarget = 8;
						} else {
							setScreen(11);
						}
					} else if (actions[actionPos] >= 11 && actions[actionPos] < 17) {
						currentSide = actions[actionPos];
						setScreen(6);
					} else if (actions[actionPos] == 122) {
						handleKey(56, 0);
						return;
					} else if (ready && actions[actionPos] == 120) {
						if (screenState == 21) {
							selectTargets(screenState);
							setScreen(24);
						} else {
							setScreen(23);
							if (flags[8] == 0) {
								showDialog(null, 318, null, null, -1, null, null, 4 * screenWidth / 5, 4 * screenHeight / 5, 4);
								busy = true;
								flags[8] = 1;
								subState = 3;
								refreshButtons();
							}
						}
					} else if (actions[actionPos] >= 103 && actions[actionPos] <= 109) {
						// idx runs 0 to 6, mapping actions 103 to 109 onto units 10 to 16 and onto
						// the Costs arrays.
						int idx = actions[actionPos] - 103;
						if (!units[10 + idx].active) {
							if (trySpend(Costs.build[idx])) {
								units[10 + idx].active = true;
							}
						} else if (trySpend(Costs.upgrade[idx])) {
							units[10 + idx].spent++;
							if (flags[10] == 0) {
								showDialog(null, 320, null, null, -1, null, null, 4 * screenWidth / 5, 4 * screenHeight / 5, 4);
								busy = true;
								flags[10] = 1;
								subState = 5;
								refreshButtons();
							}

							exitTarget = 109 + idx;
						}

						// actionPending was cleared above, so this block runs only if it is still
						// false after the spend.
						if (!actionPending) {
							playEffect(131075);
							loadCosts();
							units[10 + idx].stunTimer = 1;
							exitTarget = 10 + idx;
							// alerts goes from 0 to 1 only once units 10 to 16 are all active,
							// units 11 and 12 have spent of at least 2, and unit 16 has spent of
							// at least 1. After that, checkUnlocks is not called from here again.
							if (alerts == 0) {
								alerts = 1;

								int x;

								for (x = 10; x <= 16; x++) {
									if (units[x] != null && !units[x].active) {
										alerts = 0;
									}
								}
								if (units[11].spent < 2 || units[12].spent < 2 || units[16].spent < 1) {
									alerts = 0;
								}
								if (alerts == 1) {
									checkUnlocks();
								}
							}
						}
					} else if (actions[actionPos] == 10) { // 10
						if (trySpend(60)) {
							// A value above 99990 counts as already full. The message is shown and
							// budgetCursor is lowered by the same 60, not below 0.
							if (units[10].stats[5] > 99990) {
								setMessage(Platform.getText(153));
								budgetCursor = Math.max(0, budgetCursor - 60); // 60
							} else {
								units[10].stats[5] = 100000;
								units[10].fleeTimer = 1;
								kills++;
								playEffect(65554);
								checkUnlocks();
							}
							exitTarget = 10;
						}
					} else if (actions[actionPos] == 124) { // 124
						setScreen(20);
						focusIndex = actions[actionPos];
						if (flags[11] == 0) {
							showDialog(null, 321, null, null, -1, null, null, 4 * screenWidth / 5, 4 * screenHeight / 5, 4);
							busy = true;
							flags[11] = 1; // flags[11]
							subState = 6;
							refreshButtons();
						}
					} else if (actions[actionPos] == 9) { // 9
						setScreen(4);
					} else if (actions[actionPos] == 102) { // 102
						setScreen(15);
					} else if (actions[actionPos] >= 110 && actions[actionPos] <= 115) { // 110–115
						int idx = actions[actionPos] - 110;
						int x = 17;
						while (x < 27) {
							// Finds the first unit from 17 up that exists, is not active, and has
							// kind idx + 3.
							if (units[x] == null || units[x].kind - 3 != idx || units[x].active) {
								x++;
								continue;
							}
							break;
						}
						if (x <= 27 && trySpend(Costs.recruit[idx])) {
							focusIndex = x;
							// Indexed by x - 17, with one text id for each of units 17 to 27.
							int[] ns = new int[] {94, 95, 96, 97, 98, 99, 100, 101, 102, 103, 104};
							units[x].title = csvItem(Platform.getText(ns[x - 17]));
							budgetCursor = Math.max(0, budgetCursor - Costs.recruit[idx]);
							setScreen(8);
							exitTarget = 11 + idx;
						}
					} else if (actions[actionPos] == 126) { // 126
						setScreen(31);
						cycleCursor(0, true);
						refreshButtons();
						if (flags[7] == 0) {
							showDialog(null, 317, null, null, -1, null, null, 4 * screenWidth / 5, 4 * screenHeight / 5, 4);
							busy = true;
							flags[7] = 1;
							subState = 2;
							refreshButtons();
						}
					} else if (actions[actionPos] == 116) { // 116
						playEffect(131073);
						// On screen 21 the target is the focused unit's owner, otherwise
						// currentSide. Both are used minus 11 as an index into Costs.repair.
						int member = screenState == 21 ? units[focusIndex].ownerIndex : currentSide;
						if (trySpend(Costs.repair[member - 11])) {
							// A value above 30000 counts as not needing repair.
							if (units[member].stats[0] > 30000) {
								setMessage(Platform.getText(152));
								budgetCursor = Math.max(0, budgetCursor - Costs.repair[member - 11]);
							} else {
								// The base is 100000 plus a quarter of that for each spent point:
								// spent 2 gives 150000.
								units[member].stats[0] = 100000 + units[member].spent * 100000 / 4;
							}
							if (screenState == 21) {
								units[focusIndex].updateTask(1, 1);
							} else {
								int x = 17;
								while (x <= 27) {
									if (units[x] != null && units[x].active && units[x].stats[0] < 30000 && units[x].ownerIndex == member) {
										units[x].updateTask(1, 1);
									}
									x++;
								}
							}
						}
					} else if (actions[actionPos] == 117) { // 117
						if (screenState == 6) {
							if (trySpend(Costs.restore[currentSide - 11])) {
								playEffect(65554);
								// c stays 1 only when the side is at or above 99990 and every
								// active unit it owns is at or above 83333. In that case nothing
								// is restored.
								int c = 1;
								if (units[currentSide].stats[5] < 99990) {
									c= 0;
								}

								for (int j = 17; j <= 27; j++) {
									if (units[j] != null && units[j].active && units[j].ownerIndex == currentSide &&
									units[j].stats[5] < 83333) {
										c= 0;
									}
								}
								if (c != 0) {
									setMessage(Platform.getText(153));
									budgetCursor = Math.max(0, budgetCursor - Costs.restore[currentSide - 11]);
								} else {
									units[currentSide].stats[5] = 100000;
									units[currentSide].fleeTimer = 1;
									for (int j = 17; j <= 27; j++) {
										if (units[j] != null && units[j].active && units[j].ownerIndex == currentSide) {
											units[j].stats[5] = 100000;
											units[j].fleeTimer = 1;
										}
									}
									kills++;
									checkUnlocks();
								}
							}
						} else if (screenState == 21 && trySpend(Costs.restoreUnit[units[focusIndex].kind - 3])) {
							if (units[focusIndex].stats[5] > 83333) {
								setMessage(Platform.getText(153));
								budgetCursor = Math.max(0, budgetCursor - Costs.restoreUnit[units[focusIndex].kind - 3]);
							} else {
								// A single unit is restored to 95000, not 100000.
								units[focusIndex].stats[5] = 95000;
								units[focusIndex].fleeTimer = 1;
								kills++;
								checkUnlocks();
							}
						}
					} else if (actions[actionPos] == 118) { // 118
						idleTicks = 0;
						// Screen 9 is used only when the side has more than one built unit.
						if (screenState == 6 && countBuilt(currentSide) > 1) {
							setScreen(9);
							collectNearby();
						} else {
							collectNearby();
							tryTrainUnit();
						}
					} else if (actions[actionPos] == 119) { // 119
						idleTicks = 0;
						setScreen(22);
						buildChoices();
					} else if (actions[actionPos] == 121) { // 121
						selectTargets(screenState);
						setScreen(10);
					} else if (actions[actionPos] >= 17 && actions[actionPos] <= 27) {
						focusIndex = actions[actionPos];
						setScreen(21);
					}
					if (actionPending) {
						setMessage(Platform.getText(149));
					} else {
						buildMenu();
						return;
					}
				}
			}
		}
	}

    /**
     * Перестраивает меню (пресеты для текущего экрана).
     */
	private void buildMenu() {
        delay = 0;
		Object call = null;

        String sep = (Platform.getText(147).length() > 3 ? " " : "");
		String[] labs;
		
		// labs, actions and icons are parallel arrays, one entry per index. An action of -1 marks
		// an entry that the filter below removes.
		if (screenState == 5) {
			labs = new String[] {
                (units[11].active ? Platform.getText(107) : Platform.getText(115) + sep + Platform.format(Platform.getText(146), new String[]{ "300" })),
                Platform.getText(106),
				Platform.getText(105),
                (units[12].active ? Platform.getText(108) : Platform.getText(117) + sep + Platform.format(Platform.getText(146), new String[]{ "200" })),
				(units[13].active ? Platform.getText(109) : Platform.getText(121) + sep + Platform.format(Platform.getText(146), new String[]{ "400" })),
				(units[14].active ? Platform.getText(110) : Platform.getText(122) + sep + Platform.format(Platform.getText(146), new String[]{ "400" })),
                (units[10].active ? (Platform.getText(114) + sep + Platform.format(Platform.getText(146), new String[]{ "60" })) : (Platform.getText(113) + sep + Platform.format(Platform.getText(146), new String[]{ "1500" }))), 
                Platform.getText(106),
                (units[15].active ? Platform.getText(111) : Platform.getText(123) + sep + Platform.format(Platform.getText(146), new String[]{ "600" })),
                (units[16].active ? Platform.getText(112) : Platform.getText(119) + sep + Platform.format(Platform.getText(146), new String[]{ "700" })),
                Platform.getText(144),
                (!ready ? "" : Platform.getText(143)) };
			actions = new int[] {
                (units[11].active ? 11 : 104),
				(difficulty == 0 ? 9 : -1),
				8,
                (units[12].active ? 12 : 105),
				(level >= 7 ? (units[13].active ? 13 : 106) : -1),
				(level >= 10 ? (units[14].active ? 14 : 107) : -1),
                (level >= 6 ? (units[10].active ? 10 : 103) : -1),
				(difficulty >= 1 ? 9 : -1),
				(level >= 13 ? (units[15].active ? 15 : 108) : -1),
				(level >= 15 ? (units[16].active ? 16 : 109) : -1),
				(countBuilt(999) > 0 ? 124 : -1),
                -1 };
			icons = new int[] {
                9, 15, 7, 10,
				14, 12, 1, 7,
                13, 11, 0, 3 };
		} else if (screenState == 6) {
			// Setting cooldown makes handleKey ignore keys until it is back at 0 or below.
			cooldown = 700;
            int[] ids = new int[] { 136, 137, 138, 139, 140, 141 };
			labs = new String[] {
				Platform.getText(132) + sep + Platform.format(Platform.getText(146), new String[]{ Costs.repair[currentSide - 11] + "" }),
				Platform.getText(134) + sep + Platform.format(Platform.getText(146), new String[]{ Costs.restore[currentSide - 11] + "" }),
				Platform.getText(ids[currentSide - 11]),
				Platform.getText(142),
				Platform.getText(145),
				Platform.getText(getOptionAction(currentSide, 2)) + sep + Platform.format(Platform.getText(146), new String[]{ Costs.recruit[currentSide - 11] + "" }),
				Platform.getText(getSpecialAction(currentSide, 2)) + sep + Platform.format(Platform.getText(146), new String[]{ Costs.upgrade[currentSide - 10] + "" }) };
			// currentSide is used minus 11 as an index, so it is expected in 11 to 16. While the
			// side has no built unit, only the two extra actions can remain.
			actions = new int[]{ (countBuilt(currentSide) > 0 ? 116 : -1),
				(countBuilt(currentSide) > 0 ? 117 : -1), (countBuilt(currentSide) > 0 ? 118 : -1),
				(countBuilt(currentSide) > 0 ? 119 : -1), (countBuilt(currentSide) > 0 ? 121 : -1), getOptionAction(currentSide, 0),getSpecialAction(currentSide, 0)};
			icons = new int[] { 2, 1, 4, 6, 5,
                getOptionAction(currentSide, 1), getSpecialAction(currentSide, 1) };
		} else if (screenState == 4) {
			cooldown = 700;
			labs = new String[] {
				Platform.getText(130),
				Platform.getText(131),
				(!ready ? "" : Platform.getText(143)) };
			actions = new int[] {
				102,
				126,
				(ready ? 120 : -1) };
			icons = new int[] {
				5, 8, 3 };
		} else if (screenState == 21) {
			cooldown = 700;

            int unit = units[focusIndex].kind - 3;

            int[] ids = new int[] { 136, 137, 138, 139, 140, 141 };
			labs = new String[] {
					Platform.getText(ids[unit]),
					Platform.getText(142),
					Platform.format(Platform.getText(133), new String[] { units[focusIndex].name }) + sep + Platform.format(Platform.getText(146), new String[]{ Costs.repair[unit] + "" }),
					Platform.format(Platform.getText(135), new String[] { units[focusIndex].name }) + sep + Platform.format(Platform.getText(146), new String[]{ Costs.restoreUnit[unit] + "" }),
					Platform.getText(145),
					Platform.getText(143) };
			actions = new int[] {
					118, 119, 116,
					117, 121, (ready ? 120 : -1) };
			icons = new int[] { 4, 6, 2, 1, 5, 3 };
		} else if (screenState == 20) {
			labs = new String[] {
				units[17].name, units[18].name,
				units[19].name, units[20].name, units[21].name,
				units[22].name, units[23].name, units[24].name,
				units[25].name, units[26].name, units[27].name };
			actions = new int[] {
				(units[17].active ? 17 : -1),
				(units[18].active ? 18 : -1),
				(units[19].active ? 19 : -1),
				(units[20].active ? 20 : -1),
				(units[21].active ? 21 : -1),
				(units[22].active ? 22 : -1),
				(units[23].active ? 23 : -1),
				(units[24].active ? 24 : -1),
				(units[25].active ? 25 : -1),
				(units[26].active ? 26 : -1),
				(units[27].active ? 27 : -1) };
			icons = new int[] { 9, 9, 9, 10,
				10, 10, 14, 12, 13, 11, 11 };
		} else {
			return;
		}
		refreshButtons();

		// drop hidden and unavailable entries, keeping the cursor on the same item
		for (int i = 0; i < actions.length; i++) {
			// Hiding by isHidden applies only once phase is above -1.
			if (phase > -1 && isHidden(actions[i])) {
				actions[i] = -1;
			}
			if (actions[i] == -1) {
				// A -1 entry is cut out by copying into arrays one shorter, keeping labs, actions
				// and icons aligned. The i-- rechecks the entry that shifted into slot i. For
				// example, actions {11, -1, 8} with actionPos 2 becomes {11, 8} with actionPos 1.
				String[] sopLabels = new String[labs.length - 1];
				int[] sopAction = new int[actions.length - 1];
				int[] sopIndexes = new int[icons.length - 1];

				int j;
				for (j = 0; j < i; j++) {
					sopLabels[j] = labs[j];
					sopAction[j] = actions[j];
					sopIndexes[j] = icons[j];
				}

				for (j = i; j < sopAction.length; j++) {
					sopLabels[j] = labs[j + 1];
					sopAction[j] = actions[j + 1];
					sopIndexes[j] = icons[j + 1];
				}
				labs = sopLabels;
				actions = sopAction;
				icons = sopIndexes;
				// If the removed entry was under the cursor, the cursor falls back to the first
				// entry.
				if (actionPos == i) {
					actionPos = 0;
				} else if (actionPos > i) {
					actionPos--;
				}
				i--;
			}
		}
		// The entry with action 122 is appended after filtering, so it is never dropped. Choosing
		// it in handleKey passes key 56 to the two-argument handleKey.
		if (screenState == 6 || screenState == 21 || screenState == 4) {
			String[] sopLabels = new String[labs.length + 1];
			int[] sopAction = new int[actions.length + 1];
			int[] sopIndexes = new int[icons.length + 1];

			int i;
			for (i = 0; i < actions.length; i++) {
				sopLabels[i] = labs[i];
				sopAction[i] = actions[i];
				sopIndexes[i] = icons[i];
			}

			sopLabels[sopLabels.length - 1] = Platform.getText(154);
			sopAction[sopAction.length - 1] = 122;
			sopIndexes[sopIndexes.length - 1] = 16;
			labs = sopLabels;
			actions = sopAction;
			icons = sopIndexes;
		}
		// If several entries match, the last match wins. exitTarget is reset so it positions the
		// cursor only once.
		if (exitTarget != -1) {
			for (int i = 0; i < actions.length; i++) {
				if (exitTarget == actions[i]) {
					actionPos = i;
				}
			}
			exitTarget = -1;
		}
        stepSize = -1;

        // строки меню
        this.lines = new String[labs.length][];
        for (int i = 0; i < labs.length; i++) {
            // Each label is wrapped to two thirds of the screen width.
            this.lines[i] = Dialog.wrapText(labs[i], font, 2*screenWidth / 3);
        }
	}

    /**
     * Actions 105, 9 and 124 are always hidden. 104 is hidden once unit 11 is active. 121, 118,
     * 116, 117 and 119 stay hidden until phase reaches 3, 7, 8, 11 and 12. 8 is hidden at any
     * phase above -1 except 13.
     */
    private boolean isHidden(int action) {
		boolean rc = false;

		if (action != 105 && action != 9 && action != 124) {
			if (action == 104 && units[11].active) {
				rc = true;
			} else if (action == 121 && phase < 3) {
				rc = true;
			} else if (action == 118 && phase < 7) {
				rc = true;
			} else if (action == 116 && phase < 8) {
				rc = true;
			} else if (action == 117 && phase < 11) {
				rc = true;
			} else if (action == 119 && phase < 12) {
				rc = true;
			} else if (action == 8 && phase > -1 && phase != 13) {
				rc = true;
			}
		} else {
			rc = true;
		}
		return rc;
	}

	/**
	 * type 0 returns the action code, type 1 the icon, and type 2 the text id, or -1 when the slot
	 * has nothing to offer. Slots 11, 12 and 16 offer while their built count is at most the slot
	 * unit's spent value. Slots 13, 14 and 15 offer while their single unit is inactive.
	 */
	private int getOptionAction(int slot, int type) {
		int rc = -1;
		if (slot == 11 && countBuilt(slot) <= units[11].spent) {
			if (type == 0) {
				rc = 110;
			} else if(type == 1) {
				rc = 0;
			} else if (type == 2) {
				rc = 124;
			}
		}
		if (slot == 12 && countBuilt(slot) <= units[12].spent) {
			if (type == 0) {
				rc = 111;
			} else if(type == 1) {
				rc = 0;
			} else if (type == 2) {
				rc = 125;
			}
		}
		if (slot == 16 && countBuilt(slot) <= units[16].spent) {
			if (type == 0) {
				rc = 115;
			} else if(type == 1) {
				rc = 0;
			} else if (type == 2) {
				rc = 129;
			}
		}
		if (slot == 14 && !units[24].active) {
			if (type == 0) {
				rc = 113;
			} else if(type == 1) {
				rc = 0;
			} else if (type == 2) {
				rc = 126;
			}
		}
		if (slot == 13 && !units[23].active) {
			if (type == 0) {
				rc = 112;
			} else if(type == 1) {
				rc = 0;
			} else if (type == 2) {
				rc = 127;
			}
		}
		if (slot == 15 && !units[25].active) {
			if (type == 0) {
				rc = 114;
			} else if(type == 1) {
				rc = 0;
			} else if (type == 2) {
				rc = 128;
			}
		}
		return rc;
	}

	/**
	 * Uses the same type scheme as getOptionAction. It offers while spent is below 2 for slots 11
	 * and 12, or below 1 for slot 16, matching the thresholds checked in handleKey.
	 */
	private int getSpecialAction(int slot, int type) {
		int rc = -1;
		if (slot == 11 && units[11].active && units[11].spent < 2) {
			if (type == 0) {
				rc = 104;
			} else if (type == 1) {
				rc = 15;
			} else if (type == 2) {
				rc = 116;
			}
		}
		if (slot == 12 && units[12].active && units[12].spent < 2) {
			if (type == 0) {
				rc = 105;
			} else if (type == 1) {
				rc = 15;
			} else if (type == 2) {
				rc = 118;
			}
		}
		if (slot == 16 && units[16].active && units[16].spent < 1) {
			if (type == 0) {
				rc = 109;
			} else if (type == 1) {
				rc = 15;
			} else if (type == 2) {
				rc = 120;
			}
		}
		return rc;
	}

	/**
	 * Slot 999 counts every group. Units 17 to 19 belong to slot 11, 20 to 22 to slot 12, and 26
	 * to 27 to slot 16. Units 23, 24 and 25 belong to slots 13, 14 and 15. Any other slot gives 0.
	 */
	private int countBuilt(int slot) {
		int rc = 0;
		if (slot == 11 || slot == 999) {
			rc += (units[17].active ? 1 : 0) + (units[18].active ? 1 : 0) + (units[19].active ? 1 : 0);
		}
		if (slot == 12 || slot == 999) {
			rc += (units[20].active ? 1 : 0) + (units[21].active ? 1 : 0) + (units[22].active ? 1 : 0);
		}
		if (slot == 16 || slot == 999) {
			rc += (units[26].active ? 1 : 0) + (units[27].active ? 1 : 0);
		}
		if ((slot == 13 || slot == 999) && units[23].active) {
			rc++;
		}
		if ((slot == 14 || slot == 999) && units[24].active) {
			rc++;
		}
		if ((slot == 15 || slot == 999) && units[25].active) {
			rc++;
		}
		return rc;
	}

}
