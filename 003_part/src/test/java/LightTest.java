import static org.junit.Assert.*;

import com.motorola.funlight.FunLight;
import com.motorola.multimedia.Lighting;

import org.junit.Test;

/** Build 003: the light mode drives the Motorola backlight, and FunLight goes dark with it. */
public class LightTest extends BacklightTestBase {
    boolean lit() {
        return Lighting.on;
    }

    void darken() {
        Lighting.backlightOff();
    }

    @Test
    public void funLightGoesDarkWhenTheLightGoesOff() throws Exception {
        // Starts from full white, so a zero afterwards can only come from switching the light
        // mode.
        FunLight.setColor(0xFFFFFF);
        Phone.run("Idle mode on");
        assertEquals(0, FunLight.color);
    }
}
