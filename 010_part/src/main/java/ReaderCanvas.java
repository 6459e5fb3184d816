/*
 * Displays a book's text on a canvas and runs the reader's screens: the text view, a popup menu
 * and input or lock screens, chosen by mode. Book text is read into the two halves of pageBuffer
 * by seekTo and loadBlock, and the renderer lays it out from position - blockStart. paint and
 * drawText record where the next line and the next page start, and scrollBy, autoScroll and
 * pageBack move by those offsets. Keys become verbs and menu actions through BookReaderMidlet
 * settings; doAction runs menu items, and text boxes report back to commandAction, which reads
 * commandKind. A background thread ticks about every 300 ms for idle handling, message expiry,
 * held-key scrolling and automatic scrolling.
 */
import com.nokia.mid.ui.DeviceControl;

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
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// ui with state machine
public final class ReaderCanvas extends Canvas implements Runnable, CommandListener
{
    // subsystems

    TextLayout renderer = new TextLayout();

    // data file processing

    int position, blockStart; // current position, start of loaded block
    /**
     * Two chunks of book text back to back, with pageBuffer[0] being the byte at blockStart. Its
     * size is twice the "chunksize" setting, and seekTo refills it whole or one half at a time.
     */
    byte[] pageBuffer, // loaded page
    // input buffer
    inputBuffer = new byte[2000];
    /**
     * Size of the text area along the lines and across them. paint sets it, swapping the width and
     * height of the screen rectangle for rotated fonts; pageBack and the auto-scroll timing read
     * it.
     */
    private static int viewHeight, viewWidth;
    private static int screenWidth, screenHeight;
    /**
     * Prefix of every per-book setting key. It is null until openBook runs, and while it is null
     * paint draws only a centred notice.
     */
    public String bookName = null;
    /**
     * Static and kept per book: openBook reads it from the book's "nl" setting, and the newline
     * menu action flips it and stores it.
     */
    private static int newlineChar; // '\n' or '\r'

    // kinds of input screen
    final static int KEYTEST_INPUT = 0, INFO_INPUT = 1, LOCK_INPUT = 2;

    /**
     * The book's "to" minus its "from" setting. position is clamped to 0..textLength-1, and every
     * percentage and progress bar divides by it.
     */
    int textLength; // total text length of book text
    /**
     * run increments it once per pass, about every 300 ms; message expiry is measured in these
     * ticks.
     */
    long frameTick = 0; // counts ticks
    /**
     * run compares it with the "idle_time" setting, which is given in minutes.
     */
    long lastActivityTime; // last time of user interaction (scroll, list)

    // UI modes

    final static int SCREEN_TEXT = 0, SCREEN_MENU = 2, SCREEN_INPUT = 3;
    /**
     * One of SCREEN_TEXT, SCREEN_MENU or SCREEN_INPUT. It is -1 after construction until
     * saveState, openMenu or startInput sets it, so run does no text-mode work before then.
     */
    int mode;
    // kind of input screen, one of KEYTEST_INPUT, INFO_INPUT, LOCK_INPUT

    boolean closeOnRelease;
    /**
     * Decides what keyPressed does in SCREEN_INPUT: report key codes, follow the unlock sequence,
     * or close on any key.
     */
    int inputType;
    /**
     * Number of digits of the 1-2-3 unlock sequence typed in order so far; a wrong key resets it
     * to 0.
     */
    int unlockDigits;

    /**
     * run keeps looping while this is non-null.
     */
    Thread thread;

    /**
     * Read from "as_type". run also accepts 2, for which the timer fires but no text moves.
     */
    int autoMode; // 0 - line, 1 - page
    /**
     * Milliseconds per screen in page mode. In line mode run spreads the same time over the
     * visible lines. It is stored under "as_int".
     */
    int autoDelay;
    /**
     * While true, run advances the text on its timer and keyPressed first looks for "as_verb."
     * bindings.
     */
    boolean autoScrolling;

    /**
     * createTextBox sets it to one of the MENUCMD values, and commandAction reads it to decide
     * what OK does. Each new box overwrites it.
     */
    public static int commandKind;

    /**
     * Values for commandKind, naming the meaning of a pending text box.
     */
    public final static int MENUCMD_PASSWORD = 1,
             MENUCMD_POSITION = 3, MENUCMD_PERCENT = 4, MENUCMD_IDLETIME = 5,
             MENUCMD_SEARCH_TEXT = 7, MENUCMD_BOOKMARK_TEXT = 8;

    /**
     * Backlight modes. The backlight item cycles them NORMAL, OFF, ON; NORMAL leaves the light to
     * the device.
     */
    final static int LIGHT_NORMAL = 0, LIGHT_OFF = 1, LIGHT_ON = 2;
    /**
     * Global rather than per book: it is stored under "idlemode" and read again by openBook.
     */
    static int backlightMode;

    /**
     * Level passed to DeviceControl.setLights when the light is turned on; it comes from "blint"
     * and defaults to 100.
     */
    private static int lightLevel;

    /**
     * Absolute byte offsets just after the first drawn line and just after the last full page.
     * drawText fills them and paint adds blockStart to them. -1 means unknown, or that the end of
     * the text is on screen.
     */
    int nextPageStart, nextLineStart;

    Image hourglassImage;
    /**
     * Menu icons stacked vertically in one image that is one icon wide, so icon n begins n *
     * iconWidth pixels down.
     */
    Image menuIcons;
    int iconWidth, iconStep;

    /**
     * While true, paint draws only the hourglass; it is set around blocking loads and saves.
     */
    boolean busy;

    /**
     * Tells whether menuText is UTF-16. openMenu copies it into the renderer, and navigateMenu
     * uses it when matching digit keys to labels.
     */
    static boolean unicodeMode;
    /**
     * menuTable holds per page: the parent item index (-1 for a top page), the index of its first
     * item in menuItems, and its item count. menuItems holds per item: a submenu page (>= 0) or a
     * negative kind that iconOffset reads, the page holding the item, and the offset of its label
     * in menuText.
     */
    static short[] menuTable, menuItems; // menu table (1 entry - 3 shorts)
    static byte[] menuText; // menu texts

    /**
     * Set once a held-key scroll step has run, so keyReleased does not add another step.
     */
    boolean scrolledFlag;
    /**
     * Wall-clock time in ms of the next auto-scroll step.
     */
    long nextScrollTime;

    // time when message is not disaplayed anymore
    long messageTimer;

    /**
     * Shown in the info bar while messageTimer is non-zero.
     */
    String messageText;

    /**
     * 1 line up, 2 line down, 3 page up, 4 page down, as scrollBy reads them; 0 while no scroll
     * key is held.
     */
    int scrollDirection; // for continuous scrolling

    /**
     * Shows the status bar in text mode even when "sbhide" is set. The next key press or release
     * clears it.
     */
    boolean showStatusBar;

    ////////////////////////////////////////////////////////////////////////////

    String[] soundResources =
    { "/blon.imy", "/bloff.imy", "/vibrate.imy" };
    /** the player of the last sound, closed when the next one plays */
    private Player player;

    /**
     * True when the current item was run through an "item." key verb rather than chosen in the
     * menu; the info screen then closes when the key is released.
     */
    private boolean activatedByKey;
    /**
     * Index into menuTable of the page on screen.
     */
    private int menuPage;

    /**
     * Cursor row relative to the page's first item.
     */
    private int menuSelection;
    /**
     * First visible row of the page; paint adjusts it so that menuSelection stays visible.
     */
    private int menuScroll;

    /**
     * Reads the display options, loads the images and sizes pageBuffer, then starts the tick
     * thread. mode stays -1, so the thread's text-mode work waits until a screen is set.
     */
    public ReaderCanvas()
    {
        if (BookReaderMidlet.getSetting("nofullscreen") == null) setFullScreenMode(true);
        lightLevel = BookReaderMidlet.getInt("blint", 100);

        hourglassImage = BookReaderMidlet.loadImage("/hourglass.png");
        menuIcons = BookReaderMidlet.loadImage("/menuicons.png");

        if (menuIcons != null)
        {
            // Icons are square. iconStep adds a one-pixel gap between the icon column and the
            // text.
            iconStep = iconWidth = menuIcons.getWidth();
            iconStep++;
        }

        // Two halves of chunksize bytes each. When reading moves by about one chunk, seekTo shifts
        // one half and reads only the other.
        pageBuffer = new byte[BookReaderMidlet.getInt("chunksize", 0) << 1];
        mode = -1;

        // The default is 10000 ms per screen.
        autoDelay = BookReaderMidlet.getInt("as_int", 10000);
        autoMode = BookReaderMidlet.getInt("as_type", 0);

        thread = new Thread(this);
        thread.start();
        busy = false;
    }

    /**
     * Per-book state comes from settings named by the book name plus a suffix: u (UTF-16 text), cp
     * (font index), nl, from and to (the text's byte range) and pos. Order matters: textLength and
     * renderer.unicode must be set before seekTo, which clamps to textLength and rounds down to
     * even offsets. saveState must come after it so the renderer points into the freshly loaded
     * buffer.
     */
    public final void openBook(String file)
    {
        resetIdleTimer();
        messageTimer = 0;

        bookName = file;

        // The book's encoding flag and font index are set before changeFont(0, true), so the font
        // is chosen for this book.
        renderer.unicode = BookReaderMidlet.getSetting(bookName + "u") != null;
        renderer.fontIndex = BookReaderMidlet.getInt(bookName + "cp", 0);

        renderer.changeFont(0, true);

        // Defaults to '\n' when the book has no "nl" setting.
        newlineChar = BookReaderMidlet.getInt(bookName + "nl", '\n');

        textLength = BookReaderMidlet.getInt(bookName + "to", 0)
                         - BookReaderMidlet.getInt(bookName + "from", 0);

        // -1 marks the buffer as empty, so seekTo loads a full block instead of reusing bytes of
        // the previous book.
        blockStart = -1;
        position = 0;

        seekTo(BookReaderMidlet.getInt(bookName + "pos", 0));
        autoScrolling = false;
        nextScrollTime = 0;

        // save book as last one
        BookReaderMidlet.setSetting("lasttext", bookName);
        // Points the renderer at the loaded page in text mode, with the book's wrap setting.
        saveState();
        // Unknown until the next paint lays out the page; autoScroll does nothing until then.
        nextPageStart = nextLineStart = -1;

        // The idle light mode is global and takes effect at once.
        backlightMode = BookReaderMidlet.getInt("idlemode", 0);
        applyIdleLight();
    }

    /**
     * Shows a password box whose OK goes to handleTextBox through MENUCMD_PASSWORD. A password
     * made only of digits, or an empty one, gets a numeric box.
     */
    public final void askPassword()
    {
        // password box, numeric when the password has digits only
        String s = BookReaderMidlet.getSetting("loadcode");
        TextBox tb;

        int flags = TextField.PASSWORD | TextField.NUMERIC;

        for (int i = 0; i < s.length(); i++)
            if (s.charAt(i) < '0' || s.charAt(i) > '9')
            {
                // NUMERIC is certainly set at this point, so subtracting it clears just that bit.
                // For example, "12a4" leaves only PASSWORD.
                flags = flags - TextField.NUMERIC;
                break;
            }

        tb = createTextBox(UiStrings.passwordTitle, "", flags, 
                           MENUCMD_PASSWORD);
        tb.removeCommand(BookReaderMidlet.cancelCommand);

    }

