import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Test;

public class TrialManagerTest {
    private GameMidlet m;

    // the trial's screen on show: 0 trial, 1 over, 2 buy
    private static int screen() throws Exception {
        Object[] screens = (Object[]) EmulatorSupport.field(Platform.trial, "screens");
        for (int i = 0; screens != null && i < 3; i++) {
            if (screens[i] == EmulatorSupport.field(Platform.trial, "currentScreen")) {
                return i;
            }
        }
        return -1;
    }

    // starts the trial and presses fire until the shell waits for a state
    private void start(String jad, int until) throws Exception {
        m = EmulatorSupport.startUntil("Game-Trial: http://localhost/buy\n" + jad, until);
        Thread.sleep(200);
        assertEquals(until, EmulatorSupport.state(m));
    }

    private boolean running() throws Exception {
        return ((Boolean) EmulatorSupport.field(m, "running")).booleanValue();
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
            assertEquals(9, EmulatorSupport.state(m));
        }
        start(jad, 25);
        assertEquals(1, screen());
        // game keys are off behind the gate; exit (6) ends the app
        EmulatorSupport.key(-5);
        Thread.sleep(300);
        assertEquals(25, EmulatorSupport.state(m));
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
        assertEquals(5, EmulatorSupport.state(m));
        EmulatorSupport.key(-5);
        Thread.sleep(300);
        assertEquals(24, EmulatorSupport.state(m));
        assertEquals(1, screen());
        m.keyEvent(24, 3);
        Thread.sleep(300);
        assertEquals("http://localhost/buy", EmulatorSupport.lastRequest);
        assertFalse(running());
    }
}
