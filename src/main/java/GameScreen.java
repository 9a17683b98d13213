import javax.microedition.lcdui.Image;

public final class GameScreen {
	public int state = -1;
	private int previousState = state;
	public int tutorialStep = -1;
	public boolean introDone = false;
	public boolean menuFlag = false;
	public int tutorialTime = 0;
	public String[] tutorialLines;
	public int[] lineValues;
	private int timeRemainder = 0;
	private int frameCounter;
	public int selected;
	public int progress = 0;
	public int endTimer = 0;
	public static final int[] TEXT_IDS_A = {193, 194, 195, 196, 197, 198, 199, 200, 201, 202, 203, 204, 205, 206, 207, 208,
			209, 210, 211, 212, 213};
	public static final int[] TEXT_IDS_B = {214, 215, 220, 221, 225, 228, 231, 234, 235, 216, 217, 218, 219, 222, 223, 224,
			226, 227, 229, 230, 232, 233, 236, 237, 238, 239};
	public static final int[][] LINK_TABLE = {{1, 3, 4, 5}, {3, 0, 1, 2}, {5, 6, 7, 8}, {14, 9, 10, 11}, {17, 12, 13, 14},
			{8, 15, 16, 17}, {11, 18, 19, 20}};
	public static final int[][] PAIR_TABLE = {{0, 0, 0, 1, 0, 9, 0, 10, 2, 11, 9, 12}, {0, 2, 0, 3, 0, 13, 0, 14, 4, 15},
			{0, 4, 0, 16, 0, 17}, {0, 5, 0, 18, 0, 19}, {0, 6, 0, 20, 0, 21}, {0, 7, 0, 8, 0, 22, 0, 23, 16, 24}};
	public boolean[] unlocked;
	public boolean[] seen;
	public int selection;
	public int scroll = 0;
	private boolean demoMode = false;
	private int demoIndex;
	private int multiplier = 1;
	public int roundTime = 35000;
	public Menu menu;
	public String enteredName = "";
	public int screenWidth;
	public int screenHeight;
	private int[] layoutX;
	private int[] layoutY;
	public boolean needsRefresh;
	private boolean keyUp;
	private boolean keyDown;
	private boolean keyLeft;
	private boolean keyRight;
	private int lastKey;
	public static byte[] saveData;
	public Animation[] animations;
	private boolean extrasAvailable;
	public Image photo;
	public boolean fullRedraw;
	private int loadStep;
	private int viewX;
	private int viewY;
	private int viewWidth;
	private int viewHeight;
	private int panelX;
	private int marginTop;
	private int marginLeft;
	private int marginRight;
	private int marginBottom;
	private int panelY;
	private int panelWidth;
	private int panelHeight;
	private int gridX;
	private int tileSize;
	private int gridY;
	private int offsetX;
	private int offsetY;
	private int cellWidth;
	public int intensity = 0;
	public int selectedIndex;
	public int cursorX = 0;
	public int cursorY = 0;
	public int targetX;
	public int targetY = 0;
	public int scrollX = 0;
	public int scrollY;
	public int dragX = 0;
	public int dragY = 0;
	public int pointerX;
	public int pointerY;
	public int originX;
	public int originY;
	public static int gridColumns = 7;
	public static int gridRows = 6;
	public static int globalScore = 0;
	public static int globalBonus = 0;
	public static int[] bestScores = new int[2];
	public static int[] bestTimes = new int[2];
	private boolean[] gridOccupied = new boolean[gridColumns * gridRows];
	public Entity[] entities;
	private int[] entityOrder = new int[31];
	public boolean soundOn;
	public boolean vibrationOn;
	private boolean exitRequested;
	private boolean restartRequested;
	private boolean refreshRequested;
	private boolean saveRequested;
	public GameCanvas canvas;
	public int clock;
	public int eventEntity;
	public int[] stats = new int[6];
	private int round = 1;
	private int successCount;
	private int totalPlays;
	private int totalWins;
	private int totalLosses;
	private int bestStreak;
	private int totalTime;
	private int bestScore;
	private int[] roundResult = new int[7];
	private int helpCount;
	private int pauseEventCount;
	private int photoCount;
	private int photosSaved;
	private int visitCount;
	private int feedCount;
	private int playCount;
	private int streak;
	private int bestStreakCount;
	public int cooldown = 0;
	private int growth = 0;
	private int pendingGrowth;
	private int growthTimer;
	public int year = 1900;
	public int growthStage = 0;
	public int[] monthValues = new int[12];
	public int[] monthCounts = new int[12];
	public int[] monthTotals = new int[12];
	public int stageTime;
	public int happiness;
	public boolean isNight;
	private int pendingGain;
	private int pendingLoss;
	public Minigame minigame;
	private static int randomSeed = 0;
	private static int[] randomTable;
	private static int randomIndex;
	public int posX;
	public int posY;
	private int[] scoreTable;
	public String[] messageLines;
	private int messageIndex;
	private static int cacheIndex = 0;
	private static int[] cache;
	public boolean roundWon;
	private int blinkDelay = 250;
	private int photoDelay;
	private PhotoFilter photoFilter;
	public String[] choices = {""};
	public int messageTimer = 0;
	public int messageType;
	public int[] choiceCodes;
	public int[] choiceValues;
	public String[][] pages;
	public int dialogX;
	public int dialogY;
	public int dialogWidth;
	public int dialogHeight;
	public int dialogSelection;
	public int hintIcon = -1;
	private boolean hintVisible;
	public static boolean firstRun = false;
	public static int launchCount = 0;

