import static org.junit.Assert.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Auto-scroll (menu 10 and its "Mode" submenu), through the real midlet and canvas. */
public class AutoScrollTest {
    static ReaderCanvas canvas;

    @BeforeClass
    public static void startPhone() throws Exception {
        canvas = Phone.start();
    }

    @After
    public void stop() throws Exception {
        Phone.run("Stop");
        BookReaderMidlet.setSetting("as_verb.16", null);
        BookReaderMidlet.setSetting("as_step", null);
        Phone.run("By line");
        Phone.run("Start");
    }

    @Test
    public void fasterAndSlowerStepByAsStep() throws Exception {
        BookReaderMidlet.setInt("as_step", 700);
        int interval = canvas.autoScrollInterval;
        Phone.run("Faster");
        assertEquals(interval - 700, canvas.autoScrollInterval);
        assertEquals(Integer.toString(interval - 700), canvas.message);
        assertTrue(canvas.autoScrolling);
        Phone.run("Slower");
        Phone.run("Slower");
        assertEquals(interval + 700, BookReaderMidlet.getInt("as_int", 0));
    }

    @Test
    public void pauseResumesAndStopStops() throws Exception {
        Phone.run("Timer only");
        Phone.run("Auto-scroll", "Start"); // "Go to" has a "Start" too
        assertTrue(canvas.autoScrolling);
        Phone.run("Pause/resume");
        assertFalse(canvas.autoScrolling);
        Phone.run("Pause/resume");
        assertTrue(canvas.autoScrolling);
        Phone.run("Stop");
        assertFalse(canvas.autoScrolling);
    }

    /** @return the position after the first auto-scroll step in this mode */
    static int firstStep(String mode) throws Exception {
        Phone.run("Start"); // "Go to" start
        Phone.run(mode);
        canvas.autoScrollTime = Long.MAX_VALUE;
        Phone.run("Auto-scroll", "Start"); // "Go to" has a "Start" too
        canvas.autoScrollTime = 0; // the next tick steps
        for(int i = 0; i < 20 && canvas.autoScrollTime == 0; i++)
            Thread.sleep(50);
        Thread.sleep(50); // the step itself
        return canvas.position;
    }

    @Test
    public void startScrollsByLineByPageOrNot() throws Exception {
        int line = firstStep("By line");
        int page = firstStep("By page");
        assertEquals(0, firstStep("Timer only"));
        Phone.run("Stop");
        Phone.run("Start");
        Phone.key(Phone.DOWN);
        assertEquals(canvas.position, line);
        Phone.run("Start");
        Phone.key(Phone.RIGHT);
        assertEquals(canvas.position, page);
    }

    @Test
    public void asVerbRebindsAKeyWhileScrolling() throws Exception {
        BookReaderMidlet.setSetting("as_verb.16", "pgdn");
        firstStep("Timer only");
        Phone.key(Phone.DOWN);
        int page = canvas.position;
        Phone.run("Stop");
        Phone.run("Start");
        Phone.key(Phone.RIGHT);
        assertEquals(page, canvas.position);
    }
}
