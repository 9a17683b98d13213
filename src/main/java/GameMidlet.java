import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The host: it builds ShopScene and runs its state machine (its states and menus) in a loop
 * thread.
 */
public final class GameMidlet extends MIDlet implements Runnable {
    public static Canvas canvas;
    public static boolean useGradient;
    private static GameMidlet instance;
    public boolean exitRequested;
    private ShopScene scene;
    private GameCanvas font1;
    private GameCanvas font2;
    private final Vector events = new Vector();
    private boolean running;
    private boolean paused;
    private boolean interrupted;
    /**
     * -1 until the first state is entered.
     */
    int state = -1;
    /**
     * The state before the last enter; Back from menu 7 returns to it.
     */
    private int prev = -1;
    private Dialog dlg;
    private int menu = -1;
    // state being loaded, its next step and its step count
    private int target = -1;
    private int step;
    private int steps;

    // menu shown by each state; -1 none
    private static final int[] MENU_OF = { 0, -1, 2, 3, -1, 5, 8, 7, -1, 4, -1, -1, -1, -1, -1, -1,
            -1, 1 };
    // title text per menu; -1 none
    private static final int[] TITLE = { -1, -1, 9, 7, 14, 30, 20, 20, 11 };
    // where Back leads per menu (menu 7: the state that opened it); 100 + m = menu m in this state
    private static final int[] PARENT = { -1, 0, 0, 0, 0, 24, 108, -1, 27 };
    // {menu, row, kind (0 entry, 1 slider 0..3, 2 no/yes choice), text, command (0 none), target}.
    // Target -1 stays, 100 + m shows menu m in the same state. Rows of a menu are in row order.
    // ShopScene.isEntryVisible drops rows (the language rows: 3/3 with one language, 8/1 always).
    private static final int[][] ROWS = {
        { 0, 0, 0, 29, 0, 26 }, { 0, 1, 0, 5, 0, 27 }, { 0, 2, 0, 10, 0, 21 }, { 0, 3, 0, 7, 0, 3 },
        { 0, 4, 0, 9, 0, 2 }, { 0, 5, 0, 12, 0, 23 }, { 0, 6, 0, 13, 0, 22 },
        { 1, 0, 0, 23, 0, 0 },
        { 2, 0, 0, 26, 1, -1 }, { 2, 1, 0, 29, 0, 26 }, { 2, 2, 0, 27, 10, 0 },
        { 3, 1, 1, 14, 11, -1 }, { 3, 2, 2, 19, 12, -1 }, { 3, 3, 0, 20, 0, 7 }, { 3, 4, 0, 21, 9, -1 },
        { 3, 5, 0, 22, 13, 0 },
        { 4, 0, 0, 26, 7, 0 }, { 4, 1, 0, 27, 8, 0 },
        { 5, 0, 0, 32, 0, 24 },
        { 8, 0, 0, 23, 14, 27 }, { 8, 1, 0, 20, 0, 106 }, { 8, 2, 1, 14, 15, -1 }, { 8, 3, 2, 19, 16, -1 },
        { 8, 4, 0, 35, 9, 27 }, { 8, 5, 0, 25, 5, 27 } };

    public static GameMidlet getInstance() {
        return instance;
    }

    protected void startApp() {
        // The system calls startApp again on resume; that call only resumes the scene.
        paused = false;
        if (scene != null) {
            scene.onResume();
            // in the game onResume already leads to the pause menu
            interrupted = state != 27;
            return;
        }
        instance = this;
        canvas = new Screen();
        Display display = Display.getDisplay(this);
        display.setCurrent(canvas);
        // The gradient is used only on colour displays.
        useGradient = display.isColor();
        font1 = new GameCanvas(0);
        font2 = new GameCanvas(1);
        scene = new ShopScene(this, font1, font2, new GameCanvas(2));
        running = true;
        new Thread(this).start();
    }

    protected void pauseApp() {
        paused = true;
    }

    public void destroyApp(boolean unconditional) {
        running = false;
        notifyDestroyed();
    }

