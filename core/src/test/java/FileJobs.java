import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.cldc.file.FileSystem;

/**
 * Books from the phone's file system, for the builds that have the file browser (item "Open file"):
 * a test class of such a build extends this one. The phone's file system has one root, card/,
 * holding one.txt and the folder books/ with two.txt.
 */
public abstract class FileJobs {
    static ReaderCanvas canvas;
    static File card;
    /** the text of one.txt: numbered lines, about 11000 bytes */
    static String one;

    /** @return the text on the canvas's input screen (book info), as the canvas encoded it */
    abstract String screen();

    @BeforeClass
    public static void startPhone() throws Exception {
        canvas = Phone.start();
        // The temp file is deleted so its name can serve as the folder holding card/, which mkdirs
        // creates.
        File fs = File.createTempFile("phone", "");
        fs.delete();
        card = new File(fs, "card");
        new File(card, "books").mkdirs();
        StringBuffer text = new StringBuffer();
        // Lines take 26, 27 or 28 bytes: 9 × 26 + 90 × 27 + 301 × 28 = 11092.
        for(int i = 1; i <= 400; i++)
            text.append("Line ").append(i).append(" of the first file.\n");
        one = text.toString();
        write("one.txt", one);
        write("books/two.txt", "The second file.\n");
        HashMap config = new HashMap();
        // With this root registered, the file connection sees card/ as its only root.
        config.put("fsRoot", fs.getPath() + "/");
        new FileSystem().registerImplementation(config);
    }

    static void write(String name, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(new File(card, name));
        // One byte per char, so byte positions in the book equal indexes into one.
        out.write(text.getBytes("ISO-8859-1"));
        out.close();
    }

    static List list() {
        return (List)Phone.current();
    }

    /** Opens the list row of this name */
    static void open(String name) throws Exception {
        for(int i = 0; i < list().size(); i++)
            if(list().getString(i).equals(name)) {
                Phone.choose(i);
                return;
            }
        fail(name + " not listed");
    }

    static void back() throws Exception {
        Phone.command(BookReaderMidlet.backCommand);
    }

    /** Opens one.txt through the browser, from book 0 */
    static void openOne() throws Exception {
        Phone.run("Books");
        // Book 0 is opened first, so the browser starts from it and leaving it goes back there.
        Phone.choose(0);
        Phone.run("Open file");
        open("card/");
        open("one.txt");
    }

    @Test
    public void browserEntersFoldersGoesUpAndLeavesAtTheRoots() throws Exception {
        Phone.run("Books");
        Phone.choose(0);
        Phone.run("Open file");
        assertEquals(2, BookReaderMidlet.listMode);
        assertEquals("card/", list().getString(0));
        open("card/");
        open("books/");
        assertEquals(1, list().size());
        assertEquals("two.txt", list().getString(0));
        back();
        // Going up selects the folder just left.
        assertEquals("/card/", list().getTitle());
        assertEquals("books/", list().getString(list().getSelectedIndex()));
        back();
        assertEquals("card/", list().getString(0));
        back();
        assertSame(canvas, Phone.current());
        // Leaving at the roots returns to book 0.
        assertEquals("0.", canvas.bookName);
    }

    @Test
    public void aTextFileOpensAsABookReadFromTheFile() throws Exception {
        openOne();
        assertSame(canvas, Phone.current());
        Phone.run("Start");
        String book = canvas.bookName;
        assertEquals("file:///card/one.txt", BookReaderMidlet.getSetting(book + "file"));
        // The length is stored under "to", equal to the byte count of the file.
        assertEquals(one.length(), BookReaderMidlet.getInt(book + "to", 0));
        assertEquals("0:one.txt", BookReaderMidlet.getSetting(book + "0"));
        Phone.run("Find");
        Phone.enter("Line 300 ");
        assertEquals(one.indexOf("Line 300 "), canvas.position); // beyond the first two chunks
        Phone.key(Phone.RIGHT);
        int page = canvas.position;
        assertTrue(page > one.indexOf("Line 305 "));
        Phone.key(Phone.LEFT);
        assertEquals(one.indexOf("Line 300 "), canvas.position);
        Phone.run("Open file"); // at the book's own folder, its file chosen
        assertEquals("one.txt", list().getString(list().getSelectedIndex()));
        open("one.txt"); // the open book again: no new book, same place
        assertEquals(book, canvas.bookName);
        assertEquals(one.indexOf("Line 300 "), canvas.position);
    }

    @Test
    public void aBookWhoseFileIsGoneIsNotReopenedFromTheList() throws Exception {
        openOne();
        String book = canvas.bookName;
        // A book name is its row plus a dot: "3." gives row 3.
        int row = Integer.parseInt(book.substring(0, book.length() - 1));
        Phone.run("Books");
        Phone.choose(0);
        File file = new File(card, "one.txt"), away = new File(card, "away.txt");
        // The file is gone while the book stays listed.
        file.renameTo(away);
        Phone.run("Books");
        Phone.choose(row);
        // The list stays; the book is not opened.
        assertTrue(Phone.current() instanceof List);
        back();
        Phone.run("Start");
        Phone.run("Contents");
        Phone.choose(row); // a part of book 0 in that row, not the book
        String part = BookReaderMidlet.getSetting("0." + row);
        // A part setting is "position:name", as "0:one.txt" gives 0.
        assertEquals(Integer.parseInt(part.substring(0, part.indexOf(':'))), canvas.position);
        // Put back, so the book opens again and later tests find one.txt.
        away.renameTo(file);
        Phone.run("Books");
        Phone.choose(row);
        assertSame(canvas, Phone.current());
        assertEquals(book, canvas.bookName);
    }

    @Test
    public void bookInfoShowsTheLastFailedFileAccess() throws Exception {
        Phone.run("Open file");
        open("card/");
        File file = new File(card, "one.txt"), away = new File(card, "away.txt");
        file.renameTo(away);
        open("one.txt");
        // Put back at once; the failed open has already been recorded.
        away.renameTo(file);
        assertTrue(Phone.current() instanceof List);
        back();
        back();
        Phone.run("Book info");
        // Only the "java.io." prefix is checked, after a newline and the file's URL.
        assertTrue(screen().indexOf("\nfile:///card/one.txt: java.io.") > 0);
        Phone.key(Phone.DOWN);
    }
}
