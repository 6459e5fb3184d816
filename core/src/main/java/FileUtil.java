import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

/**
 * Books from the phone's file system (JSR-75), for the builds that open them: the file browser
 * in the shared list (list mode 2) and the reading of a book's file. A file book is book "N."
 * like the others, with its file's URL under "N.file". A failed access is kept in
 * "fileaccess.log", which book info shows.
 */
final class FileUtil {
    private static final String ROOT = "file:///";
    /** the folder the browser shows, null for the list of roots */
    private static String folder;

    /** Opens the browser at the folder of a book's file, or at the roots for a book of the build */
    static void browse(String start) {
        folder = null;
        String name = null;
        if(start.startsWith(ROOT)) {
            int slash = start.lastIndexOf('/');
            folder = start.substring(0, slash + 1);
            name = start.substring(slash + 1);
        }
        show(name);
    }

    /**
     * Handles Open and Back in the browser. Open on a folder enters it, Back goes up.
     * @return the book id of the text file opened, "" for Back at the roots, else null
     */
    static String selectedName(Command c) {
        List list = BookReaderMidlet.list;
        if(c != List.SELECT_COMMAND) {
            if(folder == null)
                return "";
            int slash = folder.lastIndexOf('/', folder.length() - 2);
            String left = folder.substring(slash + 1);
            folder = slash < ROOT.length() ? null : folder.substring(0, slash + 1);
            show(left);
            return null;
        }
        // An empty list has no selected row to read.
        if(list.size() == 0)
            return null;
        String name = list.getString(list.getSelectedIndex());
        String url = (folder == null ? ROOT : folder) + name;
        // Names ending in '/' are folders, as listRoots and list name them.
        if(name.endsWith("/")) {
            folder = url;
            show(null);
            return null;
        }
        return bookOf(url, name);
    }

    /** Makes the file book "N." of a file (the one it already is, else the next free N) */
    private static String bookOf(String url, String name) {
        try {
            FileConnection fc = (FileConnection)Connector.open(url, Connector.READ);
            fc.openInputStream().close(); // fails when the file cannot be read
            int size = (int)fc.fileSize();
            fc.close();
            int n = 0;
            // Reuses the book already holding this URL, else the first N with no "N.0"; a book
            // without this ".file" is passed over.
            while(BookReaderMidlet.getSetting(n + ".0") != null && !url.equals(BookReaderMidlet.getSetting(n + ".file")))
                n++;
            BookReaderMidlet.setSetting(n + ".0", "0:" + name);
            BookReaderMidlet.setSetting(n + ".file", url);
            BookReaderMidlet.setInt(n + ".to", size);
            BookReaderMidlet.setInt(n + ".total", size);
            return Integer.toString(n);
        } catch(Exception e) {
            log(url, e);
            return null;
        }
    }

    /** Fills the list with the entries of the folder (folders end in '/'), selecting one by name */
    private static void show(String selected) {
        List list = BookReaderMidlet.list;
        list.setTitle(folder == null ? "/" : folder.substring(ROOT.length() - 1));
        list.addCommand(BookReaderMidlet.backCommand);
        int n = 0, row = 0;
        try {
            Enumeration e;
            if(folder == null)
                e = FileSystemRegistry.listRoots();
            else {
                FileConnection fc = (FileConnection)Connector.open(folder, Connector.READ);
                e = fc.list();
                fc.close();
            }
            while(e.hasMoreElements()) {
                String name = (String)e.nextElement();
                if(name.equals(selected))
                    row = n;
                // row stays 0 when no entry matches selected.
                BookReaderMidlet.setListItem(n++, name, null);
            }
        } catch(Exception e) {
            // A failed listing still shows the rows listed before the failure.
            log(folder == null ? ROOT : folder, e);
        }
        BookReaderMidlet.trimList(n, row);
        BookReaderMidlet.showList(2);
    }

    static boolean exists(String url) {
        try {
            FileConnection fc = (FileConnection)Connector.open(url, Connector.READ);
            boolean there = fc.exists();
            fc.close();
            return there;
        } catch(Exception e) {
            log(url, e);
            return false;
        }
    }

    /** Reads up to len bytes of the file from filePos into buf at off; @return the count read */
    static int read(String url, byte[] buf, int filePos, int off, int len) {
        int count = 0;
        try {
            FileConnection fc = (FileConnection)Connector.open(url, Connector.READ);
            InputStream in = fc.openInputStream();
            long skipped = 0;
            // skip may skip fewer bytes than asked, so it loops; a 0 from skip stops it short of
            // filePos.
            for(long n; skipped < filePos && (n = in.skip(filePos - skipped)) > 0;)
                skipped += n;
            count = read(in, buf, off, len);
            in.close();
            fc.close();
        } catch(Exception e) {
            log(url, e);
        }
        // 0 on any failure, with the failure kept in the log.
        return count;
    }

    /** Reads from in until len bytes are in buf at off or the stream ends; @return the count read */
    static int read(InputStream in, byte[] buf, int off, int len) throws IOException {
        int count = 0;
        // read may return fewer bytes than asked; this loops until len, the end of the stream or a
        // read of 0.
        for(int n; count < len && (n = in.read(buf, off + count, len - count)) > 0;)
            count += n;
        return count;
    }

    private static void log(String url, Exception e) {
        // Each failure overwrites the log, so only the last is kept.
        BookReaderMidlet.setSetting("fileaccess.log", url + ": " + e);
    }
}
