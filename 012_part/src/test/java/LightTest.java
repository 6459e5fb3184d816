/** Build 012: the light mode flashes the backlight (the tests are BacklightTestBase's). */
public class LightTest extends FlashBacklightTestBase {
}
