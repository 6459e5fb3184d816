import static org.junit.Assert.*;

import java.io.InputStream;

import org.junit.Test;

import com.nokia.mid.ui.DeviceControl;

/** Build 013: the light mode on the Nokia backlight at the "blint" level, the sound while auto-scrolling. */
public class NokiaTest extends BacklightTestBase {
    boolean lit() {
        return DeviceControl.lightLevel > 0;
    }

    void darken() {
        DeviceControl.setLights(0, 0);
    }

    /** Here auto-scrolling plays /blon.imy where the others relight */
    @Test
    public void autoScrollKeepsTheLightOn() throws Exception {
        lightOn();
        Phone.run("Faster"); // starts auto-scrolling
        darken();
        int at = canvas.position;
        // Waits up to 2 s, 100 ms at a time, for the first auto-scroll step.
        for(int ms = 0; ms < 2000 && canvas.position == at; ms += 100)
            Thread.sleep(100);
        // One more wait, so the step's sound has come before the light is checked.
        Thread.sleep(100);
        assertTrue(canvas.position > at); // a step came, and with it the sound, not the light
        assertFalse(lit());
        InputStream sound = ReaderCanvas.class.getResourceAsStream(canvas.soundFiles[0]);
        byte[] head = new byte[13];
        sound.read(head);
        assertEquals("BEGIN:IMELODY", new String(head));
        Phone.run("Stop");
        assertTrue(lit());
    }
}
