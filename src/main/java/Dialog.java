/*
 * Holds a one-column list of rows (text, item, choice, slider, input) under an optional title,
 * lays them out and paints them, turns key events into queued results, and sends text entry to a
 * native form. The content method both measures and draws. Called with a null Graphics it only
 * returns the bottom y, which preferredHeight and paint use for sizing and centring, and it also
 * records selBottom for scrolling. keyEvent moves the selection or changes the highlighted row and
 * queues int pairs, and update hands them back one per call. Until setFonts is called, fonts()
 * falls back to a shared medium GameCanvas before any measuring.
 */
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Dialog and menu widget: a title, rows kept under the row numbers given (hidden rows are simply
 * absent) and buttons on the soft keys. update returns {0, button id} or {1, row action}.
 */
public final class Dialog implements CommandListener {
    // row types; ITEM and above can be selected
    private static final int TEXT = 1, ITEM = 2, CHOICE = 3, SLIDER = 4, INPUT = 5;
    /**
     * Base spacing unit in pixels; padding, the button bar height (4 * MARGIN) and the button mark
     * sizes are multiples of it.
     */
    private static final int MARGIN = 3;
    /**
     * BORDER colours the frame, slider, input box outline and button marks; HIGHLIGHT fills behind
     * the selected row.
     */
    private static final int BORDER = 0x6F92B2, HIGHLIGHT = 0xFFE27A;
    /**
     * Shared fallback font, created lazily by fonts() and reused by every Dialog that has no font
     * of its own.
     */
    private static GameCanvas defaultFont;

    /**
     * Index into rows of the highlighted row, -1 when none; put sets it from -1 to the first
     * selectable row added, and activate corrects it when it points at an empty or text row.
     */
    public int selected = -1;
    /**
     * Modes 4 and 5 are popups, which shrink in setSize and get a white background; modes 2 and 3
     * are drawn without box or border.
     */
    public int mode;
    public int width;
    public int height;

    /**
     * Sparse array indexed by row number; null slots are rows never added and are skipped in
     * layout, navigation and lookups.
     */
    private Row[] rows = new Row[0];
    private String title;
    /**
     * Either an Image or a Sprite; size and icon dispatch on its runtime type.
     */
    private Object titleIcon;
    // bit 0 centres the rows, bit 1 centres the content vertically
    private int style;
    /**
     * Command ids for soft-key slots 0 and 1; -1 means no button in that slot, and with both at -1
     * no button bar height is reserved.
     */
    private final int[] buttons = {-1, -1};
    /**
     * left and top are set only by setBounds and used by paint(Graphics); selBottom holds the
     * selected row's bottom from the latest content pass, and paint reads it right after its own
     * measuring pass at y 0.
     */
    private int left, top, layer, selBottom;
    private GameCanvas titleFont, font;
    /**
     * FIFO of int[2] results, {0, button id} or {1, row action}, filled by keyEvent, fire and
     * change and drained by update.
     */
    private final Vector events = new Vector();
    /**
     * Row whose text the open native form edits; commandAction writes the field's string back into
     * it.
     */
    private Row editing;
    private TextField field;

    /**
     * value is a choice index, slider position or icon frame; max is the text length limit for
     * inputs and the upper bound for sliders, and label holds the prompt for inputs.
     */
    private static final class Row {
        int type, action, value, min, max;
        String label, text;
        Object icon, optIcon;
        String[] options;
    }

    public Dialog() {
    }

    /**
     * Drops every row added so far by replacing the array with an empty one of the given size, so
     * it must come before the add calls; kind is not used and selected is left as it is.
     */
    public void setGrid(int kind, int rows, int style) {
        this.rows = new Row[rows];
        this.style = style;
    }

    /**
     * align is not used; content always centres the title.
     */
    public void setTitle(String text, Image img, int align) {
        title = text;
        titleIcon = img;
    }

