import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The reader's MIDlet: settings store, commands, the shared list and the start of the canvas.
 */
public class BookReaderMidlet extends MIDlet {
    static BookReaderMidlet instance;
    static Display display;
    static List list;
    /** what the list shows: 0 books, 1 contents, 2 files, 3 bookmarks */
    static int listMode;
    static Command okCommand, backCommand, cancelCommand, selectCommand, exitCommand;
    /** case-fold table of the current code page, filled by TextLayout */
    static byte[] lowerCaseTable = new byte[256];
    static ReaderCanvas canvas;

    /** build defaults, and the user's values on top of them */
    private static final Hashtable defaults = new Hashtable();
    private static final Hashtable values = new Hashtable();
    /** stands in the user's values for a key deleted over a default */
    private static final String DELETED = new String("\0");
    private static final String STORE = "settings";
    /** this instance has started: a later startApp comes back from the background */
    private boolean started;

    public BookReaderMidlet() {
        instance = this;
    }

    protected void startApp() {
        if(started) { // back from the background
            // Back from the background the canvas shows again, and a set "loadcode" asks for the
            // code once more.
            display.setCurrent(canvas);
            if(getSetting("loadcode") != null)
                canvas.askPassword();
            return;
        }
        started = true;
        display = Display.getDisplay(this);
        loadDefaults();
        loadSettings();
        okCommand = new Command("OK", Command.OK, 1);
        // Back and Cancel are the same Command object, so a handler cannot tell them apart.
        backCommand = cancelCommand = new Command("Back", Command.BACK, 2);
        selectCommand = new Command("Open", Command.ITEM, 1);
        exitCommand = new Command("Exit", Command.EXIT, 3);
        // the select key opens a row, so Back and Exit keep a soft key each: from a soft-key
        // menu MicroEmulator fires them before the list is shown again, and the canvas drops them
        list = new List("", List.IMPLICIT);
        list.addCommand(exitCommand);
        loadMenu();
        canvas = new ReaderCanvas();
        list.setCommandListener(canvas);
        if(getSetting("loadcode") != null)
            canvas.askPassword();
        else
            showMainScreen();
    }

    protected void pauseApp() {
        saveSettings(false);
    }

    protected void destroyApp(boolean unconditional) {
        saveSettings(true);
        if(canvas != null)
            canvas.thread = null;
    }

    /** Opens the last book, else the book list, else the first book */
    void showMainScreen() {
        String last = getSetting("lasttext");
        // The book list shows only when no last book is stored and a second book "1." exists;
        // otherwise a book opens.
        if(last == null && getSetting("1.0") != null) {
            fillBookList(true, null);
            showList(0);
            return;
        }
        canvas.openBook(last == null ? "0." : last);
        display.setCurrent(canvas);
    }

