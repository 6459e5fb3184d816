import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Map;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.impl.ButtonDetaultDeviceKeyCodes;
import org.microemu.device.impl.ButtonName;

/** Key bindings, verbs, menu keys and the scroll options, through the real midlet and canvas. */
public class KeysTest {
    static ReaderCanvas canvas;

    @BeforeClass
    public static void startPhone() throws Exception {
        canvas = Phone.start();
    }

    @After
    public void backToTheTop() throws Exception {
        String[] keys = {"keyverb.3", "codeverb.-8", "rawdigits", "contscroll", "inv_scrollby", "spareline", "incbotln", "mgbottom"};
        for(int i = 0; i < keys.length; i++)
            BookReaderMidlet.setSetting(keys[i], null);
        Phone.run("Start");
    }

    /** @return the positions one line and one screen below the start */
    static int[] lineAndPage() throws Exception {
        Phone.run("Start");
        Phone.key(Phone.DOWN);
        int line = canvas.position;
        Phone.run("Start");
        Phone.key(Phone.RIGHT);
        int page = canvas.position;
        Phone.run("Start");
        return new int[] {line, page};
    }

    @Test
    public void keyverbBindsAKeyIndexToAVerb() throws Exception {
        int[] steps = lineAndPage();
        BookReaderMidlet.setSetting("keyverb.3", "pgdn");
        Phone.key('3');
        assertEquals(steps[1], canvas.position);
    }

    @Test
    public void codeverbBindsARawKeyCode() throws Exception {
        int[] steps = lineAndPage();
        BookReaderMidlet.setSetting("codeverb.-8", "pgdn");
        Phone.key(-8);
        assertEquals(steps[1], canvas.position);
    }

    @Test
    public void softKeysOpenAndCloseTheMenu() throws Exception {
        Phone.key(-6); // codeverb.-6=select
        assertEquals(2, canvas.mode);
        Phone.key(Phone.FIRE); // into "Go to"
        Phone.key(-7); // codeverb.-7=closemenu
        assertEquals(0, canvas.mode);
    }

    @Test
    public void itemVerbOfASubmenuOpensIt() throws Exception {
        Phone.run("Go to");
        assertEquals(2, canvas.mode);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE); // "End"
        assertTrue(canvas.position > canvas.totalLength / 2);
    }

    @Test
    public void menuKeysWrapGoBackAndEnter() throws Exception {
        Phone.key(Phone.FIRE); // root menu, "Go to" selected
        Phone.key(Phone.RIGHT); // "Go to": Start .. Books
        Phone.key(Phone.UP); // wraps to "Books"
        Phone.key(Phone.DOWN); // wraps to "Start"
        Phone.key(Phone.DOWN); // "End"
        Phone.key(Phone.LEFT); // root
        assertEquals(2, canvas.mode);
        Phone.key(Phone.FIRE); // "Go to" again, "Start" selected
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE); // "End"
        assertTrue(canvas.position > canvas.totalLength / 2);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.LEFT);
        assertEquals(0, canvas.mode);
    }

    @Test
    public void digitStarAndPoundPickItemsByTheirFirstChar() throws Exception {
        Phone.key(Phone.FIRE);
        Phone.key('1'); // "1 Go to"
        Phone.key('2'); // "2 End"
        assertTrue(canvas.position > canvas.totalLength / 2);
        Phone.run("Tools");
        Phone.key(Canvas.KEY_POUND); // "# Key test"
        assertEquals(3, canvas.mode);
        assertEquals(0, canvas.inputCode);
        Phone.key(Canvas.KEY_POUND);
        Phone.run("Tools");
        Phone.key(Canvas.KEY_STAR); // "* Book info"
        assertEquals(1, canvas.inputCode);
        Phone.key(Phone.FIRE);
        assertEquals(0, canvas.mode);
    }

    /** On a phone whose 2 key is also the joystick's up, rawdigits keeps it a digit */
    @Test
    public void rawdigitsIgnoresTheGameActionOfDigitKeys() throws Exception {
        Field f = ButtonDetaultDeviceKeyCodes.class.getDeclaredField("gameActions");
        f.setAccessible(true);
        Map actions = (Map)f.get(null);
        Object was = actions.put(ButtonName.KEY_NUM2, new Integer(Canvas.UP));
        try {
            int[] steps = lineAndPage();
            BookReaderMidlet.setSetting("keyverb.2", "pgdn");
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
        int line = lineAndPage()[0];
        BookReaderMidlet.setSetting("contscroll", "");
        Phone.display().keyPressed(Phone.DOWN);
        for(int i = 0; i < 40 && canvas.position <= line; i++) {
            Phone.paint();
            Thread.sleep(50);
        }
        Phone.display().keyReleased(Phone.DOWN);
        assertTrue(canvas.position > line);
    }

    @Test
    public void invScrollbySwapsLineAndPageSteps() throws Exception {
        int[] steps = lineAndPage();
        BookReaderMidlet.setSetting("inv_scrollby", "");
        Phone.key(Phone.DOWN);
        assertEquals(steps[1], canvas.position);
        Phone.key(Phone.UP);
        assertEquals(0, canvas.position);
    }

    @Test
    public void sparelineKeepsTheLastLineOnTheNextScreen() throws Exception {
        int page = lineAndPage()[1];
        BookReaderMidlet.setSetting("spareline", "");
        Phone.paint();
        Phone.key(Phone.RIGHT);
        assertTrue(canvas.position < page);
        Phone.key(Phone.DOWN);
        assertEquals(page, canvas.position);
    }

    @Test
    public void incbotlnCountsAPartialBottomLine() throws Exception {
        BookReaderMidlet.setInt("mgbottom", canvas.getHeight() % canvas.layout.lineHeight + 1);
        int page = lineAndPage()[1];
        BookReaderMidlet.setSetting("incbotln", "");
        Phone.paint();
        Phone.key(Phone.RIGHT);
        assertTrue(canvas.position > page);
    }
}
