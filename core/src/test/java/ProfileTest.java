/*
 * Checks that each code-page profile keeps its own settings. Switching the code page changes the
 * layout's font index, the character table and the lower-case table, and a profile's line spacing
 * and colours do not carry over to the other profile. All tests share the canvas and layout from a
 * single phone start. Each test puts back the profile and settings it changed, so the tests can
 * run in any order.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Code-page profiles and what each profile keeps: its line spacing and colours. */
public class ProfileTest {
    static ReaderCanvas canvas;
    static TextLayout layout;

    @BeforeClass
    public static void startPhone() throws Exception {
        canvas = Phone.start();
        layout = Phone.layout();
    }

    /** @return the first row from y on with ink left of the status line */
    static int inkRow(Image img, int y) {
        // Scans down one row at a time and sums the ink of each strip, stopping at the first strip
        // that is not blank.
        while(Phone.ink(img, 0, y, img.getWidth() - 1, 1) == 0)
            y++;
        return y;
    }

    @Test
    public void nextAndPreviousCodePageSwitchTheTableAndTheBookKeepsIt() throws Exception {
        Phone.run("Position");
        Phone.enter("640"); // "cafe" with 0xE9
        Image latin = Phone.paint();
        Image cyrillic = Phone.run("Next code page");
        // After one step the profile is index 1, and its table maps byte 0xB0 to the Cyrillic
        // capital A.
        assertEquals(1, layout.fontIndex);
        assertEquals('\u0410', TextLayout.charTable[0xB0]);
        assertEquals(0xD0, BookReaderMidlet.lowerCaseTable[0xB0] & 0xff);
        // Comparing the total ink of the two images shows that the same bytes are drawn with other
        // glyphs.
        assertTrue(Phone.ink(latin) != Phone.ink(cyrillic));
        // Reopening the same book keeps profile 1, so the profile is stored with the book and not
        // reset when it opens.
        canvas.openBook("0.");
        assertEquals(1, layout.fontIndex);
        Phone.run("Previous code page");
        assertEquals(0, layout.fontIndex);
        assertEquals('\u00B0', TextLayout.charTable[0xB0]);
        // The book's profile is stored under its own name prefix, here "0." plus "cp".
        assertEquals(0, BookReaderMidlet.getInt("0.cp", -1));
        Phone.run("Start");
    }

    @Test
    public void lineSpacingStepsForItsProfileOnly() throws Exception {
        Phone.run("Start");
        int h = layout.lineHeight;
        // Searching from row h skips the first line, which fills rows 0 to h - 1.
        int chapter = inkRow(Phone.paint(), h); // the third line
        Image wider = Phone.run("Line spacing +");
        assertEquals(h + 1, layout.lineHeight);
        // One more pixel per line moves a line that starts two line heights down by 2 rows, for
        // example from row 30 to row 32.
        assertEquals(chapter + 2, inkRow(wider, h + 1));
        Phone.run("Next code page");
        // Profile 1 still has the spacing it started with, because the increase was made only in
        // profile 0.
        assertEquals(h, layout.lineHeight);
        Phone.run("Previous code page");
        assertEquals(h + 1, layout.lineHeight);
        Phone.run("Line spacing -");
        assertEquals(h, layout.lineHeight);
    }

    @Test
    public void invertColoursForItsProfileOnly() throws Exception {
        Image img = Phone.run("Invert colours");
        // After the inversion the page background at the corner is black.
        assertEquals(0x000000, Phone.pixel(img, 0, 0));
        assertTrue(Phone.ink(img) > 500); // light text on the dark page
        // Profile 1 still draws a white page, so the inversion applies only to profile 0.
        assertEquals(0xFFFFFF, Phone.pixel(Phone.run("Next code page"), 0, 0));
        Phone.run("Previous code page");
        // Inverting a second time brings profile 0 back to its white page.
        assertEquals(0xFFFFFF, Phone.pixel(Phone.run("Invert colours"), 0, 0));
    }

    @Test
    public void uiColoursAreThePhonesColoursOfAChosenItem() throws Exception {
        Image img = Phone.run("UI colours");
        Display d = BookReaderMidlet.display;
        // The page takes the phone's colours for a highlighted item: its background fills the
        // corner, and its foreground becomes the text colour.
        assertEquals(d.getColor(Display.COLOR_HIGHLIGHTED_BACKGROUND), Phone.pixel(img, 0, 0));
        assertEquals(d.getColor(Display.COLOR_HIGHLIGHTED_FOREGROUND), layout.fgColor);
        assertTrue(Phone.ink(img) > 500);
        // Running the item again brings back the white page.
        assertEquals(0xFFFFFF, Phone.pixel(Phone.run("UI colours"), 0, 0));
    }
}
