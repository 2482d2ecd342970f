/*
 * The race on the selected course: it creates the train, runs the scene's update methods in
 * order each tick, records the bests of a finished run and goes back to the course preview.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class Race {
    /** The running train, or null in the course preview. */
    public static Course train;
    /** Checkpoint point indices of the loaded course; Road.load sets them. */
    public static int[] checkpoints;
    /** Skin of the HUD icon and the ghosts; there is no skin menu, so it stays 0. */
    public static int skinIndex;
    private static TrackScene scene;
    /** Milliseconds driven, and the top speed and level reached. */
    private static int raceTime;
    private static int topSpeed;
    private static int topLevel;
    /** Set once a finished run's bests are recorded. */
    private static boolean recorded;

    /** Starts a race on the loaded course. */
    public static void start(TrackScene trackScene) {
        scene = trackScene;
        // resetCamera, which setCourse calls, reads the train from here.
        train = new Course();
        scene.setCourse(train);
        scene.createBackdrop();
        scene.passedSignal = -1;
        GameState.messageState = 1;
        raceTime = 0;
        topSpeed = 0;
        topLevel = 1;
        recorded = false;
    }

    /** One step of the race; FIRE after a finish or a crash goes back to the preview. */
    public static void update(int dt) {
        if ((recorded || train.isCrashed()) && Screen.pressed(Canvas.FIRE)) {
            train = null;
            GameState.messageState = 0;
            scene.loadInfoTexts();
            return;
        }
        if (train.isFinished()) {
            if (!recorded) {
                recorded = true;
                int world = GameState.world;
                int stage = GameState.stage;
                if (GameState.bestTimes[world][stage] == 0 || raceTime < GameState.bestTimes[world][stage]) {
                    GameState.bestTimes[world][stage] = raceTime;
                }
                GameState.bestSpeeds[world][stage] = Math.max(GameState.bestSpeeds[world][stage], topSpeed);
                GameState.bestScores[world][stage] = Math.max(GameState.bestScores[world][stage], train.score);
                GameState.bestLevels[world][stage] = Math.max(GameState.bestLevels[world][stage], topLevel);
                scene.stopEffects();
            }
            scene.advanceTime(dt);
        } else {
            if (Screen.held(Canvas.UP) || Screen.held(Canvas.FIRE)) {
                train.controlMode = 1;
            } else if (Screen.held(Canvas.DOWN)) {
                train.controlMode = 2;
            } else {
                train.controlMode = 0;
            }
            train.update(dt);
            scene.updateAnimation(dt);
            scene.updateStreaks(dt);
            scene.resetCamera(true);
            scene.advanceCamera(dt);
            scene.tickHud(dt);
            if (!train.isCrashed()) {
                raceTime += dt;
                topSpeed = Math.max(topSpeed, train.speed);
                topLevel = Math.max(topLevel, train.level());
            }
        }
    }

    /** Draws the scene, the ghosts (shadows after a crash) and the HUD. */
    public static void paint(Graphics g) {
        scene.paint(g);
        scene.paintGhosts(g, train.isCrashed() ? 2 : 1);
        scene.paintHud(g);
    }
}
