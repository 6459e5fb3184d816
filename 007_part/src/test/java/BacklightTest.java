import static org.junit.Assert.*;

import org.junit.Test;

import com.nokia.mid.ui.DeviceControl;

/** Build 007: the light mode drives the Nokia backlight, at the level the light items set. */
public class BacklightTest extends BacklightTestBase {
    /**
     * Any level above zero counts as lit, whatever the brightness set.
     */
    boolean lit() {
        return DeviceControl.lightLevel > 0;
    }

    void darken() {
        DeviceControl.setLights(0, 0);
    }

    @Test
    public void levelItemsSetAndStoreTheBrightness() throws Exception {
        Phone.run("Light 30%");
        assertEquals(2, canvas.mode); // a new level keeps the menu open
        Phone.key(-7); // closemenu
        assertEquals(2, ReaderCanvas.backlightMode);
        assertEquals(30, DeviceControl.lightLevel);
        // The fallback 100 only comes back when "blint" was never stored.
        assertEquals(30, BookReaderMidlet.getInt("blint", 100));
    }
}
