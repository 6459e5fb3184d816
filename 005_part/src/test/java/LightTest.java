import com.samsung.util.LCDLight;

/** Build 005: the light mode drives the Samsung LCD light. */
public class LightTest extends BacklightTestBase {
    /**
     * The light counts as lit exactly while LCDLight.on is true.
     */
    boolean lit() {
        return LCDLight.on;
    }

    void darken() {
        LCDLight.off();
    }
}