    /**
     * Scans byte by byte, first from one byte past position to the end of the text, then, when
     * "search_wrap" is set, from 0 back to position. Text is read through seekTo, so the buffer
     * and the renderer move during the scan. On success the view is left at the match, otherwise
     * at the old position; the result tells whether a match was found.
     */
    public final boolean searchText(String pattern)
    {
        // An empty pattern never matches, and the view stays where it is.
        if (pattern.length() == 0) return false;

        /** search arg as byte array * */
        // a symbol missing in the char table makes it two bytes a char
        boolean unicode = BookReaderMidlet.getSetting(bookName + "u") != null;
        // Encoding into a scratch buffer only tests whether every character is in the char table.
        // A 4-character pattern gets 8 bytes in a UTF-16 book or when a character is missing from
        // the table, and 4 bytes otherwise.
        byte[] searchPattern = new byte[pattern.length() << (unicode || encodeText(pattern, new byte[pattern.length() << 1], 0) ? 1 : 0)];
        boolean caseSensitive;
        boolean wrap;

        if (unicode) // the book's text is UTF-16: so is the pattern
            for (int i = 0; i < pattern.length(); i++) {
                // Low byte first, the same order readLine decodes.
                searchPattern[i << 1] = (byte)pattern.charAt(i);
                searchPattern[(i << 1) + 1] = (byte)(pattern.charAt(i) >> 8);
            }
        else
            encodeText(pattern, searchPattern, 0);

        caseSensitive = BookReaderMidlet.getSetting("search_casesens") != null;
        byte[] lowerCase = BookReaderMidlet.lowerCaseTable;

        // When the search ignores case, pattern and text bytes both go through lowerCaseTable one
        // at a time, so in UTF-16 each half of a character is mapped on its own.
        if (!caseSensitive)
            for (int i = 0; i < searchPattern.length; i++)
                searchPattern[i] = (byte)(0xFF & lowerCase[0xFF & 
                                                         searchPattern[i]]);

        wrap = BookReaderMidlet.getSetting("search_wrap") != null;

        boolean found = false;

        // search in 2 steps, the second one only if wrap=true:
        // - step 1: text after current position to end
        // - step 2: text from start to current position

        int start = position, stopAt = start;
        int end = textLength; // exclusive

        int matchPos = 0; // count of matched bytes

        byte[] buf = pageBuffer;
        int bufLim = 0, bufPos = 0;
        // Each seekTo during the scan can raise "maxpos", so its value is kept here and written
        // back after the scan.
        int reached = BookReaderMidlet.getInt(bookName + "maxpos", 0);

        int pos;

        for (pos = start + 1;; pos++)
        {
            // Passing end finishes a step. After step 1 with wrapping on, the scan restarts at 0
            // and ends at the old position. After step 2 (end is no longer textLength), or without
            // wrapping, the loop stops.
            if (pos >= end)
            {
                // stepFinished == true
                if (wrap == false || end != textLength) break;

                pos = 0;
                end = stopAt;
                matchPos = 0;
            }

            // Reload when the next byte is outside the loaded bytes; bufPos can become negative
            // after backtracking across blockStart. seekTo may clamp or round pos, so bufPos is
            // computed again from the block it chose.
            if (bufPos >= bufLim || bufPos < 0)
            {
                seekTo(pos);

                // Valid bytes from blockStart: the rest of the text, capped at the buffer size.
                bufLim = textLength - blockStart;

                if (bufLim > buf.length) bufLim = buf.length;

                bufPos = pos - blockStart;
            }

            byte b = buf[bufPos];

            if (!caseSensitive) b = lowerCase[0xFF & b];

            // Each equal byte extends the partial match, and a full-length match ends the loop
            // with pos on its last byte.
            if (b == searchPattern[matchPos])
            {
                matchPos++;

                if (matchPos == searchPattern.length) break;
            }
            else
            { // the next try starts one byte past the start of this one
                // Example: with "aab" against "aaab" at offsets 10..13, offsets 10 and 11 match
                // and 12 fails. pos goes back to 10, the loop's pos++ retries from 11, and 11..13
                // match.
                pos -= matchPos;
                bufPos -= matchPos;
                matchPos = 0;
            }

            bufPos++;
        }

        if (matchPos == searchPattern.length)
        {
            // pos is the last matched byte, so a 3-byte match ending at 12 starts at 10.
            start = pos - matchPos + 1;
            found = true;
        }

        BookReaderMidlet.setInt(bookName + "maxpos", reached); // the scan reached no page
        // Seeks to the match, or back to the starting position when nothing was found.
        seekTo(start);
        return found;
    } // searchText

    /**
     * Checks a password entry against "loadcode". A correct entry returns to the book if one is
     * open, otherwise to the main screen.
     */
    public final void handleTextBox(TextBox t)
    {
        String q = t.getString();

        if (q.equals(BookReaderMidlet.getSetting("loadcode"))) //$NON-NLS-1$
        {
            if (bookName != null)
            {
                BookReaderMidlet.display
                    .setCurrent(this);
                return;
            }

            BookReaderMidlet.instance.showMainScreen();
            return;
        }

        // A ticker on the box means an earlier wrong entry, so a second wrong password exits the
        // application.
        if (t.getTicker() != null)
        {
            BookReaderMidlet.exit();
            return;
        }
        // first wrong password: clear and warn
        t.setString(""); //$NON-NLS-1$
        t.setTicker(new Ticker(UiStrings.wrongPassword));
    }

    /**
     * Stores a bookmark as the setting bookName+"bm"+k with the value "position:text", using the
     * first free k. It then returns to the canvas and flashes the saved message.
     */
    private void saveBookmark(String q)
    {
        int k = 0;

        while (BookReaderMidlet.getSetting(bookName + "bm" + k) != null)
            k++;
        // now k is empty index
        BookReaderMidlet.setSetting(bookName + "bm" + k, Integer.toString(
                            position) + ":" + q);
        // make current view as last used one
        BookReaderMidlet.display.setCurrent(this);
        showMessage(UiStrings.savedMessage);
    }

    //////////////////////////////////////////////////////////////////////////////////
    // commands

    public final void commandAction(Command c, Displayable s)
    {
        // Handles commands from text boxes, keyed by commandKind, and from the shared list, keyed
        // by BookReaderMidlet.listMode. Events for a displayable that is no longer shown are
        // ignored.
        if (s.isShown() == false) return; // ?? too fast event

        if (s instanceof TextBox)
        {
            final TextBox t = (TextBox)s;

            // Any command other than OK (back, for example) returns to the text without using the
            // input.
            if (c != BookReaderMidlet.okCommand)
                BookReaderMidlet.display
                    .setCurrent(this);
            else if (commandKind == MENUCMD_IDLETIME)
            {
                // An empty entry keeps the old idle time. The text is stored as typed, and run
                // reads it back with getInt as minutes.
                if (t.getString().length() > 0)
                    BookReaderMidlet.setSetting("idle_time", t
                                      .getString());
                BookReaderMidlet.display
                    .setCurrent(this);
            }
            else if (commandKind == MENUCMD_BOOKMARK_TEXT)
            {
                if (t.getString().length() > 0)
                    saveBookmark(t.getString());
            }
            else if (commandKind == MENUCMD_SEARCH_TEXT)
            {
                // On success the pattern is kept for next-search and the view is already at the
                // match. On failure the box stays open with a new title, so the pattern can be
                // edited.
                if (searchText(t.getString()))
                {
                    BookReaderMidlet.setSetting("lastsearch", t
                                      .getString());
                    BookReaderMidlet.display
                        .setCurrent(this);
                }
                else
                    t.setTitle(UiStrings.notFound);
            }
            else if (commandKind == MENUCMD_PASSWORD)
                handleTextBox(t);
            else if (commandKind == MENUCMD_PERCENT || 
                     commandKind == 
                     MENUCMD_POSITION)
            {
                if (t.getString().length() > 0)
                {
                    // Percent input is scaled to a byte offset: with textLength 50000, 40 gives
                    // 20000. seekTo clamps both kinds of input into the text.
                    int pos = Integer.parseInt(t.getString());

                    if (commandKind == MENUCMD_PERCENT)
                        pos = (pos * textLength) / 100;

                    seekTo(pos);
                }

                BookReaderMidlet.display
                    .setCurrent(this);
            }
            return;
        } // from TextBox

        // A list selection arrives as List.SELECT_COMMAND or as the application's own select
        // command.
        if (c == List.SELECT_COMMAND ||
                c == BookReaderMidlet.selectCommand)
        {
            /**
               * selection is complete (book list, bookmarks or
               * contents)
             */
            String selection = null;

            // Modes 0 (book list), 1 (contents) and 3 (bookmarks) are lists of indexed settings,
            // so the selection is the row number as a string; mode 2 takes its name from FileUtil.
            if (BookReaderMidlet.listMode == 0 ||
                    BookReaderMidlet.listMode == 1 ||
                    BookReaderMidlet.listMode == 3)
            {
                selection = Integer.toString(BookReaderMidlet.list.
                                                 getSelectedIndex());
                String file = BookReaderMidlet.getSetting(
                                                 selection + ".file");

                // In the book list, a row whose stored file no longer exists is ignored.
                if (file != null && BookReaderMidlet.listMode == 0 && !FileUtil.exists(file)) selection = null;
            }
            else
                selection = FileUtil.selectedName(c == 
                                                                BookReaderMidlet.selectCommand
                                                                    ? List.
                                                                      SELECT_COMMAND
                                                                    : c);

            if (selection != null)
            {
                if (BookReaderMidlet.listMode == 0 ||
                        BookReaderMidlet.listMode == 2)
                {
                    // A book opened from a list is named selection + "."; choosing the open book
                    // again keeps its position instead of reopening it.
                    if (!(selection + ".").equals(bookName))
                        openBook(selection + ".");
                }
                else if (BookReaderMidlet.listMode == 1 || 
                         BookReaderMidlet.listMode == 3)
                {
                    // Contents entries are stored under bookName + index and bookmarks under
                    // bookName + "bm" + index, each with the value "position:text".
                    if (BookReaderMidlet.listMode == 3)
                        selection = "bm" + selection;

                    String m = BookReaderMidlet.getSetting(
                                               bookName + selection);
                    // bookmark is "position:text"
                    int p = m.indexOf(":");
                    int pos = Integer.parseInt(m.substring(0, p));
                    seekTo(pos);
                }

                BookReaderMidlet.display
                    .setCurrent(this);
            }
            return;
        } // process list selection command
        else if (c == BookReaderMidlet.backCommand)
        {
            // Outside the file browser, back always returns to the text. In the browser it does so
            // only when selectedName gives an empty name for it and a book is open.
            if (BookReaderMidlet.listMode != 2)
                BookReaderMidlet.display.setCurrent(
                                                         this);
            // list mode 2 without an open book - do nothing
            else if ("".equals(FileUtil
                                                               .selectedName(c)) &&
                                        bookName != null)
                BookReaderMidlet.display.setCurrent(
                                                         this);
        }
        else if (c == BookReaderMidlet.exitCommand)
        {
            // Leaving from the book list or the file browser clears "lasttext", so the next start
            // does not reopen the book.
            if (BookReaderMidlet.listMode == 0 ||
                    BookReaderMidlet.listMode == 2)
                BookReaderMidlet.setSetting("lasttext", null);
            BookReaderMidlet.exit();
        }
    }