	public GameScreen(GameCanvas canvas) {
		this.canvas = canvas;
		// States 23 and 25 to 29 run only when resource 6 can be loaded.
		extrasAvailable = Util.loadResource(6) != null;
		initTables();
		initLayout();
		saveRequested = false;
		initRandom();
	}

	/**
	 * Advances the screen by the given elapsed time; time is consumed in steps of 20 ms.
	 */
	public final int update(int elapsed) {
		int total;
		// Time is spent only in whole 20 ms steps; the rest carries into the next call. With a
		// remainder of 7 and elapsed 47, total 54 runs a 40 ms step and keeps 14. Under 20 ms,
		// nothing runs.
		if ((total = elapsed + timeRemainder) < 20) {
			timeRemainder = total;
			return 0;
		}
		// Caps one call at 200 ms (ten steps). Time beyond that is dropped rather than carried
		// over, so a long stall never causes a burst of catch-up.
		if (total > 200) {
			total = 200;
		}
		timeRemainder = total % 20;
		int step = total - timeRemainder;
		// Timers advance before the state logic; pending requests are read only after it, in the
		// final call.
		updateTimers(step, true);
		if (demoMode) {
			this.menu.update(step);
		} else if (state == -1) {
			load(false);
			tutorialStep = -1;
			if (!introDone) {
				setState(34);
			} else {
				setState(0);
			}
		} else if (state == 7) {
			minigame.update(step);
			if (minigame.state == 0) {
				minigame.phase = 0;
				if (roundWon) {
					round++;
					roundWon = false;
					if (minigame.score >= minigame.target * 100 / 100) {
						reward(600);
					} else if (minigame.score >= minigame.target * 50 / 100) {
						reward(500);
					}
					previousState = 5;
					showMessage(Util.format(Util.getText(164), new String[]{new StringBuffer().append(round).append("").toString()}));
				} else {
					resetRound();
				}
				// A won round has set previousState to 5, so only a lost round can go back to 21
				// or fall through to 6.
				int nextState = previousState == 21 ? 21 : previousState == 5 ? 5 : 6;
				if (tutorialStep >= 0) {
					hintIcon = 116;
				} else {
					hintIcon = 118;
				}
				setState(nextState);
				save();
				minigame.phase = 0;
			}
		} else if (state == 32) {
			stageTime += step;
			// Fires only on the step that crosses 10000 ms, not on every later step. In demo mode,
			// resetting to 9000 makes it cross again after another second.
			if (stageTime - step < 10000 && stageTime >= 10000) {
				save();
				if (demoMode) {
					stageTime = 9000;
				} else if (extrasAvailable) {
					setState(30);
				}
				if (state == 32) {
					invalidate();
				}
			}
			updateTimedScene(step);
		} else if (state != 0 && state != 34 && state != 35) {
			if (state == 2) {
				this.menu.update(step);
			} else if (state == 15) {
				this.menu.update(step);
				// Maps progress to menu value 0 to 4 at thresholds 7, 10, 13 and 15.
				if (progress >= 15) {
					this.menu.setValue(1, 4);
				} else if (progress >= 13) {
					this.menu.setValue(1, 3);
				} else if (progress >= 10) {
					this.menu.setValue(1, 2);
				} else if (progress >= 7) {
					this.menu.setValue(1, 1);
				} else {
					this.menu.setValue(1, 0);
				}
			} else if (state == 31) {
				this.menu.update(step);
			} else if (state == 3) {
				int[] result;
				if ((result = this.menu.update(step)) != null) {
					// The name is accepted only when it is non-empty.
					if (result[0] == 1 && result[1] == 36 && this.menu.getText(0).length() > 0) {
						enteredName = this.menu.getText(0);
						setState(36);
					}
					if (result[0] == 0 && result[1] == 5) {
						setState(0);
					}
				}
			} else if (state != 11 && state != 13 && state != 14 && state != 19 && state != 17) {
				if (state == 8) {
					updateMinigame(step);
				} else if (state == 36) {
					// Loading runs one step per frame until all animations are in place.
					if (loadStep == 0 && animations != null) {
						// Animations already exist from an earlier load, so jump straight to the
						// finish branch.
						loadStep = 159;
					} else if (loadStep == 0) {
						if (animations == null) {
							animations = new Animation[158];
							animations[28] = Assets.animations[0];
							animations[31] = Assets.animations[1];
							animations[37] = Assets.animations[2];
							animations[36] = Assets.animations[3];
							animations[38] = Assets.animations[4];
							animations[34] = Assets.animations[5];
						}
						loadStep++;
					} else if (loadStep < 159) {
						loadAnimation(loadStep - 1);
						loadStep++;
					} else if (loadStep >= 159) {
						Util.playSound(4);
						initWorld();
						setState(5);
						saveRequested = true;
					}
				} else if (extrasAvailable && (state == 23 || state == 25)) {
					if (state == 25) {
						stageTime += step;
					}
					updateTimedScene(step);
				} else if (extrasAvailable && state == 26) {
					photoDelay -= step;
					if (photoDelay < 0) {
						// setState(27) may change previousState, so it is restored to keep the
						// state that came before 26.
						int savedState = previousState;
						setState(27);
						previousState = savedState;
					}
				} else if (extrasAvailable && state == 27) {
					int[] result;
					if ((result = this.menu.update(step)) != null) {
						if (result[0] == 0 && result[1] == 21 || result[0] == 1 && result[1] == 28) {
							setState(28);
						}
						if (result[0] == 0 && result[1] == 5) {
							photo = null;
							setState(5);
							save();
						}
					}
				} else if (extrasAvailable && state == 28) {
					if (photoFilter == null) {
						photoFilter = new PhotoFilter(photo);
					}
					if (photoFilter.step < 6) {
						photoFilter.apply();
					} else {
						finishPhoto();
					}
				} else if (extrasAvailable && state == 29) {
					int captureResult;
					if ((captureResult = Capture.update(step)) == 1 || captureResult == 2) {
						// Result 1 counts a saved photo; result 2 leaves without counting. Both
						// return to 27.
						if (captureResult == 1) {
							photosSaved++;
						}
						setState(27);
						saveRequested = true;
					}
				} else if (state == 9) {
					updateGame(step);
					scrollTowards(entities[selected].getX(tileSize) * tileSize, entities[selected].getY(tileSize) * tileSize, step);
				} else if (state == 12) {
					updatePlaying(step);
				} else if (state != 5 && state != 6 && state != 20 && state != 21 && state != 4) {
					if (state == 10 || state == 24) {
						updateSetup(step);
					}
				} else {
					updateMenu(step);
				}
			} else {
				this.menu.update(step);
			}
		} else {
			this.menu.update(step);
			if (state == 0 && needsRefresh) {
				invalidate();
				needsRefresh = false;
			}
		}
		return updateTimers(step, false);
	}

