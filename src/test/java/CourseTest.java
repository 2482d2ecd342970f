/*
 * Drives a Course directly rather than through keys: each race is set up on course 0 by Road.load
 * and Race.start, then steered by writing controlMode (1 throttle, 2 brake, 0 neither) and calling
 * update in 20 ms ticks, checking gap crashes and landings, levels, speed bounds, checkpoint score
 * and docking.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CourseTest {
    /** Starts a race on course 0, as FIRE in the preview does, and returns its train. */
    private static Course begin() throws Exception {
        Phone.start();
        GameState.world = 0;
        Road.load(0);
        Race.start(Screen.scene);
        return Race.train;
    }

    /** Drives in a control mode until the lead reaches the point, for at most 30 s. */
    private static void driveTo(Course train, int mode, int point) {
        train.controlMode = mode;
        // Ends at the point, on a crash, or after 1500 ticks (30 s), so a stalled train cannot
        // hang a test.
        for (int t = 0; t < 30000 && train.segmentIndices[0] < point && !train.isCrashed(); t += 20) {
            train.update(20);
        }
    }

    @Test
    public void aGapReachedSlowlyCrashesAndOneReachedFastIsALandingRecoveredFrom1500MsLater() throws Exception {
        Course slow = begin();
        // One second of throttle then coasting reaches the gap too slowly: the lead stops at point
        // 40 with no cars left, and throttle no longer moves it.
        for (int t = 0; t != 1000; t += 20) {
            slow.controlMode = 1;
            slow.update(20);
        }
        driveTo(slow, 0, 44);
        assertTrue(slow.isCrashed());
        assertEquals(40, slow.segmentIndices[0]);
        assertEquals(0, slow.carCount);
        slow.controlMode = 1;
        slow.update(100);
        assertEquals(0, slow.speed);
        assertEquals(40, slow.segmentIndices[0]);

        Course fast = begin();
        driveTo(fast, 1, 42);
        fast.update(20);
        assertFalse(fast.isCrashed());
        // Full throttle lands instead, and a collision shows within 10 ticks at point 43.
        for (int step = 0; fast.collisionCount() == 0; step++) {
            assertTrue(step < 10);
            fast.update(20);
        }
        assertEquals(43, fast.segmentIndices[0]);
        fast.controlMode = 2;
        // Steps 1 to 74 are 1480 ms past the landing with nothing counted; the 75th tick, at 1500
        // ms, reports one recovery for that tick only.
        for (int step = 1; step != 75; step++) {
            fast.update(20);
            assertEquals(0, fast.collisionCount() + fast.recoveryCount());
        }
        fast.update(20);
        assertEquals(1, fast.recoveryCount());
        fast.update(20);
        assertEquals(0, fast.recoveryCount());
    }

    @Test
    public void theLevelRisesEvery40ShownSpeedUpTo9() throws Exception {
        Course train = begin();
        assertEquals(1, train.level());
        // Taking shown speed as raw times 30 over 4096, as 6 << 12 shown as 180 implies, 5325
        // shows 39 (level 1), 5462 shows 40 (level 2), and 60000 shows 439, capped at level 9.
        train.speed = 5325;
        assertEquals(1, train.level());
        train.speed = 5462;
        assertEquals(2, train.level());
        train.speed = 60000;
        assertEquals(9, train.level());
    }

    @Test
    public void throttleBrakeAndSlopesKeepTheSpeedInItsBounds() throws Exception {
        Course train = begin();
        // Throttle as far as point 12 passes fastSpeed, which turns the trail on.
        driveTo(train, 1, 12);
        assertTrue(train.trailEnabled);
        int before = train.speed;
        driveTo(train, 0, 16);
        assertTrue(train.speed > before);
        int top = 0;
        for (int t = 0; t < 30000 && !train.showFinishFlag(); t += 20) {
            train.controlMode = 1;
            train.update(20);
            top = Math.max(top, train.speed);
        }
        // 11 << 12 is 45056, shown as 330.
        assertEquals(11 << 12, top);
        train.controlMode = 2;
        train.update(20);
        // One brake tick sets spark level 1 and drops the trail; 150 more never go below zero and
        // end at rest without sparks.
        assertEquals(1, train.sparkLevels[0]);
        assertFalse(train.trailEnabled);
        for (int t = 0; t != 3000; t += 20) {
            train.update(20);
            assertTrue(train.speed >= 0);
        }
        assertEquals(0, train.speed);
        assertEquals(0, train.sparkLevels[0]);
    }

    @Test
    public void aCheckpointAddsAHundredTimesTheLevel() throws Exception {
        Course train = begin();
        driveTo(train, 1, Race.checkpoints[0] - 1);
        assertEquals(0, train.score);
        driveTo(train, 1, Race.checkpoints[0]);
        // At level 3, for example, the checkpoint adds 300.
        assertEquals(100 * train.level(), train.score);
    }

    @Test
    public void pastTheFinishTheTrainDocksAndStopsAtTheStation() throws Exception {
        Course train = begin();
        driveTo(train, 1, train.finishSegment - 1);
        assertFalse(train.showFinishFlag());
        driveTo(train, 1, train.finishSegment);
        assertTrue(train.showFinishFlag());
        assertFalse(train.docked);
        for (int t = 0; t < 30000 && !train.isFinished(); t += 20) {
            train.controlMode = 1;
            train.update(20);
            assertTrue(train.isFinished() || train.speed > 0);
        }
        // Throttle carries the train on until it is finished; it then sits at the dock positions
        // with speed 0, even after 100 ms more.
        assertTrue(train.docked);
        assertEquals(train.dockX(0), train.progress[0]);
        assertEquals(train.dockX(3), train.progress[3]);
        assertEquals(train.dockY(), train.carY(0));
        assertEquals(0, train.speed);
        train.update(100);
        assertEquals(train.dockX(0), train.progress[0]);
    }
}