    /**
     * Expands the "infobar" pattern: a run of '%' becomes the reading percentage, and the first
     * 't' becomes the time. Without the setting only the time is shown.
     */
    private String infoBarText()
    {
        String s = BookReaderMidlet.getSetting("infobar");

        if (s == null) return timeString(); // default time

        int q = s.indexOf('%');
        int scale = 1;

        if (q != -1)
        {
            /**
			 * several '%' in a row give more digits of the percent
			 */
            int i = 0;

            // Each '%' in the run multiplies the scale by 10, and i counts them.
            while (q + i < s.length() && s.charAt(q + i) == '%')
            {
                i++;
                scale = scale * 10;
            }

            // A single '%' means a plain percentage, so the scale is 100 rather than 10.
            if (scale == 10) scale = 100;

            // long arithmetic keeps position * scale from overflowing. Example: position 1234 of
            // 10000 with "%%%" gives scale 1000 and j 123.
            int j = (int)((long)position * scale / textLength);
            String ds = Integer.toString(j);

            // Three or more digits become "XX.Y...": 123 gives "12.3", and 45 is padded to "045"
            // and gives "04.5".
            while (scale > 100 && ds.length() < i) // a fixed two-digit whole part, as in XX.Y
                ds = "0" + ds;
            if (ds.length() > 2) ds = "" + ds.substring(0, 2)
                                                        + "." + ds.substring(2);

            // The cut keeps the last '%' of the run, so "%%%" yields "12.3%" and "%" yields "45%".
            s = s.substring(0, q) + ds + s.substring(q + i - 1);
        }

        // Only the first 't' is replaced: "%=t" becomes "45%=09:05", and paint puts the part after
        // '=' at the right edge.
        int k = s.indexOf('t');

        if (k != -1)
            s = s.substring(0, k) + timeString() + s.substring(k + 1);

        return s;
    }

    /**
     * Returns HH:MM with leading zeros. With "ampm" set, hours 13..23 become 1..11 and hour 0
     * becomes 12, so 15:07 gives "03:07".
     */
    public final static String timeString()
    {
        StringBuffer sb = new StringBuffer();
        Calendar t = Calendar.getInstance();
        int h = t.get(Calendar.HOUR_OF_DAY);

        if ((h > 12 || h == 0) && BookReaderMidlet.getSetting("ampm") != null)
            h = Math.abs(h - 12); // 12 - PM; the hour after midnight is 12
        if (h < 10) sb.append('0');

        sb.append(h).append(':');

        int m = t.get(Calendar.MINUTE);

        if (m < 10) sb.append('0');
        sb.append(m);
        return sb.toString();
    }

    /**
     * Fills pageBuffer from destOffset with up to length bytes starting at book offset pos and
     * returns the count read. With a "file" setting the bytes come from that file. Otherwise they
     * come from jar resources "/" + bookName + blockIndex, each one chunk long, so a two-chunk
     * request reads two consecutive resources. Any exception gives 0.
     */
    private int loadBlock(int pos, int destOffset, int length)
    {
        int filled = 0;
        String file = BookReaderMidlet.getSetting(bookName + "file");

        if (file != null) // load from binary file beyond jar resource
            filled = FileUtil.read(file, pageBuffer, pos, 
                                     destOffset, length);
        else
            // load from jar resources, one resource per half buffer
            try
            {
                int chunkSize = pageBuffer.length >> 1; // 2 blocks loaded
                // seekTo passes chunk boundaries, so with chunkSize 4000, pos 8000 reads resource
                // block 2.
                int block = pos / chunkSize;
                InputStream s = 
                    getClass().getResourceAsStream("/" + bookName + 
                                                  block);
                filled = FileUtil.read(s, pageBuffer, destOffset, chunkSize);

                // The second resource is read only when two chunks were requested and the first
                // read was full.
                if (length > chunkSize && filled == chunkSize)
                {
                    // load next block
                    s.close();
                    s = getClass().getResourceAsStream("/" + 
                                                      bookName + (block + 
                                                                 1));
                    int h = FileUtil.read(s, pageBuffer, destOffset + 
                                                     chunkSize, chunkSize);
                    filled += h;
                }

                s.close();
            }
            catch (Exception e)
            {
                filled = 0;
            }

        return filled;
    } // loadBlock

    /**
     * Moves position to pos, makes sure pageBuffer holds it with enough text after it, points the
     * renderer there and raises the book's "maxpos". It is synchronized, like scrollBy.
     */
    public final synchronized void seekTo(int pos)
    {
        // Clamped to 0..textLength-1.
        if (pos < 0) pos = 0;
        else if (pos >= textLength) pos = textLength - 1;

        // in unicode page - pos must be even
        if (renderer.unicode && pos % 2 == 1) pos--;

        boolean load = false;
        // Direction is judged against the old position, before position is overwritten below.
        boolean forward = pos > position;

        // Reload when pos is before the buffer, or when the text after pos does not all fit and
        // fewer than 2000 bytes remain after pos in the buffer. Example: a buffer of 8000 at
        // blockStart 0, pos 6500, text 100000 bytes: 1500 bytes remain, so it reloads.
        if (blockStart >= 0)
            if (pos < blockStart) load = true;
            else
            { // pos >= buffer start

                int blockPos = pos - blockStart;

                if (blockPos + (textLength - pos) > pageBuffer.length)
                    // out of available data - check free size to see if it
                    // a good idea to continue as it is or to reread data
                    load = pageBuffer.length - blockPos < 2000;
            }

        position = pos;

        if (blockStart < 0 || load)
        {
            // memory block missing - load data
            busy = true;
            repaint();
            serviceRepaints(); // ensure hourglass shown

            int chunkSize = pageBuffer.length >> 1;
            // The chunk boundary at or below position: with chunkSize 4000 and position 6500 it is
            // 4000.
            int block = position - (position % chunkSize);

            // A move of more than one chunk, or an empty buffer, reads both halves; otherwise one
            // half is kept.
            if (blockStart < 0 || (forward ? (block - blockStart) : 
                                       (blockStart - 
                                        block)) > chunkSize)
                loadBlock(block, 0, chunkSize << 1); // load full
            else
            {
                // Forward: the second half moves to the front and the next chunk is read behind
                // it, so blockStart 0 and block 4000 leave bytes 4000..11999 loaded. Backward: the
                // first half moves to the back and the chunk at block is read in front of it.
                System
                    .arraycopy(pageBuffer, forward ? chunkSize : 0,
                                pageBuffer, forward ? 0 : chunkSize, chunkSize);

                loadBlock(block + (forward ? chunkSize : 0),
                           forward ? chunkSize : 0, // half-block only
                           chunkSize);
            }

            blockStart = block;
            busy = false;
        }

        // prepare renderer
        renderer.setText(pageBuffer, position - blockStart, textLength -
                                                     blockStart, newlineChar);

        // save position as max-pos when beyond it
        if (position > BookReaderMidlet.getInt(
                                           bookName + "maxpos", 0)) BookReaderMidlet
            .setInt(bookName + "maxpos", position);
    } //

