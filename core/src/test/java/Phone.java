import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Test helper: the build started by the real BookReaderMidlet in MicroEmulator, without a window. */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    private static boolean started;

    /** Starts the MIDlet once per test JVM and waits for its first screen */
    static ReaderCanvas start() throws Exception {
        if(!started) {
            started = true;
            Headless.main(new String[] {"--usesystemclassloader", "BookReaderMidlet"});
        }
        for(int i = 0; i < 100 && (current() == null || MIDletBridge.getCurrentMIDlet() != BookReaderMidlet.instance); i++)
            Thread.sleep(50);
        settle();
        return BookReaderMidlet.canvas;
    }

    /** @return the display of the phone's current MIDlet; null while the phone ends one */
    static DisplayAccess display() {
        MIDletAccess m = MIDletBridge.getMIDletAccess();
        return m == null ? null : m.getDisplayAccess();
    }

    static Displayable current() {
        DisplayAccess d = display();
        return d == null ? null : d.getCurrent();
    }

    /** Presses and releases a key, then paints the screen as the phone would */
    static Image key(int code) throws InterruptedException {
        DisplayAccess d = display(); // the key may end the MIDlet and its display
        d.keyPressed(code);
        d.keyReleased(code);
        return paint();
    }

    /** Waits until the phone has handled the events queued so far, and those they queued in turn */
    static void settle() throws InterruptedException {
        for(int round = 0; round < 3; round++) {
            final boolean[] done = {false};
            DisplayAccess d = display();
            if(d == null) // the MIDlet has ended
                return;
            synchronized(done) {
                d.getDisplay().callSerially(new Runnable() {
                    public void run() {
                        synchronized(done) {
                            done[0] = true;
                            done.notify();
                        }
                    }
                });
                // an exit drops the queue with the display
                for(int ms = 0; ms < 5000 && !done[0] && display() == d; ms += 50)
                    done.wait(50);
            }
        }
    }

    static Image paint() throws InterruptedException {
        settle();
        Canvas c = BookReaderMidlet.canvas;
        final Image img = Image.createImage(c.getWidth(), c.getHeight());
        final DisplayAccess d = display();
        if(d != null) { // on the phone's event thread, so that no paint of the phone's own runs at the same time
            d.getDisplay().callSerially(new Runnable() {
                public void run() {
                    d.paint(img.getGraphics());
                }
            });
            settle();
        }
        return img;
    }

    /** @return the id of the menu item with this label, without its shortcut char */
    static int item(String label) throws Exception {
        return item(label, 0);
    }

    /** @return the id of the first item from id "from" on with this label */
    static int item(String label, int from) throws Exception {
        byte[] text = ReaderCanvas.menuText;
        for(int i = from; i < ReaderCanvas.menuItems.length / 3; i++) {
            int at = ReaderCanvas.menuItems[i * 3 + 2];
            StringBuffer s = new StringBuffer();
            for(char c; (c = (char)(text[at] & 0xff)) != '\n'; at++)
                s.append(c);
            if(s.toString().substring(2).equals(label))
                return i;
        }
        throw new IllegalArgumentException(label);
    }

    /** Runs a menu item through a key bound to it, as a user's "item.N" binding does */
    static Image run(String label) throws Exception {
        return run(item(label));
    }

    static Image run(int item) throws Exception {
        BookReaderMidlet.setSetting("keyverb.1", "item." + item);
        return key('1');
    }

    /** Runs the item of this label in the submenu that the item "menu" opens (labels repeat) */
    static Image run(String menu, String label) throws Exception {
        return run(item(label, ReaderCanvas.menuTable[ReaderCanvas.menuItems[item(menu) * 3] * 3 + 1]));
    }

    /** @return the positions one line and one screen below the start; ends at the start */
    static int[] lineAndPage() throws Exception {
        ReaderCanvas canvas = BookReaderMidlet.canvas;
        run("Start");
        key(DOWN);
        int line = canvas.position;
        run("Start");
        key(RIGHT);
        int page = canvas.position;
        run("Start");
        return new int[] {line, page};
    }

    /** @return whether DOWN moves the text, as it does while reading; UP moves it back */
    static boolean reading() throws InterruptedException {
        int at = BookReaderMidlet.canvas.position;
        key(DOWN);
        if(BookReaderMidlet.canvas.position == at)
            return false;
        key(UP);
        return true;
    }

    /** @return the canvas's TextLayout, whatever the part names its field */
    static TextLayout layout() throws Exception {
        Field[] fields = ReaderCanvas.class.getDeclaredFields();
        for(int i = 0; ; i++)
            if(fields[i].getType() == TextLayout.class) {
                fields[i].setAccessible(true);
                return (TextLayout)fields[i].get(BookReaderMidlet.canvas);
            }
    }

    /** @return whether two screens have the same pixels */
    static boolean same(Image a, Image b) {
        int[] pa = new int[a.getWidth() * a.getHeight()], pb = new int[pa.length];
        a.getRGB(pa, 0, a.getWidth(), 0, 0, a.getWidth(), a.getHeight());
        b.getRGB(pb, 0, a.getWidth(), 0, 0, a.getWidth(), a.getHeight());
        return Arrays.equals(pa, pb);
    }

    /** Fires a command of the current screen, as its soft key does; the screen must have it */
    static void command(Command c) throws InterruptedException {
        Displayable d = current();
        if(c != List.SELECT_COMMAND && !commands(d).contains(c))
            throw new AssertionError("no soft key " + c.getLabel());
        display().commandAction(c, d);
        settle();
    }

    /** @return the commands the screen shows */
    static Vector commands(Displayable d) {
        try {
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            return (Vector)m.invoke(d);
        } catch(Exception e) {
            throw new IllegalStateException(e.toString());
        }
    }

    /** Types text into the current TextBox and presses OK */
    static void enter(String text) throws InterruptedException {
        ((TextBox)current()).setString(text);
        command(BookReaderMidlet.okCommand);
    }

    /** Picks a row of the current List */
    static void choose(int row) throws InterruptedException {
        ((List)current()).setSelectedIndex(row, true);
        command(List.SELECT_COMMAND);
    }

    /** Destroys the MIDlet as the phone does and starts a new one; RMS stays */
    static ReaderCanvas restart() throws Exception {
        for(int ms = 0; ms < 10000 && exiting(); ms += 50) // else the phone's launcher comes up over the new MIDlet
            Thread.sleep(50);
        ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return start();
    }

    /** @return whether a thread still runs the MIDlet's exit, in which the phone ends it and starts its launcher */
    private static boolean exiting() {
        for(StackTraceElement[] stack : Thread.getAllStackTraces().values())
            for(int i = 0; i < stack.length; i++)
                if(stack[i].getClassName().equals("BookReaderMidlet") && stack[i].getMethodName().equals("exit"))
                    return true;
        return false;
    }

    /** @return how many pixels of the image differ from the page colour */
    static int ink(Image img) {
        return ink(img, 0, 0, img.getWidth(), img.getHeight());
    }

    /** @return the colour of one pixel, 0xRRGGBB */
    static int pixel(Image img, int x, int y) {
        int[] px = new int[1];
        img.getRGB(px, 0, 1, x, y, 1, 1);
        return px[0] & 0xffffff;
    }

    /** @return how many pixels of the rectangle x, y, w, h differ from the page colour */
    static int ink(Image img, int x, int y, int w, int h) {
        int[] px = new int[w * h];
        img.getRGB(px, 0, w, x, y, w, h);
        int n = 0, page = page();
        for(int i = 0; i < px.length; i++)
            if((px[i] & 0xffffff) != (page & 0xffffff))
                n++;
        return n;
    }

    /** @return the page colour, whatever the part names the canvas's layout field */
    private static int page() {
        try {
            return layout().bgColor;
        } catch(Exception e) {
            throw new IllegalStateException(e.toString());
        }
    }
}
