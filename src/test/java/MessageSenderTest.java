/*
 * Drives MessageSender the way the game's screens do. startMms or startSms begins a send, then the
 * test polls MessageSender.update, which gives 0 while waiting, 1 once sent and 2 once cancelled.
 * Dialogs are answered with soft key 1, and the native number form with one of its commands. Each
 * sent message appears as a folder of files in a per-test outbox directory, which the tests read
 * back to check the address, subject, text and image.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

/** MessageSender driven as GameScreen (29) and ShopScene (22) drive it, sent to the outbox stand-in. */
public class MessageSenderTest {
    /**
     * Reset before every test, so file counts and the folder name "1" always refer to the first
     * message that test sends.
     */
    private static File outbox;

    @BeforeClass
    public static void startGame() {
        // Started once for the class; the Game-Messaging attribute switches messaging on for every
        // test here.
        EmulatorSupport.start("GameMidlet", "Game-Messaging: on\n");
    }

    @Before
    public void emptyOutbox() throws Exception {
        // A new directory under target for each test, so an empty outbox really means nothing was
        // sent in this test.
        outbox = Files.createTempDirectory(new File("target").toPath(), "outbox").toFile();
        System.setProperty("outbox.dir", outbox.getPath());
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    // runs the game's updates until MessageSender returns a result (or gives up)
    private static int update() throws Exception {
        // At most 10 polls with 20 ms between them, about 200 ms in all; a 0 from here means the
        // sender is still waiting on the user.
        for (int i = 0; i < 10; i++) {
            int r = MessageSender.update(40);
            if (r != 0) {
                return r;
            }
            Thread.sleep(20);
        }
        return 0;
    }

    // the dialog's soft key 1 (OK), as GameScreen/ShopScene hand it on
    private static int ok() throws Exception {
        // Event type 3 is a soft-key command, and id 1 is the dialog's OK.
        MessageSender.keyEvent(1, 3);
        return update();
    }

    // types the number into the native form and presses its command of the given type
    private static void form(String number, int type) throws Exception {
        assertTrue("number form shown", display().getCurrent() instanceof Form);
        Form f = (Form) display().getCurrent();
        ((TextField) f.get(0)).setString(number);
        Vector v = display().getCurrentUI().getCommandsUI();
        // Every command of the wanted type is fired: SCREEN sends the number, BACK cancels the
        // form.
        for (int i = 0; i < v.size(); i++) {
            Command c = ((CommandUI) v.elementAt(i)).getCommand();
            if (c.getCommandType() == type) {
                display().commandAction(c, f);
            }
        }
        // Gives the display time to switch from the form back to the game canvas.
        Thread.sleep(200);
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void photoIsQuantizedToAPngAndSentByMms() throws Exception {
        Image photo = Image.createImage(140, 120);
        Graphics g = photo.getGraphics();
        g.setColor(0x3060A0);
        g.fillRect(0, 0, 140, 120);
        g.setColor(0xFF0000);
        g.fillRect(10, 10, 20, 20);
        ImageQuantizer q = new ImageQuantizer(photo);
        // The quantizer works in steps and is run until its step counter reaches 6, after which
        // getResult gives the encoded image bytes.
        while (q.step < 6) {
            q.processStep();
        }
        MessageSender.startMms("Rex", q.getResult(), "Anna sent you a photo", 140, 120);
        // Flow: update 0 while the dialog shows, OK opens the form (0), the number returns to a
        // dialog (0), and its OK sends (1).
        assertEquals(0, update());
        assertEquals(0, ok());
        form("5551234", Command.SCREEN);
        assertEquals(0, update());
        assertEquals(1, ok());
        File[] sent = outbox.listFiles();
        assertEquals(1, sent.length);
        String head = read(new File(sent[0], "message.txt"));
        assertTrue(head, head.startsWith("To: mms://5551234\nSubject: Rex\nStart: ID_SMIL\n"));
        assertEquals("Anna sent you a photo", read(new File(sent[0], "text.txt")));
        BufferedImage png = ImageIO.read(new File(sent[0], "image.png"));
        assertEquals(140, png.getWidth());
        assertEquals(120, png.getHeight());
        // Masked to the top five bits of each channel, so quantizing can round the low bits. The
        // pure red square (10..30) reads back as 0xF80000, and the point at 100,100 lies in the
        // blue background.
        assertEquals(0xF80000, png.getRGB(15, 15) & 0xF8F8F8);
        assertEquals(0x3060A0, png.getRGB(100, 100) & 0xF8F8F8);
    }

    @Test
    public void tellAFriendAsksAgainForAnEmptyNumberThenSendsTheSms() throws Exception {
        MessageSender.startSms("Get the game too!");
        assertEquals(0, update());
        assertEquals(0, ok());
        form("", Command.SCREEN);
        assertEquals(0, update());
        // the prompt is on the game screen, and its OK opens the form again
        assertTrue(display().getCurrent() == GameMidlet.canvas);
        // The empty number sent nothing; the prompt's OK reopens the form.
        assertEquals(0, outbox.list().length);
        assertEquals(0, ok());
        form("5551234", Command.SCREEN);
        assertEquals(0, update());
        assertTrue(display().getCurrent() == GameMidlet.canvas);
        assertEquals(1, ok());
        // The first message of the test is in folder 1; an SMS has a blank line between its To
        // line and the body.
        assertEquals("To: sms://5551234\n\nGet the game too!", read(new File(outbox, "1/message.txt")));
    }

    @Test
    public void cancelOnTheNumberFormClosesWithoutSending() throws Exception {
        MessageSender.startSms("Get the game too!");
        assertEquals(0, update());
        assertEquals(0, ok());
        form("5551234", Command.BACK);
        // Cancelling the form makes update return 2, and no message folder is written.
        assertEquals(2, update());
        assertTrue(display().getCurrent() == GameMidlet.canvas);
        assertFalse(new File(outbox, "1").exists());
    }
}