    /**
     * Computes the margins, the status bar place and the view size from the font orientation
     * fontInfo[3]. It draws the text or menu through drawText inside the margins, then the menu
     * cursor and the info bar or progress line across the whole screen.
     */
    public final void paint(Graphics g)
    {
        // Kept in statics for drawBar and drawText.
        screenWidth = getWidth();
        screenHeight = getHeight();

        if (bookName == null)
        {
            g.drawString("(c) Example Soft", screenWidth >> 1, 
                              screenHeight >> 1, Graphics.HCENTER | 
                                                 Graphics.BASELINE);
            return;
        }

        if (busy && hourglassImage != null)
        {
            // draw 'reading' icon
            g.drawImage(hourglassImage, screenWidth >> 1, 
                             screenHeight >> 1, Graphics.VCENTER | 
                                               Graphics.HCENTER);
            return;
        }

        // Margins are settings in pixels.
        int marginLeft = BookReaderMidlet.getInt("mgleft", 0),
            marginRight = BookReaderMidlet.getInt("mgright", 0),
            marginTop = BookReaderMidlet.getInt("mgtop", 0),
            marginBottom = BookReaderMidlet.getInt("mgbottom", 0);

        byte[] fontInfo = renderer.fontInfo;
        // 0 is upright; the other values are rotated layouts, for which the text area's width and
        // height swap.
        byte orientation = fontInfo[3];

        // 3 - nothing, 2 - infobar, 0 and 1 - progress line
        int sbLocation = 3;

        // A pending message always gets the info bar. The menu gets the progress line and room for
        // its icon column on the side where lines begin. Text mode uses "sbpos" unless "sbhide" is
        // set without a forced display.
        if (messageTimer != 0)
            sbLocation = 2;
        else if (mode == SCREEN_MENU)
        {
            sbLocation = 0;

            // room for menu icons
            if (orientation == 0) marginLeft += iconStep;
            else if (orientation == 1) marginTop += iconStep;
            else marginBottom += iconStep;
        }
        else if (mode == SCREEN_TEXT)
            if (showStatusBar || 
                BookReaderMidlet.getSetting("sbhide") == null)
                sbLocation = BookReaderMidlet.getInt("sbpos", 0);

        // Only the bottom progress line (1) and the info bar (2) take room from the text: 2
        // pixels, or one text line plus one pixel, on the side that is the bottom for the
        // orientation, unless that margin is already larger.
        if (sbLocation == 1 || 
                sbLocation == 2)
        {
            // allocate margin
            int margin = sbLocation == 1 ? 2 : renderer.lineHeight +
                                                                1;

            if (orientation == 0 && marginBottom < margin)
                marginBottom = margin;
            else if (orientation == 1 && marginLeft < margin)
                marginLeft = margin;
            else if (orientation == 2 && marginRight < margin)
                marginRight = margin;
            else if (orientation == 3 && marginTop < margin)
                marginTop = margin;
        }

        // Text rectangle left inside the margins.
        int w = screenWidth - marginLeft - marginRight,
            h = screenHeight - marginTop - marginBottom;

        g.setColor(renderer.bgColor);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(renderer.fgColor);
        g.translate(marginLeft, marginTop);
        g.setClip(0, 0, w, h);

        if (orientation == 0)
        {
            viewWidth = w;
            viewHeight = h;
        }
        else
        {
            viewWidth = h;
            viewHeight = w;
        }

        //////////////////////////////////////////////////////

        if (mode == SCREEN_MENU)
        {
            // handle scrolling
            if (menuScroll > menuSelection) menuScroll = menuSelection;
            else
            { // handle scroll down
                // current item is beyond visible range
                if (menuSelection >= menuScroll + viewHeight / 
                                                  renderer.lineHeight) menuScroll = 
                    menuSelection - viewHeight / renderer.lineHeight + 1;
            }
        }

        // drawText starts the menu at menuScroll, which was just adjusted to keep the selection
        // visible: with 10 visible rows and selection 12, menuScroll becomes 3 and rows 3..12
        // show.
        drawText(g);

        if (mode == SCREEN_TEXT)
        {
            // drawText stores offsets into the buffer; adding blockStart turns them into absolute
            // positions for autoScroll and readLine.
            if (nextLineStart >= 0) nextLineStart += blockStart;
            if (nextPageStart >= 0) nextPageStart += blockStart;
        }
        else if (mode == SCREEN_MENU) 
        // draw cursor over selected item
        {
            // The cursor bar spans the full screen side along the lines, drawn outside the text
            // clip.
            g.setClip(0, 0, screenWidth, screenHeight); 
            // unconditional!
            drawBar(g, 0, (menuSelection - 
                                menuScroll) * renderer.lineHeight, 
                    (orientation == 0 ? screenWidth : 
                                       screenHeight) - 1, renderer.lineHeight, 
                    false);
        }

        // Undoes the margin translation so that the status bar can use screen coordinates.
        g.translate(-marginLeft, -marginTop);
        g.setClip(0, 0, screenWidth, screenHeight);

        // draw infobar or progress line across unclipped area

        if (sbLocation != 3)
        {
            /**
			 * progress line runs along one screen side, chosen by location
			 * and orientation
			 */
            int stick = orientation < 2 ? orientation : 5 - orientation;
            // Corners are numbered 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left. The
            // line runs from corner side1 to side2, and stick rotates the pair with the
            // orientation. Upright, location 0 gives 1 to 2 (the right edge) and locations 1 and 2
            // give 3 to 2 (the bottom edge).
            int side1 = (sbLocation == 0 ? 1 : 3) + stick;
            int x1, y1, x2, y2, side2 = (2 + stick) % 4;

            side1 = side1 % 4;
            x1 = side1 == 0 || side1 == 3 ? 0 : screenWidth - 1;
            x2 = side2 == 0 || side2 == 3 ? 0 : screenWidth - 1;
            y1 = side1 == 0 || side1 == 1 ? 0 : screenHeight - 1;
            y2 = side2 == 0 || side2 == 1 ? 0 : screenHeight - 1;

            if (sbLocation == 2)
            {
                int leftX = 0, rightX = 0;
                // draw infobar text

                char[] text;
                int splitPos;
                /**
				 * here we differentiate status bar and message mode
				 */
                if (messageTimer != 0)
                {
                    // A fontInfo[0] of 0 draws through the renderer's own drawChars; other fonts
                    // draw through Graphics.
                    if (fontInfo[0] == 0)
                    {
                        // bitmap font expects table-encoded chars
                        byte[] textBuf = new byte[messageText.length()];
                        encodeText(messageText, textBuf, 0);

                        // Each table code is carried as one char, 0..255, for renderer.drawChars.
                        text = new char[textBuf.length];

                        for (int q = 0; q < text.length; q++)
                            text[q] = (char)(0xFF & (textBuf[q]));
                    }
                    else
                        text = messageText.toCharArray();

                    splitPos = text.length;
                }
                else
                {
                    // Text before '=' goes to the left and text after it to the right; without '='
                    // all of it goes to the left.
                    String s = infoBarText();
                    text = s.toCharArray();
                    splitPos = s.indexOf('=');

                    if (splitPos == -1) splitPos = text.length;
                    else
                        rightX = renderer.charsWidth(text, splitPos + 1, 
                                                          text.length - 
                                                          1 - splitPos);
                }

                leftX = renderer.charsWidth(text, 0, splitPos);

                // draw left side
                if (fontInfo[0] != 0)
                {
                    if (leftX > 0)
                        g.drawChars(text, 0, splitPos, 0, screenHeight, 
                                          Graphics.BOTTOM + 
                                          Graphics.LEFT);

                    if (rightX > 0) // draw right side
                        g.drawChars(text, splitPos + 1, text.length - 
                                                              1 - splitPos, screenWidth, 
                                          screenHeight, Graphics.BOTTOM + 
                                                        Graphics.RIGHT);
                }
                else
                {
                    // lineLength is the screen side along the text, and trackBarTop is the last
                    // text row across it for the orientation.
                    int lineLength = orientation == 0 ? screenWidth : screenHeight;
                    int trackBarTop = orientation == 0 ? screenHeight - renderer.lineHeight
                                      : orientation == 2 ? screenWidth - renderer.lineHeight : 0;

                    if (leftX > 0)
                        renderer.drawChars(g, text, 0, splitPos, 0, 
                                            trackBarTop, lineLength, renderer.lineHeight);

                    if (rightX > 0) // draw right side
                        renderer.drawChars(g, text, splitPos + 1, 
                                            text.length - 1 - splitPos, lineLength -
                                                                           rightX, 
                                            trackBarTop, lineLength, renderer.lineHeight);

                    // Restores the full-screen clip after the renderer's drawing.
                    g.setClip(0, 0, screenWidth, screenHeight);
                }

                int screenAlong = screenWidth, screenAcross = screenHeight;

                if (orientation != 0)
                {
                    screenAlong = screenHeight;
                    screenAcross = screenWidth;
                }

                // The bar occupies the last text row across the screen.
                int top = screenAcross - renderer.lineHeight;

                if (leftX > 0) leftX += 1;
                if (rightX > 0) rightX += 1;

                // The bar fills the room between the two texts. A 240-pixel side with a 40-pixel
                // left text (41 with the gap) and no right text leaves 198 pixels, of which
                // position/textLength is filled: 99 at the halfway point.
                int fullPanelLength = screenAlong - leftX - 
                                          rightX - 1;

                // draw the panel itself
                drawBar(g, leftX, top,
                         fullPanelLength, renderer.lineHeight - 1, false);

                // draw filled part (image like)
                drawBar(g, leftX, top,
                         position * fullPanelLength / 
                         textLength, renderer.lineHeight, true);
            }
            else
            {
                // The dotted line marks the whole track, and the solid line drawn over it shows
                // progress.
                g.setStrokeStyle(Graphics.DOTTED);
                g.drawLine(x1, y1, x2, y2);
                g.setStrokeStyle(Graphics.SOLID);

                // The line is horizontal or vertical, so one difference is zero; the other, with
                // its sign, gives length and direction. The solid part covers position/textLength
                // of it.
                int contentLen = (x2 - x1 + y2 - y1) * position / 
                                 textLength;

                if (x1 != x2) x2 = x1 + contentLen;
                else
                    y2 = y1 + contentLen;

                g.drawLine(x1, y1, x2, y2);
            }
        }
    } // paint

    /**
     * Draws a rectangle given in text coordinates (x along the line, y across it). For
     * orientations 1 and 2 the axes are swapped and mirrored; for example, orientation 1 on a
     * 240-wide screen maps x 10, y 20, h 15 to x 240-20-15-1 = 204, y 10.
     */
    private void drawBar(Graphics g, int x, int y, int w, int h, 
                         boolean filled)
    {
        if (renderer.fontInfo[3] == 1 || 
                renderer.fontInfo[3] == 2)
        {
            int swap = x;

            if (renderer.fontInfo[3] == 1)
            {
                x = screenWidth - y - h - 1;
                y = swap;
            }
            else
            {
                x = y;
                y = screenHeight - swap - w - 1;
            }

            int wh = w;

            w = h;
            h = wh;
        }

        if (filled) g.fillRect(x, y, w, h);
        else
            g.drawRect(x, y, w, h);
    }

    // thread loop
    public final void run()
    {
        // Runs until thread is null, with one pass about every 300 ms. Only while the canvas is
        // shown in text mode does it check idle time, expire messages and drive scrolling. Scroll
        // steps go through callSerially, so they run on the event thread in turn with paint and
        // key handling.
        while (thread != null)
        {
            if (isShown() && mode == SCREEN_TEXT)
            {
                // idle actions
                long tm = System.currentTimeMillis();
                String act = BookReaderMidlet.getSetting("idle_action");
                // After "idle_time" minutes (default 30) without activity, the action "exit" quits
                // and an empty action turns the light off. The check repeats on every tick while
                // idle.
                if (act != null && (tm - lastActivityTime) > 
                                       ((BookReaderMidlet.getInt(
                                                          "idle_time", 30)) * 60000))
                    if ("exit".equals(act))
                        BookReaderMidlet.exit();
                    else if ("".equals(
                                                           act))
                    {
                        backlightMode = LIGHT_OFF;
                        applyIdleLight();
                    }

                // showMessage sets the timer two ticks ahead, so a message disappears on the third
                // tick, about a second later.
                if ((messageTimer < frameTick) && (
                                                          messageTimer > 0))
                { // message expired
                    messageTimer = 0; // !atomic op
                    repaint();
                }

                // Held-key scrolling queues one step per tick, only with "contscroll" set and only
                // while autoscroll is off.
                if (!autoScrolling && scrollDirection != 0 && 
                        BookReaderMidlet.getSetting(
                                            "contscroll") != null)
                {
                    final int dir = scrollDirection;
                    BookReaderMidlet.display.callSerially(new Runnable()
                    { // the step runs on the event thread, in turn with paint and the keys
                        public void run()
                        {
                            scrollBy(dir);
                            scrolledFlag = true;
                            repaint();
                        }
                    });
                }
                else if (autoScrolling && nextScrollTime < tm)
                {
                    // Page mode waits autoDelay per screen; line mode divides it by the visible
                    // lines. For example, 10000 ms with 10 lines gives one line per 1000 ms.
                    nextScrollTime = tm + (autoMode == 1 ? autoDelay : 
                                                   autoDelay / (viewHeight / 
                                                               renderer.lineHeight));

                    BookReaderMidlet.display.callSerially(new Runnable()
                    { // the step runs on the event thread, in turn with paint and the keys
                        public void run()
                        {
                            // Mode 2 moves nothing. With LIGHT_ON the backlight call repeats at
                            // each step, and during autoscroll setBacklight plays a sound instead.
                            if (autoMode != 2)
                                autoScroll(autoMode == 1);

                            if (backlightMode == LIGHT_ON) applyIdleLight();
                            repaint();
                        }
                    });
                }
            }

            try
            {
                // Interruptions are ignored; the tick counter still advances.
                Thread.sleep(300);
            }
            catch (Exception e)
            {}

            frameTick++;
        }
    } //

    // *** text box for various input ****

    public final TextBox createTextBox(String title, String initValue, 
                                       int constraints, int kind)
    {
        /**
		 * Missing initValue becomes "0" for numeric boxes, empty otherwise.
		 */
        if (initValue == null)
            initValue = (constraints & TextField.NUMERIC) != 0 ? "0" : "";

        // Input is limited to 50 characters. The box reports to commandAction, which dispatches on
        // commandKind. The box is made current at once and returned, so callers can add a ticker
        // or drop commands.
        TextBox tb = new TextBox(title, initValue, 50, constraints);
        tb.addCommand(BookReaderMidlet.okCommand);
        tb.addCommand(BookReaderMidlet.backCommand);
        tb.setCommandListener(this);
        commandKind = kind;
        BookReaderMidlet.display.setCurrent(tb);
        return tb;
    } // getValueBox

