import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

public class GameScreenTest {
    private static GameScreen game(GameMidlet m) throws Exception {
        return ((ShopScene) EmulatorSupport.field(m, "scene")).shopController;
    }

    private static int screen(GameMidlet m) throws Exception {
        synchronized (m) {
            return game(m).state;
        }
    }

    // waits while the game screen is s (at most 20 s)
    private static void waitWhile(GameMidlet m, int s) throws Exception {
        for (int t = 0; t < 200 && screen(m) == s; t++) {
            Thread.sleep(100);
        }
    }

    // the platform pauses the app, and on its return the pause menu's Save and leave row is picked
    private static void saveAndLeave(GameMidlet m) throws Exception {
        m.pauseApp();
        m.startApp();
        Thread.sleep(300);
        EmulatorSupport.keys(-2, -2, -2, -2, -5);
        Thread.sleep(500);
    }

    // from a fresh start: main menu, intro 34, loading 36, the tutorial's board, save and leave to the title
    // screen 0, then the given title row (1 or 2), the name on screen 3, loading 36 and the board
    private static GameMidlet newGame(int row, String name) throws Exception {
        GameMidlet m = EmulatorSupport.startUntil("", 0);
        EmulatorSupport.keys(-5);
        Thread.sleep(500);
        assertEquals(34, screen(m));
        EmulatorSupport.keys(-5);
        waitWhile(m, 36);
        assertEquals(5, screen(m));
        assertTrue(game(m).tutorialStep >= 0);
        saveAndLeave(m);
        assertEquals(0, screen(m));
        for (int i = 1; i < row; i++) {
            EmulatorSupport.keys(-2);
        }
        EmulatorSupport.keys(-5);
        assertEquals(3, screen(m));
        // the name is typed on the native form that fire on the input row opens
        EmulatorSupport.keys(-5);
        DisplayAccess da = MIDletBridge.getMIDletAccess(m).getDisplayAccess();
        for (int i = 0; i < 100 && !(da.getCurrent() instanceof Form); i++) {
            Thread.sleep(20);
        }
        Form f = (Form) da.getCurrent();
        ((TextField) f.get(0)).setString(name);
        da.commandAction(((CommandUI) da.getCurrentUI().getCommandsUI().elementAt(0)).getCommand(), f);
        Thread.sleep(300);
        EmulatorSupport.keys(-2, -5);
        waitWhile(m, 36);
        return m;
    }

    // runs the game screen for ms more, in the 200 ms calls ShopScene makes on a slow phone
    private static void run(GameMidlet m, int ms) throws Exception {
        for (; ms > 0; ms -= 200) {
            synchronized (m) {
                game(m).update(200);
            }
        }
    }

    // moves the board's menu (left/right) onto the action and picks it
    private static void pick(GameMidlet m, int action) throws Exception {
        GameScreen g = game(m);
        for (int t = 0; t < 12 && g.choiceValues[g.dialogX] != action; t++) {
            EmulatorSupport.keys(-4);
        }
        assertEquals(action, g.choiceValues[g.dialogX]);
        EmulatorSupport.keys(-5);
    }

    private static int i(Object o, String name) throws Exception {
        return ((Integer) EmulatorSupport.field(o, name)).intValue();
    }

    // on the board: wait out the rest time, pick the day's start (board action 8), confirm it on 11, then serve
    // (fire) or turn away (command 7) the buyers (14), pay for the other visitors' events (19, fire), until the day
    // is over (13), and confirm its end; returns the day's crates
    private static int passDay(GameMidlet m, boolean serve) throws Exception {
        GameScreen g = game(m);
        run(m, 36000);
        pick(m, 8);
        assertEquals(11, screen(m));
        EmulatorSupport.keys(-5);
        assertEquals(12, screen(m));
        for (int t = 0; t < 500 && screen(m) != 13; t++) {
            if (screen(m) == 19 || screen(m) == 14 && serve) {
                EmulatorSupport.keys(-5);
            } else if (screen(m) == 14) {
                m.keyEvent(7, 3);
                Thread.sleep(150);
            }
            run(m, 400);
        }
        assertEquals(13, screen(m));
        int crates = ((Integer) EmulatorSupport.field(g, "bestScore")).intValue();
        EmulatorSupport.keys(-5);
        return crates;
    }

    @Before
    public void clean() {
        EmulatorSupport.clearRecords();
    }

