import static org.junit.Assert.*;

import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Key lock and the load code, through the real midlet and canvas; no code ships, so tests set one. */
public class LockTest {
    static ReaderCanvas canvas;

    @BeforeClass
    public static void startPhone() throws Exception {
        canvas = Phone.start();
    }

    @After
    public void noCode() throws Exception {
        BookReaderMidlet.setSetting("loadcode", null);
        if(Phone.current() != BookReaderMidlet.canvas)
            canvas = Phone.restart();
    }

    @Test
    public void keyLockOpensOnlyWithOneTwoThree() throws Exception {
        Phone.run("Key lock");
        Phone.key('1');
        Phone.key('3');
        assertFalse(Phone.reading());
        Phone.key('1');
        Phone.key('2');
        Phone.key('3');
        assertTrue(Phone.reading());
        assertSame(canvas, Phone.current());
    }

    @Test
    public void keyLockAsksTheLoadCodeWhenSet() throws Exception {
        BookReaderMidlet.setSetting("loadcode", "4321");
        Phone.run("Key lock");
        Phone.key('1');
        Phone.key('2');
        Phone.key('3');
        assertEquals(UiStrings.passwordTitle, Phone.current().getTitle());
        Phone.enter("4321");
        assertSame(canvas, Phone.current());
    }

    /**
     * MicroEmulator's TextBox ignores setTicker, so the ticker after the first wrong code, and
     * with it the exit after the second, cannot be seen on this phone: a wrong code clears the box.
     */
    @Test
    public void loadCodeIsAskedAtStartOnlyWhenSetAndOpensTheBook() throws Exception {
        canvas = Phone.restart();
        assertSame(canvas, Phone.current());
        BookReaderMidlet.setSetting("loadcode", "4321");
        Phone.restart();
        TextBox box = (TextBox)Phone.current();
        assertEquals(UiStrings.passwordTitle, box.getTitle());
        assertFalse(Phone.commands(box).contains(BookReaderMidlet.backCommand)); // no way past it
        Phone.enter("1111");
        assertSame(box, Phone.current());
        assertEquals("", box.getString());
        Phone.enter("4321");
        canvas = BookReaderMidlet.canvas;
        assertSame(canvas, Phone.current());
        assertEquals("0.", canvas.bookName);
    }
}
