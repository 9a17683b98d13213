/*
 * Gives the game static access to MIDP services: per-language UTF-8 text tables, app attributes,
 * single-record stores, native soft-key Commands, key mapping, images, binary files and sounds.
 * Soft keys go through three tables: commands maps an id to its Command, ids maps a Command back
 * to {id, type}, and shown lists the Commands now on the canvas. A pressed Command returns to the
 * MIDlet as a type-3 key event carrying its id. GameMidlet.canvas and the MIDlet instance must
 * exist before the canvas, attribute, display and soft-key methods are used.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Static platform services: texts, app attributes, records, soft keys, keys, images and sound.
 * Resource ids are group << 16 | index; files use the decimal id.
 */
public final class Platform {
    // App attribute names by number; null = no attribute.
    private static final String[] PROPERTIES = { null, null, "Game-Carrier", null, null, "Game-Links",
            "Game-Messaging", "Game-Language", null, null, "Game-Trial", "Game-Trial-Time", "Game-Trial-Uses",
            null, null, null, "Game-Debug" };
    // Shipped text tables (/text/<code>.txt); text 50 of each is its name in the language list.
    private static final String[] LANGS = { "en" };
    // Commands the code shows without registering them: id, label text, type.
    private static final int[] PRESET = { 0, 34, 0, 1, 32, 0, 2, 26, 0, 5, 22, 2, 6, 9, 2, 7, 27, 2,
            65549, 49, 1, 65550, 49, 1, 65551, 49, 1 };

    /**
     * While false, the MIDlet drops key presses and releases but still queues soft-key commands.
     */
    public static boolean inputEnabled = true;
    public static TrialManager trial; // the one createTrial made; the MIDlet ticks it

    /**
     * Integer id to text for the current language; loaded lazily by getText and replaced by
     * setLanguage.
     */
    private static Hashtable texts;
    /**
     * Built once by getLanguages and cached.
     */
    private static String[][] languages;
    private static Hashtable commands = new Hashtable(); // Integer id -> Command
    private static Hashtable ids = new Hashtable(); // Command -> int[] {id, type}
    /**
     * Commands now added to the canvas, so none is added twice and clearSoftKeys can remove them
     * all.
     */
    private static Vector shown = new Vector();
    /**
     * Left and right commands from setSoftKeys, tracked apart so the next call can remove them.
     */
    private static Command[] pair = new Command[2];
    private static int sound;
    private static int music;
    private static boolean vibration;
    /**
     * The one current Player; starting a new sound closes the previous one.
     */
    private static Player player;

    /**
     * The first shipped table is loaded on first use; unknown ids give an empty string.
     */
    public static String getText(int id) {
        if (texts == null) {
            texts = loadTexts(LANGS[0]);
        }
        String s = (String) texts.get(new Integer(id));
        return s == null ? "" : s;
    }

