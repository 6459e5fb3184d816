import javax.microedition.lcdui.LightMeter;

import org.junit.BeforeClass;

/** BacklightTestBase for the builds that light the screen through Display.flashBacklight (004, 008, 012). */
public abstract class FlashBacklightTestBase extends BacklightTestBase {
    static LightMeter meter;

    @BeforeClass
    public static void watchTheLight() {
        // JUnit runs the superclass's @BeforeClass first, so the display to wrap exists.
        BookReaderMidlet.display = meter = new LightMeter(BookReaderMidlet.display);
    }

    boolean lit() {
        return meter.flash > 0;
    }

    void darken() {
        meter.flash = 0;
    }
}
