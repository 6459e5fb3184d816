/** Build 008: the light mode flashes the backlight through Display.flashBacklight (the tests are BacklightTestBase's). */
public class LightTest extends FlashBacklightTestBase {
}
