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
        Phone.paint();
        assertTrue(canvas.selectionStart > canvas.position + 200); // a full screen
        Phone.key(Phone.DOWN);
        Phone.paint();
        assertEquals(canvas.totalLength, canvas.selectionStart); // a line down, the screen ends at the end
    }

    @Test
    public void percentGoesThereAndAnEmptyEntryStays() throws Exception {
        Phone.run("Percent");
        Phone.enter("50");
        assertSame(canvas, Phone.current());
        assertEquals(canvas.totalLength / 2, canvas.position);
        Phone.run("Percent");
        Phone.enter("");
        assertSame(canvas, Phone.current());
        assertEquals(canvas.totalLength / 2, canvas.position);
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
        Phone.paint();
        int lf = canvas.selectionEnd; // the title line ends at its LF
        Phone.run("Newline LF/CR");
        Phone.paint();
        assertEquals(13, BookReaderMidlet.getInt("0.nl", 10));
        assertNotEquals(lf, canvas.selectionEnd); // LF is no line end now
        Phone.run("Newline LF/CR");
        Phone.paint();
        assertEquals(lf, canvas.selectionEnd);
    }
}
