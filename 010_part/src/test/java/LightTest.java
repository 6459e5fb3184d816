import static org.junit.Assert.*;

import java.io.InputStream;

import org.junit.Test;
import org.microemu.device.DeviceFactory;

import com.nokia.mid.ui.DeviceControl;

/** Build 010: the light mode on the Nokia backlight at the "blint" level, the sound, full screen. */
public class LightTest extends BacklightTestBase {
    boolean lit() {
        return DeviceControl.lightLevel > 0;
    }

    void darken() {
        DeviceControl.setLights(0, 0);
    }

    @Test
    public void lightOnUsesTheBlintLevel() throws Exception {
        lightOn();
        assertEquals(100, DeviceControl.lightLevel);
    }

    /** Here auto-scrolling plays /blon.imy where the others relight */
    @Test
    public void autoScrollKeepsTheLightOn() throws Exception {
        lightOn();
        Phone.run("Faster"); // starts auto-scrolling
        darken();
        Thread.sleep(700);
        assertFalse(lit());
        InputStream sound = ReaderCanvas.class.getResourceAsStream(canvas.soundResources[0]);
        byte[] head = new byte[13];
        sound.read(head);
        assertEquals("BEGIN:IMELODY", new String(head));
        Phone.run("Stop");
        assertTrue(lit());
    }

    @Test
    public void fullScreenUnlessNofullscreenIsSet() throws Exception {
        int full = DeviceFactory.getDevice().getDeviceDisplay().getFullHeight();
        assertEquals(full, canvas.getHeight());
        BookReaderMidlet.setSetting("nofullscreen", "");
        ReaderCanvas plain = new ReaderCanvas();
        plain.thread = null;
        BookReaderMidlet.setSetting("nofullscreen", null);
        assertTrue(plain.getHeight() < full);
    }
}
