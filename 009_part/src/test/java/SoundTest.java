import javax.microedition.media.Manager;

/**
 * Build 009: the light mode plays "/blon.imy" (on) or "/bloff.imy" (off) where the other builds
 * switch the light, seen through the test stand-in of Manager.
 */
public class SoundTest extends BacklightTestBase {
    boolean lit() {
        return melody("/blon.imy").equals(Manager.melody);
    }

    void darken() {
        Manager.melody = melody("/bloff.imy");
    }

    static String melody(String file) {
        try {
            return "audio/imelody\n" + Manager.text(SoundTest.class.getResourceAsStream(file));
        } catch(Exception e) {
            throw new IllegalStateException(file);
        }
    }
}
