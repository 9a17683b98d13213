/*
 * Reduces an Image to a zero entry plus up to 255 averaged colours by median cut over 15-bit
 * colours, then passes the palette and per-pixel indices to Sprite.encode, running one stage per
 * processStep call. The stages follow a fixed order driven by step: read pixels, count a
 * histogram, split colour boxes, average each box into a palette entry, map pixels, encode. Each
 * stage reads fields filled by earlier ones and nulls those it no longer needs. Once the palette
 * exists, the histogram array is reused as the colour-to-palette-index table. getResult drives
 * whatever stages remain.
 */
import javax.microedition.lcdui.Image;

/**
 * Converts an Image to an indexed-colour PNG in six steps, so the work can be spread over several
 * calls. step counts finished steps and reaches 6 when the result is ready.
 */
public final class ImageQuantizer {
    /**
     * Held only until step 0 has copied its pixels.
     */
    private Image image;
    private int width;
    private int height;
    private int[] rgbData;
    /**
     * Pixel count per 15-bit colour until step 3, which turns it into palette indices.
     */
    private int[] histogram;
    /**
     * Occupied 15-bit colours; each box owns a contiguous range of this array, which sortByChannel
     * reorders in place.
     */
    private int[] colors;
    private int boxCount;
    private int[][] boxes;
    /**
     * Each processStep call increments this, even past 6, where no stage runs any more.
     */
    public int step;
    private int[] palette;
    private byte[] pixels;
    private byte[] result;

    public ImageQuantizer(Image image) {
        this.image = image;
        step = 0;
    }

    public final void processStep() {
        if (step == 0) {
            if (rgbData == null) {
                rgbData = readPixels(image);
                width = image.getWidth();
                height = image.getHeight();
                // Later stages need only rgbData and the size, so the image reference is released
                // here.
                image = null;
            }
        } else if (step == 1) {
            histogram = buildHistogram(rgbData, width, height);
        } else if (step == 2) {
            // 256 rows cap the palette: row 0 is never split, so at most 255 boxes hold colours.
            boxes = new int[256][10];
            colors = new int[1 << (3 * 5)];
            boxCount = splitBoxes(histogram, boxes, colors);
        } else if (step == 3) {
            palette = buildPalette(histogram, boxes, colors, boxCount);
            boxes = (int[][]) null;
            colors = null;
        } else if (step == 4) {
            pixels = mapPixels(width, height, rgbData, histogram);
            // rgbData is used for the last time in mapPixels, so it is dropped here.
            rgbData = null;
            histogram = null;
        } else if (step == 5) {
            result = Sprite.encode(palette, pixels, width, height, -1, 0, 0, 1);
            palette = null;
            pixels = null;
        }
        step++;
    }

    public final byte[] getResult() {
        // Runs the unfinished stages synchronously; once step is 6, later calls return the same
        // array at once.
        for (; step < 6; processStep()) {
        }
        return result;
    }

