/*
 * Sets the "scrheight" setting and restarts the phone. Below that height nothing is drawn, and the
 * progress line is only as tall as the override.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The canvas-height override (builds that read it). */
public class ScreenHeightTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        Phone.run("Start");
    }

    @After
    public void clear() throws Exception {
        // Removing the setting takes effect only at the next start, so this does not restart the
        // phone.
        BookReaderMidlet.setSetting("scrheight", null);
        Phone.run("Start");
    }

    @Test
    public void screenHeightOverrideShortensTheCanvas() throws Exception {
        BookReaderMidlet.setInt("scrheight", 100); // a phone setting: it holds from the next start
        Phone.restart();
        Image img = Phone.paint();
        // Every row from 100 down to the bottom is blank.
        assertEquals(0, Phone.ink(img, 0, 100, img.getWidth(), img.getHeight() - 100));
        assertTrue(Phone.ink(img, 0, 0, img.getWidth() - 1, 100) > 500);
        // The right-edge line needs more than 33 ink pixels in rows 0 to 99, so it must run down
        // the shortened canvas.
        assertTrue(StatusBarTest.rightLine(img, 100));
    }
}
