import static org.junit.Assert.*;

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
        Phone.run("On timeout: nothing");
    }

    @Test
    public void cycleStepsThroughTheModesWithTheirMessages() throws Exception {
        String[] messages = {UiStrings.lightOff, UiStrings.lightOn, UiStrings.lightDefault};
        for(int i = 0; i < 3; i++) {
            int mode = (ReaderCanvas.backlightMode + 1) % 3;
            Phone.run("Idle mode cycle");
            assertEquals(mode, ReaderCanvas.backlightMode);
            assertEquals(mode, BookReaderMidlet.getInt("idlemode", -1));
            assertEquals(messages[(mode + 2) % 3], canvas.message);
        }
    }

    @Test
    public void onSetsModeOne() throws Exception {
        Phone.run("Idle mode on");
        assertEquals(1, ReaderCanvas.backlightMode);
        assertEquals(UiStrings.lightOff, canvas.message);
        Phone.run("Idle mode cycle");
        assertEquals(2, BookReaderMidlet.getInt("idlemode", -1));
    }

    /** Lets idle_time minutes pass without keys */
    static void idleFor(int minutes) throws Exception {
        BookReaderMidlet.setInt("idle_time", minutes);
        canvas.lastActivityTime -= minutes * 60000 + 1000;
        Thread.sleep(400);
    }

    @Test
    public void timeoutGoesIdle() throws Exception {
        Phone.run("On timeout: idle");
        ReaderCanvas.backlightMode = 0;
        idleFor(5);
        assertEquals(1, ReaderCanvas.backlightMode);
    }

    @Test
    public void timeoutExits() throws Exception {
        Phone.run("On timeout: exit");
        idleFor(1);
        System.err.println("DBG " + BookReaderMidlet.getSetting("idle_action") + " " + canvas.thread + " " + MIDletBridge.getCurrentMIDlet() + " " + Phone.current() + " mode " + canvas.mode + " shown " + canvas.isShown());
        assertNotSame(BookReaderMidlet.instance, MIDletBridge.getCurrentMIDlet());
        canvas = Phone.restart();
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
        Phone.enter("");
        assertEquals(7, BookReaderMidlet.getInt("idle_time", 0));
        assertSame(canvas, Phone.current());
    }
}
