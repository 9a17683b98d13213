import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sheet. /spr/<id>.dat holds big-endian shorts: the frame count, then per frame its
 * delay (ms), region x, y, w, h in the sheet, origin x, y in the region, and its record: the part
 * count, then type, x, y, w, h per part. getFrameData() is that whole array and frameOffset the
 * index of the current frame's part count.
 */
public final class Sprite {
    // frame data of each sheet loadImage returned, until the sheet is disposed
    private static final Hashtable sheets = new Hashtable();

    public int frame;
    public int frameOffset;
    private Image image;
    private short[] data;
    private int[] offsets;
    private int time, frameDelay, start, speed = 1;
    private boolean loop, finished;

    // b is true at every call site; the frames always come from the sheet's data
    public Sprite(Image sheet, boolean b) {
        image = sheet;
        data = (short[]) sheets.get(sheet);
        // Throws NullPointerException here when the sheet has no frame data: it did not come from
        // loadImage(int), its .dat was missing, or it was disposed.
        offsets = new int[data[0]];
        // Each frame takes 8 shorts (7 header values plus the part count) and 5 per part. For
        // example, a first frame with 2 parts gives offsets[0] = 8, and the next frame starts at p
        // = 1 + 8 + 10 = 19.
        for (int f = 0, p = 1; f < offsets.length; f++) {
            offsets[f] = p + 7;
            p += 8 + 5 * data[p + 7];
        }
        setFrame(0);
    }

    public static Image loadImage(int id) {
        Image img = load("/img/" + id + ".png");
        byte[] b = read("/spr/" + id + ".dat");
        if (img != null && b != null) {
            short[] d = new short[b.length / 2];
            for (int i = 0; i < d.length; i++) {
                // Big-endian. Masking the low byte stops its sign from spreading into the high
                // byte. An odd trailing byte is dropped by the halving above.
                d[i] = (short) (b[2 * i] << 8 | b[2 * i + 1] & 0xFF);
            }
            sheets.put(img, d);
        }
        return img;
    }

    // column a of the image cut into b equal columns, so (0, 1) is the whole image
    public static Image loadImage(int id, int a, int b) {
        Image img = load("/img/" + id + ".png");
        if (img == null) {
            return null;
        }
        // Integer division leaves right-hand pixels unused. For example, width 100 with b = 3
        // gives w = 33, and column 2 ends at x = 98. b = 0 throws ArithmeticException.
        int w = img.getWidth() / b;
        return Image.createImage(img, a * w, 0, w, img.getHeight(), 0);
    }

    private static Image load(String name) {
        InputStream in = Sprite.class.getResourceAsStream(name);
        try {
            return in == null ? null : Image.createImage(in);
        } catch (IOException e) {
            return null;
        }
    }

    private static byte[] read(String name) {
        InputStream in = Sprite.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[512];
        try {
            // read returns -1 at end of stream, which ends the loop.
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            in.close();
        } catch (IOException e) {
            return null;
        }
        return out.toByteArray();
    }

