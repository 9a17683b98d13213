/*
 * Drives one game session as a screen state machine. update turns elapsed time into 20 ms steps,
 * first draining coin and growth changes and handling queued key events through handleKey, then
 * running the logic of the screen named by state; drawScene paints that same screen. Screens
 * normally change through setScreen, which records previousState, builds the dialog or menu the
 * new screen uses and refreshes the soft keys. The world is an array of 31 Unit slots with fixed
 * roles by index, placed on a grid whose origin and cell steps come from the map position table,
 * in world units of scale per map pixel. Costs are reserved in pendingLoss and gains queued in
 * pendingGain, and both drain into coins over later steps; growth drains from pendingGrowth the
 * same way and raises progress through the level screen 17. save and load keep the profile and the
 * game in two records whose field order must match.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
	/**
	 * -1 means no screen is set yet, and the next update loads the profile record and opens screen
	 * 34 or 0. Any other value selects both the update branch and the drawScene branch, so a new
	 * screen needs a case in both, and usually in handleKey and refreshButtons too.
	 */
	public int state = -1;
	/**
	 * Written by setScreen just before state changes. Several callers save it, switch screens and
	 * put it back, so that later tests of previousState (the back key on screens 10 and 24, the
	 * return from the mini game) still see the screen that opened them.
	 */
	private int previousState = state;
	/**
	 * -1 outside the tutorial. updateTutorial moves it through steps 0 to 17 and back to -1.
	 * isHidden, refreshButtons, drawOptions and handleKey all read it to hide menu entries and
	 * block input in some steps.
	 */
	public int tutorialStep = -1;
	/**
	 * Saved in the profile record. Once it is true, the start sequence opens screen 0 instead of
	 * screen 34; clearProfile sets it back to false.
	 */
	public boolean introDone = false;
	/**
	 * Set when the tutorial's closing screen 35 is confirmed. initGame then marks hint 15 as shown
	 * and grants achievement 0.
	 */
	public boolean tutorialFinished = false;
	/**
	 * Milliseconds since the last tutorial step change. updateTutorial resets it to 0 whenever
	 * tutorialStep changes, and most step timings and the fades in drawTutorial and drawActors are
	 * measured against it.
	 */
	public int tutorialTime = 0;
	/**
	 * Current tutorial text, already wrapped to the screen width less 4 pixels. A single entry of
	 * three spaces leaves the box visually empty.
	 */
	public String[] tutorialLines;
	/**
	 * One flag per one-time hint, 16 entries, saved with the full record. Index 15 records that
	 * the tutorial was finished; the others are set to 1 when their hint dialog is first shown and
	 * are not cleared during a game.
	 */
	public int[] hintsShown;
	/**
	 * Milliseconds below one 20 ms step left over from the last update. They are added to the next
	 * elapsed value, so no time is lost between frames.
	 */
	private int timeRemainder = 0;
	/**
	 * Unit index, normally 11 to 16, of the enclosure whose menu screen 6 shows. Price tables are
	 * indexed with it minus 11, and selectEnclosureAnimal lists the animals whose ownerIndex
	 * equals it.
	 */
	private int selectedEnclosure;
	/**
	 * Index of the unit in focus, usually an animal from 17 to 27. On screen 20 it follows the
	 * menu action under the cursor, and handleBoardKey also stores action 124 here when the animal
	 * list opens.
	 */
	public int selected;
	/**
	 * Level reached, from 0 to 18. nextStage adds 1. Menu entries, decor choices, item unlocks and
	 * some achievements test it, and 18 leads to the finale.
	 */
	public int progress = 0;
	/**
	 * Set to 2000 by addGrowth when the growth target of the next level is reached. updateGame
	 * counts it down outside the day screen, then opens screen 17, or waits another 1000 ms while
	 * pendingGrowth is still draining.
	 */
	public int levelUpTimer = 0;
	/**
	 * Label text id for each decor choice code 0 to 20; buildChoices looks up DECOR_TEXT_IDS[code]
	 * for each offered code.
	 */
	public static final int[] DECOR_TEXT_IDS = {193, 194, 195, 196, 197, 198, 199, 200, 201, 202, 203, 204, 205, 206, 207, 208,
			209, 210, 211, 212, 213};
	/**
	 * Label text id for each item index 0 to 25. Index 25 labels a slot whose level requirement is
	 * not yet met.
	 */
	public static final int[] ITEM_TEXT_IDS = {214, 215, 220, 221, 225, 228, 231, 234, 235, 216, 217, 218, 219, 222, 223, 224,
			226, 227, 229, 230, 232, 233, 236, 237, 238, 239};
	/**
	 * Each row is a level followed by three choice codes for applyChoice. For example, {3, 0, 1,
	 * 2} offers codes 0, 1 and 2 when the level screen opens at progress 3.
	 */
	public static final int[][] DECOR_CHOICES = {{1, 3, 4, 5}, {3, 0, 1, 2}, {5, 6, 7, 8}, {14, 9, 10, 11}, {17, 12, 13, 14},
			{8, 15, 16, 17}, {11, 18, 19, 20}};
	/**
	 * Row r lists the items of enclosure 11 + r. In row 0 the pair (2, 11) makes item 11 available
	 * from level 2, and (9, 12) makes item 12 available from level 9.
	 */
	public static final int[][] ITEM_UNLOCKS = {{0, 0, 0, 1, 0, 9, 0, 10, 2, 11, 9, 12}, {0, 2, 0, 3, 0, 13, 0, 14, 4, 15},
			{0, 4, 0, 16, 0, 17}, {0, 5, 0, 18, 0, 19}, {0, 6, 0, 20, 0, 21}, {0, 7, 0, 8, 0, 22, 0, 23, 16, 24}};
	/**
	 * Achievement flags for the 25 entries. checkUnlocks sets them, save and load write all 25,
	 * and showAchievement reads them for the status text and the icon.
	 */
	public boolean[] unlocked;
	/**
	 * Which of the 25 achievements count in this game. resetEnabled disables entry 23 when
	 * messaging is off, and checkUnlocks and cycleCursor skip disabled entries.
	 */
	public boolean[] achievementEnabled;
	/**
	 * Number of enabled achievements, shown on screen 15 together with achievementsEarned.
	 */
	public int achievementTotal;
	/**
	 * Achievement shown on screen 31 or in an achievement popup. cycleCursor moves it, and
	 * checkUnlocks sets it to the entry just earned.
	 */
	public int achievementIndex = 0;
	/**
	 * True while a hint or achievement popup lies over the current screen. update then only
	 * advances the dialog, handleKey routes every event to it, and drawScene paints it over the
	 * world or the detail view.
	 */
	private boolean overlayOpen = false;
	/**
	 * Identifies which popup set overlayOpen: 0 for an earned achievement and 1 to 10 for the
	 * different hints. handleKey and drawScene branch on it when the popup is closed or painted.
	 */
	private int overlayKind;
	/**
	 * Icon group from 1 to 4 chosen by showAchievement; drawScene applies it to the dialog again
	 * on every paint while an achievement popup is open.
	 */
	private int achievementIcon = 1;
	/**
	 * Milliseconds left in the current day. startDay sets it from the era, updateGame counts it
	 * down, and values below 0 mean no day is running. The board's day action is refused while it
	 * is above 0.
	 */
	public int roundTime = 35000;
	/**
	 * The one dialog in use. Nearly every setScreen branch and every showDialog call replace it,
	 * so a popup opened over a screen takes the place of that screen's dialog, and
	 * finishPendingAction rebuilds screen 31's dialog afterwards.
	 */
	public Dialog dialog;
	/**
	 * Player name from screen 3, saved in the profile record. While it is empty, screen 0's other
	 * choices lead to name entry screen 3 instead of screen 2.
	 */
	public String enteredName = "";
	public int screenWidth;
	public int screenHeight;
	/**
	 * Five-slot event queue, filled by enqueue and emptied by processQueue. The value -678912
	 * marks an empty slot in both arrays, and the arrays are created by the first processQueue
	 * call.
	 */
	private int[] queuedEventTypes;
	/**
	 * Key code stored at the same index as its event type in queuedEventTypes.
	 */
	private int[] queuedKeyCodes;
	/**
	 * Set after screen 0's dialog takes a key, so the next update refreshes the soft keys once and
	 * clears it.
	 */
	public boolean needsRefresh;
	/**
	 * Held direction flags for screens 23, 25 and 32, set by a type 0 event and cleared by a type
	 * 1 event. updateFreeCamera turns them into camera movement, and setScreen and reset clear
	 * them.
	 */
	private boolean keyUp;
	private boolean keyDown;
	private boolean keyLeft;
	private boolean keyRight;
	/**
	 * Start choice from screen 0, or 3 from screen 34. initGame reads it: 0 loads the saved game,
	 * 2 starts with units 11, 12, 17 and 20 for half the coins, and 3 starts the tutorial.
	 */
	private int startMode;
	/**
	 * Position table read with Sprite.position by entry number. loadBoardLayout loads it, and
	 * every world position is taken from it minus positionOffsetX and positionOffsetY.
	 */
	public static byte[] mapPositions;
	/**
	 * Sprite slots indexed by fixed numbers throughout the class. They are filled one per update
	 * on screen 36 by loadSprite, after six slots are copied from ShopScene.
	 */
	public Sprite[] animations;
	/**
	 * Read once in the constructor. It also controls the photo menu entries, the photo soft keys
	 * and whether achievement 23 counts.
	 */
	private boolean messagingEnabled;
	/**
	 * The 140 by 120 picture made by takePhoto. drawScene and drawUnitDetail leave out some
	 * overlays while it is set, and it is set to null when screens 23, 25 and 27 are left.
	 */
	public Image photo;
	/**
	 * True when the photo shows the map rather than an animal portrait; sendPhoto uses it to pick
	 * the name the message is sent under.
	 */
	public boolean scenePhoto;
	/**
	 * Progress of loading screen 36: 0 to start, 1 to 158 while sprites load, 159 when done.
	 * drawScene shows it as a percentage.
	 */
	private int loadStep;
	/**
	 * Full map extents in map pixels, measured from sprite frame data by loadBoardLayout.
	 */
	private int mapTop;
	private int mapLeft;
	private int mapBottom;
	private int mapRight;
	private int panelX;
	/**
	 * Camera limits for the current era in map pixels. moveCamera clamps to them, and the start,
	 * tutorial and menu camera positions are fractions of their sums.
	 */
	private int topBound;
	private int leftBound;
	private int rightBound;
	private int bottomBound;
	/**
	 * Shift subtracted from every mapPositions entry so that positions line up with the bounds;
	 * set by loadBoardLayout for each era.
	 */
	private int positionOffsetX;
	private int positionOffsetY;
	/**
	 * World size in fixed units. worldWidth is always 100000, and worldHeight follows from the map
	 * height with the same scale.
	 */
	private int worldWidth;
	private int worldHeight;
	/**
	 * World units per map pixel. World-unit values such as the camera, grid origin, cell steps and
	 * unit posX are divided by it to get pixels.
	 */
	private int scale;
	/**
	 * Camera centre in world units. It moves through moveCamera, and initGame and clearState also
	 * set it directly.
	 */
	private int cameraX;
	private int cameraY;
	/**
	 * Map pixel at the screen's top-left corner; every sprite is drawn at its map pixel minus
	 * these two values.
	 */
	private int viewLeft;
	private int viewTop;
	/**
	 * Map stage from 0 to 2. cycleEra steps it 0, 1, 2, 0, changing the bounds, the active era
	 * units and where unit 9 stands.
	 */
	public int era = 0;
	/**
	 * Frame and map position of decor sprites 8, 9 and 10. The frames come from the level choices
	 * in applyChoice and are saved; the positions are taken from mapPositions in createUnits.
	 */
	public int decor9Frame;
	public int decor9X = 0;
	public int decor9Y = 0;
	public int decor10Frame;
	public int decor10X = 0;
	public int decor10Y = 0;
	public int decor8Frame;
	public int decor8X = 0;
	public int decor8Y = 0;
	/**
	 * Map positions of the finale sprites 84 and 85, drawn on screens 32 and 25.
	 */
	public int finale84X;
	public int finale84Y;
	public int finale85X;
	public int finale85Y;
	/**
	 * The walking grid is gridColumns by gridRows cells, numbered row * gridColumns + column. The
	 * sizes are fixed, while the origin and steps are set in world units by initMapOffsets.
	 */
	public static int gridColumns = 7;
	public static int gridRows = 6;
	public static int gridOriginX = 0;
	public static int gridOriginY = 0;
	/**
	 * Index 0 holds the world offset of one column step and index 1 that of one row step, so cell
	 * (c, r) lies at origin + c * step[0] + r * step[1] on each axis.
	 */
	public static int[] cellStepX = new int[2];
	public static int[] cellStepY = new int[2];
	/**
	 * Walkable flag per cell, rebuilt by markVisible. Each unit update receives the array and
	 * returns the one to keep.
	 */
	private boolean[] freeCells = new boolean[gridColumns * gridRows];
	/**
	 * Unit slots 0 to 30 with fixed roles by index, created by createUnits: 0 to 7 switched on by
	 * era, 8 and 9 fixed units, 10 to 16 buildable units, 17 to 27 the animals listed by
	 * buildUnitList, and 28 to 30 the units active during a day.
	 */
	public Unit[] entities;
	/**
	 * Drawing order: a permutation of 0 to 30 that starts as the identity and is sorted again by
	 * sortSprites in every updateGame, from position 9 on.
	 */
	private int[] entityOrder = new int[31];
	public boolean vibrationEnabled;
	public boolean soundEnabled;
	/**
	 * Requests collected during a step and reported by the second updateTimers call as its return
	 * value, one per update.
	 */
	private boolean exitRequested;
	private boolean restartRequested;
	private boolean refreshRequested;
	private boolean hostRefreshRequested;
	public GameCanvas font;
	/**
	 * Running millisecond counter that wraps to 0 after 999999; used for blinking, swaying and
	 * frame cycling in the drawing code.
	 */
	public int clock;
	/**
	 * Which of units 28 to 30 the day screen follows, and which one the event screens 14 and 19
	 * refer to.
	 */
	public int eventEntity;
	public int[] visitorCounts = new int[6];
	/**
	 * Day counter starting at 1. endDay and a finished bonus game add 1; it appears in messages,
	 * in achievements 20 and 21, and in the final submission.
	 */
	private int round = 1;
	/**
	 * Paid sales confirmed on screen 14; achievements 1 to 3 test it.
	 */
	private int successCount;
	/**
	 * The counters from here down feed checkUnlocks and showAchievement. Most are saved in the
	 * full record, while dayMedals, dayScore, fullyBuilt, longestMedalStreak and oldestAnimalAge
	 * are not saved and are set again during play.
	 */
	private int firstKindSales;
	private int restoreCount;
	private int miniGamesPlayed;
	private int itemsBought;
	private int dayMedals;
	private int dayScore;
	/**
	 * Sales of the current day by wanted kind in slots 0 to 5, with slot 6 counting how many kinds
	 * sold. Slot 0 is set to -1 once the day is scored, so a second pass, when a popup delays the
	 * end screen, does not change streak again.
	 */
	private int[] roundResult = new int[7];
	private int freeSales;
	private int weakAnimalEvents;
	private int fullyBuilt;
	private int photosSent;
	private int longestMedalStreak;
	private int oldestAnimalAge;
	private int achievementsEarned;
	private int streak;
	private int customNames;
	/**
	 * Counted down in updateGame; the events of units 28 to 30 on the day screen are only picked
	 * up while it is below 1200.
	 */
	public int cooldown = 0;
	/**
	 * Total growth from 0 to 190000, shown as three bars of 63333. pendingGrowth holds growth that
	 * updateTimers has not yet moved into it.
	 */
	private int growth = 0;
	private int pendingGrowth;
	private int popupsCollected;
	/**
	 * Growth added by each collected popup. startDay and updatePopupValue set it from the tier of
	 * the current growthStage.
	 */
	public int popupValue = 1900;
	/**
	 * Third of the growth range reached, from 0 to 2. It selects the progress bar frame and the
	 * popup value tier.
	 */
	public int growthStage = 0;
	/**
	 * Twelve popup slots. A timer of 0 means free, a negative timer is waiting to start, and a
	 * positive one is rising.
	 */
	public int[] popupTimers = new int[12];
	public int[] popupY = new int[12];
	public int[] popupX = new int[12];
	/**
	 * Milliseconds spent on the finale screen 32 or the photo view 25; clearState resets it.
	 */
	public int finaleTime;
	/**
	 * Displayed coin balance. Game actions change it gradually: addCoins and reserveCoins only add
	 * to pendingGain and pendingLoss, which updateTimers drains into it.
	 */
	public int coins;
	public boolean spendRefused;
	/**
	 * Coins still to be added and removed. reserveCoins counts pendingLoss as already spent, so
	 * several reservations in one step cannot overdraw.
	 */
	private int pendingGain;
	private int pendingLoss;
	public MiniGame2 minigame;
	/**
	 * Which of up to three animal panels is chosen on screen 9.
	 */
	private static int panelCursor = 0;
	/**
	 * Indices of the animals shown on the detail screens 10 and 24, built by buildUnitList; null
	 * when no animal is active.
	 */
	private static int[] animalList;
	private static int animalListIndex;
	/**
	 * Milliseconds on the detail screens, reset when the list is built or hint 1 or 8 closes; it
	 * times the detail hints and the portrait animation.
	 */
	public int detailTime;
	public int portraitSprite;
	/**
	 * Codes offered on the choice screens 18 (decor, from DECOR_CHOICES) and 22 (items, from
	 * ITEM_UNLOCKS); buildChoices fills them together with choiceLabels.
	 */
	private int[] choiceIds;
	public String[] choiceLabels;
	private int choiceIndex;
	/**
	 * State of the generator in random; seedRandom takes it from the system clock.
	 */
	private static int seed = 0;
	private static int[] sineTable;
	/**
	 * True while the mini game was started from screen 33; its result then pays coins instead of
	 * training an animal.
	 */
	public boolean bonusGame;
	/**
	 * Length in milliseconds of the flash shown on screen 26 after a photo; photoDelay counts it
	 * down.
	 */
	private int blinkDelay = 250;
	private int photoDelay;
	private ImageQuantizer photoFilter;
	/**
	 * Message shown at the bottom for 3000 ms by setMessage.
	 */
	public String[] bannerLines = {""};
	public int bannerTimer = 0;
	public int bannerHeight;
	/**
	 * Board menu entries as parallel arrays of icon, action code and wrapped label lines, rebuilt
	 * by buildMenu; menuCursor indexes all three.
	 */
	public int[] menuIcons;
	public int[] menuActions;
	public String[][] menuLabels;
	public int menuCursor;
	public int previousMenuCursor;
	/**
	 * Milliseconds left of the slide after the cursor moves, and its direction: 2 after a move
	 * right (action 54), 1 after a move left.
	 */
	public int slideTimer;
	public int slideDirection;
	/**
	 * While above 0, board menu keys are ignored, the buttons slide up into place and the confirm
	 * and back soft keys are withheld.
	 */
	public int menuCooldown;
	/**
	 * Action code buildMenu moves the cursor to on its next rebuild; buildMenu then sets it back
	 * to -1.
	 */
	public int focusAction = -1;
	/**
	 * Set by enableCheats. It enables the debug keys in handleBoardKey and stops saving and score
	 * submission.
	 */
	private boolean cheatsEnabled;
	/**
	 * One-shot event for the host, set by postEvent; while eventPending is true, enqueue drops all
	 * input.
	 */
	public static boolean eventPending = false;
	public static int eventCode = 0;

	/**
	 * Sets up the shared sine table, the screen size and the random seed. No units or sprites
	 * exist until screen 36 runs initGame.
	 */
	public GameScreen(GameCanvas font) {
		this.font = font;
		// States 23 and 25 to 29 run only when app property 6 is set.
		messagingEnabled = Platform.getProperty(6) != null;
		initSineTable();
		updateScreenSize();
		hostRefreshRequested = false;
		seedRandom();
	}

	/**
	 * Advances the screen by the given elapsed time; time is consumed in steps of 20 ms.
	 */
	public final int update(int elapsed) {
		int total;
		// Example: elapsed 35 with 10 carried over gives a total of 45, so one 40 ms step runs and
		// 5 is kept. Below 20 nothing runs and the time is only stored.
		if ((total = elapsed + timeRemainder) < 20) {
			timeRemainder = total;
			return 0;
		}
		// At most 200 ms is simulated per call, so a long pause does not turn into one huge step.
		if (total > 200) {
			total = 200;
		}
		timeRemainder = total % 20;
		int step = total - timeRemainder;
		// The first updateTimers call drains coins and growth and handles queued keys before the
		// screen logic below sees this step.
		updateTimers(step, true);
		if (overlayOpen) {
			this.dialog.update(step);
		} else if (state == -1) {
			// Only the profile record is read here; the full game is read later by initGame when
			// start mode 0 is chosen.
			load(false);
			tutorialStep = -1;
			if (!introDone) {
				setScreen(34);
			} else {
				setScreen(0);
			}
		} else if (state == 7) {
			minigame.update(step);
			if (minigame.state == 0) {
				minigame.savedState = 0;
				if (bonusGame) {
					round++;
					bonusGame = false;
					// Collecting every item pays 600 coins and at least half pays 500. Example:
					// with 20 items, 20 pays 600, 10 to 19 pay 500, and 9 pays nothing.
					if (minigame.collected >= minigame.totalItems * 100 / 100) {
						addCoins(600);
					} else if (minigame.collected >= minigame.totalItems * 50 / 100) {
						addCoins(500);
					}
					previousState = 5;
					setMessage(Platform.format(Platform.getText(164), new String[]{new StringBuffer().append(round).append("").toString()}));
				} else {
					applyMinigameResult();
				}
				// A bonus game has set previousState to 5, so only a normal round can go back to 21
				// or fall through to 6.
				int nextState = previousState == 21 ? 21 : previousState == 5 ? 5 : 6;
				if (tutorialStep >= 0) {
					focusAction = 116;
				} else {
					focusAction = 118;
				}
				setScreen(nextState);
				save();
				minigame.savedState = 0;
			}
		} else if (state == 32) {
			finaleTime += step;
			// Fires only on the step that crosses 10000 ms, not on every later step. While an
			// overlay is open, resetting to 9000 makes it cross again after another second.
			if (finaleTime - step < 10000 && finaleTime >= 10000) {
				save();
				if (overlayOpen) {
					finaleTime = 9000;
				} else if (messagingEnabled) {
					setScreen(30);
				}
				if (state == 32) {
					refreshButtons();
				}
			}
			updateFreeCamera(step);
		} else if (state != 0 && state != 34 && state != 35) {
			if (state == 2) {
				this.dialog.update(step);
			} else if (state == 15) {
				this.dialog.update(step);
				// Maps progress to dialog value 0 to 4 at thresholds 7, 10, 13 and 15.
				if (progress >= 15) {
					this.dialog.setValue(1, 4);
				} else if (progress >= 13) {
					this.dialog.setValue(1, 3);
				} else if (progress >= 10) {
					this.dialog.setValue(1, 2);
				} else if (progress >= 7) {
					this.dialog.setValue(1, 1);
				} else {
					this.dialog.setValue(1, 0);
				}
			} else if (state == 31) {
				this.dialog.update(step);
			} else if (state == 3) {
				int[] result;
				if ((result = this.dialog.update(step)) != null) {
					// Screen 3: confirming with a non-empty name stores it and starts loading, and
					// the result (0, 5) returns to screen 0.
					if (result[0] == 1 && result[1] == 36 && this.dialog.getText(0).length() > 0) {
						enteredName = this.dialog.getText(0);
						setScreen(36);
					}
					if (result[0] == 0 && result[1] == 5) {
						setScreen(0);
					}
				}
			} else if (state != 11 && state != 13 && state != 14 && state != 19 && state != 17) {
				if (state == 8) {
					updateUnitNaming(step);
				} else if (state == 36) {
					// Loading runs one step per frame until all animations are in place.
					if (loadStep == 0 && animations != null) {
						// Sprites survive from an earlier game, so loading skips straight to the
						// final step.
						loadStep = 159;
					} else if (loadStep == 0) {
						if (animations == null) {
							// Slots 28, 31, 34, 36, 37 and 38 have no resource id in loadSprite
							// and are copied from ShopScene instead.
							animations = new Sprite[158];
							animations[28] = ShopScene.skymoneySprite[0];
							animations[31] = ShopScene.skymoneySprite[1];
							animations[37] = ShopScene.skymoneySprite[2];
							animations[36] = ShopScene.skymoneySprite[3];
							animations[38] = ShopScene.skymoneySprite[4];
							animations[34] = ShopScene.skymoneySprite[5];
						}
						loadStep++;
					} else if (loadStep < 159) {
						// Steps 1 to 158 load sprite slots 0 to 157, one per update, so drawScene
						// can show the percentage in between.
						loadSprite(loadStep - 1);
						loadStep++;
					} else if (loadStep >= 159) {
						Platform.playSound(4);
						// initGame needs the sprites, because loadBoardLayout reads frame data
						// from slots 4 to 7.
						initGame();
						setScreen(5);
						hostRefreshRequested = true;
					}
				} else if (messagingEnabled && (state == 23 || state == 25)) {
					// Both photo views pan freely; only screen 25 also advances finaleTime for its
					// animation.
					if (state == 25) {
						finaleTime += step;
					}
					updateFreeCamera(step);
				} else if (messagingEnabled && state == 26) {
					photoDelay -= step;
					if (photoDelay < 0) {
						// setScreen(27) may change previousState, so it is restored to keep the
						// state that came before 26.
						int savedState = previousState;
						setScreen(27);
						previousState = savedState;
					}
				} else if (messagingEnabled && state == 27) {
					int[] result;
					if ((result = this.dialog.update(step)) != null) {
						if (result[0] == 0 && result[1] == 21 || result[0] == 1 && result[1] == 28) {
							setScreen(28);
						}
						if (result[0] == 0 && result[1] == 5) {
							photo = null;
							setScreen(5);
							save();
						}
					}
				} else if (messagingEnabled && state == 28) {
					// The quantizer is created on the first update in screen 28 and stepped once
					// per update until its step reaches 6; then the photo is sent.
					if (photoFilter == null) {
						photoFilter = new ImageQuantizer(photo);
					}
					if (photoFilter.step < 6) {
						photoFilter.processStep();
					} else {
						sendPhoto();
					}
				} else if (messagingEnabled && state == 29) {
					int captureResult;
					if ((captureResult = MessageSender.update(step)) == 1 || captureResult == 2) {
						// Result 1 counts a sent photo; result 2 leaves without counting. Both
						// return to 27.
						if (captureResult == 1) {
							photosSent++;
						}
						setScreen(27);
						hostRefreshRequested = true;
					}
				} else if (state == 9) {
					updateGame(step);
					// Screen 9 keeps the selected animal centred while the player picks a panel.
					moveCamera(entities[selected].getPixelX(scale) * scale, entities[selected].getPixelY(scale) * scale, step);
				} else if (state == 12) {
					updateDay(step);
				} else if (state != 5 && state != 6 && state != 20 && state != 21 && state != 4) {
					if (state == 10 || state == 24) {
						updateUnitDetail(step);
					}
				} else {
					updateBoardMenu(step);
				}
			} else {
				this.dialog.update(step);
			}
		} else {
			this.dialog.update(step);
			if (state == 0 && needsRefresh) {
				refreshButtons();
				needsRefresh = false;
			}
		}
		// The second call reports at most one pending exit, restart or refresh request as this
		// method's return value.
		return updateTimers(step, false);
	}

	/**
	 * With advance set, runs the per-step timers; otherwise returns and clears a pending request.
	 */
	private int updateTimers(int elapsed, boolean advance) {
		if (advance) {
			if (refreshRequested) {
				refreshButtons();
				refreshRequested = false;
			}
			if (pendingGrowth > 0) {
				// At most 63 growth per 20 ms step (20 * 63333 / 20000), so one bar of 63333 fills
				// in about 20 seconds.
				int amount = Math.min(pendingGrowth, elapsed * 63333 / 20000);
				growth = Math.min(190000, growth + amount);
				// Example: growth 100000 gives 3 * 100000 / 190000 = 1, and 130000 gives 2.
				growthStage = Math.min(2, 3 * growth / 190000);
				pendingGrowth -= amount;
			}
			if (pendingGain > 0) {
				// For a 20 ms step, 6 coins move per step. Gains and losses drain
				// independently, so both can be pending at once.
				int amount = Math.min(pendingGain, elapsed * 1000 / 3000);
				coins += amount;
				pendingGain -= amount;
			}
			if (pendingLoss > 0) {
				int amount = Math.min(pendingLoss, elapsed * 1000 / 3000);
				coins -= amount;
				pendingLoss -= amount;
			}
			// clock runs in milliseconds and wraps to 0 after 999999.
			clock = (clock + elapsed) % 999999;
			if (bannerTimer > 0) {
				bannerTimer -= elapsed;
			}
			// Queued keys are handled here, in the advance phase, so their effects reach the
			// screen logic of the same update.
			processQueue();
			if (tutorialStep != -1) {
				updateTutorial(elapsed);
			}
			return 0;
		}
		// Only one request is reported per call, in this priority: exit (1), restart (3), host
		// refresh (4). Exit and restart clear each other.
		if (exitRequested) {
			exitRequested = false;
			restartRequested = false;
			return 1;
		}
		if (restartRequested) {
			restartRequested = false;
			exitRequested = false;
			// Restart sets state to -1 without setScreen, so the next update reloads the profile
			// and starts again at screen 34 or 0.
			state = -1;
			refreshButtons();
			return 3;
		}
		if (hostRefreshRequested) {
			hostRefreshRequested = false;
			return 4;
		}
		return 0;
	}

	/**
	 * One simulation step of the world, used by the board, day, finale and free camera screens. It
	 * spawns day units, advances every unit and the stat drains tied to its state, orders sprites
	 * for drawing, ends the day when roundTime runs out, opens the sale and weak-animal screens,
	 * and moves the popups and the cooldown.
	 */
	private void updateGame(int elapsed) {
		// roundTime counts down, so this spawn window is open for 1000 ms of every 5000. Each call
		// activates at most one of 28, 29 and 30, and 29 and 30 only at a higher era.
		if (state == 12 && roundTime % 5000 > 4000) {
			if (!entities[28].active) {
				if (tutorialStep <= -1 || successCount <= 0) {
					entities[28].activate();
				}
			} else if (!entities[29].active && era >= 1) {
				entities[29].activate();
			} else if (!entities[30].active && era >= 2) {
				entities[30].activate();
			}
		} else if (state != 12 && levelUpTimer > 0) {
			levelUpTimer -= elapsed;
			if (levelUpTimer <= 0) {
				if (pendingGrowth > 0) {
					levelUpTimer = 1000;
				} else {
					postEvent(196608);
					setScreen(17);
				}
			}
		}
		for (int index = 0; index < 31; index++) {
			// effectTime is 0 on the day screen 12 and 1 on the day-end screen 13; effectTime / 10
			// is 0 in both cases, so the food and dirt drains below stop there, while units still
			// animate with elapsed.
			int effectTime = state == 12 ? 0 : state == 13 ? 1 : elapsed;
			freeCells = entities[index].update(elapsed, effectTime, freeCells);
			if (entities[index].appearTimer > 0) {
				// Sprite 27 is shared by all units, so it is rewound and advanced by this unit's
				// appearTimer to test whether the appear effect has run its full length.
				animations[27].setFrame(0);
				animations[27].advance(entities[index].appearTimer);
				if (animations[27].isFinished()) {
					entities[index].appearTimer = 0;
				}
			}
			if (entities[index].state == 1) {
				// kind must be at least 3 to index the rate tables. stats[0] is clamped at
				// 0 and stats[5] at 1.
				entities[entities[index].ownerIndex].stats[0] -= effectTime / 10 * BalanceTables.foodDrainRates[entities[index].kind - 3];
				entities[entities[index].ownerIndex].stats[0] = Math.max(0, entities[entities[index].ownerIndex].stats[0]);
			} else if (entities[index].state == 2) {
				if (entities[index].tile == entities[index].homeTile) {
					// Example: a 20 ms step takes 2 times the kind's dirt rate from the owner,
					// never below 1.
					entities[entities[index].ownerIndex].stats[5] -= effectTime / 10 * BalanceTables.dirtRates[entities[index].kind - 3];
					entities[entities[index].ownerIndex].stats[5] = Math.max(1, entities[entities[index].ownerIndex].stats[5]);
				} else {
					// Away from home, the dirt is applied to entity 10 at half rate instead of to
					// the owner.
					entities[10].stats[5] -= effectTime / 10 * BalanceTables.dirtRates[entities[index].kind - 3] / 2;
					entities[10].stats[5] = Math.max(1, entities[10].stats[5]);
				}
			}
			// skip empty slots
			for (; index < 30 && entities[index + 1] == null; index++) {}
		}
		sortSprites();
		// These sprites loop continuously: when one finishes it restarts at frame 0.
		int[] looping = {67, 65, 68, 76, 77, 62, 75};
		for (int index = 0; index < looping.length; index++) {
			if (animations[looping[index]] != null) {
				animations[looping[index]].advance(elapsed);
				if (animations[looping[index]].isFinished()) {
					animations[looping[index]].setFrame(0);
				}
			}
		}
		// Records whether the timer was still running before this step's decrement, to tell the
		// first crossing of 0 from a timer that had already stopped.
		int wasRunning = roundTime >= 0 ? 1 : 0;
		// The timer stands still on the finale screen and the finale photo view.
		if (state != 32 && state != 25) {
			roundTime -= elapsed;
		}
		// Outside the day screen, the first crossing of 0, or falling another 120000 ms below it,
		// shows message 163 and sets the timer to -1, so the message repeats about every two
		// minutes while no day runs.
		if (roundTime < 0 && wasRunning != 0 || roundTime < -120000 && wasRunning == 0) {
			if (state == 12 && wasRunning != 0) {
				if (!entities[28].active && !entities[29].active && !entities[30].active) {
					if (tutorialStep > -1) {
						if (successCount > 0) {
							setScreen(13);
						} else {
							// In the tutorial, the day is extended until the first sale.
							roundTime = 4500;
						}
					} else {
						if (roundResult[0] > 0 && roundResult[6] == 1) {
							streak++;
						} else if (roundResult[0] != -1) {
							streak = 0;
						}
						roundResult[0] = -1;
						save();
						if (overlayOpen) {
							// An open popup delays the end screen by a second; roundResult[0] is
							// already -1, so the streak is not counted again on the next pass.
							roundTime = 1000;
						} else {
							setScreen(13);
						}
					}
				} else {
					// A day unit is still out, so the timer is set just above 0 and checked again
					// on the next step.
					roundTime = 1;
				}
			} else {
				setMessage(Platform.getText(163));
				roundTime = -1;
			}
		}
		if (state == 12 && cooldown < 1200) {
			// The first of units 28 to 30 in action 8 opens sale screen 14, and one in action 13
			// opens screen 19 and counts in weakAnimalEvents; setting index to 31 ends the loop
			// after the first.
			for (int index = 28; index <= 30; index++) {
				if (entities[index].active && entities[index].action == 8) {
					eventEntity = index;
					setScreen(14);
					index = 31;
				} else if (entities[index].active && entities[index].action == 13) {
					eventEntity = index;
					setScreen(19);
					index = 31;
					weakAnimalEvents++;
				}
			}
		}
		updatePopups(elapsed);
		if (cooldown > 0) {
			cooldown -= elapsed;
		}
	}

	/**
	 * Advances the tutorial script. Each step waits for a time or a game condition, replaces the
	 * wrapped text and may change the world; the stat floors at the end keep unit 17 going except
	 * where a step needs one stat to drop.
	 */
	private void updateTutorial(int elapsed) {
		int stepBefore = tutorialStep;
		tutorialTime += elapsed;
		int textWidth = screenWidth - 4;
		if (tutorialStep < 0) {
			tutorialStep = 0;
			// Step 0 starts at once with text 293; after 8000 ms step 1 shows an era 2 preview for
			// 20000 ms.
			tutorialLines = Dialog.wrap(Platform.getText(293), font, textWidth);
		} else if (tutorialStep == 0 && tutorialTime > 8000) {
			tutorialStep = 1;
			startTutorialEffects();
			tutorialLines = Dialog.wrap(Platform.getText(294), font, textWidth);
		} else if (tutorialStep == 1) {
			// Waypoints are tested from the latest time down, so the camera pans to one point
			// after another; moveCamera gets elapsed / 10 as its time, a tenth of the normal pan
			// speed.
			if (tutorialTime > 20000) {
				endTutorialEffects();
				tutorialStep = 2;
				tutorialLines = Dialog.wrap(Platform.getText(295), font, textWidth);
			} else if (tutorialTime > 15000) {
				moveCamera(50 * (leftBound + rightBound) * scale / 100, 22 * (topBound + bottomBound) * scale / 100, elapsed / 10);
			} else if (tutorialTime > 11000) {
				moveCamera(20 * (leftBound + rightBound) * scale / 100, 33 * (topBound + bottomBound) * scale / 100, elapsed / 10);
			} else if (tutorialTime > 7000) {
				moveCamera(50 * (leftBound + rightBound) * scale / 100, 48 * (topBound + bottomBound) * scale / 100, elapsed / 10);
			} else if (tutorialTime > 3000) {
				moveCamera(70 * (leftBound + rightBound) * scale / 100, 30 * (topBound + bottomBound) * scale / 100, elapsed / 10);
			}
		} else if (tutorialStep == 2 && entities[11].active) {
			tutorialStep = 3;
			tutorialLines = Dialog.wrap(Platform.getText(296), font, textWidth);
		} else if (tutorialStep == 3 && entities[17].active) {
			tutorialStep = 4;
			tutorialLines = new String[]{"   "};
		} else if (tutorialStep == 4) {
			if (state == 8) {
				// While the naming screen 8 is open the timer is held at 0, so step 5 starts 3000
				// ms after naming ends.
				tutorialTime = 0;
			} else if (tutorialTime > 3000) {
				tutorialStep = 5;
				tutorialLines = Dialog.wrap(Platform.getText(297), font, textWidth);
			}
		} else if (tutorialStep == 5 && state == 6) {
			tutorialStep = 6;
			tutorialLines = Dialog.wrap(Platform.getText(298), font, textWidth);
		} else if (tutorialStep == 6 && state == 10) {
			tutorialStep = 7;
			tutorialLines = Dialog.wrap(Platform.getText(299), font, textWidth);
		} else if (tutorialStep == 7 && state == 7) {
			tutorialStep = 8;
			// Emptying unit 17's stats[0] starts this lesson; its floor for stats[0] is lifted
			// during steps 8 and 9 below.
			entities[17].stats[0] = 0;
			tutorialLines = Dialog.wrap(Platform.getText(300), font, textWidth);
		} else if (tutorialStep == 8 && entities[11].stats[0] > 50000) {
			tutorialStep = 9;
			entities[17].updateTask(1, 1);
			tutorialLines = new String[]{"   "};
		} else if (tutorialStep == 9 && entities[17].stats[0] > 95000) {
			// The floors for stats[1] and stats[5] are lifted during steps 10 and 11, so these
			// values can stay low.
			entities[17].stats[1] = 0;
			entities[17].stats[5] = 0;
			entities[17].updateTask(1, 2);
			tutorialStep = 10;
			tutorialLines = Dialog.wrap(Platform.getText(301), font, textWidth);
		} else if (tutorialStep == 10 && entities[17].state != 2 && entities[11].stats[5] < 95000) {
			tutorialStep = 11;
			// isHidden hides action 117 until step 11, so this rebuild is the first to show it,
			// and focusAction 117 puts the cursor on it.
			focusAction = 117;
			buildMenu();
			tutorialLines = Dialog.wrap(Platform.getText(302), font, textWidth);
		} else if (tutorialStep == 11 && entities[11].stats[5] == 100000) {
			tutorialStep = 12;
			focusAction = 119;
			buildMenu();
			tutorialLines = Dialog.wrap(Platform.getText(303), font, textWidth);
		} else if (tutorialStep == 12 && entities[17].floor > 0) {
			tutorialStep = 13;
			tutorialLines = Dialog.wrap(Platform.getText(304), font, textWidth);
		} else if (tutorialStep == 13 && state == 12) {
			tutorialStep = 14;
			tutorialLines = Dialog.wrap(Platform.getText(305), font, textWidth);
		} else if (tutorialStep == 14 && state == 14) {
			tutorialStep = 15;
			tutorialLines = Dialog.wrap(Platform.getText(306), font, textWidth);
		} else if (tutorialStep == 15 && successCount > 0) {
			tutorialStep = 16;
			tutorialLines = Dialog.wrap(Platform.getText(307), font, textWidth);
			// After the first sale the day timer is set to 4000 ms.
			roundTime = 4000;
		} else if (tutorialStep == 16) {
			if (state != 12 && state != 13) {
				tutorialStep = 17;
				tutorialLines = new String[]{"   "};
			}
		} else if (tutorialStep == 17 && tutorialTime > 3000) {
			// Step 17 ends the tutorial on screen 35 after 3000 ms.
			setScreen(35);
			tutorialStep = -1;
		}
		// keep the tutorial character's stats from dropping too low
		entities[17].stats[4] = Math.max(40000, entities[17].stats[4]);
		entities[17].stats[2] = Math.max(55000, entities[17].stats[2]);
		entities[17].stats[3] = Math.max(55000, entities[17].stats[3]);
		if (tutorialStep != 10 && tutorialStep != 11) {
			entities[17].stats[5] = Math.max(55000, entities[17].stats[5]);
			entities[17].stats[1] = Math.max(55000, entities[17].stats[1]);
		}
		if (tutorialStep != 8 && tutorialStep != 9) {
			entities[17].stats[0] = Math.max(55000, entities[17].stats[0]);
		}
		// Outside the day and sale screens the timer is held at -1, so the board's day action is
		// never refused and the idle message never fires.
		if (state != 12 && state != 14) {
			roundTime = -1;
		}
		if (stepBefore != tutorialStep) {
			tutorialTime = 0;
			refreshButtons();
		}
	}

	/**
	 * Builds the preview of tutorial step 1: a shared random decor frame, enclosures 11 to 16
	 * active with upgrades on 11, 12 and 16, and the era 2 map.
	 */
	private void startTutorialEffects() {
		// random(2) is 0 or 1, so the shared frame is 1 or 2.
		int frame = 1 + random(2);
		entities[0].frame = frame;
		entities[2].frame = frame;
		entities[1].frame = frame;
		entities[4].frame = frame;
		entities[6].frame = frame;
		// Entity 5's frames go 0, 3, 6 (see applyChoice), so it takes three times the shared frame.
		entities[5].frame = frame * 3;
		entities[7].frame = frame;
		entities[3].frame = frame;
		for (int index = 11; index <= 16; index++) {
			if (entities[index] != null) {
				entities[index].active = true;
			}
		}
		entities[11].upgradeLevel = 2;
		entities[12].upgradeLevel = 2;
		entities[16].upgradeLevel = 1;
		// cycleEra is stepped until era is 2; endTutorialEffects steps it back to 0.
		while (era != 2) {
			cycleEra();
		}
	}

	/**
	 * Undoes startTutorialEffects, returning decor frames, enclosures, upgrades and era to their
	 * start values.
	 */
	private void endTutorialEffects() {
		entities[0].frame = 0;
		entities[2].frame = 0;
		entities[1].frame = 0;
		entities[4].frame = 0;
		entities[6].frame = 0;
		entities[5].frame = 0;
		entities[7].frame = 0;
		entities[3].frame = 0;
		for (int index = 11; index <= 16; index++) {
			if (entities[index] != null) {
				entities[index].active = false;
			}
		}
		entities[11].upgradeLevel = 0;
		entities[12].upgradeLevel = 0;
		entities[16].upgradeLevel = 0;
		while (era != 0) {
			cycleEra();
		}
	}

    /**
     * Draws the scrolling text box and the step 0 and step 1 fades. Nothing is drawn before
     * 1000 ms unless tutorialStep is 1, or outside screen states 5, 6, 12 and 14.
     */
    private void drawTutorial(Graphics graphics) {
        if (tutorialTime < 1000 && tutorialStep != 1) {
            return;
        }
        if (state != 5 && state != 6 && state != 12 && state != 14) {
            return;
        }
        int top = 0;
        int lineCount = 0;
        // The box position depends on the step: steps 0 and 1 use the top of the screen, steps 14
        // to 16 sit above the banner, and steps that wait on a menu sit below the coin row and a
        // stat panel.
        int lineHeight = font.getHeight() + 1;
        if (tutorialStep == 0 || tutorialStep == 1) {
            top = 0;
            lineCount = 4;
        }
        if (tutorialStep == 1) {
            top = 0;
            lineCount = 2;
            drawActors(graphics);
        }
        if (tutorialStep != 2 && tutorialStep != 3 && tutorialStep != 5 && tutorialStep != 6 && tutorialStep != 7 && tutorialStep != 8
                && (tutorialStep != 10 || entities[11].stats[5] >= 95000) && tutorialStep != 11
                && (tutorialStep != 12 || state == 22) && tutorialStep != 13) {
            if (tutorialStep != 14 && tutorialStep != 15) {
                if (tutorialStep == 16 && state == 12) {
                    lineCount = 3;
                    top = screenHeight - bannerHeight - 3 * lineHeight;
                }
            } else {
                lineCount = 2;
                top = screenHeight - bannerHeight - 2 * lineHeight;
                // For step 15 the text is hidden for the first 3000 ms and for the last third
                // of every 15000 ms cycle.
                if (tutorialStep == 15 && (tutorialTime % 15000 > 10000 || tutorialTime < 3000)) {
                    lineCount = 0;
                }
            }
        } else {
            top = 2 * animations[73].getHeight() + animations[70].getHeight() + animations[72].getHeight();
            lineCount = 2;
        }
        // The box holds at most lineCount lines; with 0 lines, as in step 4 or while step 15 is
        // hidden, only the fades below can show.
        int boxHeight = Math.min(lineCount, tutorialLines.length) * lineHeight;
        graphics.setClip(0, top, screenWidth, boxHeight);
        graphics.setColor(8973824);
        graphics.fillRect(0, top, screenWidth, boxHeight);
        int y = top;
        int overflow = tutorialLines.length * lineHeight - boxHeight;
        // Scrolling starts after 3000 ms and only when the lines do not fit in the box.
        if (tutorialTime > 3000 && overflow > 0) {
            // Scroll the lines upwards, wrapping around after the last one.
            y -= ((tutorialTime - 3000) * lineHeight / 2000) % (tutorialLines.length * lineHeight + lineHeight / 3);
        }
        // Drawing the list twice lets its start follow its end while it scrolls. The extra third
        // of a line after the last line matches the wrap period above: with 3 lines of 10 pixels
        // the period is 30 + 3 = 33.
        for (int i = 0; i < tutorialLines.length * 2; i++) {
            font.drawString(graphics, tutorialLines[i % tutorialLines.length], screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
            y += lineHeight + (i == tutorialLines.length - 1 ? lineHeight / 3 : 0);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (tutorialStep == 0 && tutorialTime >= 6000) {
            graphics.setColor(16777215);
            // A white rectangle grows from the centre over 2000 ms. Example: with screenWidth
            // 176, at 7000 ms halfWidth is 89 * 1000 / 2000 = 44.
            int halfWidth = (1 + screenWidth / 2) * (tutorialTime - 6000) / 2000;
            int halfHeight = (1 + screenHeight / 2) * (tutorialTime - 6000) / 2000;
            graphics.fillRect(screenWidth / 2 - halfWidth, screenHeight / 2 - halfHeight, 2 * halfWidth, 2 * halfHeight);
        }
        if (tutorialStep == 1) {
            // Fills the screen white and shows the world only inside a centre clip that grows over
            // the first 2000 ms, then returns early so nothing else is drawn over it.
            if (tutorialTime <= 2000) {
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                int halfWidth = (1 + screenWidth / 2) * tutorialTime / 2000;
                int halfHeight = (1 + screenHeight / 2) * tutorialTime / 2000;
                graphics.setClip(screenWidth / 2 - halfWidth, screenHeight / 2 - halfHeight, 2 * halfWidth, 2 * halfHeight);
                drawWorld(graphics);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                return;
            }
            // From 18000 ms a black rectangle grows from the centre in the same way.
            if (tutorialTime >= 18000) {
                graphics.setColor(0);
                int halfWidth = (1 + screenWidth / 2) * (tutorialTime - 18000) / 2000;
                int halfHeight = (1 + screenHeight / 2) * (tutorialTime - 18000) / 2000;
                graphics.fillRect(screenWidth / 2 - halfWidth, screenHeight / 2 - halfHeight, 2 * halfWidth, 2 * halfHeight);
            }
        }
    }

    // Moves each actor from one grid cell to another over time, then plays its idle frames.
    private void drawActors(Graphics graphics) {
        if (animations[28] != null) {
            int from = 1;
            int to = 4 * gridColumns + 1;
            // A cell index maps to world coordinates as gridOriginX + column * cellStepX[0] +
            // row * cellStepX[1], and likewise for y. Example: with 7 columns, cell 29 is column 1,
            // row 4.
            int fromX = gridOriginX + from % gridColumns * cellStepX[0] + from / gridColumns * cellStepX[1];
            int toX = gridOriginX + to % gridColumns * cellStepX[0] + to / gridColumns * cellStepX[1];
            int fromY = gridOriginY + from % gridColumns * cellStepY[0] + from / gridColumns * cellStepY[1];
            int toY = gridOriginY + to % gridColumns * cellStepY[0] + to / gridColumns * cellStepY[1];
            // Moves linearly from the start cell to the end cell over 14000 ms, then stays on
            // the end cell.
            int x = tutorialTime < 14000 ? fromX + (toX - fromX) * tutorialTime / 14000 : toX;
            int y = tutorialTime < 14000 ? fromY + (toY - fromY) * tutorialTime / 14000 : toY;
            // Walking uses frames 4 to 7, one per frameTimes[0] ms, and after arrival frames 21
            // and 22 alternate. Example: frameTimes[0] 250 at 600 ms gives 4 + 600 % 1000 / 250 =
            // 6.
            int frame = tutorialTime < 14000 ? 4 + tutorialTime % (4 * BalanceTables.frameTimes[0]) / BalanceTables.frameTimes[0]
                    : 21 + tutorialTime % (2 * BalanceTables.frameTimes[0]) / BalanceTables.frameTimes[0];
            animations[28].setFrame(frame);
            animations[28].paint(graphics, x / scale - viewLeft, y / scale - viewTop);
        }
        if (animations[31] != null) {
            // With 6 rows and 7 columns this is cell 44, column 2 of row 6, one row below the last
            // grid row, so this actor walks in from outside the grid.
            int from = gridRows * gridColumns + 2;
            int to = 3 * gridColumns + 2;
            int fromX = gridOriginX + from % gridColumns * cellStepX[0] + from / gridColumns * cellStepX[1];
            int toX = gridOriginX + to % gridColumns * cellStepX[0] + to / gridColumns * cellStepX[1];
            int fromY = gridOriginY + from % gridColumns * cellStepY[0] + from / gridColumns * cellStepY[1];
            int toY = gridOriginY + to % gridColumns * cellStepY[0] + to / gridColumns * cellStepY[1];
            int x = tutorialTime < 12000 ? fromX + (toX - fromX) * tutorialTime / 12000 : toX;
            int y = tutorialTime < 12000 ? fromY + (toY - fromY) * tutorialTime / 12000 : toY;
            int frame = tutorialTime < 12000 ? 12 + tutorialTime % (4 * BalanceTables.frameTimes[1]) / BalanceTables.frameTimes[1]
                    : 21 + tutorialTime % (2 * BalanceTables.frameTimes[1]) / BalanceTables.frameTimes[1];
            animations[31].setFrame(frame);
            animations[31].paint(graphics, x / scale - viewLeft, y / scale - viewTop);
        }
        if (animations[38] != null) {
            int from = (gridRows - 1) * gridColumns + 2;
            int to = (gridRows - 1) * gridColumns + 5;
            int fromX = gridOriginX + from % gridColumns * cellStepX[0] + from / gridColumns * cellStepX[1];
            int toX = gridOriginX + to % gridColumns * cellStepX[0] + to / gridColumns * cellStepX[1];
            int fromY = gridOriginY + from % gridColumns * cellStepY[0] + from / gridColumns * cellStepY[1];
            int toY = gridOriginY + to % gridColumns * cellStepY[0] + to / gridColumns * cellStepY[1];
            int x = tutorialTime < 20000 ? fromX + (toX - fromX) * tutorialTime / 20000 : toX;
            int y = tutorialTime < 20000 ? fromY + (toY - fromY) * tutorialTime / 20000 : toY;
            int frame = tutorialTime < 20000 ? 0 + tutorialTime % (4 * BalanceTables.frameTimes[4]) / BalanceTables.frameTimes[4]
                    : 21 + tutorialTime % (2 * BalanceTables.frameTimes[4]) / BalanceTables.frameTimes[4];
            animations[38].setFrame(frame);
            animations[38].paint(graphics, x / scale - viewLeft, y / scale - viewTop);
        }
        if (animations[37] != null) {
            int from = 1 * gridColumns + 4;
            // Start and end cells are the same, so for non-negative time this actor stays on one
            // cell and plays only the idle frames.
            int to = from;
            int fromX = gridOriginX + from % gridColumns * cellStepX[0] + from / gridColumns * cellStepX[1];
            int toX = gridOriginX + to % gridColumns * cellStepX[0] + to / gridColumns * cellStepX[1];
            int fromY = gridOriginY + from % gridColumns * cellStepY[0] + from / gridColumns * cellStepY[1];
            int toY = gridOriginY + to % gridColumns * cellStepY[0] + to / gridColumns * cellStepY[1];
            int x = tutorialTime < 0 ? fromX + (toX - fromX) * tutorialTime / 0 : toX;
            int y = tutorialTime < 0 ? fromY + (toY - fromY) * tutorialTime / 0 : toY;
            int frame = tutorialTime < 0 ? 12 + tutorialTime % (4 * BalanceTables.frameTimes[2]) / BalanceTables.frameTimes[2]
                    : 21 + tutorialTime % (2 * BalanceTables.frameTimes[2]) / BalanceTables.frameTimes[2];
            animations[37].setFrame(frame);
            animations[37].paint(graphics, x / scale - viewLeft, y / scale - viewTop);
        }
        if (animations[34] != null) {
            int from = 3 * gridColumns + 3;
            int to = from;
            int fromX = gridOriginX + from % gridColumns * cellStepX[0] + from / gridColumns * cellStepX[1];
            int toX = gridOriginX + to % gridColumns * cellStepX[0] + to / gridColumns * cellStepX[1];
            int fromY = gridOriginY + from % gridColumns * cellStepY[0] + from / gridColumns * cellStepY[1];
            int toY = gridOriginY + to % gridColumns * cellStepY[0] + to / gridColumns * cellStepY[1];
            int x = tutorialTime < 0 ? fromX + (toX - fromX) * tutorialTime / 0 : toX;
            int y = tutorialTime < 0 ? fromY + (toY - fromY) * tutorialTime / 0 : toY;
            int frame = tutorialTime < 0 ? 12 + tutorialTime % (4 * BalanceTables.frameTimes[5]) / BalanceTables.frameTimes[5]
                    : 21 + tutorialTime % (2 * BalanceTables.frameTimes[5]) / BalanceTables.frameTimes[5];
            animations[34].setFrame(frame);
            animations[34].paint(graphics, x / scale - viewLeft, y / scale - viewTop);
        }
        if (animations[36] != null) {
            // With the default grid this is cell 48, column 6 of row 6, below the grid; the actor
            // walks up to column 6 of row 0.
            int from = gridRows * gridColumns + gridColumns - 1;
            int to = 0 * gridColumns + gridColumns - 1;
            int fromX = gridOriginX + from % gridColumns * cellStepX[0] + from / gridColumns * cellStepX[1];
            int toX = gridOriginX + to % gridColumns * cellStepX[0] + to / gridColumns * cellStepX[1];
            int fromY = gridOriginY + from % gridColumns * cellStepY[0] + from / gridColumns * cellStepY[1];
            int toY = gridOriginY + to % gridColumns * cellStepY[0] + to / gridColumns * cellStepY[1];
            int x = tutorialTime < 15000 ? fromX + (toX - fromX) * tutorialTime / 15000 : toX;
            int y = tutorialTime < 15000 ? fromY + (toY - fromY) * tutorialTime / 15000 : toY;
            int frame = tutorialTime < 15000 ? 12 + tutorialTime % (4 * BalanceTables.frameTimes[3]) / BalanceTables.frameTimes[3]
                    : 21 + tutorialTime % (2 * BalanceTables.frameTimes[3]) / BalanceTables.frameTimes[3];
            animations[36].setFrame(frame);
            animations[36].paint(graphics, x / scale - viewLeft, y / scale - viewTop);
        }
    }

    /**
     * Switches to another screen: records previousState, clears the banner, builds the dialog or
     * menu the new screen needs and refreshes the soft keys. Some branches also start the screen's
     * work, such as nextStage for 17 and maxAllUnits for 32.
     */
    private void setScreen(int screen) {
        if (this.messagingEnabled) {
            // With messaging on, held directions are released so the free camera does not keep
            // moving on the next screen.
            this.keyUp = false;
            this.keyDown = false;
            this.keyLeft = false;
            this.keyRight = false;
        }
        // The previous state has to be saved before state is overwritten, because the check
        // below looks at both.
        this.previousState = this.state;
        this.state = screen;
        this.bannerTimer = 0;
        if (this.state == 7 || this.previousState == 7) {
            // Entering or leaving the mini game makes the next update return request code 4.
            this.hostRefreshRequested = true;
        }
        if (this.state == 0) {
            this.dialog = new Dialog();
            this.dialog.setGrid(0, 4, 3);
            this.dialog.setTitle(Platform.getText(84), (Sprite) null, 1);
            // Item 0, which quotes the name, is only added when a name has been entered.
            if (this.enteredName.length() > 0) {
                this.dialog.addItem(0, 0, Platform.format(Platform.getText(85), new String[]{this.enteredName}), (Sprite) null, 0);
            }
            this.dialog.addItem(1, 0, Platform.getText(86), (Sprite) null, 0);
            this.dialog.addItem(2, 0, Platform.getText(87), (Sprite) null, 0);
            this.dialog.addItem(3, 0, Platform.getText(88), (Sprite) null, 0);
            this.dialog.setMode(3);
            this.dialog.setSize(screenWidth, screenHeight);
            this.dialog.setSelection(this.dialog.findItem(-1));
            this.dialog.setLayer(1);
        } else if (this.state == 34) {
            showDialog(null, 90, null, null, -1, null, null, screenWidth, screenHeight, 3);
        } else if (this.state == 35) {
            showDialog(null, 308, null, null, -1, null, null, screenWidth, screenHeight, 3);
        } else if (this.state == 2) {
            showDialog(null, 89, new String[]{this.enteredName}, null, -1, null, null, screenWidth, screenHeight, 3);
        } else if (this.state == 3) {
            this.dialog = new Dialog();
            this.dialog.setGrid(0, 2, 2);
            String text = Platform.getText(93);
            // The field allows at least 14 characters, or the length of text 93 if that is longer.
            int max = Math.max(14, text.length());
            this.dialog.addInput(0, 1, text, Platform.getText(92), (Sprite) null, max, 0);
            this.dialog.addItem(1, 0, Platform.getText(91), (Sprite) null, 36);
            this.dialog.addButton(0, 0);
            this.dialog.addButton(5, 1);
            this.dialog.setMode(3);
            this.dialog.setSize(screenWidth, screenHeight);
            this.dialog.setLayer(1);
        } else if (this.state == 8) {
            this.dialog = new Dialog();
            this.dialog.setGrid(0, 2, 2);
            // The limit is at least 7 characters, or the length of the unit's default name if
            // that is longer.
            int max2 = Math.max(7, this.entities[this.selected].defaultName.length());
            this.dialog.addInput(0, 1, this.entities[this.selected].defaultName, Platform.getText(156), (Sprite) null, max2, 0);
            this.dialog.addItem(1, 0, Platform.getText(91), (Sprite) null, 36);
            this.dialog.addButton(0, 0);
            // The button with code 5 is left out in tutorial step 3, so the only way on is to
            // confirm a name.
            if (this.tutorialStep != 3) {
                this.dialog.addButton(5, 1);
            }
            this.dialog.setMode(4);
            this.dialog.setSize((5 * screenWidth) / 6, (2 * screenHeight) / 3);
            this.dialog.setLayer(1);
        } else if (this.messagingEnabled && this.state == 27) {
            this.dialog = new Dialog();
            this.dialog.setGrid(0, 2, 2);
            this.dialog.setTitle(null, this.photo, 1);
            // The limit leaves room for the space and the texts 169 and 170 that sendPhoto puts
            // after this field's text.
            int stringWidth = 160 - (Platform.getText(170).length() + Platform.getText(169).length() + 1);
            this.dialog.addInput(0, 1, Platform.getText(167), Platform.getText(166), (Sprite) null, stringWidth, 0);
            this.dialog.addItem(1, 0, Platform.getText(165), (Sprite) null, 28);
            this.dialog.addButton(21, 0);
            this.dialog.addButton(5, 1);
            this.dialog.setMode(2);
            this.dialog.setSize(screenWidth, screenHeight);
            this.dialog.setLayer(1);
        } else if (this.messagingEnabled && this.state == 30) {
            showDialog(null, 171, null, null, -1, null, null, (4 * screenWidth) / 5, (4 * screenHeight) / 5, 4);
        } else if (this.messagingEnabled && (this.state == 29 || this.state == 28)) {
            this.hostRefreshRequested = true;
        } else if (this.state == 11) {
            showDialog(null, 157, null, null, -1, null, null, (4 * screenWidth) / 5, (4 * screenHeight) / 5, 4);
        } else if (this.state == 14) {
            // The target unit's name fills the first placeholder of the message.
            String str = this.entities[this.entities[this.eventEntity].target].name;
            // A positive payment selects text 159 with the payment value; otherwise text 161 is
            // used.
            if (this.entities[this.eventEntity].payment > 0) {
                showDialog(null, 159, new String[]{str, new StringBuffer().append(this.entities[this.eventEntity].payment).append("").toString()}, null, -1, null, this.animations[63], (4 * screenWidth) / 5, (2 * screenHeight) / 3, 4);
            } else {
                showDialog(null, 161, new String[]{str}, this.animations[80], -1, null, this.animations[63], (4 * screenWidth) / 5, (2 * screenHeight) / 3, 4);
            }
        } else if (this.state == 19) {
            String str2 = this.entities[this.entities[this.eventEntity].target].name;
            // The payment is shown negated.
            showDialog(null, 160, new String[]{str2, new StringBuffer().append(-1 * this.entities[this.eventEntity].payment).append("").toString(), str2}, this.animations[80], -1, null, null, (4 * screenWidth) / 5, (2 * screenHeight) / 3, 4);
        } else if (this.state == 13) {
            showDialog(null, 158, new String[]{"35"}, null, -1, null, null, screenWidth, screenHeight, 3);
        } else if (this.state == 33) {
            showDialog(null, 172, null, null, -1, null, null, screenWidth, screenHeight, 3);
        } else if (this.state == 17) {
            nextStage();
        } else if (this.state == 36 || this.state == 37 || this.state == 38) {
            // Loading restarts at step 0; update then decides whether sprites must be loaded or
            // are already there.
            this.loadStep = 0;
            this.hostRefreshRequested = true;
        } else if (this.state == 5 || this.state == 6 || this.state == 20 || this.state == 21 || this.state == 4) {
            this.menuCursor = 0;
            buildMenu();
        } else if (this.messagingEnabled && this.state == 26) {
            this.photoDelay = this.blinkDelay;
        } else if (this.state == 15) {
            showDialog(this.enteredName, 66, new String[]{new StringBuffer().append(this.round).append("").toString()}, this.animations[79], 67, new String[]{new StringBuffer().append(this.successCount).append("").toString(), new StringBuffer().append(this.achievementsEarned).append("").toString(), new StringBuffer().append(this.achievementTotal).append("").toString()}, this.animations[78], (5 * screenWidth) / 6, (5 * screenHeight) / 6, 4);
        } else if (this.state == 32) {
            // The finale raises every eligible animal to full stats before it is shown.
            maxAllUnits();
            this.hostRefreshRequested = true;
        }
        refreshButtons();
    }

    public final void setMessage(String str) {
        // Wraps the text to the screen width less 2 pixels. drawTutorial uses bannerHeight to place
        // its text box above the banner.
        this.bannerLines = Dialog.wrap(str, this.font, screenWidth - 2);
        this.bannerTimer = 3000;
        this.bannerHeight = (this.bannerLines.length * (this.font.getHeight() + 1)) + Platform.getMenuHeight();
    }

    /**
     * Moves the camera toward (destX, destY), limited per call to time * worldWidth / 1200
     * horizontally and time * worldHeight / 1200 vertically. Example: time = 100 and
     * worldWidth = 2400 allow a step of 200.
     */
    private void moveCamera(int destX, int destY, int time) {
        int newX = destX;
        int newY = destY;
        if (newX < this.cameraX) {
            newX = Math.max(newX, this.cameraX - ((time * this.worldWidth) / 1200));
        }
        if (newX > this.cameraX) {
            newX = Math.min(newX, this.cameraX + ((time * this.worldWidth) / 1200));
        }
        if (newY < this.cameraY) {
            newY = Math.max(newY, this.cameraY - ((time * this.worldHeight) / 1200));
        }
        if (newY > this.cameraY) {
            newY = Math.min(newY, this.cameraY + ((time * this.worldHeight) / 1200));
        }
        // Screen 23 allows the whole map, plus a quarter of a screen above the top bound.
        if (this.messagingEnabled && this.state == 23) {
            this.cameraX = Math.min(this.rightBound * this.scale, Math.max(this.leftBound * this.scale, newX));
            this.cameraY = Math.min(this.bottomBound * this.scale, Math.max((this.topBound - (screenHeight / 4)) * this.scale, newY));
        } else {
            // Elsewhere the centre stays a third of a screen inside the left, right and bottom
            // bounds. Example: leftBound 0 and a 180 pixel wide screen keep cameraX at or above 60
            // * scale.
            this.cameraX = Math.min((this.rightBound - (screenWidth / 3)) * this.scale, Math.max((this.leftBound + (screenWidth / 3)) * this.scale, newX));
            this.cameraY = Math.min((this.bottomBound - (screenHeight / 3)) * this.scale, Math.max(this.topBound * this.scale, newY));
        }
        // viewLeft and viewTop are the pixel offsets that put the camera position at the centre of
        // the screen.
        this.viewLeft = (this.cameraX / this.scale) - (screenWidth / 2);
        this.viewTop = (this.cameraY / this.scale) - (screenHeight / 2);
    }

    public final void enqueue(int keyCode, int eventType) {
        // Input is dropped while no screen is set, in states 36 to 38, and while eventPending is
        // set.
        if (this.state == -1 || this.state == 36 || eventPending || this.state == 37 || this.state == 38) {
            return;
        }
        // The search stops at slot 4 at the latest, so once the first four slots are full each new
        // event replaces the one in slot 4.
        int slot = 0;
        while (slot < 4 && this.queuedEventTypes[slot] != -678912) {
            slot++;
        }
        this.queuedKeyCodes[slot] = keyCode;
        this.queuedEventTypes[slot] = eventType;
    }

    private void processQueue() {
        if (this.queuedEventTypes == null) {
            this.queuedEventTypes = new int[5];
            this.queuedKeyCodes = new int[5];
            for (int i = 0; i < 5; i++) {
                this.queuedEventTypes[i] = -678912;
                this.queuedKeyCodes[i] = -678912;
            }
        }
        // Handles events in arrival order: slot 0 is taken, the rest shift down one, and the last
        // slot becomes empty.
        while (this.queuedEventTypes[0] != -678912) {
            handleKey(this.queuedKeyCodes[0], this.queuedEventTypes[0]);
            for (int i2 = 0; i2 < 4; i2++) {
                this.queuedEventTypes[i2] = this.queuedEventTypes[i2 + 1];
                this.queuedKeyCodes[i2] = this.queuedKeyCodes[i2 + 1];
            }
            this.queuedEventTypes[4] = -678912;
            this.queuedKeyCodes[4] = -678912;
        }
    }

    /**
     * Handles a key or command event on the current screen.
     */
    private void handleKey(int keyCode, int eventType) {
        // Type 0 events set and type 1 events clear the held-direction flags, so they act as press
        // and release read through the mapped action; type 3 events are commands identified by
        // keyCode.
        int action = Platform.getKeyAction(keyCode);
        // This is checked before the overlayOpen test, so command 9 raises exitRequested on every
        // screen, even while an overlay is open.
        if (eventType == 3 && keyCode == 9) {
            exitRequested = true;
        }
        // While overlayOpen is set, the overlay takes every event and no screen-specific handling
        // runs.
        if (overlayOpen) {
            if ((eventType == 0 && action == 53) || (eventType == 3 && keyCode == 1)) {
                overlayOpen = false;

                // overlayKind decides what dismissing the overlay does. With 2 the pending action
                // completes, and with 8 or 1 detailTime restarts. Either way this runs
                // before closeOverlay and refreshButtons.
                if (overlayKind == 2) {
                    finishPendingAction();
                } else if (overlayKind == 8 || overlayKind == 1) {
                    detailTime = 0;
                }

                closeOverlay();
                refreshButtons();
            } else {
                dialog.keyEvent(keyCode, eventType);
            }

            // The four held-direction flags are cleared after any event while overlayOpen,
            // including keys passed to dialog. This keeps a direction from staying latched once the
            // overlay closes.
            keyUp = false;
            keyDown = false;
            keyLeft = false;
            keyRight = false;
            return;
        }

        if (state == 7) {
            // State 99 is a dialog shown over the mini game. Confirming it restores
            // minigame.savedState instead of passing the key on.
            if (minigame.state == 99) {
                if ((eventType == 0 && action == 53) || (eventType == 3 && keyCode == 1)) {
                    minigame.state = minigame.savedState;
                    refreshButtons();
                } else {
                    dialog.keyEvent(keyCode, eventType);
                }
            } else {
                minigame.handleKey(keyCode, eventType);
            }
        } else if (state == 10 || state == 24) {
            // Browsing is locked until the hint flags allow it
            boolean ok = true;
            // While hintsShown[6] is 0, screens 10 and 24 ignore every event, including back
            // (keyCode 5).
            if (hintsShown[6] == 0) {
                ok = false;
            }
            if (messagingEnabled && hintsShown[13] == 0) {
                // This indexes without a null check, so animalList must be set and animalListIndex
                // in range whenever messagingEnabled is true and hintsShown[13] is 0.
                if (entities[animalList[animalListIndex]].floor > 0) {
                    ok = false;
                }
            }
            if (!ok) {
                return;
            }

            if (eventType == 0 && action == 54) {
                // The index wraps both ways. With 3 items, 2 goes forward to 0, and 0 goes back
                // to 2.
                animalListIndex++;
                if (animalList.length == animalListIndex) {
                    animalListIndex = 0;
                }
            } else if (eventType == 0 && action == 52) {
                animalListIndex--;
                if (animalListIndex < 0) {
                    animalListIndex = animalList.length - 1;
                }
            } else {
                if (eventType == 3 && keyCode == 5) {
                    // Back hands the selection to the caller. Screen 6 receives the unit's owner
                    // in selectedEnclosure, and screen 21 receives the animal in selected.
                    if (previousState == 6) {
                        if (animalList != null) {
                            selectedEnclosure = entities[animalList[animalListIndex]].ownerIndex;
                        }
                    } else if (previousState == 21) {
                        selected = animalList[animalListIndex];
                    }
                    if (tutorialStep < 0) {
                        focusAction = 121;
                    }
                    setScreen(previousState);
                    return;
                }
                if (messagingEnabled && hintsShown[13] != 0) {
                    if ((eventType == 3 && keyCode == 6785) || (state == 10 && eventType == 0 && action == 53)) {
                        // previousState is put back after setScreen(24), so back from 24 returns to
                        // the screen that opened the browser rather than to 10.
                        int preview = previousState;
                        setScreen(24);
                        previousState = preview;
                        return;
                    }
                }
                if (messagingEnabled) {
                    if ((eventType == 3 && keyCode == 6787) || (state == 24 && eventType == 0 && action == 53)) {
                        takePhoto(false);
                    }
                }
            }
        } else if (state == 15) {
            if (eventType == 3 && keyCode == 5) {
                setScreen(4);
            } else {
                dialog.keyEvent(keyCode, eventType);
            }
        } else if (state == 31) {
            // Screen 31 browses the achievements: left and right move through enabled entries with
            // cycleCursor(-1, ...), and back returns to screen 4.
            if (eventType == 3 && keyCode == 5) {
                setScreen(4);
                return;
            }
            if (eventType == 0 && action == 54) {
                cycleCursor(-1, true);
                return;
            }
            if (eventType == 0 && action == 52) {
                cycleCursor(-1, false);
                return;
            }

            dialog.keyEvent(keyCode, eventType);
        } else if (messagingEnabled && state == 29) {
            MessageSender.keyEvent(keyCode, eventType);
        } else if (state == 0) {
            if (eventType == 3 && keyCode == 5) {
                restartRequested = true;
            } else {
                if ((eventType == 0 && action == 53) || (eventType == 3 && keyCode == 0)) {
                    // dialog.selected is kept in startMode. Choices 0 and 3 lead to screen 36. Any
                    // other choice goes to 2 when a name has been entered and to 3 when not.
                    startMode = dialog.selected;
                    if (startMode == 0) {
                        setScreen(36);
                    } else if (startMode == 3) {
                        setScreen(36);
                    } else {
                        if (enteredName.length() > 0) {
                            setScreen(2);
                        } else {
                            setScreen(3);
                        }
                    }
                } else {
                    dialog.keyEvent(keyCode, eventType);
                    needsRefresh = true;
                }
            }
        } else if (state == 34) {
            if ((eventType == 3 && keyCode == 1) || (eventType == 0 && action == 53)) {
                // Confirming here has the same effect as picking choice 3 on screen 0, with the
                // entered name dropped as well.
                startMode = 3;
                enteredName = "";
                setScreen(36);
            } else {
                dialog.keyEvent(keyCode, eventType);
            }
        } else if (state == 2) {
            // Screen 2: confirming goes to name entry screen 3, and key 7 goes back to screen 0.
            if ((eventType == 3 && keyCode == 2) || (eventType == 0 && action == 53)) {
                setScreen(3);
            } else if (eventType == 3 && keyCode == 7) {
                setScreen(0);
            } else {
                dialog.keyEvent(keyCode, eventType);
            }
        } else if (messagingEnabled && state == 30) {
            // Screen 30 offers the finale photo: confirming opens the photo view 25, and key 7
            // returns to the finale screen 32.
            if ((eventType == 3 && keyCode == 2) || (eventType == 0 && action == 53)) {
                setScreen(25);
            } else if (eventType == 3 && keyCode == 7) {
                setScreen(32);
            } else {
                dialog.keyEvent(keyCode, eventType);
            }
        } else if (messagingEnabled && state == 27) {
            dialog.keyEvent(keyCode, eventType);
        } else if (state == 14) {
            if ((eventType == 3 && keyCode == 2) || (eventType == 0 && action == 53)) {
                setScreen(12);

                // Once the action starts, the target is reset after the payment is recorded.
                entities[eventEntity].startAction(10, true);
                playSound(131074);
                addPopups(
                        entities[eventEntity].getPixelX(scale),
                        entities[eventEntity].getPixelY(scale) - viewTop - animations[50].getHeight() - animations[56].getHeight(),
                        entities[eventEntity].reward);

                this.addCoins(entities[eventEntity].payment);
                entities[entities[eventEntity].target].reset();

                // A payment of 0 or less counts as a free sale. Otherwise wantedKind - 3 indexes
                // roundResult, and that index must stay in 0..5 because slot 6 counts distinct
                // kinds. For example, wantedKinds 4, 4, 5 give roundResult[1]=2, roundResult[2]=1
                // and roundResult[6]=2. wantedKind 3 also counts in firstKindSales.
                if (entities[eventEntity].payment <= 0) {
                    this.freeSales++;
                } else {
                    this.successCount++;

                    int x;
                    if ((x = entities[eventEntity].wantedKind - 3) == 0) {
                        this.firstKindSales++;
                    }
                    this.roundResult[x]++;
                    if (this.roundResult[x] == 1) {
                        this.roundResult[6]++;
                    }
                }
            } else if (eventType == 3 && keyCode == 7) {
                setScreen(12);
                entities[eventEntity].startAction(7, true);
            } else {
                dialog.keyEvent(keyCode, eventType);
            }
        } else if (state == 19) {
            if ((eventType == 3 && keyCode == 2) || (eventType == 0 && action == 53)) {
                // The payment is passed negated. If reserveCoins refuses, message 149 is shown and
                // screen 19 stays open.
                if (reserveCoins(-entities[eventEntity].payment)) {
                    setScreen(12);
                    entities[eventEntity].startAction(7, true);
                    entities[entities[eventEntity].target].initStats();
                } else {
                    setMessage(Platform.getText(149));
                }
            } else if (eventType == 3 && keyCode == 7) {
                setScreen(12);
                entities[eventEntity].startAction(15, true);
                entities[entities[eventEntity].target].reset();
            } else {
                dialog.keyEvent(keyCode, eventType);
            }
        } else if (state == 11) {
            // Confirming screen 11 plays a sound, opens the day screen 12 and starts the day with
            // startDay.
            if ((eventType == 3 && keyCode == 2) || (eventType == 0 && action == 53)) {
                playSound(131072);
                setScreen(12);
                startDay();
            } else if (eventType == 3 && keyCode == 7) {
                focusAction = 8;
                setScreen(5);
                // roundTime is set after setScreen(5), so this value holds whatever setScreen does
                // to it.
                roundTime = -1;
            } else {
                dialog.keyEvent(keyCode, eventType);
            }
        } else if (state == 33) {
            if ((eventType == 3 && keyCode == 1) || (eventType == 0 && action == 53)) {
                bonusGame = true;
                setScreen(7);
                // random(3) sets selected to 17, 18 or 19; the bonus branch in update pays coins
                // and does not change that animal's stats.
                selected = 17 + random(3);

                minigame.setup(0);
            }
        } else if (state == 13) {
            if ((eventType == 3 && keyCode == 1) || (eventType == 0 && action == 53)) {
                endDay();
                // endDay may open an overlay. In that case the screen changes only when overlayKind
                // is 7, and otherwise the overlay handles the next keys.
                if (!overlayOpen) {
                    // Low funds lead to the bonus game screen 33: under 100 coins while any animal
                    // is built, or under 500 with none.
                    if (this.coins < 100 && countBuilt(999) > 0 || coins < 500 && countBuilt(999) == 0) {
                        setScreen(33);
                    } else {
                        setScreen(5);
                    }
                } else if (overlayKind == 7) {
                    setScreen(5);
                }
                return;
            }

            dialog.keyEvent(keyCode, eventType);
        } else if (state == 35) {
            if ((eventType == 3 && keyCode == 1) || (eventType == 0 && action == 53)) {
                // hintsShown[15] is set before saving so the saved game includes it.
                hintsShown[15] = 1;
                tutorialFinished = true;
                save(false);

                setScreen(0);
                return;
            }
            dialog.keyEvent(keyCode, eventType);
        } else if (state == 17) {
            if ((eventType == 3 && keyCode == 1) || (eventType == 0 && action == 53)) {
                handleStage();
            } else {
                dialog.keyEvent(keyCode, eventType);
            }
        } else if (state == 18) {
            if ((eventType == 3 && keyCode == 0) || (eventType == 0 && action == 53)) {
                applyChoice(true);
            } else if (eventType == 0 && action == 52) {
                // Adding the length keeps the remainder non-negative, so with 4 codes, 0 steps
                // back to 3. An empty choiceIds throws ArithmeticException.
                choiceIndex = (choiceIndex - 1 + choiceIds.length) % choiceIds.length;
                // Moving the cursor applies the choice as a preview with false, and only
                // confirming passes true.
                applyChoice(false);
            } else if (eventType == 0 && action == 54) {
                choiceIndex = (choiceIndex + 1) % choiceIds.length;
                applyChoice(false);
            }
        } else if (state == 22) {
            // Key 6788 leaves the item choice without buying.
            if (eventType == 3 && keyCode == 6788) {
                setScreen(previousState);
            } else if ((eventType == 3 && keyCode == 6789) || (eventType == 0 && action == 53)) {
                if (previousState == 21) {
                    buyItem(selected, choiceIds[choiceIndex]);
                } else if (previousState == 6) {
                    selectEnclosureAnimal();
                    // An enclosure with exactly one built unit gets the item directly. Otherwise
                    // the player picks on screen 9.
                    if (countBuilt(selectedEnclosure) == 1) {
                        buyItem(selected, choiceIds[choiceIndex]);
                    } else {
                        setScreen(9);
                    }
                }
            } else if (eventType == 0 && action == 52) {
                choiceIndex = (choiceIndex - 1 + choiceIds.length) % choiceIds.length;
            } else if (eventType == 0 && action == 54) {
                choiceIndex = (choiceIndex + 1) % choiceIds.length;
            }
        } else if (state == 3) {
            dialog.keyEvent(keyCode, eventType);
        } else if (state == 8) {
            dialog.keyEvent(keyCode, eventType);
        } else if (state == 9) {
            if (eventType == 0 && action == 54) {
                // The static panelCursor serves as the list cursor on screen 9 and wraps over the
                // built count of selectedEnclosure.
                panelCursor = nextIndex(panelCursor, countBuilt(selectedEnclosure));
            } else if (eventType == 0 && action == 52) {
                panelCursor = prevIndex(panelCursor, countBuilt(selectedEnclosure));
            }

            selectEnclosureAnimal();
            if ((eventType == 3 && keyCode == 0) || (eventType == 0 && action == 53)) {
                if (previousState == 6) {
                    // Opened from the enclosure menu, confirming trains the marked animal; opened
                    // from the item screen, it buys the chosen item for it.
                    tryTrainUnit();
                } else if (previousState == 22) {
                    buyItem(selected, choiceIds[choiceIndex]);
                }
            } else if (eventType == 3 && keyCode == 5) {
                setScreen(6);
            }
        } else if (state == 32) {
            // Screen 32 ignores all input until finaleTime reaches 10000.
            if (finaleTime >= 10000) {
                if ((eventType == 3 && keyCode == 1) || (eventType == 0 && action == 53)) {
                    setScreen(5);
                    hostRefreshRequested = true;
                    clearState();

                    // The dialog is shown only once, because hintsShown[14] is set right after it.
                    // Its size is 4/5 of the viewport, so 240x320 gives 192x256. Setting
                    // overlayOpen sends the next keys to the overlay.
                    if (hintsShown[14] == 0) {
                        showDialog(
                                null,
                                323,
                                null,
                                null,
                                -1,
                                null,
                                null,
                                4 * screenWidth / 5,
                                4 * screenHeight / 5,
                                4);
                        overlayOpen = true;
                        hintsShown[14] = 1;
                        overlayKind = 10;
                        refreshButtons();
                    }
                    return;
                }
            } else {
                if (finaleTime < 10000) {
                    return;
                }
            }
            if (eventType == 1) {
                if (action == 52) {
                    keyLeft = false;
                }
                if (action == 54) {
                    keyRight = false;
                }
                if (action == 50) {
                    keyUp = false;
                }
                if (action == 56) {
                    keyDown = false;
                    return;
                }
            } else if (eventType == 0) {
                if (action == 52) {
                    keyLeft = true;
                    keyRight = false;
                } else if (action == 54) {
                    keyRight = true;
                    keyLeft = false;
                }
                if (action == 50) {
                    keyUp = true;
                    keyDown = false;
                    return;
                }
                if (action == 56) {
                    keyUp = false;
                    keyDown = true;
                    return;
                }
            }
        } else if (messagingEnabled && (state == 23
                || state == 25)) {
            if (eventType == 0) {
                if (action == 52) {
                    keyLeft = true;
                    keyRight = false;
                } else if (action == 54) {
                    keyRight = true;
                    keyLeft = false;
                }
                if (action == 50) {
                    keyUp = true;
                    keyDown = false;
                } else if (action == 56) {
                    keyUp = false;
                    keyDown = true;
                }

                if (action == 53) {
                    takePhoto(true);
                    return;
                }
            } else if (eventType == 1) {
                if (action == 52) {
                    keyLeft = false;
                }
                if (action == 54) {
                    keyRight = false;
                }
                if (action == 50) {
                    keyUp = false;
                }
                if (action == 56) {
                    keyDown = false;
                    return;
                }
            } else if (eventType == 3) {
                if (keyCode == 5) {
                    // The photo is dropped before leaving either screen.
                    photo = null;
                    if (state == 23) {
                        setScreen(4);
                    } else if (state == 25) {
                        clearState();
                        setScreen(5);
                    }
                }
                if (keyCode == 6787) {
                    takePhoto(true);
                    return;
                }

            }
        } else if (state == 5 || state == 6 || state == 20 || state == 21 || state == 4) {
            // In tutorial steps 4, 9 and 10 the board ignores all input. Steps 0 and 1 accept only
            // confirm, which sets tutorialTime to 19999.
            if (tutorialStep == 0 || tutorialStep == 1 || tutorialStep == 4 || tutorialStep == 9 || tutorialStep == 10) {

                if (((eventType == 3 && keyCode == 6786) || (eventType == 0 && action == 53))
                        && (tutorialStep == 0 || tutorialStep == 1)) {
                    tutorialTime = 19999;
                    return;
                }
            } else {
                handleBoardKey(eventType, action, keyCode);
            }
        }
    }

	/**
	 * Input is ignored while menuCooldown is above 0, and only event types 0 and 3 are handled.
	 * Action 54 moves right and 52 moves left. Action 56 or key 6788 goes back. Action 53 or key
	 * 6789 confirms.
	 */
	private void handleBoardKey(int eventType, int action, int keyCode) {
		if (menuCooldown <= 0 && (eventType == 0 || eventType == 3)) {
			if (action == 54 || action == 52) {
				int dir = action == 54 ? 1 : -1;

				// previousMenuCursor keeps the previous cursor position, so the check below can
				// tell whether the cursor really moved.
				previousMenuCursor = menuCursor;
				// Adding menuActions.length keeps the modulo non-negative when stepping left; for
				// example, with length 5, position 0 and dir -1, (0 - 1 + 5) % 5 gives 4. The loop
				// below skips -1 slots, so at least one entry must not be -1 or it never ends.
				menuCursor = (menuCursor + dir + menuActions.length) % menuActions.length;
				while (menuActions[menuCursor] == -1) {
					menuCursor = (menuCursor + dir + menuActions.length) % menuActions.length;
				}
				if (state == 20) {
					// On the animal list screen each action is an animal's unit index, copied to
					// selected so the camera and panels follow the cursor.
					selected = menuActions[menuCursor];
				}
				if (menuCursor != previousMenuCursor) {
					// The slide lasts 1000 ms on screens 6 and 21 and 500 ms elsewhere.
					slideTimer = state != 6 && state != 21 ? 500 : 1000;
					slideDirection = action == 54 ? 2 : 1;
				}
				return;
			}
			// Back leaves screens 6, 20, 21 and 4 with focusAction set, so the parent menu reopens
			// on the entry that led here.
			if (eventType == 0 && action == 56 || eventType == 3 && keyCode == 6788) {
				if (state == 6) {
					focusAction = selectedEnclosure;
					setScreen(5);
					return;
				}
				if (state == 20) {
					selected = menuActions[menuCursor];
					focusAction = 124;
					setScreen(5);
					return;
				}
				if (state == 21) {
					focusAction = selected;
					setScreen(20);
					return;
				}
				if (state == 4) {
					focusAction = 9;
					setScreen(5);
					return;
				}
			} else {
				// Debug keys, active only after enableCheats: growth, 1000 coins, and full unlocks
				// with or without animals.
				if (cheatsEnabled && keyCode == 49) {
					addGrowth(6333);
					return;
				}

				if (cheatsEnabled && keyCode == 51) {
					addCoins(1000);
					return;
				}

				if (cheatsEnabled && keyCode == 55) {
					unlockAll(true);
					return;
				}

				if (cheatsEnabled && keyCode == 57) {
					unlockAll(false);
					return;
				}

				if (eventType == 0 && action == 53 || eventType == 3 && keyCode == 6789) {
					spendRefused = false;
					if (menuActions[menuCursor] == 8) {
						if (roundTime > 0) {
							// Example: 2500 ms left shows 2; the shown value never drops below 1.
							setMessage(Platform.format(Platform.getText(150), new String[] {Math.max(1, roundTime / 1000) + ""}));
							focusAction = 8;
						} else {
							setScreen(11);
						}
					} else if (menuActions[menuCursor] >= 11 && menuActions[menuCursor] < 17) {
						selectedEnclosure = menuActions[menuCursor];
						setScreen(6);
					} else if (menuActions[menuCursor] == 122) {
						handleKey(56, 0);
						return;
					} else if (messagingEnabled && menuActions[menuCursor] == 120) {
						if (state == 21) {
							buildUnitList(state);
							setScreen(24);
						} else {
							setScreen(23);
							if (hintsShown[8] == 0) {
								showDialog(null, 318, null, null, -1, null, null, 4 * screenWidth / 5, 4 * screenHeight / 5, 4);
								overlayOpen = true;
								hintsShown[8] = 1;
								overlayKind = 3;
								refreshButtons();
							}
						}
					} else if (menuActions[menuCursor] >= 103 && menuActions[menuCursor] <= 109) {
						// idx runs 0 to 6, mapping actions 103 to 109 onto units 10 to 16 and onto
						// the buildPrices and upgradePrices arrays.
						int idx = menuActions[menuCursor] - 103;
						// An inactive unit is built at buildPrices[idx], and an active one is
						// upgraded at upgradePrices[idx].
						if (!entities[10 + idx].active) {
							if (reserveCoins(BalanceTables.buildPrices[idx])) {
								entities[10 + idx].active = true;
							}
						} else if (reserveCoins(BalanceTables.upgradePrices[idx])) {
							entities[10 + idx].upgradeLevel++;
							if (hintsShown[10] == 0) {
								showDialog(null, 320, null, null, -1, null, null, 4 * screenWidth / 5, 4 * screenHeight / 5, 4);
								overlayOpen = true;
								hintsShown[10] = 1;
								overlayKind = 5;
								refreshButtons();
							}

							focusAction = 109 + idx;
						}

						// spendRefused was cleared above, so this block runs only if it is still
						// false after the spend.
						if (!spendRefused) {
							playSound(131075);
							loadAllAnchors();
							// appearTimer 1 starts the appear effect on the new or upgraded unit.
							entities[10 + idx].appearTimer = 1;
							focusAction = 10 + idx;
							// fullyBuilt goes from 0 to 1 only once units 10 to 16 are all active,
							// units 11 and 12 have upgradeLevel of at least 2, and unit 16 has
							// upgradeLevel of at least 1. After that, checkUnlocks is not called
							// from here again.
							if (fullyBuilt == 0) {
								fullyBuilt = 1;

								int x;

								for (x = 10; x <= 16; x++) {
									if (entities[x] != null && !entities[x].active) {
										fullyBuilt = 0;
									}
								}
								if (entities[11].upgradeLevel < 2 || entities[12].upgradeLevel < 2 || entities[16].upgradeLevel < 1) {
									fullyBuilt = 0;
								}
								if (fullyBuilt == 1) {
									checkUnlocks();
								}
							}
						}
					} else if (menuActions[menuCursor] == 10) {
						if (reserveCoins(60)) {
							// A value above 99990 counts as already full. The message is shown and
							// pendingLoss is lowered by the same 60, not below 0.
							if (entities[10].stats[5] > 99990) {
								setMessage(Platform.getText(153));
								pendingLoss = Math.max(0, pendingLoss - 60);
							} else {
								entities[10].stats[5] = 100000;
								entities[10].cleanEffectTimer = 1;
								restoreCount++;
								playSound(65554);
								checkUnlocks();
							}
							focusAction = 10;
						}
					} else if (menuActions[menuCursor] == 124) {
						setScreen(20);
						selected = menuActions[menuCursor];
						if (hintsShown[11] == 0) {
							showDialog(null, 321, null, null, -1, null, null, 4 * screenWidth / 5, 4 * screenHeight / 5, 4);
							overlayOpen = true;
							hintsShown[11] = 1;
							overlayKind = 6;
							refreshButtons();
						}
					} else if (menuActions[menuCursor] == 9) {
						setScreen(4);
					} else if (menuActions[menuCursor] == 102) {
						setScreen(15);
					} else if (menuActions[menuCursor] >= 110 && menuActions[menuCursor] <= 115) {
						int idx = menuActions[menuCursor] - 110;
						int x = 17;
						// Looks for the first inactive unit of the chosen kind, starting at unit
						// 17.
						while (x < 27) {
							if (entities[x] == null || entities[x].kind - 3 != idx || entities[x].active) {
								x++;
								continue;
							}
							break;
						}
						if (x <= 27 && reserveCoins(BalanceTables.animalPrices[idx])) {
							selected = x;
							int[] ns = new int[] {94, 95, 96, 97, 98, 99, 100, 101, 102, 103, 104};
							// The default name is picked at random from the comma list for that
							// unit slot.
							entities[x].defaultName = csvItem(Platform.getText(ns[x - 17]));
							// The reservation is released at once, because updateUnitNaming
							// reserves the price again when the name is confirmed; here it only
							// checks that the player can afford it.
							pendingLoss = Math.max(0, pendingLoss - BalanceTables.animalPrices[idx]);
							setScreen(8);
							focusAction = 11 + idx;
						}
					} else if (menuActions[menuCursor] == 126) {
						setScreen(31);
						cycleCursor(0, true);
						refreshButtons();
						if (hintsShown[7] == 0) {
							showDialog(null, 317, null, null, -1, null, null, 4 * screenWidth / 5, 4 * screenHeight / 5, 4);
							overlayOpen = true;
							hintsShown[7] = 1;
							overlayKind = 2;
							refreshButtons();
						}
					} else if (menuActions[menuCursor] == 116) {
						playSound(131073);
						// On screen 21 the target is the focused unit's owner, otherwise
						// selectedEnclosure. Both are used minus 11 as an index into
						// BalanceTables.foodPrices.
						int member = state == 21 ? entities[selected].ownerIndex : selectedEnclosure;
						if (reserveCoins(BalanceTables.foodPrices[member - 11])) {
							// A value above 30000 counts as not needing food.
							if (entities[member].stats[0] > 30000) {
								setMessage(Platform.getText(152));
								pendingLoss = Math.max(0, pendingLoss - BalanceTables.foodPrices[member - 11]);
							} else {
								// The base is 100000 plus a quarter of that for each upgradeLevel
								// point: upgradeLevel 2 gives 150000.
								entities[member].stats[0] = 100000 + entities[member].upgradeLevel * 100000 / 4;
							}
							if (state == 21) {
								entities[selected].updateTask(1, 1);
							} else {
								int x = 17;
								while (x <= 27) {
									// From the enclosure menu, every active animal of this
									// enclosure with stats[0] below 30000 gets updateTask(1, 1),
									// the same call used for the single animal on screen 21.
									if (entities[x] != null && entities[x].active && entities[x].stats[0] < 30000 && entities[x].ownerIndex == member) {
										entities[x].updateTask(1, 1);
									}
									x++;
								}
							}
						}
					} else if (menuActions[menuCursor] == 117) {
						if (state == 6) {
							if (reserveCoins(BalanceTables.cleanPrices[selectedEnclosure - 11])) {
								playSound(65554);
								// c stays 1 only when the enclosure is at or above 99990 and every
								// active unit it owns is at or above 83333. In that case nothing
								// is restored.
								int c = 1;
								if (entities[selectedEnclosure].stats[5] < 99990) {
									c= 0;
								}

								for (int j = 17; j <= 27; j++) {
									if (entities[j] != null && entities[j].active && entities[j].ownerIndex == selectedEnclosure &&
									entities[j].stats[5] < 83333) {
										c= 0;
									}
								}
								if (c != 0) {
									setMessage(Platform.getText(153));
									pendingLoss = Math.max(0, pendingLoss - BalanceTables.cleanPrices[selectedEnclosure - 11]);
								} else {
									entities[selectedEnclosure].stats[5] = 100000;
									entities[selectedEnclosure].cleanEffectTimer = 1;
									for (int j = 17; j <= 27; j++) {
										if (entities[j] != null && entities[j].active && entities[j].ownerIndex == selectedEnclosure) {
											entities[j].stats[5] = 100000;
											entities[j].cleanEffectTimer = 1;
										}
									}
									restoreCount++;
									checkUnlocks();
								}
							}
						} else if (state == 21 && reserveCoins(BalanceTables.washPrices[entities[selected].kind - 3])) {
							// Above 83333 the animal counts as clean enough; otherwise stats[5] is
							// set to 95000, not to the full 100000.
							if (entities[selected].stats[5] > 83333) {
								setMessage(Platform.getText(153));
								pendingLoss = Math.max(0, pendingLoss - BalanceTables.washPrices[entities[selected].kind - 3]);
							} else {
								entities[selected].stats[5] = 95000;
								entities[selected].cleanEffectTimer = 1;
								restoreCount++;
								checkUnlocks();
							}
						}
					} else if (menuActions[menuCursor] == 118) {
						panelCursor = 0;
						// Screen 9 is used only when the enclosure has more than one built unit.
						if (state == 6 && countBuilt(selectedEnclosure) > 1) {
							setScreen(9);
							selectEnclosureAnimal();
						} else {
							selectEnclosureAnimal();
							tryTrainUnit();
						}
					} else if (menuActions[menuCursor] == 119) {
						panelCursor = 0;
						setScreen(22);
						buildChoices();
					} else if (menuActions[menuCursor] == 121) {
						buildUnitList(state);
						setScreen(10);
					} else if (menuActions[menuCursor] >= 17 && menuActions[menuCursor] <= 27) {
						selected = menuActions[menuCursor];
						setScreen(21);
					}
					// A refused spend in any branch above shows message 149 and keeps the menu as
					// it is; otherwise the menu is rebuilt to reflect the change.
					if (spendRefused) {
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
     * Rebuilds the menu (presets for the current screen).
     */
	private void buildMenu() {
        slideTimer = 0;

        // Labels join the name and the price with a space only when text 147 is longer than 3
        // characters.
        String sep = (Platform.getText(147).length() > 3 ? " " : "");
		String[] labs;
		
		if (state == 5) {
			labs = new String[] {
                (entities[11].active ? Platform.getText(107) : Platform.getText(115) + sep + Platform.format(Platform.getText(146), new String[]{ "300" })),
                Platform.getText(106),
				Platform.getText(105),
                (entities[12].active ? Platform.getText(108) : Platform.getText(117) + sep + Platform.format(Platform.getText(146), new String[]{ "200" })),
				(entities[13].active ? Platform.getText(109) : Platform.getText(121) + sep + Platform.format(Platform.getText(146), new String[]{ "400" })),
				(entities[14].active ? Platform.getText(110) : Platform.getText(122) + sep + Platform.format(Platform.getText(146), new String[]{ "400" })),
                (entities[10].active ? (Platform.getText(114) + sep + Platform.format(Platform.getText(146), new String[]{ "60" })) : (Platform.getText(113) + sep + Platform.format(Platform.getText(146), new String[]{ "1500" }))), 
                Platform.getText(106),
                (entities[15].active ? Platform.getText(111) : Platform.getText(123) + sep + Platform.format(Platform.getText(146), new String[]{ "600" })),
                (entities[16].active ? Platform.getText(112) : Platform.getText(119) + sep + Platform.format(Platform.getText(146), new String[]{ "700" })),
                Platform.getText(144),
                (!messagingEnabled ? "" : Platform.getText(143)) };
			// Each slot lines up with labs and menuIcons, and -1 marks an entry not offered: the
			// units 13 to 16 are gated by progress 7, 10, 13 and 15, unit 10 by progress 6, and
			// action 9 sits in slot 1 in era 0 but in slot 7 later.
			menuActions = new int[] {
                (entities[11].active ? 11 : 104),
				(era == 0 ? 9 : -1),
				8,
                (entities[12].active ? 12 : 105),
				(progress >= 7 ? (entities[13].active ? 13 : 106) : -1),
				(progress >= 10 ? (entities[14].active ? 14 : 107) : -1),
                (progress >= 6 ? (entities[10].active ? 10 : 103) : -1),
				(era >= 1 ? 9 : -1),
				(progress >= 13 ? (entities[15].active ? 15 : 108) : -1),
				(progress >= 15 ? (entities[16].active ? 16 : 109) : -1),
				(countBuilt(999) > 0 ? 124 : -1),
                -1 };
			menuIcons = new int[] {
                9, 15, 7, 10,
				14, 12, 1, 7,
                13, 11, 0, 3 };
		} else if (state == 6) {
			// Setting menuCooldown makes handleBoardKey ignore keys until it is back at 0 or below.
			menuCooldown = 700;
            int[] ids = new int[] { 136, 137, 138, 139, 140, 141 };
			// Prices come from tables indexed by selectedEnclosure minus 11, except upgradePrices,
			// which is indexed by unit minus 10, as with actions 103 to 109 in handleBoardKey.
			labs = new String[] {
				Platform.getText(132) + sep + Platform.format(Platform.getText(146), new String[]{ BalanceTables.foodPrices[selectedEnclosure - 11] + "" }),
				Platform.getText(134) + sep + Platform.format(Platform.getText(146), new String[]{ BalanceTables.cleanPrices[selectedEnclosure - 11] + "" }),
				Platform.getText(ids[selectedEnclosure - 11]),
				Platform.getText(142),
				Platform.getText(145),
				Platform.getText(getBuyOption(selectedEnclosure, 2)) + sep + Platform.format(Platform.getText(146), new String[]{ BalanceTables.animalPrices[selectedEnclosure - 11] + "" }),
				Platform.getText(getUpgradeOption(selectedEnclosure, 2)) + sep + Platform.format(Platform.getText(146), new String[]{ BalanceTables.upgradePrices[selectedEnclosure - 10] + "" }) };
			// selectedEnclosure is used minus 11 as an index, so it is expected in 11 to 16. While
			// the enclosure has no built unit, only the two extra actions can remain.
			menuActions = new int[]{ (countBuilt(selectedEnclosure) > 0 ? 116 : -1),
				(countBuilt(selectedEnclosure) > 0 ? 117 : -1), (countBuilt(selectedEnclosure) > 0 ? 118 : -1),
				(countBuilt(selectedEnclosure) > 0 ? 119 : -1), (countBuilt(selectedEnclosure) > 0 ? 121 : -1), getBuyOption(selectedEnclosure, 0),getUpgradeOption(selectedEnclosure, 0)};
			menuIcons = new int[] { 2, 1, 4, 6, 5,
                getBuyOption(selectedEnclosure, 1), getUpgradeOption(selectedEnclosure, 1) };
		} else if (state == 4) {
			menuCooldown = 700;
			labs = new String[] {
				Platform.getText(130),
				Platform.getText(131),
				(!messagingEnabled ? "" : Platform.getText(143)) };
			menuActions = new int[] {
				102,
				126,
				(messagingEnabled ? 120 : -1) };
			menuIcons = new int[] {
				5, 8, 3 };
		} else if (state == 21) {
			menuCooldown = 700;

            // unit is the animal's kind minus 3, the same index its price tables and the ids list
            // use.
            int unit = entities[selected].kind - 3;

            int[] ids = new int[] { 136, 137, 138, 139, 140, 141 };
			labs = new String[] {
					Platform.getText(ids[unit]),
					Platform.getText(142),
					Platform.format(Platform.getText(133), new String[] { entities[selected].name }) + sep + Platform.format(Platform.getText(146), new String[]{ BalanceTables.foodPrices[unit] + "" }),
					Platform.format(Platform.getText(135), new String[] { entities[selected].name }) + sep + Platform.format(Platform.getText(146), new String[]{ BalanceTables.washPrices[unit] + "" }),
					Platform.getText(145),
					Platform.getText(143) };
			menuActions = new int[] {
					118, 119, 116,
					117, 121, (messagingEnabled ? 120 : -1) };
			menuIcons = new int[] { 4, 6, 2, 1, 5, 3 };
		} else if (state == 20) {
			labs = new String[] {
				entities[17].name, entities[18].name,
				entities[19].name, entities[20].name, entities[21].name,
				entities[22].name, entities[23].name, entities[24].name,
				entities[25].name, entities[26].name, entities[27].name };
			// Only active animals get an action; the labels are the animal names.
			menuActions = new int[] {
				(entities[17].active ? 17 : -1),
				(entities[18].active ? 18 : -1),
				(entities[19].active ? 19 : -1),
				(entities[20].active ? 20 : -1),
				(entities[21].active ? 21 : -1),
				(entities[22].active ? 22 : -1),
				(entities[23].active ? 23 : -1),
				(entities[24].active ? 24 : -1),
				(entities[25].active ? 25 : -1),
				(entities[26].active ? 26 : -1),
				(entities[27].active ? 27 : -1) };
			menuIcons = new int[] { 9, 9, 9, 10,
				10, 10, 14, 12, 13, 11, 11 };
		} else {
			return;
		}
		// Soft keys are refreshed before filtering, because they depend on the screen, overlay and
		// cooldown, not on the entries.
		refreshButtons();

		// drop hidden and unavailable entries, keeping the cursor on the same item
		for (int i = 0; i < menuActions.length; i++) {
			// Hiding by isHidden applies only once tutorialStep is above -1.
			if (tutorialStep > -1 && isHidden(menuActions[i])) {
				menuActions[i] = -1;
			}
			if (menuActions[i] == -1) {
				// A -1 entry is cut out by copying into arrays one shorter, keeping labs, actions
				// and icons aligned. The i-- rechecks the entry that shifted into slot i. For
				// example, actions {11, -1, 8} with menuCursor 2 becomes {11, 8} with menuCursor 1.
				String[] newLabels = new String[labs.length - 1];
				int[] newActions = new int[menuActions.length - 1];
				int[] newIcons = new int[menuIcons.length - 1];

				int j;
				for (j = 0; j < i; j++) {
					newLabels[j] = labs[j];
					newActions[j] = menuActions[j];
					newIcons[j] = menuIcons[j];
				}

				for (j = i; j < newActions.length; j++) {
					newLabels[j] = labs[j + 1];
					newActions[j] = menuActions[j + 1];
					newIcons[j] = menuIcons[j + 1];
				}
				labs = newLabels;
				menuActions = newActions;
				menuIcons = newIcons;
				if (menuCursor == i) {
					menuCursor = 0;
				} else if (menuCursor > i) {
					menuCursor--;
				}
				i--;
			}
		}
		// The entry with action 122 is appended after filtering, so it is never dropped. Choosing
		// it in handleBoardKey passes key 56 to handleKey.
		if (state == 6 || state == 21 || state == 4) {
			String[] newLabels = new String[labs.length + 1];
			int[] newActions = new int[menuActions.length + 1];
			int[] newIcons = new int[menuIcons.length + 1];

			int i;
			for (i = 0; i < menuActions.length; i++) {
				newLabels[i] = labs[i];
				newActions[i] = menuActions[i];
				newIcons[i] = menuIcons[i];
			}

			newLabels[newLabels.length - 1] = Platform.getText(154);
			newActions[newActions.length - 1] = 122;
			newIcons[newIcons.length - 1] = 16;
			labs = newLabels;
			menuActions = newActions;
			menuIcons = newIcons;
		}
		// If several entries match, the last match wins. focusAction is reset so it positions the
		// cursor only once.
		if (focusAction != -1) {
			for (int i = 0; i < menuActions.length; i++) {
				if (focusAction == menuActions[i]) {
					menuCursor = i;
				}
			}
			focusAction = -1;
		}
        previousMenuCursor = -1;

        // menu lines
        this.menuLabels = new String[labs.length][];
        for (int i = 0; i < labs.length; i++) {
            // Labels wrap to two thirds of the screen width.
            this.menuLabels[i] = Dialog.wrap(labs[i], font, 2*screenWidth / 3);
        }
	}

    /**
     * Actions 105, 9 and 124 are always hidden. 104 is hidden once unit 11 is active. 121, 118,
     * 116, 117 and 119 stay hidden until tutorialStep reaches 3, 7, 8, 11 and 12. 8 is hidden at
     * any tutorialStep above -1 except 13.
     */
    private boolean isHidden(int action) {
		boolean rc = false;

		if (action != 105 && action != 9 && action != 124) {
			if (action == 104 && entities[11].active) {
				rc = true;
			} else if (action == 121 && tutorialStep < 3) {
				rc = true;
			} else if (action == 118 && tutorialStep < 7) {
				rc = true;
			} else if (action == 116 && tutorialStep < 8) {
				rc = true;
			} else if (action == 117 && tutorialStep < 11) {
				rc = true;
			} else if (action == 119 && tutorialStep < 12) {
				rc = true;
			} else if (action == 8 && tutorialStep > -1 && tutorialStep != 13) {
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
	 * unit's upgradeLevel. Slots 13, 14 and 15 offer while their single unit is inactive.
	 */
	private int getBuyOption(int slot, int type) {
		int rc = -1;
		// For slot 11, upgradeLevel 0 allows a first animal, level 1 a second and level 2 a third,
		// because the option stays while the built count is not above the level.
		if (slot == 11 && countBuilt(slot) <= entities[11].upgradeLevel) {
			if (type == 0) {
				rc = 110;
			} else if(type == 1) {
				rc = 0;
			} else if (type == 2) {
				rc = 124;
			}
		}
		if (slot == 12 && countBuilt(slot) <= entities[12].upgradeLevel) {
			if (type == 0) {
				rc = 111;
			} else if(type == 1) {
				rc = 0;
			} else if (type == 2) {
				rc = 125;
			}
		}
		if (slot == 16 && countBuilt(slot) <= entities[16].upgradeLevel) {
			if (type == 0) {
				rc = 115;
			} else if(type == 1) {
				rc = 0;
			} else if (type == 2) {
				rc = 129;
			}
		}
		if (slot == 14 && !entities[24].active) {
			if (type == 0) {
				rc = 113;
			} else if(type == 1) {
				rc = 0;
			} else if (type == 2) {
				rc = 126;
			}
		}
		if (slot == 13 && !entities[23].active) {
			if (type == 0) {
				rc = 112;
			} else if(type == 1) {
				rc = 0;
			} else if (type == 2) {
				rc = 127;
			}
		}
		if (slot == 15 && !entities[25].active) {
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
	 * Uses the same type scheme as getBuyOption. It offers while upgradeLevel is below 2 for slots
	 * 11 and 12, or below 1 for slot 16, matching the thresholds checked in handleBoardKey.
	 */
	private int getUpgradeOption(int slot, int type) {
		int rc = -1;
		if (slot == 11 && entities[11].active && entities[11].upgradeLevel < 2) {
			if (type == 0) {
				rc = 104;
			} else if (type == 1) {
				rc = 15;
			} else if (type == 2) {
				rc = 116;
			}
		}
		if (slot == 12 && entities[12].active && entities[12].upgradeLevel < 2) {
			if (type == 0) {
				rc = 105;
			} else if (type == 1) {
				rc = 15;
			} else if (type == 2) {
				rc = 118;
			}
		}
		if (slot == 16 && entities[16].active && entities[16].upgradeLevel < 1) {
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
	 * Counts active animals of an enclosure through fixed unit ranges: 11 owns 17 to 19, 12 owns
	 * 20 to 22, 16 owns 26 and 27, and 13, 14 and 15 own 23, 24 and 25. Slot 999 counts them all;
	 * any other slot gives 0.
	 */
	private int countBuilt(int slot) {
		int rc = 0;
		if (slot == 11 || slot == 999) {
			rc += (entities[17].active ? 1 : 0) + (entities[18].active ? 1 : 0) + (entities[19].active ? 1 : 0);
		}
		if (slot == 12 || slot == 999) {
			rc += (entities[20].active ? 1 : 0) + (entities[21].active ? 1 : 0) + (entities[22].active ? 1 : 0);
		}
		if (slot == 16 || slot == 999) {
			rc += (entities[26].active ? 1 : 0) + (entities[27].active ? 1 : 0);
		}
		if ((slot == 13 || slot == 999) && entities[23].active) {
			rc++;
		}
		if ((slot == 14 || slot == 999) && entities[24].active) {
			rc++;
		}
		if ((slot == 15 || slot == 999) && entities[25].active) {
			rc++;
		}
		return rc;
	}

    /**
     * Chooses where the camera should look on the board screens, runs one world step, and winds
     * down the slide and cooldown timers.
     */
    private void updateBoardMenu(int deltaTime) {
        int centerX = 0, centerY = 0;
        if (state != 5) {
            if (state == 6) {
                centerX = entities[selectedEnclosure].getPixelX(scale) * scale;
                centerY = entities[selectedEnclosure].getPixelY(scale) * scale;
            } else if (state == 20 || state == 21) {
                centerX = entities[selected].getPixelX(scale) * scale;
                centerY = entities[selected].getPixelY(scale) * scale;
            } else if (state == 4) {
                centerX = entities[9].getPixelX(scale) * scale;
                centerY = entities[9].getPixelY(scale) * scale;
            }
        } else {
            // Actions below 31 are unit indices, so the camera centres on that unit.
            if (menuActions[menuCursor] < 31) {
                centerX = entities[menuActions[menuCursor]].getPixelX(scale) * scale;
                centerY = entities[menuActions[menuCursor]].getPixelY(scale) * scale;
            } else if (menuActions[menuCursor] >= 103 && menuActions[menuCursor] <= 109) {
                int target = 10 + menuActions[menuCursor] - 103;
                centerX = entities[target].getPixelX(scale) * scale;
                centerY = entities[target].getPixelY(scale) * scale;
            } else if (menuActions[menuCursor] == 120 || menuActions[menuCursor] == 124) {
                // The photo and animal list actions look at the middle of the map, at 30 percent
                // of the sum of the vertical bounds.
                centerX = (leftBound + rightBound) * scale / 2;
                centerY = 30 * (topBound + bottomBound) * scale / 100;
            } else {
                centerX = cameraX;
                centerY = cameraY;
            }
        }
        updateGame(deltaTime);
        // The camera stays put during tutorial step 1, though updateGame still runs.
        if (tutorialStep != 1) {
            moveCamera(centerX, centerY, deltaTime);
        }
        slideTimer = Math.max(0, slideTimer - deltaTime);
        if (menuCooldown > 0) {
            menuCooldown = Math.max(0, menuCooldown - deltaTime);
            // When the cooldown ends the cursor counts as not moved, and refreshButtons shows the
            // confirm and back keys again.
            if (menuCooldown == 0) {
                previousMenuCursor = menuCursor;
                slideTimer = 1000;
                refreshButtons();
            }
        }
    }

    private void handleStage() {
        // Every branch ends with addGrowth(0) below. Levels 7, 10, 13 and 15 set focusAction 106
        // to 109.
        if (progress == 6 || progress == 12) {
            // Levels 6 and 12 open the next era and its map.
            cycleEra();
            entities[9].appearTimer = 1;
            setScreen(5);
            checkUnlocks();
        } else if (progress == 7) {
            focusAction = 106;
            setScreen(5);
        } else if (progress == 10) {
            focusAction = 107;
            setScreen(5);
        } else if (progress == 13) {
            focusAction = 108;
            setScreen(5);
        } else if (progress == 15) {
            focusAction = 109;
            setScreen(5);
        } else if (progress == 18) {
            // Level 18 pans toward the finale view with a large time value, then opens the finale
            // screen 32.
            moveCamera(3 * (leftBound + rightBound) * scale / 5, 40 * (topBound + bottomBound) * scale / 100, 5000);
            setScreen(32);
        } else if (choiceIds != null) {
            setScreen(18);
            // hintsShown[9] makes this hint show only once per game.
            if (hintsShown[9] == 0) {
                showDialog(null, 319, null, null, -1, null, null, 4 * screenWidth / 5, 4 * screenHeight / 5, 4);
                overlayOpen = true;
                hintsShown[9] = 1;
                overlayKind = 4;
                refreshButtons();
            }
        } else {
            setScreen(5);
        }
        addGrowth(0);
    }

    private void applyChoice(boolean confirmed) {
        // Codes come in groups of three: 0 to 2, 3 to 5, 6 to 8 and 9 to 11 pick unit frames; 12
        // to 14 set decor8Frame; 15 to 17 set decor9Frame; 18 to 20 set decor10Frame. Other codes
        // change nothing.
        if (choiceIds[choiceIndex] == 3) {
            entities[0].frame = 0;
            entities[2].frame = 0;
            entities[1].frame = 0;
        } else if (choiceIds[choiceIndex] == 4) {
            entities[0].frame = 1;
            entities[2].frame = 1;
            entities[1].frame = 1;
        } else if (choiceIds[choiceIndex] == 5) {
            entities[0].frame = 2;
            entities[2].frame = 2;
            entities[1].frame = 2;
        } else if (choiceIds[choiceIndex] == 0) {
            entities[4].frame = 0;
            entities[6].frame = 0;
        } else if (choiceIds[choiceIndex] == 1) {
            entities[4].frame = 1;
            entities[6].frame = 1;
        } else if (choiceIds[choiceIndex] == 2) {
            entities[4].frame = 2;
            entities[6].frame = 2;
        } else if (choiceIds[choiceIndex] == 6) {
            entities[5].frame = 0;
            entities[7].frame = 0;
        } else if (choiceIds[choiceIndex] == 7) {
            // save writes entity 5's frame and load gives entity 7 a third of it, which matches
            // these pairs: 0 and 0, 3 and 1, 6 and 2.
            entities[5].frame = 3;
            entities[7].frame = 1;
        } else if (choiceIds[choiceIndex] == 8) {
            entities[5].frame = 6;
            entities[7].frame = 2;
        } else if (choiceIds[choiceIndex] == 9) {
            entities[3].frame = 0;
        } else if (choiceIds[choiceIndex] == 10) {
            entities[3].frame = 1;
        } else if (choiceIds[choiceIndex] == 11) {
            entities[3].frame = 2;
        } else if (choiceIds[choiceIndex] == 12) {
            decor8Frame = 0;
        } else if (choiceIds[choiceIndex] == 13) {
            decor8Frame = 1;
        } else if (choiceIds[choiceIndex] == 14) {
            decor8Frame = 2;
        } else if (choiceIds[choiceIndex] == 15) {
            decor9Frame = 0;
        } else if (choiceIds[choiceIndex] == 16) {
            decor9Frame = 1;
        } else if (choiceIds[choiceIndex] == 17) {
            decor9Frame = 2;
        } else if (choiceIds[choiceIndex] == 18) {
            decor10Frame = 0;
        } else if (choiceIds[choiceIndex] == 19) {
            decor10Frame = 1;
        } else if (choiceIds[choiceIndex] == 20) {
            decor10Frame = 2;
        }
        if (confirmed) {
            setScreen(5);
        }
    }

    /**
     * Handles the naming dialog of screen 8: confirming activates the chosen animal under the
     * entered name and charges its price, and cancelling returns to screen 6 without buying.
     */
    private void updateUnitNaming(int elapsed) {
        int[] parts;
        if ((parts = dialog.update(elapsed)) != null) {
            // The confirm result (1, 36) is ignored while the name field is empty.
            if (parts[0] == 1 && parts[1] == 36 && dialog.getText(0).length() > 0) {
                entities[selected].active = true;
                entities[selected].appearTimer = 1;
                playSound(65553);
                entities[selected].name = dialog.getText(0);
                // The counter grows only when the name differs from the default name.
                if (!entities[selected].name.equals(entities[selected].defaultName)) {
                    customNames++;
                    checkUnlocks();
                }
                // animalPrices is indexed by kind minus 3, so the unit's kind must be at least 3.
                reserveCoins(BalanceTables.animalPrices[entities[selected].kind - 3]);
                int temp = selectedEnclosure;
                if (tutorialStep == 4) {
                    setScreen(5);
                } else {
                    setScreen(6);
                }
                // selectedEnclosure is restored after the screen change so the same enclosure
                // stays selected.
                selectedEnclosure = temp;
                return;
            } else if (parts[0] == 0 && parts[1] == 5) {
                setScreen(6);
            }
        }
    }

    private void updateFreeCamera(int elapsed) {
        int targetX = cameraX;
        // elapsed scales the step and is also the camera move time. Each held flag shifts the
        // target by 15 per ms. When opposing flags are both set, the first one listed wins.
        int targetY = cameraY;
        if (keyLeft) {
            targetX -= elapsed * 5 * 3;
        } else if (keyRight) {
            targetX += elapsed * 5 * 3;
        }
        if (keyUp) {
            targetY -= elapsed * 5 * 3;
        } else if (keyDown) {
            targetY += elapsed * 5 * 3;
        }
        moveCamera(targetX, targetY, elapsed);
        updateGame(elapsed);
    }

    private void updateDay(int deltaTime) {
        int count = 0;
        updateGame(deltaTime);
        // Skips inactive units for up to five steps. Past 30 the index wraps to 28, so
        // eventEntity cycles over units 28 to 30.
        while (!entities[eventEntity].active && count < 5) {
            eventEntity++;
            count++;
            if (eventEntity > 30) {
                eventEntity = 28;
            }
        }
        // If five checks found no active unit, the search starts again at 28 on the next step.
        if (count >= 5) {
            eventEntity = 28;
        }
        // Above the threshold the camera watches unit 8 instead. For example, era 1 gives a
        // threshold of 40000.
        if (roundTime > 30000 + era * 10000) {
            moveCamera(entities[8].getPixelX(scale) * scale, entities[8].getPixelY(scale) * scale, 1000);
            return;
        }
        // A getPixelX of -1 means the unit has no position, so the camera is left where it is.
        if (entities[eventEntity].getPixelX(scale) != -1) {
            // The view is raised by worldHeight / 20. For example, worldHeight 400 lifts it by 20.
            moveCamera(entities[eventEntity].getPixelX(scale) * scale, entities[eventEntity].getPixelY(scale) * scale - worldHeight / 2 / 10, deltaTime);
        }
    }

    private void updateUnitDetail(int deltaTime) {
        if (hintsShown[6] == 0) {
            // The hint fires only on the frame where detailTime crosses 2000 ms. This test must
            // run before detailTime is advanced below.
            if (detailTime < 2000 && detailTime + deltaTime >= 2000) {
                showDialog(null, 315, null, null, -1, null, null, 4 * screenWidth / 5, 4 * screenHeight / 5, 4);
                overlayOpen = true;
                hintsShown[6] = 1;
                overlayKind = 1;
                refreshButtons();
            }
        } else if (messagingEnabled && hintsShown[13] == 0) {
            if (entities[animalList[animalListIndex]].floor > 0) {
                if (detailTime < 2000 && detailTime + deltaTime >= 2000) {
                    showDialog(null, 316, null, null, -1, null, null, 4 * screenWidth / 5, 4 * screenHeight / 5, 4);
                    overlayOpen = true;
                    hintsShown[13] = 1;
                    overlayKind = 8;
                    refreshButtons();
                }
            }
        }
        detailTime += deltaTime;
        if (portraitSprite < 0) {
            return;
        }
        // Unit 25's portrait is never animated here.
        if (animalList[animalListIndex] != 25) {
            // Animates only during the first 1000 ms of each 5000 ms window. For example,
            // detailTime 10400 gives 400, so the sprite advances.
            if (detailTime % 5000 < 1000) {
                animations[portraitSprite].advance(deltaTime);
                if (animalList[animalListIndex] == 23) {
                    animations[150].advance(deltaTime);
                }
            }
        }
    }

    /**
     * Steps back with wraparound: index 0 with length 3 gives 2. A length of 0 gives -1.
     */
    private static int prevIndex(int index, int length) {
        int newI = index;
        --newI;
        if (newI < 0) {
            newI = length - 1;
        }
        return newI;
    }

    /**
     * Steps forward with wraparound: index 2 with length 3 gives 0.
     */
    private static int nextIndex(int index, int length) {
        int newI = index;
        ++newI;
        if (newI >= length) {
            newI = 0;
        }
        return newI;
    }

    /**
     * Sets selected to the panelCursor-th active animal of selectedEnclosure, in unit order. Each
     * enclosure owns at most three animal slots, which is why three entries are enough.
     */
    private void selectEnclosureAnimal() {
        // Holds up to three matching unit indices. panelCursor chooses one of them, and unused
        // slots stay 0.
        int[] temp = new int[3];
        int i = 0;
        int j = 0;
        while (i < entities.length) {
            if (entities[i] != null && entities[i].ownerIndex == selectedEnclosure && entities[i].kind >= 3 && entities[i].active) {
                temp[j++] = i;
            }
            ++i;
        }
        // On screen 21 the animal was chosen directly, so selected is left as it is.
        if (state != 21) {
            selected = temp[panelCursor];
        }
    }

    private void sortSprites() {
        for (int curIndex = 9; curIndex < 30; curIndex++) {
            // Sorts entityOrder entries 9 to 30 by drawLayer, then by height. A unit in state 0 is
            // placed by its owner's height. Null slots are pushed toward the end.
            if (entities[entityOrder[curIndex]] != null && entities[entityOrder[curIndex + 1]] != null) {
                int yA = entities[entityOrder[curIndex]].state == 0 ? entities[entities[entityOrder[curIndex]].ownerIndex].getPixelY(scale) : entities[entityOrder[curIndex]].getPixelY(scale);
                int yB = entities[entityOrder[curIndex + 1]].state == 0 ? entities[entities[entityOrder[curIndex + 1]].ownerIndex].getPixelY(scale) : entities[entityOrder[curIndex + 1]].getPixelY(scale);
                if (yA > yB && entities[entityOrder[curIndex]].drawLayer >= entities[entityOrder[curIndex + 1]].drawLayer || entities[entityOrder[curIndex]].drawLayer > entities[entityOrder[curIndex + 1]].drawLayer) {
                    int temp = entityOrder[curIndex];
                    entityOrder[curIndex] = entityOrder[curIndex + 1];
                    entityOrder[curIndex + 1] = temp;
                    // After a swap the scan steps back one place (the loop's increment follows),
                    // so an entry keeps moving until it is in order; positions 0 to 8 are never
                    // reordered.
                    curIndex = Math.max(9, curIndex - 2);
                }
            } else if (entities[entityOrder[curIndex + 1]] == null && entities[entityOrder[curIndex]] != null) {
                int temp = entityOrder[curIndex];
                entityOrder[curIndex] = entityOrder[curIndex + 1];
                entityOrder[curIndex + 1] = temp;
                curIndex = Math.max(9, curIndex - 2);
            }
        }
    }

    /**
     * Turns the mini game result into training: stats[4] rises by up to 70000 in proportion to the
     * items collected. Example: 15 of 20 adds 52500, capped at 100000. The product is computed as
     * a long.
     */
    private void applyMinigameResult() {
        entities[selected].stats[4] = (int) (entities[selected].stats[4] + minigame.collected * 70000L / minigame.totalItems);
        entities[selected].stats[4] = Math.min(100000, entities[selected].stats[4]);
        // Each minigame result also removes 20000 from stats[3], floored at 0.
        entities[selected].stats[3] = entities[selected].stats[3] - 20000;
        entities[selected].stats[3] = Math.max(0, entities[selected].stats[3]);
    }

    private void resetEnabled() {
        // achievementTotal ends as the number of enabled entries: 25, or 24 when entry 23 is
        // disabled because messagingEnabled is false.
        achievementTotal = 25;
        for (int i = 0; i < 25; i++) {
            if (i != 23 || messagingEnabled) {
                achievementEnabled[i] = true;
            } else {
                achievementEnabled[i] = false;
                --achievementTotal;
            }
        }
    }

    private void cycleCursor(int startIndex, boolean forward) {
        // A startIndex of 0 or more is an absolute start index; otherwise the cursor moves one
        // step with wraparound. Adding 25 keeps the Java remainder non-negative.
        int index = startIndex > -1 ? startIndex : forward ? (achievementIndex + 1) % 25 : ((achievementIndex - 1) + 25) % 25;
        // step in the chosen direction until an enabled entry is reached
        while (!achievementEnabled[index]) {
            index = (index + ((forward ? 1 : -1) + 25)) % 25;
        }
        achievementIndex = index;
        showAchievement();
    }

    /**
     * Opens the dialog for achievementIndex: a short announcement while an overlay is open,
     * otherwise a numbered entry with its status text, progress number and locked or unlocked
     * text.
     */
    private void showAchievement() {
        int[] starTexts =
                new int[]{265, 266, 267, 268, 269, 270, 271, 272, 273, 274, 275, 276, 277, 278, 279, 280, 281, 282, 283, 284, 285, 286, 287, 288, 289};
        int[] descIdsRaw =
                new int[]{240, 241, 242, 243, 244, 245, 246, 247, 248, 249, 250, 251, 252, 253, 254, 255, 256, 257, 258, 259, 260, 261, 262, 263, 264};
        // progress value shown for the selected entry
        String numText = "0";
        switch (achievementIndex) {
            case 18:
                numText = String.valueOf(oldestAnimalAge);
                break;
            case 15:
                numText = String.valueOf(freeSales);
                break;
            case 22:
                numText = String.valueOf(streak);
                break;
            case 23:
                numText = String.valueOf(photosSent);
                break;
            case 24:
                numText = String.valueOf(customNames);
                break;
            case 4:
                numText = String.valueOf(restoreCount);
                break;
            case 5:
                numText = String.valueOf(miniGamesPlayed);
                break;
            case 6:
                numText = String.valueOf(itemsBought);
                break;
            case 1:
            case 2:
            case 3:
                numText = String.valueOf(successCount);
                break;
        }
        String[] bodyArgs = {numText, unlocked[achievementIndex] ? Platform.getText(290) : Platform.getText(291)};
        // The shown number counts only enabled entries, so with entry 23 disabled, entry 24 is
        // shown as 24.
        int countEnabled = 0;
        for (int i1 = 0; i1 <= achievementIndex; i1++) {
            if (achievementEnabled[i1]) {
                countEnabled++;
            }
        }
        String numberPrefix = new StringBuffer().append(countEnabled).append(". ").append(Platform.getText(descIdsRaw[achievementIndex])).toString();
        if (overlayOpen) {
            showDialog(null, 292, new String[]{Platform.getText(descIdsRaw[achievementIndex])}, null, -1, null, animations[0x51], 4 * screenWidth / 5, 4 * screenHeight / 5 - 0, 4);
        } else {
            showDialog(numberPrefix, -1, null, animations[0x51], starTexts[achievementIndex], bodyArgs, null, 4 * screenWidth / 5, 9 * screenHeight / 10 - 0, 5);
        }
        achievementIcon = 0;
        // Every index from 0 to 24 falls into one of these groups, so achievementIcon ends
        // between 1 and 4.
        if (achievementIndex == 4 || achievementIndex == 5 || achievementIndex == 6 || achievementIndex == 17 || achievementIndex == 18 || achievementIndex == 24 || achievementIndex == 23) {
            achievementIcon = 1;
        } else if (achievementIndex == 11 || achievementIndex == 12 || achievementIndex == 10 || achievementIndex == 9 || achievementIndex == 7 || achievementIndex == 8) {
            achievementIcon = 2;
        } else if (achievementIndex == 1 || achievementIndex == 2 || achievementIndex == 3 || achievementIndex == 13 || achievementIndex == 14 || achievementIndex == 15 || achievementIndex == 16 || achievementIndex == 22) {
            achievementIcon = 3;
        } else if (achievementIndex == 19 || achievementIndex == 0 || achievementIndex == 21 || achievementIndex == 20) {
            achievementIcon = 4;
        }
        // While overlayOpen, the dialog is an announcement. Locked entries get no highlight slot.
        if (overlayOpen) {
            dialog.setValue(1, achievementIcon);
        } else if (unlocked[achievementIndex]) {
            dialog.setValue(0, achievementIcon);
        } else {
            dialog.setValue(0, 0);
        }
        refreshButtons();
    }

    /**
     * Grants at most one achievement per call: the first enabled, still locked entry whose
     * condition holds opens a popup, and i = 25 ends the loop. Later entries are picked up by
     * later calls.
     */
    private void checkUnlocks() {
        for (int i = 0; i < 25; i++) {
            if (!unlocked[i] && achievementEnabled[i]) {
                boolean condition =
                        i == 1 && successCount > 0 || i == 2 && successCount > 19 || i == 3 && successCount > 99 || i == 4 && restoreCount > 14 || i == 5 && miniGamesPlayed > 29 || i == 6 && itemsBought > 49 || i == 7 && dayMedals > 2 || i == 8 && dayMedals > 5 || i == 9 && dayMedals > 10 || i == 10 && dayScore > 9 || i == 11 && dayScore > 19 || i == 12 && dayScore > 29 || i == 13 && roundResult[6] > 1 || i == 14 && roundResult[6] > 3 || i == 15 && freeSales > 9 || i == 16 && weakAnimalEvents == 0 && progress >= 18 || i == 19 && fullyBuilt == 1 || i ==
                        17 && longestMedalStreak >= 3 || i == 20 && round <= 50 && progress >= 18 || i == 21 && round <= 20 && progress >= 18 || i == 18 && oldestAnimalAge >= 20 || i == 22 && streak >= 3 || i == 23 && photosSent >= 2 || i == 24 && customNames >= 20;
                if (condition) {
                    achievementIndex = i;
                    overlayOpen = true;
                    overlayKind = 0;
                    unlocked[i] = true;
                    showAchievement();
                    achievementsEarned++;
                    // Before hint 317 has been seen, it is shown instead, and the unlock and the
                    // count are undone, so the same achievement is granted by a later call once
                    // hintsShown[7] is set.
                    if (hintsShown[7] == 0) {
                        showDialog(null, 317, null, null, -1, null, null, 4 * screenWidth / 5, 4 * screenHeight / 5, 4);
                        overlayOpen = true;
                        hintsShown[7] = 1;
                        overlayKind = 9;
                        refreshButtons();
                        unlocked[i] = false;
                        achievementsEarned--;
                    }
                    i = 25;
                }
            }
        }
    }

    /**
     * Builds the standard two-item dialog: text textId formatted with textArgs and text bodyId
     * formatted with bodyArgs, each with an optional icon, sized and activated at once. Null
     * argument arrays count as empty, and a null or empty title adds no title.
     */
    public final void showDialog(String title, int textId, String[] textArgs, Sprite icon, int bodyId, String[] bodyArgs, Sprite bodyIcon, int width, int height, int mode) {
        dialog = new Dialog();
        dialog.setGrid(1, 2, 3);
        if (textArgs == null) {
            textArgs = new String[0];
        }
        if (bodyArgs == null) {
            bodyArgs = new String[0];
        }
        if (title != null && title.length() > 0) {
            dialog.setTitle(title, (Sprite) null, 1);
        }
        dialog.addItem(0, 1, Platform.format(Platform.getText(textId), textArgs), icon, 0);
        dialog.addItem(1, 1, Platform.format(Platform.getText(bodyId), bodyArgs), bodyIcon, 0);
        dialog.setMode(mode);
        dialog.setSize(width, height);
        dialog.activate();
        dialog.update(1);
    }

    /**
     * Rebuilds the soft keys from scratch for the current screen, the overlay and the tutorial
     * step; callers run it after any change to those.
     */
    public final void refreshButtons() {
        Platform.clearSoftKeys();
        // Tutorial steps 0, 1, 4, 9 and 10 get only key 9, plus key 6786 in steps 0 and 1.
        if (tutorialStep != 0 && tutorialStep != 1 && tutorialStep != 4 && tutorialStep != 9 && tutorialStep != 10) {
            if (overlayOpen) {
                // An open popup offers only key 1, which closes it in handleKey.
                Platform.setSoftKey(1, 0);
            } else if (state == -1 || state == 36 || state == 37 || state == 38 || state == 28 || state == 29) {
                // these screens show no soft keys
            } else if (state == 3 || state == 8 || messagingEnabled && (state == 27)) {
                // Text entry screens get their keys from the dialog's activate call instead of
                // fixed keys.
                if (dialog != null) {
                    dialog.activate();
                }
            } else if (state == 0) {
                Platform.setSoftKey(0, 0);
                Platform.setSoftKey(5, 0);
            } else if (state == 9) {
                Platform.setSoftKey(0, 0);
                Platform.setSoftKey(5, 0);
            } else if (state == 18) {
                Platform.setSoftKey(0, 0);
            } else if (state == 2 || state == 11 || state == 14 || state == 19 || state == 30) {
                Platform.setSoftKey(2, 0);
                Platform.setSoftKey(7, 0);
            } else if (state == 13 || state == 17 || state == 35 || state == 33 ||
                    state == 34) {
                Platform.setSoftKey(1, 0);
            } else if (state == 10) {
                boolean hintPending = false;
                boolean photoHintPending = false;
                if (messagingEnabled) {
                    if (hintsShown[13] == 0) {
                        photoHintPending = true;
                        if (entities[animalList[animalListIndex]].floor > 0) {
                            hintPending = true;
                        }
                    }
                }
                if (hintsShown[6] == 0) {
                    hintPending = true;
                }
                // Key 5 stays hidden while a hint from updateUnitDetail is still due. Key 6785
                // appears only after the hintsShown[13] hint has been shown.
                if (hintPending == false) {
                    Platform.setSoftKey(5, 0);
                    if (messagingEnabled && photoHintPending == false) {
                        Platform.setSoftKey(6785, 0);
                    }
                }
            } else if (state == 15 || state == 31) {
                Platform.setSoftKey(5, 0);
            } else if (state == 6 || state == 20 || state == 21 || state == 22 || state == 4) {
                if (menuCooldown <= 0) {
                    Platform.setSoftKey(6789, 0);
                    Platform.setSoftKey(6788, 0);
                }
            } else if (messagingEnabled && (state == 23 || state == 24 || state == 25)) {
                Platform.setSoftKey(5, 0);
                Platform.setSoftKey(6787, 0);
            } else if (state == 32) {
                if (finaleTime >= 1000 * 10) {
                    Platform.setSoftKey(1, 0);
                }
            } else {
                Platform.setSoftKey(9, 0);
                if (state == 5) {
                    if (menuCooldown <= 0) {
                        Platform.setSoftKey(6789, 0);
                    }
                } else if (state == 7) {
                    if (minigame.state == 99) {
                        Platform.setSoftKey(1, 0);
                    }
                }
            }
        } else {
            Platform.setSoftKey(9, 0);
            if (tutorialStep == 0 || tutorialStep == 1) {
                Platform.setSoftKey(6786, 0);
            }
        }
    }

    /**
     * Builds a fresh game once the sprites are loaded: layout and grid first, then units,
     * achievements, soft keys and counters, and last the setup of the chosen start mode.
     */
    private void initGame() {
        minigame = new MiniGame2(this);
        // loadBoardLayout sets scale and the offsets that initMapOffsets and createUnits use, so
        // these three calls must stay in this order.
        loadBoardLayout();
        initMapOffsets();
        createUnits();
        // Both arrays must exist before resetEnabled and before the tutorialFinished branch sets
        // unlocked[0].
        unlocked = new boolean[25];
        achievementEnabled = new boolean[25];
        resetEnabled();
        cameraX = scale * (leftBound + rightBound) / 2;
        cameraY = scale * 2 * (topBound + bottomBound) / 5;
        // Soft keys are registered here once. The messaging-only keys are registered only when
        // messagingEnabled is true.
        Platform.addSoftKey(6789, 6, Sprite.loadImage(524363, 0, 1), 0);
        Platform.addSoftKey(6788, 8, Sprite.loadImage(524361, 0, 1), 2);
        Platform.addSoftKey(9, 11, Sprite.loadImage(524365, 0, 1), 2);
        if (messagingEnabled) {
            Platform.addSoftKey(6787, 17, null, 0);
            Platform.addSoftKey(21, 15, null, 0);
            Platform.addSoftKey(6785, 16, null, 0);
        }
        Platform.addSoftKey(6786, 18, null, 0);

        // Start mode 2 halves this to 1250 after adding its free units.
        coins = 2500;
        bannerTimer = 0;
        // Calls cycleEra until era returns to 0.
        while (era != 0) {
            cycleEra();
        }
        progress = levelUpTimer = 0;
        growth = 0;
        roundTime = 35000;
        round = 1;
        successCount = growthStage = 0;
        firstKindSales = popupsCollected = restoreCount = miniGamesPlayed = itemsBought = freeSales = weakAnimalEvents = photosSent = achievementsEarned = streak = customNames = 0;
        roundResult = new int[7];
        dayMedals = dayScore = 0;
        longestMedalStreak = 0;
        fullyBuilt = 0;
        oldestAnimalAge = 0;
        tutorialStep = -1;
        hintsShown = new int[16];
        if (tutorialFinished) {
            hintsShown[15] = 1;
            unlocked[0] = true;
            achievementsEarned = 1;
        }
        finaleTime = 0;
        if (startMode == 2) {
            entities[11].active = true;
            entities[12].active = true;
            entities[17].active = true;
            entities[17].name = entities[17].defaultName;
            entities[20].active = true;
            entities[20].name = entities[20].defaultName;
            coins /= 2;
        } else if (startMode == 0) {
            // Mode 0 replaces the fresh values with the saved game; load(true) needs the units
            // created above.
            load(true);
            loadAllAnchors();
        } else if (startMode == 3) {
            // Mode 3 starts the tutorial at once, and saving here makes the next start skip screen
            // 34.
            updateTutorial(0);
            introDone = true;
            save(false);
        }
    }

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
		strings[ai] = text.substring(start, str.length());

		// Example: "Rex,Bo,Kit" has two commas, so count is 3 and one of the three names is
		// returned. Text without commas is returned whole.
		return strings[random(count)];
	}

	/**
	 * Creates all unit slots. Units 0 to 16 take their positions from mapPositions, with units 0
	 * to 7 active according to era; the animals start on their enclosure's tile, and units 28 to
	 * 30 on unit 8's tile.
	 */
	private void createUnits() {
		entities = null;
		entities = new Unit[31];

		entities[0] = new Unit(this, 0, 0, true, 4, Sprite.position(mapPositions, 1, true) - positionOffsetX,
				Sprite.position(mapPositions, 1, false) - positionOffsetY, -1, -1, 0, "", -1);

		entities[1] = new Unit(this, 1, 0, era >= 1, 6, Sprite.position(mapPositions, 5, true) - positionOffsetX,
				Sprite.position(mapPositions, 5, false) - positionOffsetY, -1, -1, 0, "", -1);

		entities[2] = new Unit(this, 2, 0, era >= 2, 5, Sprite.position(mapPositions, 0, true) - positionOffsetX,
				Sprite.position(mapPositions, 0, false) - positionOffsetY, -1, -1, 0, "", -1);

		entities[3] = new Unit(this, 3, 0, era >= 2, 7, Sprite.position(mapPositions, 6, true) - positionOffsetX,
				Sprite.position(mapPositions, 6, false) - positionOffsetY, -1, -1, 0, "", -1);

		entities[4] = new Unit(this, 4, 0, true, 0, Sprite.position(mapPositions, 2, true) - positionOffsetX,
				Sprite.position(mapPositions, 2, false) - positionOffsetY, -1, -1, 0, "", -1);

		entities[5] = new Unit(this, 5, 0, true, 2, Sprite.position(mapPositions, 22, true) - positionOffsetX,
				Sprite.position(mapPositions, 22, false) - positionOffsetY, -1, -1, 0, "", -1);

		entities[6] = new Unit(this, 6, 0, era >= 2, 1, Sprite.position(mapPositions, 3, true) - positionOffsetX,
				Sprite.position(mapPositions, 3, false) - positionOffsetY, -1, -1, 0, "", -1);

		entities[7] = new Unit(this, 7, 0, era >= 1, 3, Sprite.position(mapPositions, 4, true) - positionOffsetX,
				Sprite.position(mapPositions, 4, false) - positionOffsetY, -1, -1, 0, "", -1);

		entities[9] = new Unit(this, 9, 1, true, 12, Sprite.position(mapPositions, 25, true) - positionOffsetX,
				Sprite.position(mapPositions, 25, false) - positionOffsetY, 0, -1, 0, "", -1);
		entities[10] = new Unit(this, 10, 1, false, 15, Sprite.position(mapPositions, 30, true) - positionOffsetX,
				Sprite.position(mapPositions, 30, false) - positionOffsetY, 4 * gridColumns - 2, -1, 0, "", -1);

		entities[8] = new Unit(this, 8, 1, true, 11, Sprite.position(mapPositions, 13, true) - positionOffsetX,
				Sprite.position(mapPositions, 13, false) - positionOffsetY, 0 * gridColumns + 1, -1, 0, "", -1);
		entities[11] = new Unit(this, 11, 1, false, 16, Sprite.position(mapPositions, 17, true) - positionOffsetX,
				Sprite.position(mapPositions, 17, false) - positionOffsetY, 1 * gridColumns, -1, 0, "", -1);

		entities[12] = new Unit(this, 12, 1, false, 19, Sprite.position(mapPositions, 28, true) - positionOffsetX,
				Sprite.position(mapPositions, 28, false) - positionOffsetY, 0 * gridColumns + 3, -1, 0, "", -1);
		entities[16] = new Unit(this, 16, 1, false, 22, Sprite.position(mapPositions, 29, true) - positionOffsetX,
				Sprite.position(mapPositions, 29, false) - positionOffsetY, 3 * gridColumns, -1, 0, "", -1);

		entities[13] = new Unit(this, 13, 1, false, 24, Sprite.position(mapPositions, 24, true) - positionOffsetX,
				Sprite.position(mapPositions, 24, false) - positionOffsetY, 0 * gridColumns + 4, -1, 0, "", -1);
		entities[15] = new Unit(this, 15, 1, false, 26, Sprite.position(mapPositions, 15, true) - positionOffsetX,
				Sprite.position(mapPositions, 15, false) - positionOffsetY, 4 * gridColumns, -1, 0, "", -1);

		entities[14] = new Unit(this, 14, 1, false, 25, Sprite.position(mapPositions, 27, true) - positionOffsetX,
				Sprite.position(mapPositions, 27, false) - positionOffsetY, 0 * gridColumns + 6, -1, 0, "", -1);

		// This reads entities[11].tile, so entities[11] must be built first. The same holds below
		// for 12, 16, 14, 13, 15 and 8. Column is tile % gridColumns and row is
		// tile / gridColumns, so tile 7 is column 0, row 1.
		entities[17] = new Unit(this, 17, 3, false, 28,
				gridOriginX + entities[11].tile % gridColumns * cellStepX[0] + entities[11].tile / gridColumns * cellStepX[1],
				gridOriginY + entities[11].tile % gridColumns * cellStepY[0] + entities[11].tile / gridColumns * cellStepY[1],
				entities[11].tile, 11, 1, csvItem(Platform.getText(94)), 1 * gridColumns + 2);

		entities[18] = new Unit(this, 18, 3, false, 29,
				gridOriginX + entities[11].tile % gridColumns * cellStepX[0] + entities[11].tile / gridColumns * cellStepX[1],
				gridOriginY + entities[11].tile % gridColumns * cellStepY[0] + entities[11].tile / gridColumns * cellStepY[1],
				entities[11].tile, 11, 1, csvItem(Platform.getText(95)), 2 * gridColumns + 3);

		entities[19] = new Unit(this, 19, 3, false, 30,
				gridOriginX + entities[11].tile % gridColumns * cellStepX[0] + entities[11].tile / gridColumns * cellStepX[1],
				gridOriginY + entities[11].tile % gridColumns * cellStepY[0] + entities[11].tile / gridColumns * cellStepY[1],
				entities[11].tile, 11, 1, csvItem(Platform.getText(96)), 2 * gridColumns + 1);

		entities[20] = new Unit(this, 20, 4, false, 31,
				gridOriginX + entities[12].tile % gridColumns * cellStepX[0] + entities[12].tile / gridColumns * cellStepX[1],
				gridOriginY + entities[12].tile % gridColumns * cellStepY[0] + entities[12].tile / gridColumns * cellStepY[1],
				entities[12].tile, 12, 1, csvItem(Platform.getText(97)), 2 * gridColumns + 4);

		entities[21] = new Unit(this, 21, 4, false, 32,
				gridOriginX + entities[12].tile % gridColumns * cellStepX[0] + entities[12].tile / gridColumns * cellStepX[1],
				gridOriginY + entities[12].tile % gridColumns * cellStepY[0] + entities[12].tile / gridColumns * cellStepY[1],
				entities[12].tile, 12, 1, csvItem(Platform.getText(98)), 2 * gridColumns + 2);

		entities[22] = new Unit(this, 22, 4, false, 33,
				gridOriginX + entities[12].tile % gridColumns * cellStepX[0] + entities[12].tile / gridColumns * cellStepX[1],
				gridOriginY + entities[12].tile % gridColumns * cellStepY[0] + entities[12].tile / gridColumns * cellStepY[1],
				entities[12].tile, 12, 1, csvItem(Platform.getText(99)), 1 * gridColumns + 3);

		entities[26] = new Unit(this, 26, 8, false, 34,
				gridOriginX + entities[16].tile % gridColumns * cellStepX[0] + entities[16].tile / gridColumns * cellStepX[1],
				gridOriginY + entities[16].tile % gridColumns * cellStepY[0] + entities[16].tile / gridColumns * cellStepY[1],
				entities[16].tile, 16, 1, csvItem(Platform.getText(103)), 6 * gridColumns + 4);
		entities[27] = new Unit(this, 27, 8, false, 35,
				gridOriginX + entities[16].tile % gridColumns * cellStepX[0] + entities[16].tile / gridColumns * cellStepX[1],
				gridOriginY + entities[16].tile % gridColumns * cellStepY[0] + entities[16].tile / gridColumns * cellStepY[1],
				entities[16].tile, 16, 1, csvItem(Platform.getText(104)), 4 * gridColumns + 6);

		entities[24] = new Unit(this, 24, 6, false, 36,
				gridOriginX + entities[14].tile % gridColumns * cellStepX[0] + entities[14].tile / gridColumns * cellStepX[1],
				gridOriginY + entities[14].tile % gridColumns * cellStepY[0] + entities[14].tile / gridColumns * cellStepY[1],
				entities[14].tile, 14, 2, csvItem(Platform.getText(101)), 4 * gridColumns + 2);
		entities[23] = new Unit(this, 23, 5, false, 37,
				gridOriginX + entities[13].tile % gridColumns * cellStepX[0] + entities[13].tile / gridColumns * cellStepX[1],
				gridOriginY + entities[13].tile % gridColumns * cellStepY[0] + entities[13].tile / gridColumns * cellStepY[1],
				entities[13].tile, 13, 1, csvItem(Platform.getText(100)), 5 * gridColumns + 5);
		entities[25] = new Unit(this, 25, 7, false, 38,
				gridOriginX + entities[15].tile % gridColumns * cellStepX[0] + entities[15].tile / gridColumns * cellStepX[1],
				gridOriginY + entities[15].tile % gridColumns * cellStepY[0] + entities[15].tile / gridColumns * cellStepY[1],
				entities[15].tile, 15, 1, csvItem(Platform.getText(102)), 3 * gridColumns + 3);
		entities[28] = new Unit(this, 28, 2, false, 44,
				gridOriginX + entities[8].tile % gridColumns * cellStepX[0] + entities[8].tile / gridColumns * cellStepX[1],
				gridOriginY + entities[8].tile % gridColumns * cellStepY[0] + entities[8].tile / gridColumns * cellStepY[1],
				entities[8].tile, 8, 1, "", -1);
		entities[29] = new Unit(this, 29, 2, false, 44,
				gridOriginX + entities[8].tile % gridColumns * cellStepX[0] + entities[8].tile / gridColumns * cellStepX[1],
				gridOriginY + entities[8].tile % gridColumns * cellStepY[0] + entities[8].tile / gridColumns * cellStepY[1],
				entities[8].tile, 8, 1, "", -1);
		entities[30] = new Unit(this, 30, 2, false, 44,
				gridOriginX + entities[8].tile % gridColumns * cellStepX[0] + entities[8].tile / gridColumns * cellStepX[1],
				gridOriginY + entities[8].tile % gridColumns * cellStepY[0] + entities[8].tile / gridColumns * cellStepY[1],
				entities[8].tile, 8, 1, "", -1);
		// Drawing order starts as unit order and is sorted later by updateGame.
		for (int i = 0; i < 31; i++)
			entityOrder[i] = i;
		loadAllAnchors();
		decor8X = Sprite.position(mapPositions, 33, true) - positionOffsetX;
		decor8Y = Sprite.position(mapPositions, 33, false) - positionOffsetY;
		decor9X = Sprite.position(mapPositions, 23, true) - positionOffsetX;
		decor9Y = Sprite.position(mapPositions, 23, false) - positionOffsetY;
		decor10X = Sprite.position(mapPositions, 34, true) - positionOffsetX;
		decor10Y = Sprite.position(mapPositions, 34, false) - positionOffsetY;
		finale84X = Sprite.position(mapPositions, 35, true) - positionOffsetX;
		finale84Y = Sprite.position(mapPositions, 35, false) - positionOffsetY;
		finale85X = Sprite.position(mapPositions, 36, true) - positionOffsetX;
		finale85Y = Sprite.position(mapPositions, 36, false) - positionOffsetY;
		for (int i = 0; i < 12; i++) {
			popupTimers[i] = 0;
			popupX[i] = 0;
			popupY[i] = 0;
		}
	}

	/**
	 * Lists the active animals for the detail screens and picks the starting one: the selected
	 * animal when mode is 21 or the previous screen was 9, or the first animal of
	 * selectedEnclosure for mode 6.
	 */
	private void buildUnitList(int mode) {
		int count;
		if ((count = countBuilt(999)) > 0) {
			animalList = new int[count];
			int slot = 0;
			for (int i = 17; i <= 27; i++) {
				if (entities[i] != null && entities[i].active && entities[i].kind >= 3)
					animalList[slot++] = i;
			}
			animalListIndex = -1;
			int listIndex = 0;
			if (mode == 21 || previousState == 9) {
				// There is no bound here. selected must be one of animalList, or listIndex runs
				// past the end of the array.
				while (animalListIndex < 0) {
					if (animalList[listIndex] == selected) {
						animalListIndex = listIndex;
					}
					listIndex++;
				}
			} else if (mode == 6) {
				// At least one listed unit must have ownerIndex equal to selectedEnclosure, for the
				// same reason.
				while (animalListIndex < 0) {
					if (entities[animalList[listIndex]].ownerIndex == selectedEnclosure) {
						animalListIndex = listIndex;
					}
					listIndex++;
				}
			}

		} else {
			animalList = null;
		}
		detailTime = 0;
	}

	/**
	 * Reads the map table and measures the map from the frame data of sprites 4 to 7, then sets
	 * the era's camera bounds, the position offsets and the world scale.
	 */
	private void loadBoardLayout() {
		mapPositions = Platform.loadBytes(0x90006);
		int index = 0;
		short[] tableA = animations[4].getFrameData();
		short[] tableB = animations[5].getFrameData();
		short[] tableC = animations[6].getFrameData();
		short[] tableD = animations[7].getFrameData();
		int offsetA = animations[4].frameOffset + 1;
		int offsetB = animations[5].frameOffset + 1;
		int offsetC = animations[6].frameOffset + 1;
		int offsetD = animations[7].frameOffset + 1;
		mapTop = tableA[offsetA + 2];
		// For an era outside 0 to 2, topBound, rightBound, bottomBound and leftBound keep their
		// earlier values.
		if (era == 0 || era == 1 || era == 2) {
			topBound = mapTop;
		}
		// Eras 0 and 1 use partial extents on some sides; era 2 uses the full map on all four.
		mapRight = tableB[offsetB + 6] + tableC[offsetC + 6];
		if (era == 0) {
			rightBound = tableB[offsetB + 1] + tableA[offsetA + 6];
		} else if (era == 1 || era == 2) {
			rightBound = mapRight;
		}
		mapBottom = tableA[offsetA + 12] + tableD[offsetD + 12];
		if (era == 0) {
			bottomBound = tableA[offsetA + 12];
		} else if (era == 1) {
			bottomBound = tableA[offsetA + 7] + tableC[offsetC + 12];
		} else if (era == 2) {
			bottomBound = mapBottom;
		}
		mapLeft = tableB[offsetB + 16];
		if (era == 0 || era == 1) {
			leftBound = tableB[offsetB + 1];
		} else if (era == 2) {
			leftBound = mapLeft;
		}
		short firstValue = tableB[offsetB + 1];
		// Every position below subtracts positionOffsetX and positionOffsetY, which moves
		// mapPositions entry 1 to (tableB[offsetB + 1], 0). For example, if entry 1 has x 50 and
		// firstValue is 10, then positionOffsetX is 40, and an entry at x 70 becomes 30. So this
		// method must run before createUnits and initMapOffsets.
		positionOffsetX = Sprite.position(mapPositions, 1, true) - firstValue;
		positionOffsetY = Sprite.position(mapPositions, 1, false);
		worldWidth = 100000;
		// mapRight must not be zero, or this throws ArithmeticException. For example, a mapRight
		// of 250 gives a scale of 400.
		scale = worldWidth / mapRight;
		worldHeight = scale * mapBottom;
	}

	/**
	 * Starts the mini game for the selected animal when its stats[3] is above 30000, counting it
	 * for the achievements; otherwise message 148 names the animal.
	 */
	private void tryTrainUnit() {
		if (entities[selected].stats[3] > 30000) {
			miniGamesPlayed++;
			setScreen(7);
			// The mini game variant is the animal's kind minus 3.
			minigame.setup(0 + entities[selected].kind - 3);
		} else
			setMessage(Platform.format(Platform.getText(148), new String[] { entities[selected].name }));
	}

	/**
	 * Steps the map to the next era and rearranges the era units: eras 1 and 2 switch on more
	 * units and move unit 9 with a higher upgradeLevel and home tile, and era 0 switches them off
	 * again. Every branch ends with resetUnits, which also rebuilds freeCells for the new era.
	 */
	private void cycleEra() {
		era = era == 0 ? 1 : era == 1 ? 2 : 0;
		// This must come before the positions below, because loadBoardLayout recomputes
		// positionOffsetX and positionOffsetY for the new era.
		loadBoardLayout();
		if (era == 1) {
			entities[1].active = true;
			entities[7].active = true;
			entities[9].pixelX = Sprite.position(mapPositions, 31, true) - positionOffsetX;
			entities[9].pixelY = Sprite.position(mapPositions, 31, false) - positionOffsetY;
			entities[9].upgradeLevel = 1;
			entities[9].homeTile = 2 * gridColumns;
			resetUnits();
		} else if (era == 2) {
			entities[2].active = true;
			entities[3].active = true;
			entities[6].active = true;
			entities[9].pixelX = Sprite.position(mapPositions, 16, true) - positionOffsetX;
			entities[9].pixelY = Sprite.position(mapPositions, 16, false) - positionOffsetY;
			entities[9].upgradeLevel = 2;
			entities[9].homeTile = 5 * gridColumns;
			resetUnits();
		} else {
			entities[1].active = false;
			entities[7].active = false;
			entities[2].active = false;
			entities[3].active = false;
			entities[6].active = false;
			entities[9].homeTile = 0 * gridColumns;
			entities[9].pixelX = Sprite.position(mapPositions, 25, true) - positionOffsetX;
			entities[9].pixelY = Sprite.position(mapPositions, 25, false) - positionOffsetY;
			entities[9].upgradeLevel = 0;
			resetUnits();
		}
	}

	/**
	 * Loads sprite slot index from its resource id unless the slot is already filled. Slots with
	 * id -1 are not loaded here; all of them except slot 11 are copied from ShopScene in update
	 * before loading starts.
	 */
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
		if (ids[index] != -1) if (animations[index] == null) {
			animations[index] = new Sprite(Sprite.loadImage(ids[index]), true);
			// the listed indices skip the default setup
			if (index != 106 && index != 107 && index != 90 && index != 91 && index != 92 && index != 93 && index != 94
					&& index != 95 && index != 96 && index != 97 && index != 98 && index != 125 && index != 126
					&& index != 127 && index != 128 && index != 129 && index != 130 && index != 131 && index != 132
					&& index != 133 && index != 135 && index != 137 && index != 141 && index != 142 && index != 147
					&& index != 148 && index != 149 && index != 150 && index != 154 && index != 153 && index != 146)
				animations[index].setup(0, 1, true);
			// Slots 27, 84 and 85 get the default setup first and are then set up again with
			// false.
			if (index == 27 || index == 85 || index == 84)
				animations[index].setup(0, 1, false);
		}
	}

	/**
	 * Refreshes the anchor points of units 10 to 16; a build or upgrade changes the sprite they
	 * read from.
	 */
	private void loadAllAnchors() {
		for (int i = 10; i <= 16; i++)
			loadAnchors(i);
	}

	private void loadAnchors(int unit) {
		if (entities[unit] == null)
			return;
		// The sprite slot is baseSprite plus upgradeLevel, so units that share a baseSprite but
		// differ in upgradeLevel read different records.
		int spriteIndex = entities[unit].baseSprite + entities[unit].upgradeLevel;
		if (animations[spriteIndex] == null)
			return;
		short[] data = animations[spriteIndex].getFrameData();
		int cursor = animations[spriteIndex].frameOffset;
		short count = data[cursor];
		cursor++;
		// each record is five shorts; the second and third hold the coordinates
		entities[unit].anchors = new int[count * 2];
		// drawWorld uses the last pair for animals in state 2 and for dirt and clean effects, the
		// pair before it for animals in state 1 and the food sign, and unit 10's first pair for
		// animals away from home.
		for (int n = 0; n < count; n++) {
			entities[unit].anchors[n * 2] = data[cursor + n * 5 + 1];
			entities[unit].anchors[n * 2 + 1] = data[cursor + n * 5 + 2];
		}
	}

	private void initMapOffsets() {
		gridOriginX = Sprite.position(mapPositions, 8, true) - positionOffsetX;
		gridOriginY = Sprite.position(mapPositions, 8, false) - positionOffsetY;
		// cellStepX[0] and cellStepY[0] are one column step (entry 7 minus entry 8). Index [1] is
		// one row step (entry 18 minus entry 8). Both are differences, so the positionOffsetX and
		// positionOffsetY shift cancels out.
		cellStepX[0] = Sprite.position(mapPositions, 7, true) - Sprite.position(mapPositions, 8, true);
		cellStepX[1] = Sprite.position(mapPositions, 18, true) - Sprite.position(mapPositions, 8, true);
		cellStepY[0] = Sprite.position(mapPositions, 7, false) - Sprite.position(mapPositions, 8, false);
		cellStepY[1] = Sprite.position(mapPositions, 18, false) - Sprite.position(mapPositions, 8, false);
		// scale comes from loadBoardLayout, so that must run first.
		gridOriginX *= scale;
		gridOriginY *= scale;
		cellStepX[0] *= scale;
		cellStepY[0] *= scale;
		cellStepX[1] *= scale;
		cellStepY[1] *= scale;
		markVisible(0, 0);
	}

	/**
	 * Rebuilds freeCells so only the era's part of the grid is walkable: columns 0 to 3 of rows 0
	 * to 3 in era 0, all columns of rows 0 to 3 in era 1, and the whole grid in era 2.
	 */
	private void markVisible(int startX, int startY) {
		int endX = era == 0 ? 4 : gridColumns;
		int endY = era <= 1 ? 4 : gridRows;
		freeCells = new boolean[gridColumns * gridRows];
		for (int col = startX; col < endX; col++) {
			for (int row = startY; row < endY; row++) {
				int cell = row * gridColumns + col;
				freeCells[cell] = true;
			}
		}
		// Cell gridColumns * 4 - 1 (27 with 7 columns: column 6, row 3) is always blocked.
		freeCells[gridColumns * 4 - 1] = false;
	}

	/**
	 * Buys an item for an animal after rejecting the locked slot 25 and an item the animal already
	 * has. The item's boost raises floor, capped at 80000, and stats[2], capped at 100000; then
	 * the detail screen opens.
	 */
	private void buyItem(int unit, int item) {
		if (item == 25) {
			setMessage(Platform.getText(151));
			return;
		}
		if (item == entities[unit].firstItem || item == entities[unit].secondItem) {
			setMessage(Platform.getText(173));
			return;
		}
		if (reserveCoins(BalanceTables.itemPrices[item])) {
			// Items up to 8 fill firstItem and the rest fill secondItem. Either one rejects a
			// repeat above.
			if (item <= 8)
				entities[unit].firstItem = item;
			else
				entities[unit].secondItem = item;
			entities[unit].floor = Math.min(80000, entities[unit].floor + BalanceTables.itemBoosts[item]);
			entities[unit].stats[2] = Math.min(100000, entities[unit].stats[2] + BalanceTables.itemBoosts[item]);
			entities[unit].updateStats(1);
			int screen = 6;
			if (previousState == 21)
				screen = 21;
			setScreen(screen);
			// The unit list is rebuilt after the spend, while the list screen is still set, and
			// before the switch to screen 10.
			buildUnitList(state);
			setScreen(10);
			itemsBought++;
			checkUnlocks();
		} else
			setMessage(Platform.getText(149));
	}

	/**
	 * Moves the popups. A waiting popup's negative timer counts up until it starts; a running one
	 * rises 10 units per ms of delta and is collected when it reaches the bar height, adding
	 * popupValue to growth.
	 */
	private void updatePopups(int delta) {
		for (int i = 0; i < 12; i++) {
			if (popupTimers[i] != 0) {
				popupTimers[i] += delta;
				// 0 marks a free slot, so a waiting timer that lands on it becomes -1 and starts
				// on the next step.
				if (popupTimers[i] == 0)
					popupTimers[i] = -1;
				if (popupTimers[i] > 0) {
					popupY[i] -= delta * 10;
					animations[71].setFrame(0);
					short[] data = animations[71].getFrameData();
					int cursor = animations[71].frameOffset;
					cursor++;
					// The bar height from sprite 71's frame data, in the same 1/100000 screen
					// units as popupY. Example: 12 pixels on a 200 pixel screen gives 6000.
					int limit = data[cursor + 2] * 100000 / screenHeight;
					if (popupY[i] <= limit) {
						// Each popup adds popupValue, so popupsCollected rises by exactly
						// one.
						addGrowth(popupValue);
						popupTimers[i] = 0;
					}
				}
			}
		}
	}

	/**
	 * Queues amount popups at (x, y) in map pixels, started 500 ms apart, and adds amount to the
	 * day score.
	 */
	private void addPopups(int x, int y, int amount) {
		dayScore += amount;
		int step = 1;
		while (amount > 0) {
			for (int slot = 0; slot < 12; slot++) {
				if (popupTimers[slot] == 0) {
					popupTimers[slot] = step;
					popupX[slot] = x;
					// Example: y 80 on a 160 pixel high screen is stored as 50000.
					popupY[slot] = y * 100000 / screenHeight;
					slot = 12;
				}
			}
			amount--;
			// Each further popup starts 500 units of delta later: the first gets 1, the second
			// -499, the third -999. If all 12 slots are busy, that popup is lost, but dayScore
			// still counts it.
			step -= 500;
		}
	}

	/**
	 * Growth within the current bar of 63333, used for the fill. Example: 70000 shows 6667; the
	 * full 190000 shows a full bar instead of 1.
	 */
	private int displayedGrowth() {
		if (growth == 190000)
			return 63333;
		return growth % 63333;
	}

	private void addGrowth(int amount) {
		// popupsCollected counts whole multiples of popupValue, so addGrowth(0) and amounts below
		// popupValue add nothing to it.
		popupsCollected += amount / popupValue;
		pendingGrowth += amount;
		// The goal of 190000 is split into 18 integer steps. Stage 0 triggers at 10555 and stage
		// 17 at 190000. levelUpTimer restarts on every call until progress moves on.
		if (progress < 18 && growth + pendingGrowth >= (progress + 1) * 190000 / 18)
			levelUpTimer = 2000;
	}

	/**
	 * Paints the screen for the current state, then the banner and, while tutorialStep is above
	 * -1, the tutorial box.
	 */
	public final void drawScene(Graphics g) {
		if (state != -1) {
			g.setColor(0xffffff);
			g.fillRect(0, 0, Platform.getScreenWidth(), Platform.getScreenHeight());
		}

		if (overlayOpen) {
			// Hints 1 and 8 belong to the detail screen, so the animal view stays behind them;
			// every other popup shows the world.
			if (overlayKind == 1 || overlayKind == 8) {
				drawUnitDetail(g, false);
			}
			else {
				drawWorld(g);
			}

			if (overlayKind == 0)
				dialog.setValue(1, achievementIcon);
			
			dialog.paint(g, (screenWidth - dialog.width) >> 1, (screenHeight - dialog.height) >> 1);
		} else if (state == 0 || state == 34) {
			dialog.paint(g, (screenWidth - dialog.width) >> 1, (screenHeight - dialog.height) >> 1);
		} else if (state == 7) {
			minigame.paint(g);
			if (minigame.state == 99) {
				dialog.paint(g, (screenWidth - dialog.width) >> 1, (screenHeight - dialog.height) >> 1);
			}
		} else if (state == 10) {
			drawUnitDetail(g, false);
		} else if (state == 32) {
			drawWorld(g);
			// The first 10 seconds of the finale show black bars at the top and bottom, then the
			// progress bar; text 155 shows during the first 5 seconds.
			if (finaleTime < 10000) {
				g.setColor(0x000000);
				g.fillRect(0, 0, screenWidth, screenHeight / 14);
				g.fillRect(0, screenHeight - screenHeight / 12, screenWidth, screenHeight / 12);
			} else {
				drawProgressBar(g);
			}
			if (finaleTime < 5000) {
				font.drawString(g, Platform.getText(155), screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
			}
		} else if (messagingEnabled && state == 24) {
			drawUnitDetail(g, true);
		}  else if (state == 15 || state == 31) {
			drawWorld(g);
			if (unlocked[achievementIndex]) {
				dialog.setValue(0, achievementIcon);
			} else {
				dialog.setValue(0, 0);
			}
			
			dialog.paint(g, (screenWidth - dialog.width) >> 1, (screenHeight - dialog.height) >> 1);
			if (state == 31) {
				// arrows swing back and forth once every two seconds
				int n = clock % 2000;
				int x1 = (screenWidth - dialog.width) / 2 + animations[64].getWidth() / 8 - 30 * animations[64].getWidth() / 100 * Math.abs(1000 - n) / 1000;
				int y = screenHeight / 2;
				if (menuActions.length > 1) {
					animations[64].setFrame(0);
					animations[64].paint(g, x1, y);
					animations[64].setFrame(2);
					animations[64].paint(g, screenWidth - x1, y);
				}
			}
		} else if (state == 2 || state == 3) {
			dialog.paint(g, (screenWidth - dialog.width) >> 1, (screenHeight - dialog.height) >> 1);
		} else if (state == 11 || state == 13 || state == 17
				|| state == 33 || state == 30 || state == 35) {
			drawWorld(g);
			if (state == 17) {
				// The level dialog's value is 2 on levels 7, 10, 13 and 15, which gate menu
				// entries for units 13 to 16, 1 on the levels listed first and 3 on the rest.
				if (progress == 1 || progress == 3 || progress == 5 || progress == 6
						|| progress == 8 || progress == 11 || progress == 12
						|| progress == 14 || progress == 17 || progress == 18)
					dialog.setValue(0, 1);
				else if (progress == 7 || progress == 10 || progress == 13 || progress == 15)
					dialog.setValue(0, 2);
				else
					dialog.setValue(0, 3);
			}
			dialog.paint(g, (screenWidth - dialog.width) >> 1, (screenHeight - dialog.height) >> 1);
		} else if (state == 18) {
			drawWorld(g);
			drawProgressBar(g);
			drawChoices(g);
		} else if (state == 22) {
			drawWorld(g);
			drawUnitPanels(g, false);
			drawChoices(g);
		} else if (state == 8) {
			drawWorld(g);
			drawProgressBar(g);
			dialog.paint(g, (screenWidth - dialog.width) >> 1, (screenHeight - dialog.height) >> 1);
		} else if (state == 9) {
			drawWorld(g);
			drawUnitPanels(g, true);
		} else if (state == 36
				|| state == 37
				|| state == 38) {
			// loadStep is turned into a percentage, for example 79 gives 50.
			paintOverlay(g, 100 * loadStep / 158, true);
		} else if (messagingEnabled && state == 29) {
			MessageSender.paint(g);
		} else if (messagingEnabled && state == 28) {
			// Loader steps 0 to 6 map to 0 to 100 percent, so step 3 gives 50. The loader is made
			// by the first update in 28, which a paint can precede.
			paintOverlay(g, photoFilter == null ? 0 : photoFilter.step * 100 / 6, false);
		} else if (messagingEnabled && state == 23) {
			drawWorld(g);
			if (photo == null) {
				drawProgressBar(g);
				drawCorners(g);
			}
		} else if (messagingEnabled && state == 25) {
			drawWorld(g);
			if (photo == null) {
				font.drawString(g, Platform.getText(155), screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
				drawProgressBar(g);
				drawCorners(g);
			} else {
				font.drawString(g, Platform.getText(155), photo.getWidth() / 2, photo.getHeight() / 2,
						Graphics.HCENTER | Graphics.TOP);
			}
		} else if (messagingEnabled && state == 26) {
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(photo, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
			g.setColor(0xffffff);
			// The circle grows as photoDelay falls: 35 pixels across at photoDelay 250, 175 at
			// photoDelay 0 with blinkDelay 250.
			int r = 35 + (blinkDelay - photoDelay) * 140 / blinkDelay;
			g.fillArc(screenWidth / 2 - r / 2, screenHeight / 2 - r / 2, r, r, 0, 360);
		} else if (messagingEnabled && state == 27) {
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			dialog.paint(g, (screenWidth - dialog.width) >> 1, (screenHeight - dialog.height) >> 1);
		} else if (state == 20
				|| state == 21) {
			drawWorld(g);
			drawUnitPanels(g, false);
			drawOptions(g);
		} else if (state == 5 || state == 6 || state == 4) {
			drawWorld(g);
			drawOptions(g);
			// For actions 120, 103, 10, 8, 124 and 9 on the main board the progress bar shows;
			// other entries show the panels of the unit under the cursor.
			if (state == 5 && (menuActions[menuCursor] == 120 || menuActions[menuCursor] == 103
					|| menuActions[menuCursor] == 10 || menuActions[menuCursor] == 8
					|| menuActions[menuCursor] == 124 || menuActions[menuCursor] == 9))
				drawProgressBar(g);
			else if (state == 4)
				drawProgressBar(g);
			else
				drawUnitPanels(g, false);
		} else if (state == 12) {
			drawWorld(g);
			drawProgressBar(g);
		} else if (state == 14 || state == 19) {
			drawWorld(g);
			drawProgressBar(g);
			if (state == 19) {
				dialog.setValue(0, 0);
			}
			if (state == 14) {
				// A payment of 0 uses value 4 for the first slot; the second slot shows the reward
				// minus 1.
				if (entities[eventEntity].payment == 0) {
					dialog.setValue(0, 4);
				}
				dialog.setValue(1, entities[eventEntity].reward - 1);
			}
			dialog.paint(g, (screenWidth - dialog.width) >> 1, (screenHeight - dialog.height) >> 1);

		}

		drawBanner(g);

		if (tutorialStep > -1) {
			drawTutorial(g);
		}
	}

	/**
	 * Draws the map background and every active unit in entityOrder with its state overlays
	 * (appear, clean, shield, food and dirt signs), the decor and finale sprites tied to unit 7,
	 * the day units with the sprites of their targets, and last up to four help icons above
	 * animals with a very high or very low score.
	 */
	private void drawWorld(Graphics g) {
		g.setColor(0x504233);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// help icons to draw on top: triples of x, y, icon; the last slot holds the used length
		int[] helpIndex = new int[13];
		for (int i = 0; i < 31; i++) {
			int u = entityOrder[i];
			// Units that are missing, inactive, lack a sprite, or whose getPixelX returns -1 are not
			// drawn, and nothing tied to them below is drawn either.
			if (entities[u] == null || !entities[u].active || animations[entities[u].baseSprite
					+ entities[u].upgradeLevel] == null || entities[u].getPixelX(scale) == -1) {
				continue;
			}
			animations[entities[u].baseSprite + entities[u].upgradeLevel].setFrame(entities[u].frame);
			// A kind 1 unit with appearTimer running is drawn with the sprite just before its
			// current one plus the appear overlay, in place of the normal drawing.
			if (entities[u].kind == 1 && entities[u].appearTimer > 0) {
				if (entities[u].upgradeLevel > 0) {
					animations[entities[u].baseSprite + entities[u].upgradeLevel - 1].paint(g, entities[u].getPixelX(scale) - viewLeft,
							entities[u].getPixelY(scale) - viewTop);
				}
				animations[27].paint(g, entities[u].getPixelX(scale) - viewLeft, entities[u].getPixelY(scale) - viewTop);
			} else {
				int x = entities[u].getPixelX(scale) - viewLeft;
				int y = entities[u].getPixelY(scale) - viewTop;
				if (entities[u].kind >= 3 && (entities[u].state == 1 || entities[u].state == 2)) {
					if (entities[u].tile == entities[u].homeTile) {
						// State 1 anchors to the second-to-last pair in the owner's anchors,
						// state 2 to the last pair.
						int n = entities[entities[u].ownerIndex].anchors.length - (entities[u].state == 1 ? 4 : 2);
						x = entities[entities[u].ownerIndex].getPixelX(scale) -
								viewLeft + entities[entities[u].ownerIndex].anchors[n];
						y = entities[entities[u].ownerIndex].getPixelY(scale) -
								viewTop + entities[entities[u].ownerIndex].anchors[n + 1];
					} else {
						x = entities[10].getPixelX(scale) - viewLeft + entities[10].anchors[0];
						y = entities[10].getPixelY(scale) - viewTop + entities[10].anchors[1];
					}
				}

				if (entities[u].kind >= 2) {
					// Day units use frame 6 of sprite 39, and animals use frame kind minus 3.
					int d = entities[u].kind == 2 ? 6 : entities[u].kind - 3;
					animations[39].setFrame(d);
					int bd = 0;
					if (entities[u].kind == 2 && entities[u].action == 10) {
						// A triangle wave over 600 ticks, rising from 0 to 300 and back, scaled to
						// the height of sprite 56, so sprite 39 bobs during action 10.
						int w = 300 - Math.abs(300 - entities[u].ticks % 600);
						bd = w * animations[56].getHeight() / 600;
					}
					if (entities[u].state != 0 && entities[u].state != 2
							&& entities[u].state != 1) {
						animations[39].paint(g, x, y + bd);
					}
				}
				animations[entities[u].baseSprite + entities[u].upgradeLevel].paint(g, x, y);
				if (entities[u].cooldown > 0) {
					minigame.parallaxTime = entities[u].cooldown;
					minigame.paintParallax(g, x, y);
				}
				if (entities[u].appearTimer > 0) {
					int ny = 0;
					if (entities[u].kind >= 3) {
						ny = -(animations[27].getOffsetY() + animations[entities[u].baseSprite]
								.getHeight() / 2);
					}
					animations[27].paint(g, x, y + ny);
				}
				if (entities[u].cleanEffectTimer > 0) {
					if (entities[u].kind >= 3) {
						short[] frame = animations[entities[u].baseSprite].getFrameData();
						int ff = animations[entities[u].baseSprite].frameOffset + 1;
						x += frame[ff + 1];
						y += frame[ff + 2];
						// One frame per 100 ms of cleanEffectTimer: with 4 frames, a
						// cleanEffectTimer of 750 gives 7 % 4, frame 3.
						int cleanEffectFrame = entities[u].cleanEffectTimer / 100
								% animations[42].getFrameCount();
						animations[42].setFrame(cleanEffectFrame);
						animations[42].paint(g, x, y);
					} else {
						int n = entities[u].anchors.length - 2;
						x = entities[u].getPixelX(scale) - viewLeft + entities[u].anchors[n];
						y = entities[u].getPixelY(scale) - viewTop +
								entities[u].anchors[n + 1];
						int cleanEffectFrame = entities[u].cleanEffectTimer / 100
								% animations[42].getFrameCount();
						animations[42].setFrame(cleanEffectFrame);
						animations[42].paint(g, x, y);
					}
				}
				if (state != 12 && (entities[u].state == 0
						|| entities[u].state == 5)
						&& entities[u].cleanEffectTimer <= 0) {
					short[] frame = animations[entities[u].baseSprite].getFrameData();
					int ff = animations[entities[u].baseSprite].frameOffset + 1;
					int xx = x + frame[ff + 1];
					int yy = y + frame[ff + 2];
					// Sprite 43 steps one frame per 100 ms of clock for units in state 0 or 5
					// outside the day, unless a clean effect is showing.
					int shieldFrame = clock / 100
							% animations[43].getFrameCount();
					animations[43].setFrame(shieldFrame);
					animations[43].paint(g, xx, yy);
				}
				if (u >= 11 && u < 17) {
					// Three frames per enclosure: 2 above 30000 of stats[0], 1 above 0, and 0 when
					// empty. Example: unit 12 with 20000 gives 3 * 1 + 1 = 4.
					animations[40].setFrame(3 * (u - 11)
							+ (entities[u].stats[0] > 30000 ? 2
									: entities[u].stats[0] > 0 ? 1 : 0));
					int n = entities[u].anchors.length - 4;
					int xx = entities[u].getPixelX(scale) - viewLeft + entities[u].anchors[n];
					int yy = entities[u].getPixelY(scale) - viewTop +
							entities[u].anchors[n + 1];
					if (state != 12 && state != 14
							&& state != 19) {
						animations[40].paint(g, xx, yy);
					}
				}
				if (entities[u].kind == 1) {
					// The frame grows as stats[5] falls below 100000. Example: 50000 with 4 frames
					// gives 2; nothing is drawn at exactly 100000.
					int f = Math.max(0,
							Math.min((100000 - entities[u].stats[5])
									* animations[41].getFrameCount() / 100000,
									animations[41].getFrameCount() - 1));
					if (entities[u].stats[5] < 100000) {
						animations[41].setFrame(f);
						int n = entities[u].anchors.length - 2;
						int xx = entities[u].getPixelX(scale) - viewLeft + entities[u].anchors[n];
						int yy = entities[u].getPixelY(scale) - viewTop +
								entities[u].anchors[n + 1];
						animations[41].paint(g, xx, yy);
					}
				}
			}
			if (u == 5) {
				// setFrame gets the current frame plus 1, or plus 2 during the day, and the sprite
				// is drawn at unit 5's position.
				animations[2].setFrame(animations[2].frame + 1
						+ (state == 12 ? 1 : 0));
				animations[2].paint(g, entities[u].getPixelX(scale) - viewLeft, entities[u].getPixelY(scale) - viewTop);
			}
			// Decor 8, 9 and 10 appear from levels 17, 8 and 11, drawn in unit 7's place in the
			// order so they share its depth.
			if (u == 7 && progress >= 17) {
				animations[8].setFrame(decor8Frame);
				animations[8].paint(g, decor8X - viewLeft, decor8Y - viewTop);
			}
			if (u == 7 && progress >= 8) {
				animations[9].setFrame(decor9Frame);
				animations[9].paint(g, decor9X - viewLeft, decor9Y - viewTop);
			}
			if (u == 7 && progress >= 11) {
				animations[10].setFrame(decor10Frame);
				animations[10].paint(g, decor10X - viewLeft, decor10Y - viewTop);
			}
			if (u == 7 && (state == 32 || state == 25)) {
				animations[84].setFrame(0);
				// The animation repeats every 20 s of finaleTime.
				animations[84].setTime(finaleTime % 20000);
				animations[84].paint(g, finale84X - viewLeft, finale84Y - viewTop);
			}
			if (entities[u].kind == 2) {
				int x = entities[u].getPixelX(scale) - viewLeft;
				int y = entities[u].getPixelY(scale) - viewTop;
				// The ones digit of appearanceCode selects a sprite from 56 and the tens digit one
				// from 50; both use the unit's current frame.
				animations[56 + entities[u].appearanceCode % 10].setFrame(entities[u].frame);
				animations[56 + entities[u].appearanceCode % 10].paint(g, x, y);
				animations[50 + entities[u].appearanceCode / 10].setFrame(entities[u].frame);
				animations[50 + entities[u].appearanceCode / 10].paint(g, x, y);
				int cy = entities[u].posY / scale - viewTop;
				if (entities[u].action == 10) {
					int b = entities[entities[u].target].baseSprite;
					// Alternates frames 21 and 22 every frame time: with a frame time of 500 and
					// clock 700, 700 % 1000 / 500 gives 1, so frame 22.
					int f = 21
							+ (clock % (2 * BalanceTables.frameTimes[entities[u].wantedKind - 3]))
							/ BalanceTables.frameTimes[entities[u].wantedKind
									- 3];
					animations[b].setFrame(f);
					int xx = cy + cellStepY[0] / scale;
					int yy = x - cellStepX[0] / scale;
					animations[b].paint(g, yy, xx);
				} else if (entities[u].action == 15) {
					int b = entities[entities[u].target].baseSprite;
					animations[b].setFrame(16);
					int xx = cy + cellStepY[0] / scale;
					int yy = x - cellStepX[0] / scale;
					animations[b].paint(g, yy, xx);
				} else if (entities[u].action == 11 || entities[u].action == 14) {
					animations[39].setFrame(entities[u].wantedKind - 3);
					int b = entities[entities[u].target].baseSprite;
					animations[b].setFrame(entities[u].frame);
					int xx = cy + cellStepY[0] / scale;
					int yy = x - cellStepX[0] / scale;
					animations[39].paint(g, yy, xx);
					animations[b].paint(g, yy, xx);
				}
			}
			if (entities[u].kind >= 3) {
				// Each animal's icon has its own window of 7500 ms in a 24000 ms cycle, starting
				// (u - 17) * 1500 ms in. Example: unit 19 shows from 3000 to 10500 ms. At most
				// four icons fit in helpIndex.
				if ((entities[u].score > 80000 || entities[u].score < 30000)
						&& clock % 24000 > (u - 17) * 1500
						&& clock % 24000 < (u - 17 + 5) * 1500
						&& helpIndex[helpIndex.length - 1] < 12
						&& entities[u].state != 1
						&& entities[u].state != 2) {
					int x = entities[u].getPixelX(scale) - viewLeft;
					int y = entities[u].getPixelY(scale) - viewTop;
					short[] frame = animations[entities[u].baseSprite].getFrameData();
					int ff = animations[entities[u].baseSprite].frameOffset + 1;
					int xx = x + frame[ff + 1];
					int yy = y + frame[ff + 2];
					helpIndex[helpIndex[helpIndex.length - 1] + 0] = xx;
					helpIndex[helpIndex[helpIndex.length - 1] + 1] = yy;
					if (entities[u].score > 80000) {
						helpIndex[helpIndex[helpIndex.length - 1] + 2] = 2;
					} else {
						helpIndex[helpIndex[helpIndex.length - 1] + 2] = 1;
					}
					helpIndex[helpIndex.length - 1] += 3;
				}
			}
		}
		// The icons are drawn after all units, so no unit covers them.
		for (int h = 0; h < helpIndex[helpIndex.length - 1]; h += 3) {
			int x = helpIndex[h + 0];
			int y = helpIndex[h + 1];
			if (helpIndex[h + 2] == 2)
				animations[76].paint(g, x, y);
			else
				animations[77].paint(g, x, y);

		}
		if (state == 32 || state == 25) {
			animations[85].setFrame(0);
			animations[85].paint(g, finale85X - viewLeft, finale85Y - viewTop);
			// Sprite 85 is painted twice: once as a still frame 0 and once running on finaleTime.
			animations[85].setFrame(0);
			animations[85].setTime(finaleTime % 20000);
			animations[85].paint(g, finale85X - viewLeft, finale85Y - viewTop);
		}
	}

	/**
	 * Draws the board menu: the pointer over the unit the entry concerns, the row of five action
	 * buttons on screens 6, 21 and 4, the swinging arrows and the label of the current entry.
	 * Nothing is drawn in the tutorial steps that block input.
	 */
	private void drawOptions(Graphics g) {
		if (tutorialStep == 0 || tutorialStep == 1
				|| tutorialStep == 4 || tutorialStep == 9 ||
				tutorialStep == 10) {
			return;
		}
		int x = -1;
		int y = -1;
		if (state == 5) {
			if (menuActions[menuCursor] > 0 && menuActions[menuCursor] < 31) {
				x = entities[menuActions[menuCursor]].getPixelX(scale) - viewLeft;
				y = entities[menuActions[menuCursor]].getPixelY(scale) - viewTop;
			} else
				if (menuActions[menuCursor] >= 103
						&& menuActions[menuCursor] <= 109) {
					int u = 10 + menuActions[menuCursor] - 103;
					x = entities[u].getPixelX(scale) - viewLeft;
					y = entities[u].getPixelY(scale) - viewTop;
					animations[entities[u].baseSprite].setFrame(1);
					// For a build action, frame 1 of the unit's sprite is drawn as a preview, then
					// the frame is set back to 0.
					animations[entities[u].baseSprite].paint(g, x, y);
					animations[entities[u].baseSprite].setFrame(0);
				} else if (menuActions[menuCursor] == 124) {
					x = (cameraX / scale) - viewLeft;
					y = (cameraY / scale) - viewTop;
				}
		} else if (state == 6) {
			x = entities[selectedEnclosure].getPixelX(scale) - viewLeft;
			y = entities[selectedEnclosure].getPixelY(scale) - viewTop;
		} else if (state == 20
				|| state == 21) {
			x = entities[selected].getPixelX(scale) - viewLeft;
			y = entities[selected].getPixelY(scale) - viewTop - animations[entities[selected].baseSprite].getHeight() / 2;
		} else if (state == 4) {
			x = entities[9].getPixelX(scale) - viewLeft;
			y = entities[9].getPixelY(scale) - viewTop;
		}

		if (x != -1 && y != -1) {
			animations[65].paint(g, x, y);
		}

		int size = animations[67].getWidth();
		int yPos = screenHeight - (bannerTimer > 0 ? bannerHeight : 0);
		// The clip is three buttons wide and ends above the banner while it shows.
		g.setClip(screenWidth / 2 - 3 * size / 2, 0, 3 * size, yPos);

		if (menuCooldown > 0) {
			// During the cooldown the buttons slide up into place: at 700 they sit one full button
			// height lower.
			yPos += menuCooldown * animations[67].getHeight() / 700;
		}

		// horizontal offset while the buttons slide to a new selection
		int delta = 0;
		if (slideTimer > 0 && menuCursor != previousMenuCursor) {
			// Slide offset scales with slideTimer: with slideTimer 500 and size 40 the row shifts 20
			// pixels, left when slideDirection is 1.
			delta = slideDirection == 1 ? (-(slideTimer * size) / 1000) : (slideTimer * size)
					/ 1000;
		} else {
			// Once the slide finishes or menuCursor equals previousMenuCursor, slideTimer is cleared
			// so later frames draw unshifted.
			slideTimer = 0;
		}

		if (state == 6 || state == 21
				|| state == 4) {
			int xPos = screenWidth / 2 + delta - 2 * size;
			for (int i = 0; i < 5; i++) {
				// Five buttons around the selection wrap around the list: with 3 actions and
				// menuCursor 0, the first slot shows action 1.
				int a = (menuCursor - 2 + i + menuActions.length) % menuActions.length;
				int yG = yPos - 2 * animations[67].getHeight() / 3;
				// Only the centre slot, once the cooldown is over, is drawn raised with the
				// highlighted icon frame; the others use even frames.
				if (a == menuCursor && menuCooldown == 0 && i == 2) {
					yG -= animations[67].getHeight() / 3;
					animations[67].paint(g, xPos, yG);
					animations[69].setFrame(menuIcons[a] * 2 + 1);
					animations[69].paint(g, xPos, yG);
				} else {
					if (state == 6) {
						animations[66].setFrame(selectedEnclosure - 11);
					} else if (state == 21) {
						animations[66].setFrame(entities[selected].ownerIndex - 11);
					} else {
						animations[66].setFrame(0);
					}
					animations[66].paint(g, xPos, yG);
					animations[69].setFrame(menuIcons[a] * 2);
					animations[69].paint(g, xPos, yG);
				}
				xPos += size;
			}
			if (menuCooldown == 0) {
				int xPos2 = screenWidth / 2 + delta;
				int yH = yPos - 3 * animations[67].getHeight() / 3;
				animations[68].paint(g, xPos2, yH);
			}
		}

		g.setClip(0, 0, screenWidth, yPos);
		if (menuCooldown == 0) {
			int n = clock % 2000;
			// The arrows sit outside the label: 1.5 buttons from the centre on screens 6 and 21,
			// and elsewhere at least half the width of the label's last line.
			int w = state == 6 || state == 21 ? 3 * size / 2 : Math.max(3 * size / 2,
							font.stringWidth(menuLabels[menuCursor][menuLabels[menuCursor].length - 1]) / 2);
			int x2 = screenWidth / 2 - w - animations[67].getWidth() / 2
					- 30 * animations[64].getWidth() / 100 * Math.abs(1000 - n)
					/ 1000;
			y = yPos - 18;
			if (menuActions.length > 1) {
				animations[64].setFrame(slideTimer > 0 && slideDirection == 1 ? 1 : 0);
				animations[64].paint(g, x2, y);
				animations[64].setFrame(slideTimer > 0 && slideDirection == 2 ? 3 : 2);
				animations[64].paint(g, screenWidth - x2, y);
			}
		}
		if (state == 6 || state == 21
				|| state == 4) {
			y = yPos - 3 * animations[67].getHeight() / 2 - font.getHeight();
		} else {
			y -= font.getHeight() / 2;
		}
		int cx = screenWidth / 2;
		if (menuCooldown == 0) {
			int yy = y - font.getHeight() * (menuLabels[menuCursor].length - 1);
			for (int i = 0; i < menuLabels[menuCursor].length; i++) {
				font.drawString(g, menuLabels[menuCursor][i], cx, yy, Graphics.HCENTER
						| Graphics.TOP);
				yy += font.getHeight();
			}
		}
		// Restores the full clip so the banner and tutorial box drawn afterwards are not cut off.
		g.setClip(0, 0, screenWidth, screenHeight);

	}

    /**
     * Draws the growth bar at the top centre with its fill, six ticks, the mark for the next
     * level, the pending marker, the day pointer, the coin count and the popups; none of it is
     * drawn in tutorial steps 0 and 1.
     */
    private void drawProgressBar(Graphics graphics) {
        if (tutorialStep != 0 && tutorialStep != 1) {
            // Frame 6 + growthStage is drawn under the bar's frame 0.
            animations[71].setFrame(6 + growthStage);
            animations[71].paint(graphics, screenWidth / 2, 0);
            animations[71].setFrame(0);
            animations[71].paint(graphics, screenWidth / 2, 0);
            short[] frameData = animations[71].getFrameData();
            int offset = animations[71].frameOffset;
            animations[71].setFrame(1);
            // Clips the fill frame to the part of the bar reached. A displayedGrowth of 63333 fills
            // it fully; 31666 on a 60-pixel bar gives a 29-pixel clip.
            graphics.setClip(screenWidth / 2 + frameData[offset + 2], 0 + frameData[offset + 3], frameData[offset + 4] * displayedGrowth() / 63333, frameData[offset + 5]);
            animations[71].paint(graphics, screenWidth / 2, 0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            int markFrame = 2;
            for (int step = 1; step < 7; step++) {
                animations[71].setFrame(2);
                animations[71].paint(graphics, screenWidth / 2 + frameData[offset + 2] + frameData[offset + 4] / 6 * step, 0);
            }
            // The mark goes on the tick of the next level within the current bar: slot (progress +
            // 1) % 6, with 0 meaning the last tick. Example: progress 9 gives level 10, frame 3 on
            // slot 4. Levels 1, 6, 12 and 18 get no mark.
            if (progress + 1 != 7 && progress + 1 != 10 && progress + 1 != 13 && progress + 1 != 15) {
                if (progress + 1 == 13 || progress + 1 == 3 || progress + 1 == 5 || progress + 1 == 14 || progress + 1 == 11 || progress + 1 == 8 || progress + 1 == 17) {
                    markFrame = 4;
                } else if (progress + 1 == 2 || progress + 1 == 4 || progress + 1 == 9 || progress + 1 == 16) {
                    markFrame = 5;
                }
            } else {
                markFrame = 3;
            }
            if (markFrame != 2) {
                animations[71].setFrame(markFrame);
                int slot;
                if ((slot = (progress + 1) % 6) == 0) {
                    slot = 6;
                }
                animations[71].paint(graphics, screenWidth / 2 + frameData[offset + 2] + frameData[offset + 4] * slot / 6, 0);
            }
            if (pendingGrowth > 0) {
                // While growth is still draining, sprite 75 marks the current edge of the fill.
                int markerX = screenWidth / 2 + frameData[offset + 2] + frameData[offset + 4] * displayedGrowth() / 63333;
                animations[75].paint(graphics, markerX, 0);
            }
            if (state == 12) {
                int arrowX;
                int arrowY;
                // The arrow follows the active actor only while it is alive and the timer is at
                // most 30000 + era*10000, which is 40000 in era 1. Otherwise it
                // points at unit 8. It is raised by the stacked heights of sprites 44, 50 and 56.
                if (entities[eventEntity].active && roundTime <= 30000 + era * 10000) {
                    arrowX = entities[eventEntity].getPixelX(scale) - viewLeft;
                    arrowY = entities[eventEntity].getPixelY(scale) - viewTop - animations[44].getHeight() - animations[50].getHeight() - animations[56].getHeight();
                } else {
                    arrowX = entities[8].getPixelX(scale) - viewLeft;
                    arrowY = entities[8].getPixelY(scale) - viewTop;
                }
                animations[65].paint(graphics, arrowX, arrowY);
            }
            drawCoins(graphics);
            drawPopups(graphics);
        }
    }

    /**
     * Draws up to three animal panels in a row near the top: the name, or every other second the
     * icons of up to three stats at or below 30 percent, plus a score bar. With highlight set, the
     * panel under panelCursor is framed and the prompt text 162 is drawn.
     */
    private void drawUnitPanels(Graphics graphics, boolean highlight) {
        int side;
        // In state 5 the side comes from the current action instead of selectedEnclosure.
        if (state == 5) {
            side = menuActions[menuCursor];
        } else {
            side = selectedEnclosure;
        }
        int[] shown = new int[3];
        int count = 0;
        // Only units 17..27 of the given side that are active and of kind 3 or more are listed.
        for (int index = 17; index <= 27; index++) {
            if (entities[index] != null && entities[index].ownerIndex == side && entities[index].active && entities[index].kind >= 3) {
                shown[count++] = index;
            }
        }
        if (state == 20 || state == 21 || state == 22 && previousState == 21) {
            shown[0] = selected;
            count = 1;
        }
        int x = screenWidth / 2 - animations[72].getWidth() - 15;
        for (int panel = 0; panel < count; panel++) {
            int y;
            int top = y = 2 + animations[74].getHeight();
            int left = x - animations[72].getWidth() / 2 - animations[70].getWidth() / 2;
            y += 2;
            x += 2;
            int[] lowValues = new int[6];
            int[] lowStats = new int[6];
            boolean[] flags = new boolean[6];
            int lowCount = 0;
            for (int stat = 0; stat < 6; stat++) {
                int percent;
                // Example: a stat of 25000 gives 25 percent and counts as low; stats[1] is never
                // listed.
                if ((percent = entities[shown[panel]].stats[stat] * 100 / 100000) <= 30 && stat != 1) {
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
                for (int i = 0; i < lowCount; i++) {
                    // Selection sort: each pass takes the lowest remaining percent, so the weakest
                    // stat comes first.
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
                int iconX = -(animations[72].getWidth() / 2) + animations[70].getWidth() / 2 - 3;
                int iconY = y + animations[70].getHeight() / 2;
                for (int i = 0; i < lowCount && i < 3; i++) {
                    if (sortedFlags[i]) {
                        animations[70].setFrame(6);
                    } else {
                        animations[70].setFrame(7);
                    }
                    animations[70].paint(graphics, x + iconX, iconY);
                    animations[70].setFrame(sortedStats[i]);
                    animations[70].paint(graphics, x + iconX, iconY);
                    iconX += animations[70].getWidth() + 1;
                }
                barY = iconY + animations[70].getHeight() / 2;
            } else {
                int max = Math.max(0, font.getHeight() - animations[70].getHeight());
                font.drawString(graphics, entities[shown[panel]].name, x, y - max, Graphics.HCENTER | Graphics.TOP);
                barY = y + animations[70].getHeight() / 2 * 2;
            }
            int healthY = barY + animations[72].getHeight();
            // Score bar, drawn with icon frame 8.
            drawStatBar(graphics, entities[shown[panel]].score * 100 / 100000, 8, x, healthY);
            x += animations[72].getWidth() + 2;
            int bottom = healthY + (animations[72].getHeight() + 2);
            int width = x - left - animations[72].getWidth() / 2 + animations[70].getWidth() / 2 - 3;
            int height = bottom - top;
            // panelCursor picks which panel gets the yellow (0xFFFF00) frame. The frame widens to
            // the name when the name is wider than the panel.
            if (panelCursor == panel && highlight) {
                graphics.setColor(16776960);
                if (font.stringWidth(entities[shown[panel]].name) > width) {
                    left = x - animations[72].getWidth() - 2 - font.stringWidth(entities[shown[panel]].name) / 2;
                    width = font.stringWidth(entities[shown[panel]].name);
                }
                graphics.drawRect(left, top, width, height);
            }
            x += 11;
        }
        if (state == 9) {
            int arrowX = entities[selected].getPixelX(scale) - viewLeft;
            int arrowY = entities[selected].getPixelY(scale) - viewTop - animations[entities[selected].baseSprite].getHeight() / 2;
            animations[65].paint(graphics, arrowX, arrowY);
        }
        if (highlight) {
            font.drawString(graphics, Platform.getText(162), screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
        }
        drawCoins(graphics);
        drawPopups(graphics);
    }

    private void drawPopups(Graphics graphics) {
        for (int i = 0; i < 12; i++) {
            if (popupTimers[i] > 0) {
                // The popup frame advances every 100 timer units and holds on the last frame.
                // popupY is in 1/100000 of screen height, so 50000 is mid-screen. popupX is in
                // map pixels, so viewLeft is subtracted.
                int sway = sin(popupTimers[i] / 5 % 360) * 2 * animations[62].getWidth() / 10000;
                animations[62].setFrame(Math.min(popupTimers[i] / 100, animations[62].getFrameCount() - 1));
                animations[62].paint(graphics, popupX[i] - viewLeft + sway, popupY[i] * screenHeight / 100000);
            }
        }
    }

    /**
     * Draws the coins right-aligned at the top right, one digit sprite per place up to six digits,
     * with the coin icon to their left.
     */
    private void drawCoins(Graphics graphics) {
        int x = this.screenWidth;
        int y = 2 + animations[73].getOffsetY();
        for (int place = 1; place < 1000000; place *= 10) {
            if (coins / place > 0 || place == 1) {
                x -= animations[73].getWidth();
                // Example: coins 305 at place 10 gives 30 - 3 * 10 = 0. Places above the highest
                // digit are skipped, but 0 still shows one digit.
                int digit = coins / place - coins / (place * 10) * 10;
                animations[73].setFrame(digit);
                animations[73].paint(graphics, x, y);
            }
        }
        int iconX = x - (animations[73].getWidth() + (animations[74].getWidth() - animations[74].getOffsetX()));
        animations[74].paint(graphics, iconX, y);
    }

    /**
     * Black strip at the bottom holding the banner lines, drawn while bannerTimer runs.
     */
    private void drawBanner(Graphics graphics) {
        if (bannerTimer > 0) {
            graphics.setColor(0);
            graphics.fillRect(0, screenHeight - bannerHeight, screenWidth, bannerHeight + 2 - Platform.getMenuHeight());
            for (int line = 0; line < bannerLines.length; line++) {
                font.drawString(graphics, bannerLines[line], screenWidth / 2, screenHeight - bannerHeight + 1 + line * (font.getHeight() + 1), Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    /**
     * Draws the detail view of animalList[animalListIndex]: the mini game scene as background,
     * browse arrows, the name, a portrait chosen by health, the two item sprites at attachment
     * points from the portrait's frame data, and six stat bars. In the full photo view the stat
     * bars are left out, and without a photo the corner frame is drawn.
     */
    private void drawUnitDetail(Graphics graphics, boolean fullView) {
        // One row per animal 17 to 27: normal, healthy and weak portrait slots.
        int[][] portraits = {new int[]{90, 93, 96}, new int[]{91, 94, 97}, new int[]{92, 95, 98},
                new int[]{125, 128, 131}, new int[]{126, 129, 132}, new int[]{127, 130, 133},
                new int[]{147, 148, 149}, new int[]{137, 138, 139}, new int[]{144, 144, 144},
                new int[]{106, 106, 106}, new int[]{107, 107, 107}};
        int unit = animalList[animalListIndex];
        int spriteIndex = portraits[unit - 17][0];
        int offsetY = -screenHeight / 16;
        if (spriteIndex >= 28 && spriteIndex <= 35 || unit == 24) {
            offsetY = -screenHeight;
        }
        minigame.paintScene(graphics, entities[unit].kind - 3, 0, offsetY * 100000 / this.screenWidth);
        if (countBuilt(999) > 1 && (!messagingEnabled || photo == null)) {
            animations[64].setFrame(0);
            animations[64].paint(graphics, animations[64].getWidth(), animations[64].getHeight() / 2);
            animations[64].setFrame(2);
            animations[64].paint(graphics, this.screenWidth - animations[64].getWidth(), animations[64].getHeight() / 2);
        } else if (countBuilt(999) > 1 && (!messagingEnabled || photo == null)) {
            font.getHeight();
            font.getHeight();
            font.drawString(graphics, "<<", 4 - clock % 600 / 200, 0, 20);
            font.drawString(graphics, ">>", this.screenWidth - (4 - clock % 600 / 200), 0, 24);
        }
        if ((!messagingEnabled || photo == null) && screenHeight > 70) {
            font.drawString(graphics, entities[unit].name, this.screenWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);
        }
        font.getHeight();
        int health;
        // A score of 80 percent or more picks the healthy portrait, and below 30 the weak one.
        boolean healthy = (health = entities[unit].score * 100 / 100000) >= 80;
        boolean weak = health < 30;
        if (healthy) {
            spriteIndex = portraits[unit - 17][1];
        } else if (weak) {
            spriteIndex = portraits[unit - 17][2];
        }
        if (unit == 25) {
            if (healthy) {
                animations[spriteIndex].setFrame(1);
            } else if (weak) {
                animations[spriteIndex].setFrame(2);
            } else {
                animations[spriteIndex].setFrame(0);
            }
        }
        portraitSprite = spriteIndex;
        int gap = screenHeight / 50;
        int margin = this.screenWidth / 15;
        int baseY;
        if (messagingEnabled && fullView) {
            baseY = (screenHeight >> 1) - (animations[spriteIndex].getHeight() >> 1) + animations[spriteIndex].getOffsetY();
        } else {
            baseY = screenHeight - 4 * animations[72].getHeight() - 2 * gap - Platform.getMenuHeight() - 20;
            if (unit == 24) {
                baseY -= gap;
            }
        }
        if (unit == 23) {
            animations[150].paint(graphics, this.screenWidth >> 1, baseY);
        } else if (unit == 24) {
            animations[157].paint(graphics, this.screenWidth >> 1, baseY);
        }
        animations[spriteIndex].paint(graphics, this.screenWidth >> 1, baseY);
        short firstItemX = 0;
        int secondItemX = this.screenWidth;
        int firstItemY = baseY;
        int secondItemY = baseY;
        short[] frameData = null;
        int offset = 0;
        // Frame parts of type 7 and 8 mark where the two items are attached
        if (spriteIndex < 28 || spriteIndex > 35) {
            frameData = animations[spriteIndex].getFrameData();
            offset = animations[spriteIndex].frameOffset;
            // Each frame part is five shorts after the count, starting with its type, x and y.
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
        // Units 26 and 27 draw an extra sprite 108 at the portrait's type 0 part; its frame
        // follows health, and its own type 8 part moves the second item onto it.
        if (unit == 26 || unit == 27) {
            short extraX = 0;
            short extraY = 0;
            for (int part = 0; part < frameData[offset]; part++) {
                if (frameData[offset + part * 5 + 1] == 0) {
                    extraX = frameData[offset + part * 5 + 2];
                    extraY = frameData[offset + part * 5 + 3];
                }
            }
            if (healthy) {
                animations[108].setFrame(2);
            } else if (weak) {
                animations[108].setFrame(0);
            } else {
                animations[108].setFrame(1);
            }
            short[] extraData = animations[108].getFrameData();
            int extraOffset = animations[108].frameOffset;
            for (int part = 0; part < extraData[extraOffset]; part++) {
                if (extraData[extraOffset + part * 5 + 1] == 8) {
                    secondItemX = extraData[extraOffset + part * 5 + 2];
                    secondItemY = extraData[extraOffset + part * 5 + 3];
                }
            }
            secondItemX += extraX;
            secondItemY += extraY;
            animations[108].paint(graphics, (this.screenWidth >> 1) + extraX, baseY + extraY);
        }
        if (entities[unit].firstItem != -1) {
            animations[87].setFrame(entities[unit].firstItem);
            animations[87].paint(graphics, (this.screenWidth >> 1) + firstItemX, baseY + firstItemY);
        }
        if (entities[unit].secondItem != -1) {
            animations[87].setFrame(entities[unit].secondItem);
            animations[87].paint(graphics, (this.screenWidth >> 1) + secondItemX, baseY + secondItemY);
        }
        // A full view without a photo draws the corner frame and returns before the stat
        // grid.
        if (messagingEnabled && fullView) {
            if (photo == null) {
                drawCorners(graphics);
                return;
            }
        } else {
            // Three rows of two bars: score and stats[0], stats[3] and stats[5], then stats[2] and
            // stats[4], each with its own icon frame.
            int rowY = screenHeight - 3 * animations[72].getHeight() - 2 * gap - Platform.getMenuHeight();
            int leftX = this.screenWidth / 2 - animations[72].getWidth() / 2 - margin;
            drawStatBar(graphics, entities[unit].score * 100 / 100000, 8, leftX, rowY);
            int rightX = this.screenWidth / 2 + animations[72].getWidth() / 2 + margin;
            drawStatBar(graphics, entities[unit].stats[0] * 100 / 100000, 0, rightX, rowY);
            rowY += animations[72].getHeight() + gap;
            leftX = this.screenWidth / 2 - animations[72].getWidth() / 2 - margin;
            drawStatBar(graphics, entities[unit].stats[3] * 100 / 100000, 3, leftX, rowY);
            rightX = this.screenWidth / 2 + animations[72].getWidth() / 2 + margin;
            drawStatBar(graphics, entities[unit].stats[5] * 100 / 100000, 5, rightX, rowY);
            rowY += animations[72].getHeight() + gap;
            leftX = this.screenWidth / 2 - animations[72].getWidth() / 2 - margin;
            drawStatBar(graphics, entities[unit].stats[2] * 100 / 100000, 2, leftX, rowY);
            rightX = this.screenWidth / 2 + animations[72].getWidth() / 2 + margin;
            drawStatBar(graphics, entities[unit].stats[4] * 100 / 100000, 4, rightX, rowY);
        }
    }

    // percent is 0..100; icon is the frame of the stat icon drawn left of the bar
    private void drawStatBar(Graphics graphics, int percent, int icon, int x, int y) {
        animations[70].setFrame(icon);
        animations[70].paint(graphics, x - animations[72].getWidth() / 2 - 2, y);
        animations[72].setFrame(0);
        animations[72].paint(graphics, x, y);
        short[] frameData = animations[72].getFrameData();
        int offset = animations[72].frameOffset;
        // The fill frame is 1 from 80 percent, 2 above 30 and 3 otherwise. The clip cuts the fill
        // to percent of the bar width: 50 percent of a width of 40 gives 20.
        if (percent >= 80) {
            animations[72].setFrame(1);
        } else if (percent > 30) {
            animations[72].setFrame(2);
        } else {
            animations[72].setFrame(3);
        }
        graphics.setClip(x + frameData[offset + 2], y + frameData[offset + 3], frameData[offset + 4] * percent / 100, frameData[offset + 5]);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        animations[72].paint(graphics, x, y);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the choice strip: a framed box with the current label and three icons, with arrows
     * when there are more than three choices. Decor choices use sprite 86 and item choices sprite
     * 88.
     */
    private void drawChoices(Graphics graphics) {
        if (choiceIds != null) {
            int iconSprite = 86;
            if (state == 22) {
                iconSprite = 88;
            }
            int cellWidth = animations[67].getWidth() + 2;
            int cellHeight = animations[67].getHeight() + 3;
            dialog.fill(graphics, (screenWidth >> 1) - cellWidth * 3, (screenHeight >> 1) - cellHeight, cellWidth * 6, cellHeight * 2 + font.getHeight());
            Dialog.drawBorder(graphics, (screenWidth >> 1) - cellWidth * 3, (screenHeight >> 1) - cellHeight, cellWidth * 6, cellHeight * 2 + font.getHeight());
            font.drawString(graphics, choiceLabels[choiceIndex], screenWidth >> 1, (screenHeight >> 1) + cellHeight, Graphics.HCENTER | Graphics.TOP);
            if (choiceIds.length > 3) {
                animations[64].setFrame(0);
                animations[64].paint(graphics, (screenWidth >> 1) - cellWidth * 5 / 2 + animations[64].getWidth() / 8, screenHeight >> 1);
            }
            if (choiceIds.length > 3) {
                animations[64].setFrame(2);
                animations[64].paint(graphics, (screenWidth >> 1) + cellWidth * 5 / 2 - animations[64].getWidth() / 8, screenHeight >> 1);
            }
            int[] visible = new int[3];
            int first = 0;
            int last = 2;
            int focus = 1;
            // Three neighbouring codes show, the current one highlighted: in the middle, or at the
            // first or last position at the ends. Example: 5 choices at index 4 show codes 2, 3
            // and 4 with focus 2. Every table row gives at least three choices.
            if (choiceIndex == choiceIds.length - 1) {
                focus = 2;
            } else if (choiceIndex == 0) {
                focus = 0;
            }
            if (focus == 1) {
                first = choiceIndex - 1;
                last = choiceIndex + 1;
            } else if (focus == 2) {
                first = choiceIndex - 2;
                last = choiceIndex;
            }
            int count = 0;
            for (int index = first; index <= last; index++) {
                visible[count] = choiceIds[index];
                count++;
            }
            for (int slot = 0; slot < visible.length; slot++) {
                if (animations[67] != null && slot == focus) {
                    animations[67].paint(graphics, (screenWidth >> 1) - cellWidth * 3 / 2 + cellWidth * 3 / 2 * slot, screenHeight >> 1);
                }
                animations[iconSprite].setFrame(visible[slot]);
                animations[iconSprite].paint(graphics, (screenWidth >> 1) - cellWidth * 3 / 2 + cellWidth * 3 / 2 * slot, screenHeight >> 1);
            }
        }
    }

    private static void paintOverlay(Graphics graphics, int value, boolean enabled) {
        ShopScene.drawProgressBar(graphics, value, enabled);
    }

    /**
     * Draws the viewfinder: frames of sprite 83 at the corners of a 140 by 120 area around the
     * centre, the size takePhoto captures, one more at the centre, and a blinking sprite 82 below
     * on screens 23 and 25.
     */
    private void drawCorners(Graphics graphics) {
        if (!messagingEnabled) {
            return;
        }
        int frame = clock / 500 % animations[82].getFrameCount();
        animations[82].setFrame(frame);
        if (state == 23 || state == 25) {
            animations[82].paint(graphics, screenWidth / 2, screenHeight / 2 + 60 + animations[82].getHeight() / 2);
        }
        animations[83].setFrame(0);
        animations[83].paint(graphics, screenWidth / 2 - 70, screenHeight / 2 - 60);
        animations[83].setFrame(1);
        animations[83].paint(graphics, screenWidth / 2 + 70, screenHeight / 2 - 60);
        animations[83].setFrame(2);
        animations[83].paint(graphics, screenWidth / 2 + 70, screenHeight / 2 + 60);
        animations[83].setFrame(3);
        animations[83].paint(graphics, screenWidth / 2 - 70, screenHeight / 2 + 60);
        animations[83].setFrame(4);
        animations[83].paint(graphics, screenWidth / 2, screenHeight / 2);
    }

    private void updateScreenSize() {
        screenWidth = Platform.getScreenWidth();
        screenHeight = Platform.getScreenHeight();
    }

    public final void enableCheats() {
        cheatsEnabled = true;
    }

    /**
     * Handled by the next update, which rebuilds the soft keys.
     */
    public final void requestRefresh() {
        refreshRequested = true;
    }

    /**
     * Clears the name and the start flags and writes only the profile record.
     */
    public final void clearProfile() {
        enteredName = "";
        introDone = false;
        tutorialFinished = false;
        save(false);
    }

    /**
     * Sounds play only while soundEnabled is set. Vibration is gated separately by
     * vibrationEnabled.
     */
    public final void playSound(int sound) {
        if (soundEnabled) {
            Platform.playSound(sound, 1);
        }
    }

    public final void vibrate(int duration) {
        if (vibrationEnabled) {
            Platform.vibrate(duration);
        }
    }

    private void resetUnits() {
        for (int index = 17; index < 28; index++) {
            if (entities[index] != null) {
                entities[index].setState(0);
                entities[index].target = -1;
                entities[index].tile = entities[index].homeTile;
                entities[index].ticks = 0;
                entities[index].update(1, 1, freeCells);
                // Units are placed from their owner's cell, not their own, at gridOriginX plus
                // column*cellStepX[0] plus row*cellStepX[1]. With gridColumns 7, cell 10 is column
                // 3, row 1. update(1, 1, freeCells) runs before posX and posY are set.
                entities[index].posX = gridOriginX + entities[entities[index].ownerIndex].tile % gridColumns * cellStepX[0] + entities[entities[index].ownerIndex].tile / gridColumns * cellStepX[1];
                entities[index].posY = gridOriginY + entities[entities[index].ownerIndex].tile % gridColumns * cellStepY[0] + entities[entities[index].ownerIndex].tile / gridColumns * cellStepY[1];
            }
        }
        markVisible(0, 0);
    }

    /**
     * Raises the level, prepares the decor choices for it and shows its title. At level 18, when
     * scores are allowed, the popups collected per day are submitted.
     */
    private void nextStage() {
        progress++;
        buildChoices();
        showStageTitle();
        if (progress == 18 && !cheatsEnabled && !ShopScene.hasUpgrade) {
            // Example: 900 popups over 30 days submits 30.
            ShopScene.tictacSession.submit(0, new int[]{popupsCollected / round}, null);
        }
    }

    private void showStageTitle() {
        String[] lines = {""};
        // Title text per level 1 to 18; progress - 1 indexes the list, so progress must be in that
        // range.
        lines[0] = Platform.getText((new int[]{177, 180, 178, 182, 179, 175, 184, 190, 181, 185, 191, 176, 186, 188, 187,
                183, 189, 192})[progress - 1]);
        showDialog(null, 174, lines, animations[80], -1, null, null,
                screenWidth < 150 ? 6 * screenWidth / 7 : 4 * screenWidth / 5, 4 * screenHeight / 5, 4);
    }

    /**
     * For the finale, every animal slot whose enclosure is active is filled and set to 95000 in
     * all stats, state 6 and full score, and the enclosure's stats[0] and stats[5] are filled.
     * Slots 18, 19, 21, 22 and 27 need the upgrade level their purchase would have needed.
     */
    private void maxAllUnits() {
        for (int i = 17; i <= 27; i++) {
            if (entities[i] != null && entities[entities[i].ownerIndex] != null && entities[entities[i].ownerIndex].active) {
                if (!entities[i].active && (i != 18 || entities[entities[i].ownerIndex].upgradeLevel >= 1)
                        && (i != 19 || entities[entities[i].ownerIndex].upgradeLevel >= 2)
                        && (i != 21 || entities[entities[i].ownerIndex].upgradeLevel >= 1)
                        && (i != 22 || entities[entities[i].ownerIndex].upgradeLevel >= 2)
                        && (i != 27 || entities[entities[i].ownerIndex].upgradeLevel >= 1)) {
                    entities[i].active = true;
                    entities[i].name = entities[i].defaultName;
                }
                for (int j = 0; j < 6; j++) {
                    entities[i].stats[j] = 95000;
                }
                entities[i].setState(6);
                entities[i].score = 100000;
                entities[entities[i].ownerIndex].stats[0] = 100000;
                entities[entities[i].ownerIndex].stats[5] = 100000;
            }
        }
    }

    private void buildChoices() {
        choiceIds = null;
        // If no row starts with the current level, choiceIds stays null; if several do, the last
        // one wins.
        if (state == 17) {
            for (int row = 0; row < DECOR_CHOICES.length; row++) {
                if (DECOR_CHOICES[row][0] == progress) {
                    choiceIds = new int[DECOR_CHOICES[row].length - 1];
                    choiceLabels = new String[DECOR_CHOICES[row].length - 1];
                    for (int i = 0; i < choiceIds.length; i++) {
                        choiceIds[i] = DECOR_CHOICES[row][i + 1];
                        choiceLabels[i] = Platform.getText(DECOR_TEXT_IDS[choiceIds[i]]);
                    }
                }
            }
        } else if (state == 22 || panelX == 22) {
            // Enclosure unit indices start at 11, so subtracting 11 gives the ITEM_UNLOCKS row.
            int enclosure = previousState == 21 ? entities[selected].ownerIndex : selectedEnclosure;
            enclosure -= 11;
            // ITEM_UNLOCKS rows hold pairs of (required level, item index)
            int count = ITEM_UNLOCKS[enclosure].length / 2;
            choiceIds = new int[count];
            choiceLabels = new String[count];
            for (int i = 0; i < ITEM_UNLOCKS[enclosure].length; i += 2) {
                // Example: row 1 at progress 3 offers items 2, 3, 13 and 14, and its last slot
                // shows the locked entry 25 until level 4.
                if (progress >= ITEM_UNLOCKS[enclosure][i]) {
                    choiceIds[i / 2] = ITEM_UNLOCKS[enclosure][i + 1];
                    String separator = Platform.getText(147).length() > 3 ? " " : "";
                    choiceLabels[i / 2] = new StringBuffer().append(Platform.getText(ITEM_TEXT_IDS[choiceIds[i / 2]]))
                            .append(separator)
                            .append(Platform.format(Platform.getText(146),
                            new String[]{new StringBuffer().append("")
                                    .append(BalanceTables.itemPrices[ITEM_UNLOCKS[enclosure][i + 1]]).toString()}))
                            .toString();
                } else {
                    choiceIds[i / 2] = 25;
                    choiceLabels[i / 2] = Platform.getText(ITEM_TEXT_IDS[25]);
                }
            }
        }
        // The cursor is reset on every rebuild, even when choiceIds ends up null.
        choiceIndex = 0;
    }

    public final boolean isCellFree(int cell) {
        boolean free = true;
        for (int i = 8; i <= 16; i++) {
            // A cell counts as taken when an active unit 8..16 stands on it or on one of its four
            // index neighbours (±1, ±gridColumns).
            if (entities[i] != null && entities[i].active && (entities[i].tile == cell || entities[i].tile + 1 == cell
                    || entities[i].tile - 1 == cell || entities[i].tile + gridColumns == cell
                    || entities[i].tile - gridColumns == cell)) {
                free = false;
            }
        }
        return free;
    }

    private void startDay() {
        // Example: era 1 gives 30000 + 10000 + 2000 = 42000.
        roundTime = 30000 + era * 10000 + 2000;
        clearState();
        for (int i = 0; i < visitorCounts.length; i++) {
            visitorCounts[i] = 0;
        }
        popupValue = 0;
        for (int i = 0; i < BalanceTables.rewardGrowthTiers[growthStage].length; i++) {
            popupValue += BalanceTables.rewardGrowthTiers[growthStage][i];
        }
        // popupValue is the sum of this tier's rewardGrowthTiers row times 63.
        popupValue *= 63;
        dayMedals = 0;
        longestMedalStreak = 0;
        oldestAnimalAge = 0;
        for (int i = 17; i <= 27; i++) {
            // Animals with a score above 80000 win a medal and extend their streak, and other
            // active animals lose theirs. Every active animal ages by one day.
            if (entities[i] != null && entities[i].active && entities[i].score > 80000) {
                dayMedals++;
                entities[i].streak++;
                if (entities[i].streak > longestMedalStreak) {
                    longestMedalStreak = entities[i].streak;
                }
            } else if (entities[i] != null && entities[i].active) {
                entities[i].streak = 0;
            }
            if (entities[i] != null && entities[i].active) {
                entities[i].age++;
                if (entities[i].age > oldestAnimalAge) {
                    oldestAnimalAge = entities[i].age;
                }
            }
        }
        roundResult = new int[7];
        resetDayCounters();
        dayScore = 0;
        // Announces the day with message 164 and the day number.
        setMessage(Platform.format(Platform.getText(164), new String[]{new StringBuffer().append(round).append("")
                .toString()}));
    }

    /**
     * Closes a day: resets the timer, counts the next day, removes the day units, gives animals on
     * a streak of two or more one popup each, calls halveStats on every active animal, adds the
     * day score to the stored total and saves.
     */
    private void endDay() {
        roundTime = 35000;
        round++;
        entities[28].active = false;
        entities[29].active = false;
        entities[30].active = false;
        markVisible(0, 0);
        for (int i = 17; i <= 27; i++) {
            if (entities[i] != null && entities[i].active) {
                if (entities[i].streak >= 2) {
                    moveCamera(entities[11].getPixelX(scale) * scale, entities[11].getPixelY(scale) * scale, 5000);
                    addPopups(entities[i].getPixelX(scale),
                            entities[i].getPixelY(scale) - viewTop - animations[entities[i].baseSprite].getHeight() / 2, 1);
                    // hintsShown[12] makes this dialog appear only once; the flag is saved with the
                    // full record.
                    if (hintsShown[12] == 0) {
                        showDialog(null, 322, null, null, -1, null, null, 4 * screenWidth / 5,
                                4 * screenHeight / 5, 4);
                        overlayOpen = true;
                        hintsShown[12] = 1;
                        overlayKind = 7;
                        refreshButtons();
                    }
                }
                entities[i].halveStats();
            }
        }
        if (tutorialStep < 0) {
            // fetch(1, 1)[0] is the earlier total; the sum is submitted unless cheats or the
            // upgrade flag prevent it.
            int score = ShopScene.tictacSession.fetch(1, 1)[0];
            if (!cheatsEnabled && !ShopScene.hasUpgrade) {
                ShopScene.tictacSession.submit(1, new int[]{score + dayScore}, null);
            }
        }
        if (tutorialStep < 0) {
            // The full record is written last, after the day's units have been through halveStats.
            save(true);
        }
    }

    /**
     * The gain reaches coins gradually, as updateTimers drains pendingGain.
     */
    private void addCoins(int amount) {
        pendingGain += amount;
    }

    private boolean reserveCoins(int amount) {
        // pendingLoss sums everything reserved so far. Example: coins 100, already reserved 60,
        // asking 50 fails because 100 < 110.
        if (coins >= amount + pendingLoss) {
            pendingLoss += amount;
            return true;
        }
        spendRefused = true;
        return false;
    }

    // Linear congruential generator; returns a value in [0, bound).
    public static int random(int bound) {
        // Example: bound 3 with low 16 bits of 40000 gives 3 * 40000 >>> 16 = 1. bound must be
        // positive and small enough that bound * 65535 fits an int.
        seed = -1644122275 * seed - 1644122275;
        return bound * (seed & 0xffff) >>> 16;
    }

    private static void seedRandom() {
        seed = (int) System.currentTimeMillis();
    }

    // Sine of an angle in degrees, scaled by 10000.
    public static int sin(int degrees) {
        int index = degrees * 256 / 360;
        // Example: 90 degrees gives index 64, where the table holds about 65536, and 65536 * 10000
        // >> 16 = 10000.
        return sineTable[index & 0xff] * 10000 >> 16;
    }

    /**
     * Fills 256 entries for one full turn: the first half by stepping a sine and cosine pair that
     * starts at 0 and 32768 through a small fixed rotation, the second half as the negated first
     * half.
     */
    private static void initSineTable() {
        if (sineTable == null) {
            sineTable = new int[256];
            int sine = 0;
            int cosine = 32768;
            int i;
            for (i = 0; i < 128; i++) {
                // sine is doubled when stored, so the table peaks near 65536.
                sineTable[i] = sine << 1;
                cosine -= sine * 804 >> 15;
                sine += cosine * 804 >> 15;
            }
            for (; i < 256; i++) {
                if (i < 128) {
                    sineTable[i] = sineTable[63 - (i - 64)];
                } else {
                    sineTable[i] = -sineTable[i - 128];
                }
            }
        }
    }

    /**
     * Writes two records unless cheats or the upgrade flag are on: the profile record "shopone"
     * with the name and start flags, and, with full set, the game record "shoptwo". The field
     * order must match load exactly, and an IOException silently skips that record.
     */
    public final void save(boolean full) {
        if (!cheatsEnabled && !ShopScene.hasUpgrade) {
            try {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                DataOutputStream out;
                (out = new DataOutputStream(stream)).writeUTF(enteredName);
                out.writeInt(introDone ? 1 : 0);
                out.writeInt(tutorialFinished ? 1 : 0);
                byte[] data = stream.toByteArray();
                out.close();
                stream.close();
                Platform.saveRecord("shopone", data, 0);
            } catch (IOException ex) {}
            if (full) {
                try {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    DataOutputStream out;
                    (out = new DataOutputStream(stream)).writeInt(coins);
                    out.writeInt(growth);
                    out.writeInt(popupsCollected);
                    out.writeInt(this.progress);
                    // load reads this slot as a count of cycleEra calls, not as era
                    // itself.
                    out.writeInt(era);
                    out.writeInt(entities[0].frame);
                    out.writeInt(entities[4].frame);
                    out.writeInt(entities[5].frame);
                    out.writeInt(entities[3].frame);
                    out.writeInt(decor8Frame);
                    out.writeInt(decor9Frame);
                    out.writeInt(decor10Frame);
                    // Only active animals are written, each as its index followed by its data, and
                    // -9999 ends the list.
                    for (int i = 17; i <= 27; i++) {
                        if (entities[i] != null && entities[i].active) {
                            out.writeInt(i);
                            for (int j = 0; j < 6; j++) {
                                out.writeInt(entities[i].stats[j]);
                            }
                            out.writeInt(entities[i].fedCount);
                            out.writeInt(entities[i].cleanCount);
                            out.writeInt(entities[i].playCount);
                            out.writeInt(entities[i].age);
                            out.writeInt(entities[i].streak);
                            out.writeUTF(entities[i].name);
                        }
                    }
                    out.writeInt(-9999);
                    // Then the active enclosures 11 to 16, with their stats and upgradeLevel, also
                    // ended by -9999.
                    for (int i = 11; i <= 16; i++) {
                        if (entities[i] != null && entities[i].active) {
                            out.writeInt(i);
                            for (int j = 0; j < 6; j++) {
                                out.writeInt(entities[i].stats[j]);
                            }
                            out.writeInt(entities[i].upgradeLevel);
                        }
                    }
                    out.writeInt(-9999);
                    out.writeInt(entities[10].active ? 1 : 0);
                    out.writeInt(round);
                    out.writeInt(successCount);
                    // unlocked needs at least 25 entries and hintsShown at least 16, on both save
                    // and load.
                    for (int i = 0; i < 25; i++) {
                        out.writeInt(unlocked[i] ? 1 : 0);
                    }
                    out.writeInt(firstKindSales);
                    out.writeInt(restoreCount);
                    out.writeInt(miniGamesPlayed);
                    out.writeInt(itemsBought);
                    out.writeInt(freeSales);
                    out.writeInt(weakAnimalEvents);
                    out.writeInt(photosSent);
                    out.writeInt(streak);
                    out.writeInt(customNames);
                    out.writeInt(achievementsEarned);
                    for (int i = 0; i < 16; i++) {
                        out.writeInt(hintsShown[i]);
                    }
                    byte[] data = stream.toByteArray();
                    out.close();
                    stream.close();
                    Platform.saveRecord("shoptwo", data, 0);
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Reads the profile record and, with full set, the game record, in the order save wrote them.
     * Returns true when the requested part was read; a missing record leaves the fields as they
     * were.
     */
    private boolean load(boolean full) {
        boolean loaded = false;
        try {
            byte[] data;
            if ((data = Platform.loadRecord("shopone")) != null) {
                ByteArrayInputStream stream = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(stream);
                enteredName = in.readUTF();
                introDone = in.readInt() == 1;
                tutorialFinished = in.readInt() == 1;
                in.close();
                stream.close();
                if (!full) {
                    loaded = true;
                }
            }
        } catch (IOException ex) {}
        try {
            byte[] data;
            if (full && (data = Platform.loadRecord("shoptwo")) != null) {
                ByteArrayInputStream stream = new ByteArrayInputStream(data);
                DataInputStream in = new DataInputStream(stream);
                coins = in.readInt();
                growth = in.readInt();
                popupsCollected = in.readInt();
                this.progress = in.readInt();
                // Capped at 2. Example: growth 190000 with pendingGrowth 0 gives 3, clamped to 2;
                // growth 63334 gives 1.
                growthStage = Math.min(2, 3 * (growth + pendingGrowth) / 190000);
                // initGame leaves era at 0 before loading, so calling cycleEra this many times
                // restores the saved era.
                for (int remaining = in.readInt(); remaining > 0; remaining--) {
                    cycleEra();
                }
                int frameA = in.readInt();
                entities[0].frame = frameA;
                entities[2].frame = frameA;
                entities[1].frame = frameA;
                int frameB = in.readInt();
                entities[4].frame = frameB;
                entities[6].frame = frameB;
                int frameC = in.readInt();
                entities[5].frame = frameC;
                entities[7].frame = frameC / 3;
                int frameD = in.readInt();
                entities[3].frame = frameD;
                decor8Frame = in.readInt();
                decor9Frame = in.readInt();
                decor10Frame = in.readInt();
                // Each saved index marks its unit active before its data is read.
                for (int index = in.readInt(); index != -9999; index = in.readInt()) {
                    entities[index].active = true;
                    for (int j = 0; j < 6; j++) {
                        entities[index].stats[j] = in.readInt();
                    }
                    entities[index].fedCount = in.readInt();
                    entities[index].cleanCount = in.readInt();
                    entities[index].playCount = in.readInt();
                    entities[index].age = in.readInt();
                    entities[index].streak = in.readInt();
                    entities[index].name = in.readUTF();
                }
                int index;
                while ((index = in.readInt()) != -9999) {
                    entities[index].active = true;
                    for (int j = 0; j < 6; j++) {
                        entities[index].stats[j] = in.readInt();
                    }
                    entities[index].upgradeLevel = in.readInt();
                }
                entities[10].active = in.readInt() == 1;
                round = in.readInt();
                successCount = in.readInt();
                for (int i = 0; i < 25; i++) {
                    unlocked[i] = in.readInt() == 1;
                }
                firstKindSales = in.readInt();
                restoreCount = in.readInt();
                miniGamesPlayed = in.readInt();
                itemsBought = in.readInt();
                freeSales = in.readInt();
                weakAnimalEvents = in.readInt();
                photosSent = in.readInt();
                streak = in.readInt();
                customNames = in.readInt();
                achievementsEarned = in.readInt();
                for (int i = 0; i < 16; i++) {
                    hintsShown[i] = in.readInt();
                }
                in.close();
                stream.close();
                loaded = true;
            }
        } catch (IOException ex) {}
        return loaded;
    }

    /**
     * Debug unlock: activates units 10 to 16, or 10 to 27 including the animals, under their
     * default names, advances the era twice, and raises level and growth.
     */
    private void unlockAll(boolean includeAnimals) {
        int last = includeAnimals ? 27 : 16;
        for (int i = 10; i <= last; i++) {
            if (entities[i] != null) {
                entities[i].active = true;
                entities[i].name = entities[i].defaultName;
            }
        }
        // From era 0, two steps give era 2.
        cycleEra();
        cycleEra();
        if (includeAnimals) {
            entities[11].upgradeLevel = 2;
            entities[12].upgradeLevel = 2;
            entities[16].upgradeLevel = 1;
        }
        loadAllAnchors();
        // Both variants set level and growth; the lighter one then drops to level 17 and growth
        // 189990, which the load formula still rounds to growthStage 2.
        progress = 18;
        growth = 190000;
        growthStage = 2;
        updatePopupValue();
        if (!includeAnimals) {
            coins += 50000;
            progress = 17;
            growth = 189990;
        }
    }

    /**
     * Sends the converted photo: the sender is the text typed on screen 27, or text 168 when the
     * field is empty or still holds text 167; the message goes out under the player's name for a
     * map photo and under the animal's name otherwise, and screen 29 follows its progress.
     */
    private void sendPhoto() {
        if (!messagingEnabled) {
            return;
        }
        byte[] data = photoFilter.getResult();
        photoFilter = null;
        String sender;
        if ((sender = dialog.getText(0)).length() == 0 || sender.compareTo(Platform.getText(167)) == 0) {
            sender = Platform.getText(168);
        }
        String caption = new StringBuffer().append(sender).append(" ")
                .append(Platform.format(Platform.getText(169), new String[]{Platform.getText(170)})).toString();
        MessageSender.startMms(scenePhoto ? enteredName : entities[animalList[animalListIndex]].name, data, caption, 140, 120);
        setScreen(29);
    }

    private void takePhoto(boolean scenePhoto) {
        if (!messagingEnabled) {
            return;
        }
        this.scenePhoto = scenePhoto;
        // The picture is 140 by 120 pixels, matching the viewfinder drawn by drawCorners and the
        // size passed to startMms.
        photo = Image.createImage(140, 120);
        Graphics graphics = photo.getGraphics();
        int offsetX = (screenWidth - 140) / 2;
        int offsetY = (screenHeight - 120) / 2;
        // For a scene photo (screens 23 and 25) the view shifts so the screen's middle lands in
        // the photo; for an animal portrait (screen 24) the screen size is set to the photo size
        // while drawing.
        if (this.scenePhoto) {
            this.viewLeft += offsetX;
            viewTop += offsetY;
        } else {
            screenWidth = 140;
            screenHeight = 120;
        }
        // drawScene paints inside the 136 by 116 area, leaving a 2 pixel border around the
        // picture.
        graphics.fillRoundRect(2, 2, 136, 116, 2, 2);
        graphics.setClip(2, 2, 136, 116);
        drawScene(graphics);
        if (scenePhoto) {
            // Centered on x 70 of the 140-wide image.
            font.drawString(graphics, enteredName, 70, 2, Graphics.HCENTER | Graphics.TOP);
        } else {
            font.drawString(graphics, entities[animalList[animalListIndex]].name, 70, 2, Graphics.HCENTER | Graphics.TOP);
        }
        if (this.scenePhoto) {
            this.viewLeft -= offsetX;
            viewTop -= offsetY;
        } else {
            screenWidth = Platform.getScreenWidth();
            screenHeight = Platform.getScreenHeight();
        }
        if (state == 25) {
            clearState();
        }
        setScreen(26);
    }

    // Every caller follows a change that only the full record holds.
    private void save() {
        save(true);
    }

    // Posts a one-shot event for the host, which ShopScene.takeEvent reads and clears.
    private void postEvent(int code) {
        eventCode = code;
        eventPending = true;
    }

    // The overlay is gone; screen 31's own dialog comes back through finishPendingAction.
    private void closeOverlay() {
        overlayKind = 0;
    }

    // The hint shown on entering screen 31 replaced its dialog: the achievement list is shown again.
    private void finishPendingAction() {
        cycleCursor(0, true);
    }

    // Back from the scene views to the board, and at the day's start: the camera returns to its
    // start view and the animals to their pens. Stats stand still in the day (screen 12), so an
    // animal left eating or resting at home would keep its home lane, and a visitor bound there,
    // all day.
    private void clearState() {
        resetUnits();
        finaleTime = 0;
        cameraX = scale * (leftBound + rightBound) / 2;
        cameraY = scale * 2 * (topBound + bottomBound) / 5;
        moveCamera(cameraX, cameraY, 0);
    }

    // The animals' counts of the day start again.
    private void resetDayCounters() {
        for (int i = 17; i <= 27; i++) {
            if (entities[i] != null) {
                entities[i].fedCount = entities[i].cleanCount = entities[i].playCount = 0;
            }
        }
    }

    // popupValue follows the tier that growthStage selects.
    private void updatePopupValue() {
        popupValue = 0;
        for (int i = 0; i < BalanceTables.rewardGrowthTiers[growthStage].length; i++) {
            popupValue += BalanceTables.rewardGrowthTiers[growthStage][i];
        }
        popupValue *= 63;
    }

    // The host shows the game again: held directions are released and its soft keys come back.
    public final void reset() {
        keyUp = keyDown = keyLeft = keyRight = false;
        refreshButtons();
    }
}
