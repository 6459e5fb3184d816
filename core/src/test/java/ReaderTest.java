/*
 * Checks startup, the reading keys and menu navigation on the canvas from a single phone start,
 * which all tests share. Each test begins with "Start" so that it reads from position 0.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Build start, reading keys and the menu, through the real midlet and canvas. */
public class ReaderTest {
    static ReaderCanvas canvas;

    @BeforeClass
    public static void startPhone() throws Exception {
        canvas = Phone.start();
    }

    @Test
    public void startsIntoBookZeroAndDrawsIt() throws Exception {
        assertSame(canvas, Phone.current());
        assertEquals("0.", canvas.bookName);
        assertTrue(Phone.ink(Phone.paint()) > 500);
    }

    @Test
    public void lineAndPageKeysMoveAndComeBack() throws Exception {
        Phone.run("Start");
        Phone.paint();
        Phone.key(Phone.DOWN);
        int line = canvas.position;
        assertTrue(line > 0);
        Phone.key(Phone.RIGHT);
        int page = canvas.position;
        // A page step moves more than 100 positions beyond a line step.
        assertTrue(page > line + 100);
        Phone.key(Phone.LEFT);
        // Going back a page returns exactly to where the line step left off.
        assertEquals(line, canvas.position);
        Phone.key(Phone.UP);
        assertEquals(0, canvas.position);
    }

    @Test
    public void fireOpensTheMenuAndAnItemRuns() throws Exception {
        Phone.run("Start");
        Phone.key(Phone.DOWN);
        assertTrue(canvas.position > 0);
        Phone.key(Phone.FIRE); // root menu, "Go to" selected
        Phone.key(Phone.FIRE); // opens "Go to", "Start" selected
        Phone.key(Phone.FIRE); // runs "Start"
        // Three presses go from the reader to the menu, into the "Go to" submenu and onto "Start",
        // which resets the position.
        assertEquals(0, canvas.position);
        assertSame(canvas, Phone.current());
    }
}
