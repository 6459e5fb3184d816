import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.ui.CommandUI;

/** Build 009: clock and progress as soft keys, the fixed percent info bar, the volume-key page turn. */
public class SoftKeyTest {
    static ReaderCanvas canvas;

    @BeforeClass
    public static void startPhone() throws Exception {
        canvas = Phone.start();
    }

    /** @return the labels of the canvas's soft keys, once its worker (300 ms a round) has set them */
    static Vector labels() throws Exception {
        // 700 ms covers at least two of the worker's 300 ms rounds, so the labels are fresh.
        Thread.sleep(700);
        Vector labels = new Vector();
        Vector keys = Phone.display().getCurrentUI().getCommandsUI();
        for(int i = 0; i < keys.size(); i++)
            labels.addElement(((CommandUI)keys.elementAt(i)).getCommand().getLabel());
        return labels;
    }

    @Test
    public void clockAndProgressAreSoftKeysKeptCurrent() throws Exception {
        String before = ReaderCanvas.currentTime();
        canvas.openBook("0.");
        Phone.run("Start");
        Vector labels = labels();
        // The minute can turn between reading the time and the worker's round, so either label
        // passes.
        assertTrue(labels.contains(before) || labels.contains(ReaderCanvas.currentTime()));
        assertTrue(labels.contains("0%"));
        Phone.run("End");
        // Integer percent, position times 100 over size: position 950 of size 1000 gives "95%".
        assertTrue(labels().contains(canvas.position * 100 / canvas.size + "%"));
    }

    @Test
    public void infoBarShowsThePercentWhateverTheTemplate() throws Exception {
        Phone.run("Start");
        Image plain = Phone.paint();
        BookReaderMidlet.setInt("sbpos", 2);
        Image percent = Phone.paint();
        BookReaderMidlet.setSetting("infobar", "t");
        Image template = Phone.paint();
        BookReaderMidlet.setSetting("infobar", null);
        BookReaderMidlet.setSetting("sbpos", null);
        assertFalse(Phone.same(plain, percent)); // the info bar shows
        assertTrue(Phone.same(percent, template)); // the percent, whatever the template
    }

    @Test
    public void volumeKeyTurnsThePage() throws Exception {
        Phone.run("Start");
        // An empty value toggles the flag, so this sets it only when it was unset.
        BookReaderMidlet.setSetting("sevolumekeys", "");
        Phone.display().keyReleased(0);
        Phone.settle();
        int page = canvas.position;
        Phone.display().keyReleased(0); // turns on from the page drawn anew
        Phone.settle();
        BookReaderMidlet.setSetting("sevolumekeys", null);
        // The first release already turns a page from the start, so the page lies past 200.
        assertTrue(page > 200);
        assertTrue(canvas.position > page + 200);
    }
}
