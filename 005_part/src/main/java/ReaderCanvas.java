/*
 * Shows a book, stored as numbered resource parts, on a canvas and runs an icon menu, input
 * screens and text boxes over it. seekTo keeps a buffer of two part-sized halves loaded around the
 * reading position and hands it to the TextLayout. paint draws into an off-screen image through
 * drawPage, which records where the second line and the next page start so the scroll methods can
 * move there. Key presses, a background thread that ticks every 300 ms, and the text-box and list
 * commands all change the shared fields mode, position, scrollDir and flashUntil. The thread hands
 * its scroll steps to the event thread with callSerially, and settings are read and written
 * through BookReaderMidlet under per-book keys prefixed with bookName.
 */
import com.samsung.util.LCDLight;

import java.io.InputStream;
import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

/** The page showing the book and the menu on top of it. */

public final class ReaderCanvas extends Canvas implements Runnable, CommandListener
{
    ///////////////// Fields ////////////////////

    /** Displays the book and menu. */
    TextLayout layout;

    /** The file position at which the current buffer starts. */
    int pageStart;

    /** The current reading position in the book. */
    int position = 0;

    /** The buffer containing the text being shown. */
    byte[] buffer;

    /** Width of the text area, measured along the text lines. */
    private static int viewWidth;

    /** Height of the text area, measured across the text lines. */
    private static int viewHeight;

    /** Width of the canvas. */
    private static int canvasWidth;

    /** Height of the canvas. */
    private static int canvasHeight;

    /** Key of the open book, used as resource name and preference prefix. */
    public String bookName = null;

    /** The line break character code (10 or 13). */
    private static int newlineChar; 

    /** Total book file size, in bytes. */
    int totalSize;

    /** Ticks of the background loop, one per 0.3 sec. */
    long ticks = 0;

    /** The time of the last key press or release, in ms. */
    long lastActivity;

    /** Current mode: 0 book, 2 menu, 3 input, -1 before a book is opened. */
    int mode;

    /** The size of the input text buffer. */
    final static int INPUT_SIZE = 2000;

    /** An input text buffer. */
    byte[] inputBuf = new byte[INPUT_SIZE];

    /** If true, releasing a key leaves the input mode. */
    boolean waitForInput;

    /** The kind of the current input screen. */
    int inputType;

    /** The number of unlock digits entered in the right order. */
    int inputStep;

    /** The background thread. */
    Thread thread;

    /** The autoscroll type. */
    int autoType;

    /** The delay between two scrolls, in milliseconds. */
    int autoDelay;

    /** True if auto scroll enabled, false if disabled. */
    boolean autoScroll;

    /** The action to perform when the text box is confirmed. */
    public static int textAction;

    /** Backlight mode: 0 untouched, 1 off, 2 on. */
    static int backlightMode;

    /** The position where the next page starts, or -1. */
    int nextPageStart;

    /** The position where the first visible line ends, or -1. */
    int secondLineStart;

    /** The off-screen image the page is drawn into. */
    Image pageImage;

    /** The image showing it is busy. */
    Image hourglassImage;

    /** Menu item icons. */
    Image iconsImage;

    /** The width of one icon, in pixels. */
    int iconWidth;

    /** The icon width plus one pixel. */
    int iconSlot;

    /** if true, showing the hourglass modal dialog is needed. */
    boolean busy;

    /** True if the menu text uses two bytes per character. */
    static boolean unicodeMode;

    /** Per menu: parent item, first item, item count. */
    static short[] menuTable;

    /** Per item: sub-menu or item type, owning menu, text offset. */
    static short[] menuItems;

    /** The menu item texts. */
    static byte[] menuText;

    /** True if continuous scroll has already moved since the key press. */
    boolean scrolled;

    /** Time when next autoscroll occurs. */
    long nextAutoTime;

    /** The time when the current message will disappear in single 1/3 sec ticks. */
    long flashUntil;

    /** The message shown to the user. */
    String overlayText;

    /** The scroll direction set by key press. */
    int scrollDir;

    /** True while the infobar preview is shown. */
    boolean infoShown;

    /** True if the menu was opened by an item shortcut. */
    private boolean menuChanged;

    /** The menu currently shown. */
    private int menuId;

    /** The selected row of the menu. */
    private int menuSelect;

    /** The first visible row of the menu. */
    private int menuTop;

    ///////////////// Constructors ////////////////////

    public ReaderCanvas()
    {
        // Everything the loop in run reads is set up before the thread starts. Because mode is -1
        // until openBook calls exitMenu, the loop meanwhile only sleeps and counts ticks, without
        // idle, message or scroll handling.
        layout = new TextLayout();
        hourglassImage = BookReaderMidlet.loadImage("/hourglass.png");
        iconsImage = BookReaderMidlet.loadImage("/menuicons.png");
        // Without the icon strip, iconWidth and iconSlot stay 0. The menu then reserves no margin
        // for icons, and drawPage skips drawing them because it tests iconsImage itself.
        if (null != iconsImage)
        {
            iconWidth = iconsImage.getWidth();
            iconSlot = iconWidth + 1;
        }

        // The buffer holds two parts of "chunksize" bytes. readChunk and seekTo treat half its
        // length as the size of one resource part, so the setting must match the size the book was
        // split into. For example, chunksize 4096 gives an 8192-byte buffer, and byte 10000 lies
        // in part 2 (10000 / 4096).
        buffer = new byte[BookReaderMidlet.getInt("chunksize", 0) << 1];

        // A mode of -1 keeps the background loop idle and marks that no book is open yet. paint
        // shows the splash text while bookName is still null.
        mode = -1;
        // autoDelay is in milliseconds. runCommand changes it by "as_step" and writes it back
        // under "as_int".
        autoDelay = BookReaderMidlet.getInt("as_int", 10000);
        autoType = BookReaderMidlet.getInt("as_type", 0);

        // The loop in run keeps going for as long as the thread field is non-null.
        thread = new Thread(this);
        thread.start();
        busy = false;
    }

    ////////////////// Public Methods ////////////////////

    /** Loads the given book and resets the reading position. */
    public final void openBook(String name)
    {
        // resetIdle makes the idle timeout count from the opening. Clearing flashUntil drops any
        // message that is still shown.
        resetIdle();
        flashUntil = 0;
        bookName = name;
        // Per-book keys are bookName plus a suffix. commandAction names books as the list index
        // followed by ".", so book "3." uses "3.u", "3.cp", "3.nl", "3.pos" and so on. The "u"
        // flag's presence alone marks a two-byte text.
        layout.unicode =
            BookReaderMidlet.getSetting(bookName + "u") != null;
        layout.fontIndex = BookReaderMidlet.getInt(
            bookName + "cp", 0);
        layout.changeFont(0, true);
        // The line break code defaults to 10. runCommand toggles it between 10 and 13 and stores
        // it under the "nl" suffix.
        newlineChar = BookReaderMidlet.getInt(
            bookName + "nl", 10);
        // Positions count from the start of the book's stored range. For example, "from" 1000 and
        // "to" 51000 give totalSize 50000, and position 0 is file byte 1000.
        totalSize = BookReaderMidlet.getInt(bookName + "to", 0) -
            BookReaderMidlet.getInt(bookName + "from", 0);
        // A pageStart of -1 makes seekTo read both halves of the buffer afresh, instead of
        // shifting data that belongs to the previous book.
        pageStart = -1;
        position = 0;
        seekTo(BookReaderMidlet.getInt(bookName + "pos", 0));
        autoScroll = false;
        nextAutoTime = 0;
        // "lasttext" names the open book. The exit command in list modes 0 and 2 clears it again.
        BookReaderMidlet.setSetting("lasttext", bookName);
        // exitMenu runs after seekTo. It sets mode 0, reloads the text settings and points the
        // layout at the buffer at the new position.
        exitMenu();

        // These marks are filled by the next paint. Until then, scrollToMark does nothing.
        nextPageStart = -1;
        secondLineStart = -1;
        // The stored backlight choice is applied anew for each opened book. Mode 0 leaves the
        // light to the device.
        backlightMode = BookReaderMidlet.getInt("idlemode", 0);
        updateLcd();
    }

    /** Shows the password dialog; its input is numeric if the stored value has only digits. */
    public final void askPassword()
    {
        // "loadcode" must be set here, because its length is read; keyPressed checks it before
        // calling this. A code made only of digits gives a numeric password box, and any other
        // character drops NUMERIC: "1234" gives PASSWORD|NUMERIC, but "12a4" gives PASSWORD alone.
        String str = BookReaderMidlet.getSetting("loadcode");
        int type = TextField.PASSWORD | TextField.NUMERIC; // password, numeric
        for (int i = 0; i < str.length(); i++)
        {
            if (str.charAt(i) < '0' || str.charAt(i) > '9')
            {
                type -= TextField.NUMERIC;
                break;
            }
        }
        // Action 1 makes commandAction pass the OK command to handleTextBox. The box starts empty.
        TextBox box = createTextBox(UiStrings.passwordTitle,
                                    "", type, 1);
        box.removeCommand(BookReaderMidlet.cancelCommand);
    }

