import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Go to start, end, percent and position, and the book's newline char, through the real midlet and canvas. */
public class GotoTest {
    static ReaderCanvas canvas;

    @BeforeClass
    public static void startPhone() throws Exception {
        canvas = Phone.start();
    }

    /** @return the length of the open book */
    static int length() {
        return BookReaderMidlet.getInt(canvas.bookName + "to", 0);
    }

    @Test
    public void startGoesToTheFirstByte() throws Exception {
        Phone.key(Phone.RIGHT);
        assertTrue(canvas.position > 0);
        Phone.run("Start");
        assertEquals(0, canvas.position);
    }

    @Test
    public void endShowsTheLastScreen() throws Exception {
        Phone.run("End");
        assertTrue(canvas.position > length() / 2);
        Phone.key(Phone.RIGHT);
        assertTrue(length() - canvas.position < 40); // a screen on, at most the last line is left
    }

    @Test
    public void percentGoesThereAndAnEmptyEntryStays() throws Exception {
        Phone.run("Percent");
        Phone.enter("50");
        assertSame(canvas, Phone.current());
        // 50 percent is half the length, rounded down.
        assertEquals(length() / 2, canvas.position);
        Phone.run("Percent");
        // An empty entry leaves the position unchanged.
        Phone.enter("");
        assertSame(canvas, Phone.current());
        assertEquals(length() / 2, canvas.position);
    }

    @Test
    public void positionGoesToThatByte() throws Exception {
        Phone.run("Position");
        Phone.enter("1141");
        assertSame(canvas, Phone.current());
        assertEquals(1141, canvas.position);
    }

    @Test
    public void newlineTogglesBetweenLfAndCr() throws Exception {
        Phone.run("Start");
        int lf = Phone.ink(Phone.paint());
        Phone.run("Newline LF/CR");
        // 13 is CR, 10 is LF; the setting is kept per book, here book "0.".
        assertEquals(13, BookReaderMidlet.getInt("0.nl", 10));
        assertTrue(Phone.ink(Phone.paint()) > lf); // LF ends no line now: no blank lines
        Phone.run("Newline LF/CR");
        // A second toggle restores LF and the same drawing.
        assertEquals(lf, Phone.ink(Phone.paint()));
    }
}