    static void exit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    /** Stores the reading position and the user's settings */
    static void saveSettings(boolean exiting) {
        if(canvas != null && canvas.bookName != null)
            setInt(canvas.bookName + "pos", canvas.position);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Holding the lock keeps setSetting from changing the table while it is enumerated.
            synchronized(values) {
                for(Enumeration e = values.keys(); e.hasMoreElements();) {
                    String key = (String)e.nextElement();
                    out.writeUTF(key);
                    out.writeUTF((String)values.get(key));
                }
            }
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            // Record 1 holds all the settings: the first save adds it, later saves overwrite it.
            if(rs.getNumRecords() == 0)
                rs.addRecord(data, 0, data.length);
            else
                rs.setRecord(1, data, 0, data.length);
            rs.closeRecordStore();
        } catch(Exception e) {}
    }

    private static void loadSettings() {
        values.clear(); // a new start: only what RMS kept
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            if(rs.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                // Key and value pairs, each in writeUTF form, run to the record's end.
                while(in.available() > 0) {
                    String key = in.readUTF();
                    String value = in.readUTF();
                    // A reloaded deletion marker becomes the DELETED object itself, so the
                    // identity test in getSetting still finds it.
                    values.put(key, DELETED.equals(value) ? DELETED : value);
                }
            }
            rs.closeRecordStore();
        } catch(Exception e) {}
    }

    /** Reads the build defaults: key=value lines */
    private static void loadDefaults() {
        String text = readResource("/defaults");
        int start = 0;
        while(start < text.length()) {
            int end = text.indexOf('\n', start);
            if(end < 0)
                end = text.length();
            String line = text.substring(start, end);
            int eq = line.indexOf('=');
            // Lines without '=', with it first, or starting with '#' are skipped; the value keeps
            // any further '='.
            if(eq > 0 && line.charAt(0) != '#')
                defaults.put(line.substring(0, eq), line.substring(eq + 1));
            start = end + 1;
        }
    }

    /**
     * Loads the build's menu file into the canvas statics. A line is
     * "id owner kind label", the label optionally followed by "|link target".
     */
    private static void loadMenu() {
        String text = readResource("/menu");
        // Room for ids 0 to 199, three shorts each: kind, owner, offset of the label in the text.
        short[] items = new short[3 * 200];
        // For each kind or owner m, 0 to 13: [0] the id of the item of kind m, [1] its first
        // child, [2] its child count.
        short[] table = new short[3 * 14];
        for(int m = 0; m < 14; m++)
            table[m * 3] = -1;
        StringBuffer labels = new StringBuffer();
        int count = 0, start = 0;
        while(start < text.length()) {
            int end = text.indexOf('\n', start);
            if(end < 0)
                end = text.length();
            String line = text.substring(start, end);
            start = end + 1;
            if(line.length() == 0 || line.charAt(0) == '#')
                continue;
            // Fields split at the first three spaces; the label, from the third space on, may hold
            // spaces.
            int s1 = line.indexOf(' '), s2 = line.indexOf(' ', s1 + 1), s3 = line.indexOf(' ', s2 + 1);
            int id = Integer.parseInt(line.substring(0, s1));
            short owner = Short.parseShort(line.substring(s1 + 1, s2));
            short kind = Short.parseShort(line.substring(s2 + 1, s3));
            String label = line.substring(s3 + 1);
            int bar = label.indexOf('|');
            if(bar >= 0) {
                // The link target becomes the default of setting key id: "5 0 3 Light|blint" gives
                // "5" = "blint" and the label "Light".
                defaults.put("" + id, label.substring(bar + 1));
                label = label.substring(0, bar);
            }
            items[id * 3] = kind;
            items[id * 3 + 1] = owner;
            items[id * 3 + 2] = (short)labels.length();
            labels.append(label).append('\n');
            if(kind >= 0)
                table[kind * 3] = (short)id;
            // The post-increment tests the count before this item, so only an owner's first item
            // becomes its first child.
            if(table[owner * 3 + 2]++ == 0)
                table[owner * 3 + 1] = (short)id;
            // The last line's id sets the size copied, so lines must come in rising id order.
            count = id + 1;
        }
        // one byte a char: the labels are ASCII
        byte[] textBytes = new byte[labels.length()];
        for(int i = 0; i < labels.length(); i++)
            textBytes[i] = (byte)labels.charAt(i);
        ReaderCanvas.menuItems = new short[count * 3];
        System.arraycopy(items, 0, ReaderCanvas.menuItems, 0, count * 3);
        ReaderCanvas.menuTable = table;
        ReaderCanvas.menuText = textBytes;
        ReaderCanvas.unicodeMode = false;
    }

    private static String readResource(String name) {
        try {
            InputStream is = BookReaderMidlet.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while((n = is.read(buf)) > 0)
                out.write(buf, 0, n);
            is.close();
            // A missing resource gives a null stream, which lands in the catch and yields an empty
            // text.
            return new String(out.toByteArray(), "UTF-8");
        } catch(Exception e) {
            return "";
        }
    }

    /** @return the value of key, null when unset; a set flag is "" */
    static String getSetting(String key) {
        synchronized(values) {
            String value = (String)values.get(key);
            if(value == null)
                value = (String)defaults.get(key);
            // DELETED in the user's values hides a build default, so a deleted default reads as
            // null.
            return value == DELETED ? null : value;
        }
    }

    static int getInt(String key, int def) {
        try {
            // An unset or non-numeric value both fall back to def.
            return Integer.parseInt(getSetting(key));
        } catch(Exception e) {
            return def;
        }
    }

    /** Stores value under key; null deletes it, "" toggles it as a flag */
    static void setSetting(String key, String value) {
        synchronized(values) {
            // On a set key "" clears it; on an unset key it stores "" as the flag, so two calls
            // switch it on and off.
            if(value != null && value.length() == 0 && getSetting(key) != null)
                value = null;
            // Deletion stores DELETED rather than removing the key, so a build default stays
            // hidden.
            values.put(key, value == null ? DELETED : value);
        }
    }

    static void setInt(String key, int value) {
        setSetting(key, Integer.toString(value));
    }

    static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch(Exception e) {
            return null;
        }
    }

    static void showList(int mode) {
        listMode = mode;
        if(mode == 3) // the canvas fills the bookmark list itself; Back returns to the book
            list.addCommand(backCommand);
        display.setCurrent(list);
    }

    static void setListItem(int index, String text, Image img) {
        // Existing rows are reused and new ones appended; trimList drops the rows left over.
        if(index < list.size())
            list.set(index, text, img);
        else
            list.append(text, img);
    }

    /** Fills the list with row i for book "i."; at start-up it offers no Back */
    void fillBookList(boolean startup, String current) {
        list.setTitle(UiStrings.booksTitle);
        if(startup)
            list.removeCommand(backCommand);
        else
            list.addCommand(backCommand);
        int i = 0;
        String title;
        // Books are numbered from 0 without gaps; the first missing "i.0" ends the list.
        while((title = getSetting(i + ".0")) != null)
            setListItem(i++, title.substring(title.indexOf(':') + 1), null);
        // Book "3." selects row 3; no current book selects row 0.
        trimList(i, current == null ? 0 : Integer.parseInt(current.substring(0, current.indexOf('.'))));
    }

    /** Fills the list with the contents entries book + i = "pos:title" */
    void fillPartList(String book, String title) {
        list.setTitle(title == null ? UiStrings.contentsTitle : title);
        list.addCommand(backCommand);
        int i = 0;
        String entry;
        while((entry = getSetting(book + i)) != null)
            setListItem(i++, entry.substring(entry.indexOf(':') + 1), null);
        trimList(i, 0);
    }

    static void trimList(int size, int selected) {
        while(list.size() > size)
            list.delete(size);
        // The selection is set only when it names an existing row, so an empty list selects
        // nothing.
        if(selected < size)
            list.setSelectedIndex(selected, true);
    }
}