    /** Searches the text from the current position and moves there if found. */
    public final boolean findText(String pattern)
    {
        // An empty pattern finds nothing and leaves the position where it was.
        if (0 == pattern.length())
        {
            return false;
        }
        // a character outside the code table makes the whole pattern UTF-16, two bytes a character
        boolean unicode = BookReaderMidlet.getSetting(bookName + "u") != null;
        // The pattern's byte length is doubled when the book is two-byte, or when a trial encode
        // into a scratch array reports a missing character. For example, "abc" takes 3 bytes in a
        // one-byte book if every letter is in the table, and 6 bytes otherwise.
        byte[] pat = new byte[pattern.length() << (unicode || encodeText(pattern, new byte[pattern.length() << 1], 0) ? 1 : 0)];

        if (unicode) // the book's text is UTF-16: so is the pattern
            for (int i = 0; i < pattern.length(); i++) {
                // The low byte comes first and then the high byte, the same order currentLine uses
                // to read two-byte text.
                pat[i << 1] = (byte)pattern.charAt(i);
                pat[(i << 1) + 1] = (byte)(pattern.charAt(i) >> 8);
            }
        else
            encodeText(pattern, pat, 0);
        // Without "search_casesens", both the pattern and each text byte go through
        // lowerCaseTable. For a two-byte pattern, each byte is folded on its own.
        boolean matchCase = null != BookReaderMidlet.getSetting("search_casesens");
        byte[] lowerForm = BookReaderMidlet.lowerCaseTable;

        if (!matchCase)
        {
            for (int ii = 0; ii < pat.length; ii++)
            {
                pat[ii] = lowerForm[0xFF & pat[ii]];
            }
        }

        // With "search_wrap", a scan that reaches the book end goes on once from byte 0 up to the
        // start position.
        boolean cycle = null != BookReaderMidlet.getSetting("search_wrap");
        int matched = 0; // matched bytes
        // The scan begins one byte after the current position. Repeating a search therefore finds
        // the next occurrence, not the one already shown.
        int start = position;
        int pos = start + 1;

        int end = totalSize;
        byte[] bufData = buffer;
        int j = 0; // bytes available in the buffer
        int i = 0; // index in the buffer
        // seekTo raises maxpos as the scan loads later pages. The value read here is written back
        // after the loop, so searching does not count as reading.
        int reached = BookReaderMidlet.getInt(bookName + "maxpos", 0);
        while (true)
        {
            if (pos >= end)
            {
                // After a wrap, end equals start and no longer totalSize. Reaching it a second
                // time ends the loop, so the wrap happens at most once.
                if (!cycle || end != totalSize)
                {
                    break;
                }
                // continue from the beginning up to the start position
                matched = 0;
                // matched is cleared so that a partial match at the book end is not continued with
                // bytes from the start.
                pos = 0;
                end = start;
            }

            // reload the buffer when its data is used up or lies behind it
            if (i >= j || i < 0)
            {
                // seekTo loads the page around pos and also moves position there. j is the count
                // of valid bytes from pageStart, capped at the buffer length; for example, a
                // buffer of 8192, pageStart 4096 and totalSize 10000 give j = 5904. i is pos's
                // index in the buffer, and it goes negative when backtracking crosses the buffer
                // start.
                seekTo(pos);
                j = totalSize - pageStart;
                if (j > bufData.length)
                {
                    j = bufData.length;
                }
                i = pos - pageStart;
            }

            byte ch = bufData[i];
            if (!matchCase)
            {
                ch = lowerForm[0xFF & ch];
            }

            if (ch == pat[matched])
            {
                matched++;
                if (matched == pat.length)
                {
                    break;
                }
            }
            else
            {
                // the next try starts one byte past the start of this one
                pos -= matched;
                // pos and i move back together so they keep pointing at the same byte. For
                // example, "aab" against "aaab" fails on the third byte with matched 2; both step
                // back 2 and then forward 1, so the next try starts at the second 'a'.
                i -= matched;
                matched = 0;
            }
            pos++;
            i++;
        }
        boolean retval = false;
        if (matched == pat.length)
        {
            // pos is on the last matched byte, so subtracting matched and adding one gives the
            // first byte. For example, a 3-byte match ending at 120 starts at 118.
            start = pos - matched + 1;
            retval = true;
        }
        // the scan reached no page
        BookReaderMidlet.setInt(bookName + "maxpos", reached);
        // This either moves to the match or, when nothing was found, reloads the page at the
        // original position that the scan moved away from.
        seekTo(start);
        return retval;
    }

    /** Checks the password typed into the box.
     *
     * On the first wrong attempt clears the box and shows a ticker,
     * on the second one exits the program. */
    public final void handleTextBox(TextBox box)
    {
        // The typed text must equal the stored code exactly. On success, the user returns to the
        // book if one is open, and otherwise to the main screen.
        if (box.getString().equals(BookReaderMidlet.getSetting("loadcode")))
        { // password accepted
            if (bookName != null)
            {
                BookReaderMidlet.display.setCurrent(this);
            }
            else
            {
                BookReaderMidlet.instance.showMainScreen();
            }
        }
        else if (box.getTicker() == null)
        { // first wrong attempt
            box.setString("");
            box.setTicker(new Ticker(UiStrings.wrongPassword));
        }
        else
        { // second wrong attempt
            BookReaderMidlet.exit();
        }
    }

    /** Save a bookmark with text given. */
    private void saveBookmark(String text)
    {
        // Bookmarks use consecutive keys bm0, bm1 and so on, and the first free index is taken.
        // The value is "position:text", such as "5120:Chapter two". Readers split at the first
        // colon, so the text itself may contain colons.
        int i = 0;

        while (BookReaderMidlet.getSetting(bookName + "bm" + i) != null)
        {
            i++;
        }

        BookReaderMidlet.setSetting(bookName + "bm" + i,
                           Integer.toString(position) +
                           ":" + text);
        // The canvas is made current before the message is set, so the message shows in the info
        // bar over the book.
        BookReaderMidlet.display.setCurrent(this);
        showOverlay(UiStrings.savedMessage);
    }

    /** Handles the commands of the text boxes and of the list. */
    public final void commandAction(Command c, Displayable d)
    {
        // Commands for a displayable that is no longer shown are dropped.
        if (!d.isShown())
        {
            return;
        }
        if (d instanceof TextBox)
        {
            TextBox box = (TextBox)d;
            // textAction was set by the createTextBox call that opened this box. It means: 5 idle
            // time, 8 bookmark text, 7 search, 1 password, 4 percent, 3 byte position.
            if (c == BookReaderMidlet.okCommand)
            { // OK button
                if (textAction == 5)
                {
                    // Empty input keeps the old idle time. The value is in minutes, because run
                    // multiplies it by 60000.
                    if (box.getString().length() > 0)
                    {
                        BookReaderMidlet.setSetting("idle_time", box.getString());
                    }
                    BookReaderMidlet.display.setCurrent(this);
                }
                else if (textAction == 8)
                {
                    if (box.getString().length() > 0)
                    {
                        saveBookmark(box.getString());
                    }
                }
                else if (textAction == 7)
                {
                    // When nothing is found, the box stays open with a new title so the pattern
                    // can be edited. Only a pattern that was found is stored as "lastsearch".
                    if (findText(box.getString()))
                    {
                        BookReaderMidlet.setSetting("lastsearch", box.getString());
                        BookReaderMidlet.display.setCurrent(this);
                    }
                    else
                    {
                        box.setTitle(UiStrings.notFound);
                    }
                }
                else if (textAction == 1)
                {
                    handleTextBox(box);
                }
                else
                {
                    if (textAction == 4 ||
                        textAction == 3)
                    {
                        if (box.getString().length() > 0)
                        {
                            // A percent is turned into a byte position: 25 with totalSize 80000
                            // gives 20000. seekTo then clamps values past the end to the last
                            // byte.
                            int value = Integer.parseInt(box.getString());
                            if (textAction == 4)
                            {
                                value = value * totalSize / 100;
                            }
                            seekTo(value);
                        }
                        BookReaderMidlet.display.setCurrent(this);
                    }
                }
            }
            else
            { // Cancel
                // Any command other than OK, Back among them, returns to the canvas without
                // acting.
                BookReaderMidlet.display.setCurrent(this);
            }
            return;
        }

        // an entry of the book or bookmark list was chosen
        if ((c == List.SELECT_COMMAND ||
                c == BookReaderMidlet.selectCommand))
        {
            String selected = null;
            if (BookReaderMidlet.listMode == 0 ||
                    BookReaderMidlet.listMode == 1 ||
                    BookReaderMidlet.listMode == 3)
            {
                // The selected row index, as a string, becomes the key part. Row 3 is book "3." in
                // the book list, key "3" in the part list and "bm3" in the bookmark list.
                selected = Integer.toString(BookReaderMidlet.list.getSelectedIndex());
            }
            if (selected != null)
            {
                if (BookReaderMidlet.listMode == 0 ||
                        BookReaderMidlet.listMode == 2)
                {
                    // Choosing the book that is already open keeps its reading place instead of
                    // reopening it at the stored position.
                    if (!(selected + ".").equals(bookName))
                    {
                        openBook(selected + ".");
                    }
                }
                else
                {
                    if (BookReaderMidlet.listMode == 1 ||
                            BookReaderMidlet.listMode == 3)
                    {
                        if (BookReaderMidlet.listMode == 3)
                        {
                            selected = "bm" + selected;
                        }

                        // The stored value must contain a colon, and the number before it is the
                        // target position. For example, "3.bm0" holding "5120:..." seeks to 5120.
                        String s = BookReaderMidlet.getSetting(bookName + selected);
                        seekTo(Integer.parseInt(s.substring(0, s.indexOf(":"))));
                    }

                }
                BookReaderMidlet.display.setCurrent(this);
            }
        }
        else
        {
            if (c == BookReaderMidlet.backCommand)
            {
                BookReaderMidlet.display.setCurrent(this);
            }
            else
            {
                if (c == BookReaderMidlet.exitCommand)
                {
                    // exit program
                    if (BookReaderMidlet.listMode == 0
                            || BookReaderMidlet.listMode == 2)
                    {
                        // Leaving from a book list clears the "lasttext" key that openBook sets.
                        BookReaderMidlet.setSetting("lasttext", null);
                    }
                    BookReaderMidlet.exit();
                }
            }
        }
    }

