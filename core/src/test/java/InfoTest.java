import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Key test, book info and transient messages, through the real midlet and canvas. */
public class InfoTest {
    static ReaderCanvas canvas;

    @BeforeClass
    public static void startPhone() throws Exception {
        canvas = Phone.start();
    }

    /** @return the text of the input screen, as the canvas encoded it */
    static String screen() {
        return new String(canvas.keyBuffer, 0, 60);
    }

    @Test
    public void keyTestShowsEachKeyCodeUntilPound() throws Exception {
        Phone.run("Key test");
        assertTrue(screen().startsWith(UiStrings.keyTestPrompt));
        Phone.key('5');
        assertTrue(screen().startsWith(UiStrings.keyCodeLabel + "53\n"));
        Phone.key(Phone.LEFT);
        assertTrue(screen().startsWith(UiStrings.keyCodeLabel + Phone.LEFT + "\n"));
        assertEquals(3, canvas.mode);
        Phone.key(Canvas.KEY_POUND);
        assertEquals(0, canvas.mode);
    }

    @Test
    public void bookInfoShowsThePositionWhileItsKeyIsHeld() throws Exception {
        Phone.run("Start");
        Phone.key(Phone.RIGHT);
        BookReaderMidlet.setSetting("keyverb.2", "item." + Phone.item("Book info"));
        Phone.display().keyPressed('2');
        Phone.paint();
        assertEquals(3, canvas.mode);
        String info = UiStrings.positionLabel + canvas.position + "/" + canvas.totalLength + " (";
        assertTrue(screen().indexOf(info) > 0);
        Phone.display().keyReleased('2');
        Phone.settle();
        assertEquals(0, canvas.mode);
        BookReaderMidlet.setSetting("keyverb.2", null);
    }

    @Test
    public void messagesShowBrieflyInTheStatusBar() throws Exception {
        int ink = Phone.ink(Phone.run("Store position"));
        assertEquals(UiStrings.savedMessage, canvas.message);
        canvas.tickCount += 3; // about a second later
        Thread.sleep(400);
        assertEquals(0, canvas.messageUntil);
        assertTrue(Phone.ink(Phone.paint()) != ink);
    }
}
