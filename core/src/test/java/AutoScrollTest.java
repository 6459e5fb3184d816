import static org.junit.Assert.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Auto-scroll (menu 10 and its "Mode" submenu), through the real midlet and canvas. */
public class AutoScrollTest {
    /**
     * Shared by all tests, since the phone starts once per class.
     */
    static ReaderCanvas canvas;

    @BeforeClass
    public static void startPhone() throws Exception {
        canvas = Phone.start();
    }

    @After
    public void stop() throws Exception {
        // Each test ends stopped, in line mode, at the book's start, with the settings it touched
        // cleared.
        Phone.run("Stop");
        BookReaderMidlet.setSetting("as_verb.16", null);
        BookReaderMidlet.setSetting("as_step", null);
        Phone.run("By line");
        // A plain "Start" is the "Go to" item and moves to the book's start; it does not start
        // auto-scroll.
        Phone.run("Start");
    }

    /** "Faster" down to 600 ms a screen: a step on every tick of the worker */
    static void fast() throws Exception {
        // With as_int at 10000, as_step becomes 9400, so one "Faster" leaves 600 ms a screen.
        BookReaderMidlet.setInt("as_step", BookReaderMidlet.getInt("as_int", 10000) - 600);
        Phone.run("Faster");
    }

    /** @return whether the text moves within about five ticks of the worker */
    static boolean scrolling() throws Exception {
        int at = canvas.position;
        // At most 75 rounds of 20 ms, about 1.5 s.
        for(int i = 0; i < 75 && canvas.position == at; i++) {
            Phone.paint();
            Thread.sleep(20);
        }
        return canvas.position != at;
    }

    @Test
    public void slowerAndFasterStepByAsStep() throws Exception {
        int interval = BookReaderMidlet.getInt("as_int", 10000);
        BookReaderMidlet.setInt("as_step", 700);
        Phone.run("Slower");
        assertEquals(interval + 700, BookReaderMidlet.getInt("as_int", 0));
        Phone.run("Faster");
        assertEquals(interval, BookReaderMidlet.getInt("as_int", 0));
    }

    @Test
    public void pauseResumesAndStopStops() throws Exception {
        fast();
        assertTrue(scrolling());
        Phone.run("Pause/resume");
        assertFalse(scrolling());
        Phone.run("Pause/resume");
        assertTrue(scrolling());
        Phone.run("Stop");
        assertFalse(scrolling());
    }

    /** While the phone's event thread is busy, as with a long paint, no step of the worker moves the text */
    @Test
    public void stepsWaitWhileThePhonePaints() throws Exception {
        fast();
        final int[] at = new int[2];
        // The event thread is held for 1.5 s, and both positions are read on it.
        BookReaderMidlet.display.callSerially(new Runnable() {
            public void run() {
                at[0] = canvas.position;
                try {
                    Thread.sleep(1500); // about five ticks of the worker
                } catch(InterruptedException e) {
                }
                at[1] = canvas.position;
            }
        });
        // The array is read only after this, so the serial call must have run by then.
        Phone.settle();
        assertEquals(at[0], at[1]);
        // The text moves again once the event thread is free, so the check above did not pass only
        // because scrolling had stopped.
        assertTrue(scrolling());
    }

    /** @return where the auto-scroll in this mode first moves from the start, or 0 */
    static int firstStep(String mode) throws Exception {
        Phone.run("Start"); // "Go to" start
        Phone.run(mode);
        // The two-name form picks the "Start" under "Auto-scroll".
        Phone.run("Auto-scroll", "Start"); // "Go to" has a "Start" too
        scrolling();
        return canvas.position;
    }

    @Test
    public void startScrollsByLineByPageOrNot() throws Exception {
        fast();
        int[] steps = Phone.lineAndPage();
        assertEquals(steps[0], firstStep("By line"));
        assertEquals(steps[1], firstStep("By page"));
        // "Timer only" never moves the text, so the position stays at the start.
        assertEquals(0, firstStep("Timer only"));
    }

    @Test
    public void asVerbRebindsAKeyWhileScrolling() throws Exception {
        // In timer-only mode the timer moves nothing, so a page step on DOWN can only come from
        // this binding; stop() clears it.
        BookReaderMidlet.setSetting("as_verb.16", "pgdn");
        int page = Phone.lineAndPage()[1];
        Phone.run("Timer only");
        Phone.run("Auto-scroll", "Start");
        Phone.key(Phone.DOWN);
        assertEquals(page, canvas.position);
    }
}
