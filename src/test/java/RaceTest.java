/*
 * Runs whole races through keys on the one shared MIDlet: a finished race must record time, top
 * speed, score and level as bests for course 0, a crashed one must leave them unchanged, and
 * either way FIRE after a second returns to the preview with no train.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class RaceTest {
    @Test
    public void aFinishedRaceRecordsItsBestsAndGoesBackToThePreview() throws Exception {
        Phone.start();
        Phone.press(Canvas.FIRE);
        Phone.run(20);
        Course train = Race.train;
        assertNotNull(train);
        // messageState is 1 during a race and 0 back in the preview.
        assertEquals(1, GameState.messageState);
        Image image = Phone.paint();
        // The first signal ahead shows: a new race has passed none.
        assertTrue(Screen.scene.lightVisible);
        int sky = Phone.pixel(image, Screen.width() / 2, 1);
        // The top row at mid-screen matches the theme's first sky colour in its low byte, within
        // 8.
        assertEquals(TrackScene.skyColors[GameState.theme][0] & 0xFF, sky & 0xFF, 8);
        // The train is painted over its track: no tie colour lies right under a white car pixel.
        Image scene = Image.createImage(Screen.width(), Screen.height());
        Screen.scene.paint(scene.getGraphics());
        for (int x = 0; x != Screen.width(); x++) {
            for (int y = 1; y != Screen.height(); y++) {
                int tie = Phone.pixel(scene, x, y);
                assertFalse(Phone.pixel(scene, x, y - 1) == 0xFFFFFF && (tie == 9079177 || tie == 11579568));
            }
        }
        Phone.hold(Canvas.UP);
        boolean signalPassed = false;
        // UP stays held the whole way; passedSignal becomes 0 or more at some tick once a signal
        // is behind the train.
        for (int t = 0; t < 30000 && !train.isFinished(); t += 20) {
            Phone.run(20);
            signalPassed |= Screen.scene.passedSignal >= 0;
        }
        Phone.release(Canvas.UP);
        assertTrue(signalPassed);
        assertTrue(train.isFinished() && train.showFinishFlag() && train.score > 0);
        Phone.run(1000);
        Phone.press(Canvas.FIRE);
        Phone.run(20);
        assertNull(Race.train);
        assertEquals(0, GameState.messageState);
        // Full throttle gives the top speed 11 << 12, whose level is the capped 9, and the race
        // took more than 5 s.
        assertTrue(GameState.bestTimes[0][0] > 5000);
        assertEquals(11 << 12, GameState.bestSpeeds[0][0]);
        assertEquals(train.score, GameState.bestScores[0][0]);
        assertEquals(9, GameState.bestLevels[0][0]);
    }

    @Test
    public void aCrashedRaceKeepsAnimatingAndGoesBackWithoutARecord() throws Exception {
        Phone.start();
        // bests sums the four course 0 records; after a crash the sum must come back unchanged.
        int bests = bests();
        Phone.press(Canvas.FIRE);
        Phone.hold(Canvas.UP);
        Phone.run(1000);
        Phone.release(Canvas.UP);
        Course train = Race.train;
        // One second of throttle then coasting ends in a crash, as in the course checks.
        for (int t = 0; t < 30000 && !train.isCrashed(); t += 20) {
            Phone.run(20);
        }
        assertTrue(train.isCrashed());
        Phone.run(1000);
        Phone.press(Canvas.FIRE);
        Phone.run(20);
        assertNull(Race.train);
        assertEquals(bests, bests());
    }

    private static int bests() {
        return GameState.bestTimes[0][0] + GameState.bestSpeeds[0][0] + GameState.bestScores[0][0] + GameState.bestLevels[0][0];
    }
}
