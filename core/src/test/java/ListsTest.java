/*
 * Opens the contents list and the book list through menu items and picks rows with Phone.choose,
 * checking that the canvas becomes current at the expected book and position. Switching back and
 * forth between two books shows that each keeps its own position. The phone is started once per
 * JVM, so the last test picks book "0." again and leaves it open.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** The contents list and the book list, through the real midlet and canvas. */
public class ListsTest {
    static ReaderCanvas canvas;

    @BeforeClass
    public static void startPhone() throws Exception {
        canvas = Phone.start();
    }

    @Test
    public void contentsJumpsToAChapter() throws Exception {
        Phone.run("Contents");
        List list = (List)Phone.current();
        // The contents list has six rows, and row 2 holds the chapter title that the jump below
        // targets.
        assertEquals(6, list.size());
        assertEquals("Chapter 2. The Visitor", list.getString(2));
        Phone.choose(2);
        assertSame(canvas, Phone.current());
        assertEquals(1141, canvas.position);
    }

    @Test
    public void eachBookKeepsItsPosition() throws Exception {
        Phone.run("Books");
        Phone.choose(0);
        Phone.key(Phone.RIGHT);
        int first = canvas.position;
        Phone.run("Books");
        // Exactly two books are listed, so rows 0 and 1 are the only choices.
        assertEquals(2, ((List)Phone.current()).size());
        Phone.choose(1);
        assertEquals("1.", canvas.bookName);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        int second = canvas.position;
        assertTrue(second > 0);
        Phone.run("Books");
        Phone.choose(0);
        assertEquals("0.", canvas.bookName);
        assertEquals(first, canvas.position);
        Phone.run("Books");
        Phone.choose(1);
        assertEquals(second, canvas.position);
        Phone.run("Books");
        // Ends on book "0." so that later tests start in the same book.
        Phone.choose(0);
    }
}
