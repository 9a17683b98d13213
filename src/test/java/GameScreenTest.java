import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

public class GameScreenTest {
    // the generator's seed that begin sets: the same seed always gives the same game
    private static final int SEED = 1;

    private static GameScreen game(GameMidlet m) throws Exception {
        return ((ShopScene) EmulatorSupport.field(m, "scene")).shopController;
    }

    private static int screen(GameMidlet m) throws Exception {
        synchronized (m) {
            return game(m).state;
        }
    }

    // the shell's own frames (GameMidlet.frame) for ms, 40 ms each, on the test thread. The test holds the MIDlet's
    // lock meanwhile, so the game's loop waits: the game's time and its random draws follow the test alone
    private static void run(GameMidlet m, int ms) throws Exception {
        for (; ms > 0; ms -= 40) {
            frame(m, 40);
        }
    }

    // one frame of the shell's loop, of the given length
    private static void frame(GameMidlet m, int ms) throws Exception {
        Method frame = GameMidlet.class.getDeclaredMethod("frame", new Class[] {int.class});
        frame.setAccessible(true);
        frame.invoke(m, new Object[] {new Integer(ms)});
    }

    // each key pressed and released as the canvas hands them on, then 160 ms of frames
    private static void press(GameMidlet m, int... codes) throws Exception {
        for (int c : codes) {
            m.keyEvent(c, 0);
            m.keyEvent(c, 1);
            run(m, 160);
        }
    }

    // runs while the game screen is s (at most 20 s)
    private static void runWhile(GameMidlet m, int s) throws Exception {
        for (int t = 0; t < 500 && screen(m) == s; t++) {
            run(m, 40);
        }
    }

    // the platform pauses the app, and on its return the pause menu's Save and leave row is picked
    private static void saveAndLeave(GameMidlet m) throws Exception {
        m.pauseApp();
        m.startApp();
        run(m, 300);
        press(m, -2, -2, -2, -2, -5);
        run(m, 500);
    }

    // Play on the main menu shows the game's first screen (34 intro, 0 title); fire there leads through loading 36 to
    // the board
    private static void play(GameMidlet m, int first) throws Exception {
        press(m, -5);
        run(m, 340);
        assertEquals(first, screen(m));
        press(m, -5);
        runWhile(m, 36);
        assertEquals(5, screen(m));
    }

    // from a fresh start: main menu, intro 34, loading 36, the tutorial's board, save and leave to the title
    // screen 0, then the given title row (1 or 2) and the name typed on screen 3
    private static GameMidlet named(int row, String name) throws Exception {
        GameMidlet m = EmulatorSupport.startUntil("", 0);
        DisplayAccess da = MIDletBridge.getMIDletAccess(m).getDisplayAccess();
        synchronized (m) {
            play(m, 34);
            assertTrue(game(m).tutorialStep >= 0);
            saveAndLeave(m);
            assertEquals(0, screen(m));
            for (int i = 1; i < row; i++) {
                press(m, -2);
            }
            press(m, -5);
            assertEquals(3, screen(m));
            // fire on the input row opens the native form, which the emulator shows once the game's loop runs again
            press(m, -5);
        }
        for (int i = 0; i < 100 && !(da.getCurrent() instanceof Form); i++) {
            Thread.sleep(20);
        }
        Form f = (Form) da.getCurrent();
        ((TextField) f.get(0)).setString(name);
        da.commandAction(((CommandUI) da.getCurrentUI().getCommandsUI().elementAt(0)).getCommand(), f);
        for (int i = 0; i < 100 && da.getCurrent() != GameMidlet.canvas; i++) {
            Thread.sleep(20);
        }
        return m;
    }

    // on the named screen 3 (the caller holds the MIDlet's lock): the generator's seed, the start row, loading 36
    // and the board
    private static void begin(GameMidlet m) throws Exception {
        Field seed = GameScreen.class.getDeclaredField("seed");
        seed.setAccessible(true);
        seed.setInt(null, SEED);
        press(m, -2, -5);
        runWhile(m, 36);
    }

    // moves the board's menu (left/right) onto the action and picks it
    private static void pick(GameMidlet m, int action) throws Exception {
        GameScreen g = game(m);
        for (int t = 0; t < 12 && g.menuActions[g.menuCursor] != action; t++) {
            press(m, -4);
        }
        assertEquals(action, g.menuActions[g.menuCursor]);
        press(m, -5);
    }

    private static int i(Object o, String name) throws Exception {
        return ((Integer) EmulatorSupport.field(o, name)).intValue();
    }

