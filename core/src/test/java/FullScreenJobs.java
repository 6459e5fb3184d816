import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The builds whose canvas goes full screen unless "nofullscreen" is set extend this test class. */
public abstract class FullScreenJobs {
    static ReaderCanvas canvas;

    @BeforeClass
    public static void startPhone() throws Exception {
        canvas = Phone.start();
    }

    @Test
    public void fullScreenUnlessNofullscreenIsSet() throws Exception {
        // Only the canvas built while nofullscreen is set is framed; the setting is cleared right
        // after.
        BookReaderMidlet.setSetting("nofullscreen", "1");
        ReaderCanvas framed = new ReaderCanvas();
        framed.thread = null;
        BookReaderMidlet.setSetting("nofullscreen", null);
        assertTrue(framed.getHeight() < canvas.getHeight());
    }
}