    public final void applyIdleLight()
    {
        // LIGHT_NORMAL leaves the backlight alone; OFF and ON force it through setBacklight.
        if (backlightMode != LIGHT_NORMAL) setBacklight(
                                                          backlightMode == 
                                                              LIGHT_ON);
    }

    public final void setBacklight(boolean on)
    {
        // Turning the light on during autoscroll plays the first sound resource instead; any other
        // call sets the lights through DeviceControl, using level 0 for off.
        if (on && autoScrolling)
        {
            playSound(0);
            return;
        }

        DeviceControl.setLights(0, on ? lightLevel : 0);
    }

    private void playSound(int n)
    {
        try
        {
            // The previous player is closed before a new one is created, so at most one is held.
            // Any exception is swallowed, and then no sound plays.
            Player p = null;
            InputStream in = BookReaderMidlet.instance
                                  .getClass().getResourceAsStream(
                                                                           soundResources[
                                                                               n]);
            if (player != null) player.close();
            p = player = Manager.createPlayer(in,
                                      "audio/imelody");
            p.prefetch();
            p.setLoopCount(1);
            p.start();
        }
        catch (Exception e)
        {}
    }

    //
    // general key/action stuff
    //

    public final void keyReleased(int keyCode)
    {
        // stop key scrolling

        if (scrollDirection != 0 && !scrolledFlag &&
                BookReaderMidlet.getSetting(
                                    "contscroll") != null)
        {
            // The key came up before the tick loop took a step (scrolledFlag is false), so one
            // step is taken now.
            scrollBy(scrollDirection);
            repaint();
        }
        else if (mode == SCREEN_INPUT && closeOnRelease) saveState();
        else if (showStatusBar)
        {
            // The status bar forced on by its menu item hides again when a key is released.
            showStatusBar = false;
            repaint();
        }

        // resetIdleTimer also clears scrollDirection, which ends held-key scrolling.
        resetIdleTimer();
    }

    public final void keyPressed(int keyCode)
    {
        resetIdleTimer();
        // Any key hides a pending message.
        messageTimer = 0;
        scrollDirection = 0;

        if (mode == SCREEN_INPUT)
        {
            // The key test screen shows each key code, and '#' closes it.
            if (inputType == KEYTEST_INPUT)
                if (keyCode == '#') saveState();
                else
                    startInput(
                                  UiStrings.keyCodeLabel +
                                      keyCode +
                                      '\n' + UiStrings.closeHint, 
                                            KEYTEST_INPUT, 
                                  false);
            else if (inputType == LOCK_INPUT)
            {
                // '1', '2' and '3' must come in order: keyCode - '1' must equal the count typed so
                // far. After "1" only '2' advances, and anything else starts over.
                if (keyCode - '1' == unlockDigits) unlockDigits++;
                else
                    unlockDigits = 0;

                if (unlockDigits == 3)
                {
                    // unlock sequence 1-2-3 complete
                    saveState();

                    // ask for password if one is set
                    String textContent = BookReaderMidlet.getSetting("loadcode");

                    // After unlocking, a password set in "loadcode" must also be entered.
                    if (textContent != null) askPassword();
                }
                else
                {
                    String text;

                    // The prompt shows the digits typed so far, followed by a cursor mark.
                    if (unlockDigits == 0) // start input

                        text = UiStrings.unlockPrompt + "\n" + "_" + "\n";
                    else if (unlockDigits == 1)
                        text = UiStrings.unlockPrompt + "\n" + "1" + "_" + "\n";
                    else text = UiStrings.unlockPrompt + "\n" + "12" + "_" +
                                    "\n";

                    startInput(text, LOCK_INPUT, false);
                    // Each key press while locked turns the light off again.
                    setBacklight(false);
                }
            }
            else saveState();

            repaint();

            return;
        }

        showStatusBar = false;
        // not-text view mode

        // 1. Translate key to constant used in keymap
        int action = 0;

        try
        {
            // getGameAction may throw for a key code the device does not map; the action then
            // stays 0.
            action = getGameAction(keyCode);
        }
        catch (Exception e)
        {} // just ensure no exception

        // Digit, '*' and '#' keys keep their character code when "rawdigits" is set, or when their
        // game action is none or above the arrow and fire actions (1..8). They are then found in
        // the digit part of the keymap.
        if ((keyCode >= '0' && keyCode <= '9') || 
                keyCode == '#' || keyCode == '*')
            if (
                       (BookReaderMidlet.getSetting("rawdigits") !=
                                        null)
                        ||
                        (action == 0 || action > 8))
                // use numeric keys directly when forced or when
                // the game action is missing
                action = keyCode;

        // keymap depends on menu digits and on orientation
        String keyMap = mode == SCREEN_MENU && action >= '0' && action <= '9' ? "0123456789"
                        : renderer.fontInfo[3] == 0 ? "0123456789*#\010\005\001\002\006"
                        : renderer.fontInfo[3] == 1 ? "0369258147*#\010\006\005\001\002" : "0741852963*#\010\001\002\006\005";

        // The index in the chosen string becomes the action: 0..9 digits, 10 '*', 11 '#', 12
        // onward game actions, which navigateMenu treats as 12 and 13 select, 14 previous, 15
        // back, 16 next. The rotated strings reorder digits and arrows to follow the turned view;
        // menu digits keep their face value. Unmapped keys give -1.
        action = keyMap.indexOf(action);

        // 2. handle system actions
        String keyVerb = BookReaderMidlet.getSetting("codeverb." +
                                                         keyCode);

        if (mode == SCREEN_MENU)
        {
            // navigate menu

            if (backlightMode == LIGHT_OFF) applyIdleLight();

            // "closemenu" leaves the menu; "select" forces action 12, which runs the selected row.
            if ("closemenu".equals(keyVerb)) saveState();
            else
            {
                if ("select".equals(keyVerb)) action = 12;
                navigateMenu(action);
            }

            repaint();
            return;
        }

        // now treat codes in book

        String verb = (autoScrolling) ? BookReaderMidlet
                                                .getSetting("as_verb." +
                                                    action) : 
                      null;

        // Lookup order: "as_verb.<action>" during autoscroll, then "codeverb.<keyCode>", then
        // "keyverb.<action>".
        if (verb == null) verb = keyVerb;

        if (verb == null) verb = BookReaderMidlet.getSetting("keyverb." +
                                                            action);

        if (verb != null)
        {
            // "item.N" runs menu item N directly, as if it had been chosen on its page.
            if (verb.startsWith("item."))
                activateItem(Integer.parseInt(
                                                               verb.substring(5)));
            else if (verb.equals("up"))
                scrollDirection = 1;
            else if (verb.equals("down"))
                scrollDirection = 2;
            else if (verb.equals("pgup"))
                scrollDirection = 3;
            else if (verb.equals("pgdn"))
                scrollDirection = 4;
            else if (verb.equals("select"))
            {
                autoScrolling = false;
                // Opens top page 0 with the cursor on its first row and stops autoscroll.
                openMenu(0, 0); // works with menu
            }

            // Without "contscroll" the step happens now and the direction is cleared. With it, run
            // repeats steps while the key is held, and keyReleased covers a short press.
            if (scrollDirection != 0 && BookReaderMidlet
                                                .getSetting("contscroll") == null)
            {
                scrollBy(scrollDirection);
                scrollDirection = 0;
            }

            repaint();
        }

        applyIdleLight();
    }

    public final void resetIdleTimer()
    {
        lastActivityTime = System.currentTimeMillis();
        scrollDirection = 0;
        scrolledFlag = false;
    }

    ///////////////////////////////////////////////////
    // input actions implementation
    //

    // direction: 1 - line up, 2 - line down, 3 - page up, 4 - page down
    private synchronized void scrollBy(int direction)
    {
        // Directions 1 and 3 go back, 2 and 4 forward. "inv_scrollby" swaps line and page steps,
        // so with it set, direction 1 goes back a page. == and != bind tighter than ^, so each XOR
        // combines two booleans.
        if (direction == 1 || direction == 3) 
        // pgup, pgdwn inverted by option
        pageBack(direction == 3 ^ BookReaderMidlet.getSetting(
                                                                       "inv_scrollby") != 
                 null); 
        else
            autoScroll(direction == 4 ^ BookReaderMidlet.getSetting(
                                                                         "inv_scrollby") != 
                       null);
    }

    /**
     * Goes back m lines: 1, or a screenful when forward is true. It lays out text from 2000 bytes
     * before the position and keeps the starts of the last m lines that end at or before it. The
     * screenful count uses the same settings as drawText's row count. Nothing happens at position
     * 0.
     */
    private void pageBack(boolean forward)
    {
        if (position > 0)
        {
            // m - count of lines to go back
            int m = 1;

            if (forward)
            {
                // calculate line count which should not be overlapped
                m = viewHeight / renderer.lineHeight;

                // Counts a partly visible bottom row, as drawText does with "incbotln".
                if (BookReaderMidlet.getSetting("incbotln") != null && 
                        viewHeight % renderer.lineHeight != 0) // next line will be partial
                    m++;

                // With "spareline" one line fewer is skipped, so one line is shared between
                // screens.
                if (BookReaderMidlet.getSetting("spareline") != null)
                    // should scroll (m-1)-lines
                    m--;
            }

            // Layout starts 2000 bytes back (seekTo clamps at 0), so at most the lines in those
            // bytes can be stepped over.
            int bkPos = position;

            // prepare renderer to render text above
            seekTo(position - 2000);

            // Ring buffer holding the starts of the last m lines.
            int[] lineStarts = new int[m]; // ring of last m line starts
            int lineIndex = 0;
            boolean wrapped = false;

            while (true)
            {
                // 1. save position
                int prevPos = renderer.offset + blockStart;

                // nextLine moves the renderer offset past one line of viewWidth; the offsets are
                // relative to the buffer, hence the + blockStart.
                renderer.nextLine(viewWidth);
                int posAfterPrinting = renderer.offset + blockStart;

                // The line that would pass the old position ends the scan; lines ending at or
                // before it are recorded.
                if (posAfterPrinting > bkPos) break;
                else
                {
                    // not reached to requested position, add line-start to queue
                    if (lineIndex >= lineStarts.length)
                    {
                        lineIndex = 0;
                        wrapped = true;
                    }

                    lineStarts[lineIndex++] = prevPos;
                }
            }

            // The m-th latest start lies m slots behind the write index, wrapping around. For m 3
            // and lines starting at 100, 150 … 300 before 350, the ring holds 250, 300, 200 with
            // index 2, so 2-3 wraps to slot 2 and gives 200. Without wrap-around, fewer than m
            // lines were found and slot 0 is used.
            lineIndex = lineIndex - m;

            if (lineIndex < 0) lineIndex = wrapped ? 
                                                 lineStarts.length + 
                                                     lineIndex : 
                                0;

            int target = lineStarts[lineIndex];
            System.gc();
            // affect position and reload page
            seekTo(target);
        }
    }

    private void autoScroll(boolean down)
    {
        // jump to next page or next line

        if (nextPageStart == -1) return; // keep position

        // Uses the offsets recorded by the last paint. A nextPageStart of -1 means the end of the
        // text is on screen, or nothing has been painted yet, so neither step moves.
        seekTo(down ? nextPageStart : nextLineStart);
    }