    // the cat house's menu (board action 12, screen 6), once its 700 ms key lock is over
    private static void catHouse(GameMidlet m) throws Exception {
        pick(m, 12);
        assertEquals(6, screen(m));
        run(m, 800);
    }

    // on the board after the rest time: pick the day's start (board action 8), confirm it on 11, then serve (fire)
    // or turn away (command 7) the buyers (14), pay for the other visitors' events (19, fire), until the day is
    // over (13), and confirm its end; returns the day's crates
    private static int passDay(GameMidlet m, boolean serve) throws Exception {
        GameScreen g = game(m);
        pick(m, 8);
        assertEquals(11, screen(m));
        press(m, -5);
        assertEquals(12, screen(m));
        for (int t = 0; t < 500 && screen(m) != 13; t++) {
            if (screen(m) == 19 || screen(m) == 14 && serve) {
                press(m, -5);
            } else if (screen(m) == 14) {
                m.keyEvent(7, 3);
            }
            run(m, 400);
        }
        assertEquals(13, screen(m));
        int crates = i(g, "dayScore");
        press(m, -5);
        return crates;
    }

    @Before
    public void clean() {
        EmulatorSupport.clearRecords();
    }

    @Test
    public void aNamedNewGameLeadsThroughLoadingToTheBoard() throws Exception {
        GameMidlet m = named(1, "Zoe");
        synchronized (m) {
            begin(m);
            assertEquals(5, screen(m));
            assertEquals(-1, game(m).tutorialStep);
            // save and leave keeps the name for the title screen's Continue row
            saveAndLeave(m);
            assertEquals(0, screen(m));
        }
        assertEquals("Zoe", new DataInputStream(new ByteArrayInputStream(Platform.loadRecord("shopone"))).readUTF());
    }

    @Test
    public void aDayAgesTheAnimalsAndIsSavedAndContinued() throws Exception {
        GameMidlet m = named(2, "Ann");
        GameScreen g = game(m);
        int[] age = new int[28];
        int[] streak = new int[28];
        synchronized (m) {
            begin(m);
            run(m, 36000);
            passDay(m, false);
            assertTrue(g.entities[17].active && g.entities[20].active);
            for (int i = 17; i <= 27; i++) {
                age[i] = g.entities[i].age;
                streak[i] = g.entities[i].streak;
                // the new game's animals are below the 80000 a medal day needs
                assertEquals(g.entities[i].active ? 1 : 0, age[i]);
                assertEquals(0, streak[i]);
            }
        }
        assertTrue(Platform.loadRecord("shoptwo") != null);
        // a new start: Play, then Continue (first row of the title screen) loads the saved day
        m = EmulatorSupport.startUntil("", 0);
        synchronized (m) {
            play(m, 0);
        }
        g = game(m);
        assertEquals("Ann", g.enteredName);
        assertEquals(2, i(g, "round"));
        for (int i = 17; i <= 27; i++) {
            assertEquals(age[i], g.entities[i].age);
            assertEquals(streak[i], g.entities[i].streak);
        }
    }

    @Test
    public void theDaysEndSubmitsItsCratesToBoardOneAndTheMenusResetClearsThem() throws Exception {
        GameMidlet m = named(2, "Ann");
        synchronized (m) {
            begin(m);
            run(m, 36000);
            // with SEED the first day brings a buyer whom the park serves
            int crates = passDay(m, true);
            assertTrue(crates > 0);
            assertEquals(crates, ShopScene.tictacSession.fetch(1, 1)[0]);
        }
        // settings on a new start's main menu, its reset row (command 9)
        m = EmulatorSupport.startUntil("", 0);
        EmulatorSupport.keys(-2, -2, -5);
        assertEquals(3, EmulatorSupport.state(m));
        EmulatorSupport.keys(-2, -2, -5);
        assertEquals(0, ShopScene.tictacSession.fetch(1, 1)[0]);
    }

    @Test
    public void aDayOpenedWhileTheCatEatsInItsHouseStillEnds() throws Exception {
        // Quick start: days pass until the cat (unit 20) is hungry
        GameMidlet m = named(2, "Ann");
        GameScreen g = game(m);
        synchronized (m) {
            begin(m);
            run(m, 36000);
            for (int day = 0; day < 6 && g.entities[20].stats[0] >= 30000; day++) {
                passDay(m, false);
                run(m, 36000);
            }
            // food in the cat house sends the cat home to eat, and the park opens while it eats there; stats
            // stand still in the day, so the meal would last all day and keep visitors for the cat off its tile
            catHouse(m);
            pick(m, 116);
            run(m, 800);
            press(m, -2);
            for (int t = 0; t < 500 && g.entities[20].state != 1; t++) {
                run(m, 40);
            }
            assertEquals(1, g.entities[20].state);
            assertEquals(g.entities[20].homeTile, g.entities[20].tile);
            passDay(m, false);
        }
    }

