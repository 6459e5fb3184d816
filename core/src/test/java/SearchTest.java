import static org.junit.Assert.*;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/** Search, search again, the current line and the search options, through the real midlet and canvas. */
public class SearchTest {
    static ReaderCanvas canvas;

    @BeforeClass
    public static void startPhone() throws Exception {
        canvas = Phone.start();
    }

    /** Searches from the current position through the search box */
    static void find(String pattern) throws Exception {
        Phone.run("Find");
        Phone.enter(pattern);
    }

    /** Runs a search option, which leaves the menu open, and closes the menu */
    static void toggle(String option) throws Exception {
        Phone.run(option);
        Phone.key(-7); // the right soft key closes it
    }

    @Test
    public void findGoesToTheNextMatch() throws Exception {
        Phone.run("Start");
        find("lamp");
        assertSame(canvas, Phone.current());
        // These positions are fixed for book 0, so changing its text moves them.
        assertEquals(2070, canvas.position);
        // The last pattern is kept under "lastsearch".
        assertEquals("lamp", BookReaderMidlet.getSetting("lastsearch"));
    }

    @Test
    public void findMatchesRightAfterAPartialMatch() throws Exception {
        Phone.run("Start");
        find("eper"); // in "Keeper" the first "e" breaks off and the second starts the match
        // "Keeper" starts at 4, so its second "e" is at 6; a search that skipped past the failed
        // "e" at 5 would miss it.
        assertEquals(6, canvas.position);
    }

    @Test
    public void findAndTheCurrentLineReadTheUnicodeBook() throws Exception {
        canvas.openBook("1.");
        try {
            find("morning"); // the pattern goes as UTF-16, as the book
            assertEquals(76, canvas.position);
            find("voice \u2014"); // the dash is outside the code page
            assertEquals(2108, canvas.position);
            Phone.run("Position");
            Phone.enter("60");
            Phone.paint();
            Phone.run("Find this line");
            assertEquals("Part 1. Morning", ((TextBox)Phone.current()).getString());
            Phone.command(BookReaderMidlet.backCommand);
        } finally {
            // The finally block reopens book 0 even when an assertion fails, because later tests
            // expect it.
            canvas.openBook("0.");
        }
    }

    @Test
    public void notFoundKeepsTheBoxAndThePosition() throws Exception {
        Phone.run("Start");
        // maxpos is zeroed first, so a not-found search that stored its read-ahead would show
        // here.
        BookReaderMidlet.setInt("0.maxpos", 0);
        find("zebra");
        assertEquals(0, BookReaderMidlet.getInt("0.maxpos", 0)); // the search read on, the user did not
        TextBox box = (TextBox)Phone.current();
        // The search box stays current with a new title, and the position does not move.
        assertEquals(UiStrings.notFound, box.getTitle());
        assertEquals(0, canvas.position);
        Phone.command(BookReaderMidlet.backCommand);
        assertSame(canvas, Phone.current());
    }

    @Test
    public void findAgainGoesOn() throws Exception {
        Phone.run("Start");
        find("lamp");
        // Find again reuses the saved pattern and starts after the current match: 2070, then 2298,
        // then 2535.
        Phone.run("Find again");
        assertEquals(2298, canvas.position);
        Phone.run("Find again");
        assertEquals(2535, canvas.position);
    }

    @Test
    public void findThisLineOffersTheLine() throws Exception {
        Phone.run("Position");
        Phone.enter("1141");
        // The page is painted first, because the line offered comes from the painted page.
        Phone.paint();
        Phone.run("Find this line");
        assertEquals("Chapter 2. The Visitor", ((TextBox)Phone.current()).getString());
        Phone.command(BookReaderMidlet.backCommand);
    }

    @Test
    public void caseSensitiveOptionMatchesCase() throws Exception {
        Phone.run("Start");
        find("KEEPER");
        assertEquals(4, canvas.position); // "Keeper", ignoring case
        Phone.run("Start");
        toggle("Case sensitive");
        find("KEEPER");
        assertEquals(UiStrings.notFound, Phone.current().getTitle());
        Phone.command(BookReaderMidlet.backCommand);
        toggle("Case sensitive");
        // Turning the option off removes the setting instead of storing false.
        assertNull(BookReaderMidlet.getSetting("search_casesens"));
    }

    @Test
    public void wrapOptionSearchesOnFromTheStart() throws Exception {
        Phone.run("End");
        find("lamp");
        // Searching from the end without wrapping finds nothing.
        assertEquals(UiStrings.notFound, Phone.current().getTitle());
        Phone.command(BookReaderMidlet.backCommand);
        toggle("Wrap around");
        find("lamp");
        // With wrapping on, the search reaches the first match, the same one found from Start.
        assertEquals(2070, canvas.position);
        toggle("Wrap around");
        assertNull(BookReaderMidlet.getSetting("search_wrap"));
    }
}
