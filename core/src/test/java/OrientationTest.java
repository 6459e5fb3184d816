import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The page turned a quarter turn either way, the device font, and what follows the turn. */
public class OrientationTest {
    static ReaderCanvas canvas;
    static TextLayout layout;
    static final String[] TURNS = {"Upright", "Turned right", "Turned left"};

    @BeforeClass
    public static void startPhone() throws Exception {
        canvas = Phone.start();
        layout = Phone.layout();
        Phone.run("Start");
    }

    /** Runs an item through a binding of the raw key code, which holds in every orientation */
    static Image run(String label) throws Exception {
        BookReaderMidlet.setSetting("codeverb.49", "item." + Phone.item(label));
        Image img = Phone.key('1');
        BookReaderMidlet.setSetting("codeverb.49", null);
        return img;
    }

    @After
    public void upright() throws Exception {
        BookReaderMidlet.setSetting("devfont", null);
        BookReaderMidlet.setSetting("sbpos", null);
        run("Upright");
    }

    /**
     * @return how many pixels of the first line (the title, shorter than the screen) differ from
     * the upright page's, turned a quarter turn: 0 none, 1 right (clockwise), 2 left
     */
    static int differ(Image up, Image img, int turn) {
        int w = img.getWidth(), h = img.getHeight(), n = 0;
        for(int x = 0; x < Math.min(w, h) - 1; x++) // along the line, short of the status line
            for(int y = 0; y < layout.fontHeight; y++)
                if(Phone.pixel(up, x, y) != Phone.pixel(img, turn == 0 ? x : turn == 1 ? w - 1 - y : y,
                        turn == 0 ? y : turn == 1 ? x : h - 1 - x))
                    n++;
        return n;
    }

    @Test
    public void turnsRotateTheTextGlyphByGlyph() throws Exception {
        Image up = run("Upright");
        for(int turn = 1; turn < 3; turn++) {
            Image img = run(TURNS[turn]);
            assertEquals(turn, layout.fontInfo[3]);
            assertEquals(0, layout.fontInfo[0]);
            assertTrue(differ(up, img, turn) < 5 && differ(up, img, 0) > 200);
        }
    }

    @Test
    public void deviceFontDrawsUpright() throws Exception {
        Image up = run("Upright");
        run("Turned right");
        Image img = run("Device font");
        assertTrue(layout.fontInfo[0] != 0);
        assertEquals(0, layout.fontInfo[3]);
        assertTrue(differ(up, img, 0) < 5);
        assertTrue(differ(up, run("Device font"), 1) < 5);
    }

    /** @return whether the line x, y, w, h is mostly ink */
    static boolean drawn(Image img, int[] line) {
        return Phone.ink(img, line[0], line[1], line[2], line[3]) > (line[2] + line[3]) / 3;
    }

    @Test
    public void statusBarFollowsTheTurn() throws Exception {
        for(int turn = 0; turn < 3; turn++) {
            Image img = run(TURNS[turn]);
            int w = img.getWidth(), h = img.getHeight();
            // the progress line along the page's right edge: screen right, bottom, top
            int[][] edge = {{w - 1, 0, 1, h}, {0, h - 1, w, 1}, {0, 0, w, 1}};
            // the info bar's outer edge, along the page's bottom: screen bottom, left, right
            int[][] bar = {{0, h - 1, w, 1}, {0, 0, 1, h}, {w - 1, 0, 1, h}};
            assertTrue(drawn(img, edge[turn]));
            BookReaderMidlet.setInt("sbpos", 2);
            img = Phone.paint();
            for(int side = 0; side < 3; side++)
                assertEquals(side == turn, drawn(img, bar[side]));
            BookReaderMidlet.setSetting("sbpos", null);
        }
    }

    @Test
    public void menuIconsFollowTheTurn() throws Exception {
        Field icons = null; // the canvas's strip of five square icons
        Field[] fields = ReaderCanvas.class.getDeclaredFields();
        for(int i = 0; i < fields.length; i++) {
            fields[i].setAccessible(true);
            Object v = fields[i].get(canvas);
            if(v instanceof Image && ((Image)v).getHeight() == 5 * ((Image)v).getWidth())
                icons = fields[i];
        }
        Image blank = (Image)icons.get(canvas), black = Image.createImage(blank.getWidth(), blank.getHeight());
        Graphics g = black.getGraphics();
        g.fillRect(0, 0, black.getWidth(), black.getHeight());
        for(int turn = 0; turn < 3; turn++) {
            run(TURNS[turn]);
            Phone.key(Phone.FIRE); // the root menu
            Image plain = Phone.paint();
            icons.set(canvas, black);
            Image drawn = Phone.paint();
            icons.set(canvas, blank);
            Phone.key(-7); // closes the menu
            // the icons in a band on the page's left, kept free of text: screen left, top, bottom
            int w = plain.getWidth(), h = plain.getHeight(), size = black.getWidth();
            int[][] bands = {{0, 0, size, h}, {0, 0, w, size}, {0, h - size, w, size}};
            int[] r = bands[turn];
            assertTrue(Phone.ink(plain, r[0], r[1], r[2], r[3]) <= 4 * size); // at most the selection frame
            int inBand = Phone.ink(drawn, r[0], r[1], r[2], r[3]) - Phone.ink(plain, r[0], r[1], r[2], r[3]);
            assertTrue(inBand >= 2 * size * size);
            assertEquals(Phone.ink(plain) + inBand, Phone.ink(drawn));
        }
    }
}