    // rereads options to paging engine. some options are already read
    // by renderer created objects, others must be read here
    private void loadSettings()
    {
        // Called whenever the renderer switches screens (input, menu, text), so that layout
        // options changed in the menu take effect.
        renderer.breakCount = BookReaderMidlet.getInt("tibrcnt", 2);
        renderer.hyphenate = BookReaderMidlet.getSetting(
                           "hyphenate") != null;
        renderer.justify = BookReaderMidlet.getSetting(
                           "justify") != null;
    }

    // reads current line-to-end into InputBox
    public final String readLine()
    {
        boolean unicode = BookReaderMidlet.getSetting(bookName + "u") != null; // the book's flag, not the menu's on the layout
        String text = "";
        // Returns up to 30 bytes (15 UTF-16 characters) of the first visible line and stops at a
        // newline. The result is empty when the first line has not been laid out yet or lies
        // before the buffer.
        int p = position - blockStart;
        int count = nextLineStart - position;

        if (p < 0 || count <= 0) return text;

        if (count > 30) count = 30; // limit size

        int textEnd = 0;

        if (unicode) count = count >> 1;
        char[] s = new char[count];

        while (count-- > 0)
        {
            int ch;

            // UTF-16 is read low byte first; 8-bit bytes map to characters through
            // TextLayout.charTable.
            if (unicode) ch = (pageBuffer[p] & 0xFF) | 
                                 pageBuffer[p + 1] << 8;
            else
                ch = TextLayout.charTable[0xFF &
                                                           pageBuffer[p]];

            if (ch == '\n' || ch == '\r') break;

            s[textEnd++] = (char)ch;

            p += unicode ? 2 : 1;
        }

        return new String(s, 0, textEnd);
    }

    public final static boolean encodeText(String s, byte[] target, int offset)
    {
        // return true when Unicode is applied because the text
        // contains a symbol missing in the char table
        String enc = new String(TextLayout.charTable);

        // Each character is written as its index in charTable. If one is missing, offset is moved
        // back by the k bytes already written and the whole string is written again as UTF-16, low
        // byte first, so target needs two bytes per character. At offset 0 with the third
        // character missing, bytes 0..1 are overwritten and 2 * length bytes result.
        for (int k = 0; k < s.length(); k++)
        {
            int code = enc.indexOf(s.charAt(k));

            if (code < 0)
            { // can't encode in 8 bits: all of it in 16, from the start
                offset -= k;
                for (int q = 0; q < s.length(); q++)
                {
                    target[offset++] = (byte)(s.charAt(q) & 0xFF);
                    target[offset++] = (byte)(s.charAt(q) >> 8);
                }

                return true;
            }

            target[offset++] = (byte)(0xFF & code);
        }

        return false;
    }

    private void showMessage(String msg)
    {
        // show message until 2 ticks after current tick
        messageText = msg;
        messageTimer = frameTick + 2;
        repaint();
    }

    private void startInput(String msg, int kind, boolean closeOnKeyUp)
    {
        // Replaces the page with msg, rendered from inputBuffer in wrap mode 2. Keys then go to
        // keyPressed's input branch until saveState; closeOnKeyUp makes keyReleased close the
        // screen.
        closeOnRelease = closeOnKeyUp;
        this.mode = SCREEN_INPUT;
        inputType = kind;
        // set renderer modes...
        loadSettings();
        // The message is encoded with the table, or as UTF-16 when a character is missing, and the
        // renderer's flag follows. In the UTF-16 case its byte length doubles.
        renderer.unicode = encodeText(msg, inputBuffer, 0);
        renderer.wrapMode = 2;
        renderer.setText(inputBuffer, 0, 
                            msg.length() << (renderer.unicode ? 1 : 0), 
                   '\n');
    }

    private void saveState()
    {
        // Returns to the book view. It restores the book's own unicode flag and the "wrap" mode
        // that input and menu screens replaced, stores the font index under the book's "cp", and
        // points the renderer back at pageBuffer at position.
        loadSettings();

        lastActivityTime = System.currentTimeMillis();

        BookReaderMidlet.setInt(bookName + "cp", renderer.fontIndex);

        renderer.unicode = BookReaderMidlet.getSetting(bookName + "u") !=
                         null;

        // wrap mode
        renderer.wrapMode = BookReaderMidlet.getInt("wrap", 2);

        mode = SCREEN_TEXT;

        // set page coords in renderer
        renderer.setText(pageBuffer, position - blockStart, textLength -
                                                                    blockStart, newlineChar);

        repaint();
    }

    // ////////////////////////////////////////////////////////
    // menu
    // ////////////////////////////////////////////////////////

    private void openMenu(int menuTableIndex, int menuCursorPosition)
    {
        // Shows page menuTableIndex with the cursor at menuCursorPosition, relative to the page.
        // Menu text has its own encoding, so unicodeMode replaces the renderer's flag; wrap mode 0
        // is used, and drawText counts one item per row.
        loadSettings();

        menuPage = menuTableIndex;
        menuScroll = 0;
        menuSelection = menuCursorPosition;
        // Cleared here; activateItem sets it again after reopening the page.
        activatedByKey = false;

        renderer.unicode = unicodeMode;
        renderer.wrapMode = 0;
        mode = SCREEN_MENU;
        repaint();
    }

    private void activateItem(int itemIndex)
    {
        // itemIndex - absolute index
        if (menuItems[itemIndex * 3] >= 0) 
        // a submenu
            openMenu(menuItems[itemIndex * 3], 
                     0);
        else
        {
            // itemIndex is absolute in menuItems. An action item first opens the page holding it
            // with the cursor on it: item 42 on a page starting at item 40 opens with the cursor
            // at 2.
            short page = menuItems[itemIndex * 3 + 1];

            // switch menu to the page of the item
            int startItem = menuTable[page * 3 + 1];
            int itemsShift = itemIndex - startItem;

            openMenu(page, itemsShift);
            activatedByKey = true;

            // saveState returns to the text only when the action succeeded and did not switch
            // screens itself.
            if (doAction(itemIndex) && mode == SCREEN_MENU)
                saveState(); // hide popup if mode was changed
        } // action
    } // activateItem()

    private void navigateMenu(int action)
    {
        // perform generic navigation
        if (action == 16)
        {
            // Next (16) and previous (14) wrap at the ends: next on the last of 5 items goes back
            // to row 0.
            if (menuSelection < menuTable[menuPage * 3 + 2] - 
                                    1) menuSelection++;
            else
                menuSelection = 0;
        }
        else if (action == 14)
        {
            if (menuSelection > 0) menuSelection--;
            else
                menuSelection = menuTable[menuPage * 3 + 2] - 1;
        }
        else if (action == 15)
        {
            // back to parent menu
            short p = menuTable[menuPage * 3];

            // Back (15) on a top page (parent -1) closes the menu. Otherwise the parent page opens
            // with the cursor on the item that led here, computed as that item's index minus the
            // first item of its page.
            if (p == -1) saveState();
            else
            {
                short parent = menuItems[p * 3 + 1];
                openMenu(parent, 
                          p - menuTable[3 * parent + 1]);
            }
        }
        else if (action <= 12 || action == 13)
            // sub-item by item selection
        {
            // Select (12 or 13) runs the cursor row. Digits, '*' and '#' (0..11) run the first
            // item on the page whose label begins with that character; in UTF-16 menus its high
            // byte must also be 0.
            int i, itemIndex = menuSelection;

            // treat keys 0..9, * and # by menu references table
            // 10 -> *, 11 -> #, 12 -> (fire)
            if (action < 12)
            {
                itemIndex = -1;

                int pressedKey = -1;

                if (action == 11) pressedKey = '#';
                else if (action == 10)
                    pressedKey = '*';
                else if (action <= 9) pressedKey = action + '0';

                if (pressedKey >= 0)
                    for (int k = 0; k < menuTable[menuPage * 3 + 
                                                             2]; k++)
                    {
                        i = k;

                        // Label offset of this page's k-th item: (first item index + k) * 3 + 2.
                        int txtEntryIndex = 
                            menuItems[(menuTable[menuPage * 3 + 
                                                         1]) * 3 + 2 + 
                                                            i * 3];

                        if (pressedKey == menuText[txtEntryIndex] && 
                                (!unicodeMode || 
                                 menuText[txtEntryIndex + 
                                                    1] == 0))
                        {
                            itemIndex = i;
                            break;
                        }
                    }
            }

            // itemIndex is relative to the page here, so the page's first item is added to it for
            // menuItems and doAction.
            if (itemIndex >= 0)
            {
                // run selected item
                menuSelection = itemIndex;

                short p = menuItems[
                                  (menuTable[menuPage * 3 + 1]) * 
                                      3 + 3 * itemIndex];

                if (p >= 0) openMenu(p, 0);
                else
                {
                    if (doAction(menuTable[menuPage * 3 + 1] + 
                                          itemIndex) && mode == 
                                                                  SCREEN_MENU) saveState();
                }
            } // if defined action to perform
        } // key choice of item from menu

        // finally leave menu screen
        if (mode != SCREEN_MENU) BookReaderMidlet.saveSettings(false);
    } // navigateTOC()

    private boolean showBookmarks()
    {
        String str;
        int i;
        // Fills the shared list with the text part of bm0, bm1 … up to the first gap, deletes
        // leftover rows and shows the list as mode 3. With no bookmarks it returns false, so the
        // menu stays open.
        BookReaderMidlet.list.setTitle(UiStrings.bookmarksTitle);
        for (i = 0; (str = BookReaderMidlet.getSetting(
                                                        bookName + 
                                                        "bm" + i)) != null; i++)
        {
            str = str.substring(str.indexOf(":") + 1);
            BookReaderMidlet.setListItem(i, str, null);
        }

        if (i == 0)
            return false;

        BookReaderMidlet.list.setSelectedIndex(0, 
                                                                 true);
        // clear rest of items list
        while (i < BookReaderMidlet.list.size())
            BookReaderMidlet.list.delete(i);

        BookReaderMidlet.showList(3);
        return true;
    }

