import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.Test;

public class GameMidletTest {
    // starts the MIDlet with the given JAD lines and presses fire until the main menu shows
    private static GameMidlet toMainMenu(String jad) throws Exception {
        GameMidlet m = EmulatorSupport.startUntil(jad, 0);
        assertEquals(0, EmulatorSupport.state(m));
        return m;
    }

    // the game's own screen once the shell is back in state 27
    private static int gameScreen(GameMidlet m) throws Exception {
        // Waits up to 2 s, then another 200 ms so the screen settles before it is read.
        for (int t = 0; t < 20 && EmulatorSupport.state(m) != 27; t++) {
            Thread.sleep(100);
        }
        Thread.sleep(200);
        assertEquals(27, EmulatorSupport.state(m));
        return ((ShopScene) EmulatorSupport.field(m, "scene")).shopController.state;
    }

    // the platform pauses and resumes the app: the game opens its pause menu (state 6)
    private static void pauseAndResume(GameMidlet m) throws Exception {
        // The pause and resume happen back to back, with no time in between.
        m.pauseApp();
        m.startApp();
        Thread.sleep(300);
        assertEquals(6, EmulatorSupport.state(m));
    }

    @Before
    public void clean() {
        // Each test starts without records, so no settings or saved game carry over.
        EmulatorSupport.clearRecords();
    }

    @Test
    public void fireLeadsFromTheSplashThroughTheMainMenuIntoTheGame() throws Exception {
        GameMidlet m = (GameMidlet) EmulatorSupport.start();
        // every state shown, while fire is pressed every 400 ms
        StringBuffer path = new StringBuffer();
        int last = -1;
        // Up to 500 × 20 ms = 10 s. Fire is pressed every 20 ticks, i.e. every 400 ms.
        for (int t = 1; t < 500 && last != 27; t++) {
            int s = EmulatorSupport.state(m);
            // Only changes are recorded, so a state held for many ticks appears once.
            if (s != last) {
                path.append(' ').append(s);
                last = s;
            }
            if (t % 20 == 0) {
                EmulatorSupport.key(-5);
            }
            Thread.sleep(20);
        }
        // splash, intro, first language pick, sound question, main menu (Play is its first row), game
        assertEquals(" 19 20 7 9 0 27", path.toString());
    }

    @Test
    public void settingsAreKeptInShopsetAndAppliedAtTheNextStart() throws Exception {
        GameMidlet m = toMainMenu("");
        EmulatorSupport.keys(-2, -2, -5);
        assertEquals(3, EmulatorSupport.state(m));
        // sound one level down from 3, vibration on, then the Back row saves "shopset"
        EmulatorSupport.keys(-3, -2, -4, -2, -2, -5);
        assertEquals(0, EmulatorSupport.state(m));
        // a new start has nothing but the record
        Platform.setSound(0);
        Platform.setVibrationEnabled(false);
        m = (GameMidlet) EmulatorSupport.start();
        assertEquals(2, Platform.getSoundLevel());
        assertTrue(((ShopScene) EmulatorSupport.field(m, "scene")).shopController.vibrationEnabled);
    }

    @Test
    public void pauseMenuContinuesSavesAndLeavesAndRestarts() throws Exception {
        GameMidlet m = toMainMenu("");
        EmulatorSupport.keys(-5);
        assertEquals(34, gameScreen(m));
        // a game saved earlier (name "Ann", intro done); save and leave before any board exists
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeUTF("Ann");
        o.writeInt(1);
        o.writeInt(0);
        Platform.saveRecord("shopone", b.toByteArray(), 0);
        pauseAndResume(m);
        EmulatorSupport.keys(-2, -2, -2, -2, -5);
        assertEquals(0, gameScreen(m));
        // Continue on the game's title screen 0 loads the board
        EmulatorSupport.keys(-5);
        // Waits up to 15 s while screen 36 is still shown.
        for (int t = 0; t < 150 && gameScreen(m) == 36; t++) {
            Thread.sleep(100);
        }
        int board = gameScreen(m);
        pauseAndResume(m);
        // The first row of the pause menu returns to the same board.
        EmulatorSupport.keys(-5);
        assertEquals(board, gameScreen(m));
        pauseAndResume(m);
        EmulatorSupport.keys(-2, -2, -2, -2, -5);
        assertEquals(0, gameScreen(m));
        // Leaving from the pause menu writes "shoptwo".
        assertTrue(Platform.loadRecord("shoptwo") != null);
        // restart: the game reloads from its cleared record, on the intro screen 34
        EmulatorSupport.keys(-5);
        assertEquals(board, gameScreen(m));
        pauseAndResume(m);
        EmulatorSupport.keys(-2, -2, -2, -5);
        assertEquals(34, gameScreen(m));
    }

    @Test
    public void exitOnTheMainMenuEndsTheApp() throws Exception {
        GameMidlet m = toMainMenu("");
        EmulatorSupport.keys(-2, -2, -2, -5);
        assertEquals(2, EmulatorSupport.state(m));
        EmulatorSupport.keys(-5);
        assertFalse(((Boolean) EmulatorSupport.field(m, "running")).booleanValue());
    }

    @Test
    public void debugKeysTurnOnTheBorderAndPanelOnlyWithTheDebugAttribute() throws Exception {
        // Two starts, without and then with the attribute. Each start replaces the MIDlet that was
        // running.
        for (int on = 0; on < 2; on++) {
            GameMidlet m = toMainMenu(on == 1 ? "Game-Debug: on\n" : "");
            EmulatorSupport.keys('7', '3', '8', '7', '8', '6', '7', '3');
            ShopScene s = (ShopScene) EmulatorSupport.field(m, "scene");
            // Both must hold only when the attribute was given.
            assertEquals(on == 1, ((Boolean) EmulatorSupport.field(s, "debugBorder")).booleanValue());
            assertEquals(on == 1, ((Integer) EmulatorSupport.field(s, "debugTimer")).intValue() > 0);
        }
    }
}
