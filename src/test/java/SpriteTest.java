/*
 * Plays sprite sheets by elapsed time, checks the frame data layout, and round-trips a quantized
 * image through PNG encoding and decoding.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest {
    @BeforeClass
    public static void emulator() {
        EmulatorSupport.init();
    }

    @Test
    public void framesPlayByTheirDelaysAndHoldTheLast() {
        // sheet 393432: 6 frames of 500 ms
        Sprite s = new Sprite(Sprite.loadImage(393432), true);
        // At 500 ms per frame, 499 ms stays on frame 0; 2999 ms in total gives frame 5, and the
        // next 1 ms reaches the 3000 ms end, where the last frame is held.
        s.advance(499);
        assertEquals(0, s.frame);
        s.advance(2500);
        assertEquals(5, s.frame);
        assertFalse(s.isFinished());
        s.advance(1);
        assertTrue(s.isFinished());
        assertEquals(5, s.frame);
        s.setFrame(0);
        assertFalse(s.isFinished());
        // 1200 / 500 = 2, so frame 2; after the delay drops to 100, 250 / 100 also gives 2.
        s.setTime(1200);
        assertEquals(2, s.frame);
        s.setFrameDelay(100);
        s.setTime(250);
        assertEquals(2, s.frame);
        // a loop goes back to its start frame, counts as finished, and plays on
        s.setup(0, 1, true);
        s.advance(550);
        assertFalse(s.isFinished());
        s.advance(100);
        assertEquals(0, s.frame);
        assertTrue(s.isFinished());
        s.advance(100);
        assertEquals(1, s.frame);
    }

    @Test
    public void frameOffsetPointsAtTheCurrentFramesParts() {
        // sheet 262262: frame 0 has one part, the bar's fill area; frame 1 has none
        Sprite s = new Sprite(Sprite.loadImage(262262), true);
        short[] d = s.getFrameData();
        // Each frame's entry starts with its count of parts: 1 for frame 0 and 0 for frame 1.
        assertEquals(1, d[s.frameOffset]);
        assertEquals(76, d[s.frameOffset + 4]);
        s.setFrame(1);
        assertEquals(0, d[s.frameOffset]);
        assertEquals(80, s.getWidth());
    }

    @Test
    public void encodedPngDecodesToTheQuantizedColours() {
        // 260 x 260 indices need two stored deflate blocks
        int w = 260, h = 260;
        Image src = Image.createImage(w, h);
        Graphics g = src.getGraphics();
        // Every channel is either 0 or 0xF8, so the quantized PNG should decode to exactly the
        // source pixels, which assertArrayEquals checks one by one.
        int[] colours = {0xF80000, 0x00F800, 0x0000F8, 0x000000};
        for (int i = 0; i < 4; i++) {
            g.setColor(colours[i]);
            // i % 2 picks the column half and i / 2 the row half, so i = 3 fills the quadrant at
            // (130, 130).
            g.fillRect(i % 2 * w / 2, i / 2 * h / 2, w / 2, h / 2);
        }
        int[] want = new int[w * h];
        src.getRGB(want, 0, w, 0, 0, w, h);
        byte[] png = new ImageQuantizer(src).getResult();
        Image img = Image.createImage(png, 0, png.length);
        int[] got = new int[w * h];
        img.getRGB(got, 0, w, 0, 0, w, h);
        assertArrayEquals(want, got);
    }
}
