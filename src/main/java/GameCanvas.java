// Stand-in for the missing bitmap font art: draws with the system Font of the matching size.
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas {
    private final Font font;

    // size 0, 1, 2 = small, medium, large
    public GameCanvas(int size) {
        // Size 2 is also bold; any size other than 0 or 1 gets the large font.
        font = Font.getFont(Font.FACE_SYSTEM, size == 2 ? Font.STYLE_BOLD : Font.STYLE_PLAIN,
                size == 0 ? Font.SIZE_SMALL : size == 1 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        g.setFont(font);
        // a white rim keeps the black text readable on the black banners the game fills
        g.setColor(0xFFFFFF);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(0);
        // The black pass comes last, over the four white ones, so the white shows only as a rim.
        g.drawString(s, x, y, anchor);
    }

    public int getHeight() {
        return font.getHeight();
    }

    public int stringWidth(String s) {
        return font.stringWidth(s);
    }
}
