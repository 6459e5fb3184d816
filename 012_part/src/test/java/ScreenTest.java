import static org.junit.Assert.*;

import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** Build 012: full screen unless "nofullscreen" is set; the TextField input kinds of its boxes. */
public class ScreenTest {
    static ReaderCanvas canvas;

    @BeforeClass
    public static void startPhone() throws Exception {
        canvas = Phone.start();
    }

    @Test
    public void fullScreenUnlessNofullscreenIsSet() throws Exception {
        BookReaderMidlet.setSetting("nofullscreen", "1");
        ReaderCanvas framed = new ReaderCanvas();
        framed.thread = null;
        BookReaderMidlet.setSetting("nofullscreen", null);
        assertTrue(framed.getHeight() < canvas.getHeight());
    }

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
        assertSame(canvas, Phone.current());
        Phone.run("Percent");
        assertEquals(TextField.NUMERIC, constraints());
        Phone.enter("0");
    }
}
