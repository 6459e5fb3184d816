import static org.junit.Assert.*;

import javax.microedition.lcdui.LightMeter;

import org.junit.BeforeClass;
import org.junit.Test;

/** Build 012: the light mode (0 leave, 1 dark, 2 lit) flashes the backlight through the Display. */
public class LightTest {
    static ReaderCanvas canvas;
    static LightMeter meter;

    @BeforeClass
    public static void startPhone() throws Exception {
        canvas = Phone.start();
        meter = new LightMeter(BookReaderMidlet.display);
        BookReaderMidlet.display = meter;
    }

    @Test
    public void menuKeysKeyLockAndOpeningABookSetTheLight() throws Exception {
        Phone.run("Idle mode on");
        assertEquals(0, meter.flash);
        Phone.run("Idle mode cycle");
        assertEquals(60000, meter.flash);
        meter.flash = -1;
        Phone.key(Phone.DOWN);
        assertEquals(60000, meter.flash);
        Phone.key(Phone.FIRE);
        Phone.key('9'); // "9 Key lock" in the root menu
        assertEquals(0, meter.flash);
        Phone.key('1');
        Phone.key('2');
        Phone.key('3');
        meter.flash = -1;
        canvas.openBook("0.");
        assertEquals(60000, meter.flash);
        Phone.run("Idle mode cycle"); // 2 -> 0 leaves the light alone
        meter.flash = -1;
        Phone.key(Phone.DOWN);
        assertEquals(-1, meter.flash);
    }

    @Test
    public void autoScrollKeepsTheLightAndIdleTimeoutDarkens() throws Exception {
        Phone.run("Idle mode on");
        Phone.run("Idle mode cycle");
        Phone.run("Faster"); // starts auto-scrolling
        meter.flash = -1;
        Thread.sleep(700);
        assertEquals(60000, meter.flash);
        Phone.run("Stop");
        BookReaderMidlet.setSetting("idle_action", "");
        canvas.lastActivity = 0;
        Thread.sleep(700);
        BookReaderMidlet.setSetting("idle_action", null);
        assertEquals(1, ReaderCanvas.backlightMode);
        assertEquals(0, meter.flash);
    }
}
