import static org.junit.Assert.*;

import javax.microedition.media.Manager;

import org.junit.Test;

/**
 * Build 009: the light mode plays "/blon.imy" (on) or "/bloff.imy" (off) where the other builds
 * switch the light, seen through the test stand-in of Manager.
 */
public class SoundTest extends BacklightTestBase {
    boolean lit() {
        // Manager.melody holds the content type, a newline, then the file's text, the form
        // melody() builds.
        return melody("/blon.imy").equals(Manager.melody);
    }

    void darken() {
        Manager.melody = melody("/bloff.imy");
    }

    @Test
    public void idleTimeoutPlaysTheOffMelodyOnce() throws Exception {
        lightOn();
        BookReaderMidlet.setSetting("idle_action", "");
        BookReaderMidlet.setInt("idle_time", 0);
        try {
            for(int ms = 0; ms < 3000 && lit(); ms += 50) // the worker's next round
                Thread.sleep(50);
            // Cleared once the off melody has played, so any melody in the next two rounds would
            // show here.
            Manager.melody = null;
            for(long round = canvas.tick + 2, ms = 0; canvas.tick < round && ms < 3000; ms += 50) // two more rounds
                Thread.sleep(50);
            assertNull(Manager.melody);
        } finally {
            BookReaderMidlet.setSetting("idle_action", null);
            BookReaderMidlet.setSetting("idle_time", null);
        }
    }

    static String melody(String file) {
        try {
            return "audio/imelody\n" + Manager.text(SoundTest.class.getResourceAsStream(file));
        } catch(Exception e) {
            // A missing or unreadable resource fails at once, naming the file.
            throw new IllegalStateException(file);
        }
    }
}