    /** Returns the text shown in the info bar when viewing a book. */
    private String infoBarText()
    {
        // Without an "infobar" pattern, the bar shows only the clock. In a pattern, the first run
        // of '%' becomes the reading percentage and the first 't' becomes the time. paint splits
        // the result at '=' into a left part and a right part.
        String pattern = BookReaderMidlet.getSetting("infobar");

        if (null == pattern)
        {
            return currentTime();
        }

        int firstPercent = pattern.indexOf('%');
        if (firstPercent != -1)
        {
            // Each extra '%' after the second adds a decimal digit, because mult is 10 to the run
            // length, and one '%' is raised to 100. With "%%%" and position 1234 of 10000, percent
            // is 123, shown as "12.3". With 53 of 10000, it is 5, padded to "005" and shown as
            // "00.5".
            int digits = 0;
            int mult = 1;

            while (firstPercent + digits < pattern.length() &&
                    pattern.charAt(firstPercent + digits) == '%')
            {
                digits++;
                mult *= 10;
            }
            if (mult == 10)
            {
                mult = 100;
            }

            int percent = (int)((long)position * mult / totalSize);
            String percentStr = Integer.toString(percent);
            while (mult > 100 && percentStr.length() < digits) // a fixed two-digit whole part, as in XX.Y
                percentStr = "0" + percentStr;
            if (percentStr.length() > 2)
            {
                percentStr = percentStr.substring(0, 2) + "." + percentStr.substring(2);
            }

            // The cut keeps the last '%' of the run as a literal sign. "%%" becomes "12%", and
            // "%%%" becomes "12.3%".
            pattern = pattern.substring(0, firstPercent) + percentStr +
                      pattern.substring(firstPercent + digits - 1);
        }

        // The 't' search runs on the string after the percentage was put in, and only its first
        // 't' is replaced.
        int firstT = pattern.indexOf('t');
        if (firstT != -1)
        {
            pattern = pattern.substring(0, firstT) + currentTime() + pattern.substring(firstT + 1);
        }

        return pattern;
    }

    /** Returns the string representation of the current time. */
    public static final String currentTime()
    {

        // Both the hour and the minute always have two digits. With "ampm" set, hours 13 to 23
        // become 1 to 11 while 12 stays 12; for example, 17:05 shows as 05:05.
        StringBuffer timeString = new StringBuffer();
        Calendar time = Calendar.getInstance();
        int h = time.get(Calendar.HOUR_OF_DAY);

        if ((h > 12 || h == 0) && null != BookReaderMidlet.getSetting("ampm"))
        {
            h = Math.abs(h - 12); // the hour after midnight is 12
        }

        if (h < 10)
        {
            timeString.append('0');
        }

        timeString.append(h).append(':');

        int mm = time.get(Calendar.MINUTE);
        if (mm < 10)
        {
            timeString.append('0');
        }

        timeString.append(mm);
        return timeString.toString();
    }

    /** Reads the file chunk and returns number of bytes actually read. */
    private int readChunk(int start, int destStart, int length)
    {
        // Part n is the resource "/" + bookName + n and holds partSize bytes starting at n *
        // partSize. A length above partSize reads the following part into the second half, but
        // only when the first part filled its half. A missing resource or any exception returns 0,
        // even if some bytes were already copied.
        InputStream fstream;
        int bytesRead = 0;
        try
        {
            int partSize = buffer.length >> 1;
            int fn = start / partSize;
            if (null == (fstream =
                             getClass().getResourceAsStream("/" + bookName + fn)))
            {
                return 0;
            }
            bytesRead = FileUtil.read(fstream, buffer, destStart, partSize);
            if (length > partSize && bytesRead == partSize)
            { // read next file part
                fstream.close();
                if (null == (fstream =
                                 getClass().getResourceAsStream("/" + bookName + (fn + 1))))
                {
                    return 0;
                }
                bytesRead += FileUtil.read(fstream, buffer, destStart + partSize, partSize);
            }
            fstream.close();
        }
        catch (Exception ex)
        {
            return 0;
        }
        return bytesRead;
    }

    /** Loads the page containing the position pos and positions layout at pos. */
    public final synchronized void seekTo(int pos)
    {
        // correct position
        if (pos < 0)
        {
            pos = 0;
        }
        else if (pos >= totalSize)
        {
            pos = totalSize - 1;
        }

        // In a two-byte book, positions are kept even so that a position never falls inside a
        // character.
        if (layout.unicode && pos % 2 == 1)
        {
            pos--;
        }

        // read the file page
        boolean pageChange = false;
        // forward compares against the old position before it is overwritten below. It decides
        // which half of the buffer is kept.
        boolean forward = pos > position;
        if (pageStart >= 0)
        { // not the first page
            if (pos < pageStart)
            { // before the page
                pageChange = true;
            }
            else
            {
                // The loaded page is kept while the rest of the book fits in the buffer, or while
                // at least INPUT_SIZE bytes remain after pos. For example, with buffer 8192,
                // pageStart 0, pos 7000 and a 50000-byte book, only 1192 bytes remain, so a new
                // page is read. A pos beyond the buffer makes the difference negative and also
                // reloads.
                int inPageCount = pos - pageStart;
                if (inPageCount + (totalSize - pos) > buffer.length)
                { // the rest of the book does not fit into the buffer
                    pageChange = buffer.length - inPageCount < INPUT_SIZE;
                }
            }
        }

        // position is set before loading, because the part start below is computed from it.
        position = pos;

        if (pageStart < 0 || pageChange)
        { // update the page
            // busy makes paint draw only the hourglass. serviceRepaints forces that paint to
            // happen now, before the blocking read.
            busy = true;
            repaint();
            serviceRepaints();

            int fileSize = buffer.length >> 1;
            // start position of the file page to read
            int fn_start = position - position % fileSize;

            // When the new page starts one part away from the old one, one half is shifted and
            // only one part is read. Going forward, the second half moves to the front and the
            // next part goes behind it. Going back, the first half moves to the back and the part
            // at fn_start is read in front. Any larger jump reads both halves from fn_start.
            if (pageStart >= 0 &&
                    (forward ? fn_start - pageStart : pageStart - fn_start) <=
                    fileSize)
            {
                System.arraycopy(buffer, forward ? fileSize : 0,
                                 buffer, forward ? 0 : fileSize, fileSize);
                readChunk(fn_start + (forward ? fileSize : 0),
                          forward ? fileSize : 0, fileSize);
            }
            else
            {
                readChunk(fn_start, 0, fileSize << 1);
            }
            pageStart = fn_start;
            busy = false;
        }

        // The layout starts at position's index in the buffer. Its end is given as the book's
        // remaining length from the buffer start.
        layout.setText(buffer, position - pageStart,
                         totalSize - pageStart, newlineChar);

        // store maxpos if needed
        if (position > BookReaderMidlet.getInt(bookName + "maxpos", 0))
        {
            BookReaderMidlet.setInt(bookName + "maxpos", position);
        }
    }

