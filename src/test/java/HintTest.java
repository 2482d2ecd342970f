import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class HintTest {
    @Test
    public void theFirstRaceOnACourseScrollsItsHintForTwoPassesOnly() throws Exception {
        Phone.start();
        Phone.run(40);
        int pass = TrackScene.timeLeft;
        assertTrue(pass > 0);
        Phone.run(200);
        assertEquals(pass, TrackScene.timeLeft);
        Phone.press(Canvas.FIRE);
        Phone.run(200);
        assertTrue(TrackScene.timeLeft < pass);
        int passes = 0;
        for (int t = 0; t < 3 * pass && TrackScene.timeLeft > 0; t += 20) {
            int left = TrackScene.timeLeft;
            Phone.run(20);
            passes += TrackScene.timeLeft > left ? 1 : 0;
        }
        assertEquals(0, TrackScene.timeLeft);
        // The second pass ends in a restart that paintHud cuts at once.
        assertEquals(2, passes);

        Phone.hold(Canvas.UP);
        Phone.run(1000);
        Phone.release(Canvas.UP);
        Phone.run(10000);
        assertTrue(Race.train.isCrashed());
        Phone.press(Canvas.FIRE);
        Phone.run(20);
        Phone.press(Canvas.FIRE);
        Phone.run(20);
        assertNotNull(Race.train);
        assertNull(TrackScene.displayMessage);
    }
}