	/**
	 * With advance set, runs the per-step timers; otherwise returns and clears a pending request.
	 */
	private int updateTimers(int elapsed, boolean advance) {
		if (advance) {
			if (refreshRequested) {
				invalidate();
				refreshRequested = false;
			}
			if (pendingGrowth > 0) {
				// For a 20 ms step this moves 63 units of pending growth. growth is capped at
				// 190000, so growthStage reaches 2 at about 126667 and stays there; the Math.min
				// stops 3 * 190000 / 190000 from giving 3.
				int amount = Math.min(pendingGrowth, elapsed * 63333 / 20000);
				growth = Math.min(190000, growth + amount);
				growthStage = Math.min(2, 3 * growth / 190000);
				pendingGrowth -= amount;
			}
			if (pendingGain > 0) {
				// For a 20 ms step, 6 happiness units move per step. Gains and losses drain
				// independently, so both can be pending at once.
				int amount = Math.min(pendingGain, elapsed * 1000 / 3000);
				happiness += amount;
				pendingGain -= amount;
			}
			if (pendingLoss > 0) {
				int amount = Math.min(pendingLoss, elapsed * 1000 / 3000);
				happiness -= amount;
				pendingLoss -= amount;
			}
			// clock wraps to 0 at 999999.
			clock = (clock + elapsed) % 999999;
			if (messageTimer > 0) {
				messageTimer -= elapsed;
			}
			tickEffects();
			if (tutorialStep != -1) {
				updateTutorial(elapsed);
			}
			return 0;
		}
		// Only one request is reported per call, in this priority: exit (1), restart (3), save
		// (4). Exit and restart clear each other.
		if (exitRequested) {
			exitRequested = false;
			restartRequested = false;
			return 1;
		}
		if (restartRequested) {
			restartRequested = false;
			exitRequested = false;
			// Setting state to -1 makes the next update reload and choose the intro or the main
			// state.
			state = -1;
			invalidate();
			return 3;
		}
		if (saveRequested) {
			saveRequested = false;
			return 4;
		}
		return 0;
	}

