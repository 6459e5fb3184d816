import com.siemens.mp.game.Light;

/** Build 006: the light mode drives the Siemens light. */
public class LightTest extends BacklightTestBase {
    /**
     * Reads the lamp state straight from the Siemens Light class.
     */
    boolean lit() {
        return Light.on;
    }

    /**
     * Switches the lamp off through the Siemens API itself.
     */
    void darken() {
        Light.setLightOff();
    }
}
