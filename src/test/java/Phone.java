/*
 * Test helper: starts the real MIDlet in MicroEmulator's Headless phone, once per JVM, and stops
 * its loop so that a test runs the ticks and paints itself.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

final class Phone {
    static Screen screen;

    static Screen start() throws Exception {
        if (screen == null) {
            Headless.main(new String[] {"--appclassloader", "system", "DCThrillNY"});
            for (int i = 0; i != 200 && screen == null; i++) {
                Thread.sleep(50);
                if (MIDletBridge.getCurrentMIDlet() != null
                        && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof Screen) {
                    screen = (Screen) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
                }
            }
            screen.stop();
            Thread.sleep(200);
        }
        return screen;
    }

    /** Presses and releases a game action; the next tick sees the press. */
    static void press(int action) {
        screen.keyPressed(screen.getKeyCode(action));
        screen.keyReleased(screen.getKeyCode(action));
    }

    static void hold(int action) {
        screen.keyPressed(screen.getKeyCode(action));
    }

    static void release(int action) {
        screen.keyReleased(screen.getKeyCode(action));
    }

    /** Ticks by 20 ms and paints, ms long. */
    static void run(int ms) {
        for (int t = 0; t < ms; t += 20) {
            screen.tick(20);
            paint();
        }
    }

    /** Paints the screen into an image. */
    static Image paint() {
        Image image = Image.createImage(Screen.width(), Screen.height());
        screen.paint(image.getGraphics());
        return image;
    }

    /** Returns the RGB colour of a pixel. */
    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** Counts the pixels of a colour in an area. */
    static int count(Image image, int color, int x, int y, int w, int h) {
        int found = 0;
        for (int i = x; i != x + w; i++) {
            for (int j = y; j != y + h; j++) {
                found += pixel(image, i, j) == color ? 1 : 0;
            }
        }
        return found;
    }
}
