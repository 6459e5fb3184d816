/*
 * Exercises the key handling of the started midlet. The keyverb and codeverb settings bind keys to
 * verbs, soft keys and joystick keys drive the menu, and scroll settings change how far DOWN, UP
 * and RIGHT move. Most tests take steps from Phone.lineAndPage, which returns the line and page
 * positions below Start and leaves the text at Start, so the expected value is canvas.position
 * after one key. backToTheTop clears every setting a test may set and returns to Start.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Map;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.impl.ButtonDetaultDeviceKeyCodes;
import org.microemu.device.impl.ButtonName;

/** Key bindings, verbs, menu keys and the scroll options, through the real midlet and canvas. */
public class KeysTest {
    /**
     * The live canvas, whose position each test reads after a key.
     */
    static ReaderCanvas canvas;

    @BeforeClass
    public static void startPhone() throws Exception {
        canvas = Phone.start();
    }

    @After
    public void backToTheTop() throws Exception {
        // keyverb.2 is not listed here because the rawdigits test clears it in its own finally
        // block.
        String[] keys = {"keyverb.3", "codeverb.-8", "rawdigits", "contscroll", "inv_scrollby", "spareline", "incbotln", "mgbottom"};
        for(int i = 0; i < keys.length; i++)
            BookReaderMidlet.setSetting(keys[i], null);
        Phone.run("Start");
    }

    @Test
    public void keyverbBindsAKeyIndexToAVerb() throws Exception {
        int[] steps = Phone.lineAndPage();
        BookReaderMidlet.setSetting("keyverb.3", "pgdn");
        Phone.key('3');
        assertEquals(steps[1], canvas.position);
    }

    @Test
    public void codeverbBindsARawKeyCode() throws Exception {
        int[] steps = Phone.lineAndPage();
        BookReaderMidlet.setSetting("codeverb.-8", "pgdn");
        Phone.key(-8);
        assertEquals(steps[1], canvas.position);
    }

    @Test
    public void softKeysOpenAndCloseTheMenu() throws Exception {
        Phone.key(-6); // codeverb.-6=select
        assertFalse(Phone.reading());
        Phone.key(-7); // codeverb.-7=closemenu
        assertTrue(Phone.reading());
    }

    @Test
    public void itemVerbOfASubmenuOpensIt() throws Exception {
        // Moving down a line first makes position nonzero, so the 0 asserted below shows that the
        // Start item really ran.
        Phone.key(Phone.DOWN);
        Phone.run("Go to");
        Phone.key(Phone.FIRE); // "Start"
        assertEquals(0, canvas.position);
    }

    @Test
    public void menuKeysWrapGoBackAndEnter() throws Exception {
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE); // root menu, "Go to" selected
        Phone.key(Phone.RIGHT); // "Go to": Start .. Books
        Phone.key(Phone.LEFT); // root, "Go to" selected
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.UP); // wraps to "Books"
        Phone.key(Phone.DOWN); // wraps to "Start"
        Phone.key(Phone.FIRE);
        assertEquals(0, canvas.position);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.LEFT); // closes the root menu
        assertTrue(Phone.reading());
    }

    @Test
    public void digitStarAndPoundPickItemsByTheirFirstChar() throws Exception {
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.key('1'); // "1 Go to"
        Phone.key('1'); // "1 Start"
        assertEquals(0, canvas.position);
        // The key test screen is kept so that the "# Key test" pick in Tools can be matched
        // against it.
        Image keyTest = Phone.run("Key test");
        Phone.key(Canvas.KEY_POUND); // leaves it
        Phone.run("Tools");
        assertTrue(Phone.same(keyTest, Phone.key(Canvas.KEY_POUND))); // "# Key test"
        Phone.key(Canvas.KEY_POUND);
        Phone.run("Tools");
        Phone.key(Canvas.KEY_STAR); // "* Book info"
        Phone.key(Phone.LEFT); // closes it; in the menu it would go up to the root menu
        assertTrue(Phone.reading());
    }

    /** On a phone whose 2 key is also the joystick's up, rawdigits keeps it a digit */
    @Test
    public void rawdigitsIgnoresTheGameActionOfDigitKeys() throws Exception {
        // Reflection edits MicroEmulator's static gameActions map so that key 2 also reports the
        // game action UP. The finally block puts back the previous entry, because the map outlives
        // this test.
        Field f = ButtonDetaultDeviceKeyCodes.class.getDeclaredField("gameActions");
        f.setAccessible(true);
        Map actions = (Map)f.get(null);
        Object was = actions.put(ButtonName.KEY_NUM2, new Integer(Canvas.UP));
        try {
            int[] steps = Phone.lineAndPage();
            BookReaderMidlet.setSetting("keyverb.2", "pgdn");
            // One line down first, so that key 2 read as UP brings the position back to 0.
            Phone.key(Phone.DOWN);
            Phone.key('2'); // the joystick's up: back a line
            assertEquals(0, canvas.position);
            BookReaderMidlet.setSetting("rawdigits", "");
            Phone.key('2'); // keyverb.2
            assertEquals(steps[1], canvas.position);
        } finally {
            actions.put(ButtonName.KEY_NUM2, was);
            BookReaderMidlet.setSetting("keyverb.2", null);
        }
    }

    @Test
    public void contscrollRepeatsWhileAKeyIsHeld() throws Exception {
        int line = Phone.lineAndPage()[0];
        BookReaderMidlet.setSetting("contscroll", "");
        Phone.display().keyPressed(Phone.DOWN);
        // Waits up to 40 rounds of 50 ms, painting each round so that queued events run, until the
        // position passes one line step. Moving beyond a single line step requires the held key to
        // repeat.
        for(int i = 0; i < 40 && canvas.position <= line; i++) {
            Phone.paint();
            Thread.sleep(50);
        }
        Phone.display().keyReleased(Phone.DOWN);
        assertTrue(canvas.position > line);
    }

    @Test
    public void invScrollbySwapsLineAndPageSteps() throws Exception {
        int[] steps = Phone.lineAndPage();
        BookReaderMidlet.setSetting("inv_scrollby", "");
        Phone.key(Phone.DOWN);
        assertEquals(steps[1], canvas.position);
        Phone.key(Phone.UP);
        assertEquals(0, canvas.position);
    }

    @Test
    public void sparelineKeepsTheLastLineOnTheNextScreen() throws Exception {
        int page = Phone.lineAndPage()[1];
        BookReaderMidlet.setSetting("spareline", "");
        Phone.paint();
        Phone.key(Phone.RIGHT);
        // With spareline, RIGHT stops short of the page step because the last line is kept, and
        // one DOWN then lands exactly on the page step.
        assertTrue(canvas.position < page);
        Phone.key(Phone.DOWN);
        assertEquals(page, canvas.position);
    }

    @Test
    public void incbotlnCountsAPartialBottomLine() throws Exception {
        // Sets the bottom margin one pixel more than the leftover below the last full line, so the
        // text area ends in a partly shown line. For example, a 320-pixel canvas with 14-pixel
        // lines leaves 12, so the margin is 13, giving 21 full lines plus 13 pixels. The page step
        // is measured after this, so only incbotln can make RIGHT go further.
        BookReaderMidlet.setInt("mgbottom", canvas.getHeight() % Phone.layout().lineHeight + 1);
        int page = Phone.lineAndPage()[1];
        BookReaderMidlet.setSetting("incbotln", "");
        Phone.paint();
        Phone.key(Phone.RIGHT);
        assertTrue(canvas.position > page);
    }
}
