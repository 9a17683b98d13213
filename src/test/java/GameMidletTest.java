import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

public class GameMidletTest {
    private static int state(GameMidlet m) {
        synchronized (m) {
            return m.state;
        }
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void keys(int... codes) throws Exception {
        for (int c : codes) {
            EmulatorSupport.key(c);
            Thread.sleep(150);
        }
    }

    // starts the MIDlet with the given JAD lines and presses fire until the main menu shows
    private static GameMidlet toMainMenu(String jad) throws Exception {
        GameMidlet m = (GameMidlet) EmulatorSupport.start("GameMidlet", jad);
        for (int t = 0; t < 100 && state(m) != 0; t++) {
            if (t % 4 == 3) {
                EmulatorSupport.key(-5);
            }
            Thread.sleep(100);
        }
        assertEquals(0, state(m));
        return m;
    }

    // the game's own screen once the shell is back in state 27
    private static int gameScreen(GameMidlet m) throws Exception {
        for (int t = 0; t < 20 && state(m) != 27; t++) {
            Thread.sleep(100);
        }
        Thread.sleep(200);
        assertEquals(27, state(m));
        return ((ShopScene) field(m, "scene")).shopController.state;
    }

    // the platform pauses and resumes the app: the game opens its pause menu (state 6)
    private static void pauseAndResume(GameMidlet m) throws Exception {
        m.pauseApp();
        m.startApp();
        Thread.sleep(300);
        assertEquals(6, state(m));
    }

    @Before
    public void clean() {
        EmulatorSupport.clearRecords();
    }

    @Test
    public void fireLeadsFromTheSplashThroughTheMainMenuIntoTheGame() throws Exception {
        GameMidlet m = (GameMidlet) EmulatorSupport.start();
        // every state shown, while fire is pressed every 400 ms
        StringBuffer path = new StringBuffer();
        int last = -1;
        for (int t = 1; t < 500 && last != 27; t++) {
            int s = state(m);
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
        keys(-2, -2, -5);
        assertEquals(3, state(m));
        // sound one level down from 3, vibration on, then the Back row saves "shopset"
        keys(-3, -2, -4, -2, -2, -5);
        assertEquals(0, state(m));
        // a new start has nothing but the record
        Platform.setSound(0);
        Platform.setSfxEnabled(false);
        m = (GameMidlet) EmulatorSupport.start();
        assertEquals(2, Platform.getCoins());
        assertTrue(((ShopScene) field(m, "scene")).shopController.soundOn);
    }

    @Test
    public void pauseMenuContinuesSavesAndLeavesAndRestarts() throws Exception {
        GameMidlet m = toMainMenu("");
        keys(-5);
        assertEquals(34, gameScreen(m));
        // a game saved earlier (name "Ann", intro done); save and leave before any board exists
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeUTF("Ann");
        o.writeInt(1);
        o.writeInt(0);
        Platform.saveRecord("shopone", b.toByteArray(), 0);
        pauseAndResume(m);
        keys(-2, -2, -2, -2, -5);
        assertEquals(0, gameScreen(m));
        // Continue on the game's title screen 0 loads the board
        keys(-5);
        for (int t = 0; t < 150 && gameScreen(m) == 36; t++) {
            Thread.sleep(100);
        }
        int board = gameScreen(m);
        pauseAndResume(m);
        keys(-5);
        assertEquals(board, gameScreen(m));
        pauseAndResume(m);
        keys(-2, -2, -2, -2, -5);
        assertEquals(0, gameScreen(m));
        assertTrue(Platform.loadRecord("shoptwo") != null);
        // restart: the game reloads from its cleared record, on the intro screen 34
        keys(-5);
        assertEquals(board, gameScreen(m));
        pauseAndResume(m);
        keys(-2, -2, -2, -5);
        assertEquals(34, gameScreen(m));
    }

    @Test
    public void exitOnTheMainMenuEndsTheApp() throws Exception {
        GameMidlet m = toMainMenu("");
        keys(-2, -2, -2, -5);
        assertEquals(2, state(m));
        keys(-5);
        assertFalse(((Boolean) field(m, "running")).booleanValue());
    }

    @Test
    public void debugKeysTurnOnTheBorderAndPanelOnlyWithTheDebugAttribute() throws Exception {
        for (int on = 0; on < 2; on++) {
            GameMidlet m = toMainMenu(on == 1 ? "Game-Debug: on\n" : "");
            keys('7', '3', '8', '7', '8', '6', '7', '3');
            ShopScene s = (ShopScene) field(m, "scene");
            assertEquals(on == 1, ((Boolean) field(s, "debugBorder")).booleanValue());
            assertEquals(on == 1, ((Integer) field(s, "debugTimer")).intValue() > 0);
        }
    }
}
