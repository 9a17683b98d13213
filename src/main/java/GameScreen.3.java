import javax.microedition.lcdui.Image;

public final class GameScreen {

    /** Current screen; -1 before any is set. */
    public int screenState = -1;

    /** Screen to return to when leaving a sub-screen. */
    public int prevScreen = screenState;

    public int phase = -1;

    public boolean confirmed = false;

    public int tick2 = 0;

    public String[] labels;

    public int[] flags;

    private int currentSide;

    public int focusIndex;

    public int level = 0;

    public static final int[] pieceIdsA = {
        193, 194, 195, 196, 197, 198, 199, 200, 201, 202,
        203, 204, 205, 206, 207, 208, 209, 210, 211, 212, 213
    };

    public int score;

    private boolean busy = false;

    private int subState;

    public int budget2 = 35000;

    public Dialog menu2;

    public String message = "";

    /** Viewport width in pixels. */
    public int screenWidth;

    /** Viewport height in pixels. */
    public int screenHeight;

    private int[] cooldowns;

    public boolean canAfford;

    private boolean menuShown;

    private boolean listShown;

    private boolean hintShown;

    private boolean cleared;

    private int idleTicks2;

    public static byte[] stringData;

    public Sprite[] sprites;

    private boolean ready;

    public Image background;

    public boolean ended;

    private int scale;

    public int bottomMargin;

    public int cityX;

    public int cityY;

    public int glowY;

    public int baseX;

    public int baseY;

    public static int gridWidth = 7;

    public static int defaultPage = 6;

    public static int originX = 0;

    public static int[] cellStepX = new int[2];

    /** All loaded units. */
    public Unit[] units;

    private boolean exitRequested;

    private boolean pendingRestart;

    private boolean introPlayed;

    public int activeActor;

    private int ammo;

    private int critCount;

    /**
     * Slots 0..5 count non-build actions per typeId - 3, and slot 6 counts how many of those slots
     * are non-zero.
     */
    private int[] counters = new int[7];

    private int builds;

    public int initialAmount = 1900;

    public int elapsedTime;

    public int coins;

    public MiniGame2 menu;

    /**
     * This is static, so the screen 9 list cursor is shared by all instances and survives leaving
     * the screen.
     */
    private static int idleTicks = 0;

    /**
     * Shared by all instances. Screens 10 and 24 index units through menuItems[menuOffset].
     */
    private static int[] menuItems;

    private static int menuOffset;

    public int elapsed;

    private int[] choiceCodes;

    private int choiceCursor;

    public boolean isFirstRun;

    public int exitTarget = -1;