    public void setTitle(String text, Sprite icon, int align) {
        title = text;
        titleIcon = icon;
    }

    /**
     * kind 0 makes a selectable item; any other kind makes a plain text row that navigation skips.
     */
    public void addItem(int row, int kind, String text, Image[] icons, int action) {
        put(row, kind == 0 ? ITEM : TEXT, text, icons, action);
    }

    public void addItem(int row, int kind, String text, Sprite icon, int action) {
        put(row, kind == 0 ? ITEM : TEXT, text, icon, action);
    }

    public void addChoice(int row, String label, Sprite icon, String[] options, Sprite optIcon, int action) {
        choice(row, label, icon, options, optIcon, action);
    }

    public void addChoice(int row, String label, Image[] icon, String[] options, Image[] optIcon, int action) {
        choice(row, label, icon, options, optIcon, action);
    }

    public void addSlider(int row, String label, Sprite icon, int min, int max, int action) {
        slider(row, label, icon, min, max, action);
    }

    public void addSlider(int row, String label, Image[] icon, int min, int max, int action) {
        slider(row, label, icon, min, max, action);
    }

    public void addInput(int row, int kind, String initialText, String prompt, Sprite icon, int maxLength, int action) {
        input(row, initialText, prompt, icon, maxLength, action);
    }

    public void addInput(int row, int kind, String initialText, String prompt, Image[] icon, int maxLength, int action) {
        input(row, initialText, prompt, icon, maxLength, action);
    }

    /**
     * Grows the array when r lies past its end, so rows may be added in any order or beyond the
     * setGrid count, and adding at an existing index replaces that row. Example: with 3 slots, a
     * row at 5 copies into a 6-slot array and leaves rows 3 and 4 null.
     */
    private Row put(int r, int type, String label, Object icon, int action) {
        if (r >= rows.length) {
            Row[] a = new Row[r + 1];
            System.arraycopy(rows, 0, a, 0, rows.length);
            rows = a;
        }
        Row w = new Row();
        w.type = type;
        w.label = label;
        w.icon = icon;
        w.action = action;
        // -1: the icon frame is left as it is until setValue picks one
        w.value = -1;
        rows[r] = w;
        // Only the first selectable row sets the selection; later rows leave it alone.
        if (selected < 0 && type >= ITEM) {
            selected = r;
        }
        return w;
    }

    private void choice(int row, String label, Object icon, String[] options, Object optIcon, int action) {
        Row w = put(row, CHOICE, label, icon, action);
        w.options = options;
        w.optIcon = optIcon;
        // A choice starts on option 0 rather than the -1 put gives.
        w.value = 0;
    }

    private void slider(int row, String label, Object icon, int min, int max, int action) {
        Row w = put(row, SLIDER, label, icon, action);
        // Sliders start at their minimum.
        w.min = w.value = min;
        w.max = max;
    }

    private void input(int row, String text, String prompt, Object icon, int maxLength, int action) {
        Row w = put(row, INPUT, prompt, icon, action);
        // A null initial text becomes an empty string, so drawString and getText get "" instead.
        w.text = text == null ? "" : text;
        w.max = maxLength;
    }

    private Row at(int r) {
        return r >= 0 && r < rows.length ? rows[r] : null;
    }

    // index counts the input rows only
    public String getText(int index) {
        // Decrements index at each input row and returns "" when there are fewer input rows.
        // Example: with inputs at rows 1 and 4, index 1 returns row 4's text.
        for (int r = 0; r < rows.length; r++) {
            if (rows[r] != null && rows[r].type == INPUT && index-- == 0) {
                return rows[r].text;
            }
        }
        return "";
    }

    // choice index, slider position, or the frame of a text or item row's Sprite icon
    public void setValue(int row, int value) {
        // Missing rows are ignored. The value is not range-checked, so painting needs a choice
        // index within options and a slider value within min..max.
        if (at(row) != null) {
            rows[row].value = value;
        }
    }