    @Test
    public void theCatsChaseEndsAfterItsToysAndTheCatchesRaiseItsStat() throws Exception {
        // Quick start: a board with the cat house (12) and the cat (unit 20, kind 4)
        GameMidlet m = named(2, "Ann");
        GameScreen g = game(m);
        synchronized (m) {
            begin(m);
            assertEquals(5, screen(m));
            catHouse(m);
            pick(m, 118);
            assertEquals(7, screen(m));
            assertEquals(20, g.selected);
            MiniGame2 mg = g.minigame;
            assertEquals(1, mg.type);
            int before = g.entities[20].stats[4];
            // the first chase shows its hint (99) after the 4 s intro; fire closes it
            for (int t = 0; t < 250 && mg.state != 99; t++) {
                run(m, 40);
            }
            press(m, -5);
            // aim: fire while the spinning direction points at the toy, then let the run end (hit or wall)
            for (int t = 0; t < 30000 && screen(m) == 7; t++) {
                if (mg.state == 8) {
                    int[] item = ((int[][]) EmulatorSupport.field(mg, "items"))[0];
                    int[] box = ((int[][]) EmulatorSupport.field(mg, "targetBoxes"))[0];
                    int[] pl = ((int[][]) EmulatorSupport.field(mg, "playerBoxes"))[0];
                    double dx = item[1] + box[0] + box[2] / 2 + i(mg, "originX") - (i(mg, "playerX") + pl[0] + pl[2] / 2);
                    double dy = item[2] + box[1] + box[3] / 2 + i(mg, "originY") - (i(mg, "playerY") + pl[1] + pl[3] / 2);
                    int diff = (int) Math.round(Math.toDegrees(Math.atan2(dy, dx))) - i(mg, "angle");
                    if (Math.abs((diff % 360 + 540) % 360 - 180) < 7) {
                        m.keyEvent('5', 0);
                        m.keyEvent('5', 1);
                        for (int w = 0; w < 50 && mg.state == 8; w++) {
                            run(m, 40);
                        }
                    }
                }
                run(m, 40);
            }
            // the six toys are out: back on the cat house's menu, and each catch added 70000 / 5 to stat 4
            assertEquals(6, screen(m));
            assertTrue(mg.collected > 0);
            assertTrue(g.entities[20].stats[4] > Math.min(100000, before + mg.collected * 14000) - 2000);
        }
    }

    @Test
    public void theSlotsMoveAsFarInTwoFramesOf20MsAsInOneOf40() throws Exception {
        GameMidlet m = named(2, "Ann");
        GameScreen g = game(m);
        synchronized (m) {
            begin(m);
            catHouse(m);
            // the cat made a slots animal (kind 8, baseSprite 34): its Play starts the slots game (5)
            g.entities[20].kind = 8;
            g.entities[20].baseSprite = 34;
            pick(m, 118);
            MiniGame2 mg = g.minigame;
            assertEquals(5, mg.type);
            for (int t = 0; t < 250 && mg.state != 99; t++) {
                run(m, 40);
            }
            press(m, -5);
            assertEquals(7, mg.state);
            int[] slot = ((int[][]) EmulatorSupport.field(mg, "slots"))[i(mg, "newestSlot")];
            // the game's own frames, one of 40 ms and then two of 20 ms (its steps are whole 20 ms)
            int x = slot[1];
            frame(m, 40);
            int once = x - slot[1];
            assertTrue(once > 0);
            frame(m, 20);
            frame(m, 20);
            assertEquals(once, x - once - slot[1], 1);
        }
    }

    @Test
    public void theCatHousesItemMenuPaintsEveryIconUpToTheLockedItem() throws Exception {
        GameMidlet m = named(2, "Ann");
        GameScreen g = game(m);
        synchronized (m) {
            begin(m);
            catHouse(m);
            // Buy an item: the cat house's items, the last one still locked (entry 25)
            pick(m, 119);
            assertEquals(22, screen(m));
            int[] items = (int[]) EmulatorSupport.field(g, "choiceIds");
            assertEquals(25, items[items.length - 1]);
            ShopScene scene = (ShopScene) EmulatorSupport.field(m, "scene");
            Graphics back = Image.createImage(g.screenWidth, g.screenHeight).getGraphics();
            // paint as the shell does, with the cursor on each item in turn (right)
            for (int i = 0; i < items.length; i++) {
                assertEquals(i, i(g, "choiceIndex"));
                scene.paint(27, back);
                press(m, -4);
            }
        }
    }
}
