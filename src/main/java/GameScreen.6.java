public final class GameScreen {

	private int barracksCost, farmCost, coinCount, foodRate;
	private int attackBase, attackLevel, attackBonus;
	private int defenseBase, defenseLevel, defenseBonus;
	/**
	 * The static gridWidth and defaultPage are already set when this runs, so the array holds 42
	 * cells.
	 */
	private boolean[] occupied = new boolean[gridWidth * defaultPage];
	public Unit[] units;
	private int[] drawOrder = new int[31];
	public int screenState = -1;
	private int lastScreen = screenState;
	public int phase = -1;
	public boolean canSkip = false;
	public int pendingIndex = 0;
	public String[] messages;
	public int[] values;
	public static byte[] stringData;
	public Sprite[] sprites;
	public MiniGame2 menu;
	public boolean busy;
	public int glowX, glowY, baseX, baseY;
	private boolean ready;
	public int threshold = 1900;
	public int[] popupTimers = new int[12];
	public int[] popupX = new int[12], popupY = new int[12];
	private int currentSide;
	private int spawned;
	public int elapsed;
	public int stage = 0;
	public int bannerTimer = 0;

	private static int[] menuItems;
	private static int menuOffset;
	public int flashX = 0, flashY = 0, focusIndex;

	// picks one random entry of a comma-separated list
	private static String csvItem(String text) {
		StringBuffer str = new StringBuffer(text);
		int count = 1;
		for (int i = 0; i < str.length(); ++i) {
			if (str.charAt(i) == ',')
				count++;
		}
		int start = 0;
		String strings[] = new String[count];
		int ai = 0;
		for (int i = 0; i < str.length(); ++i) {
			if (str.charAt(i) == ',') {
				strings[ai] = text.substring(start, i);
				start = i + 1;
				ai++;
			}
		}
		// The text after the last comma becomes the final item. A trailing comma or empty text
		// gives an empty item. For example, "a,b,c" gives 3 items.
		strings[ai] = text.substring(start, str.length());

		return strings[nextRandom(count)];
	}

	public int cityX, cityY, dustX = 0, difficulty = 0, clickCount = 0, sliderX = 0, retries = 0;
	private int maxStock, mana, scale;
	private int attacks, builds2;

	public int screenHeight;
	private int[] cooldowns, capacity;

	private void initTiles() {
		units = null;
		units = new Unit[31];

		units[0] = new Unit(this, 0, 0, true, 4, Sprite.position(stringData, 1, true) - defenseLevel,
				Sprite.position(stringData, 1, false) - defenseBonus, -1, -1, 0, "", -1);

		units[1] = new Unit(this, 1, 0, difficulty >= 1, 6, Sprite.position(stringData, 5, true) - defenseLevel,
				Sprite.position(stringData, 5, false) - defenseBonus, -1, -1, 0, "", -1);

		units[2] = new Unit(this, 2, 0, difficulty >= 2, 5, Sprite.position(stringData, 0, true) - defenseLevel,
				Sprite.position(stringData, 0, false) - defenseBonus, -1, -1, 0, "", -1);

		units[3] = new Unit(this, 3, 0, difficulty >= 2, 7, Sprite.position(stringData, 6, true) - defenseLevel,
				Sprite.position(stringData, 6, false) - defenseBonus, -1, -1, 0, "", -1);

		units[4] = new Unit(this, 4, 0, true, 0, Sprite.position(stringData, 2, true) - defenseLevel,
				Sprite.position(stringData, 2, false) - defenseBonus, -1, -1, 0, "", -1);

		units[5] = new Unit(this, 5, 0, true, 2, Sprite.position(stringData, 22, true) - defenseLevel,
				Sprite.position(stringData, 22, false) - defenseBonus, -1, -1, 0, "", -1);

		units[6] = new Unit(this, 6, 0, difficulty >= 2, 1, Sprite.position(stringData, 3, true) - defenseLevel,
				Sprite.position(stringData, 3, false) - defenseBonus, -1, -1, 0, "", -1);

		units[7] = new Unit(this, 7, 0, difficulty >= 1, 3, Sprite.position(stringData, 4, true) - defenseLevel,
				Sprite.position(stringData, 4, false) - defenseBonus, -1, -1, 0, "", -1);

		units[9] = new Unit(this, 9, 1, true, 12, Sprite.position(stringData, 25, true) - defenseLevel,
				Sprite.position(stringData, 25, false) - defenseBonus, 0, -1, 0, "", -1);
		units[10] = new Unit(this, 10, 1, false, 15, Sprite.position(stringData, 30, true) - defenseLevel,
				Sprite.position(stringData, 30, false) - defenseBonus, 4 * gridWidth - 2, -1, 0, "", -1);

		units[8] = new Unit(this, 8, 1, true, 11, Sprite.position(stringData, 13, true) - defenseLevel,
				Sprite.position(stringData, 13, false) - defenseBonus, 0 * gridWidth + 1, -1, 0, "", -1);
		units[11] = new Unit(this, 11, 1, false, 16, Sprite.position(stringData, 17, true) - defenseLevel,
				Sprite.position(stringData, 17, false) - defenseBonus, 1 * gridWidth, -1, 0, "", -1);

		units[12] = new Unit(this, 12, 1, false, 19, Sprite.position(stringData, 28, true) - defenseLevel,
				Sprite.position(stringData, 28, false) - defenseBonus, 0 * gridWidth + 3, -1, 0, "", -1);
		units[16] = new Unit(this, 16, 1, false, 22, Sprite.position(stringData, 29, true) - defenseLevel,
				Sprite.position(stringData, 29, false) - defenseBonus, 3 * gridWidth, -1, 0, "", -1);

		units[13] = new Unit(this, 13, 1, false, 24, Sprite.position(stringData, 24, true) - defenseLevel,
				Sprite.position(stringData, 24, false) - defenseBonus, 0 * gridWidth + 4, -1, 0, "", -1);
		units[15] = new Unit(this, 15, 1, false, 26, Sprite.position(stringData, 15, true) - defenseLevel,
				Sprite.position(stringData, 15, false) - defenseBonus, 4 * gridWidth, -1, 0, "", -1);

		units[14] = new Unit(this, 14, 1, false, 25, Sprite.position(stringData, 27, true) - defenseLevel,
				Sprite.position(stringData, 27, false) - defenseBonus, 0 * gridWidth + 6, -1, 0, "", -1);

		// This reads units[11].tile, so units[11] must be built first. The same holds below for
		// 12, 16, 14, 13, 15 and 8. Column is tile % gridWidth and row is tile / gridWidth, so
		// tile 7 is column 0, row 1.
		units[17] = new Unit(this, 17, 3, false, 28,
				originX + units[11].tile % gridWidth * cellStepX[0] + units[11].tile / gridWidth * cellStepX[1],
				originY + units[11].tile % gridWidth * cellStepY[0] + units[11].tile / gridWidth * cellStepY[1],
				units[11].tile, 11, 1, csvItem(Platform.text(94)), 1 * gridWidth + 2);

		units[18] = new Unit(this, 18, 3, false, 29,
				originX + units[11].tile % gridWidth * cellStepX[0] + units[11].tile / gridWidth * cellStepX[1],
				originY + units[11].tile % gridWidth * cellStepY[0] + units[11].tile / gridWidth * cellStepY[1],
				units[11].tile, 11, 1, csvItem(Platform.text(95)), 2 * gridWidth + 3);

		units[19] = new Unit(this, 19, 3, false, 30,
				originX + units[11].tile % gridWidth * cellStepX[0] + units[11].tile / gridWidth * cellStepX[1],
				originY + units[11].tile % gridWidth * cellStepY[0] + units[11].tile / gridWidth * cellStepY[1],
				units[11].tile, 11, 1, csvItem(Platform.text(96)), 2 * gridWidth + 1);

		units[20] = new Unit(this, 20, 4, false, 31,
				originX + units[12].tile % gridWidth * cellStepX[0] + units[12].tile / gridWidth * cellStepX[1],
				originY + units[12].tile % gridWidth * cellStepY[0] + units[12].tile / gridWidth * cellStepY[1],
				units[12].tile, 12, 1, csvItem(Platform.text(97)), 2 * gridWidth + 4);

		units[21] = new Unit(this, 21, 4, false, 32,
				originX + units[12].tile % gridWidth * cellStepX[0] + units[12].tile / gridWidth * cellStepX[1],
				originY + units[12].tile % gridWidth * cellStepY[0] + units[12].tile / gridWidth * cellStepY[1],
				units[12].tile, 12, 1, csvItem(Platform.text(98)), 2 * gridWidth + 2);

		units[22] = new Unit(this, 22, 4, false, 33,
				originX + units[12].tile % gridWidth * cellStepX[0] + units[12].tile / gridWidth * cellStepX[1],
				originY + units[12].tile % gridWidth * cellStepY[0] + units[12].tile / gridWidth * cellStepY[1],
				units[12].tile, 12, 1, csvItem(Platform.text(99)), 1 * gridWidth + 3);

		units[26] = new Unit(this, 26, 8, false, 34,
				originX + units[16].tile % gridWidth * cellStepX[0] + units[16].tile / gridWidth * cellStepX[1],
				originY + units[16].tile % gridWidth * cellStepY[0] + units[16].tile / gridWidth * cellStepY[1],
				units[16].tile, 16, 1, csvItem(Platform.text(103)), 6 * gridWidth + 4);
		units[27] = new Unit(this, 27, 8, false, 35,
				originX + units[16].tile % gridWidth * cellStepX[0] + units[16].tile / gridWidth * cellStepX[1],
				originY + units[16].tile % gridWidth * cellStepY[0] + units[16].tile / gridWidth * cellStepY[1],
				units[16].tile, 16, 1, csvItem(Platform.text(104)), 4 * gridWidth + 6);

		units[24] = new Unit(this, 24, 6, false, 36,
				originX + units[14].tile % gridWidth * cellStepX[0] + units[14].tile / gridWidth * cellStepX[1],
				originY + units[14].tile % gridWidth * cellStepY[0] + units[14].tile / gridWidth * cellStepY[1],
				units[14].tile, 14, 2, csvItem(Platform.text(101)), 4 * gridWidth + 2);
		units[23] = new Unit(this, 23, 5, false, 37,
				originX + units[13].tile % gridWidth * cellStepX[0] + units[13].tile / gridWidth * cellStepX[1],
				originY + units[13].tile % gridWidth * cellStepY[0] + units[13].tile / gridWidth * cellStepY[1],
				units[13].tile, 13, 1, csvItem(Platform.text(100)), 5 * gridWidth + 5);
		units[25] = new Unit(this, 25, 7, false, 38,
				originX + units[15].tile % gridWidth * cellStepX[0] + units[15].tile / gridWidth * cellStepX[1],
				originY + units[15].tile % gridWidth * cellStepY[0] + units[15].tile / gridWidth * cellStepY[1],
				units[15].tile, 15, 1, csvItem(Platform.text(102)), 3 * gridWidth + 3);
		units[28] = new Unit(this, 28, 2, false, 44,
				originX + units[8].tile % gridWidth * cellStepX[0] + units[8].tile / gridWidth * cellStepX[1],
				originY + units[8].tile % gridWidth * cellStepY[0] + units[8].tile / gridWidth * cellStepY[1],
				units[8].tile, 8, 1, "", -1);
		units[29] = new Unit(this, 29, 2, false, 44,
				originX + units[8].tile % gridWidth * cellStepX[0] + units[8].tile / gridWidth * cellStepX[1],
				originY + units[8].tile % gridWidth * cellStepY[0] + units[8].tile / gridWidth * cellStepY[1],
				units[8].tile, 8, 1, "", -1);
		units[30] = new Unit(this, 30, 2, false, 44,
				originX + units[8].tile % gridWidth * cellStepX[0] + units[8].tile / gridWidth * cellStepX[1],
				originY + units[8].tile % gridWidth * cellStepY[0] + units[8].tile / gridWidth * cellStepY[1],
				units[8].tile, 8, 1, "", -1);
		for (int i = 0; i < 31; i++)
			drawOrder[i] = i;
		// This needs units 10 to 16 to exist already. A null unit or sprite is skipped.
		loadCosts();
		clickCount = Sprite.position(stringData, 33, true) - defenseLevel;
		dustX = Sprite.position(stringData, 33, false) - defenseBonus;
		sliderX = Sprite.position(stringData, 23, true) - defenseLevel;
		retries = Sprite.position(stringData, 23, false) - defenseBonus;
		flashX = Sprite.position(stringData, 34, true) - defenseLevel;
		flashY = Sprite.position(stringData, 34, false) - defenseBonus;
		glowX = Sprite.position(stringData, 35, true) - defenseLevel;
		glowY = Sprite.position(stringData, 35, false) - defenseBonus;
		baseX = Sprite.position(stringData, 36, true) - defenseLevel;
		baseY = Sprite.position(stringData, 36, false) - defenseBonus;
		for (int i = 0; i < 12; i++) {
			popupTimers[i] = 0;
			popupX[i] = 0;
			popupY[i] = 0;
		}
	}

	private void selectTargets(int mode) {
		int count;
		if ((count = countBuilt(999)) > 0) {
			// The array is sized by countBuilt(999), but filled with one entry per active slot
			// from 17 to 27 whose kind is 3 or more. The two counts must match.
			menuItems = new int[count];
			int slot = 0;
			for (int i = 17; i <= 27; i++) {
				if (units[i] != null && units[i].active && units[i].kind >= 3)
					menuItems[slot++] = i;
			}
			menuOffset = -1;
			int listIndex = 0;
			if (mode == 21 || lastScreen == 9) {
				// There is no bound here. focusIndex must be one of menuItems, or listIndex runs
				// past the end of the array.
				while (menuOffset < 0) {
					if (menuItems[listIndex] == focusIndex) {
						menuOffset = listIndex;
					}
					listIndex++;
				}
			} else if (mode == 6) {
				// At least one listed unit must have ownerIndex equal to currentSide, for the same
				// reason.
				while (menuOffset < 0) {
					if (units[menuItems[listIndex]].ownerIndex == currentSide) {
						menuOffset = listIndex;
					}
					listIndex++;
				}
			}

		} else {
			menuItems = null;
		}
		elapsed = 0;
	}

	private void loadStats() {
		stringData = Platform.loadBytes(0x90006);
		int index = 0;
		short[] tableA = sprites[4].data();
		short[] tableB = sprites[5].data();
		short[] tableC = sprites[6].data();
		short[] tableD = sprites[7].data();
		int offsetA = sprites[4].offset + 1;
		int offsetB = sprites[5].offset + 1;
		int offsetC = sprites[6].offset + 1;
		int offsetD = sprites[7].offset + 1;
		barracksCost = tableA[offsetA + 2];
		// For a difficulty outside 0 to 2, attackBase, attackBonus, defenseBase and attackLevel
		// keep their earlier values.
		if (difficulty == 0 || difficulty == 1 || difficulty == 2) {
			attackBase = barracksCost;
		}
		foodRate = tableB[offsetB + 6] + tableC[offsetC + 6];
		if (difficulty == 0) {
			attackBonus = tableB[offsetB + 1] + tableA[offsetA + 6];
		} else if (difficulty == 1 || difficulty == 2) {
			attackBonus = foodRate;
		}
		coinCount = tableA[offsetA + 12] + tableD[offsetD + 12];
		if (difficulty == 0) {
			defenseBase = tableA[offsetA + 12];
		} else if (difficulty == 1) {
			defenseBase = tableA[offsetA + 7] + tableC[offsetC + 12];
		} else if (difficulty == 2) {
			defenseBase = coinCount;
		}
		farmCost = tableB[offsetB + 16];
		if (difficulty == 0 || difficulty == 1) {
			attackLevel = tableB[offsetB + 1];
		} else if (difficulty == 2) {
			attackLevel = farmCost;
		}
		short firstValue = tableB[offsetB + 1];
		// Every position below subtracts defenseLevel and defenseBonus, which moves stringData
		// entry 1 to (tableB[offsetB + 1], 0). For example, if entry 1 has x 50 and firstValue is
		// 10, then defenseLevel is 40, and an entry at x 70 becomes 30. So this method must run
		// before initTiles and initMapOffsets.
		defenseLevel = Sprite.position(stringData, 1, true) - firstValue;
		defenseBonus = Sprite.position(stringData, 1, false);
		maxStock = 100000;
		// foodRate must not be zero, or this throws ArithmeticException. For example, a foodRate
		// of 250 gives a scale of 400.
		scale = maxStock / foodRate;
		mana = scale * coinCount;
	}

	private void tryTrainUnit() {
		if (units[focusIndex].stats[3] > 30000) {
			attacks++;
			setScreen(7);
			// Kinds start at 3, so kind 3 opens setup 0.
			menu.setup(0 + units[focusIndex].kind - 3);
		} else
			setMessage(Platform.format(Platform.text(148), new String[] { units[focusIndex].name }));
	}

	private void cycleEra() {
		// The era cycles from 0 to 1, from 1 to 2, and from 2 back to 0.
		difficulty = difficulty == 0 ? 1 : difficulty == 1 ? 2 : 0;
		// This must come before the positions below, because loadStats recomputes defenseLevel and
		// defenseBonus for the new era.
		loadStats();
		if (difficulty == 1) {
			units[1].active = true;
			units[7].active = true;
			units[9].baseCost = Sprite.position(stringData, 31, true) - defenseLevel;
			units[9].baseValue = Sprite.position(stringData, 31, false) - defenseBonus;
			units[9].spent = 1;
			units[9].homeTile = 2 * gridWidth;
			resetUnits();
		} else if (difficulty == 2) {
			// Units 1 and 7 are not set here. They stay active from era 1, which the cycle always
			// passes through before era 2.
			units[2].active = true;
			units[3].active = true;
			units[6].active = true;
			units[9].baseCost = Sprite.position(stringData, 16, true) - defenseLevel;
			units[9].baseValue = Sprite.position(stringData, 16, false) - defenseBonus;
			units[9].spent = 2;
			units[9].homeTile = 5 * gridWidth;
			resetUnits();
		} else {
			units[1].active = false;
			units[7].active = false;
			units[2].active = false;
			units[3].active = false;
			units[6].active = false;
			units[9].homeTile = 0 * gridWidth;
			units[9].baseCost = Sprite.position(stringData, 25, true) - defenseLevel;
			units[9].baseValue = Sprite.position(stringData, 25, false) - defenseBonus;
			units[9].spent = 0;
			resetUnits();
		}
	}

	private void loadSprite(int index) {
		int ids[] = { 458910, 458877, 458876, 458838, 524297, 524288, 458927, 458926, 458837, 458825, 458817, -1,
				458808, 458802, 458799, 393434, 458797, 458792, 458789, 458786, 458782, 458780, 458760, 458755, 458778,
				458770, 458767, 393432, -1, 393355, 393354, -1, 393331, 393330, -1, 393267, -1, -1, -1, 393257, 393414,
				393397, 393252, 393247, 393244, 393240, 393239, 393238, 393235, 393234, 393233, 393228, 393227, 393226,
				393221, 393220, 393219, 327900, 327899, 327898, 327890, 327889, 327888, 327884, 327881, 327878, 327872,
				327869, 327868, 327859, 262270, 262262, 262256, 262248, 262237, 262255, 393266, 393259, 262229, 262224,
				262216, 262209, 262235, 262231, 393393, 393388, 327824, 327819, 327792, 327766, 327759, 327755, 327754,
				327753, 327749, 327748, 327747, 327745, 327744, 327743, 327735, 327741, 327737, 327736, 327726, 327725,
				327688, 262372, 262371, 262367, 262366, 262363, 262362, 262361, 262360, 262359, 262358, 262341, 262334,
				262338, 262342, 262348, 262333, 327770, 327778, 327721, 327717, 327716, 327715, 327712, 327711, 327710,
				327707, 327706, 327705, 327697, 327694, 262327, 262321, 262317, 262331, 262309, 262312, 262308, 262282,
				262275, 262276, 262306, 262301, 262299, 262294, 262288, 262286, 262283, 262297, 262278, 262277, 262315 };
		// An id of -1 is never loaded, and a slot that is already loaded is left as it is.
		if (ids[index] != -1) if (sprites[index] == null) {
			sprites[index] = new Sprite(Sprite.load(ids[index]), true);
			// the listed indices skip the default setup
			if (index != 106 && index != 107 && index != 90 && index != 91 && index != 92 && index != 93 && index != 94
					&& index != 95 && index != 96 && index != 97 && index != 98 && index != 125 && index != 126
					&& index != 127 && index != 128 && index != 129 && index != 130 && index != 131 && index != 132
					&& index != 133 && index != 135 && index != 137 && index != 141 && index != 142 && index != 147
					&& index != 148 && index != 149 && index != 150 && index != 154 && index != 153 && index != 146)
				sprites[index].setup(0, 1, true);
			// These indices are not in the skip list, so setup runs twice, first with true and
			// then with false.
			if (index == 27 || index == 85 || index == 84)
				sprites[index].setup(0, 1, false);
		}
	}

	private void loadCosts() {
		for (int i = 10; i <= 16; i++)
			loadTileData(i);
	}

	private void loadTileData(int unit) {
		if (units[unit] == null)
			return;
		// The sprite slot is duration plus spent, so units that share a duration but differ in
		// spent read different records.
		int spriteIndex = units[unit].duration + units[unit].spent;
		if (sprites[spriteIndex] == null)
			return;
		short[] data = sprites[spriteIndex].data();
		int cursor = sprites[spriteIndex].offset;
		short count = data[cursor];
		cursor++;
		// each record is five shorts; the second and third hold the coordinates
		units[unit].neighbors = new int[count * 2];
		for (int n = 0; n < count; n++) {
			units[unit].neighbors[n * 2] = data[cursor + n * 5 + 1];
			units[unit].neighbors[n * 2 + 1] = data[cursor + n * 5 + 2];
		}
	}

	/**
	 * These fields are static and shared by every instance. A tile is encoded as row * gridWidth +
	 * column.
	 */
	public static int gridWidth = 7, defaultPage = 6, originX = 0, originY = 0, cellStepX[] = new int[2],
			cellStepY[] = new int[2];

	private void initMapOffsets() {
		originX = Sprite.position(stringData, 8, true) - defenseLevel;
		originY = Sprite.position(stringData, 8, false) - defenseBonus;
		// cellStepX[0] and cellStepY[0] are one column step (entry 7 minus entry 8). Index [1] is
		// one row step (entry 18 minus entry 8). Both are differences, so the defenseLevel and
		// defenseBonus shift cancels out.
		cellStepX[0] = Sprite.position(stringData, 7, true) - Sprite.position(stringData, 8, true);
		cellStepX[1] = Sprite.position(stringData, 18, true) - Sprite.position(stringData, 8, true);
		cellStepY[0] = Sprite.position(stringData, 7, false) - Sprite.position(stringData, 8, false);
		cellStepY[1] = Sprite.position(stringData, 18, false) - Sprite.position(stringData, 8, false);
		// scale comes from loadStats, so that must run first.
		originX *= scale;
		originY *= scale;
		cellStepX[0] *= scale;
		cellStepY[0] *= scale;
		cellStepX[1] *= scale;
		cellStepY[1] *= scale;
		markVisible(0, 0);
	}

	private void markVisible(int startX, int startY) {
		// Era 0 marks 4 by 4 cells, era 1 marks 7 by 4, and era 2 marks 7 by 6.
		int endX = difficulty == 0 ? 4 : gridWidth;
		int endY = difficulty <= 1 ? 4 : defaultPage;
		// The array is rebuilt on each call, so earlier marks are lost.
		occupied = new boolean[gridWidth * defaultPage];
		for (int col = startX; col < endX; col++) {
			for (int row = startY; row < endY; row++) {
				int cell = row * gridWidth + col;
				occupied[cell] = true;
			}
		}
		// This clears cell 27, which is row 3, column 6. In era 0 that cell is already outside the
		// marked area.
		occupied[gridWidth * 4 - 1] = false;
	}

	private void assignUnitType(int unit, int type) {
		if (type == 25) {
			setMessage(Platform.text(151));
			return;
		}
		if (type == units[unit].lastAction || type == units[unit].lastTarget) {
			setMessage(Platform.text(173));
			return;
		}
		if (trySpend(BalanceTables.scores[type])) {
			// Types up to 8 fill lastAction and the rest fill lastTarget. Either one rejects a
			// repeat above.
			if (type <= 8)
				units[unit].lastAction = type;
			else
				units[unit].lastTarget = type;
			// floor is capped at 80000 and stats[2] at 100000.
			units[unit].floor = Math.min(80000, units[unit].floor + BalanceTables.prices[type]);
			units[unit].stats[2] = Math.min(100000, units[unit].stats[2] + BalanceTables.prices[type]);
			units[unit].updateStats(1);
			int screen = 6;
			if (lastScreen == 21)
				screen = 21;
			setScreen(screen);
			// The target list is rebuilt after the spend, while the list screen is still set, and
			// before the switch to screen 10.
			selectTargets(screenState);
			setScreen(10);
			builds2++;
			checkUnlocks();
		} else
			setMessage(Platform.text(149));
	}

	public static final int[] frameIds = { 0xD6, 0xD7, 0xDC, 0xDD, 0xE1, 0xE4, 0xE7, 0xEA, 0xEB, 0xD8, 0xD9, 0xDA, 0xDB, 0xDE,
			0xDF, 0xE0, 0xE2, 0xE3, 0xE5, 0xE6, 0xE8, 0xE9, 0xEC, 0xED, 0xEE, 0xEF };
	public static final int[] pieceIdsA = { 0xC1, 0xC2, 0xC3, 0xC4, 0xC5, 0xC6, 0xC7, 0xC8, 0xC9, 0xCA, 0xCB, 0xCC, 0xCD, 0xCE,
			0xCF, 0xD0, 0xD1, 0xD2, 0xD3, 0xD4, 0xD5 };

	private void updateTimers(int delta) {
		for (int i = 0; i < 12; i++) {
			if (popupTimers[i] != 0) {
				popupTimers[i] += delta;
				// Zero marks a free slot. A delay that counts up to exactly zero is set to -1 so
				// the popup is not dropped; on the next update it turns positive.
				if (popupTimers[i] == 0)
					popupTimers[i] = -1;
				if (popupTimers[i] > 0) {
					popupY[i] -= delta * 10;
					sprites[71].setFrame(0);
					short[] data = sprites[71].data();
					int cursor = sprites[71].offset;
					cursor++;
					short s;
					// Popup y is kept in 1/100000 of screenHeight. A value of 32 with screenHeight
					// 320 gives a limit of 10000.
					int limit = (s = data[cursor + 2]) * 100000 / screenHeight;
					if (popupY[i] <= limit) {
						// With amount equal to threshold, each popup adds exactly one to
						// incomeSteps.
						addRevenue(threshold);
						popupTimers[i] = 0;
					}
				}
			}
		}
	}

	private void addProgress(int x, int y, int amount) {
		spawned += amount;
		int step = 1;
		while (amount > 0) {
			for (int slot = 0; slot < 12; slot++) {
				if (popupTimers[slot] == 0) {
					popupTimers[slot] = step;
					popupX[slot] = x;
					// The y value is scaled to the same units as limit, so y 160 with screenHeight
					// 320 becomes 50000.
					popupY[slot] = y * 100000 / screenHeight;
					slot = 12;
				}
			}
			amount--;
			// Each further popup starts 500 units of delta later: the first gets 1, the second
			// -499, the third -999. If all 12 slots are busy, that popup is lost, but spawned
			// still counts it.
			step -= 500;
		}
	}

	public static final int[][] gridOffsets = { { 1, 3, 4, 5 }, { 3, 0, 1, 2 }, { 5, 6, 7, 8 }, { 14, 9, 10, 11 },
			{ 17, 12, 13, 14 }, { 8, 15, 16, 17 }, { 11, 18, 19, 20 } };
	private int savings = 0;
	private int income;
	private int incomeSteps;

	private int displayedSavings() {
		// At the cap this shows the full 63333, not the remainder. 190000 % 63333 is 1. Below the
		// cap the value wraps, so 70000 shows 6667.
		if (savings == 190000)
			return 63333;
		return savings % 63333;
	}

	private void addRevenue(int amount) {
		incomeSteps += amount / threshold;
		income += amount;
		// The goal of 190000 is split into 18 integer steps. Stage 0 triggers at 10555 and stage
		// 17 at 190000. The banner restarts on every call until stage moves on.
		if (stage < 18 && savings + income >= (stage + 1) * 190000 / 18)
			bannerTimer = 2000;
	}

}