	private void updateGame(int elapsed) {
		// roundTime counts down, so this spawn window is open for 1000 ms of every 5000. Each call
		// activates at most one of 28, 29 and 30, and 29 and 30 only at higher intensity.
		if (state == 12 && roundTime % 5000 > 4000) {
			if (!entities[28].active) {
				if (tutorialStep <= -1 || successCount <= 0) {
					entities[28].activate();
				}
			} else if (!entities[29].active && intensity >= 1) {
				entities[29].activate();
			} else if (!entities[30].active && intensity >= 2) {
				entities[30].activate();
			}
		} else if (state != 12 && endTimer > 0) {
			endTimer -= elapsed;
			if (endTimer <= 0) {
				// Holds the ending while growth is still draining, checking again every 1000 ms.
				if (pendingGrowth > 0) {
					endTimer = 1000;
				} else {
					postEvent(196608);
					setState(17);
				}
			}
		}
		for (int index = 0; index < 31; index++) {
			// Effects use no time in state 12, a token 1 in state 13, and real elapsed time
			// elsewhere.
			int effectTime = state == 12 ? 0 : state == 13 ? 1 : elapsed;
			gridOccupied = entities[index].update(elapsed, effectTime, gridOccupied);
			if (entities[index].soundDelay > 0) {
				animations[27].setFrame(0);
				animations[27].advance(entities[index].soundDelay);
				if (animations[27].isFinished()) {
					entities[index].soundDelay = 0;
				}
			}
			if (entities[index].effect == 1) {
				// effectLevel must be at least 3 to index the rate tables. stats[0] is clamped at
				// 0 and stats[5] at 1.
				entities[entities[index].target].stats[0] -= effectTime / 10 * Tables.drainRates[entities[index].effectLevel - 3];
				entities[entities[index].target].stats[0] = Math.max(0, entities[entities[index].target].stats[0]);
			} else if (entities[index].effect == 2) {
				if (entities[index].location == entities[index].home) {
					entities[entities[index].target].stats[5] -= effectTime / 10 * Tables.healRates[entities[index].effectLevel - 3];
					entities[entities[index].target].stats[5] = Math.max(1, entities[entities[index].target].stats[5]);
				} else {
					// Away from home, healing is applied to entity 10 at half rate instead of to
					// the target.
					entities[10].stats[5] -= effectTime / 10 * Tables.healRates[entities[index].effectLevel - 3] / 2;
					entities[10].stats[5] = Math.max(1, entities[10].stats[5]);
				}
			}
			// skip empty slots
			for (; index < 30 && entities[index + 1] == null; index++) {}
		}
		sortEntities();
		int[] looping = {67, 65, 68, 76, 77, 62, 75};
		for (int index = 0; index < looping.length; index++) {
			if (animations[looping[index]] != null) {
				animations[looping[index]].advance(elapsed);
				if (animations[looping[index]].isFinished()) {
					animations[looping[index]].setFrame(0);
				}
			}
		}
		// A running timer fires once when it drops below 0. An expired one fires again only after
		// falling below -120000, about two minutes later.
		int wasRunning = roundTime >= 0 ? 1 : 0;
		// The round timer is frozen in states 32 and 25.
		if (state != 32 && state != 25) {
			roundTime -= elapsed;
		}
		if (roundTime < 0 && wasRunning != 0 || roundTime < -120000 && wasRunning == 0) {
			if (state == 12 && wasRunning != 0) {
				if (!entities[28].active && !entities[29].active && !entities[30].active) {
					if (tutorialStep > -1) {
						if (successCount > 0) {
							setState(13);
						} else {
							// The tutorial keeps the round going with 4.5 s more until the first
							// success.
							roundTime = 4500;
						}
					} else {
						if (roundResult[0] > 0 && roundResult[6] == 1) {
							// roundResult[0] is set to -1 once read, so a round with no new result
							// leaves streak unchanged.
							streak++;
						} else if (roundResult[0] != -1) {
							streak = 0;
						}
						roundResult[0] = -1;
						save();
						if (demoMode) {
							roundTime = 1000;
						} else {
							setState(13);
						}
					}
				} else {
					// Visitors are still active, so the check is retried on the next step.
					roundTime = 1;
				}
			} else {
				showMessage(Util.getText(163));
				// Setting -1 starts the 120 s wait before this message can repeat.
				roundTime = -1;
			}
		}
		if (state == 12 && cooldown < 1200) {
			// Only the first matching entity triggers an event; index = 31 ends the loop.
			for (int index = 28; index <= 30; index++) {
				if (entities[index].active && entities[index].action == 8) {
					eventEntity = index;
					setState(14);
					index = 31;
				} else if (entities[index].active && entities[index].action == 13) {
					eventEntity = index;
					setState(19);
					index = 31;
					pauseEventCount++;
				}
			}
		}
		updateWeather(elapsed);
		if (cooldown > 0) {
			cooldown -= elapsed;
		}
	}

