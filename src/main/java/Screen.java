/*
 * The one game canvas, full screen. Its loop takes the time since the last step about every
 * 40 ms, ticks the course preview or the race, and repaints. Keys are kept as game-action bits:
 * the held ones until they are released, the pressed ones for the next tick only.
 */
import java.util.Hashtable;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class Screen extends Canvas implements Runnable {
    /** The scene of the preview and the race; GameState and Race reach it here. */
    static TrackScene scene;
    /** The canvas that width and height measure. */
    private static Screen current;
    /** Texts of /text.txt by id, read on first use. */
    private static Hashtable texts;
    /** Game actions held down, one bit each. */
    private static int heldKeys;
    /** Game actions pressed since the last tick, one bit each. */
    private static int pressedKeys;
    /** Game actions pressed before the running tick. */
    private static int tickKeys;
    /** Top of the preview, below the course name. */
    private final int yStart;
    private volatile boolean running = true;

    /** Makes the scene, loads its sprites and the first course, and fills the preview. */
    Screen() {
        setFullScreenMode(true);
        current = this;
        scene = new TrackScene();
        for (int stage = 0; stage != 5; stage++) {
            scene.loadResources(stage, false);
        }
        Road.load(GameState.world);
        scene.loadInfoTexts();
        yStart = DCThrillNY.largeFont.height() + 4;
    }

    /** Returns the canvas width. */
    public static int width() {
        return current.getWidth();
    }

    /** Returns the canvas height. */
    public static int height() {
        return current.getHeight();
    }

    /** Returns the height of the soft-key bar at the bottom. */
    public static int footerHeight() {
        return DCThrillNY.smallFont.height() + 4;
    }

    /** Returns string id of /text.txt, where each line is an id, a space and the text. */
    public static String text(int id) {
        if (texts == null) {
            texts = new Hashtable();
            String[] lines = Resources.lines("/text.txt");
            for (int i = 0; i != lines.length; i++) {
                int space = lines[i].indexOf(' ');
                texts.put(new Integer(Integer.parseInt(lines[i].substring(0, space))), lines[i].substring(space + 1));
            }
        }
        return (String) texts.get(new Integer(id));
    }

    /** Replaces {0}, {1}... in the pattern by the arguments. */
    public static String format(String pattern, String[] args) {
        StringBuffer sb = new StringBuffer(pattern);
        for (int i = 0; i != args.length; i++) {
            String key = "{" + i + "}";
            int at = sb.toString().indexOf(key);
            if (at >= 0) {
                sb.delete(at, at + key.length()).insert(at, args[i]);
            }
        }
        return sb.toString();
    }

    /** Tells whether the game action is held down. */
    static boolean held(int action) {
        return (heldKeys & 1 << action) != 0;
    }

    /** Tells whether the game action was pressed before this tick. */
    static boolean pressed(int action) {
        return (tickKeys & 1 << action) != 0;
    }

    /** Keeps the key's game action as held and as pressed for the next tick. */
    protected synchronized void keyPressed(int keyCode) {
        int bit = 1 << getGameAction(keyCode);
        heldKeys |= bit;
        pressedKeys |= bit;
    }

    /** Lets go of the key's game action. */
    protected synchronized void keyReleased(int keyCode) {
        heldKeys &= ~(1 << getGameAction(keyCode));
    }

    /** Runs the loop until stop is called. */
    public void run() {
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            tick((int) (now - last));
            last = now;
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Ends the loop after its current step. */
    void stop() {
        running = false;
    }

    /** One step: the preview while there is no train, else the race. */
    synchronized void tick(int dt) {
        tickKeys = pressedKeys;
        pressedKeys = 0;
        if (Race.train == null) {
            scene.advanceScroll(dt);
        } else {
            Race.update(dt);
        }
    }

    /** Draws the preview while there is no train, else the race. */
    protected synchronized void paint(Graphics g) {
        if (Race.train == null) {
            scene.paintMap(g, yStart);
        } else {
            Race.paint(g);
        }
    }
}
