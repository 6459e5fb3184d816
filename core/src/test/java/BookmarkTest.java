/*
 * The tests share one canvas and reach it only through menu commands, text entry and list choices.
 * Every test starts with no bookmarks, so the list sizes it checks count only its own bookmarks.
 * goTo enters a byte position and paints before a bookmark is taken, so the canvas shows the line
 * at that position.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Bookmarks and the stored position, through the real midlet and canvas. */
public class BookmarkTest {
    static ReaderCanvas canvas;

    @BeforeClass
    public static void startPhone() throws Exception {
        canvas = Phone.start();
    }

    @Before
    public void noBookmarks() throws Exception {
        Phone.run("Delete bookmarks");
    }

    /** Goes to a chapter start and draws it */
    static void goTo(int pos) throws Exception {
        Phone.run("Position");
        Phone.enter(Integer.toString(pos));
        Phone.paint();
    }

    @Test
    public void namedBookmarkIsListedAndJumpsBack() throws Exception {
        goTo(1141);
        Phone.run("Add bookmark");
        // The name box is filled in advance with the line at 1141, the chapter heading.
        assertEquals("Chapter 2. The Visitor", ((TextBox)Phone.current()).getString());
        Phone.enter("Tomas comes");
        assertSame(canvas, Phone.current());
        // Moving to the start means choosing the bookmark must bring the position back to 1141.
        Phone.run("Start");
        // The first name opens the submenu and the second chooses its item of the same name.
        Phone.run("Bookmarks", "Bookmarks");
        List list = (List)Phone.current();
        assertEquals(1, list.size());
        assertEquals("Tomas comes", list.getString(0));
        Phone.choose(0);
        assertSame(canvas, Phone.current());
        assertEquals(1141, canvas.position);
    }

    @Test
    public void quickBookmarksTakeTheCurrentLine() throws Exception {
        goTo(2108);
        Phone.run("Quick bookmark");
        goTo(31);
        Phone.run("Quick bookmark");
        Phone.run("Bookmarks", "Bookmarks");
        List list = (List)Phone.current();
        assertEquals(2, list.size());
        // The rows follow the order of adding, not the position: 2108 was added before 31.
        assertEquals("Chapter 3. The Storm", list.getString(0));
        assertEquals("Chapter 1. The Island", list.getString(1));
        Phone.command(BookReaderMidlet.backCommand);
        assertSame(canvas, Phone.current());
    }

    @Test
    public void deleteBookmarksLeavesNoList() throws Exception {
        goTo(31);
        Phone.run("Quick bookmark");
        Phone.run("Delete bookmarks");
        Phone.run("Bookmarks", "Bookmarks");
        assertSame(canvas, Phone.current()); // no list: the menu stays
        Phone.key(-7); // the right soft key closes it
    }

    @Test
    public void storedPositionComesBack() throws Exception {
        goTo(2108);
        Phone.run("Store position");
        // Going to the end first means only "Return to stored" can put the position back at 2108.
        Phone.run("End");
        Phone.run("Return to stored");
        assertEquals(2108, canvas.position);
    }
}
