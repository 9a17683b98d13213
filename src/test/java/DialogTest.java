/*
 * Runs Dialog inside a started emulator. Key events fed through keyEvent are checked against the
 * int pairs that update returns. Text set on the form the dialog shows is read back through
 * getText. wrap is checked for splitting at a width and at a backslash followed by n.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

public class DialogTest {
    @BeforeClass
    public static void emulator() {
        // start() launches GameMidlet, so Image, Form and the display work before any Dialog is
        // built.
        EmulatorSupport.start();
    }

    @Test
    public void softKeyCommandReportsItsButton() {
        Dialog d = new Dialog();
        d.setGrid(1, 1, 0);
        d.addItem(0, 1, "text", (Image[]) null, 0);
        d.addButton(1, 0);
        d.addButton(5, 1);
        d.activate();
        d.keyEvent(9, 3);
        d.keyEvent(5, 3);
        assertArrayEquals(new int[] {0, 5}, d.update(20));
        // The same result must come from one update only.
        assertNull(d.update(20));
    }

    @Test
    public void fireReportsTheSelectedRowsAction() {
        Dialog d = new Dialog();
        d.setGrid(0, 3, 0);
        d.addItem(0, 1, "title", (Sprite) null, 7);
        d.addItem(1, 0, "a", (Sprite) null, 12);
        d.addItem(2, 0, "b", (Sprite) null, 36);
        d.activate();
        d.keyEvent(56, 0);
        d.keyEvent(53, 0);
        assertArrayEquals(new int[] {1, 36}, d.update(20));
    }

    @Test
    public void nameTypedOnTheFormIsReadBack() throws Exception {
        Dialog d = new Dialog();
        d.setGrid(0, 2, 2);
        d.addInput(0, 1, "Ann", "Name", (Sprite) null, 14, 0);
        d.addItem(1, 0, "OK", (Sprite) null, 36);
        d.activate();
        d.keyEvent(53, 0);
        DisplayAccess da = MIDletBridge.getMIDletAccess(GameMidlet.getInstance()).getDisplayAccess();
        // The form appears asynchronously, so this polls up to 100 times, 20 ms apart, before
        // casting.
        for (int i = 0; i < 100 && !(da.getCurrent() instanceof Form); i++) {
            Thread.sleep(20);
        }
        Form f = (Form) da.getCurrent();
        ((TextField) f.get(0)).setString("Bob");
        // Firing the first command must hand the edited text back, replacing "Ann".
        da.commandAction(((CommandUI) da.getCurrentUI().getCommandsUI().elementAt(0)).getCommand(), f);
        assertEquals("Bob", d.getText(0));
    }

    @Test
    public void wrapBreaksAtTheWidthAndAtBackslashN() {
        GameCanvas f = new GameCanvas(1);
        // The literal is a backslash and n, not a newline; the width is exactly "aaa bbb", so
        // "ccc" wraps.
        String[] l = Dialog.wrap("aaa bbb ccc\\nd", f, f.stringWidth("aaa bbb"));
        assertArrayEquals(new String[] {"aaa bbb", "ccc", "d"}, l);
    }
}