	private void updateTutorial(int elapsed) {
		int stepBefore = tutorialStep;
		tutorialTime += elapsed;
		int textWidth = screenWidth - 4;
		// Each step waits for its own condition. Any step change resets tutorialTime and forces a
		// redraw (see the end of this method).
		if (tutorialStep < 0) {
			tutorialStep = 0;
			tutorialLines = Menu.wrap(Util.getText(293), canvas, textWidth);
		} else if (tutorialStep == 0 && tutorialTime > 8000) {
			tutorialStep = 1;
			startTutorialEffects();
			tutorialLines = Menu.wrap(Util.getText(294), canvas, textWidth);
		} else if (tutorialStep == 1) {
			// Branches are checked latest first, so the camera pans at 3 s, 7 s, 11 s and 15 s,
			// and step 1 ends at 20 s.
			if (tutorialTime > 20000) {
				endTutorialEffects();
				tutorialStep = 2;
				tutorialLines = Menu.wrap(Util.getText(295), canvas, textWidth);
			} else if (tutorialTime > 15000) {
				scrollTowards(50 * (marginLeft + marginRight) * tileSize / 100, 22 * (marginTop + marginBottom) * tileSize / 100, elapsed / 10);
			} else if (tutorialTime > 11000) {
				scrollTowards(20 * (marginLeft + marginRight) * tileSize / 100, 33 * (marginTop + marginBottom) * tileSize / 100, elapsed / 10);
			} else if (tutorialTime > 7000) {
				scrollTowards(50 * (marginLeft + marginRight) * tileSize / 100, 48 * (marginTop + marginBottom) * tileSize / 100, elapsed / 10);
			} else if (tutorialTime > 3000) {
				scrollTowards(70 * (marginLeft + marginRight) * tileSize / 100, 30 * (marginTop + marginBottom) * tileSize / 100, elapsed / 10);
			}
		} else if (tutorialStep == 2 && entities[11].active) {
			tutorialStep = 3;
			tutorialLines = Menu.wrap(Util.getText(296), canvas, textWidth);
		} else if (tutorialStep == 3 && entities[17].active) {
			tutorialStep = 4;
			// A blank line keeps tutorialLines non-empty while no text is shown.
			tutorialLines = new String[]{"   "};
		} else if (tutorialStep == 4) {
			if (state == 8) {
				tutorialTime = 0;
			} else if (tutorialTime > 3000) {
				tutorialStep = 5;
				tutorialLines = Menu.wrap(Util.getText(297), canvas, textWidth);
			}
		} else if (tutorialStep == 5 && state == 6) {
			tutorialStep = 6;
			tutorialLines = Menu.wrap(Util.getText(298), canvas, textWidth);
		} else if (tutorialStep == 6 && state == 10) {
			tutorialStep = 7;
			tutorialLines = Menu.wrap(Util.getText(299), canvas, textWidth);
		} else if (tutorialStep == 7 && state == 7) {
			tutorialStep = 8;
			// Emptying stats[0] here is allowed because the floor on stats[0] is skipped in steps
			// 8 and 9.
			entities[17].stats[0] = 0;
			tutorialLines = Menu.wrap(Util.getText(300), canvas, textWidth);
		} else if (tutorialStep == 8 && entities[11].stats[0] > 50000) {
			tutorialStep = 9;
			entities[17].setState(1, 1);
			tutorialLines = new String[]{"   "};
		} else if (tutorialStep == 9 && entities[17].stats[0] > 95000) {
			entities[17].stats[1] = 0;
			entities[17].stats[5] = 0;
			entities[17].setState(1, 2);
			tutorialStep = 10;
			tutorialLines = Menu.wrap(Util.getText(301), canvas, textWidth);
		} else if (tutorialStep == 10 && entities[17].effect != 2 && entities[11].stats[5] < 95000) {
			tutorialStep = 11;
			hintIcon = 117;
			refreshHint();
			tutorialLines = Menu.wrap(Util.getText(302), canvas, textWidth);
		} else if (tutorialStep == 11 && entities[11].stats[5] == 100000) {
			tutorialStep = 12;
			hintIcon = 119;
			refreshHint();
			tutorialLines = Menu.wrap(Util.getText(303), canvas, textWidth);
		} else if (tutorialStep == 12 && entities[17].count > 0) {
			tutorialStep = 13;
			tutorialLines = Menu.wrap(Util.getText(304), canvas, textWidth);
		} else if (tutorialStep == 13 && state == 12) {
			tutorialStep = 14;
			tutorialLines = Menu.wrap(Util.getText(305), canvas, textWidth);
		} else if (tutorialStep == 14 && state == 14) {
			tutorialStep = 15;
			tutorialLines = Menu.wrap(Util.getText(306), canvas, textWidth);
		} else if (tutorialStep == 15 && successCount > 0) {
			tutorialStep = 16;
			tutorialLines = Menu.wrap(Util.getText(307), canvas, textWidth);
			roundTime = 4000;
		} else if (tutorialStep == 16) {
			if (state != 12 && state != 13) {
				tutorialStep = 17;
				tutorialLines = new String[]{"   "};
			}
		} else if (tutorialStep == 17 && tutorialTime > 3000) {
			setState(35);
			tutorialStep = -1;
		}
		// keep the tutorial character's stats from dropping too low
		entities[17].stats[4] = Math.max(40000, entities[17].stats[4]);
		entities[17].stats[2] = Math.max(55000, entities[17].stats[2]);
		entities[17].stats[3] = Math.max(55000, entities[17].stats[3]);
		// Steps 10 and 11 need stats[5] and stats[1] to fall, so their floors are lifted there.
		if (tutorialStep != 10 && tutorialStep != 11) {
			entities[17].stats[5] = Math.max(55000, entities[17].stats[5]);
			entities[17].stats[1] = Math.max(55000, entities[17].stats[1]);
		}
		if (tutorialStep != 8 && tutorialStep != 9) {
			entities[17].stats[0] = Math.max(55000, entities[17].stats[0]);
		}
		// Outside states 12 and 14, the round timer stays expired during the tutorial.
		if (state != 12 && state != 14) {
			roundTime = -1;
		}
		if (stepBefore != tutorialStep) {
			tutorialTime = 0;
			invalidate();
		}
	}

