/*
 * A font of the game: an lcdui Font with the colour its text is drawn in.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class GameFont {
    private final Font font;
    private final int color;

    /** Wraps the font and the RGB colour of its text. */
    GameFont(Font font, int color) {
        this.font = font;
        this.color = color;
    }

    /** Returns the line height in pixels. */
    public int height() {
        return font.getHeight();
    }

    /** Returns the width of the text in pixels. */
    public int stringWidth(String text) {
        return font.stringWidth(text);
    }

    /** Sets the font and its colour, then draws the text with the given anchor. */
    public void draw(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }
}