    /**
     * Handles a key or command event on the current screen.
     */
    private void handleKey(int keyCode, int eventType) {
        // Events with type 0 or 1 are matched on the mapped action. Events with type 3 are matched
        // on the raw keyCode.
        int action = Platform.keyAction(keyCode);
        // This is checked before the busy test, so command 9 raises exitRequested on every screen,
        // even while an overlay is open.
        if (eventType == 3 && keyCode == 9) {
            exitRequested = true;
        }
        // While busy, the overlay takes every event and no screen-specific handling runs.
        if (busy) {
            if ((eventType == 0 && action == 53) || (eventType == 3 && keyCode == 1)) {
                busy = false;

                // subState decides what dismissing the overlay does. With 2 the pending action
                // completes, and with 8 or 1 the elapsed counter restarts. Either way this runs
                // before closeOverlay and handleStage.
                if (subState == 2) {
                    finishPendingAction();
                } else if (subState == 8 || subState == 1) {
                    elapsed = 0;
                }

                closeOverlay();
                handleStage();
            } else {
                menu2.handleKey(keyCode, eventType);
            }

            // The four held-direction flags are cleared after any event while busy, including keys
            // passed to menu2. This keeps a direction from staying latched once the overlay
            // closes.
            menuShown = false;
            listShown = false;
            hintShown = false;
            cleared = false;
            return;
        }

        if (screenState == 7) {
            // State 99 is a dialog shown over the mini game. Confirming it restores
            // menu.savedState instead of passing the key on.
            if (menu.state == 99) {
                if ((eventType == 0 && action == 53) || (eventType == 3 && keyCode == 1)) {
                    menu.state = menu.savedState;
                    handleStage();
                } else {
                    menu2.handleKey(keyCode, eventType);
                }
            } else {
                menu.handleKey(keyCode, eventType);
            }
        } else if (screenState == 10 || screenState == 24) {
            // Browsing is locked until the unlock flags allow it
            boolean ok = true;
            // While flags[6] is 0, screens 10 and 24 ignore every event, including back (keyCode
            // 5).
            if (flags[6] == 0) {
                ok = false;
            }
            if (ready && flags[13] == 0) {
                // This indexes without a null check, so menuItems must be set and menuOffset in
                // range whenever ready is true and flags[13] is 0.
                if (units[menuItems[menuOffset]].floor > 0) {
                    ok = false;
                }
            }
            if (!ok) {
                return;
            }

            if (eventType == 0 && action == 54) {
                // The offset wraps both ways. With 3 items, 2 goes forward to 0, and 0 goes back
                // to 2.
                menuOffset++;
                if (menuItems.length == menuOffset) {
                    menuOffset = 0;
                }
            } else if (eventType == 0 && action == 52) {
                menuOffset--;
                if (menuOffset < 0) {
                    menuOffset = menuItems.length - 1;
                }
            } else {
                if (eventType == 3 && keyCode == 5) {
                    // Back hands the selection to the caller. Screen 6 receives the unit's owner
                    // in currentSide, and screen 21 receives the item in focusIndex.
                    if (prevScreen == 6) {
                        if (menuItems != null) {
                            currentSide = units[menuItems[menuOffset]].ownerIndex;
                        }
                    } else if (prevScreen == 21) {
                        focusIndex = menuItems[menuOffset];
                    }
                    if (phase < 0) {
                        exitTarget = 121;
                    }
                    setScreen(prevScreen);
                    return;
                }
                if (ready && flags[13] != 0) {
                    if ((eventType == 3 && keyCode == 6785) || (screenState == 10 && eventType == 0 && action == 53)) {
                        // prevScreen is put back after setScreen(24), so back from 24 returns to
                        // the screen that opened the browser rather than to 10.
                        int preview = prevScreen;
                        setScreen(24);
                        prevScreen = preview;
                        return;
                    }
                }
                if (ready) {
                    if ((eventType == 3 && keyCode == 6787) || (screenState == 24 && eventType == 0 && action == 53)) {
                        renderPreview(false);
                    }
                }
            }
        } else if (screenState == 15) {
            if (eventType == 3 && keyCode == 5) {
                setScreen(4);
            } else {
                menu2.handleKey(keyCode, eventType);
            }
        } else if (screenState == 31) {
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

            menu2.handleKey(keyCode, eventType);
        } else if (ready && screenState == 29) {
            MessageSender.pointerPressed(keyCode, eventType);
        } else if (screenState == 0) {
            if (eventType == 3 && keyCode == 5) {
                pendingRestart = true;
            } else {
                if ((eventType == 0 && action == 53) || (eventType == 3 && keyCode == 0)) {
                    // menu2.choice is kept in idleTicks2. Choices 0 and 3 lead to screen 36. Any
                    // other choice goes to 2 when a message is pending and to 3 when it is not.
                    idleTicks2 = menu2.choice;
                    if (idleTicks2 == 0) {
                        setScreen(36);
                    } else if (idleTicks2 == 3) {
                        setScreen(36);
                    } else {
                        if (message.length() > 0) {
                            setScreen(2);
                        } else {
                            setScreen(3);
                        }
                    }
                } else {
                    menu2.handleKey(keyCode, eventType);
                    canAfford = true;
                }
            }
        } else if (screenState == 34) {
            if ((eventType == 3 && keyCode == 1) || (eventType == 0 && action == 53)) {
                // Confirming here has the same effect as picking choice 3 on screen 0, with the
                // pending message dropped as well.
                idleTicks2 = 3;
                message = "";
                setScreen(36);
            } else {
                menu2.handleKey(keyCode, eventType);
            }
        } else if (screenState == 2) {
            if ((eventType == 3 && keyCode == 2) || (eventType == 0 && action == 53)) {
                setScreen(3);
            } else if (eventType == 3 && keyCode == 7) {
                setScreen(0);
            } else {
                menu2.handleKey(keyCode, eventType);
            }
        } else if (ready && screenState == 30) {
            if ((eventType == 3 && keyCode == 2) || (eventType == 0 && action == 53)) {
                setScreen(25);
            } else if (eventType == 3 && keyCode == 7) {
                setScreen(32);
            } else {
                menu2.handleKey(keyCode, eventType);
            }
        } else if (ready && screenState == 27) {
            menu2.handleKey(keyCode, eventType);
        } else if (screenState == 14) {
            if ((eventType == 3 && keyCode == 2) || (eventType == 0 && action == 53)) {
                setScreen(12);

                // Once the action starts, the target is reset after the spend is recorded.
                units[activeActor].startAction(10, true);
                playEffect(131074);
                addProgress(
                        units[activeActor].getRate(scale),
                        units[activeActor].getCapacity(scale) - bottomMargin - sprites[50].getHeight() - sprites[56].getHeight(),
                        units[activeActor].share);

                this.addSpent(units[activeActor].threat);
                units[units[activeActor].target].reset();

                // A threat of 0 or less counts as a build. Otherwise typeId - 3 indexes counters,
                // and that index must stay in 0..5 because slot 6 counts distinct types. For
                // example, typeIds 4, 4, 5 give counters[1]=2, counters[2]=1 and counters[6]=2.
                // typeId 3 also counts as a crit.
                if (units[activeActor].threat <= 0) {
                    this.builds++;
                } else {
                    this.ammo++;

                    int x;
                    if ((x = units[activeActor].typeId - 3) == 0) {
                        this.critCount++;
                    }
                    this.counters[x]++;
                    if (this.counters[x] == 1) {
                        this.counters[6]++;
                    }
                }
            } else if (eventType == 3 && keyCode == 7) {
                setScreen(12);
                units[activeActor].startAction(7, true);
            } else {
                menu2.handleKey(keyCode, eventType);
            }
        } else if (screenState == 19) {
            if ((eventType == 3 && keyCode == 2) || (eventType == 0 && action == 53)) {
                // The threat is passed negated. If trySpend refuses, message 149 is shown and
                // screen 19 stays open.
                if (trySpend(-units[activeActor].threat)) {
                    setScreen(12);
                    units[activeActor].startAction(7, true);
                    units[units[activeActor].target].initStats();
                } else {
                    setMessage(Platform.stringOf(149));
                }
            } else if (eventType == 3 && keyCode == 7) {
                setScreen(12);
                units[activeActor].startAction(15, true);
                units[units[activeActor].target].reset();
            } else {
                menu2.handleKey(keyCode, eventType);
            }
        } else if (screenState == 11) {
            if ((eventType == 3 && keyCode == 2) || (eventType == 0 && action == 53)) {
                playEffect(131072);
                setScreen(12);
                startRound();
            } else if (eventType == 3 && keyCode == 7) {
                exitTarget = 8;
                setScreen(5);
                // budget2 is set after setScreen(5), so this value holds whatever setScreen does
                // to it.
                budget2 = -1;
            } else {
                menu2.handleKey(keyCode, eventType);
            }
        } else if (screenState == 33) {
            if ((eventType == 3 && keyCode == 1) || (eventType == 0 && action == 53)) {
                isFirstRun = true;
                setScreen(7);
                focusIndex = 17 + nextRandom(3);

                menu.setup(0);
            }
        } else if (screenState == 13) {
            if ((eventType == 3 && keyCode == 1) || (eventType == 0 && action == 53)) {
                endRound();
                // endRound may open an overlay. In that case the screen changes only when subState
                // is 7, and otherwise the overlay handles the next keys.
                if (!busy) {
                    // The && terms bind before ||. With coins at 300, screen 33 opens when nothing
                    // is built and screen 5 opens when something is.
                    if (this.coins < 100 && countBuilt(999) > 0 || coins < 500 && countBuilt(999) == 0) {
                        setScreen(33);
                    } else {
                        setScreen(5);
                    }
                } else if (subState == 7) {
                    setScreen(5);
                }
                return;
            }

            menu2.handleKey(keyCode, eventType);
        } else if (screenState == 35) {
            if ((eventType == 3 && keyCode == 1) || (eventType == 0 && action == 53)) {
                // flags[15] is set before saving so the saved game includes it.
                flags[15] = 1;
                confirmed = true;
                saveGame(false);

                setScreen(0);
                return;
            }
            menu2.handleKey(keyCode, eventType);
        } else if (screenState == 17) {
            if ((eventType == 3 && keyCode == 1) || (eventType == 0 && action == 53)) {
                advanceStage();
            } else {
                menu2.handleKey(keyCode, eventType);
            }
        } else if (screenState == 18) {
            if ((eventType == 3 && keyCode == 0) || (eventType == 0 && action == 53)) {
                applyScript(true);
            } else if (eventType == 0 && action == 52) {
                // Adding the length keeps the remainder non-negative, so with 4 codes, 0 steps
                // back to 3. An empty choiceCodes throws ArithmeticException.
                choiceCursor = (choiceCursor - 1 + choiceCodes.length) % choiceCodes.length;
                // Moving the cursor applies the script as a preview with false, and only
                // confirming passes true.
                applyScript(false);
            } else if (eventType == 0 && action == 54) {
                choiceCursor = (choiceCursor + 1) % choiceCodes.length;
                applyScript(false);
            }
        } else if (screenState == 22) {
            if (eventType == 3 && keyCode == 6788) {
                setScreen(prevScreen);
            } else if ((eventType == 3 && keyCode == 6789) || (eventType == 0 && action == 53)) {
                if (prevScreen == 21) {
                    assignUnitType(focusIndex, choiceCodes[choiceCursor]);
                } else if (prevScreen == 6) {
                    collectNearby();
                    // A side with exactly one built unit is assigned directly. Otherwise the
                    // player picks on screen 9.
                    if (countBuilt(currentSide) == 1) {
                        assignUnitType(focusIndex, choiceCodes[choiceCursor]);
                    } else {
                        setScreen(9);
                    }
                }
            } else if (eventType == 0 && action == 52) {
                choiceCursor = (choiceCursor - 1 + choiceCodes.length) % choiceCodes.length;
            } else if (eventType == 0 && action == 54) {
                choiceCursor = (choiceCursor + 1) % choiceCodes.length;
            }
        } else if (screenState == 3) {
            menu2.handleKey(keyCode, eventType);
        } else if (screenState == 8) {
            menu2.handleKey(keyCode, eventType);
        } else if (screenState == 9) {
            if (eventType == 0 && action == 54) {
                // The static idleTicks serves as the list cursor on screen 9 and wraps over the
                // built count of currentSide.
                idleTicks = nextIndex(idleTicks, countBuilt(currentSide));
            } else if (eventType == 0 && action == 52) {
                idleTicks = prevIndex(idleTicks, countBuilt(currentSide));
            }

            // This runs on every event on screen 9, after any cursor move and before the confirm
            // test.
            collectNearby();
            if ((eventType == 3 && keyCode == 0) || (eventType == 0 && action == 53)) {
                if (prevScreen == 6) {
                    tryTrainUnit();
                } else if (prevScreen == 22) {
                    assignUnitType(focusIndex, choiceCodes[choiceCursor]);
                }
            } else if (eventType == 3 && keyCode == 5) {
                setScreen(6);
            }
        } else if (screenState == 32) {
            // Screen 32 ignores all input until elapsedTime reaches 10000.
            if (elapsedTime >= 10000) {
                if ((eventType == 3 && keyCode == 1) || (eventType == 0 && action == 53)) {
                    setScreen(5);
                    introPlayed = true;
                    clearState();

                    // The dialog is shown only once, because flags[14] is set right after it. Its
                    // size is 4/5 of the viewport, so 240x320 gives 192x256. Setting busy sends
                    // the next keys to the overlay.
                    if (flags[14] == 0) {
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
                        busy = true;
                        flags[14] = 1;
                        subState = 10;
                        handleStage();
                    }
                    return;
                }
            } else {
                if (elapsedTime < 10000) {
                    return;
                }
            }
            // A release clears its flag and a press sets it. Actions 52 and 54 exclude each other,
            // as do 50 and 56.
            if (eventType == 1) {
                if (action == 52) {
                    hintShown = false;
                }
                if (action == 54) {
                    cleared = false;
                }
                if (action == 50) {
                    menuShown = false;
                }
                if (action == 56) {
                    listShown = false;
                    return;
                }
            } else if (eventType == 0) {
                if (action == 52) {
                    hintShown = true;
                    cleared = false;
                } else if (action == 54) {
                    cleared = true;
                    hintShown = false;
                }
                if (action == 50) {
                    menuShown = true;
                    listShown = false;
                    return;
                }
                if (action == 56) {
                    menuShown = false;
                    listShown = true;
                    return;
                }
            }
        } else if (ready && (screenState == 23
                || screenState == 25)) {
            if (eventType == 0) {
                if (action == 52) {
                    hintShown = true;
                    cleared = false;
                } else if (action == 54) {
                    cleared = true;
                    hintShown = false;
                }
                if (action == 50) {
                    menuShown = true;
                    listShown = false;
                } else if (action == 56) {
                    menuShown = false;
                    listShown = true;
                }

                if (action == 53) {
                    renderPreview(true);
                    return;
                }
            } else if (eventType == 1) {
                if (action == 52) {
                    hintShown = false;
                }
                if (action == 54) {
                    cleared = false;
                }
                if (action == 50) {
                    menuShown = false;
                }
                if (action == 56) {
                    listShown = false;
                    return;
                }
            } else if (eventType == 3) {
                if (keyCode == 5) {
                    // The background image is dropped before leaving either screen.
                    background = null;
                    if (screenState == 23) {
                        setScreen(4);
                    } else if (screenState == 25) {
                        clearState();
                        setScreen(5);
                    }
                }
                if (keyCode == 6787) {
                    renderPreview(true);
                    return;
                }

            }
        } else if (screenState == 5 || screenState == 6 || screenState == 20 || screenState == 21 || screenState == 4) {
            // In phases 4, 9 and 10 the board ignores all input. Phases 0 and 1 accept only
            // confirm, which sets tick2 to 19999.
            if (phase == 0 || phase == 1 || phase == 4 || phase == 9 || phase == 10) {

                if (((eventType == 3 && keyCode == 6786) || (eventType == 0 && action == 53))
                        && (phase == 0 || phase == 1)) {
                    tick2 = 19999;
                    return;
                }
            } else {
                handleBoardKey(eventType, action, keyCode);
            }
        }
    }

}
