/*
 * Runs the front-end screens of a J2ME game. These are a splash screen, a timed intro, a
 * background of six drifting sprites, menus built through Dialog, and hand-offs to a mini game, a
 * messaging screen, a link menu, a trial object and the GameScreen held in shopController. The
 * host drives it with an integer state: update and paint each tick, changeState on each transition
 * and onKeyEvent for keys; update returns -1 to stay or another code for the host to act on.
 * States 19, 20 and 23 load their resources one step at a time through loadStepCount and
 * loadResource before they run. Menu rows go through the addEntry, addChoice and addSlider family,
 * which filters them with isEntryVisible, and menu actions come back through handleCommand.
 * Language, sound level and vibration are stored in the record named shopset.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Several fields are static (skymoneySprite, introSprites, bannerImage, linkIcons, promoOnly,
 * hasUpgrade, tictacSession, lastLeftSoftKey), so every instance shares them and they outlive any
 * single ShopScene.
 */
public final class ShopScene {
    private GameMidlet shop; // back-reference to host shop
    /**
     * Built in the constructor on the third canvas; state 27 hands update, paint and keys to it,
     * and several checks here read its state field.
     */
    public GameScreen shopController;
    private Image splashImage;
    /**
     * Milliseconds left on the splash screen in state 19; changeState sets it to 3000 and a select
     * press sets it to 0.
     */
    private int splashTimer;
    private String splashText;
    /**
     * Milliseconds left in the intro in state 20, counting down from 12100; paint chooses the
     * intro segment from this value.
     */
    private int animTimer;
    /**
     * Dialog passed to the last changeState; handleCommand reads the sound and vibration rows from
     * it.
     */
    private Dialog currentPanel;
    // main state machine field used in many places
    private int currentState;
    /**
     * drawScene draws frames 0 to 3 of this sprite at the four screen corners.
     */
    private Sprite cornerSprite;
    /**
     * Trail sprite; drawEffects picks frames 0-2 or 3-5 from the direction and age of each mark.
     */
    private Sprite effectSprite;
    /**
     * One sprite per lane index. drawProgressBar reads it too, so it is public and static and
     * stays null until state 20 loads it.
     */
    public static Sprite[] skymoneySprite;
    /**
     * Seven sprites loaded while state 19 loads and disposed when state 20 is released.
     */
    private static Sprite[] introSprites;
    private static Image bannerImage;
    /**
     * Heading 0 to 3 of each lane; heading d uses its own four-frame group, frames 4d to 4d+3.
     */
    private int[] laneDirection;
    /**
     * Lane positions are fixed point, 1000 units per pixel, in both laneX and laneY.
     */
    private int[] laneX;
    private int[] laneY;
    /**
     * True while a lane is bouncing away after a collision; a deflecting lane is not tested again
     * until another lane clears the flag.
     */
    private boolean[] laneDeflecting;
    /**
     * Ring buffer of trail marks in pixels; effectX of -1 marks an empty slot.
     */
    private int[] effectX;
    private int[] effectY;
    private int[] effectDir;
    /**
     * Next slot that addEffect writes; it wraps from 99 to 0.
     */
    private int effectCursor;
    /**
     * Set by onResume in state 27 and consumed by the next update in that state.
     */
    private boolean pendingPause;
    private boolean showProgress;
    /**
     * Left soft key last pushed to the platform, or -1 when cleared; the constructor and onResume
     * reset it so the next softKey call pushes again.
     */
    public static int lastLeftSoftKey = -1;
    /**
     * Milliseconds until update refreshes the soft keys; 0 or below means nothing is pending.
     */
    public int softKeyDelay = 0;
    private boolean skipNextSoftKey;
    /**
     * -1 until a language is chosen, loaded or supplied by the platform; checkFlag(28) reports
     * this case.
     */
    private int selectedLanguage = -1;
    private boolean soundEnabled;
    private boolean vibrationEnabled;
    /**
     * Eight codes compared with the low four bits of the last eight key presses in state 0.
     */
    private static final int[] konami = new int[] { 7, 3, 8, 7, 8, 6, 7, 3 };
    private boolean debugBorder;
    /**
     * Circular buffer of the last eight masked key codes; codeCursor counts presses, and
     * codeCursor % 8 picks the slot to write.
     */
    private int[] codeBuffer = new int[konami.length];
    private int codeCursor;
    private Dialog infoPanel;
    /**
     * Milliseconds the info panel stays visible in state 0 after the key sequence matches; the end
     * of update counts it down.
     */
    private int debugTimer;
    private boolean messagingEnabled;
    private boolean linksEnabled;
    public static boolean promoOnly;
    public static boolean hasUpgrade;
    private boolean hasTitle;
    public static MiniGame tictacSession;
    /**
     * Created only when promoOnly is set at construction and null otherwise.
     */
    private TrialManager labLogic;
    /**
     * Language dialogs stored by bindPanel in phase 1; handleCommand 2 and 3 read the selected row
     * and then drop them.
     */
    private Dialog pauseLanguagePanel;
    private Dialog languagePanel;
    /**
     * Set by triggerBonus; the next update clears it and returns 17.
     */
    private boolean promoMode;
    /**
     * Result of the trial's event 2 on entering state 29; checkFlag(29) reports it.
     */
    private boolean giftShown;
    /**
     * Guards onShow so that the info panel is built once while it is shown.
     */
    private boolean infoPanelShown;
    /**
     * Link menu icons, loaded once by setupLinkMenu and kept for later calls.
     */
    private static Image[] linkIcons;
    public boolean debugLogged = false;

    /**
     * Reads platform properties 5, 6 and 10 to turn on links, messaging and promo mode. It then
     * creates the mini game and, in promo mode only, the trial object, and last restores saved
     * settings.
     */
    public ShopScene(GameMidlet host, GameCanvas canvas1, GameCanvas canvas2, GameCanvas canvas3) {
        // shop and shopController must exist before loadSettings, because it calls
        // shop.selectLanguage and sets shopController.vibrationEnabled.
        this.shop = host;
        this.shopController = new GameScreen(canvas3);
        this.messagingEnabled = Platform.getProperty(6) != null;
        this.linksEnabled = Platform.getProperty(5) != null;
        promoOnly = Platform.getProperty(10) != null;
        tictacSession = Platform.createMiniGame();
        if (promoOnly) {
            labLogic = Platform.createTrial();
            // hasTitle later decides whether menu 0 row 0 is shown and whether it takes the
            // trial's title.
            this.hasTitle = labLogic.getTitle() != null;
        }
        // The static value may still hold a key pushed by an earlier instance, so it is reset and
        // the first softKey call pushes its key.
        lastLeftSoftKey = -1;
        loadSettings();
    }

    /**
     * Builds a one-row info dialog that is three quarters of the screen wide and three quarters of
     * its height less the menu bar, centred. On a 240x320 screen with a 40 px menu bar: w = 240 -
     * 60 = 180, h = 320 - 80 - 40 = 200, x = 30, y = 60.
     */
    private void buildPanel() {
        int w = Platform.getScreenWidth() - (Platform.getScreenWidth() >> 2);
        int h = (Platform.getScreenHeight() - (Platform.getScreenHeight() >> 2)) - Platform.getMenuHeight();
        int x = (Platform.getScreenWidth() - w) >> 1;
        int y = (Platform.getScreenHeight() - h) >> 1;
        infoPanel = new Dialog();
        infoPanel.setGrid(1, 1, 3);
        infoPanel.addItem(0, 1, Platform.getText(48), (Image[]) null, -1);
        infoPanel.setCursor(1, 0);
        infoPanel.setMode(4);
        infoPanel.setBounds(x, y, w, h);
    }

