/*
 * Drives a race through keys as a player would: FIRE starts it, holding UP sets throttle mode and
 * builds speed past the first level, DOWN brakes with sparks, and releasing every key returns
 * controlMode to 0.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class DrivingTest {
    @Test
    public void upSpeedsTheTrainUpAndDownBrakesItWithSparks() throws Exception {
        Phone.start();
        Phone.press(Canvas.FIRE);
        Phone.run(20);
        Course train = Race.train;
        Phone.hold(Canvas.UP);
        Phone.run(2000);
        assertEquals(1, train.controlMode);
        assertTrue(train.trailEnabled);
        assertTrue(train.level() > 1);
        assertTrue(train.originX > Road.pointX(8));
        Phone.release(Canvas.UP);
        Phone.hold(Canvas.DOWN);
        int speed = train.speed;
        Phone.run(100);
        assertEquals(1, train.sparkLevels[0]);
        assertTrue(train.speed < speed);
        Phone.release(Canvas.DOWN);
        Phone.run(20);
        assertEquals(0, train.controlMode);
    }
}