	private void startTutorialEffects() {
		int speed = 1 + random(2);
		entities[0].speed = speed;
		entities[2].speed = speed;
		entities[1].speed = speed;
		entities[4].speed = speed;
		entities[6].speed = speed;
		// Entity 5 moves at three times the shared speed.
		entities[5].speed = speed * 3;
		entities[7].speed = speed;
		entities[3].speed = speed;
		for (int index = 11; index <= 16; index++) {
			if (entities[index] != null) {
				entities[index].active = true;
			}
		}
		entities[11].mode = 2;
		entities[12].mode = 2;
		entities[16].mode = 1;
		// cycleIntensity is stepped until intensity is 2; endTutorialEffects steps it back to 0.
		while (intensity != 2) {
			cycleIntensity();
		}
	}

	private void endTutorialEffects() {
		entities[0].speed = 0;
		entities[2].speed = 0;
		entities[1].speed = 0;
		entities[4].speed = 0;
		entities[6].speed = 0;
		entities[5].speed = 0;
		entities[7].speed = 0;
		entities[3].speed = 0;
		for (int index = 11; index <= 16; index++) {
			if (entities[index] != null) {
				entities[index].active = false;
			}
		}
		entities[11].mode = 0;
		entities[12].mode = 0;
		entities[16].mode = 0;
		while (intensity != 0) {
			cycleIntensity();
		}
	}
}