    /**
     * Indexed-colour PNG: palette entries are 0xRRGGBB00, pixels one index each. a is the
     * transparent index (-1 none), b and c the IHDR compression and filter methods (PNG knows
     * only 0), d the bytes per index (bit depth 8 * d). The data goes in stored deflate blocks.
     */
    public static byte[] encode(int[] palette, byte[] pixels, int w, int h, int a, int b, int c, int d) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The fixed PNG signature.
        out.write(new byte[] { (byte) 137, 80, 78, 71, 13, 10, 26, 10 }, 0, 8);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        putInt(body, w);
        putInt(body, h);
        body.write(8 * d);
        // Colour type 3 is indexed. The next three bytes are compression, filter and interlace (0,
        // none).
        body.write(3);
        body.write(b);
        body.write(c);
        body.write(0);
        chunk(out, "IHDR", body);
        for (int i = 0; i < palette.length; i++) {
            // write keeps only the low 8 bits, so these three calls emit R, G and B.
            body.write(palette[i] >>> 24);
            body.write(palette[i] >> 16);
            body.write(palette[i] >> 8);
        }
        chunk(out, "PLTE", body);
        if (a >= 0) {
            // tRNS lists alpha for indices 0..a only. Every earlier index is opaque, and later
            // ones default to opaque.
            for (int i = 0; i <= a; i++) {
                body.write(i == a ? 0 : 255);
            }
            chunk(out, "tRNS", body);
        }
        int row = w * d;
        // One filter byte is added per row. For example, w = 4, d = 1 and h = 2 gives 10 bytes.
        byte[] raw = new byte[(row + 1) * h];
        for (int y = 0; y < h; y++) {
            // filter type 0 (none) starts each row
            System.arraycopy(pixels, y * row, raw, y * (row + 1) + 1, row);
        }
        // zlib header: deflate with a 32K window. 0x7801 = 30721 = 31 * 991, which passes the
        // header check.
        body.write(0x78);
        body.write(0x01);
        int pos = 0;
        // do-while writes at least one block, so h = 0 still yields a valid empty final block.
        do {
            // A stored block holds at most 65535 bytes.
            int n = Math.min(65535, raw.length - pos);
            // The low bit is BFINAL. BTYPE 00 (stored) takes the next two bits.
            body.write(pos + n == raw.length ? 1 : 0);
            // LEN, then NLEN (its ones' complement), both little-endian.
            body.write(n);
            body.write(n >> 8);
            body.write(~n);
            body.write(~n >> 8);
            body.write(raw, pos, n);
            pos += n;
        } while (pos < raw.length);
        // Adler-32 of the uncompressed data, written big-endian after the last block.
        int s1 = 1, s2 = 0;
        for (int i = 0; i < raw.length; i++) {
            s1 = (s1 + (raw[i] & 0xFF)) % 65521;
            s2 = (s2 + s1) % 65521;
        }
        putInt(body, s2 << 16 | s1);
        chunk(out, "IDAT", body);
        // body is already empty after IDAT, so IEND has no data.
        chunk(out, "IEND", body);
        return out.toByteArray();
    }

    // writes body as a chunk of the given type and empties body
    private static void chunk(ByteArrayOutputStream out, String type, ByteArrayOutputStream body) {
        byte[] data = body.toByteArray();
        body.reset();
        putInt(out, data.length);
        byte[] t = type.getBytes();
        out.write(t, 0, 4);
        out.write(data, 0, data.length);
        // CRC-32 covers the type and data but not the length.
        int crc = -1;
        for (int i = 0; i < 4 + data.length; i++) {
            crc ^= (i < 4 ? t[i] : data[i - 4]) & 0xFF;
            for (int k = 0; k < 8; k++) {
                // Parsed as (crc >>> 1) ^ (0xEDB88320 & -(crc & 1)). The mask is all ones only
                // when the low bit was set.
                crc = crc >>> 1 ^ 0xEDB88320 & -(crc & 1);
            }
        }
        putInt(out, ~crc);
    }

    private static void putInt(ByteArrayOutputStream out, int v) {
        out.write(v >> 24);
        out.write(v >> 16);
        out.write(v >> 8);
        out.write(v);
    }

    // the table (/bin/589830.bin) holds big-endian short pairs x, y per entry
    public static int position(byte[] table, int index, boolean x) {
        // 4 bytes per entry, with y 2 bytes after x. For example, index 3 with y reads bytes 14
        // and 15.
        int i = index * 4 + (x ? 0 : 2);
        return (short) (table[i] << 8 | table[i + 1] & 0xFF);
    }

    public void setFrame(int f) {
        frame = f;
        frameOffset = offsets[f];
        // A new frame always starts with no elapsed time and not finished.
        time = 0;
        finished = false;
    }

    // plays on by elapsed time; the end holds the last frame, or goes back to the start frame when setup asked
    // for a loop; either way the sprite counts as finished from its first end until setFrame
    public void advance(int ms) {
        // speed scales elapsed time. For example, 2 plays twice as fast.
        time += ms * speed;
        while (loop || !finished) {
            // A positive setFrameDelay value overrides every frame's own delay.
            int d = frameDelay > 0 ? frameDelay : data[frameOffset - 7];
            if (time < d) {
                break;
            }
            if (frame + 1 < offsets.length || loop) {
                // Leftover time carries into the next frame. For example, 3 frames of 100 ms with
                // time 250 land on frame 2 at time 50.
                int t = time - d;
                boolean ended = finished || frame + 1 == offsets.length;
                setFrame(frame + 1 < offsets.length ? frame + 1 : start);
                time = t;
                // setFrame cleared finished, so this restores it. Once set by an end, it stays set
                // through later loops.
                finished = ended;
            } else {
                // Without a loop this ends the while, and time keeps growing on the last frame.
                finished = true;
            }
        }
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFrameDelay(int ms) {
        frameDelay = ms;
    }

    public void setTime(int ms) {
        // Always rewinds to frame 0, not setup's start frame.
        setFrame(0);
        advance(ms);
    }

    // starts at frame a, plays at b times the elapsed time, and loops back to a when asked
    public void setup(int a, int b, boolean loop) {
        start = a;
        speed = b;
        this.loop = loop;
        setFrame(a);
    }

    public void paint(Graphics g, int x, int y) {
        int o = frameOffset;
        // The origin is subtracted, so (x, y) marks the frame's origin rather than its top-left
        // corner.
        g.drawRegion(image, data[o - 6], data[o - 5], data[o - 4], data[o - 3], 0, x - data[o - 2], y - data[o - 1],
                Graphics.TOP | Graphics.LEFT);
    }

    public int getWidth() {
        return data[frameOffset - 4];
    }

    public int getHeight() {
        return data[frameOffset - 3];
    }

    public int getOffsetX() {
        return data[frameOffset - 2];
    }

    public int getOffsetY() {
        return data[frameOffset - 1];
    }

    public int getFrameCount() {
        return offsets.length;
    }

    public short[] getFrameData() {
        // This is the same array held in sheets and shared by every Sprite of the sheet. Changing
        // it changes them all.
        return data;
    }

    public void dispose() {
        // Sprites already made keep their data. A new Sprite on this sheet then fails in the
        // constructor.
        sheets.remove(image);
        image = null;
    }
}