    // %0 .. %9 stand for args[0] .. args[9].
    public static String format(String pattern, String[] args) {
        // The character after % is read as its code minus '0'. When that falls outside 0 ..
        // args.length - 1, or % is last, the % is copied as is. Example: "%1 of %0" with {"3",
        // "5"} gives "5 of 3".
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            int n = i + 1 < pattern.length() ? pattern.charAt(i + 1) - '0' : -1;
            if (c == '%' && n >= 0 && n < args.length) {
                sb.append(args[n]);
                i++;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Parses number=text lines; a missing file gives an empty table. Lines without '=' or starting
     * with it are skipped, the key must be a decimal int or parseInt throws, and values are
     * trimmed, which also drops a carriage return before the newline. A later duplicate id
     * replaces the earlier one.
     */
    private static Hashtable loadTexts(String lang) {
        Hashtable t = new Hashtable();
        String s;
        try {
            s = new String(read("/text/" + lang + ".txt"), "UTF-8");
        } catch (IOException e) {
            return t;
        }
        for (int start = 0; start < s.length(); ) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            String line = s.substring(start, end);
            int eq = line.indexOf('=');
            if (eq > 0) {
                t.put(new Integer(Integer.parseInt(line.substring(0, eq))), line.substring(eq + 1).trim());
            }
            start = end + 1;
        }
        return t;
    }

    public static int getScreenWidth() {
        return GameMidlet.canvas.getWidth();
    }

    public static int getScreenHeight() {
        return GameMidlet.canvas.getHeight();
    }

    // Soft keys are native Commands outside the (non full-screen) canvas, so no bar is inside it.
    public static int getMenuHeight() {
        return 0;
    }

    public static String getProperty(int key) {
        if (key < 0 || key >= PROPERTIES.length || PROPERTIES[key] == null) {
            return null;
        }
        // Unmapped or out-of-range numbers give null without asking the MIDlet.
        return GameMidlet.getInstance().getAppProperty(PROPERTIES[key]);
    }

    /**
     * Returns the first record enumerated, or null when the store is empty or does not exist,
     * since opening with false throws then.
     */
    public static byte[] loadRecord(String name) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            RecordEnumeration e = rs.enumerateRecords(null, null, false);
            byte[] data = e.hasNextElement() ? e.nextRecord() : null;
            rs.closeRecordStore();
            return data;
        } catch (RecordStoreException e) {
            return null;
        }
    }

    // One record per store, replaced on save. The flag (1 settings/trial, 0 game saves) changes nothing here.
    public static void saveRecord(String name, byte[] data, int flag) {
        // Creates the store on the first save; any RecordStoreException is ignored and the caller
        // is not told.
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            RecordEnumeration e = rs.enumerateRecords(null, null, false);
            if (e.hasNextElement()) {
                rs.setRecord(e.nextRecordId(), data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    public static void setInputEnabled(boolean on) {
        inputEnabled = on;
    }

    // The icon is accepted but not shown: MIDP Commands carry only a label.
    public static void addSoftKey(int cmdId, int textId, Image icon, int type) {
        // Type 2 becomes BACK, 0 becomes OK and anything else SCREEN, all at priority 0.
        Command c = new Command(getText(textId), type == 2 ? Command.BACK : type == 0 ? Command.OK : Command.SCREEN, 0);
        commands.put(new Integer(cmdId), c);
        ids.put(c, new int[] { cmdId, type });
    }

    /**
     * Falls back to PRESET, read as triples of id, text id and type, registering the command on
     * first request; id 5, for example, becomes a BACK command labelled with text 22. Returns null
     * for an id in neither.
     */
    private static Command command(int cmdId) {
        Command c = (Command) commands.get(new Integer(cmdId));
        for (int i = 0; c == null && i < PRESET.length; i += 3) {
            if (PRESET[i] == cmdId) {
                addSoftKey(cmdId, PRESET[i + 1], null, PRESET[i + 2]);
                c = (Command) commands.get(new Integer(cmdId));
            }
        }
        return c;
    }

    private static void show(Command c) {
        if (c != null && !shown.contains(c)) {
            shown.addElement(c);
            GameMidlet.canvas.addCommand(c);
        }
    }

    // Takes the shown commands off the canvas and drops their registrations.
    public static void freeResources() {
        // Each shown Command came from command(), so each has an entry in ids.
        for (int i = 0; i < shown.size(); i++) {
            Command c = (Command) shown.elementAt(i);
            GameMidlet.canvas.removeCommand(c);
            commands.remove(new Integer(((int[]) ids.get(c))[0]));
            ids.remove(c);
        }
        shown.removeAllElements();
    }

    /**
     * Unlike freeResources, keeps the registrations, so the same ids show again with their
     * existing Commands; removing a Command not on the canvas has no effect, so pair may still
     * name these.
     */
    public static void clearSoftKeys() {
        for (int i = 0; i < shown.size(); i++) {
            GameMidlet.canvas.removeCommand((Command) shown.elementAt(i));
        }
        shown.removeAllElements();
    }

    /**
     * flags is not used, and showing a Command already shown does nothing.
     */
    public static void setSoftKey(int cmdId, int flags) {
        show(command(cmdId));
    }

    // Replaces the left and right resource keys (65549-65551, -1 = none).
    public static void setSoftKeys(int left, int right) {
        int[] keys = { left, right };
        for (int i = 0; i < 2; i++) {
            if (pair[i] != null) {
                GameMidlet.canvas.removeCommand(pair[i]);
                shown.removeElement(pair[i]);
            }
            // -1 leaves that side empty.
            pair[i] = keys[i] == -1 ? null : command(keys[i]);
            show(pair[i]);
        }
    }

    // Called by the MIDlet's CommandListener: a press comes back as a key event of type 3.
    public static void commandAction(Command c) {
        // Commands without a registration are ignored.
        int[] e = (int[]) ids.get(c);
        if (e != null) {
            GameMidlet.getInstance().keyEvent(e[0], 3);
        }
    }

    /**
     * Returns the type given at registration, or -1 for an unknown id.
     */
    public static int getSoftKeyType(int cmdId) {
        Command c = command(cmdId);
        return c == null ? -1 : ((int[]) ids.get(c))[1];
    }

    /**
     * Digit keys return their own code, so keypad 2, 4, 5, 6 and 8 ('2' is 50) equal the codes for
     * up, left, fire, right and down. Other keys go through the canvas's game action; codes it
     * rejects with IllegalArgumentException, or that map to no direction, are returned unchanged.
     */
    public static int getKeyAction(int keyCode) {
        if (keyCode >= '0' && keyCode <= '9') {
            return keyCode;
        }
        int action = 0;
        try {
            action = GameMidlet.canvas.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        switch (action) {
            case Canvas.UP:
                return 50;
            case Canvas.LEFT:
                return 52;
            case Canvas.FIRE:
                return 53;
            case Canvas.RIGHT:
                return 54;
            case Canvas.DOWN:
                return 56;
            default:
                return keyCode;
        }
    }

    public static Image getImage(int id) {
        try {
            // A missing image gives null.
            return Image.createImage("/img/" + id + ".png");
        } catch (IOException e) {
            return null;
        }
    }

    public static byte[] loadBytes(int id) {
        try {
            return read("/bin/" + id + ".bin");
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * A missing resource becomes an IOException, so callers handle missing and unreadable files in
     * one catch; reading goes 1 KB at a time until read returns -1.
     */
    private static byte[] read(String path) throws IOException {
        InputStream in = Platform.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException(path);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    public static void setSound(int level) {
        sound = level;
    }

    public static void setMusic(int level) {
        music = level;
    }

    // The sound level, 0 (off) to 3.
    public static int getSoundLevel() {
        return sound;
    }

    public static void setVibrationEnabled(boolean on) {
        vibration = on;
    }

    // One-shot sounds play at the sound level, looping ones at the music level.
    public static void playSound(int id, int loops) {
        // loops 1 is a one-shot at the sound level; any other count uses the music level. Level 0
        // plays nothing and leaves the current player running.
        int level = loops == 1 ? sound : music;
        InputStream in = level == 0 ? null : Platform.class.getResourceAsStream("/snd/" + id + ".wav");
        if (in == null) {
            return;
        }
        try {
            if (player != null) {
                player.close();
            }
            player = Manager.createPlayer(in, "audio/x-wav");
            player.realize();
            VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
            if (volume != null) {
                // Maps levels 0..3 onto 0..100: level 2 gives 66.
                volume.setLevel(level * 100 / 3);
            }
            player.setLoopCount(loops);
            player.start();
        } catch (Exception e) {
            // no sound rather than a crash (MediaException, or no audio line on the machine)
        }
    }

    public static void playSound(int id) {
        playSound(id, 1);
    }

    /**
     * Does nothing unless vibration was enabled.
     */
    public static void vibrate(int ms) {
        if (vibration) {
            Display.getDisplay(GameMidlet.getInstance()).vibrate(ms);
        }
    }

    /**
     * Brings back the game canvas, for example after the native text form.
     */
    public static void restoreDisplay() {
        Display.getDisplay(GameMidlet.getInstance()).setCurrent(GameMidlet.canvas);
    }

    public static MiniGame createMiniGame() {
        return new MiniGame();
    }

    /**
     * Each call replaces the trial the MIDlet ticks with a new one.
     */
    public static TrialManager createTrial() {
        trial = new TrialManager();
        return trial;
    }

    // One {label, locale} row per shipped text table.
    public static String[][] getLanguages() {
        // Parses each whole table once just to take its text 50.
        if (languages == null) {
            languages = new String[LANGS.length][];
            for (int i = 0; i < LANGS.length; i++) {
                languages[i] = new String[] { (String) loadTexts(LANGS[i]).get(new Integer(50)), LANGS[i] };
            }
        }
        return languages;
    }

    // The row of the language named by attribute 7, -1 when none ships.
    public static int getShopSlot() {
        // A missing attribute matches no code and gives -1.
        String lang = getProperty(7);
        for (int i = 0; i < LANGS.length; i++) {
            if (LANGS[i].equals(lang)) {
                return i;
            }
        }
        return -1;
    }

    // Applies (or previews) the text table of a language code.
    public static void setLanguage(int kind, String value) {
        // kind is not used. The table is replaced at once, and an unknown code gives an empty
        // table, so every getText returns "" until another language is set.
        texts = loadTexts(value);
    }
}
