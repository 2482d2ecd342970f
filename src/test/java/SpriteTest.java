/*
 * Checks Sprite timing and layout on resources loaded from the shared MIDlet: when a non-looping
 * sprite finishes, how setFrame and setSequence restart it, and how size, points and anchor come
 * from its table.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class SpriteTest {
    @Test
    public void aSpriteThatDoesNotLoopFinishesAfterItsLastFrame() throws Exception {
        Phone.start();
        // 131109: 8 frames of 60 ms.
        Sprite sprite = new Sprite(Resources.load(131109, false), false);
        // 479 ms is 1 ms short of 8 × 60 = 480, and updates of zero or negative time do not
        // advance it.
        sprite.update(479);
        sprite.update(0);
        sprite.update(-100);
        assertFalse(sprite.isFinished());
        sprite.update(1);
        assertTrue(sprite.isFinished());
        // From frame 6, frames 6 and 7 take 120 ms, so 119 is not enough and 1 more finishes.
        sprite.setFrame(6);
        assertFalse(sprite.isFinished());
        sprite.update(119);
        assertFalse(sprite.isFinished());
        sprite.update(1);
        assertTrue(sprite.isFinished());
    }

    @Test
    public void aLoopingSpriteWrapsAndNeverFinishes() throws Exception {
        Phone.start();
        Sprite sprite = new Sprite(Resources.load(131109, false), true);
        sprite.update(100000);
        assertFalse(sprite.isFinished());
    }

    @Test
    public void setSequenceSwitchesRowAndRewinds() throws Exception {
        Phone.start();
        // 131106: 6 px, 32 frames of 10 ms; 131115: 8 px, 6 frames of 50 ms.
        Sprite sprite = new Sprite(Resources.load(new int[] {131106, 131115, -1, 131110}, false), false);
        assertEquals(6, sprite.getWidth());
        assertEquals(32, sprite.getFrameCount());
        // 1000 ms is far past the 320 ms of row 0; switching to row 1 rewinds, giving 6 × 50 = 300
        // ms to finish.
        sprite.update(1000);
        sprite.setSequence(1, -1, true);
        sprite.setSequence(1, -1, false);
        assertEquals(8, sprite.getHeight());
        assertEquals(6, sprite.getFrameCount());
        sprite.update(299);
        assertFalse(sprite.isFinished());
        sprite.update(1);
        assertTrue(sprite.isFinished());
        // With 5 as the second argument, a single 50 ms frame is left to finish it.
        sprite.setSequence(1, 5, false);
        sprite.update(50);
        assertTrue(sprite.isFinished());
    }

    @Test
    public void theTableGivesSizesPointsAndAnchors() throws Exception {
        Phone.start();
        assertEquals(0, Resources.load(-1, false).length);
        Sprite gauge = new Sprite(196614);
        Frame[] points = gauge.getPoints();
        assertEquals(3, points.length);
        assertEquals(2, points[2].index);
        assertEquals(40, points[2].x);
        assertEquals(2, points[2].y);
        // 131109 is 32 by 32 with its anchor in the middle.
        Sprite sprite = new Sprite(131109);
        assertEquals(16, sprite.getAnchor().y);
        Image image = Image.createImage(64, 64);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 64, 64);
        // With the anchor at 16, 16, painting at 20, 20 puts the top left at 4, 4, so (3, 4) lies
        // left of it and (36, 36) past its 32 pixel extent.
        sprite.paint(g, 20, 20);
        assertEquals(0xFFFFFF, Phone.pixel(image, 4, 4));
        assertEquals(0, Phone.pixel(image, 3, 4));
        assertEquals(0, Phone.pixel(image, 36, 36));
    }
}
