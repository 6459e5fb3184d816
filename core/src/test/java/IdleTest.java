/*
 * The tests share one canvas and drive it through menu commands, checking
 * ReaderCanvas.backlightMode and the stored "idlemode" and "idle_time" settings. A timeout is made
 * due by setting "idle_time" to 0 and then polling for up to 3000 ms in 50 ms steps, which waits
 * for the worker's next round. After each test the timeout settings are cleared. If a test made
 * the midlet exit, the settings are saved and the phone is restarted, which gives a new canvas.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The idle menu, the idle timeout and the idle-time box, through the real midlet and canvas. */
public class IdleTest {
    static ReaderCanvas canvas;

    @BeforeClass
    public static void startPhone() throws Exception {
        canvas = Phone.start();
    }

    @After
    public void noTimeout() throws Exception {
        BookReaderMidlet.setSetting("idle_action", null);
        BookReaderMidlet.setSetting("idle_time", null);
        // After timeoutExits the current midlet is no longer the reader, so the later tests need a
        // restarted phone.
        if(MIDletBridge.getCurrentMIDlet() != BookReaderMidlet.instance) {
            BookReaderMidlet.saveSettings(false);
            canvas = Phone.restart();
        }
    }

    @Test
    public void cycleStepsThroughTheModesWithTheirMessages() throws Exception {
        Image page = Phone.run("Start"); // and no message
        Image[] shown = new Image[3];
        for(int i = 0; i < 3; i++) {
            // The modes cycle modulo 3, so from 2 the next mode is 0.
            int mode = (ReaderCanvas.backlightMode + 1) % 3;
            // Each image is stored under the mode it shows, so the three messages can be compared
            // afterwards.
            shown[mode] = Phone.run("Idle mode cycle");
            assertEquals(mode, ReaderCanvas.backlightMode);
            assertEquals(mode, BookReaderMidlet.getInt("idlemode", -1));
            assertFalse(Phone.same(page, shown[mode]));
        }
        // Each pair of the three mode messages must differ.
        assertFalse(Phone.same(shown[0], shown[1]) || Phone.same(shown[1], shown[2]) || Phone.same(shown[2], shown[0]));
    }

    @Test
    public void onSetsModeOne() throws Exception {
        Image page = Phone.run("Start"); // and no message
        // Starting from 2 separates "on" from the cycle: the cycle would step to 0, while "on"
        // gives 1.
        ReaderCanvas.backlightMode = 2;
        assertFalse(Phone.same(page, Phone.run("Idle mode on")));
        assertEquals(1, ReaderCanvas.backlightMode);
        assertEquals(1, BookReaderMidlet.getInt("idlemode", -1));
    }

    @Test
    public void timeoutGoesIdleAfterIdleTimeMinutes() throws Exception {
        Phone.run("On timeout: idle");
        ReaderCanvas.backlightMode = 0;
        BookReaderMidlet.setInt("idle_time", 1);
        // With a one-minute idle time, 400 ms must not trigger the idle action.
        Thread.sleep(400);
        assertEquals(0, ReaderCanvas.backlightMode); // not yet a minute
        BookReaderMidlet.setInt("idle_time", 0);
        for(int ms = 0; ms < 3000 && ReaderCanvas.backlightMode != 1; ms += 50) // the worker's next round
            Thread.sleep(50);
        assertEquals(1, ReaderCanvas.backlightMode);
    }

    @Test
    public void timeoutExits() throws Exception {
        Phone.run("On timeout: exit");
        BookReaderMidlet.setInt("idle_time", 0);
        // Polls until the emulator's current midlet is no longer the reader, for at most 3000 ms.
        for(int ms = 0; ms < 3000 && MIDletBridge.getCurrentMIDlet() == BookReaderMidlet.instance; ms += 50)
            Thread.sleep(50);
        assertNotSame(BookReaderMidlet.instance, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void idleTimeBoxSetsMinutesAndIgnoresAnEmptyEntry() throws Exception {
        Phone.run("Idle time");
        TextBox box = (TextBox)Phone.current();
        assertEquals(UiStrings.idleTimeTitle, box.getTitle());
        Phone.enter("7");
        assertEquals(7, BookReaderMidlet.getInt("idle_time", 0));
        Phone.run("Idle time");
        assertEquals("7", ((TextBox)Phone.current()).getString());
        // An empty entry returns to the canvas and keeps the earlier 7.
        Phone.enter("");
        assertEquals(7, BookReaderMidlet.getInt("idle_time", 0));
        assertSame(canvas, Phone.current());
    }
}