    private static int[] readPixels(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] rgbData = new int[width * height];
        image.getRGB(rgbData, 0, width, 0, 0, width, height);
        return rgbData;
    }

    private static int[] buildHistogram(int[] rgbData, int width, int height) {
        int[] histogram = new int[1 << (3 * 5)];
        // Example: 0xFF8040 gives 0x7C00 | 0x200 | 0x8 = 0x7E08, the top five bits of each channel
        // with red highest.
        for (int i = 0; i < width * height; ++i) {
            int color = rgbData[i];
            // reduce to a 15-bit RGB555 index
            int c = (color & 0xF80000) >> 9 | (color & 0xF800) >> 6 | (color & 0xF8) >> 3;
            histogram[c] += 1;
        }
        return histogram;
    }

    // Each box: [0..1] range in the color list, [2] pixel count, [3] split depth,
    // [4..9] min/max of red, green and blue.
    private static int splitBoxes(int[] histogram, int[][] boxes, int[] colors) {
        // Starting at 1 leaves box 0 empty, so the first real box lands at index 1.
        int boxCount = 1;
        int[] box = new int[10];
        int colorCount = 0;
        for (int c = 0; c < (1 << (3 * 5)); ++c) {
            if (histogram[c] != 0) {
                colors[colorCount++] = c;
                box[2] += histogram[c];
            }
        }
        box[0] = 0;
        box[1] = colorCount - 1;
        box[3] = 0;
        computeBounds(box, colors);
        ++boxCount;
        boxes[1] = box;
        while (boxCount < boxes.length) {
            int minLevel = 255;
            int splitBox = -1;
            // Picks the shallowest box that has more than one colour, and strict < keeps the
            // lowest index on ties, so boxes split breadth-first. When every box is a single
            // colour, the loop stops with fewer than 256 boxes.
            for (int j = 1; j < boxCount; ++j) 
                if (boxes[j][0] != boxes[j][1] && boxes[j][3] < minLevel) {
                    minLevel = boxes[j][3];
                    splitBox = j;
                }
            if (splitBox == -1) break;
            int[] toSplit = boxes[splitBox];
            int rLen = toSplit[5] - toSplit[4];
            int gLen = toSplit[7] - toSplit[6];
            int bLen = toSplit[9] - toSplit[8];
            // Later tests win ties, so equal spans prefer blue over green over red.
            int axis = 0;
            if (rLen >= gLen && rLen >= bLen) axis = 0;
            if (gLen >= rLen && gLen >= bLen) axis = 1;
            if (bLen >= rLen && bLen >= gLen) axis = 2;
            sortByChannel(colors, toSplit[0], toSplit[1], axis);
            int weightSum = 0;
            int n;
            // Takes colours until half the pixel weight is reached, and n < toSplit[1] leaves at
            // least the last colour for the upper box. A multi-colour box weighs at least 2, so
            // the lower box gets at least one colour. Example: weights 5,1,1,1 (half of 8 is 4)
            // stop after the first colour, splitting into weights 5 and 3.
            for (n = toSplit[0]; n < toSplit[1] && (weightSum < (toSplit[2] / 2)); ++n) weightSum += histogram[colors[n]];
            int[] lower = new int[10];
            lower[0] = toSplit[0];
            lower[1] = n - 1;
            lower[2] = weightSum;
            lower[3] = toSplit[3] + 1;
            computeBounds(lower, colors);
            // The lower half replaces its parent in place and the upper half is appended, so
            // boxCount grows by one per split.
            boxes[splitBox] = lower;
            int[] upper = new int[10];
            upper[0] = n;
            upper[1] = toSplit[1];
            upper[2] = toSplit[2] - weightSum;
            upper[3] = toSplit[3] + 1;
            computeBounds(upper, colors);
            boxes[boxCount++] = upper;
        }
        return boxCount;
    }

    private static int[] buildPalette(int[] histogram, int[][] boxes, int[] colors, int boxCount) {
        int[] palette = new int[boxCount];
        // Starting at 1 leaves palette[0] as 0.
        for (int i = 1; i < palette.length; ++i) {
            int[] box = boxes[i];
            int sumr = 0, sumg = 0, sumb = 0;
            for (int n = box[0]; n <= box[1]; ++n) {
                int c = colors[n];
                // Each 5-bit channel is scaled to 0..248 and weighted by pixel count, so dividing
                // by box[2] below gives the pixel-weighted average.
                sumr += ((c & (((1 << 5) - 1) << (2 * 5))) >> 7) * histogram[c];
                sumg += ((c & (((1 << 5) - 1) <<      5)) >> 2) * histogram[c];
                sumb += ((c & (((1 << 5) - 1) <<      0)) << 3) * histogram[c];
            }
            sumr /= box[2];
            sumg /= box[2];
            sumb /= box[2];
            // A 5-bit channel scaled this way tops out at 248, so an all-248 average is raised to
            // pure white.
            if (sumr == 248 && sumg == 248 && sumb == 248) {
                sumb = sumg = sumr = 255;
            }
            // Red, green and blue go into the top three bytes, and the low byte stays 0.
            palette[i] = sumr << 24 | sumg << 16 | sumb << 8;
        }
        // the histogram is reused as a color-to-palette-index table
        for (int i = 0; i < palette.length; ++i) {
            // Box 0 is the zero slot, so colors[0] is first mapped to 0. Its own box comes later and
            // overwrites that.
            int[] box = boxes[i];
            for (int n = box[0]; n <= box[1]; ++n)
                histogram[colors[n]] = i;
        }
        return palette;
    }

    private static byte[] mapPixels(int width, int height, int[] rgbData, int[] colorToIndex) {
        byte[] pixels = new byte[width * height];
        for (int n = 0; n < width * height; ++n) {
            int color = rgbData[n];
            color = (color & 0xF80000) >> 9 |
                    (color & 0xF800) >> 6 |
                    (color & 0xF8) >> 3;
            // Indices above 127 wrap to negative bytes but keep their low eight bits.
            pixels[n] = (byte)colorToIndex[color];
        }
        return pixels;
    }

    private static void computeBounds(int[] box, int[] colors) {
        int rmin = 255;
        int rmax =   0;
        int gmin = 255;
        int gmax =   0;
        int bmin = 255;
        int bmax =   0;
        // An empty range leaves the initial 255/0 bounds in place.
        for (int i = box[0]; i <= box[1]; ++i) {
            int c = colors[i];
            // Same decoding as channel(): index 0x7E08 gives red 248, green 128, blue 64.
            int ri = ((c & (((1 << 5) - 1) << (2 * 5))) >> 7);
            int gi = ((c & (((1 << 5) - 1) <<      5)) >> 2);
            int bi = ((c & (((1 << 5) - 1) <<      0)) << 3);
            if (ri > rmax) rmax = ri;
            if (ri < rmin) rmin = ri;
            if (gi > gmax) gmax = gi;
            if (gi < gmin) gmin = gi;
            if (bi > bmax) bmax = bi;
            if (bi < bmin) bmin = bi;
        }
        box[4] = rmin;
        box[5] = rmax;
        box[6] = gmin;
        box[7] = gmax;
        box[8] = bmin;
        box[9] = bmax;
    }

    /**
     * Quicksorts colors[i..j] in place by one channel (0 red, 1 green, 2 blue). The p<j and q>i
     * limits keep both scans inside the range.
     */
    private static void sortByChannel(int[] colors, int i, int j, int axis) {
        int p = i, q = j;
        if (j > i) {
            // Pivot is the middle element's channel value. Equal values may end up on either side,
            // which is fine for splitting.
            int pivot = channel(colors[(i + j) >> 1], axis);
            while (p <= q) {
                while (p < j && channel(colors[p], axis) < pivot) ++p;
                while (q > i && channel(colors[q], axis) > pivot) --q;
                if (p <= q) {
                    int temp = colors[p];
                    colors[p] = colors[q];
                    colors[q] = temp;
                    ++p;
                    --q;
                }
            }
            // Recurses on each side; ranges of one element stop at the j > i test.
            if (i < q) sortByChannel(colors, i, q, axis);
            if (p < j) sortByChannel(colors, p, j, axis);
        }
    }

    private static int channel(int color, int axis) {
        switch (axis) {
        case 0:
            return (color & (((1 << 5) - 1) << (2 * 5))) >> 7;
        case 1:
            return (color & (((1 << 5) - 1) <<      5)) >> 2;
        case 2:
            return (color & (((1 << 5) - 1) <<      0)) << 3;
        }
        // Any other axis value reads as 0.
        return 0;
    }
}
