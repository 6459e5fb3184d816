import static org.junit.Assert.*;

import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit, hide, and what a new start of the MIDlet remembers, through the real midlet and canvas. */
public class LifecycleTest {
    static ReaderCanvas canvas;

    @BeforeClass
    public static void startPhone() throws Exception {
        canvas = Phone.start();
    }

    @After
    public void running() throws Exception {
        if(MIDletBridge.getCurrentMIDlet() != BookReaderMidlet.instance)
            canvas = Phone.restart();
    }

    /** @return whether the MIDlet has ended, waiting for the phone to end it */
    static boolean ended() throws InterruptedException {
        for(int ms = 0; ms < 5000 && MIDletBridge.getCurrentMIDlet() == BookReaderMidlet.instance; ms += 50)
            Thread.sleep(50);
        return MIDletBridge.getCurrentMIDlet() != BookReaderMidlet.instance;
    }

    @Test
    public void exitFromTheMenuEndsTheMidlet() throws Exception {
        Phone.run("Exit");
        assertTrue(ended());
        assertNull(canvas.thread);
    }

    @Test
    public void exitFromTheBookListForgetsTheBook() throws Exception {
        Phone.run("Books");
        Phone.command(BookReaderMidlet.exitCommand);
        assertTrue(ended());
        canvas = Phone.restart();
        assertSame(BookReaderMidlet.list, Phone.current()); // no last book: the book list
        Phone.choose(0);
        assertSame(canvas, Phone.current());
        Phone.run("Start");
        Phone.run("Quick bookmark");
        Phone.run("Bookmarks", "Bookmarks"); // the list without Back at the start: Back again now
        Phone.command(BookReaderMidlet.backCommand);
        assertSame(canvas, Phone.current());
        Phone.run("Delete bookmarks");
    }

    @Test
    public void hideSavesThePosition() throws Exception {
        Phone.run("Position");
        Phone.enter("1234");
        Phone.run("Hide");
        RecordStore rs = RecordStore.openRecordStore("settings", false);
        String saved = new String(rs.getRecord(1), "ISO-8859-1");
        rs.closeRecordStore();
        assertTrue(saved.indexOf("0.pos\0\4" + "1234") >= 0); // key and value, as writeUTF writes them
        MIDletBridge.getMIDletAccess().pauseApp(); // the phone hides it ...
        MIDletBridge.getMIDletAccess().startApp(); // ... and brings it back
        Phone.settle();
        assertSame(canvas, Phone.current());
        assertEquals(1234, canvas.position);
    }

    @Test
    public void newStartReopensTheLastBookAtItsPositionAndSearch() throws Exception {
        Phone.run("Start");
        Phone.run("Find");
        Phone.enter("lamp");
        Phone.run("Books");
        Phone.choose(1);
        Phone.key(Phone.RIGHT);
        int position = canvas.position;
        canvas = Phone.restart();
        assertEquals("1.", canvas.bookName);
        assertEquals(position, canvas.position);
        Phone.run("Find");
        assertEquals("lamp", ((TextBox)Phone.current()).getString());
        Phone.command(BookReaderMidlet.backCommand);
    }
}
