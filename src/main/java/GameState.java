/*
 * The selected course, the bests kept for each course while the MIDlet runs, the hint state and
 * the course preview's input.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameState {
    /** The selected course: its line block in /tracks.txt. */
    public static int world;
    /** Stage of the course; each course has one. */
    public static int stage;
    /** Backdrop theme; it follows the course. */
    public static int theme;
    /** Bests per [world][stage]; 0 until a run finishes. Times are in ms. */
    public static int[][] bestTimes = new int[Road.courseCount][1];
    public static int[][] bestSpeeds = new int[Road.courseCount][1];
    public static int[][] bestScores = new int[Road.courseCount][1];
    public static int[][] bestLevels = new int[Road.courseCount][1];
    /** Text id of each course's hint. */
    public static int[] hintTextIds = new int[Road.courseCount];
    public static boolean[] hintShown = new boolean[Road.courseCount];
    /** 0 while a queued hint waits, 1 during a race. */
    public static int messageState;
    /** A hint ends after two passes; there is no options screen to change these. */
    public static boolean skipRepeats = true;
    public static boolean autoHide = true;

    static {
        for (int i = 0; i != hintTextIds.length; i++) {
            hintTextIds[i] = 50 + i;
        }
    }

    /** Fills the screen and draws the course's name at the top. */
    public static void paintBackground(Graphics g) {
        g.setColor(2642088);
        g.fillRect(0, 0, Screen.width(), Screen.height());
        DCThrillNY.largeFont.draw(g, Screen.text(40 + world), Screen.width() >> 1, 2, Graphics.TOP | Graphics.HCENTER);
    }

    /** The preview's input: LEFT and RIGHT pick the previous or next course, FIRE starts the race. */
    public static void update(int dt) {
        if (Screen.pressed(Canvas.LEFT)) {
            select(world + Road.courseCount - 1);
        } else if (Screen.pressed(Canvas.RIGHT)) {
            select(world + 1);
        } else if (Screen.pressed(Canvas.FIRE)) {
            Race.start(Screen.scene);
        }
    }

    /** Loads a course, wrapping at both ends, and its preview lines; a hint held unraced stays unshown. */
    private static void select(int course) {
        if (TrackScene.displayMessage != null) {
            hintShown[world] = false;
        }
        world = course % Road.courseCount;
        theme = world;
        Road.load(world);
        Screen.scene.loadInfoTexts();
    }

    /** Queues the course's hint unless it was shown before; another course's hint is dropped. */
    public static void onInfoLoaded() {
        if (!hintShown[world]) {
            TrackScene.showMessage(world);
        } else {
            TrackScene.displayMessage = null;
        }
    }
}