    @Test
    public void aNamedNewGameLeadsThroughLoadingToTheBoard() throws Exception {
        GameMidlet m = newGame(1, "Zoe");
        assertEquals(5, screen(m));
        assertEquals(-1, game(m).tutorialStep);
        // save and leave keeps the name for the title screen's Continue row
        saveAndLeave(m);
        assertEquals(0, screen(m));
        assertEquals("Zoe", new DataInputStream(new ByteArrayInputStream(Platform.loadRecord("shopone"))).readUTF());
    }

    @Test
    public void aDayAgesTheAnimalsAndIsSavedAndContinued() throws Exception {
        GameMidlet m = newGame(2, "Ann");
        GameScreen g = game(m);
        passDay(m, false);
        assertTrue(g.entities[17].active && g.entities[20].active);
        int[] age = new int[28];
        int[] streak = new int[28];
        for (int i = 17; i <= 27; i++) {
            age[i] = g.entities[i].age;
            streak[i] = g.entities[i].streak;
            // the new game's animals are below the 80000 a medal day needs
            assertEquals(g.entities[i].active ? 1 : 0, age[i]);
            assertEquals(0, streak[i]);
        }
        assertTrue(Platform.loadRecord("shoptwo") != null);
        // a new start: Play, then Continue (first row of the title screen) loads the saved day
        m = EmulatorSupport.startUntil("", 0);
        EmulatorSupport.keys(-5);
        Thread.sleep(300);
        assertEquals(0, screen(m));
        EmulatorSupport.keys(-5);
        waitWhile(m, 36);
        assertEquals(5, screen(m));
        g = game(m);
        assertEquals("Ann", g.enteredName);
        assertEquals(2, ((Integer) EmulatorSupport.field(g, "round")).intValue());
        for (int i = 17; i <= 27; i++) {
            assertEquals(age[i], g.entities[i].age);
            assertEquals(streak[i], g.entities[i].streak);
        }
    }

    @Test
    public void theDaysEndSubmitsItsCratesToBoardOneAndTheMenusResetClearsThem() throws Exception {
        GameMidlet m = newGame(2, "Ann");
        int crates = 0;
        for (int day = 0; day < 3 && crates == 0; day++) {
            crates += passDay(m, true);
            assertEquals(crates, ShopScene.tictacSession.fetch(1, 1)[0]);
        }
        assertTrue(crates > 0);
        // settings on a new start's main menu, its reset row (command 9)
        m = EmulatorSupport.startUntil("", 0);
        EmulatorSupport.keys(-2, -2, -5);
        assertEquals(3, EmulatorSupport.state(m));
        EmulatorSupport.keys(-2, -2, -5);
        assertEquals(0, ShopScene.tictacSession.fetch(1, 1)[0]);
    }

    @Test
    public void theCatsChaseEndsAfterItsToysAndTheCatchesRaiseItsStat() throws Exception {
        // Quick start: a board with the cat house (12) and the cat (unit 20, kind 4)
        GameMidlet m = newGame(2, "Ann");
        assertEquals(5, screen(m));
        GameScreen g = game(m);
        pick(m, 12);
        assertEquals(6, screen(m));
        Thread.sleep(800);
        pick(m, 118);
        assertEquals(7, screen(m));
        assertEquals(20, g.selected);
        MiniGame2 mg = g.minigame;
        assertEquals(1, mg.type);
        int before = g.entities[20].stats[4];
        // the first chase shows its hint (99) after the 4 s intro; fire closes it
        for (int t = 0; t < 100 && mg.state != 99; t++) {
            Thread.sleep(100);
        }
        EmulatorSupport.keys(-5);
        // aim: fire while the spinning direction points at the toy, then let the run end (hit or wall)
        for (int t = 0; t < 30000 && screen(m) == 7; t++) {
            boolean fired = false;
            synchronized (m) {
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
                        fired = true;
                    }
                }
            }
            for (int w = 0; fired && w < 50 && mg.state == 8; w++) {
                Thread.sleep(5);
            }
            Thread.sleep(2);
        }
        // the six toys are out: back on the cat house's menu, and each catch added 70000 / 5 to stat 4
        assertEquals(6, screen(m));
        assertTrue(mg.collected > 0);
        assertTrue(g.entities[20].stats[4] > Math.min(100000, before + mg.collected * 14000) - 2000);
    }
}
