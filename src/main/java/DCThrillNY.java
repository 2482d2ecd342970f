/*
 * The MIDlet that the phone starts. It makes the two fonts before anything touches TrackScene,
 * whose static block reads the large font, then shows the one Screen and runs its loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public final class DCThrillNY extends MIDlet {
    /** Font of the hint text and the course name. */
    static GameFont largeFont;
    /** Font of the best-result lines and the footer. */
    static GameFont smallFont;

    /** The one game canvas, made on the first start. */
    private Screen screen;

    /** Makes the fonts and the screen once, shows the screen and starts its loop. */
    protected void startApp() {
        if (screen == null) {
            largeFont = new GameFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE), 0xFFFFFF);
            smallFont = new GameFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), 0xFFFFFF);
            screen = new Screen();
            new Thread(screen).start();
        }
        Display.getDisplay(this).setCurrent(screen);
    }

    /** Nothing to release while paused. */
    protected void pauseApp() {
    }

    /** Stops the game loop. */
    protected void destroyApp(boolean unconditional) {
        screen.stop();
    }
}
