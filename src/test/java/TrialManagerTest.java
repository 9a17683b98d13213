import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

public class TrialManagerTest {
    private GameMidlet m;

    private int state() {
        synchronized (m) {
            return m.state;
        }
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    // the trial's screen on show: 0 trial, 1 over, 2 buy
    private static int screen() throws Exception {
        Object[] screens = (Object[]) field(Platform.trial, "screens");
        for (int i = 0; screens != null && i < 3; i++) {
            if (screens[i] == field(Platform.trial, "currentScreen")) {
                return i;
            }
        }
        return -1;
    }

    // starts the trial and presses fire until the shell waits for a state
    private void start(String jad, int until) throws Exception {
        m = (GameMidlet) EmulatorSupport.start("GameMidlet", "Game-Trial: http://localhost/buy\n" + jad);
        for (int t = 0; t < 100 && state() != until; t++) {
            if (t % 4 == 3) {
                EmulatorSupport.key(-5);
            }
            Thread.sleep(100);
        }
        Thread.sleep(200);
        assertEquals(until, state());
    }

    private boolean running() throws Exception {
        return ((Boolean) field(m, "running")).booleanValue();
    }

    @Before
    public void clean() {
        EmulatorSupport.clearRecords();
        // statics outlive an app in this JVM; a phone starts each app with fresh classes
        Platform.inputEnabled = true;
    }

    @Test
    public void startsBeyondTheUseCountShowOnlyTheOverScreenWhoseExitEndsTheApp() throws Exception {
        String jad = "Game-Trial-Time: 300\nGame-Trial-Uses: 2\n";
        for (int i = 0; i < 2; i++) {
            start(jad, 25);
            assertEquals(0, screen());
            // OK leads on and turns the keys on again
            m.keyEvent(1, 3);
            Thread.sleep(300);
            assertEquals(9, state());
        }
        start(jad, 25);
        assertEquals(1, screen());
        // game keys are off behind the gate; exit (6) ends the app
        EmulatorSupport.key(-5);
        Thread.sleep(300);
        assertEquals(25, state());
        m.keyEvent(6, 3);
        Thread.sleep(300);
        assertFalse(running());
    }

    @Test
    public void theTimeLimitLeadsToTheOverScreenWhoseBuyOpensTheLinkAndEndsTheApp() throws Exception {
        start("Game-Trial-Time: 1\nGame-Trial-Uses: 5\n", 25);
        // the clock starts on OK
        m.keyEvent(1, 3);
        Thread.sleep(1500);
        assertEquals(5, state());
        EmulatorSupport.key(-5);
        Thread.sleep(300);
        assertEquals(24, state());
        assertEquals(1, screen());
        m.keyEvent(24, 3);
        Thread.sleep(300);
        assertEquals("http://localhost/buy", EmulatorSupport.lastRequest);
        assertFalse(running());
    }
}