    private boolean doAction(int action)
    {
        // Runs menu item action, an absolute item index, after applying any option bound to it.
        // Some groups are matched by the current page rather than by index. Returning false keeps
        // the menu open. Autoscroll stops at the end unless the action cleared stopAutoscrolling:
        // the two light items, the status-bar page, the info screen and the autoscroll page except
        // return.
        boolean res = true;
        boolean stopAutoscrolling = true;

        // apply the option bound to this item
        applyOptionBinding(action);

        if (action == ACTION_MANAGE_BOOKMARKS)
            res = showBookmarks();
        else if (action == ACTION_ADD_TEXTBOOKMARK)
            createTextBox(UiStrings.bookmarkTitle, readLine(), 
                               TextField.ANY, MENUCMD_BOOKMARK_TEXT);
        else if (action == ACTION_ADD_LINEBOOKMARK)
        {
            //
            // store one-line bookmark
            //

            String line;

            // A line bookmark uses the first visible line as its text; with no text there, the
            // menu stays open.
            if ((line = readLine()).length() != 0) saveBookmark(line);
            else
                res = false;
        }
        else if (action == ACTION_STORE_POS)
        {
            // One stored position per book; going there falls back to the current position when
            // none is stored.
            BookReaderMidlet.setSetting(bookName + "storedpos", 
                                        Integer.toString(position));
            showMessage(UiStrings.savedMessage);
        }
        else if (action == ACTION_GO_STORED)
            seekTo(BookReaderMidlet.getInt(bookName + "storedpos", 
                                               position));
        else if (action == ACTION_CLEAR_BOOKMARKS)
        {
            // remove all bookmarks
            int i = 0;

            // Deletes bm0, bm1 … up to the first missing index, the same run that saveBookmark and
            // showBookmarks use.
            while (true)
            {
                String key = bookName + "bm" + i;

                if (BookReaderMidlet.getSetting(key) != null)
                {
                    i++;
                    BookReaderMidlet.setSetting(key, null);
                }
                else
                    break;
            }
        }
        else if (menuPage == PAGE_SEARCH)
        {
            // The two search options are changed only by their option bindings; returning false
            // keeps the search page open.
            if (action == ACTION_CASE_SENSITIVE || 
                    action == ACTION_SEARCH_WRAP)
                res = false;
            else
            {
                String s = null;

                // Type-from-text fills the box with the current line. Next-search without an
                // earlier pattern falls back to an empty manual box.
                if (action == ACTION_TYPE_TEXT)
                {
                    s = readLine();
                    action = ACTION_MANUAL_SEARCH;
                }
                else if (action == ACTION_NEXT_SEARCH || 
                         action == ACTION_MANUAL_SEARCH)
                {
                    s = BookReaderMidlet.getSetting("lastsearch");
                    if (s == null)
                    {
                        s = "";
                        action = ACTION_MANUAL_SEARCH;
                    }
                }

                if (action == ACTION_NEXT_SEARCH) searchText(s);
                else if (action == ACTION_MANUAL_SEARCH)
                    createTextBox(UiStrings.searchTitle, s, TextField.ANY, 
                                       MENUCMD_SEARCH_TEXT);
            }
        }
        else if (menuPage == PAGE_IDLE)
        {
            // The backlight item cycles NORMAL, OFF, ON, NORMAL, and light-off forces OFF. Every
            // item on this page applies the mode again and stores it under "idlemode".
            if (action == ACTION_LIGHT_OFF
                     || action == ACTION_SETTINGS_BACKLIGHT)
            {
                stopAutoscrolling = false;

                if (action == ACTION_SETTINGS_BACKLIGHT)
                {
                    backlightMode++; // loop
                    if (backlightMode > LIGHT_ON)
                        backlightMode = LIGHT_NORMAL;
                }
                else
                    backlightMode = LIGHT_OFF;
                showMessage(backlightMode == LIGHT_NORMAL ? 
                                UiStrings.lightDefault : 
                                backlightMode == LIGHT_ON ? UiStrings.lightOn : 
                               UiStrings.lightOff);
            }

            applyIdleLight(); // apply immediately
            BookReaderMidlet.setInt("idlemode", backlightMode);
        }
        else if (menuPage == PAGE_STATUSBAR)
        {
            stopAutoscrolling = false;

            // Cycles 0..2, the status bar places that paint reads from "sbpos".
            if (action == ACTION_CYCLE_SBPOS)
            {
                // status bar position 0..2
                int k = BookReaderMidlet.getInt("sbpos", 0) + 1;
                if (k > 2)
                    k = 0;

                BookReaderMidlet.setInt("sbpos", k);
            }
            else if (action == 
                                ACTION_SHOW_STATUSBAR) showStatusBar = true;
        }
        else if (action == ACTION_CLOSEBOOK) // close book
        {
            // Settings are written while the hourglass shows; setCurrent(null) asks the device to
            // move the application to the background.
            busy = true;
            repaint();
            serviceRepaints(); // ensure hourglass shown
            BookReaderMidlet.saveSettings(false);
            busy = false;
            Display.getDisplay(
                                BookReaderMidlet.instance)
                   .setCurrent(
                                            null);
        }
        else if (action == 
                             ACTION_EXIT) // exit from app
        {
            busy = true;
            repaint();
            serviceRepaints(); // ensure hourglass shown
            BookReaderMidlet.exit();
        }
        else if (action == ACTION_KEY_LOCK)
        {
            // lock keys until 1-2-3 is typed
            unlockDigits = 0;
            // Key lock is an input screen that consumes keys until 1-2-3 is typed.
            startInput(UiStrings.unlockPrompt + "\n" + "_", LOCK_INPUT, 
                            false);
            setBacklight(false);
        }
        else if (action == ACTION_WRAP_MODE)
        {
            // counter 0..4
            int k = BookReaderMidlet.getInt("wrap", 2) + 
                        1;
            if (k > 4)
                k = 0;

            BookReaderMidlet.setInt("wrap", k);
        }
        else if (action == ACTION_SCREEN_TOP) // go to top
            seekTo(0);
        else if (action == ACTION_SCREEN_END)
        {
            // saveState comes first so that pageBack lays out the book in text wrap mode. Seeking
            // near the end and paging back one screen leaves the last screenful in view.
            saveState(); // leave menu

            seekTo(textLength - 2); // will fill renderer
            pageBack(true);
            // stop on beginning of last text screen
        }
        else if (action == ACTION_SET_IDLE) // set idle period
            createTextBox(UiStrings.idleTimeTitle, 
                               Integer.toString(
                                                    BookReaderMidlet.getInt(
                                                                            "idle_time", 
                                                                            30)), 
                               TextField.NUMERIC, MENUCMD_IDLETIME);
        else if (action ==
                             ACTION_SETTINGS_TEXTPOS) // set position in
            // percent
            createTextBox(UiStrings.percentTitle, 
                               Integer.toString(position * 100 / textLength
                                               ), 
                               TextField.NUMERIC, MENUCMD_PERCENT);
        else if (action ==
                             ACTION_SETTINGS_BYTEPOS) // set position
            // by bytes
            createTextBox(UiStrings.positionTitle, 
                               Integer.toString(position), 
                               TextField.NUMERIC, MENUCMD_POSITION).setTicker(
                                                                                   new Ticker(
                                                                                                   "0-" +
                                                                                                       (textLength - 
                                                                                                            1)));
        else if (action ==
                             ACTION_BOOK_LIST) // book list
        {
            // Offered only when a "1.0" setting exists. The current position is saved under the
            // book's "pos", which openBook reads when the book is opened again. Otherwise the menu
            // stays open.
            if (BookReaderMidlet.getSetting(
                                         "1.0") != null)
            {
                BookReaderMidlet.instance.fillBookList(
                                        false, bookName);
                BookReaderMidlet.setSetting(bookName + "pos", 
                                            Integer.toString(position));
                BookReaderMidlet.showList(0);
            }
            else
                res = false;
        }
        else if (action ==
                             ACTION_CONTENTS_LIST) // contents list
            if (BookReaderMidlet.getSetting(
                                         bookName + "1") != null)
            {
                // Offered only when the book has a first contents entry, bookName + "1", the same
                // keys commandAction reads as "position:text".
                BookReaderMidlet.instance.fillPartList(
                                        bookName, null);
                BookReaderMidlet.showList(1);
            }
            else
                res = false;
        else if (action ==
                             ACTION_OPEN_FILE)
        {
            String file;

            // Browses from the book's stored file path, or from the book name when it has none.
            if ((file = BookReaderMidlet.getSetting(
                                                bookName + "file")) != 
                null)
                FileUtil.browse(file);
            else
                FileUtil.browse(bookName);
        }
        else if (action == 
                             ACTION_NEWLINE_CHAR)
        {
            // switch line end character
            newlineChar = newlineChar == '\n' ? '\r' : '\n';
            // Stored per book; openBook reads it the next time the book opens.
            BookReaderMidlet.setInt(
                                bookName + "nl", newlineChar);
        }
        else if (menuPage == PAGE_VIEWMODE)
        {
            // handle dark/light colors
            try
            {
                // show hourglass
                busy = true;
                // The hourglass shows while settings change and the font reloads; the finally
                // block clears busy even if changeFont throws.
                repaint();
                serviceRepaints(); // ensure hourglass shown
                System.gc();

                // style shift
                int delta = 0;

                // The invert and UI-colour items set their per-font setting to the empty string.
                // Line spacing is a signed per-font counter that is flashed as a message, for
                // example 0 becoming 1 on increase.
                if (action == ACTION_TOGGLE_INVERT)
                    BookReaderMidlet.setSetting(
                                        "invcol." + renderer.fontIndex, 
                                        "");
                else if (action == ACTION_TOGGLE_UICOLORS)
                    BookReaderMidlet.setSetting(
                                        "uicolors." +
                                            renderer.fontIndex, "");
                else if (action == ACTION_INTERLINE_INC || 
                         action == 
                             ACTION_INTERLINE_DEC)
                {
                    int i = BookReaderMidlet.getInt(
                                                        "intlin." + 
                                                            renderer.fontIndex, 0);
                    i = i + (action == ACTION_INTERLINE_INC ? 
                                 1 : 
                                -1);

                    BookReaderMidlet.setInt(
                                        "intlin." + renderer.fontIndex, i);
                    showMessage(Integer.toString(i));
                }

                if (action == 
                                    ACTION_PREV_CODEPAGE)
                    delta = -1;
                else if (action == 
                                         ACTION_NEXT_CODEPAGE)
                    delta = 1;

                // Every view-mode item calls changeFont: with delta -1 or +1 for the previous and
                // next items, and 0 for the rest.
                renderer.changeFont(delta, false);
            }
            finally
            {
                busy = false;
            }
        }
        else if (action == ACTION_KEY_TEST) // show key codes
            startInput(UiStrings.keyTestPrompt + '\n' + UiStrings.closeHint, KEYTEST_INPUT, false);
        else if (action == ACTION_BOOK_SYSINFO) // show system info
        {
            // Builds a report: time, position, length and percentage; the position within the
            // whole file when from and to differ from 0 and total; free memory; the FileConnection
            // version; and the "fileaccess.log" setting, printed as "null" when absent. It closes
            // on key release when run from a key verb.
            stopAutoscrolling = false;

            StringBuffer msgBuffer = new StringBuffer();
            int from = BookReaderMidlet.getInt(bookName + "from", 0);
            int to = BookReaderMidlet.getInt(bookName + "to", 0);
            int total = BookReaderMidlet.getInt(bookName + "total", 0);

            msgBuffer.append(timeString()).append('\n')
                     .append(UiStrings.positionLabel).append(position).append('/')
                     .append(textLength).append(" (")
                     .append(position * 100 / textLength).append("%)\n");

            if (from != 0 || to != total)
                msgBuffer.append(UiStrings.filePositionLabel).append(from +
                                                                           position).append('/').append(total)
                         .append('\n');

            String firstPart = BookReaderMidlet.getSetting(bookName + "1");
            if (firstPart != null)
                msgBuffer.append(UiStrings.partPositionLabel).append(from +
                                                                           position).append('/').append(0)
                         .append('\n');

            msgBuffer.append(
                                    "freemem:" + 
                                        Runtime.getRuntime()
                                               .freeMemory()).append('\n');

            String fileapi = System
                                  .getProperty("microedition.io.file.FileConnection.version");

            if (fileapi != null)
                msgBuffer.append("file support:").append(fileapi)
                         .append('\n');
            msgBuffer.append(("" + BookReaderMidlet
                                         .getSetting("fileaccess.log")))
                     .append('\n');

            startInput(msgBuffer.toString(), INFO_INPUT, 
                            activatedByKey);
        }
        else if (menuPage == PAGE_AUTOSCROLL)
        {
            stopAutoscrolling = false;
            // autoscroll.menu
            int incr = BookReaderMidlet.getInt("as_step", 1000);

            if (action == ACTION_AUTO_FASTER)
            { // shorter delay
                // Faster subtracts "as_step" only while the delay is above it, and slower adds it
                // only while the delay is under 30000 ms; 10000 with step 1000 gives 9000.
                autoDelay -= autoDelay > incr ? incr : 0;
                showMessage(Integer.toString(autoDelay));
            }
            else if (action == ACTION_AUTO_SLOWER)
            { // longer delay
                autoDelay += autoDelay < 30000 ? incr : 0;
                showMessage(Integer.toString(autoDelay));
            }
            else if (action == ACTION_RETURN_BOOK)
                stopAutoscrolling = true;
            else if (action == ACTION_TOGGLE_AUTOSCROLL)
                autoScrolling = !autoScrolling;

            // Every autoscroll item except the toggle switches scrolling on. Return-to-book keeps
            // stopAutoscrolling true, so the final check switches it off again.
            if (action != ACTION_TOGGLE_AUTOSCROLL)
                autoScrolling = true; // unconditional!!??

            // The type is read again and the delay stored, so run's next timing uses both.
            autoMode = BookReaderMidlet.getInt(
                                                   "as_type", 0);
            BookReaderMidlet.setInt("as_int", autoDelay);
        }
        if (stopAutoscrolling) autoScrolling = false;

        return res;
    } // doAction