    public int getValue(int row) {
        // 0 for a missing row.
        return at(row) == null ? 0 : rows[row].value;
    }

    public void addButton(int id, int slot) {
        // slot must be 0 or 1; the id is matched against soft-key events in keyEvent and passed to
        // Platform.setSoftKey by activate.
        buttons[slot] = id;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    private boolean popup() {
        return mode == 4 || mode == 5;
    }

    // popups shrink to their preferred size
    public void setSize(int w, int h) {
        // The height is measured at the already shrunk width, since line wrapping depends on
        // width.
        if (popup()) {
            w = preferredWidth(w);
            h = preferredHeight(w, h);
        }
        width = w;
        height = h;
    }

    /**
     * Unlike setSize, keeps the size as given even for popups.
     */
    public void setBounds(int x, int y, int w, int h) {
        left = x;
        top = y;
        width = w;
        height = h;
    }

    /**
     * Takes the widest of the title, the title icon, each row's icon plus label, input text plus
     * margins, and each option with its arrows, then adds 4 * MARGIN + 2 for padding and border,
     * capped at maxW. Example: a widest line of 100 gives min(maxW, 114).
     */
    public int preferredWidth(int maxW) {
        fonts();
        int w = Math.max(widest(title, titleFont), size(titleIcon, true));
        for (int r = 0; r < rows.length; r++) {
            Row o = rows[r];
            if (o != null) {
                w = Math.max(w, size(o.icon, true) + MARGIN + widest(o.label, font));
                w = Math.max(w, widest(o.text, font) + 2 * MARGIN);
                for (int i = 0; o.options != null && i < o.options.length; i++) {
                    w = Math.max(w, font.stringWidth("< " + o.options[i] + " >"));
                }
            }
        }
        return Math.min(maxW, w + 4 * MARGIN + 2);
    }

    public int preferredHeight(int w, int maxH) {
        fonts();
        // The content height at y 0 plus the top and bottom margins and the button bar, capped at
        // maxH.
        return Math.min(maxH, content(null, 0, 0, w) + 2 * MARGIN + bar());
    }

    /**
     * Wraps with no width limit so only forced breaks split the text, then takes the widest line;
     * 0 for null.
     */
    private static int widest(String s, GameCanvas f) {
        int w = 0;
        if (s != null) {
            String[] l = wrap(s, f, Integer.MAX_VALUE);
            for (int i = 0; i < l.length; i++) {
                w = Math.max(w, f.stringWidth(l[i]));
            }
        }
        return w;
    }

    public void setSelection(int row) {
        selected = row;
    }

    // first selectable row with this action, or the first selectable row for -1; -1 if none
    public int findItem(int action) {
        for (int r = 0; r < rows.length; r++) {
            if (rows[r] != null && rows[r].type >= ITEM && (action == -1 || rows[r].action == action)) {
                return r;
            }
        }
        return -1;
    }

    // (row, column): the cursor goes to the row; the dialog has a single column
    public void setCursor(int a, int b) {
        selected = a;
    }

    public void activate() {
        // Moves the selection to the first selectable row when it is out of range, empty or a text
        // row, which may leave -1. Then it swaps the soft keys shown on the canvas for this
        // dialog's buttons.
        if (at(selected) == null || rows[selected].type < ITEM) {
            selected = findItem(-1);
        }
        Platform.clearSoftKeys();
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i] >= 0) {
                Platform.setSoftKey(buttons[i], 0);
            }
        }
    }

    // always 1 after building; nothing reads it
    public void setLayer(int layer) {
        this.layer = layer;
    }

    // one queued result per call
    public int[] update(int elapsedMs) {
        // elapsedMs is not used. The caller polls once per frame, so several queued results come
        // out over several frames.
        if (events.isEmpty()) {
            return null;
        }
        int[] e = (int[]) events.elementAt(0);
        events.removeElementAt(0);
        return e;
    }

    /**
     * Type 3 is a soft-key command whose key is the command id; type 0 is a key press, handled
     * only while a row is selected; other types, such as a release (1), are ignored.
     */
    public void keyEvent(int key, int type) {
        if (type == 3) {
            // Command ids other than this dialog's two buttons are ignored.
            if (key == buttons[0] || key == buttons[1]) {
                // command 0 is the select key, the same as fire on the highlighted row
                if (key == 0 && at(selected) != null) {
                    fire();
                } else {
                    events.addElement(new int[] {0, key});
                }
            }
            return;
        }
        Row w = at(selected);
        if (type != 0 || w == null) {
            return;
        }
        // Platform.getKeyAction maps up, left, fire, right and down to 50, 52, 53, 54 and 56, and
        // digits keep their character codes, so keypad 2, 4, 5, 6 and 8 act the same.
        int a = Platform.getKeyAction(key);
        if (a == 50 || a == 56) {
            int n = rows.length;
            // Visits the other n - 1 slots with wraparound, adding n - i rather than subtracting i
            // for up so the modulo never gets a negative number; the first selectable row wins,
            // and with none the selection stays. Example: n 5, selected 0, up visits 4, 3, 2, 1.
            for (int i = 1; i < n; i++) {
                int r = (selected + (a == 50 ? n - i : i)) % n;
                if (rows[r] != null && rows[r].type >= ITEM) {
                    selected = r;
                    break;
                }
            }
        } else if (a == 52 || a == 54) {
            // Left lowers and right raises the highlighted row's value.
            change(w, a == 52 ? -1 : 1);
        } else if (a == 53) {
            fire();
        }
    }

    private void fire() {
        // Needs a selected row, which both callers check. Inputs open the editor, choices step to
        // the next option, and other rows queue their action only when it is positive.
        Row w = rows[selected];
        if (w.type == INPUT) {
            edit(w);
        } else if (w.type == CHOICE) {
            change(w, 1);
        } else if (w.action > 0) {
            events.addElement(new int[] {1, w.action});
        }
    }

    /**
     * Choices wrap: with 3 options, 2 plus 1 gives 0 and 0 minus 1 gives 2. Slider steps past min
     * or max, and steps on any other row type, are dropped without an event. Each accepted step
     * queues a positive action.
     */
    private void change(Row w, int d) {
        int v = w.value + d;
        if (w.type == CHOICE) {
            v = (v + w.options.length) % w.options.length;
        } else if (w.type != SLIDER || v < w.min || v > w.max) {
            return;
        }
        w.value = v;
        if (w.action > 0) {
            events.addElement(new int[] {1, w.action});
        }
    }

    // the text is typed on a native Form; its OK command brings the game screen back
    private void edit(Row w) {
        // TextField requires w.max to be positive and at least the current text length. Any
        // command on the form ends in commandAction, which relies on editing and field being set
        // here.
        editing = w;
        field = new TextField(null, w.text, w.max, TextField.ANY);
        Form f = new Form(w.label);
        f.append(field);
        f.addCommand(new Command("OK", Command.OK, 0));
        f.setCommandListener(this);
        GameMidlet.showForm(f);
    }

    /**
     * The row shows its new text on the next paint.
     */
    public void commandAction(Command c, Displayable d) {
        editing.text = field.getString();
        Platform.restoreDisplay();
    }

    /**
     * The first argument is not used; f1 draws the title and f2 the rows.
     */
    public void setFonts(Object a, GameCanvas f1, GameCanvas f2) {
        titleFont = f1;
        font = f2;
    }

    /**
     * Tests only font: while it is null both fonts become the shared default, replacing a title
     * font already set.
     */
    private void fonts() {
        if (font == null) {
            if (defaultFont == null) {
                defaultFont = new GameCanvas(1);
            }
            titleFont = font = defaultFont;
        }
    }

    /**
     * 12 pixels are reserved for the button marks when either slot holds a button, else 0.
     */
    private int bar() {
        return buttons[0] >= 0 || buttons[1] >= 0 ? 4 * MARGIN : 0;
    }

    public void paint(Graphics g) {
        // Paints at the position given to setBounds.
        paint(g, left, top);
    }

    public void paint(Graphics g, int x, int y) {
        fonts();
        // avail is the inner height between the top margin and the bottom margin plus button bar.
        // Measuring at y 0 here also refreshes selBottom for the scroll check.
        int avail = height - 2 * MARGIN - bar();
        int total = content(null, 0, 0, width);
        int cy = y + MARGIN;
        // Content that fits is centred when style bit 1 is set: avail 100 and total 60 start 20
        // lower. Taller content shifts up just far enough for the selected row's bottom to meet
        // the visible bottom, and otherwise starts at the top.
        if (total <= avail) {
            cy += (style & 2) != 0 ? (avail - total) / 2 : 0;
        } else if (selBottom > avail) {
            // scrolled so that the selected row is visible
            cy -= selBottom - avail;
        }
        // full-screen dialogs (modes 2, 3) are drawn over the scene behind them, with no box
        boolean boxed = mode != 2 && mode != 3;
        if (boxed) {
            fill(g, x, y, width, height);
        }
        // Saves the caller's clip so rows scrolled outside the inner area are cut off, then
        // restores it so the border and button marks outside that area still draw.
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        g.clipRect(x, y + MARGIN, width, avail);
        content(g, x, cy, width);
        g.setClip(clipX, clipY, clipW, clipH);
        if (boxed) {
            drawBorder(g, x, y, width, height);
        }
        // button marks: slot 0 bottom left, slot 1 bottom right
        g.setColor(BORDER);
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i] >= 0) {
                // Each mark is 18 by 4 pixels and 9 above the bottom edge, starting 6 from the
                // left or 24 from the right, so both sit 6 pixels from their side.
                g.fillRoundRect(i == 0 ? x + 2 * MARGIN : x + width - 8 * MARGIN, y + height - 3 * MARGIN, 6 * MARGIN, MARGIN + 1, 3, 3);
            }
        }
    }

    // lays out the title and rows from y (painting them when g is set); returns the bottom
    private int content(Graphics g, int x, int y, int w) {
        // Title lines are centred with anchor 17 (HCENTER | TOP) and wrapped to the width less the
        // side padding.
        if (title != null) {
            String[] l = wrap(title, titleFont, w - 4 * MARGIN);
            for (int i = 0; i < l.length; i++) {
                if (g != null) {
                    titleFont.drawString(g, l[i], x + w / 2, y, 17);
                }
                y += titleFont.getHeight();
            }
        }
        if (titleIcon != null) {
            if (g != null) {
                icon(g, titleIcon, x + (w - size(titleIcon, true)) / 2, y);
            }
            y += size(titleIcon, false);
        }
        // The 6-pixel gap before the rows is added only when there is a title or a title icon.
        if (title != null || titleIcon != null) {
            y += 2 * MARGIN;
        }
        for (int r = 0; r < rows.length; r++) {
            if (rows[r] != null) {
                // Each row is measured first with a null Graphics so the highlight can be drawn
                // beneath it before the row itself is painted.
                int h = row(null, rows[r], x + 2 * MARGIN, y, w - 4 * MARGIN);
                if (r == selected) {
                    // Includes the highlight's 1-pixel overhang below the row.
                    selBottom = y + h + 1;
                    if (g != null) {
                        g.setColor(HIGHLIGHT);
                        g.fillRoundRect(x + MARGIN, y - 1, w - 2 * MARGIN, h + 2, 6, 6);
                    }
                }
                if (g != null) {
                    row(g, rows[r], x + 2 * MARGIN, y, w - 4 * MARGIN);
                }
                // 3 pixels between rows: the highlight's 1 above and 1 below plus one more.
                y += h + 3;
            }
        }
        return y;
    }

    /**
     * Returns the row height: the taller of the icon and the label lines, plus a line for the
     * choice, slider bar or input box. Labels wrap into the space right of the icon. Style bit 0
     * centres labels (anchor 17) and a label-less icon; otherwise labels sit left at anchor 20
     * (LEFT | TOP).
     */
    private int row(Graphics g, Row w, int x, int y, int width) {
        int lh = font.getHeight();
        int iw = size(w.icon, true);
        int ih = size(w.icon, false);
        int tx = iw > 0 ? x + iw + MARGIN : x;
        boolean mid = (style & 1) != 0;
        String[] l = w.label == null ? new String[0] : wrap(w.label, font, x + width - tx);
        int h = Math.max(ih, l.length * lh);
        if (g != null) {
            // Only text and item rows set the Sprite frame, and only for a value of 0 or more, so
            // -1 keeps the current frame; choices use value as their option index instead.
            if (w.type <= ITEM && w.value >= 0 && w.icon instanceof Sprite) {
                ((Sprite) w.icon).setFrame(w.value);
            }
            // The icon is centred vertically against the label block.
            icon(g, w.icon, mid && l.length == 0 ? x + (width - iw) / 2 : x, y + (h - ih) / 2);
            for (int i = 0; i < l.length; i++) {
                font.drawString(g, l[i], mid ? (tx + x + width) / 2 : tx, y + i * lh, mid ? 17 : 20);
            }
        }
        y += h;
        if (w.type == CHOICE) {
            // An Image[] option icon gives one image per option, picked by the current value; a
            // Sprite option icon is switched to that frame instead.
            Object oi = w.optIcon instanceof Image[] ? ((Image[]) w.optIcon)[w.value] : w.optIcon;
            int oh = Math.max(lh, size(oi, false));
            if (g != null) {
                if (oi instanceof Sprite) {
                    ((Sprite) oi).setFrame(w.value);
                }
                icon(g, oi, x, y + (oh - size(oi, false)) / 2);
                font.drawString(g, "< " + w.options[w.value] + " >", x + width / 2, y + (oh - lh) / 2, 17);
            }
            h += oh;
        } else if (w.type == SLIDER) {
            if (g != null) {
                g.setColor(BORDER);
                g.drawRect(x, y + lh / 4, width - 1, lh / 2);
                // The fill is proportional to the position: width 101, min 0, max 3 and value 2
                // give 100 * 2 / 3 = 66 pixels. max must differ from min, since it divides by max
                // - min.
                g.fillRect(x, y + lh / 4, (width - 1) * (w.value - w.min) / (w.max - w.min), lh / 2);
            }
            h += lh;
        } else if (w.type == INPUT) {
            if (g != null) {
                g.setColor(0xFFFFFF);
                g.fillRect(x, y + 1, width, lh + 2);
                g.setColor(BORDER);
                g.drawRect(x, y + 1, width - 1, lh + 2);
                font.drawString(g, w.text, x + MARGIN, y + 2, 20);
            }
            // The box is lh + 2 high and starts 1 pixel down, with one more pixel below it.
            h += lh + 4;
        }
        return h;
    }

    // width (or height) of a Sprite, an Image or a row of Images
    private static int size(Object o, boolean w) {
        // Image arrays lie side by side, so their widths add up and the height is the tallest;
        // null and other types count as 0, so a row without an icon reserves no space.
        if (o instanceof Sprite) {
            return w ? ((Sprite) o).getWidth() : ((Sprite) o).getHeight();
        }
        if (o instanceof Image) {
            return w ? ((Image) o).getWidth() : ((Image) o).getHeight();
        }
        int s = 0;
        if (o instanceof Image[]) {
            Image[] a = (Image[]) o;
            for (int i = 0; i < a.length; i++) {
                s = w ? s + size(a[i], w) : Math.max(s, size(a[i], w));
            }
        }
        return s;
    }

    // draws with the top-left corner at x, y
    private static void icon(Graphics g, Object o, int x, int y) {
        // Sprites are shifted by their own offsets, Images use anchor 20 (LEFT | TOP), array
        // images go left to right with no gap, and null draws nothing.
        if (o instanceof Sprite) {
            Sprite s = (Sprite) o;
            s.paint(g, x + s.getOffsetX(), y + s.getOffsetY());
        } else if (o instanceof Image) {
            g.drawImage((Image) o, x, y, 20);
        } else if (o instanceof Image[]) {
            Image[] a = (Image[]) o;
            for (int i = 0; i < a.length; i++) {
                icon(g, a[i], x, y);
                x += size(a[i], true);
            }
        }
    }

    // dialog background: white for popups, the shell's blue gradient otherwise
    public void fill(Graphics g, int x, int y, int w, int h) {
        if (popup()) {
            g.setColor(0xFFFFFF);
            g.fillRect(x, y, w, h);
        } else {
            drawGradient(g, x, y, w, h, 0xD1F9FF, 0xA4EBFF, 2);
        }
    }

    /**
     * Two nested 1-pixel rectangles, the inner one inset by 1, form a 2-pixel frame inside the w
     * by h area.
     */
    public static void drawBorder(Graphics g, int x, int y, int w, int h) {
        g.setColor(BORDER);
        g.drawRect(x, y, w - 1, h - 1);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    // vertical gradient drawn in bands n pixels high
    public static void drawGradient(Graphics g, int x, int y, int w, int h, int rgbTop, int rgbBottom, int n) {
        // Interpolates each 8-bit channel separately using the band's top row i, so the last band
        // nears but does not reach rgbBottom, and the last band is clipped to the remaining
        // height. Example: h 10, a channel going from 0xD1 to 0xA4 and i 4 give 209 + (164 - 209)
        // * 4 / 10 = 191.
        for (int i = 0; i < h; i += n) {
            int c = 0;
            for (int s = 0; s < 24; s += 8) {
                int a = rgbTop >> s & 0xFF;
                c |= a + ((rgbBottom >> s & 0xFF) - a) * i / h << s;
            }
            g.setColor(c);
            g.fillRect(x, y + i, w, Math.min(n, h - i));
        }
    }

    // breaks at spaces to fit maxWidth; a backslash followed by 'n' (or a newline) forces a break
    public static String[] wrap(String text, GameCanvas font, int maxWidth) {
        // Splits at forced breaks first. A piece that is too wide gets its longest fitting prefix,
        // cut back to its last space after position 0 if there is one; that prefix is emitted and
        // the rest trimmed. Each line keeps at least one character, so the loop ends even when one
        // character exceeds maxWidth. Empty text gives one empty line, and a trailing break gives
        // a final empty line.
        Vector out = new Vector();
        int start = 0;
        int n = text.length();
        for (int i = 0; i <= n; i++) {
            boolean esc = i + 1 < n && text.charAt(i) == '\\' && text.charAt(i + 1) == 'n';
            if (i == n || esc || text.charAt(i) == '\n') {
                String s = text.substring(start, i);
                while (s.length() > 1 && font.stringWidth(s) > maxWidth) {
                    int cut = s.length() - 1;
                    while (cut > 1 && font.stringWidth(s.substring(0, cut)) > maxWidth) {
                        cut--;
                    }
                    int sp = s.lastIndexOf(' ', cut);
                    if (sp > 0) {
                        cut = sp;
                    }
                    out.addElement(s.substring(0, cut));
                    s = s.substring(cut).trim();
                }
                out.addElement(s);
                if (esc) {
                    i++;
                }
                start = i + 1;
            }
        }
        String[] a = new String[out.size()];
        out.copyInto(a);
        return a;
    }
}
