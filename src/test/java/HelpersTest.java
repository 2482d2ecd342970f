/*
 * Checks the fixed-point helpers with 4096 as one: sine and cosine in degrees, long-backed
 * multiply and divide, colour blending, and the gradient fill drawn by Painter.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class HelpersTest {
    @Test
    public void sinAndCosKeepTheirSignsInEveryQuadrantAndForAnyAngle() {
        assertEquals(4096, Angles.sin(90));
        assertEquals(-4096, Angles.sin(270));
        assertEquals(-2048, Angles.sin(-30));
        assertEquals(-4096, Angles.cos(180));
        assertEquals(2048, Angles.cos(-60));
        assertEquals(Angles.sin(30), Angles.sin(30 + 3600));
        assertTrue(Angles.sin(135) > 0 && Angles.cos(135) < 0 && Angles.sin(225) < 0 && Angles.cos(315) > 0);
        // 100 times sin 45 is about 70.7, truncated to 70.
        assertEquals(70, Angles.sin(45, 100));
    }

    @Test
    public void mulAndDivGoThroughLong() {
        // 1 << 20 squared is 1 << 40, past int range before dividing by 4096 brings it back to 1
        // << 28.
        assertEquals(1 << 28, FixedMath.mul(1 << 20, 1 << 20));
        assertEquals(1 << 28, FixedMath.div(1 << 28, 4096));
        // 4096 over 3 is 1365.33, truncated to 1365.
        assertEquals(1365, FixedMath.div(1, 3));
        // -1 times 1 stays -1 rather than becoming 0, as an arithmetic shift gives.
        assertEquals(-1, FixedMath.mul(-1, 1));
    }

    @Test
    public void blendRunsFromTheFirstColourToTheSecond() {
        assertEquals(0x102030, Angles.blend(0x102030, 0xF0E0D0, 0, 5));
        assertEquals(0xF0E0D0, Angles.blend(0x102030, 0xF0E0D0, 5, 5));
        // 255 times 1 over 2 truncates to 127, 0x7F in each channel.
        assertEquals(0x7F7F7F, Angles.blend(0x000000, 0xFFFFFF, 1, 2));
    }

    @Test
    public void gradientLeavesTheSecondColourSet() throws Exception {
        Phone.start();
        Image image = Image.createImage(8, 30);
        Graphics g = image.getGraphics();
        Painter.gradient(g, 0, 0, 8, 30, 0x0000FF, 0xFF0000, 4);
        assertEquals(0xFF0000, g.getColor());
        assertEquals(0xFF0000, Phone.pixel(image, 0, 29));
        assertTrue((Phone.pixel(image, 0, 0) & 0xFF) > 0xC0);
    }
}