    public final void onResume() {
        // The pause is entered by the next update in state 27, not here.
        if (currentState == 27) {
            pendingPause = true;
        }
        // Dropping the cached key makes the next softKey call push its key even when the key has
        // not changed.
        lastLeftSoftKey = -1;
    }

    /**
     * Pushes the soft keys again for the current state. State 27 is left out, because there update
     * calls softKey(27) when the game screen returns 4.
     */
    public final void refresh() {
        if (currentState != 27) {
            softKey(currentState);
        }
    }

    /**
     * Advances state by elapsed milliseconds. It returns -1 to stay, -2 when the splash, intro,
     * trial or game screen finishes, -3 when the mini game, messaging screen or link menu
     * finishes, 6 or 0 from the game screen, and 17 once after triggerBonus.
     */
    public final int update(int state, int elapsed) {
        // The deferred soft key refresh set by changeState runs once, on the tick the delay
        // reaches zero or below.
        if (softKeyDelay > 0) {
            softKeyDelay -= elapsed;
            if (softKeyDelay <= 0) {
                softKey(currentState);
            }
        }

        // In promo mode a pending bonus ends the tick right after the soft key timing, so lanes,
        // delegates and the debug timer do not advance on that tick.
        if (promoOnly) {
            if (promoMode) {
                promoMode = false;
                return 17;
            }
            // Platform events are processed on every tick, except while the game screen runs,
            // where this happens only in its states 36, 37 and 38.
            if (state != 27 || shopController.state == 36 || shopController.state == 37 || shopController.state == 38) {
                GameMidlet.processEvents();
            }
        }

        // The listed menu states only move the lane background; other menu states leave it still.
        switch (state) {
            case 0:
            case 1:
            case 3:
            case 4:
            case 7:
            case 8:
            case 9:
            case 65536:
                moveLanes(elapsed);
                break;
            case 19: {
                splashTimer -= elapsed;
                // The test is strict, so the 0 set by a select press ends the splash on the next
                // tick with any positive elapsed.
                if (splashTimer < 0) {
                    return -2;
                }
                break;
            }
            case 20: {
                animTimer -= elapsed;
                // The intro sprites loop, returning to frame 0 when they end, until the timer runs
                // out.
                for (int i = 0; i < introSprites.length; i++) {
                    if (introSprites[i] != null) {
                        introSprites[i].advance(elapsed);
                        if (introSprites[i].isFinished()) {
                            introSprites[i].setFrame(0);
                        }
                    }
                }
                if (animTimer < 0) {
                    return -2;
                }
                break;
            }
            case 21: {
                moveLanes(elapsed);
                // Any nonzero result from the mini game ends it, and the lanes keep moving behind
                // it while it runs.
                if (tictacSession.tick(elapsed) != 0) {
                    return -3;
                }
                break;
            }
            case 22: {
                if (MessageSender.update(elapsed) != 0) {
                    return -3;
                }
                break;
            }
            case 23: {
                int ar = LinkMenu.updateMenu(elapsed);
                // Result 1 also sets skipNextSoftKey, so the changeState that follows leaves the
                // soft keys as they are.
                if (ar != 0) {
                    if (ar == 1) {
                        skipNextSoftKey = true;
                    }
                    return -3;
                }
                break;
            }
            case 24:
            case 25: {
                // States 24 and 25 run the trial only in promo mode; otherwise they stay until the
                // host leaves them.
                if (promoOnly) {
                    int lr = labLogic.update(elapsed);
                    if (lr != 0) {
                        return -2;
                    }
                }
                break;
            }
            case 26: {
                int gr = labLogic.update(elapsed);
                // Only result 4 ends state 26; every other trial result keeps it running.
                if (gr == 4) {
                    return -2;
                }
                break;
            }
            case 27:
                // After a resume, the next update in state 27 returns the pause state 6, except in
                // the game states listed here, which yield -1.
                if (pendingPause) {
                    pendingPause = false;
                    if (shopController.state == 3 || shopController.state == 27 || shopController.state == 28 || shopController.state == 29 || shopController.state == 2 || shopController.state == 36 || shopController.state == 0) {
                        return -1;
                    }
                    return 6;
                }
                // Game screen results: 1 goes to pause state 6, 3 returns to state 0, 2 returns
                // -2, and 4 stays but picks the soft key again, because softKey's choice depends
                // on shopController.state.
                int mr = shopController.update(elapsed);
                if (mr == 1) {
                    return 6;
                } else if (mr == 3) {
                    return 0;
                } else if (mr == 4) {
                    softKey(27);
                } else if (mr == 2) {
                    return -2;
                }
                break;
            default:
                break;
        }

        // Only ticks that reach this point shorten the debug timer; ticks that return early leave
        // it unchanged.
        if (debugTimer > 0) {
            debugTimer -= elapsed;
        }
        return -1;
    }