    // renders visible lines of text or menu items
    private final void drawText(Graphics g)
    {
        // Lays out and draws up to one screen of rows from the renderer's offset, then restores
        // that offset. In text mode it records nextLineStart and nextPageStart as buffer offsets,
        // and sets "maxpos" to textLength when the text ends before the screen is full. In menu
        // mode it starts at the first visible item's label and draws an icon beside each row.
        int y = 0;
        byte orientation = renderer.fontInfo[3];
        int lineStep = renderer.lineHeight;

        g.setFont(renderer.font);

        if (orientation != 0)
        {
            // Orientation 1 fills rows from the bottom upward with a negative step.
            if (orientation == 1)
            {
                y = viewHeight - renderer.fontHeight;
                lineStep = -lineStep;
            }
            else
                y = 0;
        }

        // Rows that fit, plus a partly visible one when "incbotln" is set.
        int lines = viewHeight / renderer.lineHeight;

        if (BookReaderMidlet.getSetting("incbotln") != null && 
                viewHeight % renderer.lineHeight != 0) // next line will be partial
            lines++;

        int spareLines = 0;
        int iconX = 0, iconY = 0, iconStepX = 0, iconStepY = 0;
        int item = 0;

        if (mode == SCREEN_TEXT)
        {
            spareLines = BookReaderMidlet.getSetting("spareline") != null ? 1 : 0;
            nextPageStart = -1;
            nextLineStart = -1;
        }
        else if (mode == SCREEN_MENU)
        {
            if (menuIcons != null)
            {
                // Upright, icons sit in the column paint reserved to the left of the text, centred
                // vertically in each row. Orientations 1 and 2 step them along a row instead.
                iconX = -iconStep;

                if ((iconY = (lineStep - iconWidth) / 2) < 0) iconY = 0;

                iconStepX = 0;
                iconStepY = lineStep;

                if (orientation == 1)
                {
                    iconStepX = lineStep;
                    iconStepY = 0;
                    iconX = screenWidth + lineStep + 1 - iconY;
                    iconY = -iconStep;
                }
                else if (orientation == 2)
                {
                    iconX = iconY;
                    iconY = screenHeight - iconWidth;
                    iconStepX = lineStep;
                    iconStepY = 0;
                }
            }

            // Absolute index of the first visible item.
            item = menuTable[menuPage * 3 + 1] + menuScroll;

            // menu texts end at the first item of the next page
            int length = menuText.length;

            // For pages below 13 the text ends where the next page's first label starts; otherwise
            // it ends at the end of menuText.
            if (menuPage < 13)
                length = menuItems[menuTable[(menuPage + 1) * 3 + 1] * 3 + 2];

            // Code 10 ('\n') separates the labels, so each label lays out as its own row.
            renderer.setText(menuText, menuItems[item * 3 + 2], length, 10);
        }

        int savedOffset = renderer.offset;

        while (lines-- > 0)
        {
            // A negative width means no text is left; a width of 0 is an empty row and is not
            // drawn.
            int width = renderer.nextLine(viewWidth);

            if (width < 0) break;

            if (width > 0)
                renderer.drawLine(g, width, y, viewWidth, viewHeight);

            if (mode == SCREEN_TEXT)
            {
                // next line and next page positions
                if (nextLineStart == -1) nextLineStart = renderer.offset;
                // lines counts the rows left after this one. With no spare line, nextPageStart is
                // taken after the last row; with "spareline" it is taken one row earlier, so the
                // next page repeats the bottom row.
                if (lines == spareLines) nextPageStart = renderer.offset;
            }
            else if (mode == SCREEN_MENU)
            {
                int iconTop;

                // Draws one icon-sized square of the strip, shifted up by the icon's offset, and
                // then restores the full clip.
                if (menuIcons != null && (iconTop = iconOffset(item)) >= 0)
                {
                    g.setClip(iconX, iconY, menuIcons.getWidth(), menuIcons.getWidth());
                    g.drawImage(menuIcons, iconX, iconY - iconTop, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, screenWidth, screenHeight);
                }

                iconX += iconStepX;
                iconY += iconStepY;
            }

            y += lineStep;
            item++;
        }

        // end of text is visible
        if (mode == SCREEN_TEXT && nextPageStart == -1)
            BookReaderMidlet.setInt(bookName + "maxpos", textLength);

        // The renderer stays at the page start, so the next paint and pageBack lay out from the
        // same place.
        renderer.offset = savedOffset;
    }

    // offset of the item's icon in menuIcons, -1 for no icon
    private int iconOffset(int item)
    {
        // Icons are 0 for a submenu, 1 or 2 for a set or unset option (kind -2) and 3 or 4 for a
        // chosen or unchosen value (kind -3), each iconWidth pixels further down the strip.
        // Bindings are the settings keyed by the item index, ignoring "(r)". With
        // "key/value(null)" the value also counts as chosen while key is unset: "wrap/2(null)"
        // shows chosen for wrap "2" or none.
        short entry = menuItems[item * 3];
        int icon = -1;

        if (entry >= 0) icon = 0; // submenu
        else
        {
            String binding;

            if (entry < -1 && (binding = BookReaderMidlet.getSetting("" + item)) != null)
            {
                if (binding.endsWith("(r)"))
                    binding = binding.substring(0, binding.length() - 3);

                if (entry == -2)
                    icon = BookReaderMidlet.getSetting(binding) == null ? 2 : 1;
                else
                {
                    int slash;

                    if (entry == -3 && (slash = binding.indexOf('/')) > 0)
                    {
                        String key = binding.substring(0, slash);
                        String value = binding.substring(slash + 1);
                        boolean nullValue = value.endsWith("(null)");

                        if (nullValue)
                            value = value.substring(0, value.length() - 6);

                        String current = BookReaderMidlet.getSetting(key);

                        icon = current == null && nullValue || value.equals(current) ? 3 : 4;
                    }
                }
            }
        }

        if (icon == -1) return -1;

        return icon * iconWidth;
    }

    // sets the option bound to a menu item ("key" or "key/value")
    private void applyOptionBinding(int item)
    {
        String binding;

        // Bindings ending in "(r)" are not applied. A bare key is set to the empty string.
        // "key/value" stores value, "key/null(null)" stores null (as bookmark removal does), and
        // "key/value(null)" drops the marker: "wrap/2(null)" sets wrap to "2".
        if ((binding = BookReaderMidlet.getSetting("" + item)) != null
                && !binding.endsWith("(r)"))
        {
            int slash;

            if ((slash = binding.indexOf('/')) == -1)
            {
                BookReaderMidlet.setSetting(binding, "");
                return;
            }

            String key = binding.substring(0, slash);
            String value;

            if ((value = binding.substring(slash + 1)).equals("null(null)"))
                value = null;
            else if (value.endsWith("(null)"))
                value = value.substring(0, value.length() - 6);

            BookReaderMidlet.setSetting(key, value);
        }
    }

    /**
     * Absolute item indices in menuItems that doAction tests; items on the search, idle, view,
     * status-bar and autoscroll pages are also handled by page.
     */
    private final static int ACTION_EXIT = 1, ACTION_OPEN_FILE = 7, ACTION_CLOSEBOOK = 8, ACTION_KEY_LOCK = 9;

    private final static int ACTION_SCREEN_TOP = 10, ACTION_SCREEN_END = 11, ACTION_SETTINGS_TEXTPOS = 12, ACTION_SETTINGS_BYTEPOS = 13;

    private final static int ACTION_CONTENTS_LIST = 14, ACTION_BOOK_LIST = 15, ACTION_ADD_TEXTBOOKMARK = 16, ACTION_ADD_LINEBOOKMARK = 17;

    private final static int ACTION_MANAGE_BOOKMARKS = 18, ACTION_STORE_POS = 19, ACTION_GO_STORED = 20, ACTION_CLEAR_BOOKMARKS = 21;

    private final static int ACTION_MANUAL_SEARCH = 22, ACTION_TYPE_TEXT = 23, ACTION_NEXT_SEARCH = 24, ACTION_CASE_SENSITIVE = 25, ACTION_SEARCH_WRAP = 26;

    private final static int ACTION_SETTINGS_BACKLIGHT = 36, ACTION_LIGHT_OFF = 37, ACTION_WRAP_MODE = 44;

    private final static int ACTION_PREV_CODEPAGE = 45, ACTION_NEXT_CODEPAGE = 46, ACTION_INTERLINE_INC = 47, ACTION_INTERLINE_DEC = 48;

    private final static int ACTION_TOGGLE_INVERT = 49, ACTION_TOGGLE_UICOLORS = 50, ACTION_CYCLE_SBPOS = 55, ACTION_SHOW_STATUSBAR = 56;

    private final static int ACTION_NEWLINE_CHAR = 61, ACTION_AUTO_FASTER = 62, ACTION_AUTO_SLOWER = 63;

    private final static int ACTION_TOGGLE_AUTOSCROLL = 66, ACTION_RETURN_BOOK = 67, ACTION_SET_IDLE = 68;

    private final static int ACTION_BOOK_SYSINFO = 75, ACTION_KEY_TEST = 76;

    /**
     * Page indices in menuTable that doAction uses to group items.
     */
    private final static int PAGE_SEARCH = 3, PAGE_IDLE = 5, PAGE_VIEWMODE = 7, PAGE_STATUSBAR = 8, PAGE_AUTOSCROLL = 10;

}
