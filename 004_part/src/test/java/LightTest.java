import static org.junit.Assert.*;

import com.motorola.funlight.FunLight;

import org.junit.Test;

/** Build 004: the light mode flashes the backlight (BacklightTestBase) and puts out the FunLight. */
public class LightTest extends FlashBacklightTestBase {
    @Test
    public void everyChangeOfTheLightPutsOutTheFunLight() throws Exception {
        // Each light command must reset the FunLight colour to 0, so a nonzero colour is set
        // before each one.
        FunLight.setColor(0xFFFFFF);
        Phone.run("Idle mode on");
        assertEquals(0, FunLight.color);
        FunLight.setColor(0xFFFFFF);
        Phone.run("Idle mode cycle");
        assertTrue(lit());
        assertEquals(0, FunLight.color);
    }
}