    /**
     * Draws state onto back. Menu states share the lane scene, the splash and the intro draw on
     * white, and delegated states draw their own screens. The progress bar and the debug border
     * are drawn over everything.
     */
    public final void paint(int state, Graphics back) {
        int w = Platform.getScreenWidth();
        int h = Platform.getScreenHeight();
        switch (state) {
            case 0:
                if (infoPanel != null && debugTimer > 0) {
                    infoPanel.paint(back);
                }
                // falls through to the lane scene
            case 1:
            case 2:
            case 3:
            case 4:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 65536:
                drawScene(back);
                break;
            case 19: {
                back.setColor(0x00FFFFFF);
                back.fillRect(0, 0, w, h);
                // Anchor 3 is Graphics.HCENTER | Graphics.VCENTER, so the image is centred on the
                // screen midpoint.
                back.drawImage(splashImage, Platform.getScreenWidth() >> 1, Platform.getScreenHeight() >> 1, 3);
                break;
            }
            case 20: {
                // Between 12100 and 11600 none of the segments below match, so the first half
                // second shows only this white fill.
                back.setColor(0x00FFFFFF);
                back.fillRect(0, 0, w, h);

                // First segment (from 11600 down to 10600)
                if (animTimer <= 11600 && animTimer > 10600) {
                    int t = animTimer - 10600; // 0..1000

                    Dialog.drawGradient(back, 0, h >> 3, w, h >> 1, 13761023, 10808319, 2);

                    introSprites[0].paint(back, w >> 1, h - (h >> 2));

                    // letterbox fill
                    back.setColor(0x00000000);
                    // The bars grow as the timer falls. With h = 320, so h >> 2 = 80: at animTimer
                    // 11600, t = 1000 and the bars are 0 px; at 11100, t = 500 and they are 80 -
                    // 80*500/1000 = 40 px; at 10600 they reach the full 80 px that the later
                    // segments keep.
                    back.fillRect(0, 0, w, (h >> 2) - (h >> 2) * t / 1000);
                    back.fillRect(0, h - ((h >> 2) - (h >> 2) * t / 1000), w,
                            (h >> 2) - (h >> 2) * t / 1000);
                } // Second segment (10600..8600)
                else if (animTimer <= 10600 && animTimer > 8600) {
                    // The sine argument falls from 270 at animTimer 10600 to 0 at 8600; both
                    // offsets scale GameScreen.sin by w >> 4 or h >> 4 and divide by 10000, so the
                    // sprite and the gradient sway together.
                    int sx = (w >> 4) * GameScreen.sin(90 + (animTimer - 8600) * 270 / 2000) / 10000;
                    int ty = (h >> 4) + (h >> 4) * GameScreen.sin((animTimer - 8600) * 270 / 2000) / 10000;

                    Dialog.drawGradient(back, 0, (h >> 3) + ty, w, h >> 1, 13761023, 10808319, 2);

                    introSprites[0].paint(back, (w >> 1) + sx, h - (h >> 2) + ty);

                    back.setColor(0x00000000);
                    back.fillRect(0, 0, w, (h >> 2));
                    back.fillRect(0, h - (h >> 2), w, (h >> 2));
                } // Third segment (8300..6300)
                else if (animTimer <= 8300 && animTimer > 6300) {
                    Dialog.drawGradient(back, 0, h >> 3, w, h >> 1, 13761023, 10808319, 2);

                    // The sprite slides from 3w/4 right of centre at 8300 back to the centre at
                    // 6300. With w = 240 at animTimer 7300: 60 * 3 * 1000 / 2000 = 90, so x = 120
                    // + 90 = 210.
                    introSprites[1].paint(back, (w >> 1) + (w >> 2) * 3 * (animTimer - 6300) / 2000,
                            h - (h >> 2));

                    back.setColor(0x00000000);
                    back.fillRect(0, 0, w, (h >> 2));
                    back.fillRect(0, h - (h >> 2), w, (h >> 2));
                } // Fourth segment (6000..4500)
                else if (animTimer <= 6000 && animTimer > 4500) {
                    Dialog.drawGradient(back, 0, h >> 3, w, h >> 1, 13761023, 10808319, 2);

                    // Moves from w/4 left of centre at 6000 to the centre at 4500, drawn lower
                    // than the other segments, at h - h/8.
                    introSprites[5].paint(back, (w >> 1) - (w >> 2) * (animTimer - 4500) / 1500,
                            h - (h >> 3));

                    back.setColor(0x00000000);
                    back.fillRect(0, 0, w, (h >> 2));
                    back.fillRect(0, h - (h >> 2), w, (h >> 2));
                } // Fifth segment (4200..3000)
                else if (animTimer <= 4200 && animTimer > 3000) {
                    Dialog.drawGradient(back, 0, h >> 3, w, h >> 1, 13761023, 10808319, 2);

                    introSprites[3].paint(back, w >> 1, h - (h >> 2));

                    back.setColor(0x00000000);
                    back.fillRect(0, 0, w, (h >> 2));
                    back.fillRect(0, h - (h >> 2), w, (h >> 2));
                } // Last segment (<=3000)
                else if (animTimer <= 3000) {
                    // Frames 0 and 1 of sprite 6 go under and over the banner. In the first 500 ms
                    // of this segment one of frames 2 to 6 is added, each for 100 ms: at animTimer
                    // 2850, 3000 - 2850 = 150 picks frame 3.
                    if (bannerImage != null) {
                        introSprites[6].setFrame(0);
                        introSprites[6].paint(back, w >> 1, h >> 1);

                        back.drawImage(bannerImage, w >> 1, (h >> 1) + 10, 33);

                        introSprites[6].setFrame(1);
                        introSprites[6].paint(back, w >> 1, h >> 1);

                        if (3000 - animTimer <= 100) {
                            introSprites[6].setFrame(2);
                            introSprites[6].paint(back, w >> 1, h >> 1);
                        } else if (3000 - animTimer > 100 && 3000 - animTimer <= 200) {
                            introSprites[6].setFrame(3);
                            introSprites[6].paint(back, w >> 1, h >> 1);
                        } else if (3000 - animTimer > 200 && 3000 - animTimer <= 300) {
                            introSprites[6].setFrame(4);
                            introSprites[6].paint(back, w >> 1, h >> 1);
                        } else if (3000 - animTimer > 300 && 3000 - animTimer <= 400) {
                            introSprites[6].setFrame(5);
                            introSprites[6].paint(back, w >> 1, h >> 1);
                        } else if (3000 - animTimer > 400 && 3000 - animTimer <= 500) {
                            introSprites[6].setFrame(6);
                            introSprites[6].paint(back, w >> 1, h >> 1);
                        }
                    } else if (bannerImage != null) {
                        back.drawImage(bannerImage, w >> 1, h >> 1, 3);
                    } else {
                        // fallback: draw the splash text wrapped and centred
                        String[] lines = Dialog.wrap(splashText,
                                shopController.font, (9 * w) / 10);
                        // Lines are stacked down from a top that centres the block, one font
                        // height plus 1 px apart; the height comes from back's font, not from
                        // shopController.font.
                        for (int i = 0; i < lines.length; i++) {
                            shopController.font.drawString(back, lines[i], w >> 1,
                                    ((h - (lines.length * back.getFont().getHeight())) >> 1)
                                            + i * (back.getFont().getHeight() + 1),
                                    17);
                        }
                    }
                }

                // the gaps between segments flash white
                boolean flash = false;
                if ((animTimer <= 8600 && animTimer > 8300) ||
                        (animTimer <= 6300 && animTimer > 6000) || (animTimer <= 4500 && animTimer > 4200)) {
                    flash = true;
                }

                if (flash) {
                    back.setColor(0x00FFFFFF);
                    back.fillRect(0, 0, w, h);
                }

                // blinking marker at the top left
                if ((animTimer <= 10600 && animTimer > 3000) && !flash && (animTimer % 600) > 300) {
                    introSprites[6].setFrame(7);
                    introSprites[6].paint(back, 10, (h >> 2) - 10);
                }
                break;
            }
            case 21:
                drawScene(back);
                // The mini game draws over the moving lane scene.
                tictacSession.paint(back);
                break;
            case 22:
                MessageSender.paint(back);
                break;
            case 23:
                drawScene(back);
                LinkMenu.paintMenu(back);
                break;
            case 24:
            case 25:
                back.setColor(0x00FFFFFF);
                back.fillRect(0, 0, w, h);
                labLogic.paint(back);
                break;
            case 26:
                labLogic.paint(back);
                break;
            case 27:
                shopController.drawScene(back);
                break;
            default:
                break;
        }
        if (showProgress) {
            // Drawn at a fixed 50 percent and without sprites, over whatever the state drew.
            ShopScene.drawProgressBar(back, 50, false);
        }
        if (debugBorder) {
            // Red frame shown while debugBorder is set by the key sequence in state 0.
            back.setColor(0x00FF0000);
            back.drawRect(0, 0, w - 1, h - 1);
        }

    }

    // --- callbacks used by the host (GameMidlet) ---
    public final void changeState(int from, int to, Dialog dlg) {
        if (to == 0) {
            // when returning to main save settings
            if (from == 3)
                saveSettings();
            else if (from == 9 || from == 27)
                saveSettings();
        } else if (to == 19) {
            splashText = Platform.getText(24);
            splashTimer = 3000;
        } else if (to == 20) {
            // paint's segment bounds assume this start value; the first segment begins 500 ms
            // later, at 11600.
            animTimer = 12100;
        } else if (to == 21) {
            tictacSession.start(0);
        } else if (to == 22) {
            MessageSender.startSms(Platform.getText(70));
        } else if (to == 26) {
            labLogic.handleEvent(4);
        } else if (to == 27) {
            pendingPause = false;
            // pendingPause is cleared and the game screen reset on each entry, so a resume left
            // over from an earlier visit does not pause straight away.
            shopController.reset();
        } else if (to == 29 && promoOnly) {
            // The result is only taken in promo mode, where labLogic exists; checkFlag(29) reports
            // it.
            giftShown = labLogic.handleEvent(2);
        }

        // A LinkMenu result of 1 sets skipNextSoftKey, which skips the soft key update once. Leaving
        // state 22 or 23 defers it by 200 ms instead. Update applies it when softKeyDelay runs
        // out.
        if (skipNextSoftKey) {
            skipNextSoftKey = false;
        } else if (from == 23 || from == 22) {
            // The host's own redraw after leaving these screens comes first; update pushes the key
            // 200 ms later.
            softKeyDelay = 200;
        } else {
            softKey(to);
        }
        currentPanel = dlg;
        currentState = to;
    }

