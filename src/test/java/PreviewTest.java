/*
 * Checks the course preview through keys and paints: the minimap and best time line scroll over
 * time, LEFT and RIGHT step GameState.world with wrap-around at both ends, and each step reloads
 * the road without starting a race.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class PreviewTest {
    @Test
    public void theMinimapScrollsAndLeftAndRightPickTheCourseWrappingAtBothEnds() throws Exception {
        Phone.start();
        int[] first = Road.pointXs;
        Phone.run(40);
        Image before = Phone.paint();
        Phone.run(300);
        Image after = Phone.paint();
        int mapY = Screen.height() - Screen.footerHeight() - 40;
        // The yellow pixel count in the 30 pixel strip 40 above the footer, joined with one pixel
        // there, must differ after 300 ms.
        assertNotEquals(Phone.count(before, 0xFFFF00, 0, mapY, Screen.width(), 30) + "," + Phone.pixel(before, 60, mapY),
                Phone.count(after, 0xFFFF00, 0, mapY, Screen.width(), 30) + "," + Phone.pixel(after, 60, mapY));
        // The best time line is wider than its area, so it scrolls.
        int line = DCThrillNY.largeFont.height() + 8 + DCThrillNY.smallFont.height();
        assertNotEquals(Phone.count(before, 0xFFFFFF, 30, line, 60, DCThrillNY.smallFont.height()),
                Phone.count(after, 0xFFFFFF, 30, line, 60, DCThrillNY.smallFont.height()));

        Phone.press(Canvas.LEFT);
        Phone.run(20);
        // LEFT from course 0 wraps to the last course, the theme follows the world, and Road gets
        // new point arrays.
        assertEquals(Road.courseCount - 1, GameState.world);
        assertEquals(GameState.world, GameState.theme);
        assertNotSame(first, Road.pointXs);
        Phone.press(Canvas.RIGHT);
        Phone.run(20);
        // RIGHT from the last course wraps back to 0, reloading a road as long as the first.
        assertEquals(0, GameState.world);
        assertEquals(first.length, Road.pointCount);
        Phone.press(Canvas.RIGHT);
        Phone.run(20);
        assertEquals(1, GameState.world);
        assertNull(Race.train);
    }
}
