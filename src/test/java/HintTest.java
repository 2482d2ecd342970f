/*
 * Follows the hint text on course 0: browsing the preview away and back neither starts nor stops
 * it, the first race scrolls it for two passes, and a later race on the course shows none.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class HintTest {
    @Test
    public void theFirstRaceOnACourseScrollsItsHintForTwoPassesOnlyHoweverThePreviewWasBrowsed() throws Exception {
        Phone.start();
        Phone.run(40);
        browseAway();
        int pass = TrackScene.timeLeft;
        assertTrue(pass > 0);
        Phone.run(200);
        // While the preview is showing, the hint timer stands still.
        assertEquals(pass, TrackScene.timeLeft);
        Phone.press(Canvas.FIRE);
        Phone.run(200);
        assertEquals(Screen.text(50), TrackScene.displayMessage);
        assertTrue(TrackScene.timeLeft < pass);
        int passes = 0;
        for (int t = 0; t < 3 * pass && TrackScene.timeLeft > 0; t += 20) {
            int left = TrackScene.timeLeft;
            Phone.run(20);
            // A pass is counted each time timeLeft jumps back up, as happens when a scroll
            // restarts.
            passes += TrackScene.timeLeft > left ? 1 : 0;
        }
        assertEquals(0, TrackScene.timeLeft);
        // The second pass ends in a restart that paintHud cuts at once.
        assertEquals(2, passes);

        Phone.hold(Canvas.UP);
        Phone.run(1000);
        Phone.release(Canvas.UP);
        Phone.run(10000);
        // One second of throttle then coasting crashes the train, ending the first race.
        assertTrue(Race.train.isCrashed());
        Phone.press(Canvas.FIRE);
        Phone.run(20);
        browseAway();
        Phone.press(Canvas.FIRE);
        Phone.run(20);
        assertNotNull(Race.train);
        // The second race starts with no hint message even after browsing again.
        assertNull(TrackScene.displayMessage);
    }

    /** RIGHT then LEFT: the preview passes over the next course and comes back. */
    private static void browseAway() {
        Phone.press(Canvas.RIGHT);
        Phone.run(20);
        Phone.press(Canvas.LEFT);
        Phone.run(20);
        assertEquals(0, GameState.world);
    }
}
