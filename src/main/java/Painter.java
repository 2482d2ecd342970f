/*
 * Drawing helpers beyond what Graphics offers.
 */
import javax.microedition.lcdui.Graphics;

final class Painter {
    /**
     * Fills the area with horizontal bands of step pixels that blend from the first colour down to
     * the second. The last band's colour, which is the second colour, stays set.
     */
    public static void gradient(Graphics g, int x, int y, int w, int h, int from, int to, int step) {
        for (int band = 0; band < h; band += step) {
            g.setColor(Angles.blend(from, to, Math.min(band + step, h), h));
            g.fillRect(x, y + band, w, Math.min(step, h - band));
        }
    }
}
