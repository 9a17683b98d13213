import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameMidletTest {
    private static int state(GameMidlet m) {
        synchronized (m) {
            return m.state;
        }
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
}
