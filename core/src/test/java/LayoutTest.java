import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Wrap modes, the hyphenate and justify flags, and the rules of TextLayout.nextLine. */
public class LayoutTest {
    static ReaderCanvas canvas;
    static TextLayout layout;

    @BeforeClass
    public static void startPhone() throws Exception {
        canvas = Phone.start();
        layout = Phone.layout();
    }

    /** @return a layout over the text in wrap mode, 8-bit or UTF-16LE */
    static TextLayout over(String text, int mode, boolean unicode) throws Exception {
        TextLayout t = new TextLayout();
        t.wrapMode = mode;
        t.unicode = unicode;
        byte[] b = text.getBytes(unicode ? "UTF-16LE" : "ISO-8859-1");
        t.setText(b, 0, b.length, '\n');
        return t;
    }

    /** @return the count nextLine gives for the first line, and where the second starts */
    static String first(String text, int mode, String fits) throws Exception {
        TextLayout t = over(text, mode, false);
        return t.nextLine(t.font.stringWidth(fits)) + "@" + t.offset;
    }

    @Test
    public void wrapModeItemCyclesTheModes() throws Exception {
        Phone.run("Start");
        Image words = Phone.paint();
        int[] modes = {3, 4, 0, 1, 2};
        for(int i = 0; i < modes.length; i++) {
            Image img = Phone.run("Wrap mode");
            assertEquals(modes[i], layout.wrapMode);
            if(modes[i] == 0) // each paragraph one row, cut at the edge
                assertTrue(Phone.ink(img) < Phone.ink(words) - 500);
        }
        assertEquals(2, BookReaderMidlet.getInt("wrap", -1));
    }

    @Test
    public void eachWrapModeBreaksWhereItsNameSays() throws Exception {
        String text = "aaa bbb-ccc dd\nee";
        assertEquals("4@10", first("aaa mi dd\nee", 0, "aaa i")); // cut, next row after the newline
        assertEquals("10@10", first(text, 1, "aaa bbb-cc")); // anywhere
        assertEquals("3@4", first(text, 2, "aaa bbb-cc"));   // at the space
        assertEquals("8@8", first(text, 3, "aaa bbb-cc"));   // after the hyphen
        assertEquals("5@6", first("aa\nbb\n\ncc", 4, "aa bb cc"));  // single newline joins
        assertEquals("2@3", first("aa\nbb\n\ncc", 2, "aa bb cc"));
        assertEquals("2@4", first("aa\r\nbb", 2, "aa bb")); // the CR of a CRLF book is no char
    }

    @Test
    public void hyphenateSplitsTheLastWordWithAHyphen() throws Exception {
        Phone.run("Start");
        Image plain = Phone.paint();
        Image split = Phone.run("Hyphenate");
        assertTrue(layout.hyphenate);
        assertTrue(Phone.ink(split) != Phone.ink(plain));
        for(int kept = 1; kept <= 4; kept++) { // "aaa mm-" "mmm.": at least 2 letters either side
            TextLayout t = over("aaa mmmmm.", 2, false);
            t.hyphenate = layout.hyphenate;
            int n = t.nextLine(t.font.stringWidth("aaa mmmm".substring(0, 4 + kept) + "-"));
            assertEquals(kept % 4 < 2 ? "3@4" : 5 + kept + "@" + (4 + kept), n + "@" + t.offset);
        }
        Phone.run("Hyphenate");
        assertFalse(layout.hyphenate);
    }

    @Test
    public void justifyFillsBrokenLinesToTheEdge() throws Exception {
        Phone.run("Start");
        Image img = Phone.paint();
        int w = img.getWidth() - 1; // the status line is the last column
        int ragged = Phone.ink(img, w - 3, 0, 3, img.getHeight());
        img = Phone.run("Justify");
        assertTrue(layout.justify);
        assertTrue(Phone.ink(img, w - 3, 0, 3, img.getHeight()) > ragged + 20);
        int lh = layout.lineHeight;
        assertEquals(0, Phone.ink(img, w - 30, 2 * lh, 30, lh)); // "Chapter 1. The Island" ends its paragraph
        Phone.run("Justify");
        assertFalse(layout.justify);
    }

    @Test
    public void nextLineAlwaysAdvancesAndEndsWithMinusOne() throws Exception {
        String text = "aaa bbb-ccc\r\n\r\ndd  ee\nff";
        for(int mode = 0; mode <= 4; mode++)
            for(int u = 0; u < 2; u++)
                for(int width = 0; width < 40; width += 13) {
                    TextLayout t = over(text, mode, u == 1);
                    int rows = 0;
                    for(int at = 0, n; (n = t.nextLine(width)) >= 0; at = t.offset, rows++) {
                        assertTrue(t.offset > at);
                        assertTrue(u == 0 || t.offset % 2 == 0);
                    }
                    assertEquals(-1, t.nextLine(width));
                    assertEquals(text.length() << u, t.offset);
                    if(mode == 0)
                        assertEquals(4, rows); // one row per newline-ended item
                }
    }
}
