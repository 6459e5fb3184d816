import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The light mode (0 leave, 1 off, 2 on; "Idle mode" items) driving the phone's backlight where the
 * builds that control it do: the menu, the key lock, keys, opening a book, auto-scroll and the idle
 * timeout. A build's test extends it with its own light.
 */
public abstract class BacklightTestBase {
    static ReaderCanvas canvas;

    /** @return whether the phone's light is on */
    abstract boolean lit();

    /** Turns the phone's light off behind the reader's back */
    abstract void darken();

    @BeforeClass
    public static void startPhone() throws Exception {
        canvas = Phone.start();
    }

    /** Sets mode 2 through the menu: "on" sets 1, the cycle steps it to 2 */
    static void lightOn() throws Exception {
        Phone.run("Idle mode on");
        Phone.run("Idle mode cycle");
    }

    @Test
    public void menuTurnsTheLightOffAndOn() throws Exception {
        Phone.run("Idle mode on");
        // Mode 1 turns the light off.
        assertFalse(lit());
        Phone.run("Idle mode cycle");
        assertTrue(lit());
        assertEquals(2, BookReaderMidlet.getInt("idlemode", 0));
    }

    @Test
    public void keyLockDarkensAndAKeyOrTheOpenedBookRelights() throws Exception {
        lightOn();
        Phone.key(Phone.FIRE);
        Phone.key('9'); // "9 Key lock" in the root menu
        assertFalse(lit());
        // The unlock sequence, then a key on the unlocked reader, which relights.
        Phone.key('1');
        Phone.key('2');
        Phone.key('3');
        Phone.key(Phone.DOWN);
        assertTrue(lit());
        // Darkened first, so the next check shows that opening the book relit it, not the key
        // before.
        darken();
        canvas.openBook("0.");
        assertTrue(lit());
    }

    @Test
    public void autoScrollKeepsTheLightOn() throws Exception {
        lightOn();
        Phone.run("Faster"); // starts auto-scrolling
        darken();
        // the next step comes after the delay per line (longer on a shorter screen) and a worker round
        for(int ms = 0; ms < 2000 && !lit(); ms += 100)
            Thread.sleep(100);
        assertTrue(lit());
        Phone.run("Stop");
    }

    @Test
    public void idleTimeoutTurnsTheLightOff() throws Exception {
        lightOn();
        // An empty idle_action with idle_time 0 makes the timeout set mode 1 at the worker's next
        // round.
        BookReaderMidlet.setSetting("idle_action", "");
        BookReaderMidlet.setInt("idle_time", 0);
        for(int ms = 0; ms < 3000 && ReaderCanvas.backlightMode != 1; ms += 50) // the worker's next round
            Thread.sleep(50);
        // Restored before the asserts, so a failure does not leave the timeout running for later
        // tests.
        BookReaderMidlet.setSetting("idle_action", null);
        BookReaderMidlet.setSetting("idle_time", null);
        assertEquals(1, ReaderCanvas.backlightMode);
        assertFalse(lit());
    }

    @Test
    public void modeZeroLeavesTheLightAlone() throws Exception {
        lightOn();
        Phone.run("Idle mode cycle"); // 2 -> 0
        assertEquals(0, ReaderCanvas.backlightMode);
        darken();
        // In mode 0 a key leaves the light as it is.
        Phone.key(Phone.DOWN);
        assertFalse(lit());
    }
}
