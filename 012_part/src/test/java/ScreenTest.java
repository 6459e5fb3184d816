/*
 * Checks the input kinds of the boxes: a digit load code gives PASSWORD|NUMERIC, any other code
 * PASSWORD alone, and the Percent box NUMERIC. Each box is answered with Phone.enter before the
 * next step.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Build 012: full screen (FullScreenJobs); its boxes take TextField's input kinds. */
public class ScreenTest extends FullScreenJobs {
    /**
     * Fails with ClassCastException when the current screen is not a TextBox.
     */
    static int constraints() {
        return ((TextBox)Phone.current()).getConstraints();
    }

    @Test
    public void codeBoxIsPasswordAndNumericForADigitCode() throws Exception {
        BookReaderMidlet.setSetting("loadcode", "12");
        canvas.askPassword();
        Phone.settle();
        assertEquals(TextField.PASSWORD | TextField.NUMERIC, constraints());
        Phone.enter("12");
        BookReaderMidlet.setSetting("loadcode", "a1");
        canvas.askPassword();
        Phone.settle();
        assertEquals(TextField.PASSWORD, constraints());
        Phone.enter("a1");
        BookReaderMidlet.setSetting("loadcode", null);
        // The right code "a1" closes the box and returns to the canvas.
        assertSame(canvas, Phone.current());
        Phone.run("Percent");
        assertEquals(TextField.NUMERIC, constraints());
        Phone.enter("0");
    }
}
