/*
 * Checks the status bar kinds, hiding the bar until a bound key is held, the text margins and the
 * loading hourglass, all on one started phone. The tests find these features by counting ink in
 * columns, rows and rectangles of the painted image. Each test may change the settings listed in
 * KEYS, and the @After method clears all of them and goes back to the start, so no test affects
 * the next. The hourglass test watches every frame the emulator paints by reaching into the
 * emulator's private display context.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/** Status bar kinds, on demand; margins, the hourglass. */
public class StatusBarTest {
    static ReaderCanvas canvas;
    static TextLayout layout;
    /**
     * These are all the settings the tests below change; any new setting a test changes must be
     * added here, or it will carry over into later tests.
     */
    static final String[] KEYS = {"sbpos", "sbhide", "infobar", "ampm", "mgleft", "mgright", "mgtop", "mgbottom"};

    @BeforeClass
    public static void startPhone() throws Exception {
        canvas = Phone.start();
        layout = Phone.layout();
        Phone.run("Start");
    }

    @After
    public void clear() throws Exception {
        for(int i = 0; i < KEYS.length; i++)
            BookReaderMidlet.setSetting(KEYS[i], null);
        Phone.run("Start");
    }

    /** @return whether the progress line runs down the right edge, rows 0 to h - 1 */
    static boolean rightLine(Image img, int h) {
        // Counts as a line when more than a third of the rows are inked; for example, with h = 300
        // that is at least 101 ink pixels in the last column.
        return Phone.ink(img, img.getWidth() - 1, 0, 1, h) > h / 3;
    }

    /** @return whether row y is mostly ink */
    static boolean row(Image img, int y) {
        // Any row with ink in more than a third of its width counts, for example more than 80
        // pixels on a screen 240 wide.
        return Phone.ink(img, 0, y, img.getWidth(), 1) > img.getWidth() / 3;
    }

    @Test
    public void kindItemCyclesLineAtTheRightLineAtTheBottomInfoBar() throws Exception {
        Image img = Phone.paint();
        int h = img.getHeight(), lh = layout.lineHeight;
        // By default there is a line at the right edge and no line along the bottom.
        assertTrue(rightLine(img, h) && !row(img, h - 1));
        img = Phone.run("Status bar kind");
        assertTrue(!rightLine(img, h) && row(img, h - 1));
        img = Phone.run("Status bar kind"); // the info bar: text, then the frame of a progress bar
        // The info bar takes one line height at the bottom, so both its top row and its last row
        // are inked.
        assertTrue(!rightLine(img, h) && row(img, h - lh) && row(img, h - 1));
        // The leftmost 20 columns of that strip hold more than 20 ink pixels, which is the text in
        // front of the frame.
        assertTrue(Phone.ink(img, 0, h - lh, 20, lh) > 20);
        img = Phone.run("Status bar kind");
        // The third step brings the cycle back to the right-edge line.
        assertTrue(rightLine(img, h));
    }

    @Test
    public void onDemandHidesTheBarUntilAKeyBoundToShowItIsHeld() throws Exception {
        int h = canvas.getHeight();
        assertFalse(rightLine(Phone.run("Only on demand"), h));
        // Binds the key '2' to the "Show status bar" item by its index, so that holding the key
        // shows the hidden bar.
        BookReaderMidlet.setSetting("keyverb.2", "item." + Phone.item("Show status bar"));
        Phone.display().keyPressed('2');
        assertTrue(rightLine(Phone.paint(), h));
        Phone.display().keyReleased('2');
        assertFalse(rightLine(Phone.paint(), h));
        // The binding is removed before on-demand mode is switched back off.
        BookReaderMidlet.setSetting("keyverb.2", null);
        assertTrue(rightLine(Phone.run("Only on demand"), h));
    }

    @Test
    public void marginsKeepTheTextOffTheEdges() throws Exception {
        BookReaderMidlet.setInt("mgleft", 20);
        BookReaderMidlet.setInt("mgright", 30);
        BookReaderMidlet.setInt("mgtop", 25);
        BookReaderMidlet.setInt("mgbottom", 35);
        Image img = Phone.paint();
        // Each strip below must be blank: 20 columns on the left, 30 on the right, 25 rows at the
        // top and 35 at the bottom.
        int w = img.getWidth() - 1, h = img.getHeight(); // the status line is the last column
        assertEquals(0, Phone.ink(img, 0, 0, 20, h));
        assertEquals(0, Phone.ink(img, w - 30, 0, 30, h));
        assertEquals(0, Phone.ink(img, 0, 0, w, 25));
        assertEquals(0, Phone.ink(img, 0, h - 35, w, 35));
        // The text area is what remains inside the margins: it is w - 50 columns wide (20 + 30)
        // and h - 60 rows high (25 + 35).
        assertTrue(Phone.ink(img, 20, 25, w - 50, h - 60) > 500);
    }

    @Test
    public void hourglassWhileAChunkLoads() throws Exception {
        Phone.run("Invert colours"); // the blank hourglass shows on a dark page
        J2SEDeviceDisplay device = (J2SEDeviceDisplay)DeviceFactory.getDevice().getDeviceDisplay();
        // The emulator keeps its display component in a private field, so reflection reads it to
        // attach a listener for every painted frame.
        Field context = J2SEDeviceDisplay.class.getDeclaredField("context");
        context.setAccessible(true);
        DisplayComponent screen = ((EmulatorContext)context.get(device)).getDisplayComponent();
        // the canvas's middle in the screen under the phone's bars, unless it is full screen
        final int x = canvas.getWidth() / 2 - 8, cy = canvas.getHeight() / 2 - 8;
        // The frames cover the whole screen, so when the canvas is shorter than the full height, y
        // is shifted down by the top of the canvas's painted area.
        final int y = cy + (canvas.getHeight() < device.getFullHeight() ? device.getDisplayPaintable().y : 0);
        // A one-element array lets the listener raise the count from inside the anonymous class.
        final int[] hourglass = {0};
        DisplayRepaintListener frames = new DisplayRepaintListener() {
            public void repaintInvoked(MutableImage img) { // each frame the phone paints
                int white = 0;
                for(int i = 0; i < 16 * 16; i++)
                    if(Phone.pixel(img, x + i % 16, y + i / 16) == 0xFFFFFF)
                        white++;
                // A frame counts only when all 256 pixels of the square are white.
                if(white == 16 * 16)
                    hourglass[0]++;
            }
        };
        screen.addDisplayRepaintListener(frames);
        Image end = Phone.run("End"); // loads the last chunk
        // The listener is removed right after the run, so later tests' frames are not counted.
        screen.removeDisplayRepaintListener(frames);
        assertTrue(hourglass[0] > 0);
        // The final image uses the canvas's own coordinates, cy and not y, and the square is no
        // longer fully inked.
        assertTrue(Phone.ink(end, x, cy, 16, 16) < 16 * 16); // loaded: text again
        Phone.run("Invert colours");
    }
}
