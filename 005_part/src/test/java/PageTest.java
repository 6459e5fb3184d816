/*
 * Checks that the screen shows exactly the off-screen page image, and that an odd position typed
 * for book "1." moves to the char before it. Both tests share one canvas from Phone.start; the
 * second reopens book "0." at its end so later tests read the first book again.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/** Build 005: the page drawn off-screen and shown whole; UTF-16 positions kept even. */
public class PageTest {
    static ReaderCanvas canvas;

    @BeforeClass
    public static void startPhone() throws Exception {
        canvas = Phone.start();
    }

    /**
     * Reads every ARGB value row by row into one width*height array, so two images compare with
     * Arrays.equals.
     */
    static int[] pixels(Image img) {
        int[] px = new int[img.getWidth() * img.getHeight()];
        img.getRGB(px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        return px;
    }

    @Test
    public void theScreenShowsTheWholeOffScreenPage() throws Exception {
        Image screen;
        int[] page;
        int tries = 0;
        do { // a repaint still drawing the page would show half of it
            screen = Phone.paint();
            page = pixels(canvas.pageImage);
        } while(!Arrays.equals(page, pixels(screen)) && ++tries < 10);
        assertTrue(Phone.ink(screen) > 500);
        assertArrayEquals(page, pixels(screen));
    }

    @Test
    public void anOddPositionInAUtf16BookGoesToTheCharBefore() throws Exception {
        canvas.openBook("1.");
        Phone.run("Position");
        Phone.settle();
        TextBox box = (TextBox)Phone.current();
        box.setString("101");
        canvas.commandAction(BookReaderMidlet.okCommand, box);
        // 101 is odd, so it drops one to 100.
        assertEquals(100, canvas.position);
        canvas.openBook("0.");
    }
}
