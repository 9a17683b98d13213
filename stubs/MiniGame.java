// Stand-in for the high-score service (score session): keeps the values submitted per board on this machine, in
// record store "scores" (record board + 1), and shows those of boards 0 and 1 on its screen until a key is pressed.
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class MiniGame {
    private static final String STORE = "scores";

    private String[] lines;
    private boolean done;

    public void start(int mode) {
        lines = new String[3];
        lines[0] = getTitle();
        for (int b = 0; b < 2; b++) {
            int[] v = load(b);
            StringBuffer s = new StringBuffer().append(b).append(':');
            for (int i = 0; i < v.length; i++) {
                s.append(' ').append(v[i]);
            }
            lines[b + 1] = s.toString();
        }
        done = false;
    }

    public int tick(int ms) {
        return done ? 1 : 0;
    }

    public void paint(Graphics g) {
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        int w = Platform.getScreenWidth();
        int h = f.getHeight();
        int y = (Platform.getScreenHeight() - 3 * h) / 2;
        g.setColor(0);
        g.fillRect(0, y - 4, w, 3 * h + 8);
        g.setColor(0xFFFFFF);
        g.setFont(f);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], w / 2, y + i * h, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public void handleKeyEvent(int key, int type) {
        if (type == 0) {
            done = true;
        }
    }

    public String getTitle() {
        return Platform.getText(31);
    }

    public void reset() {
        try {
            RecordStore.deleteRecordStore(STORE);
        } catch (RecordStoreException e) {
        }
    }

    public void submit(int board, int[] values, Object extra) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < values.length; i++) {
                out.writeInt(values[i]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            while (rs.getNextRecordID() <= board + 1) {
                rs.addRecord(new byte[0], 0, 0);
            }
            rs.setRecord(board + 1, data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public int[] fetch(int board, int count) {
        int[] v = load(board);
        int[] r = new int[count];
        System.arraycopy(v, 0, r, 0, Math.min(count, v.length));
        return r;
    }

    private static int[] load(int board) {
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            byte[] data = board + 1 < rs.getNextRecordID() ? rs.getRecord(board + 1) : null;
            rs.closeRecordStore();
            int[] v = new int[data == null ? 0 : data.length / 4];
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data == null ? new byte[0] : data));
            for (int i = 0; i < v.length; i++) {
                v[i] = in.readInt();
            }
            return v;
        } catch (Exception e) {
            return new int[0];
        }
    }
}