    private void openPanel() {
        buildPanel();
        infoPanelShown = true;
    }

    /**
     * Setting infoPanel to null also stops paint and paintPanel from drawing it in state 0.
     */
    private void closePanel() {
        infoPanel = null;
        infoPanelShown = false;
    }

    // --- input forwarding ---
    public final void onKeyEvent(int state, int key, int type) {
        int action = Platform.getKeyAction(key);
        // A press counts when it arrives as type 0 with action 53, or as type 3 for a command
        // of soft-key type 0 (OK).
        boolean selectPressed = type == 0 && action == 53 || type == 3 && Platform.getSoftKeyType(key) == 0;

        switch (state) {
            case 0:
                // secret key sequence turns on the debug border
                if (type == 0 && Platform.getProperty(16) != null) {
                    // Slot codeCursor % 8 takes the newest key, so the slots from (codeCursor + 1)
                    // % 8 round to codeCursor hold the last eight presses, oldest first. With
                    // codeCursor 10 the key goes to slot 2 and the check reads slots 3, 4, 5, 6,
                    // 7, 0, 1, 2. Unwritten slots hold 0, which konami does not contain, so fewer
                    // than eight presses cannot match.
                    codeBuffer[codeCursor % konami.length] = (key & 0xF);
                    boolean mismatch = false;
                    for (int i = 0; i < konami.length && !mismatch; ++i) {
                        if (codeBuffer[(codeCursor + i + 1) % konami.length] != konami[i])
                            mismatch = true;
                    }
                    if (!mismatch) {
                        debugBorder = true;
                        // A match also turns on the game screen's cheats and shows the info panel
                        // for 3000 ms.
                        shopController.enableCheats();
                        debugTimer = 3000;
                    }
                    codeCursor++;
                }
                break;
            case 6: {
                if (type == 0 && (action == 50 || action == 56)) {
                    // Needs pauseLanguagePanel to have been bound by bindPanel for menu 6.
                    int sel = pauseLanguagePanel.selected;
                    // Applies the language code in the second field of the selected row.
                    Platform.setLanguage(0,
                            Platform.getLanguages()[sel][1]);
                    return;
                }
                break;
            }
            case 19: {
                if (selectPressed) {
                    splashTimer = 0;
                    return;
                }
                break;
            }
            case 20: {
                if (selectPressed) {
                    // The first press jumps to 2900, 100 ms into the last segment; a later press
                    // sets 0, which ends the intro on the next tick.
                    if (animTimer > 2900) {
                        animTimer = 2900;
                        return;
                    }
                    animTimer = 0;
                    return;
                }
                break;
            }
            case 21: {
                tictacSession.handleKeyEvent(key, type);
                return;
            }
            case 22: {
                MessageSender.keyEvent(key, type);
                return;
            }
            case 23: {
                LinkMenu.onKeyPressed(key, type);
                return;
            }
            case 24:
            case 25: {
                labLogic.pointerPressed(key, type);
                return;
            }
            case 26: {
                labLogic.pointerPressed(key, type);
                return;
            }
            case 27: {
                shopController.enqueue(key, type);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Only flags 28 and 29 can return true; every other flag returns false.
     */
    public final boolean checkFlag(int flag) {
        switch (flag) {
            case 28:
                // True while no language has been chosen.
                if (selectedLanguage == -1) {
                    return true;
                }
                return false;
            case 29:
                if (promoOnly && giftShown) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * Popup dialogs, modes 4 and 5, get a white backdrop first; in state 0 the info panel is drawn
     * over the dialog while the debug timer runs.
     */
    public final void paintPanel(int state, Graphics g, Dialog dlg) {
        if (isPopup(dlg)) {
            g.setColor(0x00FFFFFF);
            g.fillRect(0, 0, Platform.getScreenWidth(), Platform.getScreenHeight());
        }
        dlg.paint(g);
        if (state == 0 && infoPanel != null && debugTimer > 0) {
            infoPanel.paint(g);
        }
    }

    // --- lane utilities ---
    private void resetLane(int lane) {
        // A lane starts 20% outside the left or right edge, depending on its random direction.
        // Its frame is set to the first frame of that direction's four-frame group, which is what
        // moveLane expects.
        laneDeflecting[lane] = false;
        laneDirection[lane] = GameScreen.random(4);
        if (laneDirection[lane] == 0) {
            // width * -200 units is width / 5 px left of the edge, for example -48 px on a 240 px
            // screen.
            laneX[lane] = (Platform.getScreenWidth() * (-200));
            skymoneySprite[lane].setFrame(0);
        } else if (laneDirection[lane] == 1) {
            laneX[lane] = (Platform.getScreenWidth() * 1200);
            skymoneySprite[lane].setFrame(4);
        } else if (laneDirection[lane] == 2) {
            laneX[lane] = (Platform.getScreenWidth() * 1200);
            skymoneySprite[lane].setFrame(8);
        } else {
            laneX[lane] = (Platform.getScreenWidth() * (-200));
            skymoneySprite[lane].setFrame(12);
        }
        // laneY is height * random(1000) units, so random's result sets y in thousandths of the
        // height: 500 on a 320 px screen gives 160000 units, or 160 px.
        laneY[lane] = (Platform.getScreenHeight() * GameScreen.random(1000));
    }

    /**
     * Lanes move in index order, so a lane pushed by a lower-index lane makes its own move this
     * tick from the pushed position.
     */
    private void moveLanes(int elapsed) {
        for (int i = 0; i < 6; i++)
            moveLane(i, elapsed);
    }

    /**
     * Positions are fixed point with 1000 units per pixel, so every draw and collision test
     * divides by 1000. Speed is pixels per second scaled the same way: with a screen width of 240,
     * tenthWidth is 24, so speed is 48000 / moveDurations[lane], and a longer duration makes a
     * slower lane.
     */
    private void moveLane(int lane, int elapsed) {
        int tenthWidth = Platform.getScreenWidth() / 10;
        int speed = tenthWidth * 2000 / BalanceTables.moveDurations[lane];
        // check collisions
        for (int j = 0; j < 6; j++) {
            if (j == lane || j == 3 || lane == 3)
                continue;
            // A pair collides only when lane is not already deflecting, and either lane has the
            // shorter move duration or j is deflecting. Boxes are 40 px wide and 36 px tall in
            // pixel terms. Lane 3 never takes part, as mover or as obstacle.
            if (!laneDeflecting[lane] && (BalanceTables.moveDurations[lane] < BalanceTables.moveDurations[j]
                    || laneDeflecting[j]) && laneX[lane] / 1000 < laneX[j] / 1000 + 20
                    && laneX[lane] / 1000 > laneX[j] / 1000 - 20
                    && laneY[lane] / 1000 < laneY[j] / 1000 + 16
                    && laneY[lane] / 1000 > laneY[j] / 1000 - 20) {
                // Only one lane of a touching pair stays deflecting: j loses the flag when lane
                // takes it.
                if (laneDeflecting[j])
                    laneDeflecting[j] = false;
                laneDeflecting[lane] = true;
                // Adding 2 modulo 4 reverses both axes: headings 0 and 2 swap, and so do 1 and 3.
                laneDirection[lane] += 2;
                // Tripling elapsed speeds up both this tick's move and the animation step after
                // the loop; since it sits inside the loop, two collisions in one tick multiply it
                // by 9.
                elapsed *= 3;
                if (laneDirection[lane] > 3)
                    laneDirection[lane] -= 4;
                // Each lane is pushed half of |gap - 40| + 5 px along x. For lanes 10 px apart:
                // |10 - 40| + 5 = 35, so each moves 17.5 px (17500 units) and the gap becomes 45
                // px, outside the 20 px test.
                int dx = (Math.abs(Math.abs(laneX[lane] - laneX[j]) / 1000 - 40) + 5) * 1000;
                if (laneX[lane] > laneX[j]) {
                    laneX[lane] += dx / 2;
                    laneX[j] -= dx / 2;
                } else {
                    laneX[lane] -= dx / 2;
                    laneX[j] += dx / 2;
                }
                // The same is done along y with 32 and 4: a gap of 8 px gives |8 - 32| + 4 = 28,
                // so each lane moves 14 px and the gap becomes 36 px.
                int dy = (Math.abs(Math.abs(laneY[lane] - laneY[j]) / 1000 - 32) + 4) * 1000;
                if (laneY[lane] > laneY[j]) {
                    laneY[lane] += dy / 2;
                    laneY[j] -= dy / 2;
                } else {
                    laneY[lane] -= dy / 2;
                    laneY[j] += dy / 2;
                }
            }
        }
        // apply advancement per lane facing
        if (laneDirection[lane] == 0) {
            skymoneySprite[lane].advance(elapsed);
            if (skymoneySprite[lane].frame >= 4) {
                skymoneySprite[lane].setFrame(0);
                if (lane != 3)
                    addEffect(laneX[lane] / 1000, laneY[lane] / 1000, 1);
            }
            // speed * elapsed is the fixed-point step for this tick. The step is equal on both
            // axes, so every lane moves diagonally.
            laneX[lane] += speed * elapsed;
            laneY[lane] += speed * elapsed;
            // Going past 120% of the width or the height restarts the lane from a new random edge
            // position.
            if (laneX[lane] > Platform.getScreenWidth() * 1200)
                resetLane(lane);
            if (laneY[lane] > Platform.getScreenHeight() * 1200)
                resetLane(lane);
        } else if (laneDirection[lane] == 1) {
            skymoneySprite[lane].advance(elapsed);
            // Frames outside 4 to 7, such as those left by another heading after a collision, snap
            // back to 4 and drop a mark.
            if (skymoneySprite[lane].frame < 4 || skymoneySprite[lane].frame >= 8) {
                skymoneySprite[lane].setFrame(4);
                if (lane != 3)
                    addEffect(laneX[lane] / 1000, laneY[lane] / 1000, 0);
            }
            laneX[lane] -= speed * elapsed;
            laneY[lane] += speed * elapsed;
            // The left and top limits are -200 units, 0.2 px past the edge, not a multiple of the
            // screen size as on the right and bottom.
            if (laneX[lane] <= -200)
                resetLane(lane);
            if (laneY[lane] > Platform.getScreenHeight() * 1200)
                resetLane(lane);
        } else if (laneDirection[lane] == 2) {
            skymoneySprite[lane].advance(elapsed);
            if (skymoneySprite[lane].frame < 8 || skymoneySprite[lane].frame >= 12) {
                skymoneySprite[lane].setFrame(8);
                if (lane != 3)
                    addEffect(laneX[lane] / 1000, laneY[lane] / 1000, 1);
            }
            laneX[lane] -= speed * elapsed;
            laneY[lane] -= speed * elapsed;
            if (laneX[lane] <= -200)
                resetLane(lane);
            if (laneY[lane] <= -200)
                resetLane(lane);
        } else {
            skymoneySprite[lane].advance(elapsed);
            if (skymoneySprite[lane].frame < 12 || skymoneySprite[lane].frame >= 16) {
                skymoneySprite[lane].setFrame(12);
                if (lane != 3)
                    addEffect(laneX[lane] / 1000, laneY[lane] / 1000, 0);
            }
            laneX[lane] += speed * elapsed;
            laneY[lane] -= speed * elapsed;
            if (laneX[lane] > Platform.getScreenWidth() * 1200)
                resetLane(lane);
            if (laneY[lane] <= -200)
                resetLane(lane);
        }
    }

    // effects are kept in a ring buffer of 100 entries
    private void addEffect(int x, int y, int dir) {
        effectX[effectCursor] = x;
        effectY[effectCursor] = y;
        effectDir[effectCursor] = dir;
        // Once 100 marks are stored, the oldest is overwritten.
        effectCursor++;
        if (effectCursor >= 100)
            effectCursor = 0;
    }

    private void drawEffects(Graphics g) {
        for (int i = 0; i < 100; i++) {
            // Slots still at -1 are skipped, and so are marks recorded at a negative x.
            if (effectX[i] < 0)
                continue;
            // effectCursor is the next slot to write, so age counts how many effects have been
            // added since slot i. For example, with effectCursor 5, slot 3 has age 2 and slot 90
            // has age 15. Older effects use later frames: 0-2 for dir 0 and 3-5 otherwise.
            int age = i < effectCursor ? effectCursor - i : 100 + effectCursor - i;
            if (age <= 33)
                effectSprite.setFrame(effectDir[i] == 0 ? 0 : 3);
            else if (age > 33 && age <= 66)
                effectSprite.setFrame(effectDir[i] == 0 ? 1 : 4);
            else
                effectSprite.setFrame(effectDir[i] == 0 ? 2 : 5);
            effectSprite.paint(g, effectX[i], effectY[i]);
        }
    }

    private void drawLane(Graphics g, int lane) {
        // Divides the fixed-point position by 1000 to get pixels.
        skymoneySprite[lane].paint(g, laneX[lane] / 1000, laneY[lane] / 1000);
    }

    private void drawScene(Graphics g) {
        Dialog.drawGradient(g, 0, 0, Platform.getScreenWidth(), Platform.getScreenHeight(), 13761023,
                10808319, 2);
        drawEffects(g);
        // draw all 6 lanes in y order; lane 3 is always drawn last
        int[] order = new int[6];
        int[] score = new int[6];
        for (int i = 0; i < 6; ++i) {
            order[i] = i;
            // 999999 units is just under 1000 px, so lane 3 sorts last as long as every other
            // lane's y is below that.
            if (i == 3)
                score[i] = 999999;
            else
                score[i] = laneY[i];
        }
        // simple sort (bubble)
        boolean sorted;
        // Sorting by ascending y draws lanes lower on screen later, over higher ones. Equal scores
        // are never swapped, so ties keep lane order. sorted really means a swap happened, and
        // passes repeat until one makes no swap.
        do {
            sorted = false;
            for (int i = 0; i < 5; ++i) {
                if (score[i] > score[i + 1]) {
                    int s = score[i + 1];
                    int o = order[i + 1];
                    score[i + 1] = score[i];
                    order[i + 1] = order[i];
                    score[i] = s;
                    order[i] = o;
                    sorted = true;
                }
            }
        } while (sorted);

        // draw lanes
        drawLane(g, order[0]);
        drawLane(g, order[1]);
        drawLane(g, order[2]);
        drawLane(g, order[3]);
        drawLane(g, order[4]);
        drawLane(g, order[5]);
        // corners
        cornerSprite.setFrame(0);
        // Frames 0 to 3 go clockwise from the top-left corner.
        cornerSprite.paint(g, 0, 0);
        cornerSprite.setFrame(1);
        cornerSprite.paint(g, Platform.getScreenWidth(), 0);
        cornerSprite.setFrame(2);
        cornerSprite.paint(g, Platform.getScreenWidth(), Platform.getScreenHeight());
        cornerSprite.setFrame(3);
        cornerSprite.paint(g, 0, Platform.getScreenHeight());
    }

    // --- dispatch of UI buttons ---
    public final void handleCommand(int command) {
        switch (command) {
            case 11:
            case 15: {
                // Commands 11 and 12 read rows 1 and 2, and commands 15 and 16 read rows 2
                // and 3. These match the rows that bindPanel fills for menus 3 and 8.
                int row = (command == 11) ? 1 : 2;
                // val is both the on/off flag and the level passed to setSound and setMusic, so a
                // slider value of 2 turns sound on at level 2.
                int val = currentPanel.getValue(row);
                soundEnabled = val != 0;
                Platform.clearSoftKeys();
                Platform.setSound(val);
                Platform.setMusic(val);
                if (soundEnabled) {
                    Platform.playSound(65552, 1);
                    return;
                }
                break;
            }
            case 12:
            case 16: {
                int row = (command == 12) ? 2 : 3;
                // The flag goes to the platform and to the game screen, and vibrate(500) runs only
                // when turning it on.
                vibrationEnabled = currentPanel.getValue(row) != 0;
                Platform.setVibrationEnabled(vibrationEnabled);
                shopController.vibrationEnabled = vibrationEnabled;
                if (vibrationEnabled) {
                    Platform.vibrate(500);
                    return;
                }
                break;
            }
            case 9: {
                shopController.clearProfile();
                tictacSession.reset();
                // the game reloads from the cleared record: a restart from the pause menu
                shopController.state = -1;
                break;
            }
            case 13: {
                shopController.requestRefresh();
                return;
            }
            case 10:
            case 14:
                return;
            case 2: {
                // pauseLanguagePanel and languagePanel are bound by bindPanel in phase 1. Each is cleared
                // after use, so a second command before rebinding would find null.
                selectedLanguage = pauseLanguagePanel.selected;
                // saveSettings right after the choice writes it to the shopset record.
                shop.selectLanguage(selectedLanguage);
                saveSettings();
                pauseLanguagePanel = null;
                return;
            }
            case 3: {
                selectedLanguage = languagePanel.selected;
                shop.selectLanguage(selectedLanguage);
                saveSettings();
                languagePanel = null;
                return;
            }
            case 1: {
                // Only sets the host's exitRequested flag and returns.
                GameMidlet.getInstance().exitRequested = true;
                return;
            }
            case 5: {
                // before the board is built (intro screen 34) there is nothing to save
                if (shopController.tutorialStep < 0 && shopController.entities != null)
                    shopController.save(true);
                shopController.state = -1;
                return;
            }
            case 7:
                setSoundEnabled(true);
                return;
            case 8:
                setSoundEnabled(false);
                return;
            default:
                break;
        }
    }

    /**
     * Returns text unchanged.
     */
    public final String echo(String text) {
        return text;
    }

    // bind runtime scene object to menu entries
    public final void bindPanel(int menu, Dialog dlg, int phase) {
        if (phase == 1) {
            switch (menu) {
                case 5:
                    dlg.setFonts(null, shopController.font, shopController.font);
                    break;
                case 6: {
                    pauseLanguagePanel = dlg;
                    dlg.setFonts(null, shopController.font, shopController.font);
                    break;
                }
                case 7:
                    languagePanel = dlg;
                    break;
                default:
                    break;
            }
        }
        if (phase == 2) {
            switch (menu) {
                case 3:
                    // Row 1 gets the raw sound level and row 2 a 0 or 1 vibration flag; menu 8
                    // uses rows 2 and 3 instead.
                    dlg.setValue(1, Platform.getSoundLevel());
                    dlg.setValue(2, vibrationEnabled ? 1 : 0);
                    break;
                case 8:
                    dlg.setValue(2, Platform.getSoundLevel());
                    dlg.setValue(3, vibrationEnabled ? 1 : 0);
                    return;
                default:
                    break;
            }
        }
    }

    public final boolean isFirst(int menu) {
        // Only menu 0 answers true.
        if (menu == 0)
            return true;
        return false;
    }

    public final int queryState(int menu) {
        // Every branch returns 0, whatever the menu or infoPanelShown is.
        switch (menu) {
            case 0:
                if (!infoPanelShown)
                    return 0;
                return 0;
            case 2:
                return 0;
            default:
                return 0;
        }
    }

    public final void onShow(int menu) {
        switch (menu) {
            case 0:
                // infoPanelShown prevents building the panel twice while it is shown.
                if (!infoPanelShown)
                    openPanel();
                break;
            default:
                break;
        }
    }

    /**
     * Reason 1 keeps the panel built; any other reason drops it, so onShow builds it again next
     * time.
     */
    public final void onHide(int menu, int reason) {
        switch (menu) {
            case 0:
                if (reason != 1)
                    closePanel();
                break;
            default:
                break;
        }
    }

    /**
     * The counts match loadResource: steps 0 to 8 for state 19, 0 to 7 for state 20, and one step
     * for state 23.
     */
    public final int loadStepCount(int state) {
        switch (state) {
            case 19:
                return 9;
            case 20:
                return 8;
            case 23:
                return 1;
            default:
                return 0;
        }
    }

    // resources are loaded one step at a time
    public final void loadResource(int state, int step) {
        switch (state) {
            case 0:
                break;
            case 19:
                if (step == 0) {
                    // Step 0 has to run first, because it creates the array that steps 1 to 6
                    // fill.
                    introSprites = new Sprite[7];
                    introSprites[step] = new Sprite(Sprite.loadImage(327753), true);
                } else if (step == 1) {
                    introSprites[step] = new Sprite(Sprite.loadImage(327715), true);
                } else if (step == 2) {
                    introSprites[step] = new Sprite(Sprite.loadImage(262301), true);
                } else if (step == 3) {
                    introSprites[step] = new Sprite(Sprite.loadImage(262321), true);
                } else if (step == 4) {
                    introSprites[step] = new Sprite(Sprite.loadImage(262282), true);
                } else if (step == 5) {
                    introSprites[step] = new Sprite(Sprite.loadImage(262366), true);
                } else if (step == 6) {
                    introSprites[step] = new Sprite(Sprite.loadImage(589828), true);
                } else if (step == 7) {
                    splashImage = Sprite.loadImage(524367, 0, 1);
                } else if (step == 8) {
                    bannerImage = Platform.getImage(65537);
                }
                break;
            case 20:
                if (step == 0) {
                    cornerSprite = new Sprite(Sprite.loadImage(524309), true);
                } else if (step == 1) {
                    effectSprite = new Sprite(Sprite.loadImage(524304), true);
                    // The lane array is created one step before its slots fill; step 7 calls
                    // resetLane, which sets a frame on every lane sprite, so steps 2 to 6 must
                    // have run.
                    skymoneySprite = new Sprite[6];
                } else if (step == 2) {
                    skymoneySprite[0] = new Sprite(Sprite.loadImage(393376), true);
                } else if (step == 3) {
                    skymoneySprite[1] = new Sprite(Sprite.loadImage(393353), true);
                } else if (step == 4) {
                    skymoneySprite[2] = new Sprite(Sprite.loadImage(393329), true);
                } else if (step == 5) {
                    skymoneySprite[3] = new Sprite(Sprite.loadImage(393314), true);
                } else if (step == 6) {
                    skymoneySprite[4] = new Sprite(Sprite.loadImage(393300), true);
                } else if (step == 7) {
                    skymoneySprite[5] = new Sprite(Sprite.loadImage(393287), true);
                    // init dynamic arrays
                    laneDirection = new int[6];
                    laneX = new int[6];
                    laneY = new int[6];
                    laneDeflecting = new boolean[6];
                    resetLane(0);
                    resetLane(1);
                    resetLane(2);
                    resetLane(3);
                    resetLane(4);
                    resetLane(5);
                    effectX = new int[100];
                    effectY = new int[100];
                    effectDir = new int[100];
                    // -1 marks every trail slot empty for drawEffects.
                    for (int i = 0; i < 100; ++i)
                        effectX[i] = -1;
                    effectCursor = 0;
                }
                break;
            case 23:
                setupLinkMenu();
                break;
            default:
                break;
        }
    }

    /**
     * Releasing state 19 frees only the splash image; the intro sprites loaded then stay until
     * state 20 is released, since state 20's paint draws them. That release calls dispose on all
     * seven sprites, so all must have loaded.
     */
    public final void releaseResource(int state) {
        switch (state) {
            case 19:
                splashImage = null;
                break;
            case 20:
                splashText = null;
                bannerImage = null;
                for (int i = 0; i < introSprites.length; i++)
                    introSprites[i].dispose();
                introSprites = null;
                break;
            default:
                break;
        }
    }

    private void setSoundEnabled(boolean on) {
        soundEnabled = on;
        if (on) {
            // Turning on raises the levels to 3 only when getSoundLevel reports 0. Otherwise the
            // current levels stay.
            if (Platform.getSoundLevel() == 0) {
                Platform.setMusic(3);
                Platform.setSound(3);
            }
        } else {
            Platform.setMusic(0);
            Platform.setSound(0);
        }
        // soundEnabled is set first because softKey offers a left key only while sound is on.
        softKey(currentState);
        shopController.soundEnabled = soundEnabled;
    }

    /**
     * Chooses the left soft key for state: none while sound is off, one key for the menu states
     * and the mini game, another for the intro, and for the game screen a choice based on its
     * state, with no key in its states 28, 29 and 36 to 38.
     */
    private void softKey(int state) {
        if (!debugLogged) {
            Display.getDisplay(GameMidlet.getInstance()).getCurrent().getWidth();
            Display.getDisplay(GameMidlet.getInstance()).getCurrent().getHeight();
        }
        int left = -1;
        if (soundEnabled) {
            switch (state) {
                case 0:
                case 1:
                case 2:
                case 4:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 65536:
                    left = 65551;
                    break;
                case 20:
                    left = 65550;
                    break;
                case 21:
                    left = 65551;
                    break;
                case 27:
                    if (shopController.state != 36 && shopController.state != 37 && shopController.state != 38
                            && shopController.state != 29 && shopController.state != 28) {
                        if (shopController.state != 7 && shopController.state != 32 && shopController.state != 25) {
                            left = 65549;
                            break;
                        }
                        left = 65550;
                    }
                    break;
                default:
                    break;
            }
        }
        // Soft keys are pushed to the platform only when the wanted left key changes. Setting
        // lastLeftSoftKey to -1 forces the next call to reapply it.
        if (left != lastLeftSoftKey) {
            if (left == -1) {
                Platform.clearSoftKeys();
            } else {
                Platform.setSoftKeys(left, -1);
            }
            lastLeftSoftKey = left;
        }
    }

    // persistent save/load
    private void saveSettings() {
        // The record layout is int selectedLanguage, int from Platform.getSoundLevel, then a boolean.
        // loadSettings reads the same order, so both must change together.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            dos.writeInt(selectedLanguage);
            dos.writeInt(Platform.getSoundLevel());
            dos.writeBoolean(vibrationEnabled);
            // Closing flushes the data stream before the buffer is read. If any write throws,
            // saveRecord is not reached.
            dos.close();
            Platform.saveRecord("shopset", baos.toByteArray(), 1);
        } catch (IOException ex) {
        }
    }

    /**
     * The platform slot from property 7 is only a default, because a stored record overwrites
     * selectedLanguage. Values are applied as they are read, so a short record ending in an
     * EOFException, which is an IOException, keeps what was read before it.
     */
    private void loadSettings() {
        if (Platform.getProperty(7) != null) {
            selectedLanguage = Platform.getShopSlot();
        }
        byte[] data = Platform.loadRecord("shopset");
        // With no record, language stays -1 unless property 7 supplied a slot, and sound and
        // vibration keep their current platform values.
        if (data == null)
            return;
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            selectedLanguage = dis.readInt();
            shop.selectLanguage(selectedLanguage);
            int vol = dis.readInt();
            Platform.setSound(vol);
            Platform.setMusic(vol);
            vibrationEnabled = dis.readBoolean();
            Platform.setVibrationEnabled(vibrationEnabled);
            shopController.vibrationEnabled = vibrationEnabled;
            dis.close();
        } catch (IOException ex) {
        }
    }

    public final void triggerBonus() {
        // Outside promo mode this does nothing.
        if (promoOnly)
            promoMode = true;
    }

    private static boolean isPopup(Dialog dlg) {
        // Modes 4 and 5 count as popups; setMenuSize centres them and paintPanel gives them a
        // white backdrop.
        if (dlg.mode != 4 && dlg.mode != 5) {
            return false;
        }
        return true;
    }

    // hides menu entries for features that are not available
    private boolean isEntryVisible(int menu, int entry) {
        // Each clause hides one entry unless its condition holds. Menu 1 entry 7 and menu 0 entry
        // 6 need messaging, menu 0 entry 5 needs links, menu 3 entry 3 needs more than one
        // language, and menu 0 entry 0 needs promo mode with a trial title. Menu 2 entry 1 shows
        // only in promo mode and entry 0 only outside it. Menu 3 entry 0 and menu 8 entry 1 are
        // always hidden.
        return (messagingEnabled || menu != 1 || entry != 7)
                && (Platform.getLanguages().length > 1 || menu != 3 || entry != 3)
                && (messagingEnabled || menu != 0 || entry != 6)
                && (linksEnabled || menu != 0 || entry != 5)
                && (menu != 3 || entry != 0)
                && (menu != 8 || entry != 1)
                && (promoOnly && hasTitle || menu != 0 || entry != 0)
                && (promoOnly || menu != 2 || entry != 1)
                && (!promoOnly || menu != 2 || entry != 0);
    }

    public final void initGrid(int menu, Dialog dlg, int kind, int rowCount, int style) {
        // Language menus ignore rowCount; menu 6 rows fire command 2 and menu 7 rows command 3,
        // which read the dialog that bindPanel stored for that menu.
        if (menu != 6 && menu != 7) {
            dlg.setGrid(kind, rowCount, style);
        } else {
            // menus 6 and 7 list the languages
            String[][] languages = Platform.getLanguages();
            // The row count is the number of languages, one row per language (row i).
            dlg.setGrid(kind, languages.length, style);
            int action = menu == 6 ? 2 : 3;
            for (int i = 0; i < languages.length; i++) {
                dlg.addItem(i, 0, languages[i][0], (Image[]) null, action);
            }
        }
    }

    public final void setTitle(Dialog dlg, String text, Sprite sprite, int align) {
        // A sprite title replaces the text, which is then passed as null.
        dlg.setTitle(sprite == null ? text : null, sprite, align);
    }

    public final void setTitle(Dialog dlg, String text, Image image, int align) {
        dlg.setTitle(image == null ? text : null, image, align);
    }

    public final void setCursor(Dialog dlg, int row, int col) {
        dlg.setCursor(row, col);
    }

    public final void addEntry(int menu, Dialog dlg, int row, int kind, String text, Sprite sprite, int action) {
        if (isEntryVisible(menu, row)) {
            // Menu 0 rows take labels from the delegates: row 0 from the trial title in promo
            // mode, row 2 from the mini game's title.
            if (menu == 0) {
                if (row == 0) {
                    if (promoOnly && hasTitle) {
                        text = labLogic.getTitle();
                    }
                } else if (row == 2) {
                    text = tictacSession.getTitle();
                }
            }
            dlg.addItem(row, kind, text, sprite, action);
        }
    }

    public final void addEntry(int menu, Dialog dlg, int row, int kind, String text, Image[] images, int action) {
        if (isEntryVisible(menu, row)) {
            dlg.addItem(row, kind, text, images, action);
        }
    }

    public final void addChoice(int menu, Dialog dlg, int row, String text, Sprite sprite, String[] options,
            Sprite optionSprite, int action) {
        if (isEntryVisible(menu, row)) {
            dlg.addChoice(row, text, sprite, options, optionSprite, action);
        }
    }

    public final void addChoice(int menu, Dialog dlg, int row, String text, Image[] images, String[] options,
            Image[] optionImages, int action) {
        if (isEntryVisible(menu, row)) {
            dlg.addChoice(row, text, images, options, optionImages, action);
        }
    }

    public final void addSlider(int menu, Dialog dlg, int row, String text, Sprite sprite, int min, int max,
            int action) {
        if (isEntryVisible(menu, row)) {
            dlg.addSlider(row, text, sprite, min, max, action);
        }
    }

    public final void addSlider(int menu, Dialog dlg, int row, String text, Image[] images, int min, int max,
            int action) {
        if (isEntryVisible(menu, row)) {
            dlg.addSlider(row, text, images, min, max, action);
        }
    }

    public final void addInput(Dialog dlg, int row, int kind, String initialText, String prompt, Sprite sprite, int maxLength,
            int action) {
        // Input rows take no menu argument and are not filtered by isEntryVisible.
        dlg.addInput(row, kind, initialText, prompt, sprite, maxLength, action);
    }

    public final void addInput(Dialog dlg, int row, int kind, String initialText, String prompt, Image[] images,
            int maxLength, int action) {
        dlg.addInput(row, kind, initialText, prompt, images, maxLength, action);
    }

    public final void setMode(Dialog dlg, int mode) {
        dlg.setMode(mode);
    }

    public final void setMenuSize(Dialog dlg) {
        // Popups are sized from the dialog's preferred size within the screen less the menu bar,
        // then centred in that area; other dialogs fill the whole screen.
        System.out.println("Game.menuSetSize");
        int w;
        int h;
        int x;
        int y;
        if (isPopup(dlg)) {
            // popups are centred above the soft key bar
            int screenW = Platform.getScreenWidth();
            int screenH = Platform.getScreenHeight() - Platform.getMenuHeight();
            w = dlg.preferredWidth(screenW);
            h = dlg.preferredHeight(w, screenH);
            // Subtraction binds tighter than >>, so this is (screenW - w) / 2: with 240 and 200 it
            // gives 20.
            x = screenW - w >> 1;
            y = screenH - h >> 1;
        } else {
            w = Platform.getScreenWidth();
            h = Platform.getScreenHeight();
            x = 0;
            y = 0;
        }
        dlg.setBounds(x, y, w, h);
    }

    public final boolean usesMenu(int state) {
        // States 5, 6, 19 and 20 answer false; all others answer true.
        if (state != 6 && state != 5 && state != 19 && state != 20) {
            return true;
        }
        return false;
    }

    private static void setupLinkMenu() {
        // Four link rows, the last with no icon. Texts are fetched on every call, while the icons
        // are loaded once and kept in the static linkIcons.
        String[] titles = { Platform.getText(72), Platform.getText(73), Platform.getText(74), Platform.getText(2) };
        String[] descriptions = { Platform.getText(75), Platform.getText(76), Platform.getText(77), Platform.getText(71) };
        if (linkIcons == null) {
            linkIcons = new Image[] { Platform.getImage(65546), Platform.getImage(65547), Platform.getImage(65548), null };
        }
        LinkMenu.setup(titles, null, descriptions, linkIcons);
    }

    /**
     * Draws a centred bar two thirds of the screen wide over a white or gradient background. When
     * animated and the lane sprites are loaded, up to four sprites stand along it, appearing as
     * percent reaches 0, 25, 50 and 75, and their frames change at the same thresholds.
     */
    public static void drawProgressBar(Graphics g, int percent, boolean animated) {
        int w = Platform.getScreenWidth();
        int h = Platform.getScreenHeight();
        if (!GameMidlet.useGradient) {
            g.setColor(0x00FFFFFF);
            g.fillRect(0, 0, w, h);
        } else {
            Dialog.drawGradient(g, 0, 0, w, h, 13761023, 10808319, 2);
        }
        int barW = 2 * w / 3;
        // Height is h / 64 but never less than 6 px.
        int barH = Math.max(h >> 6, 6);
        int x = w - barW >> 1;
        int y = h - barH >> 1;
        // The fill leaves out the border pixel: with w = 240, barW = 160 and percent 50, it fills
        // 159 * 50 / 100 = 79 px.
        int filled = (barW - 1) * percent / 100;
        g.setColor(7312050);
        g.drawRect(x, y, barW, barH);
        g.setColor(7312050);
        g.fillRect(x + 1, y + 1, filled, barH - 1);
        if (skymoneySprite != null && animated) {
            if (skymoneySprite[2] != null && percent >= 75) {
                skymoneySprite[2].setFrame(22);
                // Every y offset uses sprite 0's height; loadResource fills slot 0 before the
                // higher slots, so slot 0 is set whenever a later slot is.
                skymoneySprite[2].paint(g, x + barW, y - skymoneySprite[0].getHeight() / 4);
            }
            if (skymoneySprite[3] != null && percent >= 50) {
                int frame = percent < 75 ? 21 : 22;
                skymoneySprite[3].setFrame(frame);
                skymoneySprite[3].paint(g, x + barW / 3 * 2, y - skymoneySprite[0].getHeight() / 4);
            }
            if (skymoneySprite[1] != null && percent >= 25) {
                int frame = percent < 50 ? 17 : percent < 75 ? 21 : 22;
                skymoneySprite[1].setFrame(frame);
                skymoneySprite[1].paint(g, percent < 50 ? x + barW / 3 + skymoneySprite[1].getWidth() / 4 : x + barW / 3,
                        y - skymoneySprite[0].getHeight() / 4);
            }
            if (skymoneySprite[0] != null) {
                int frame = percent < 25 ? 16 : percent < 50 ? 2 : percent < 75 ? 21 : 22;
                skymoneySprite[0].setFrame(frame);
                skymoneySprite[0].paint(g, x, y - skymoneySprite[0].getHeight() / 4);
            }
        }
    }

    // returns the pending event once, or -1 if there is none
    public final int takeEvent() {
        if (GameScreen.eventPending) {
            // The flag is cleared before returning, so a second call returns -1 until GameScreen
            // sets a new event.
            GameScreen.eventPending = false;
            return GameScreen.eventCode;
        }
        return -1;
    }
}
