import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

public class LinkMenuTest {
    private GameMidlet m;

    private static int shown() throws Exception {
        Field f = LinkMenu.class.getDeclaredField("shownIndex");
        f.setAccessible(true);
        return f.getInt(null);
    }

    // keys, or soft-key commands (type 3) when given as {id}
    private void press(Object... keys) throws Exception {
        for (Object k : keys) {
            if (k instanceof int[]) {
                m.keyEvent(((int[]) k)[0], 3);
            } else {
                EmulatorSupport.key(((Integer) k).intValue());
            }
            Thread.sleep(200);
        }
    }

    // main menu (fire past splash, intro, language and sound), then its Links row
    private void openLinks(String links) throws Exception {
        m = EmulatorSupport.startUntil("Game-Carrier: tc\nGame-Links: " + links + "\n", 0);
        press(-2, -2, -2, -2, -5);
    }

    @Before
    public void clean() {
        EmulatorSupport.clearRecords();
    }

    @Test
    public void pagesWrapAndOpenTheirLinkOrShowTheNoLinkAndErrorPages() throws Exception {
        int[] open = { 24 }, ok = { 1 };
        openLinks("http://localhost/a?id=1!.!none!.!!.!http://localhost/b?id=2");
        assertEquals(23, EmulatorSupport.state(m));
        assertEquals(0, shown());
        // three pages ("none" has none): left wraps to the last, right back to the first, then the empty entry
        press(-3);
        assertEquals(2, shown());
        press(-4, -4);
        assertEquals(1, shown());
        press(open);
        assertEquals(-2, shown());
        press(ok);
        assertEquals(1, shown());
        // a refused request shows the error page, whose OK ends the menu
        press(-4);
        MicroEmulator real = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(real.getClass().getClassLoader(),
                new Class[] { MicroEmulator.class }, (p, method, a) -> {
                    if (method.getName().equals("platformRequest")) {
                        throw new IllegalStateException("refused");
                    }
                    return method.invoke(real, a);
                }));
        try {
            press(open);
        } finally {
            MIDletBridge.setMicroEmulator(real);
        }
        assertEquals(-1, shown());
        press(ok);
        assertEquals(0, EmulatorSupport.state(m));
        // opened: back to the main menu
        press(-2, -2, -2, -2, -5, -3, open);
        assertEquals("http://localhost/b?id=2&aid=YOUR_AID&clk=0&car=tc&lng=en", EmulatorSupport.lastRequest);
        assertEquals(0, EmulatorSupport.state(m));
    }

    @Test
    public void linksOfOnlyNoneEndTheMenuAtOnce() throws Exception {
        openLinks("none");
        Thread.sleep(300);
        assertEquals(0, EmulatorSupport.state(m));
        // the game still runs: the menu moves
        press(-2);
        assertEquals(2, ((Dialog) EmulatorSupport.field(m, "dlg")).selected);
    }

    @Test
    public void withoutTheLinksAttributeTheMenuEndsAtOnce() throws Exception {
        m = EmulatorSupport.startUntil("", 0);
        synchronized (m) {
            // as at the menu's first setup, before any links were parsed
            for (String name : new String[] { "rawEntries", "urls" }) {
                Field f = LinkMenu.class.getDeclaredField(name);
                f.setAccessible(true);
                f.set(null, null);
            }
            LinkMenu.setup(null, null, null, null);
            assertEquals(2, LinkMenu.updateMenu(40));
        }
    }
}
