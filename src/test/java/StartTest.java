import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import org.junit.Test;

public class StartTest {
    @Test
    public void theMidletOpensOnTheCoursePreviewWithItsBestLines() throws Exception {
        Phone.start();
        assertNull(Race.train);
        Phone.run(40);
        Image image = Phone.paint();
        // The first best line is white text right of the preview car, below the course name.
        int top = DCThrillNY.largeFont.height() + 8;
        assertTrue(Phone.count(image, 0xFFFFFF, 30, top, Screen.width() - 30, DCThrillNY.smallFont.height()) > 20);
    }
}
