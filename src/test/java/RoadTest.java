/*
 * Loads every course and checks the layout that painting, the HUD and the race rely on: point
 * spacing, flat starts and ends, ties, gaps, sections, markers, checkpoints and the finish.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RoadTest {
    @Test
    public void everyCourseLoadsWhatPaintAndTheHudRelyOn() {
        assertTrue(Road.courseCount >= 3);
        for (int world = 0; world != Road.courseCount; world++) {
            Road.load(world);
            assertEquals(Road.pointCount, Road.angles.length);
            for (int i = 1; i != Road.pointCount; i++) {
                // Steps of 16 pixels along the angle of the point they leave; y grows downhill.
                assertEquals(Angles.cos(Road.angles[i - 1]) << 4, Road.pointX(i) - Road.pointX(i - 1));
                assertEquals(Angles.sin(Road.angles[i - 1]) << 4, Road.pointY(i) - Road.pointY(i - 1));
                assertTrue(Road.pointX(i) > Road.pointX(i - 1));
            }
            for (int i = 0; i != 9; i++) {
                // The first 9 points are flat, matching the first section ending at 8.
                assertEquals(0, Road.angles[i]);
            }
            int gaps = 0;
            for (int i = 0; i != Road.pointCount; i++) {
                // Ties sit on even points only, and never on a gap.
                assertEquals(i % 2 == 0 && !Road.isGap(i), Road.tieFlags[i]);
                gaps += Road.isGap(i) ? 1 : 0;
            }
            assertTrue(gaps > 0);
            assertEquals(Road.pointCount, Road.sectionEnds[Road.sectionEnds.length - 1]);
            assertEquals(8, Road.sectionEnds[0]);
            int types = 0;
            for (int m = 0; m != Road.markers[0].length; m++) {
                // Shift binds after minus, so a value of 31, 32 or 33 sets bit 0, 1 or 2, and 7
                // needs all three kinds; marker positions in row 1 must strictly rise.
                types |= 1 << Road.markers[0][m] - 31;
                assertTrue(m == 0 || Road.markers[1][m] > Road.markers[1][m - 1]);
            }
            assertEquals(7, types);
            assertTrue(Race.checkpoints.length > 0 && !Road.isGap(Race.checkpoints[0]));
            // The finish lies more than 8 points from each end, and the road is flat from it on.
            assertTrue(Road.finishPoint > 8 && Road.finishPoint < Road.pointCount - 8);
            for (int i = Road.finishPoint; i != Road.pointCount; i++) {
                assertEquals(0, Road.angles[i]);
            }
        }
    }
}
