package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

/**
 * Test stand-in for MicroEmulator's Manager, which has no player for iMelody: it keeps the melody
 * it is handed and plays nothing.
 */
public final class Manager {
    /** the last melody handed to createPlayer, after its content type; null for none */
    public static String melody;

    public static Player createPlayer(InputStream in, String type) throws IOException {
        // Reads the stream to its end; the player returned is always null, so callers must not use
        // it.
        melody = type + '\n' + text(in);
        return null;
    }

    public static String text(InputStream in) throws IOException {
        StringBuffer s = new StringBuffer();
        for(int c; (c = in.read()) >= 0;)
            s.append((char)c);
        return s.toString();
    }
}