    public void run() {
        // draw is synchronized on this object too, so paint never sees a state change half done.
        synchronized (this) {
            go(19);
        }
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            int ms = (int) (now - last);
            last = now;
            // last advances while paused as well, so resuming never hands the scene the paused
            // time as one step.
            if (!paused) {
                synchronized (this) {
                    frame(ms);
                }
                // Kept outside the lock, since paint takes the same lock and serviceRepaints waits
                // for it.
                canvas.repaint();
                canvas.serviceRepaints();
            }
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
            }
        }
    }

    private void frame(int ms) {
        // While a state loads, one resource step runs per frame and queued keys wait.
        if (target >= 0) {
            scene.loadResource(target, step++);
            if (step >= steps) {
                enter(target);
            }
            return;
        }
        while (events.size() > 0) {
            int[] e = (int[]) events.elementAt(0);
            events.removeElementAt(0);
            if (dlg != null) {
                dlg.keyEvent(e[0], e[1]);
            }
            // state 6 previews languages only while their list (menu 6) is open
            if (state != 6 || menu == 6) {
                scene.onKeyEvent(state, e[0], e[1]);
            }
        }
        // -2 goes to the state's successor, -3 to state 0, 0 or more to that state; anything else
        // stays.
        int r = scene.update(state, ms);
        if (r == -2) {
            go(next(state));
        } else if (r == -3) {
            go(0);
        } else if (r >= 0) {
            go(r);
        }
        // When a state change started this frame, the dialog's results stay unread.
        if (dlg != null && target < 0) {
            int[] res = dlg.update(ms);
            if (res != null) {
                if (res[0] == 0) {
                    // Every button result is handled as Back.
                    back();
                } else {
                    row(res[1]);
                }
            }
        }
        int ev = scene.takeEvent();
        if (ev >= 0) {
            Platform.playSound(ev);
        }
        if (Platform.trial != null) {
            Platform.trial.tick(ms);
        }
        if (exitRequested) {
            destroyApp(true);
        }
    }

    // successor of a state whose step is done (update code -2)
    private static int next(int s) {
        switch (s) {
            case 19:
                return 20;
            case 20:
                return 28;
            case 25:
                // the trial gate turned game keys off (TrialManager.handleEvent(2))
                Platform.setInputEnabled(true);
                return 9;
            default:
                return 0;
        }
    }

    private synchronized void draw(Graphics g) {
        if (target >= 0) {
            // For example step 3 of 12 draws 25 percent.
            ShopScene.drawProgressBar(g, 100 * step / steps, true);
        } else if (state >= 0) {
            scene.paint(state, g);
            if (dlg != null) {
                scene.paintPanel(state, g, dlg);
            }
        }
    }

    // leaves the current state and loads t, one step per frame
    private void go(int t) {
        // The old state's resources are released before the new state starts loading.
        scene.releaseResource(state);
        target = t;
        step = 0;
        steps = scene.loadStepCount(t);
        if (steps == 0) {
            // A state with no load steps is entered in the same frame.
            enter(t);
        }
    }

    private void enter(int t) {
        target = -1;
        prev = state;
        state = t;
        // States past the end of MENU_OF have no menu.
        show(prev, t < MENU_OF.length ? MENU_OF[t] : -1);
        // States 28 and 29 only decide where to go and move on at once.
        if (t == 28) {
            go(scene.checkFlag(28) ? 7 : 29);
        } else if (t == 29) {
            go(scene.checkFlag(29) ? 25 : 9);
        }
    }

    private void show(int from, int m) {
        if (dlg != null) {
            // The old menu is told it is hidden before the new one is built.
            scene.onHide(menu, 0);
        }
        Dialog d = m < 0 ? null : build(m);
        menu = m;
        dlg = d;
        if (d != null) {
            // activate replaces the soft keys, so changeState must push the left one again
            d.activate();
            ShopScene.lastLeftSoftKey = -1;
        }
        scene.changeState(from, state, d);
        if (d != null) {
            scene.onShow(m);
        }
    }

    private Dialog build(int m) {
        Dialog d = createDialog();
        int n = 0;
        for (int i = 0; i < ROWS.length; i++) {
            // The last matching row sets the count, so the table must list a menu's rows in order;
            // menu 3's rows 1..5 give 6 rows with row 0 empty.
            if (ROWS[i][0] == m) {
                n = ROWS[i][1] + 1;
            }
        }
        scene.initGrid(m, d, 0, n, 3);
        scene.bindPanel(m, d, 1);
        if (TITLE[m] >= 0) {
            scene.setTitle(d, Platform.getText(TITLE[m]), (Image) null, 1);
        }
        for (int i = 0; i < ROWS.length; i++) {
            int[] r = ROWS[i];
            if (r[0] == m) {
                String s = Platform.getText(r[3]);
                if (r[2] == 0) {
                    scene.addEntry(m, d, r[1], 0, s, (Sprite) null, action(r));
                } else if (r[2] == 1) {
                    scene.addSlider(m, d, r[1], s, (Sprite) null, 0, 3, action(r));
                } else {
                    scene.addChoice(m, d, r[1], s, (Sprite) null,
                            new String[] { Platform.getText(27), Platform.getText(26) }, (Sprite) null, action(r));
                }
            }
        }
        if (!scene.isFirst(m)) {
            // Command 5 goes on slot 1, the right soft key, on every menu but the first.
            d.addButton(5, 1);
        }
        // states whose own screen is empty (5, 6) show their menu as a popup
        scene.setMode(d, scene.usesMenu(state) ? 3 : 4);
        scene.setMenuSize(d);
        scene.bindPanel(m, d, 2);
        return d;
    }

    // a row's action is its command, or 100 + row when it only navigates
    private static int action(int[] r) {
        // For example {0, 3, 0, 7, 0, 3} gives 103 and {2, 0, 0, 26, 1, -1} gives 1.
        return r[4] != 0 ? r[4] : 100 + r[1];
    }

    private void row(int a) {
        // rows not in the table are the language rows of menus 6 and 7, which return to the parent
        int t = -2;
        for (int i = 0; i < ROWS.length; i++) {
            if (ROWS[i][0] == menu && action(ROWS[i]) == a) {
                t = ROWS[i][5];
            }
        }
        if (a < 100) {
            // Commands reach the scene before any navigation happens.
            scene.handleCommand(a);
        }
        if (t == -2) {
            back();
        } else if (t >= 100) {
            show(state, t - 100);
        } else if (t >= 0) {
            go(t);
        }
    }

    private void back() {
        // Menu 7 goes back to the previous state, so its PARENT entry is never read.
        int t = menu == 7 ? prev : PARENT[menu];
        if (t >= 100) {
            show(state, t - 100);
        } else {
            go(t);
        }
    }

    // queues a key press (0), release (1) or soft-key command (3) for the loop
    public void keyEvent(int key, int type) {
        // Soft-key commands are always queued; plain keys only while input is enabled.
        if (type == 3 || Platform.inputEnabled) {
            events.addElement(new int[] { key, type });
        }
    }

    public Dialog createDialog() {
        Dialog d = new Dialog();
        d.setFonts(null, font1, font2);
        return d;
    }

    public void selectLanguage(int index) {
        if (index >= 0) {
            // Element 1 of a language row is its locale code.
            Platform.setLanguage(0, Platform.getLanguages()[index][1]);
        }
    }

    public void switchScreen(int s) {
        go(s);
    }

    public static boolean openUrl(String url) {
        try {
            instance.platformRequest(url);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // host events: an interruption outside the game shows the trial's interrupt screen (17)
    public static void processEvents() {
        // interrupted is set by startApp on a resume outside state 27.
        if (instance.interrupted) {
            instance.interrupted = false;
            instance.scene.triggerBonus();
        }
    }

    public static void showForm(Form form) {
        Display.getDisplay(instance).setCurrent(form);
    }

    private static final class Screen extends Canvas implements CommandListener {
        Screen() {
            setCommandListener(this);
        }

        public void commandAction(Command c, Displayable d) {
            Platform.commandAction(c);
        }

        protected void paint(Graphics g) {
            instance.draw(g);
        }

        protected void keyPressed(int key) {
            instance.keyEvent(key, 0);
        }

        protected void keyReleased(int key) {
            instance.keyEvent(key, 1);
        }
    }
}
