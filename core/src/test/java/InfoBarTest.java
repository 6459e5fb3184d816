/*
 * Checks the info bar that the status bar paints on the screen's bottom line. Each check sets the
 * infobar template, paints the real canvas and compares its pixels with text drawn through the
 * canvas's own TextLayout. startPhone fetches the shared layout once and moves to Start. clear
 * resets every setting a test touched and returns to Start, so each test begins from the defaults.
 */
import static org.junit.Assert.*;

import java.util.Calendar;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The info-bar template of the status bar (builds whose info bar takes it). */
public class InfoBarTest {
    /**
     * The canvas's layout. assertInfo reuses its font, lineHeight and drawChars so that the
     * reference text is drawn exactly as the screen draws it.
     */
    static TextLayout layout;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        layout = Phone.layout();
        Phone.run("Start");
    }

    @After
    public void clear() throws Exception {
        BookReaderMidlet.setSetting("infobar", null);
        BookReaderMidlet.setSetting("sbpos", null);
        BookReaderMidlet.setSetting("ampm", null);
        Phone.run("Start");
    }

    /** Asserts that the info bar shows left at its left end and right at its right end */
    static void assertInfo(String template, String left, String right) throws Exception {
        BookReaderMidlet.setSetting("infobar", template);
        Image img = Phone.paint();
        int w = img.getWidth(), h = img.getHeight(), lh = layout.lineHeight;
        Image ref = Image.createImage(w, h);
        Graphics g = ref.getGraphics();
        g.setFont(layout.font);
        char[] l = left.toCharArray(), r = right.toCharArray();
        int lw = layout.charsWidth(l, 0, l.length), rw = layout.charsWidth(r, 0, r.length);
        layout.drawChars(g, l, 0, l.length, 0, h - lh, w, lh);
        layout.drawChars(g, r, 0, r.length, w - rw, h - lh, w, lh);
        // Only the two end strips of the bottom line are compared. The left lw columns and the
        // right rw columns go side by side into one array with rows lw + rw wide. With lw 30 and
        // rw 25, rows are 55 long and the right strip starts at index 30. An empty right string
        // makes rw 0, so only the left end is checked.
        int[] a = new int[(lw + rw) * lh], b = new int[(lw + rw) * lh];
        img.getRGB(a, 0, lw + rw, 0, h - lh, lw, lh);
        ref.getRGB(b, 0, lw + rw, 0, h - lh, lw, lh);
        img.getRGB(a, lw, lw + rw, w - rw, h - lh, rw, lh);
        ref.getRGB(b, lw, lw + rw, w - rw, h - lh, rw, lh);
        assertArrayEquals(template, b, a);
    }

    @Test
    public void infoBarTemplate() throws Exception {
        // Setting sbpos to 2 makes the info bar appear, which assertInfo then reads from the
        // bottom line.
        BookReaderMidlet.setInt("sbpos", 2);
        Phone.run("Position");
        Phone.enter("400"); // 8.28 % of 4831
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY), min = now.get(Calendar.MINUTE);
        // Builds the 24-hour clock text with zero padding, so 9:05 becomes "09:05".
        String time = (hour < 10 ? "0" : "") + hour + (min < 10 ? ":0" : ":") + min;
        assertInfo(null, time, "");
        assertInfo("%=t", "8%", time);
        assertInfo("%%", "8%", "");
        assertInfo("%%%=t", "08.2%", time);
        assertInfo("%%%%", "08.27%", "");
        BookReaderMidlet.setSetting("ampm", "");
        // Converts the hour to 12-hour form: 13 becomes 1, 0 becomes 12 through abs(0 - 12), and
        // 12 stays 12.
        hour = hour > 12 || hour == 0 ? Math.abs(hour - 12) : hour;
        assertInfo("t=", (hour < 10 ? "0" : "") + hour + (min < 10 ? ":0" : ":") + min, "");
    }
}
