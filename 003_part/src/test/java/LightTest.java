import static org.junit.Assert.*;

import com.motorola.funlight.FunLight;
import com.motorola.multimedia.Lighting;

import org.junit.BeforeClass;
import org.junit.Test;

/** Build 003: the light mode (0 leave, 1 off, 2 on) drives the Motorola backlight and FunLight. */
public class LightTest {
    static ReaderCanvas canvas;

    @BeforeClass
    public static void startPhone() throws Exception {
        canvas = Phone.start();
    }

    /** Sets mode 2 (on) through the menu: "on" sets 1, the cycle steps it to 2 */
    static void lightOn() throws Exception {
        Phone.run("Idle mode on");
        Phone.run("Idle mode cycle");
    }

    @Test
    public void menuTurnsTheLightOffWithFunLightAndOnAgain() throws Exception {
        FunLight.setColor(0xFFFFFF);
        Phone.run("Idle mode on");
        assertFalse(Lighting.on);
        assertEquals(0, FunLight.color);
        Phone.run("Idle mode cycle");
        assertTrue(Lighting.on);
        assertEquals(2, BookReaderMidlet.getInt("idlemode", 0));
    }

    @Test
    public void keyLockDarkensAndAKeyOrTheOpenedBookRelights() throws Exception {
        lightOn();
        Phone.key(Phone.FIRE);
        Phone.key('9'); // "9 Key lock" in the root menu
        assertFalse(Lighting.on);
        Phone.key('1');
        Phone.key('2');
        Phone.key('3');
        Phone.key(Phone.DOWN);
        assertTrue(Lighting.on);
        Lighting.backlightOff();
        canvas.openBook("0.");
        assertTrue(Lighting.on);
    }

    @Test
    public void autoScrollKeepsTheLightOnAndIdleTimeoutTurnsItOff() throws Exception {
        lightOn();
        Phone.run("Faster"); // starts auto-scrolling
        Lighting.backlightOff();
        Thread.sleep(700);
        assertTrue(Lighting.on);
        Phone.run("Stop");
        BookReaderMidlet.setSetting("idle_action", "");
        canvas.lastActivity = 0;
        Thread.sleep(700);
        BookReaderMidlet.setSetting("idle_action", null);
        assertEquals(1, ReaderCanvas.backlightMode);
        assertFalse(Lighting.on);
    }

    @Test
    public void modeZeroLeavesTheLightAlone() throws Exception {
        lightOn();
        Phone.run("Idle mode cycle"); // 2 -> 0
        assertEquals(0, ReaderCanvas.backlightMode);
        Lighting.backlightOff();
        Phone.key(Phone.DOWN);
        assertFalse(Lighting.on);
    }
}