    /** Paints the content. */
    public final void paint(Graphics gr)
    {
        // The "scrheight" setting can override the canvas height. Both sizes are read again on
        // every paint.
        canvasWidth = getWidth();
        canvasHeight = BookReaderMidlet.getInt("scrheight", getHeight());

        // paint the splash text if no book is open
        if (null == bookName)
        {
            gr.drawString("(c) Example Soft",
                          canvasWidth >> 1,
                          canvasHeight >> 1, Graphics.BASELINE | Graphics.HCENTER);
            return;
        }

        // paint the busy icon
        if (busy && null != hourglassImage)
        {
            gr.drawImage(hourglassImage,
                         canvasWidth >> 1, canvasHeight >> 1,
                         Graphics.VCENTER | Graphics.HCENTER);
            return;
        }

        // load non-orientation-dependent metrics
        int leftMargin = BookReaderMidlet.getInt("mgleft", 0);
        int rightMargin = BookReaderMidlet.getInt("mgright", 0);
        int topMargin = BookReaderMidlet.getInt("mgtop", 0);
        int bottomMargin = BookReaderMidlet.getInt("mgbottom", 0);

        // fontInfo[3] is the text orientation, 0 to 3. A non-zero settings[0] draws the info bar
        // text with the device font along the bottom edge; zero draws it through the layout,
        // turned with the text.
        byte[] settings = layout.fontInfo;
        byte orient = settings[3];

        int ui = 3; // 3 - no bar, 2 - info bar, 0 and 1 - line bar positions
        // A flashing message always uses the info bar, even over the menu. In the menu, the line
        // bar goes at position 0, and the margin on the side where lines begin grows by one icon
        // slot: left for orientation 0, top for 1, bottom otherwise.
        if (flashUntil != 0)
        { // a message is shown in the info bar
            ui = 2;
        }
        else if (mode == 2)
        {
            ui = 0;
            // room for the menu icons
            if (orient == 0)
            {
                leftMargin += iconSlot;
            }
            else if (orient == 1)
            {
                topMargin += iconSlot;
            }
            else
            {
                bottomMargin += iconSlot;
            }
        }
        else if (mode == 0)
        {
            // In book mode the bar shows unless "sbhide" is set, or while the preview is on.
            // "sbpos" picks 0 or 1 for a line bar, or 2 for the info bar.
            if (infoShown || BookReaderMidlet.getSetting("sbhide") == null)
            {
                ui = BookReaderMidlet.getInt("sbpos", 0);
            }
        }

        // The image is created once, at the size of the first paint, and then reused.
        if (pageImage == null)
        {
            pageImage = Image.createImage(canvasWidth, canvasHeight);
        }

        Graphics pageGraphics = pageImage.getGraphics();

        // recalculate margins if showing status bar
        if (ui == 1 || ui == 2)
        {
            // The margin grows only on the edge that matches the orientation: to 2 pixels for the
            // line bar, or to one text line plus a pixel for the info bar.
            int minMargin = ui == 1 ? 2 : layout.lineHeight + 1;
            if (orient == 0 && bottomMargin < minMargin)
            { // draw at the bottom of the screen
                bottomMargin = minMargin;
            }
            else if (orient == 1 && leftMargin < minMargin)
            {
                leftMargin = minMargin;
            }
            else if (orient == 2 && rightMargin < minMargin)
            {
                rightMargin = minMargin;
            }
            else if (orient == 3 && topMargin < minMargin)
            {
                topMargin = minMargin;
            }
        }

        // calculate margins and clipped are size
        int clipW = canvasWidth - leftMargin - rightMargin;
        int clipH = canvasHeight - topMargin - bottomMargin;

        // The whole canvas is cleared first. Then the origin moves to the text area so that
        // drawPage can work in text-area coordinates.
        pageGraphics.setColor(layout.bgColor);
        pageGraphics.fillRect(0, 0, canvasWidth, canvasHeight);
        pageGraphics.setColor(layout.fgColor);
        pageGraphics.translate(leftMargin, topMargin);
        pageGraphics.setClip(0, 0, clipW, clipH);

        // update global viewWidth / Height
        if (orient == 0)
        {
            viewWidth = clipW;
            viewHeight = clipH;
        }
        else
        {
            viewWidth = clipH;
            viewHeight = clipW;
        }

        if (mode == 2)
        {
            // This keeps the selected row in the visible window. With 6 rows visible and
            // menuSelect 8, menuTop becomes 3; moving up past the top makes the selected row the
            // new top.
            if (menuTop > menuSelect)
            {
                menuTop = menuSelect;
            }
            else
            {
                if (menuSelect >= menuTop + viewHeight / layout.lineHeight)
                {
                    menuTop = menuSelect - viewHeight / layout.lineHeight + 1;
                }
            }
        }
        // drawPage leaves both marks as buffer indexes. The lines below turn them into book
        // positions by adding pageStart.
        drawPage(pageGraphics);

        if (mode == 0)
        {
            if (secondLineStart >= 0)
            {
                secondLineStart += pageStart;
            }

            if (nextPageStart >= 0)
            {
                nextPageStart += pageStart;
            }
        }
        else if (mode == 2)
        { // draw active item rect
            // The clip is widened so that the selection rectangle can reach past the text area's
            // clip across the full line length.
            pageGraphics.setClip(0, 0, canvasWidth, canvasHeight);

            drawBar(pageGraphics, 0,
                    (menuSelect - menuTop) * layout.lineHeight,
                    (orient == 0 ?
                     canvasWidth : canvasHeight) - 1, layout.lineHeight, false);
        }

        pageGraphics.translate(-leftMargin, -topMargin);
        pageGraphics.setClip(0, 0, canvasWidth, canvasHeight);

        if (ui != 3)
        {
            // draw scrollbar
            int sbRed = orient < 2 ? orient : 5 - orient;
            int sbPos1 = (sbRed + (ui == 0 ? 1 : 3)) % 4;
            int sbPort = (sbRed + 2) % 4;
            int sbX1 = (sbPos1 == 0 || sbPos1 == 3) ? 0 : canvasWidth - 1;
            int sbX2 = (sbPort == 0 || sbPort == 3) ? 0 : canvasWidth - 1;
            int sbY1 = (sbPos1 == 0 || sbPos1 == 1) ? 0 : canvasHeight - 1;
            int sbY2 = (sbPort == 0 || sbPort == 1) ? 0 : canvasHeight - 1;

            if (ui == 2)
            { // draw info bar
                String text;
                char[] textArray;
                int splitPos = 0;
                int rightWidth = 0;
                if (flashUntil != 0)
                { // flash overlayText
                    if (settings[0] == 0)
                    {
                        // Through the layout, each character is drawn as its one-byte table index.
                        // This array holds one byte per character of the message.
                        byte[] ttext = new byte[overlayText.length()];
                        encodeText(overlayText, ttext, 0);
                        textArray = new char[ttext.length];
                        for (int i = 0; i < textArray.length; i++)
                        {
                            textArray[i] = (char)(0xFF & ttext[i]);
                        }
                    }
                    else
                    {
                        textArray = overlayText.toCharArray();
                    }
                    splitPos = textArray.length;
                }
                else
                {
                    // The text left of '=' is placed at the left and the text after it at the
                    // right. Without '=', all of it goes left. "%%=t" shows, for example, "12%" on
                    // the left and the clock on the right.
                    text = infoBarText();
                    textArray = text.toCharArray();
                    splitPos = text.indexOf('=');
                    if (splitPos == -1)
                    {
                        splitPos = textArray.length;
                    }
                    else
                    {
                        rightWidth = layout.charsWidth(textArray, splitPos + 1, textArray.length - 1 - splitPos);
                    }
                }
                int leftWidth = layout.charsWidth(textArray, 0, splitPos);

                if (settings[0] != 0)
                {
                    if (leftWidth > 0)
                    {
                        pageGraphics.drawChars(textArray, 0, splitPos,
                                               0, canvasHeight,
                                               Graphics.BOTTOM | Graphics.LEFT);
                    }

                    if (rightWidth > 0)
                    {
                        pageGraphics.drawChars(textArray, splitPos + 1, textArray.length - 1 - splitPos,
                                               canvasWidth, canvasHeight,
                                               Graphics.BOTTOM | Graphics.RIGHT);
                    }
                }
                else
                {
                    int width = orient == 0 ?
                                canvasWidth : canvasHeight;
                    // The info line goes at the bottom for orientation 0, at canvasWidth minus a
                    // line for orientation 2, and at 0 otherwise. The layout turns these text
                    // coordinates onto the canvas.
                    int y = orient == 0 ?
                            canvasHeight - layout.lineHeight :
                            orient == 2 ?
                            canvasWidth - layout.lineHeight : 0;
                    if (leftWidth > 0)
                    {
                        layout.drawChars(pageGraphics, textArray, 0, splitPos,
                                                  0, y, width, layout.lineHeight);
                    }
                    if (rightWidth > 0)
                    {
                        layout.drawChars(pageGraphics, textArray, splitPos + 1,
                                                  textArray.length - 1 - splitPos,
                                                  width - rightWidth, y, width, layout.lineHeight);
                    }
                    pageGraphics.setClip(0, 0, canvasWidth, canvasHeight);
                }

                // The progress bar fills the room between the two texts, with one pixel of gap
                // after each. Its outline is one pixel shorter than the line, and the filled part
                // is the read fraction of the width: 25 of 100 pixels at a quarter of the book.
                int rightX = canvasWidth;
                int upperY = canvasHeight;
                if (orient != 0)
                {
                    rightX = canvasHeight;
                    upperY = canvasWidth;
                }
                upperY -= layout.lineHeight;
                if (leftWidth > 0)
                {
                    leftWidth++;
                }

                if (rightWidth > 0)
                {
                    rightWidth++;
                }

                int width = rightX - leftWidth - rightWidth - 1;
                drawBar(pageGraphics, leftWidth, upperY,
                             width, layout.lineHeight - 1, false);

                drawBar(pageGraphics, leftWidth, upperY,
                             width * position / totalSize, layout.lineHeight, true);
            }
            else
            { // draw scroll bar line
                // The whole line is dotted and the read part is solid. One of the two coordinate
                // differences is zero, and a negative one makes progress run left or up from the
                // first corner. For example, a 320-pixel-high edge at half the book draws solid
                // from 0 to 159.
                pageGraphics.setStrokeStyle(Graphics.DOTTED);
                pageGraphics.drawLine(sbX1, sbY1, sbX2, sbY2);
                pageGraphics.setStrokeStyle(Graphics.SOLID);
                int progress = (sbX2 - sbX1 + sbY2 - sbY1) * position / totalSize;
                if (sbX1 != sbX2)
                {
                    sbX2 = (sbX1 + progress);
                }
                else
                {
                    sbY2 = (sbY1 + progress);
                }

                pageGraphics.drawLine(sbX1, sbY1, sbX2, sbY2);
            }
        }

        // The finished page is copied in one call, so the screen never shows a half-drawn page.
        gr.setClip(0, 0, pageImage.getWidth(), pageImage.getHeight());
        gr.drawImage(pageImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws or fills a rectangle given in text orientation. */
    private void drawBar(Graphics g, int x, int y, int w, int h,
                         boolean fill)
    {
        // In orientations 1 and 2, the rectangle is turned into canvas coordinates and its width
        // and height swap. Orientation 1 measures text y from the right edge, and orientation 2
        // measures text x up from the bottom. For example, in orientation 1 with canvasWidth 240,
        // the rectangle (10, 0, 50, 16) becomes (223, 10, 16, 50).
        if (layout.fontInfo[3] == 1 ||
                layout.fontInfo[3] == 2)
        {
            int tmp = x;

            if (layout.fontInfo[3] == 1)
            {
                x = canvasWidth - y -h - 1;
                y = tmp;
            }
            else
            {
                x = y;
                y = canvasHeight - tmp - w - 1;
            }

            tmp = w;
            w = h;
            h = tmp;
        }

        if (fill)
        {
            g.fillRect(x, y, w, h);
        }
        else
        {
            g.drawRect(x, y, w, h);
        }
    }

    /** Background loop: every 0.3 sec handles the idle action, the message timeout and scrolling. */
    public final void run()
    {
        while (thread != null)
        {
            // Idle, message and scroll handling run only while the canvas is shown in book mode.
            // The tick count advances in every mode.
            if (isShown() && mode == 0)
            {
                long currentTime = System.currentTimeMillis();
                String idleAction;
                if ((idleAction = BookReaderMidlet.getSetting("idle_action")) != null)
                {
                    // idle_time is in minutes, so 30 means 1,800,000 ms since the last key. "exit"
                    // quits the program. The other handled value sets backlightMode 1 and switches
                    // the light off, again on each tick until a key is pressed.
                    if (currentTime - lastActivity >
                            BookReaderMidlet.getInt("idle_time", 30) * 60000)
                    {
                        if ("exit".equals(idleAction))
                        {
                            BookReaderMidlet.exit();
                        }
                        else if ("".equals(idleAction))
                        {
                            backlightMode = 1;
                            updateLcd();
                        }
                    }
                }
                // flashUntil is a tick number. showOverlay sets it two ticks ahead, and it clears
                // once ticks passes it, so a message lasts about three ticks, under a second.
                if (flashUntil < ticks && flashUntil > 0)
                {
                    flashUntil = 0;
                    repaint();
                }
                // While a key holds scrollDir, each tick queues one step. dir is copied so that a
                // later key press cannot change a step already queued. scrolled tells keyReleased
                // that the key already moved the text.
                if (!autoScroll && scrollDir != 0 &&
                        null != BookReaderMidlet.getSetting("contscroll"))
                {
                    final int dir = scrollDir;
                    BookReaderMidlet.display.callSerially(new Runnable()
                    { // the step runs on the event thread, in turn with paint and the keys
                        public void run()
                        {
                            scroll(dir);
                            scrolled = true;
                            repaint();
                        }
                    });
                }
                else if (autoScroll)
                {
                    if (nextAutoTime < currentTime)
                    {
                        // Type 1 waits autoDelay for each page. The other types split autoDelay by
                        // the lines on a screen for one line per step: 10000 ms over 10 lines
                        // gives 1000 ms. Type 2 does not scroll and only repaints.
                        nextAutoTime = currentTime + (autoType == 1 ? autoDelay :
                                                      autoDelay / (viewHeight / layout.lineHeight));
                        BookReaderMidlet.display.callSerially(new Runnable()
                        { // the step runs on the event thread, in turn with paint and the keys
                            public void run()
                            {
                                if (autoType != 2)
                                {
                                    scrollToMark(autoType == 1);
                                }
                                // With the light forced on, each step renews the 60-second
                                // LCDLight.on, so the light stays on during autoscroll.
                                if (backlightMode == 2)
                                {
                                    updateLcd();
                                }
                                repaint();
                            }
                        });
                    }
                }
            }
            try
            {
                // Any exception from sleep is ignored, and the loop just goes on to the next tick.
                Thread.sleep(300);
            }
            catch (Exception ex)
            {
            }
            ticks++;
        }
    }

    /** Creates a text box and shows it. */
    public final TextBox createTextBox(String message,
            String text,
            int inputMode,
            int action)
    {
        if (text == null)
        {
            // A null text becomes "0" for numeric boxes and empty otherwise. The box holds at most
            // 50 characters, and TextBox rejects a longer initial text.
            text = (inputMode & TextField.NUMERIC) != 0 ? "0" : "";
        }
        TextBox box = new TextBox(message, text, 50, inputMode);
        box.addCommand(BookReaderMidlet.okCommand);
        box.addCommand(BookReaderMidlet.backCommand);
        box.setCommandListener(this);
        // textAction is static and belongs to the box opened last. commandAction reads it when OK
        // is pressed.
        textAction = action;
        BookReaderMidlet.display.setCurrent(box);
        return box;
    }

    /** Updates LCD state based on current info. */
    public final void updateLcd()
    {
        // Mode 0 leaves the light as the device sets it. Mode 2 turns it on and mode 1 turns it
        // off.
        if (backlightMode != 0)
        {
            setLcd(backlightMode == 2);
        }
    }

    /** Switches the LCD backlight on or off. */
    public final void setLcd(boolean onOff)
    {
        if (onOff)
        {
            // The light is turned on for 60 seconds, and updateLcd calls from key presses and
            // autoscroll renew it.
            LCDLight.on(60000);
        }
        else
        {
            LCDLight.off();
        }
    }

    /** Invoked when a key is released. */
    public final void keyReleased(int keyCode)
    {
        // A short tap with continuous scroll still moves once: if the thread queued no step before
        // the release, the release does it. The resetIdle call at the end then clears scrollDir
        // and stops any repeat.
        if (scrollDir != 0 && !scrolled &&
                null != BookReaderMidlet.getSetting("contscroll"))
        {
            scroll(scrollDir);
            repaint();
        }
        else if (mode == 3 && waitForInput)
        {
            // Input screens opened with waitForInput close on a key release. runCommand opens the
            // statistics screen this way when it comes from an item shortcut.
            exitMenu();
        }
        else if (infoShown)
        {
            infoShown = false;
            repaint();
        }
        resetIdle();
    }

    /** Invoked when a key is pressed. */
    public final void keyPressed(int keyCode)
    {
        // Any press counts as activity, hides the message and stops the continuous scroll of a
        // previous key before the new key is read.
        resetIdle();
        flashUntil = 0;
        scrollDir = 0;

        if (mode == 3)
        {
            if (inputType == 2)
            { // unlock code input
                // The unlock code is '1', '2', '3' pressed in order. keyCode minus '1' must equal
                // the digits already entered: '1' (code 49) at step 0 gives 0 and advances, and
                // any wrong key starts again from 0.
                if (keyCode - '1' == inputStep)
                {
                    inputStep++;
                }
                else
                {
                    inputStep = 0;
                }
                // After three correct digits the lock screen closes, and the password box follows
                // only when a "loadcode" is stored.
                if (inputStep == 3)
                {
                    exitMenu();
                    if (BookReaderMidlet.getSetting("loadcode") != null)
                    {
                        askPassword();
                    }
                }
                else
                {
                    // The prompt shows the digits entered so far followed by '_', and the light is
                    // switched off again on each step.
                    String prompt = UiStrings.unlockPrompt + '\n';
                    if (inputStep == 0)
                    {
                        prompt += '_';
                    }
                    else
                    {
                        if (inputStep == 1)
                        {
                            prompt += "1_";
                        }
                        else
                        {
                            prompt += "12_";
                        }
                    }
                    prompt += '\n';
                    startInput(prompt, 2, false);
                    setLcd(false);
                }
            }
            else
            {
                // Input type 0 is the key test screen. It shows each pressed key's code until '#'
                // closes it. Input types other than 0 and 2 close on any key.
                if (inputType == 0)
                {
                    if (keyCode == '#')
                    {
                        exitMenu();
                    }
                    else
                    {
                        startInput(UiStrings.keyCodeLabel
                                              + keyCode + '\n' + UiStrings.closeHint,
                                              0, false);
                    }
                }
                else
                {
                    exitMenu();
                }
            }
            repaint();
            return;
        }

        infoShown = false;
        int gameAction = 0;
        try
        {
            // getGameAction throws for key codes it does not know, and such keys are left with
            // game action 0.
            gameAction = getGameAction(keyCode);
        }
        catch (Exception e)
        {
        }

        if ((keyCode >= '0' && keyCode <= '9') || keyCode == '#' || keyCode == '*')
        {
            // Keypad digits, '*' and '#' use their character code instead of a game action when
            // "rawdigits" is set, when they have no game action, or when their game action lies
            // above FIRE. Otherwise they act as arrows.
            if (BookReaderMidlet.getSetting("rawdigits") != null || gameAction == 0 || gameAction > Canvas.FIRE)
            {
                gameAction = keyCode;
            }
        }
        // The result is a key index. 0 to 9 are digits, 10 is '*' and 11 is '#'. In orientation 0,
        // 12 to 16 are FIRE, RIGHT, UP, LEFT and DOWN. The rotated tables reorder digits and
        // arrows so that the keys follow the turned screen; for example, in orientation 1, '3'
        // gives index 1. A key missing from the table gives -1.
        int i =  ((mode == 2 && gameAction >= '0' && gameAction <= '9') ? "0123456789" :
                    ((layout.fontInfo[3] == 0)
                         ? "0123456789*#\010\005\001\002\006"
                         : ((layout.fontInfo[3] == 1)
                               ? "0369258147*#\010\006\005\001\002" :
                               "0741852963*#\010\001\002\006\005"))).indexOf(gameAction);

        // A verb bound to the raw code under "codeverb." comes first. During autoscroll, an
        // "as_verb." binding for the index replaces it, and "keyverb." for the index is used only
        // when neither is set.
        String verb = BookReaderMidlet.getSetting("codeverb." + keyCode);

        if (mode == 2)
        {
            if (backlightMode == 1)
            {
                // In backlight mode 1, each menu key applies the off state again.
                updateLcd();
            }
            if ("closemenu".equals(verb))
            {
                exitMenu();
            }
            else
            {
                if ("select".equals(verb))
                {
                    // A key whose verb is "select" acts as index 12, the fire key, and selects the
                    // highlighted row.
                    i = 12;
                }
                handleMenuKey(i);
            }
            repaint();
            return;
        }

        String autoVerb;
        if (autoScroll &&
                (autoVerb = BookReaderMidlet.getSetting("as_verb." + i)) != null)
        {
            verb = autoVerb;
        }
        if (verb == null)
        {
            verb = BookReaderMidlet.getSetting("keyverb." + i);
        }

        if (verb != null)
        {
            if (verb.startsWith("item."))
            {
                // "item.N" runs menu item N directly, as a shortcut from the book. For example,
                // "item.17" loads the bookmark list.
                activateItem(Integer.parseInt(verb.substring(5)));
            }
            else
            {
                // Scroll directions are 1 up, 2 down, 3 page up and 4 page down. "select" stops
                // autoscroll and opens menu 0 at its first row.
                if (verb.equals("up"))
                {
                    scrollDir = 1;
                }
                else
                {
                    if (verb.equals("down"))
                    {
                        scrollDir = 2;
                    }
                    else
                    {
                        if (verb.equals("pgup"))
                        {
                            scrollDir = 3;
                        }
                        else
                        {
                            if (verb.equals("pgdn"))
                            {
                                scrollDir = 4;
                            }
                            else
                            {
                                if (verb.equals("select"))
                                {
                                    autoScroll = false;
                                    enterMenu(0, 0);
                                }
                            }
                        }
                    }
                }
            }
            // Without "contscroll" the step happens at once and scrollDir is cleared. With it, the
            // thread repeats the step while the key is held.
            if (scrollDir != 0 &&
                    null == BookReaderMidlet.getSetting("contscroll"))
            {
                scroll(scrollDir);
                scrollDir = 0;
            }
            repaint();
        }
        // updateLcd runs after each key in book mode, so a forced light is renewed or forced off.
        updateLcd();
    }

    /** Marks user activity and stops the continuous scroll. */
    public final void resetIdle()
    {
        // keyReleased calls this as well, so releasing a key ends a continuous scroll.
        lastActivity = System.currentTimeMillis();
        scrollDir = 0;
        scrolled = false;
    }

    /** The actual scroll call. */
    private synchronized void scroll(int dir)
    {
        // Directions 1 and 3 go back and 2 and 4 go forward. "inv_scrollby" swaps line and page:
        // with it set, up (1) goes back a full page and page down (4) moves one line.
        if (dir == 1 || dir == 3)
        {
            scrollPages(dir == 3 ^
                           null != BookReaderMidlet.getSetting("inv_scrollby"));
        }
        else
        {
            scrollToMark(dir == 4 ^
                            null != BookReaderMidlet.getSetting("inv_scrollby"));
        }
    }

    /** Scrolls back by one screen or by one line. */
    private void scrollPages(boolean byPage)
    {
        // At the book start there is nothing to scroll back to.
        if (position <= 0)
        {
            return;
        }
        int count = 1;
        if (byPage)
        {
            // A page is the number of full lines on screen, plus one partly shown line with
            // "incbotln", minus one with "spareline". drawPage counts lines the same way. For
            // example, a height of 100 with 16-pixel lines gives 6, or 7 with "incbotln".
            count = viewHeight / layout.lineHeight;
            if (null != BookReaderMidlet.getSetting("incbotln") &&
                    viewHeight % layout.lineHeight != 0)
            {
                count++;
            }
            if (null != BookReaderMidlet.getSetting("spareline"))
            {
                count--;
            }
        }

        // step back and lay out the lines forward,
        // remembering the last line starts before the old position
        int pos = position;
        // seekTo clamps a negative target to 0 and may load another page. Lines are then laid out
        // forward from there.
        seekTo(position - INPUT_SIZE);

        // cache is a ring of the last count line starts, and slot is the next place to write. For
        // example, with count 3 and lines at 60, 100, 140, 180 and 220, the line at 220 passes
        // pos=220 when slot is 1 after a wrap; index 1-3+3=1 gives 100, three lines back.
        int[] cache = new int[count];
        boolean initialized = false;
        int slot = 0;
        while (true)
        {
            int i = layout.offset + pageStart;
            layout.nextLine(viewWidth);
            int k = layout.offset + pageStart;
            if (k > pos)
            {
                if ((i = slot - count) < 0)
                {
                    if (initialized)
                    {
                        i = cache.length + i;
                    }
                    else
                    {
                        // With fewer than count lines cached and no wrap yet, the earliest cached
                        // start is used, which is the first line laid out after the step back.
                        i = 0;
                    }
                }

                pos = cache[i];
                System.gc();
                seekTo(pos);
                return;
            }
            else
            { // add another position
                if (slot >= cache.length)
                {
                    slot = 0;
                    initialized = true;
                }
                cache[slot] = i;
                slot++;
            }
        }
    }

    /** Moves to the next page start or to the end of the first line. */
    private void scrollToMark(boolean byPage)
    {
        // The marks come from the last paint. nextPageStart stays -1 when that paint reached the
        // book end, so forward scrolling stops there.
        if (nextPageStart != -1)
        {
            seekTo(byPage ? nextPageStart : secondLineStart);
        }
    }

    /** Loads the text-related settings but not the colors. */
    private void loadSettings()
    {
        // "tibrcnt" defaults to 2. The other two options count as on when their keys exist.
        layout.breakCount = BookReaderMidlet.getInt("tibrcnt", 2);
        layout.hyphenate =
            null != BookReaderMidlet.getSetting("hyphenate");
        layout.justify = null != BookReaderMidlet.getSetting("justify");
    }


    /** Returns up to 30 characters of the first visible line. */
    public final String currentLine()
    {
        boolean unicode = BookReaderMidlet.getSetting(bookName + "u") != null; // the book's flag, not the menu's on the layout
        int maxLen = 30;
        String text = "";
        // The line runs from position to the second line's start recorded by the last paint,
        // capped at 30 bytes, or 15 characters in a two-byte book. It returns empty when that mark
        // is unset or lies behind position.
        int bufIndex = this.position - this.pageStart;
        int lineLen = secondLineStart - position;

        if (bufIndex < 0 || lineLen <= 0)
        {
            return text;
        }

        if (lineLen > maxLen)
        {
            lineLen = maxLen;
        }

        int i = 0;
        if (unicode)
        {
            lineLen = lineLen >> 1;
        }

        char[] chars = new char[lineLen];

        // A line break ends the text early. In one-byte books, each byte is mapped through
        // charTable to its character.
        while (lineLen-- > 0)
        {
            int j = 0;
            if (unicode)
            {
                // The low byte comes first, the same order encodeText and findText write.
                j = (buffer[bufIndex] & 0xFF) | buffer[bufIndex + 1] << 8;
            }
            else
            {
                j = TextLayout.charTable[0xFF & buffer[bufIndex]];
            }

            if (j == 10 || j == 13)
            { // \n \r
                break;
            }

            chars[i] = (char)j;
            bufIndex += unicode ? 2 : 1;
            i++;
        }
        return new String(chars, 0, i);
    }

    /** Encodes a string into bytes with the one-byte code table.
     *  If a character is missing in the table, writes the whole string
     *  with two bytes per character and returns true. */
    public static final boolean encodeText(String str, byte[] dest, int offset)
    {
        boolean missing = false;
        int start = offset;
        // The code table is searched as a string, so a character's index is its one-byte code.
        String s = new String(TextLayout.charTable);

        // Encoding is all or nothing. At the first missing character, writing starts over at
        // offset and every character takes two bytes, low byte first. dest must then hold twice
        // the string length.
        for (int counter = 0; counter < str.length(); counter++)
        {
            int charIndex = s.indexOf(str.charAt(counter));
            if (charIndex < 0)
            {
                missing = true;
                break;
            }
            dest[offset++] = (byte)(charIndex & 0xFF);
        }

        if (missing)
        {
            offset = start;
            for (int counter = 0; counter < str.length(); counter++)
            {
                dest[offset++] = (byte)(str.charAt(counter) & 0x00FF);
                dest[offset++] = (byte)(str.charAt(counter) >> 8);
            }
            return true;
        }
        return false;
    }

    /** Shows a message to user in the info bar. */
    private void showOverlay(String text)
    {
        // The message is cleared by run after about three ticks, or earlier by the next key press.
        overlayText = text;
        flashUntil = ticks + 2;
        repaint();
    }

    ////////////////// Private Methods ////////////////////

    /** Puts the book program in input mode. */
    private void startInput(String title, int type,
                            boolean waitForTimeout)
    {
        // The title is encoded into inputBuf, which holds 2000 bytes, so it must fit there. The
        // layout's two-byte flag follows the encoding result until exitMenu restores the book's
        // own flag.
        waitForInput = waitForTimeout;
        mode = 3;
        inputType = type;
        loadSettings(); // text settings needed
        layout.unicode =
            encodeText(title, inputBuf, 0);
        layout.wrapMode = 2;
        // The length is in bytes, doubled when the title came out as two bytes per character.
        // Lines break at code 10.
        layout.setText(inputBuf, 0, title.length() <<
                                 (layout.unicode ? 1 : 0), 10);
    }

    /** Exits from input modes to the book. */
    private void exitMenu()
    {
        // Leaving any mode saves the font index, which the colors menu can change, and restores
        // the book's flag, wrap mode and text at the current position.
        loadSettings();
        lastActivity = System.currentTimeMillis();
        BookReaderMidlet.setInt(bookName + "cp", layout.fontIndex);
        layout.unicode = null != BookReaderMidlet.getSetting(bookName + "u");
        layout.wrapMode = BookReaderMidlet.getInt("wrap", 2);

        mode = 0;
        layout.setText(buffer, position - pageStart,
                         totalSize - pageStart, newlineChar);
        repaint();
    }

    /** Shows the given menu with the given row selected. */
    private void enterMenu(int menuId, int select)
    {
        // Menu text is drawn with the menu's own byte width and no wrapping, so each item takes
        // one line. This is how drawPage pairs lines with items.
        loadSettings();
        this.menuId = menuId;
        menuTop = 0;
        menuSelect = select;
        menuChanged = false;

        layout.unicode = unicodeMode;
        layout.wrapMode = 0;
        this.mode = 2;
        repaint();
    }

    /** Activates a menu item. */
    private void activateItem(int index)
    {
        // Each item has three shorts: a sub-menu id (non-negative) or a negative type, the owning
        // menu, and the text offset. Each menu has three: parent item (-1 at the root), first item
        // and item count.
        int itemOffset = 3 * index;
        short item = menuItems[itemOffset];

        if (item >= 0)
        { // open a sub-menu
            enterMenu(item, 0);
            return;
        }

        // execute an item action
        item = menuItems[itemOffset + 1]; // get group id
        // The owning menu opens with this item's row selected. For example, item 17 in a menu
        // whose first item is 15 selects row 2. A command that returns true then closes the menu
        // if it is still shown.
        enterMenu(item, index - menuTable[item * 3 + 1]);

        menuChanged = true;
        if (runCommand(index))
        {
            if (this.mode == 2)
            {
                exitMenu();
            }
        }
    }

    /** Moves the menu one item up/down or changes menu pages. */
    private void handleMenuKey(int keyIndex)
    {
        if (keyIndex == 16)
        { // down
            // Moving past the last row goes back to row 0, and moving up from row 0 goes to the
            // last row.
            if (menuSelect < menuTable[menuId * 3 + 2] - 1)
            {
                menuSelect++;
            }
            else
            {
                menuSelect = 0;
            }
        }
        else if (keyIndex == 14)
        { // up
            if (menuSelect > 0)
            {
                menuSelect--;
            }
            else
            {
                menuSelect = menuTable[menuId * 3 + 2] - 1;
            }
        }
        else if (keyIndex == 15)
        { // back to the parent menu
            short parentItem;

            if ((parentItem = menuTable[menuId * 3]) == -1)
            { // exit menu
                exitMenu();
            }
            else
            {
                // The parent menu opens with the row of the item that led here selected, found by
                // subtracting that menu's first item.
                short parent = menuItems[parentItem * 3 + 1];
                enterMenu(parent, parentItem - menuTable[parent * 3 + 1]);
            }
        }
        else if (keyIndex <= 12 ||
                keyIndex == 13)
        {
            // Indexes 12 (fire) and 13 select the highlighted row. Digits, '*' and '#' pick the
            // first item whose text begins with that character. In a two-byte menu, the
            // character's high byte must also be 0.
            int selectItem = menuSelect;
            if (keyIndex < 12)
            {
                selectItem = -1;
                int key = keyIndex == 11 ? '#' :
                          (keyIndex == 10 ? '*' :
                           (keyIndex > 9 ? -1 : keyIndex + 48));
                if (key >= 0)
                {
                    for (int i = 0; i < menuTable[menuId * 3 + 2]; i++)
                    {
                        // The i-th item of this menu is item first + i, and its text offset is the
                        // third of its shorts.
                        short offset = menuItems[menuTable[menuId * 3 + 1] *
                                                   3 + 2 + i * 3];
                        if (key == menuText[offset] &&
                                (!unicodeMode ||
                                 menuText[offset + 1] == 0))
                        {
                            selectItem = i;
                            break;
                        }
                    }
                }
            }

            if (selectItem >= 0)
            {
                menuSelect = selectItem;
                int itemId = menuTable[menuId * 3 + 1] + selectItem;
                int id = menuItems[itemId * 3];

                if (id >= 0)
                {
                    enterMenu(id, 0);
                }
                else if (runCommand(itemId))
                {
                    if (this.mode == 2)
                    {
                        exitMenu();
                    }
                }
            }
        }

        // Settings are saved whenever a key has left menu mode.
        if (this.mode != 2)
        {
            BookReaderMidlet.saveSettings(false);
        }
    }

    /** Fills the list with the bookmarks of the current book and shows it.
     *  @return false if the book has no bookmarks. */
    private boolean loadBookmarks()
    {
        // Rows show the text after the first colon, and rows left over from an earlier list are
        // deleted. With no bookmarks, the list is not shown and false keeps the menu open.
        BookReaderMidlet.list.setTitle(UiStrings.bookmarksTitle);
        int count = 0;
        String str;
        while ((str = BookReaderMidlet.getSetting(bookName + "bm" + count)) != null)
        {
            BookReaderMidlet.setListItem(count, str.substring(str.indexOf(":") + 1), null);
            count++;
        }

        if (count != 0)
        {
            BookReaderMidlet.list.setSelectedIndex(0, true);
            while (count < BookReaderMidlet.list.size())
            {
                BookReaderMidlet.list.delete(count);
            }
            BookReaderMidlet.showList(3);

            return true;
        }

        return false;
    }

    /** Runs a selected menu command. */
    private boolean runCommand(int index)
    {
        // A false result keeps the menu open. restoreItem first applies any preference bound to
        // the item. Autoscroll is switched off at the end unless a branch keeps it.
        int j = 0;
        boolean result = true;
        boolean resetAutoScroll = true;

        restoreItem(index);

        if (index == 17)
        { // load bookmark
            result = loadBookmarks();
        }
        else if (index == 15)
        { // enter box to add new bookmark
            // The box starts with the first visible line, and OK saves it as a bookmark through
            // action 8.
            createTextBox(UiStrings.bookmarkTitle, currentLine(), TextField.ANY, 8);
        }
        else if (index == 16)
        { // add the current line as a bookmark
            String s = currentLine();
            if (s.length() != 0)
            {
                saveBookmark(s);
            }
            else
            {
                result = false;
            }
        }
        else if (index == 18)
        {
            // Each book has one stored position, which item 19 jumps back to, or stays in place
            // when none is stored.
            BookReaderMidlet.setSetting(bookName + "storedpos", Integer.toString(position));
            showOverlay(UiStrings.savedMessage);
        }
        else if (index == 19)
        {
            seekTo(BookReaderMidlet.getInt(bookName + "storedpos", position));
        }
        else if (index == 20)
        {
            String key;
            // Bookmarks are deleted from bm0 up to the first missing index. Numbering has no gaps,
            // so that is all of them.
            for (; null != BookReaderMidlet.getSetting(key = bookName + "bm" + j); j++)
            {
                BookReaderMidlet.setSetting(key, null);
            }
        }

        /* search menu */
        else if (menuId == 3)
        {
            // Items 24 and 25 act only through restoreItem and keep the menu open.
            if (index == 24 || index == 25)
            {
                result = false;
            }
            else
            {
                String pattern = null;
                // Item 22 opens the search box with the current line in it. Item 23 repeats the
                // last search directly, but without a stored search it opens an empty box instead.
                if (index == 22)
                { // search current line
                    pattern = currentLine();
                    index = 21;
                }
                else if (index == 23 || index == 21)
                { // search dialog
                    pattern = BookReaderMidlet.getSetting("lastsearch");
                    if (pattern == null)
                    {
                        pattern = "";
                        index = 21;
                    }
                }
                if (index == 23)
                {
                    findText(pattern);
                }
                else if (index == 21)
                {
                    createTextBox(UiStrings.searchTitle, pattern,
                                  TextField.ANY, 7);
                }
            }
        }

        /* backlight menu */
        else if (menuId == 5)
        {
            // Item 35 cycles the backlight mode 0 to 1 to 2 and back to 0, and item 36 forces it
            // off. Both show the new state. The mode is applied and stored for every item of this
            // menu.
            if (index == 36 || index == 35)
            {
                resetAutoScroll = false;
                if (index == 35)
                {
                    backlightMode++;
                    if (backlightMode > 2)
                    {
                        backlightMode = 0;
                    }
                }
                else
                {
                    backlightMode = 1;
                }
                showOverlay(backlightMode == 0 ? UiStrings.lightDefault :
                            (backlightMode == 2 ? UiStrings.lightOn : UiStrings.lightOff));
            }
            updateLcd();
            BookReaderMidlet.setInt("idlemode", backlightMode);
        }
        else if (menuId == 8)
        { // infobar menu
            resetAutoScroll = false;
            // Item 54 cycles "sbpos" through 0, 1 and 2. Item 55 shows the bar until the next key
            // release.
            if (index == 54)
            { // change sbpos
                int sp;
                if ((sp = BookReaderMidlet.getInt("sbpos", 0) + 1) > 2)
                {
                    sp = 0;
                }
                BookReaderMidlet.setInt("sbpos", sp);
            }
            else if (index == 55)
            { // Preview
                infoShown = true;
            }
        }
        else if (index == 7)
        {
            busy = true;
            repaint();
            serviceRepaints();
            BookReaderMidlet.saveSettings(false);
            busy = false;

            // setCurrent(null) asks the device to move the program to the background once its
            // settings are saved.
            Display.getDisplay(BookReaderMidlet.instance).setCurrent(null);
        }
        else if (index == 1)
        { // exit
            busy = true;
            repaint();
            serviceRepaints();
            BookReaderMidlet.exit();
        }
        else if (index == 8)
        { // lock, wait for the unlock code
            // Locking shows the unlock prompt with no digits entered and switches the light off.
            // keyPressed then checks the code digit by digit.
            inputStep = 0;
            startInput(UiStrings.unlockPrompt + "\n_",
                2, false);
            setLcd(false);
        }
        else if (index == 43)
        { // change wrap mode
            // Wrap modes cycle 0 to 4, and exitMenu applies the new mode to the book.
            int wr = BookReaderMidlet.getInt("wrap", 2) + 1;
            if (wr > 4)
            {
                wr = 0;
            }
            BookReaderMidlet.setInt("wrap", wr);
        }
        else if (index == 9)
        { /* Go to Beginnning */
            seekTo(0);
        }
        else if (index == 10)
        { // End
            // exitMenu comes first so that the layout shows the book text again. The seek goes to
            // totalSize - 2, which stays even in two-byte books, and then one page back so the
            // last screen is full.
            exitMenu();
            seekTo(totalSize - 2);
            scrollPages(true);
        }
        else if (index == 67)
        { // Set idle time
            createTextBox(UiStrings.idleTimeTitle,
                          Integer.toString(BookReaderMidlet.getInt("idle_time", 30)),
                          TextField.NUMERIC, 5);
        }
        else if (index == 11)
        { /* Goto Percent */
            createTextBox(UiStrings.percentTitle,
                          Integer.toString(position * 100 / totalSize),
                          TextField.NUMERIC, 4);
        }
        else if (index == 12)
        { /* Goto Location */
            TextBox box =
                createTextBox(UiStrings.positionTitle,
                              Integer.toString(position), TextField.NUMERIC,
                              3);
            // The ticker shows the valid byte range.
            box.setTicker(new Ticker("0-" +
                                     (totalSize - 1)));
        }
        else if (index == 14)
        {
            if (null == BookReaderMidlet.getSetting("1.0"))
            {
                result = false;
            }
            else
            {
                // The current position is stored under the book's "pos" key so that reopening it
                // from the list resumes there.
                BookReaderMidlet.instance.fillBookList(false, bookName);
                BookReaderMidlet.setSetting(bookName + "pos",
                                             Integer.toString(position));
                BookReaderMidlet.showList(0);
            }
        }
        else if (index == 13)
        {
            // The part list is offered only when the book has a key with suffix "1".
            if (BookReaderMidlet.getSetting(bookName + "1") == null)
            {
                result = false;
            }
            else
            {
                BookReaderMidlet.instance.fillPartList(bookName, null);
                BookReaderMidlet.showList(1);
            }
        }
        else if (index == 60)
        { // change the line break character
            // The code toggles between 10 and 13.
            newlineChar = newlineChar == 10 ? 0xD : 0xA;
            BookReaderMidlet.setInt(bookName + "nl",
                                         newlineChar);
        }
        /* colors menu */
        else if (menuId == 7)
        {
            try
            {
                // The hourglass shows while the font is reloaded. Items 44 and 45 step to the
                // previous or next font, and every other item reloads the current one. finally
                // clears busy even when loading fails.
                busy = true;
                repaint();
                serviceRepaints(); // run the hourglass

                System.gc();
                if (index == 48)
                {
                    BookReaderMidlet.setSetting("invcol." + layout.fontIndex, "");
                }
                else
                {
                    if (index == 49)
                    {
                        BookReaderMidlet.setSetting(
                            "uicolors." + layout.fontIndex, "");
                    }
                    else
                    {
                        if (index == 46 || index == 47)
                        {
                            // Line spacing is stored per font index and moves one pixel up (46) or
                            // down (47). The new value is shown as a message.
                            String tag = "intlin." + layout.fontIndex;
                            int spacing = BookReaderMidlet.getInt(tag, 0);
                            spacing += index == 46 ? 1 : -1;
                            BookReaderMidlet.setInt(tag, spacing);
                            showOverlay(Integer.toString(spacing));
                        }
                    }
                }

                layout.changeFont(index == 44 ? -1 : index == 45 ? 1 : 0, false);
            }
            finally
            {
                busy = false;
            }
        }
        else if (index == 73)
        { // show the codes of the pressed keys
            startInput(UiStrings.keyTestPrompt + '\n' + UiStrings.closeHint,
                       0, false);
        }
        else if (index == 72)
        { // statistics
            // Statistics show in an input screen of type 1. Opened by a shortcut, a key release
            // closes it; from the menu, the next key press does.
            resetAutoScroll = false;
            StringBuffer sb = new StringBuffer();
            int from = BookReaderMidlet.getInt(bookName + "from", 0);
            int to = BookReaderMidlet.getInt(bookName + "to", 0);
            int total = BookReaderMidlet.getInt(bookName + "total", 0);
            sb.append(currentTime()).append('\n')
            .append(UiStrings.positionLabel)
            .append(position).append('/').append(totalSize).append(" (")
            .append(position * 100 / totalSize)
            .append("%)\n");
            // The file line appears only when the book's range is not the whole file.
            if (from != 0 || to != total)
            {
                sb.append(UiStrings.filePositionLabel)
                .append(from + position).append('/').append(total).append('\n');
            }
            if (BookReaderMidlet.getSetting(bookName + "1") != null)
            {
                sb.append(UiStrings.partPositionLabel)
                .append(from + position).append('/').append(0).append('\n');
            }
            sb.append("freemem:")
            .append(Runtime.getRuntime().freeMemory()).append('\n');

            String val =
                System.getProperty(
                    "microedition.io.file.FileConnection.version");

            if (val != null)
            {
                sb.append("file support:").append(val).append('\n');
            }

            startInput(sb.toString(), 1,
                       menuChanged);
        }

        /* autoscroll timeout changer */
        else if (menuId == 10)
        {
            resetAutoScroll = false;
            // Item 61 shortens the delay by "as_step" while it stays above the step. Item 62 adds
            // a step while the delay is below 30000, so 29500 with step 1000 becomes 30500. Item
            // 65 toggles scrolling and every other item turns it on; item 66 then lets the final
            // reset switch it off again.
            int step = BookReaderMidlet.getInt("as_step", 1000);
            if (index == 61)
            { // shorter
                if (autoDelay > step)
                {
                    autoDelay -= step;
                }
                showOverlay(Integer.toString(autoDelay));
            }
            else if (index == 62)
            { // longer
                if (autoDelay < 30000)
                {
                    autoDelay += step;
                }
                showOverlay(Integer.toString(autoDelay));
            }
            else if (index == 66)
            {
                resetAutoScroll = true;
            }
            else if (index == 65)
            {
                autoScroll = !autoScroll;
            }
            if (index != 65)
            {
                autoScroll = true;
            }
            // The type is read again and the delay stored, so that changes take effect at the next
            // scroll.
            autoType = BookReaderMidlet.getInt("as_type", 0);
            BookReaderMidlet.setInt("as_int", autoDelay);
        }

        if (resetAutoScroll)
        {
            autoScroll = false; // reset auto scroll by default
        }
        return result;
    }

    ///////////////////// TextLayout methods used for rendering /////////////////////

    /** Draws the visible text lines and, in the menu, the item icons. */
    private final void drawPage(Graphics g)
    {
        int rectX = 0, rectY = 0, lineLen = 0, iconOffset = 0;
        int xDelta = 0, yDelta = 0;
        // In rotation 1, lines are drawn from the far end back, with a negative step starting one
        // font height before viewHeight.
        int rotation = layout.fontInfo[3];
        int y = 0;
        int menuItemIndex = 0;
        int yStep = layout.lineHeight;

        g.setFont(layout.font);
        if (rotation != 0)
        { // rotate text
            if (rotation == 1)
            {
                y = viewHeight - layout.fontHeight;
                yStep = -yStep;
            }
            else
            {
                y = 0;
            }
        }

        // This counts lines the same way scrollPages does, so a page back moves by one screen.
        int linesLeft = viewHeight / layout.lineHeight; // max line count
        if (null != BookReaderMidlet.getSetting("incbotln") &&
                viewHeight % layout.lineHeight != 0)
        {
            linesLeft++;
        }
        int spareLine = 0;

        if (mode == 0)
        {
            // In book mode the marks are cleared. secondLineStart is taken after the first line,
            // and nextPageStart after the line that leaves spareLine lines unused. For example,
            // with 7 lines and "spareline", the mark comes after the 6th line.
            spareLine = null != BookReaderMidlet.getSetting("spareline") ? 1 : 0;
            nextPageStart = -1;
            secondLineStart = -1;
        }
        else if (mode == 2)
        {
            if (iconsImage != null)
            { // icon position of the first menu line
                // The first icon sits one slot before the text area, in the margin paint reserved,
                // and is centered within the line. In rotations 1 and 2, icons step sideways
                // instead of down.
                rectX = -iconSlot;
                rectY = (yStep - iconWidth) / 2;
                if (rectY < 0)
                {
                    rectY = 0;
                }
                xDelta = 0;
                yDelta = yStep;
                if (rotation == 1)
                {
                    xDelta = yStep;
                    yDelta = 0;
                    rectX = canvasWidth + yStep + 1 - rectY;
                    rectY = -iconSlot;
                }
                else
                {
                    if (rotation == 2)
                    {
                        rectX = rectY;
                        rectY = canvasHeight - iconWidth;
                        xDelta = yStep;
                        yDelta = 0;
                    }
                }
            }
            // Drawing starts at the text of the first visible item. Menus below 13 stop at the
            // text of the next menu's first item, and the last menu reads to the end of the text.
            menuItemIndex = menuTable[menuId * 3 + 1] + menuTop;
            int len = menuText.length;
            if (menuId < 13)
            {
                len = menuItems[menuTable[(menuId + 1) * 3 + 1] * 3 + 2];
            }
            layout.setText(menuText,
                                      menuItems[menuItemIndex * 3 + 2],
                                      len, 0xA);
        } // draw menu items

        // The layout offset is restored after drawing, so painting never moves the reading
        // position; only seekTo does.
        int savedOffset = layout.offset;
        // draw page (linesLeft = max screen lines on first call, >=0 on each subsequent)
        while (linesLeft-- > 0 && (lineLen = layout.nextLine(viewWidth)) >= 0)
        {
            if (lineLen > 0)
            { // not an empty line
                layout.drawLine(g, lineLen, y, viewWidth, viewHeight);
            }


            if (mode == 0)
            { // remember first and last line pos
                if (secondLineStart == -1)
                {
                    secondLineStart = layout.offset;
                }

                if (linesLeft == spareLine)
                {
                    nextPageStart = layout.offset;
                }
            }
            else
            if (mode == 2)
            { // draw icon in menu mode
                if (iconsImage != null)
                {
                    if ((iconOffset = itemIcon(menuItemIndex)) >= 0)
                    {
                        // The clip is one icon square, and the strip is shifted up by the icon's
                        // offset so that only that icon shows.
                        g.setClip(rectX, rectY, iconsImage.getWidth(), iconsImage.getWidth());
                        g.drawImage(iconsImage,
                                    rectX, rectY - iconOffset,
                                    Graphics.TOP | Graphics.LEFT);
                        g.setClip(0, 0, canvasWidth, canvasHeight);
                    }
                }
                rectX += xDelta;
                rectY += yDelta;
            }

            y += yStep;
            menuItemIndex++;
        }

        // When no line reached the page-end mark, the end of the book is on screen, so the book
        // counts as read to its end.
        if (mode == 0 && nextPageStart == -1)
        { // end of book
            BookReaderMidlet.setInt(bookName + "maxpos", totalSize);
        }
        layout.offset = savedOffset;
    }

    /** Returns the offset of the item's icon in the icon strip, or -1 if it has none. */
    private int itemIcon(int itemIndex)
    {
        // Icon slots are 0 sub-menu, 1 option set, 2 option unset, 3 choice selected and 4 choice
        // not selected. Only types -2 and -3 with a binding under the item's index get a state
        // icon.
        short i = menuItems[itemIndex * 3];
        int icon = -1;
        if (i >= 0)
        { // sub-menu
            icon = 0;
        }
        else
        {
            String prefName;
            if (i < -1 && (prefName = BookReaderMidlet.getSetting("" + itemIndex)) != null)
            {
                if (prefName.endsWith("(r)"))
                {
                    prefName =
                        prefName.substring(0, prefName.length() - 3);
                }
                String value = null;
                int slashPos = 0;
                if (i == -2)
                { // boolean
                    icon = null == BookReaderMidlet.getSetting(
                            prefName) ? 2 : 1;
                }
                else
                {
                    // A "key/value" binding is selected when key holds value. A "(null)" suffix
                    // also counts an unset key as selected. The offset is slot times icon width:
                    // with 12-pixel icons, slot 3 starts 36 pixels down the strip.
                    if (i == -3 &&
                            (slashPos = prefName.indexOf('/')) > 0)
                    {
                        String key =
                            prefName.substring(0, slashPos);
                        prefName = prefName.substring(slashPos + 1);
                        boolean nullPref = false;
                        if (nullPref = prefName.endsWith("(null)"))
                        {
                            prefName = prefName.substring(0, prefName.length() - "(null)".length());
                        }
                        value = BookReaderMidlet.getSetting(key);
                        if (value == null && nullPref || prefName.equals(value))
                        {
                            icon = 3;
                        }
                        else
                        {
                            icon = 4;
                        }
                    }
                }
            }
        }

        if (icon == -1)
        {
            return -1;
        }
        return icon * iconWidth;
    }

    /** Applies the preference value bound to the given menu item. */
    private void restoreItem(int itemIndex)
    {
        // A binding ending in "(r)" only shows state and is not applied here. A binding without
        // '/' sets that key to an empty value, which the presence tests read as on.
        String def = BookReaderMidlet.getSetting("" + itemIndex);

        if (def != null)
        {
            if (def.endsWith("(r)"))
            {
                return;
            }

            String val;
            // boolean entry
            int slashPos = def.indexOf('/');
            if (slashPos == -1)
            {
                BookReaderMidlet.setSetting(def, "");
                return;
            }

            // "key/value" stores value under key. "null(null)" removes the key, and any other
            // "(null)" suffix is dropped before storing.
            String key = def.substring(0, slashPos);
            val = def.substring(slashPos + 1);
            if (val.equals("null(null)"))
            {
                val = null;
            }
            else
            {
                if (val.endsWith("(null)"))
                {
                    val = val.substring(0, val.length() - "(null)".length());
                }
            }

            BookReaderMidlet.setSetting(key, val);
        }
    }
}
