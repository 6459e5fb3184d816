/*
 * Drives the started midlet with keys and menu items and compares painted screens. In the key
 * test, each key gives its own screen, the same key gives the same screen, and pound returns to
 * the page. Book info shows only while its bound key is down. The message from Store position
 * clears within the polling window.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Key test, book info and transient messages, through the real midlet and canvas. */
public class InfoTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Test
    public void keyTestShowsEachKeyCodeUntilPound() throws Exception {
        Image page = Phone.paint();
        Image prompt = Phone.run("Key test");
        Image five = Phone.key('5');
        assertFalse(Phone.same(page, prompt) || Phone.same(prompt, five) || Phone.same(five, Phone.key('6')));
        assertTrue(Phone.same(five, Phone.key('5')));
        assertTrue(Phone.same(page, Phone.key(Canvas.KEY_POUND)));
    }

    @Test
    public void bookInfoShowsWhileItsKeyIsHeld() throws Exception {
        Phone.run("Start");
        Phone.key(Phone.RIGHT);
        Image page = Phone.paint();
        BookReaderMidlet.setSetting("keyverb.2", "item." + Phone.item("Book info"));
        // Press and release are sent separately, unlike Phone.key, so the screen can be painted
        // while key 2 is still held.
        Phone.display().keyPressed('2');
        assertFalse(Phone.same(page, Phone.paint()));
        Phone.display().keyReleased('2');
        assertTrue(Phone.same(page, Phone.paint()));
        BookReaderMidlet.setSetting("keyverb.2", null);
    }

    @Test
    public void messagesShowBriefly() throws Exception {
        Image page = Phone.run("Start");
        assertFalse(Phone.same(page, Phone.run("Store position"))); // "Saved"
        // Polls up to 30 times at 50 ms, about 1.5 s, painting each time until the page returns.
        for(int i = 0; i < 30 && !Phone.same(page, Phone.paint()); i++)
            Thread.sleep(50);
        assertTrue(Phone.same(page, Phone.paint()));
    }
}
