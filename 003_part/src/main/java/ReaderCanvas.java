/*
 * Shows a book that is stored as numbered resource chunks, together with a menu, modal input
 * screens and a status bar, all on one canvas. openBook reads the book's stored settings, and
 * seekTo keeps a two-chunk window of the book in buffer, pointing the shared TextLayout at the
 * current position. paint lays out the page through drawText, which records where the second line
 * and the next page begin; forward scrolling jumps to those offsets, and backward scrolling lays
 * lines out again from an earlier point. A background thread ticks every 300 ms to handle the idle
 * timeout, message expiry, held-key scrolling and autoscroll, and it posts each move to the event
 * thread with callSerially. Key presses become logical keys and then verbs from settings, while
 * the menu runs on the static menuTable, menuItems and menuText arrays and on runCommand.
 */
import com.motorola.funlight.FunLight;
import com.motorola.multimedia.Lighting;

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

/**
 * ReaderCanvas is the main userinterface of this application.
 * It's also responsible for managing displayed book parts and
 * auto-scrolling.
 */
public final class ReaderCanvas
    extends Canvas
    implements Runnable, CommandListener
{
    /** Key used for last opened book */
    public static final String LASTTEXT_KEY = "lasttext";

    /**
     * One layout object serves the book, the menu and input screens. Its offset is relative to
     * whatever array was last passed to setText, so every change of mode calls setText again
     * before drawing.
     */
    TextLayout layout = new TextLayout();
    
    /** Starting offset of buffered data */
    int cacheStart;

    /** Current reader position in book */
    int position = 0;

    /** Data buffer for reading book */
    byte [] buffer;

    /** Control height and width. */
    private static int pageLength, lineWidth, screenWidth, screenHeight;

    /** Current rendered book ID. */
    public String bookName = null;

    /** Newline char (10 or 13). Stored instead of boolean
     * to make conditions more compact. */
    private static int newlineChar;

    /** Total book length */
    int totalLength;

    /** Tick counter used for message timeout */
    long tickCount = 0;

    /** Time of last user reaction. It's used to detect idle timeout */
    long lastActivity;

    /** Encoded text shown in input mode */
    byte [] inputBuffer = new byte [2000];

    /** Thread for background tasks */
    Thread thread;

    /** Input mode is closed on key release */
    boolean inputReady;

    /** Current input specifier */
    int inputKind, inputIndex;
    
    /** Current autoscroll type */
    int autoScrollMode;

    /** Current autoscroll interval */
    int autoScrollInterval;

    /** Currently autoscrolled */
    boolean autoScrolling;

    /** Command code required by text box */
    public static int pendingAction;

    /** Actions of the text boxes */
    static final int PASSWORD_INPUT = 1, MOVE_POSITION = 3, MOVE_PERCENT = 4,
        IDLE_TIME = 5, FIND_TEXT = 7, ADD_BOOKMARK = 8;

    /** Status of backlight when UI active */
    static int backlightMode;

    /** Active scroll mode */
    int scrollDirection;

    /** Set once continuous scrolling has moved while the key is held */
    boolean scrollHeld;

    /** Infobar is displayed only when user want */
    boolean infoRequested;

    /** Image for busy signalization */
    Image hourglassImage, menuIcons;

    /** Size of one menu icon and the space it takes */
    int iconWidth, iconSlot;

    /** Canvas display the hourglass after timeconsuming action */
    boolean showingBusy;

    /** Canvas changes mode to simplify input between main modes */
    int mode;

    /**
     * The constructor sets mode to -1, and it stays there until openBook calls exitMode. In that
     * state run and the mode-specific branches of paint and keyPressed do nothing.
     */
    public static final int
        INPUT_MODE = 3, READ_MODE = 0, MENU_MODE = 2;

    /** Selected item in the open menu */
    private int menuIndex;
    
    /** First visible item of the open menu */
    private int scrollOffset;
    
    /** Open menu screen */
    private int menuScreen;

    /** Menu was opened by an item shortcut */
    private boolean openedByShortcut;

    /** Offsets reached after the last and after the first drawn line */
    int nextPageStart, secondLineStart;
    
    /** Menu labels use two bytes per character */
    static boolean unicodeMode;

    /** Menu screens: back item, first item, item count */
    static short [] menuTable;

    /** Menu items: submenu, screen, label offset */
    static short [] menuItems;

    /** Menu label data */
    static byte [] menuText;

    /**
     * Loads the images, sizes the buffer and reads the autoscroll settings, then starts the
     * background thread. The thread only acts while the canvas is shown in READ_MODE, so it is
     * idle until a book is opened.
     */
    public ReaderCanvas()
    {
        hourglassImage = BookReaderMidlet.loadImage("/hourglass.png");
        menuIcons = BookReaderMidlet.loadImage("/menuicons.png");
        if(menuIcons != null)
        {
            // The icon image is a vertical strip of square icons, each iconWidth pixels high.
            // iconSlot adds one pixel of gap between the icon and the menu text.
            iconWidth = iconSlot = menuIcons.getWidth();
            iconSlot++;
        }
        // The buffer holds two chunks, and seekTo and loadChunk both derive the chunk size back as
        // buffer.length >> 1. For example, a chunksize of 4096 gives an 8192-byte buffer.
        buffer = new byte [BookReaderMidlet.getInt("chunksize", 0) * 2];
        mode = -1;
        // The interval is in milliseconds and defaults to 10000. The autoscroll type selects the
        // branches in run: 1 moves a page per interval, and the other types move a line at a time.
        autoScrollInterval = BookReaderMidlet.getInt("as_int", 10000);
        autoScrollMode = BookReaderMidlet.getInt("as_type", 0);

        thread = new Thread(this);
        thread.start();
        showingBusy = false;
    }

    /** Wrappers adjusts internal variables to opened book. */
    public final void openBook(String key)
    {
        // Clearing the idle state and any pending message ensures a message from the previous book
        // does not carry over.
        resetIdle();
        messageUntil = 0;
        this.bookName = key;
        // A book's text counts as two-byte characters only when a setting named after the book
        // plus "u" exists. Its value is never read.
        layout.unicode = BookReaderMidlet.getSetting("" + bookName + "u") != null;
        layout.fontIndex = BookReaderMidlet.getInt("" + bookName + "cp", 0);
        // Applies the book's stored font index with a step of zero, so the font itself is not
        // changed.
        layout.changeFont(0, true);

        newlineChar = BookReaderMidlet.getInt("" + bookName
                                         + "nl", '\n');
        // The book's length is its stored end offset minus its start offset. For example, "to"
        // 50000 and "from" 10000 give totalLength 40000, and all positions are relative to "from".
        totalLength = BookReaderMidlet.getInt("" + bookName
                                            + "to", 0)
            - BookReaderMidlet.getInt("" + bookName + "from", 0);
        // A negative cacheStart makes seekTo load both chunks fresh instead of shifting the
        // buffer, since the buffer still holds the previous book.
        cacheStart = -1;
        position = 0;
        seekTo(BookReaderMidlet.getInt("" + bookName + "pos", 0));
        autoScrolling = false;
        nextScrollTime = 0;
        BookReaderMidlet.setSetting(LASTTEXT_KEY, bookName);
        // exitMode switches to READ_MODE and points the layout at the freshly loaded buffer at the
        // restored position.
        exitMode();

        // The page markers are unknown until the next paint lays out the page. Until then
        // jumpToMarker ignores forward moves.
        nextPageStart = -1;
        secondLineStart = -1;
        backlightMode = BookReaderMidlet.getInt("idlemode", 0);
        refreshBacklight();
    }

    /**
     * Asks for the password; a password of digits only gets a numeric box.
     */
    public final void askPassword()
    {
        // keyPressed calls this only when a loadcode setting exists, so st is never null on that
        // path.
        String st = BookReaderMidlet.getSetting("loadcode");
        int ty = TextField.PASSWORD | TextField.NUMERIC;
        // A code made only of digits gets a numeric password box. For example, "1234" stays
        // NUMERIC, while "12a4" switches to ANY at its third character.
        for (int a = 0; a < st.length(); a ++)
        {
            if (st.charAt(a) < '0' || st.charAt(a) > '9')
            {
                ty = TextField.PASSWORD | TextField.ANY;
                break;
            }
        }
        TextBox ed = createTextBox(UiStrings.passwordTitle, "",
                                   ty, PASSWORD_INPUT);
        ed.removeCommand(BookReaderMidlet.cancelCommand);
    }

    /**
     * Finds word in text
     * @param word Text to find
     */
    public final boolean findText(String word)
    {
        // An empty word reports no match and leaves the position where it was.
        if (word.length() == 0)
            return false;
        // a character outside the code table makes the whole word UTF-16, two bytes a character
        boolean unicode = BookReaderMidlet.getSetting(bookName + "u") != null;
        // The pattern takes two bytes per character when the book is UTF-16, or when a trial
        // encodeText into a scratch array of twice the length reports a character outside the
        // table. For example, "abc" with all three letters in the table needs 3 bytes, and with
        // one outside it needs 6.
        byte [] search = new byte [word.length() << (unicode || encodeText(word, new byte [word.length() << 1], 0) ? 1 : 0)];
        if (unicode) // the book's text is UTF-16: so is the pattern
            for (int i = 0; i < word.length(); i++) {
                // The low byte comes first, matching the order that readLine uses to decode UTF-16
                // text from the buffer.
                search[i << 1] = (byte)word.charAt(i);
                search[(i << 1) + 1] = (byte)(word.charAt(i) >> 8);
            }
        else
            encodeText(word, search, 0);
        boolean casesens = BookReaderMidlet.getSetting("search_casesens") != null;
        byte [] lowerCase = BookReaderMidlet.lowerCaseTable;
        // Without case sensitivity, both the pattern and every text byte go through lowerCaseTable
        // byte by byte, so they compare in the same folded form.
        if (casesens == false)
        {
            int a;
            for (a = 0; a < search.length; a ++)
                search [a] = (byte)(0xFF & lowerCase [0xFF & search [a]]);
        }

        boolean wrap = BookReaderMidlet.getSetting("search_wrap") != null;

        // The scan starts one byte past the current position, so a match that starts exactly at
        // the current position is not found again.
        int match = 0, oldpos = position;
        int pos = oldpos + 1;
        int limit = totalLength;

        // data aliases the buffer, and the seekTo calls below refill it in place.
        byte [] data = buffer;
        int filled = 0, bufpos = 0;
        // The furthest position reached is saved here because the seekTo calls inside the scan
        // raise maxpos. It is put back after the scan.
        int reached = BookReaderMidlet.getInt(bookName + "maxpos", 0);
        do
        {
            // The first pass ends at the book's end. With wrapping on, a second pass runs from 0
            // up to the starting position and drops any partial match. When that pass ends, limit
            // no longer equals totalLength, so the loop stops.
            if (pos >= limit)
            {
                if (limit != totalLength || wrap == false) //noone wrapped yet
                    break;
                pos = 0;
                limit = oldpos;
                match = 0;
            }

            // The buffer window is refilled whenever the scan runs past the valid bytes, or backs
            // up before cacheStart after a failed partial match. filled counts the valid bytes
            // from cacheStart, capped at the buffer size.
            if (bufpos >= filled || bufpos < 0)
            {
                seekTo(pos);
                filled = totalLength - cacheStart;
                if (filled > data.length)
                    filled = data.length;
                bufpos = pos - cacheStart;
            }

            byte c = data [bufpos];
            if (casesens == false)
                c = lowerCase [0xFF & c];
            // Matching is byte by byte. For example, with pattern "aab" and text "aaab", the
            // mismatch at offset 2 backs pos up to 0. The increment then retries from offset 1,
            // and the match is found at 1..3.
            if (c == search [match])
            {
                match ++;
                if (match == search.length)
                    break;
            }
            else
            {
                //the next try starts one byte past the start of this one
                pos -= match;
                bufpos -= match;
                match = 0;
            }
            pos ++;
            bufpos ++;
        }
        while (true);
        boolean res = false;
        if (match == search.length) //found
        {
            // pos is on the last matched byte, so the match starts match-1 bytes earlier. For
            // example, a 3-byte match ending at 12 starts at 10.
            oldpos = pos - match + 1;
            res = true;
        }
        BookReaderMidlet.setInt(bookName + "maxpos", reached); //the scan reached no page
        // The view moves to the match start when a match was found, and otherwise returns to the
        // original position, undoing the scan's seeks.
        seekTo(oldpos);
        return res;
    }

    /**
     * Checks the entered password
     * @param box Password box
     */
    public final void handleTextBox(TextBox box)
    {
        // A correct code returns to the reader if a book is open, and otherwise to the main
        // screen. The first wrong entry clears the box and adds a warning ticker. A second wrong
        // entry, detected through that ticker, exits the application.
        if (box.getString().equals(BookReaderMidlet.getSetting("loadcode")))
        {
            if (bookName != null)
                BookReaderMidlet.display.setCurrent(this);
            else
                BookReaderMidlet.instance.showMainScreen();
        }
        else
            if (box.getTicker() == null)
            {
                box.setString("");
                box.setTicker(new Ticker(UiStrings.wrongPassword));
            }
            else
                BookReaderMidlet.exit();
    }

    /**
     * Stores items into bookmark list
     * @param name Name of bookmark
     */
    private void saveBookmark(String name)
    {
        int bm;
        // Bookmarks are stored as consecutive keys bm0, bm1, and so on, and the first missing
        // index is used. For example, with bm0 and bm1 present, the new entry goes to bm2 as
        // "position:name".
        for (bm = 0; BookReaderMidlet.getSetting(bookName + "bm" + bm) != null; bm ++);
        BookReaderMidlet.setSetting(bookName + "bm" + bm, Integer.toString(position)
                                        + ":" + name);
        BookReaderMidlet.display.setCurrent(this);
        showMessage(UiStrings.savedMessage);
    }

    /**
     * Processes user commands
     * @param cmd Command
     * @param disp Displayable
     */
    public final void commandAction(Command cmd, Displayable disp)
    {
        // Commands from a screen that is no longer shown are dropped, so a late command cannot act
        // on a box that has already been left.
        if (disp.isShown() == false) //ignore commands of hidden screens
            return;

        //set name, confirm idle time, add bookmark or move position

        if (disp instanceof TextBox)
        {
            TextBox box = (TextBox)disp;
            // Any command other than OK returns to the reader without applying the box.
            if (cmd != BookReaderMidlet.okCommand)
                BookReaderMidlet.display.setCurrent(this);
            else if (pendingAction == IDLE_TIME)
            {
                if (box.getString().length() > 0)
                    BookReaderMidlet.setSetting("idle_time", box.getString());
                BookReaderMidlet.display.setCurrent(this);
            }
            else if (pendingAction == ADD_BOOKMARK)
            {
                // An empty bookmark name leaves the box on screen, because only saveBookmark
                // switches back to the canvas.
                if (box.getString().length() > 0)
                    saveBookmark(box.getString());
            }
            else if (pendingAction == FIND_TEXT)
            {
                // When nothing is found, the box stays open with a changed title so the word can
                // be edited. A found word is stored as the last search for the "search again"
                // item.
                if (findText(box.getString()) == false)
                    box.setTitle(UiStrings.notFound);
                else
                {
                    BookReaderMidlet.setSetting("lastsearch", box.getString());
                    BookReaderMidlet.display.setCurrent(this);
                }
            }
            else if (pendingAction == PASSWORD_INPUT)
                handleTextBox(box);
            else if (pendingAction == MOVE_POSITION
                     || pendingAction == MOVE_PERCENT)
            {
                if (box.getString().length() > 0)
                {
                    // The numeric box holds a byte offset or a percentage. For example, 25 percent
                    // of a 40000-byte book gives position 10000, which seekTo then clamps and
                    // aligns.
                    int nposition = Integer.parseInt(box.getString());
                    if (pendingAction == MOVE_PERCENT)
                        nposition = nposition * totalLength / 100;
                    seekTo(nposition);
                }
                BookReaderMidlet.display.setCurrent(this);
            }

        }
        else if (cmd == List.SELECT_COMMAND || cmd == BookReaderMidlet.selectCommand) // file
        {
            String name = null;
            // List modes 0, 1 and 3 use the selected row index as the key. In mode 2 the name
            // stays null, and the branch below does nothing.
            if (BookReaderMidlet.listMode == 0
                || BookReaderMidlet.listMode == 1
                || BookReaderMidlet.listMode == 3)
                name = Integer.toString(BookReaderMidlet.list.getSelectedIndex());
            if (name != null)
            {
                if (BookReaderMidlet.listMode == 0
                    || BookReaderMidlet.listMode == 2) //open book
                {
                    // A book key is the row index followed by a dot, for example "3." for row 3.
                    // Selecting the book that is already open keeps the current position instead
                    // of reopening it.
                    if (("" + name + ".").equals(bookName) == false)
                        openBook(""+name+".");
                }
                else if (BookReaderMidlet.listMode == 1 //goto bookmark
                         || BookReaderMidlet.listMode == 3)
                {
                    // In mode 3 the key suffix is "bm" plus the index, and in mode 1 it is the
                    // bare index. Either entry has the form "position:label", and the number
                    // before the colon becomes the new position.
                    if (BookReaderMidlet.listMode == 3)
                        name = "bm" + name;
                    String ent = BookReaderMidlet.getSetting(bookName
                                                       + name);
                    seekTo(Integer.parseInt(ent.substring(0, ent.indexOf(":"))));
                }
                BookReaderMidlet.display.setCurrent(this);
            }
        }
        else if (cmd == BookReaderMidlet.backCommand)
        {
            BookReaderMidlet.display.setCurrent(this);
        }
        else if (cmd == BookReaderMidlet.exitCommand)
        {
            // In list modes 0 and 2, the remembered last book is cleared before exiting.
            if (BookReaderMidlet.listMode == 0
                || BookReaderMidlet.listMode == 2)
                BookReaderMidlet.setSetting(LASTTEXT_KEY, null);

            BookReaderMidlet.exit();
        }
    }

    /** Builds the infobar text from its template */
    private String formatInfoBar()
    {
        // Without an "infobar" template, the bar shows only the clock.
        String infoStr = BookReaderMidlet.getSetting("infobar");
        if (infoStr == null)
            return currentTime();

        // A run of n '%' signs shows progress in units of 1/10^n, and a single '%' is treated as
        // whole percent. For example, "%%%" at position 1234 of 10000 gives 123, which is shown as
        // "12.3". The replacement keeps the run's last '%' as a percent sign.
        int sp1 = infoStr.indexOf('%');
        if (sp1 != -1)
        {
            int sp2 = sp1;
            int cnt = 1;
            while (sp2 < infoStr.length()
                   && infoStr.charAt(sp2) == '%')
            {
                sp2 ++;
                cnt *= 10;
            }
            sp2 -= sp1;
            if (cnt == 10)
                cnt = 100;
            int ps = (int)(((long)position * cnt)/totalLength);
            String st = Integer.toString(ps);
            // For runs longer than two, the number is zero-padded to the run length, so the first
            // two digits are always the whole part before the inserted dot.
            while (cnt > 100 && st.length() < sp2) // a fixed two-digit whole part, as in XX.Y
                st = "0" + st;
            if (st.length() > 2)
            {
                st = st.substring(0, 2) + "." + st.substring(2);
            }
            infoStr = infoStr.substring(0, sp1) + st
                + infoStr.substring(sp1 + sp2 - 1);

        }
        // The first 't' in the text after the percent replacement is swapped for the current time.
        // For example, "%%=t" becomes a percentage on the left and the time on the right.
        sp1 = infoStr.indexOf('t');
        if (sp1 != -1)
        {
            infoStr = infoStr.substring(0, sp1) + currentTime() + infoStr.substring(sp1 + 1);
        }
        return infoStr;
    }

    /** Shows current time up to minutes */
    public static final String currentTime()
    {
        StringBuffer res = new StringBuffer();
        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        // With the "ampm" setting, hours 13 to 23 become 1 to 11, and midnight becomes 12 because
        // abs(0 - 12) is 12. Noon stays 12.
        if ((hour > 12 || hour == 0) && BookReaderMidlet.getSetting("ampm") != null)
            hour = Math.abs(hour - 12); // the hour after midnight is 12
        // Both fields are padded to two digits, so 9:05 is shown as "09:05".
        if (hour < 10)
            res.append('0');
        res.append(hour).append(':');
        int minute = cal.get(Calendar.MINUTE);
        if (minute < 10)
            res.append('0');
        res.append(minute);
        return res.toString();
    }

    /** Reads book chunks from resources into the buffer */
    private int loadChunk(int position, int bufStart, int count)
    {
        // The resource name is "/" followed by the book key and the chunk number. For example,
        // book "3." at a position in chunk 2 reads "/3.2".
        int bs = 0;
        try
        {
            int chunkSize = buffer.length >> 1;
            int chunkNo = position / chunkSize;

            InputStream is = getClass().getResourceAsStream("/" + bookName + chunkNo);
         
            bs = FileUtil.read(is, buffer, bufStart, chunkSize);
            // When the caller asks for more than one chunk and the first read filled a whole
            // chunk, the next chunk's resource is read into the second half of the buffer.
            if(count > chunkSize && bs == chunkSize)
            { 
                is.close();
                is = getClass().getResourceAsStream("/" + bookName + (chunkNo+1));
                bs += FileUtil.read(is, buffer, bufStart + chunkSize, chunkSize);
            }
            is.close();
        }
        catch (Exception e)
        {
            // On any exception the count is reported as zero, and the buffer keeps whatever it
            // held before.
            bs = 0;
        }

        return bs;
    }

    /** Moves reading position, reloading the buffer when needed */
    public final synchronized void seekTo(int pos)
    {
        // The target is clamped to the valid range 0 to totalLength-1.
        if(pos < 0)
            pos = 0;
        else
            if(pos >= totalLength)
                pos = totalLength-1;

        //two-byte characters start at even offsets
        if (layout.unicode && (pos % 2) == 1)
            pos --;
        boolean shift = false;
        // leftSeek is true when the target lies after the current position. It decides which half
        // of the buffer is kept when the window shifts.
        boolean leftSeek = pos > position;

        //repostion buffer if pos out of cache region
        if (cacheStart >= 0)
        {
            // A shift is needed when the target lies before the window. It is also needed when
            // fewer than 2000 buffered bytes remain after the target and the book continues past
            // the buffer. For example, with an 8192-byte buffer at cacheStart 0, target 7000 in a
            // 40000-byte book leaves 1192 bytes, so the window shifts.
            if (pos < cacheStart)
                shift = true;
            else
            {
                int bufOffset = pos - cacheStart; 
                int remains = totalLength - pos;
                if (bufOffset + remains > buffer.length)
                {
                    shift = buffer.length - bufOffset < 2000;
                }
            }
        }

        // position is updated before the hourglass repaint, so any redraw during loading already
        // sees the new value.
        position = pos;
        if (cacheStart < 0 || shift)
        {
            // serviceRepaints forces the hourglass onto the screen before the blocking resource
            // read. showingBusy makes paint draw only that image.
            showingBusy = true;
            repaint();
            serviceRepaints();

            int chunkSize = buffer.length >> 1;
            // The window is aligned to a chunk boundary. For example, with chunkSize 4096,
            // position 9000 gives chunkStart 8192.
            int chunkStart = position - position%chunkSize;
            // When the new window start is within one chunk of the old start in the direction of
            // the seek, the overlapping half is moved and only one chunk is read. For example,
            // forward from cacheStart 4096 to 8192, the upper half moves down and the chunk at
            // 12288 is loaded into the upper half.
            if (cacheStart >= 0
                && (leftSeek ? chunkStart - cacheStart : cacheStart - chunkStart) <= chunkSize)
            {
                System.arraycopy(
                    buffer, leftSeek ? chunkSize : 0,
                    buffer, leftSeek ? 0 : chunkSize, chunkSize);
                loadChunk(chunkStart + (leftSeek ? chunkSize : 0),
                          leftSeek ? chunkSize : 0,
                          chunkSize);
            }
            else
            {
                // Otherwise both chunks starting at chunkStart are read into the buffer.
                loadChunk(chunkStart, 0, chunkSize << 1);
            }

            cacheStart = chunkStart;
            showingBusy = false;
        }
        // The layout gets a buffer-relative offset, and its length is measured from cacheStart.
        layout.setText(buffer, position - cacheStart, totalLength - cacheStart, newlineChar);

        // maxpos records the furthest position reached in the book.
        if (position > BookReaderMidlet.getInt(bookName + "maxpos", 0))
            BookReaderMidlet.setInt(bookName + "maxpos", position);
    }

    /**
     * Draws the page, menu and status bar
     * @param g2 Graphics
     */
    public final void paint(Graphics g2)
    {
        screenWidth = getWidth();
        // A stored "scrheight" setting overrides the canvas height for all layout.
        screenHeight = BookReaderMidlet.getInt("scrheight", getHeight());
    
        if (bookName == null)
        {
            g2.drawString("(c) Sample Author", screenWidth >> 1, screenHeight >> 1, Graphics.BASELINE | Graphics.HCENTER);
            return;
        }
        // While a load is in progress, only the hourglass is drawn.
        if (showingBusy && hourglassImage != null)
        {
            g2.drawImage(hourglassImage, screenWidth >> 1, screenHeight >> 1,
                         Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
    
        int leftMargin = BookReaderMidlet.getInt("mgleft", 0);
        int rightMargin = BookReaderMidlet.getInt("mgright", 0);
        int topMargin = BookReaderMidlet.getInt("mgtop", 0);
        int bottomMargin = BookReaderMidlet.getInt("mgbottom", 0);

        byte [] fontInfo = layout.fontInfo;
        // fontInfo[3] is the rotation code used throughout: it chooses margins, line direction,
        // key tables and status bar placement.
        byte rotate = fontInfo [3];
    
        //3: none, 2: text and bar, 1 and 0: progress lines
        int sbMode = 3;
        if (messageUntil != 0)
            sbMode = 2; //show message regardles of pos
    
        else if (mode == MENU_MODE) //generate meny header
        {
            sbMode = 0;
            if(rotate == 0) // normal
                leftMargin += iconSlot;
            else if(rotate == 1) //90
                topMargin += iconSlot;
            else
                bottomMargin += iconSlot;
        }
        else if (mode == READ_MODE)
            if (infoRequested || BookReaderMidlet.getSetting("sbhide") == null)
                sbMode = BookReaderMidlet.getInt("sbpos", 0);
        //decrease margin if small
        if (sbMode == 2 || sbMode == 1)
        {
            int minn = sbMode == 1
                ? 2 : layout.lineHeight + 1;
            if (rotate == 0 && bottomMargin < minn)
                bottomMargin = minn;
            else if (rotate == 1 && leftMargin < minn)
                leftMargin = minn;
            else if (rotate == 2 && rightMargin < minn)
                rightMargin = minn;
            else if (rotate == 3 && topMargin < minn)
                topMargin = minn;
        }
    
        //margins are fixed
        int textWidth, textHeight;
        textWidth = screenWidth - rightMargin - leftMargin;
        textHeight = screenHeight - bottomMargin - topMargin;
    
        g2.setColor(layout.bgColor);
        g2.fillRect(0, 0, screenWidth, screenHeight);
        g2.setColor(layout.fgColor);
        g2.translate(leftMargin, topMargin);
        g2.setClip(0, 0, textWidth, textHeight);
    
        // When rotated, a text line runs along the screen height. These statics are also read by
        // the scroll code and by run.
        if (rotate == 0)
        {
            lineWidth = textWidth;
            pageLength = textHeight;
        }
        else
        {
            lineWidth = textHeight;
            pageLength = textWidth;
        }
    
        // The scroll offset is moved so the selected item stays visible. For example, with
        // pageLength 120 and lineHeight 12 there are 10 rows, so menuIndex 12 with scrollOffset 0
        // moves the offset to 3.
        if (mode == MENU_MODE) //imply draw menu
        {
            //move scroll
            if (scrollOffset > menuIndex)
                scrollOffset = menuIndex;
            else if (menuIndex >= scrollOffset + pageLength/layout.lineHeight)
                scrollOffset = menuIndex - pageLength/layout.lineHeight + 1;
        }
    
        drawText(g2);
        // drawText records the markers as buffer offsets, and they are turned into book positions
        // here. A value of -1, meaning "not reached", is left as it is.
        if (mode == READ_MODE) //shift markers
        {
            if (secondLineStart >= 0)
                secondLineStart += cacheStart;
            if (nextPageStart >= 0)
                nextPageStart += cacheStart;
        }
        else if (mode == MENU_MODE) //status line is overdrawn
        {
            // The selection outline spans the full screen width or height, so the clip is widened
            // before drawing it.
            g2.setClip(0, 0, screenWidth, screenHeight);
            //draw inverse menu item
            drawBar(g2, 0
                    , (menuIndex - scrollOffset) * layout.lineHeight
                    , (rotate == 0 ? screenWidth : screenHeight) - 1
                    , layout.lineHeight, false);
        }
    
        g2.translate(-leftMargin, -topMargin);
        g2.setClip(0, 0, screenWidth, screenHeight);
        //draw marker
        if (sbMode == 3)
            return;
    
        // Corners are numbered 0 top-left, 1 top-right, 2 bottom-right and 3 bottom-left, as the x
        // and y formulas show. For rotation 0 with sbMode 1, the line runs from corner 3 to corner
        // 2 along the bottom. With sbMode 0 it runs from corner 1 to corner 2 down the right edge.
        int quadrant = (rotate < 2 ? rotate : 5 - rotate);
        int quartal = (quadrant + 
                       (sbMode == 0 ? 1 : 3))%4;
        int endQuartal = (quadrant + 2)%4;
    
        //coords for marker
        int x0 = (quartal != 0 && quartal != 3) ? screenWidth - 1 : 0;
        int x1 = (endQuartal != 0 && endQuartal != 3) ? screenWidth - 1 : 0;
        int y0 = (quartal != 0 && quartal != 1) ? screenHeight - 1 : 0;
        int y1 = (endQuartal != 0 && endQuartal != 1) ? screenHeight - 1 : 0;
    
        if (sbMode == 2)
        {
            char [] statusText;
            int leftLength;
            int rightWidth = 0;
            //detect what string to draw
            if (messageUntil != 0)
            {
                // When fontInfo[0] is zero the layout draws its own font, so the message is mapped
                // into table byte values held as chars before being measured and drawn.
                if (fontInfo [0] == 0) //layout draws table-encoded characters
                {
                    byte [] bs = new byte [message.length()];
                    encodeText(message, bs, 0);
                    statusText = new char [bs.length];
                    int j = statusText.length;
                    while (--j >= 0)
                        statusText [j] = (char)(0xFF & bs [j]);
                }
                else
                {
                    statusText = message.toCharArray();
                }
                leftLength = statusText.length;
            }
            else
            {
                //left and right labels are separated by '='
                String info = formatInfoBar();
                statusText = info.toCharArray();
                leftLength = info.indexOf('=');
                if (leftLength == -1)
                    leftLength = statusText.length;
                else
                    rightWidth = layout.charsWidth(statusText, leftLength + 1, statusText.length - 1 - leftLength);
            }
    
            int leftWidth = layout.charsWidth(statusText, 0, leftLength);
            //draw or print now
            if (fontInfo [0] != 0)
            {
                if (leftWidth > 0)
                    g2.drawChars(statusText, 0, leftLength, 0, screenHeight,
                                 Graphics.LEFT | Graphics.BOTTOM);
                if (rightWidth > 0)
                    g2.drawChars(statusText, leftLength + 1, statusText.length - 1 - leftLength,
                                 screenWidth, screenHeight,
                                 Graphics.RIGHT | Graphics.BOTTOM);
            }
            else
            {
                int drawWidth = (rotate == 0 ? screenWidth : screenHeight);
                int y = (rotate == 0) ? screenHeight - layout.lineHeight
                    : (rotate == 2 ? screenWidth - layout.lineHeight
                       : 0);
                if (leftWidth > 0)
                    layout.drawChars(g2, statusText, 0, leftLength, 0, y,
                             drawWidth, layout.lineHeight);
                if (rightWidth > 0)
                    layout.drawChars(g2, statusText, leftLength + 1, statusText.length - 1 - leftLength,
                             drawWidth - rightWidth, y,
                             drawWidth, layout.lineHeight);
                g2.setClip(0, 0, screenWidth, screenHeight);
            }
    
            // The progress bar fills the space between the labels, with one pixel of gap on each
            // side. For example, width 176 with label widths 30 and 25 leaves 176 - 31 - 26 - 1 =
            // 118 pixels, and at 50 percent 59 of them are filled.
            int sbWidth = screenWidth,
                y = screenHeight;
            if (rotate != 0)
            {
                sbWidth = screenHeight;
                y = screenWidth;
            }
            y -= layout.lineHeight;
            
            int displacement = 0;
            if (leftWidth > 0)
                displacement = leftWidth + 1;
            if (rightWidth > 0)
                rightWidth++;
            //clear space
            sbWidth -= displacement + rightWidth;
            sbWidth --;
    
            drawBar(g2, displacement, y, sbWidth, layout.lineHeight - 1, false);
            drawBar(g2, displacement, y, sbWidth*position/totalLength,
                    layout.lineHeight, true);
    
    
            return;
        }
    
        // A dotted line marks the full edge, and a solid line is drawn over it in proportion to
        // position. One coordinate difference is always zero because the corners are adjacent. The
        // other may be negative, so the solid part grows in the line's own direction.
        g2.setStrokeStyle(Graphics.DOTTED);
        g2.drawLine(x0, y0, x1, y1);
    
        g2.setStrokeStyle(Graphics.SOLID);
        // For example, a 175-pixel edge at position 2000 of 8000 gives a 43-pixel solid part.
        int pl = ((x1 - x0 + y1 - y0) * position) / totalLength;
    
        if (x0 != x1) //x changes
            x1 = x0 + pl;
        else
            y1 = y0 + pl;
    
        g2.drawLine(x0, y0, x1, y1);
    }
    
    /**
     * Optimized way how to draw a rectangle in desired rotation
     * @param g2 Output graphic
     * @param x X position of top left corner
     * @param y Y position of top left corner
     * @param wd Rectangle width
     * @param ht Rectangle height
     * @param fill Fill the rectangle instead of outlining it
     */
    private void drawBar(Graphics g2,
                         int x, int y,
                         int wd, int ht,
                         boolean fill)
    {
        // For rotation codes 1 and 2, the rectangle is mapped into screen coordinates and its
        // width and height are swapped. For example, with rotation 1 and screenWidth 176, a bar at
        // (0, 24) of size 175x12 becomes (139, 0) of size 12x175. Other codes draw it unchanged.
        if (layout.fontInfo [3] == 1 || layout.fontInfo [3] == 2)
        {
            int tmp = x;
            if (layout.fontInfo [3] == 1)
            {
                x = screenWidth - y - ht - 1;
                y = tmp;
            }
            else
            {
                x = y;
                y = screenHeight - tmp - wd - 1;
            }
            tmp = wd;
            wd = ht;
            ht = tmp;
        }
        if (fill)
            g2.fillRect(x, y, wd, ht);
        else
            g2.drawRect(x, y, wd, ht);
    }
    

    // <--- Background task

    /** Time of next autoscoll */
    long nextScrollTime;

    /** Tick at which the message disappears */
    long messageUntil;

    /** Message to draw in statusline */
    String message;

    /**
     * The loop runs until thread is set to null. tickCount advances once per 300 ms pass even
     * while hidden, but the other work only happens while the reader is shown in READ_MODE.
     */
    public final void run()
    {
        while (thread != null)
        {
            if (isShown() && mode == READ_MODE)
            {
                long mstime = System.currentTimeMillis();

                String idleAction = BookReaderMidlet.getSetting("idle_action");
                if(idleAction != null)
                {
                    // idle_time is in minutes, so the default 30 means 1,800,000 ms without a key.
                    // The action "exit" closes the application, an empty action switches to
                    // backlight mode 1 (off), and any other value does nothing.
                    if ((mstime - lastActivity) >
                        BookReaderMidlet.getInt("idle_time", 30)*60*1000)
                    {
                        if ("exit".equals(idleAction))
                            BookReaderMidlet.exit();
                        else if ("".equals(idleAction))
                        {
                            backlightMode = 1;
                            refreshBacklight();
                        }
                    }
                }

                // showMessage sets the limit two ticks ahead, so a message is cleared once
                // tickCount passes it. That takes about three ticks, or roughly 900 ms.
                if (messageUntil < tickCount && messageUntil > 0)
                {
                    messageUntil = 0;
                    repaint();
                }
   
                //scrollling behaves differently
                if (autoScrolling == false
                    && scrollDirection != 0
                    && BookReaderMidlet.getSetting("contscroll") != null)  //not autoscroll
                {
                    // The direction is copied so the posted step uses the value at posting time,
                    // even if a key event clears the field first.
                    final int dir = scrollDirection;
                    BookReaderMidlet.display.callSerially(new Runnable()
                    { // the step runs on the event thread, in turn with paint and the keys
                        public void run()
                        {
                            scrollBy(dir);
                            scrollHeld = true;
                            repaint();
                        }
                    });
                }
                else
                    if (autoScrolling && nextScrollTime < mstime)
                    {
                        // Type 1 moves a page per interval. Other types divide the interval by the
                        // lines per page. For example, 10000 ms with 10 lines gives a line every
                        // 1000 ms.
                        nextScrollTime = mstime
                            + (autoScrollMode == 1 ?
                               autoScrollInterval : autoScrollInterval / (pageLength / layout.lineHeight));

                        BookReaderMidlet.display.callSerially(new Runnable()
                        { // the step runs on the event thread, in turn with paint and the keys
                            public void run()
                            {
                                // Type 2 moves nothing and only refreshes the screen and
                                // backlight. Type 1 jumps a whole page, and other types jump a
                                // line.
                                if (autoScrollMode != 2)
                                    jumpToMarker(autoScrollMode == 1);

                                // Refreshing backlight mode 2 on each step keeps the light on
                                // while the book scrolls without key presses.
                                if (backlightMode == 2)
                                    refreshBacklight();
                                repaint();
                            }
                        });
                    }
            }
            try
            {
                Thread.sleep(300);
            }
            catch (Exception e) {}
            tickCount ++;
        }
    }

    /** Just initializes textbox and sets correct listener */
    public final TextBox createTextBox(String title, String txt, int constraints,
                                       int cmd)
    {
        // A null text defaults to "0" for numeric boxes and to empty otherwise. The box holds at
        // most 50 characters, and readLine caps its prefill at 30.
        if (txt == null)
            txt = (constraints & TextField.NUMERIC) != 0 ? "0" : "";
        TextBox ed = new TextBox(title, txt, 50, constraints);
        ed.addCommand(BookReaderMidlet.okCommand);
        ed.addCommand(BookReaderMidlet.backCommand);
        ed.setCommandListener(this);
        // pendingAction is static and is read by commandAction when OK arrives, so only the most
        // recently created box's action is applied.
        pendingAction = cmd;
        BookReaderMidlet.display.setCurrent(ed);
        return ed;
    }

    // Backlight control ------------------------------

    /**
     * Set ligt based on current state
     */
    public final void refreshBacklight()
    {
        // Mode 0 leaves the platform's default behaviour in place. Mode 1 switches the light off,
        // and mode 2 switches it on.
        if (backlightMode != 0)
            setBacklight(backlightMode == 2);
    }

    /**
     * Set ligt based on current state
     * @param on On or Off
     */
    public final void setBacklight(boolean on)
    {
        if (on)
            Lighting.backlightOn();
        else
        {
            // Switching off also sets the fun light colour to 0 before the backlight goes off.
            FunLight.setColor(0);
            Lighting.backlightOff();
        }
    }  

    // Key handlers -----------------------------------------------

    /**
     * Keyrelease is used mostly for stopping continuous scroll
     */
    public final void keyReleased(int p_code)
    {
        // In continuous mode, a quick press that the background thread has not yet acted on still
        // moves one step on release. Otherwise, release closes a passive input screen or hides a
        // requested info bar.
        if (scrollDirection != 0 && scrollHeld == false
            && BookReaderMidlet.getSetting("contscroll") != null)
        {
            scrollBy(scrollDirection);
            repaint();
        }
        else if (mode == INPUT_MODE && inputReady)
            exitMode();
        else if (infoRequested)
        {
            infoRequested = false;
            repaint();
        }
        
        // resetIdle clears scrollDirection, which ends any held-key scrolling in run.
        resetIdle();
    }

    /**
     * Keypress is centralized there, but not forwarded to UI controls
     * @param keyCode Key code
     */
    public final void keyPressed(int keyCode)
    {
        resetIdle();

        //hide any message and stop scrolling
        messageUntil = 0;
        // Every press first stops any continuous scroll left over from an earlier key.
        scrollDirection = 0;
        if (mode == INPUT_MODE)
        {
            // The key lock expects '1', '2' and '3' in that order, and any other key resets
            // progress. For example, '1', '2', '5' goes back to zero. The prompt echoes the digits
            // typed so far and the backlight is kept off. After the third key, the password box
            // follows only if a load code is stored.
            if (inputKind == 2)
            {
                //the key sequence 1, 2, 3 unlocks
                int d = keyCode - '1';
                if (d == inputIndex)
                    inputIndex ++;
                else
                    inputIndex = 0;
                if (inputIndex == 3)
                {
                    exitMode();
                    if (BookReaderMidlet.getSetting("loadcode") != null)
                        askPassword();
                }
                else
                {
                    String msg;
                    if (inputIndex == 0)
                        msg = "" + UiStrings.unlockPrompt + "\n_\n";
                    else if (inputIndex == 1)
                        msg = "" + UiStrings.unlockPrompt + "\n1_\n";
                    else
                        msg = "" + UiStrings.unlockPrompt + "\n12_\n";
                    startInput(msg, 2, false);
                    setBacklight(false);
                }
            }
            else if (inputKind == 0)
            {
                // In the key test screen, each press shows its raw key code, and '#' closes the
                // screen.
                if (keyCode == '#')
                    exitMode();
                else
                    startInput(UiStrings.keyCodeLabel
                                     + keyCode + '\n'
                                     + UiStrings.closeHint, 0, false);
            }
            else
            {
                // Any key closes the read-only info screen.
                exitMode();
            }
            repaint();
            return;
        }

        infoRequested = false;
        int action = 0;
        try
        {
            // getGameAction can throw for key codes that have no game action, in which case action
            // stays 0.
            action = getGameAction(keyCode);
        }
        catch (Exception e) //no gameaction existing
        {}
        //operate digits as symbols in most navigation
        if (keyCode >= '0' && keyCode <= '9'
            || keyCode == '#' || keyCode == '*')
            if (BookReaderMidlet.getSetting("rawdigits") != null
                || action == 0
                || action > FIRE)
                action = keyCode;

        // The logical key is the index of the action in a lookup string, or -1 if it is absent.
        // Inside the menu, digits map straight to 0 to 9 so hotkeys follow the labels. Elsewhere
        // the digit order is permuted for the rotation; for example, with rotation 1 key '3' gets
        // index 1. The rest of each string places the game actions.
        int logicalKey =
            (mode != MENU_MODE || action < '0' || action > '9' //menu inside only
             ? (layout.fontInfo [3] == 0 ? "0123456789*#\010\005\001\002\006"
                : layout.fontInfo [3] == 1 ? "0369258147*#\010\006\005\001\002"
                : "0741852963*#\010\001\002\006\005")
             : "0123456789").indexOf(action);

        //apply standard translation
        String key = BookReaderMidlet.getSetting("codeverb." + keyCode);

        if (mode == MENU_MODE)
        {
            if (backlightMode == 1)
                refreshBacklight();
            if ("closemenu".equals(key))
                exitMode();
            else
            {
                // The "select" verb is forced to logical key 12, which handleMenuKey treats as
                // activating the highlighted item.
                if ("select".equals(key))
                    logicalKey = 12;
                handleMenuKey(logicalKey);
            }
            repaint();
            return;
        }

        //apply autoscroll-specific table over it
        String autoKey =
            autoScrolling ? BookReaderMidlet.getSetting("as_verb." + logicalKey) : null;
        if (autoKey != null)
            key = autoKey;
        if (key == null)
            key = BookReaderMidlet.getSetting("keyverb." + logicalKey);

        if (key != null)
        {
            //1: line up, 2: line down, 3: page up, 4: page down
            if (key.startsWith("item."))
                selectItem(Integer.parseInt(key.substring(5)));
            else if (key.equals("up"))
                scrollDirection = 1;
            else if (key.equals("down"))
                scrollDirection = 2;
            else if (key.equals("pgup"))
                scrollDirection = 3;
            else if (key.equals("pgdn"))
                scrollDirection = 4;
            else if (key.equals("select"))
            {
                autoScrolling = false;
                openMenu(0, 0);
            }
            // Without "contscroll", the step happens at once and the direction is cleared. With
            // it, the direction stays set for run and keyReleased to act on.
            if (scrollDirection != 0
                && BookReaderMidlet.getSetting("contscroll") == null)
            {
                scrollBy(scrollDirection);
                scrollDirection = 0;
            }
            repaint();
        }
        refreshBacklight();
    }

    /** resets scrolling keys */
    public final void resetIdle()
    {
        lastActivity = System.currentTimeMillis();
        scrollDirection = 0;
        scrollHeld = false;
    }

    /** Scrolls up by line or page, or down by line or page */
    private synchronized void scrollBy(int type)
    {
        // Types 1 and 3 move back by a line or a page through pageScroll. Types 2 and 4 move
        // forward by a line or a page through jumpToMarker. "inv_scrollby" swaps line and page, so
        // type 1 with it set goes back a whole page.
        if (type == 1 || type == 3)
            pageScroll((type == 3) ^
                       (BookReaderMidlet.getSetting("inv_scrollby") != null));
        else
            jumpToMarker((type == 4) ^
                         (BookReaderMidlet.getSetting("inv_scrollby") != null));
    }

    /**
     * Scrolls back by a line or a page
     * @param wholePage Whole page
     */
    private void pageScroll(boolean wholePage)
    {
        // At the start of the book there is nothing to go back to.
        if (position > 0)
        {
            int lineCount = 1;
            if (wholePage == true)
            {
                // The page count mirrors drawText: partial bottom lines count with "incbotln", and
                // "spareline" keeps one line of overlap. This makes a page back match a page
                // forward.
                lineCount = pageLength/layout.lineHeight; 
                if (BookReaderMidlet.getSetting("incbotln") != null
                    && (pageLength%layout.lineHeight) != 0)
                    lineCount ++;

                if (BookReaderMidlet.getSetting("spareline") != null)
                    lineCount --;
            }
            int oldPosition = position;
            // Lines are laid out forward from a point up to 2000 bytes earlier (clamped to 0),
            // because line starts can only be found by layout from an earlier point.
            seekTo(position - 2000);
            // lineCache is a ring of the most recent lineCount line starts. roll records whether
            // it has wrapped at least once.
            int [] lineCache = new int [lineCount];
            int pos = 0, roll = 0;
            do
            {
                int lineStart = layout.offset + cacheStart;
                layout.nextLine(lineWidth);
                int newPos = layout.offset + cacheStart;
                // The line being measured is the one that reaches past the old position. The
                // target is the line start lineCount entries before it. For example, with a ring
                // of 5, pos 2 and roll set, slot -3 wraps to 2. Without a wrap, the earliest
                // stored start is used.
                if (newPos > oldPosition)
                {
                    int slot = pos - lineCount;
                    if (slot < 0)
                        if (roll != 0)
                            slot = lineCache.length + slot;
                        else
                            slot = 0;
                    int np = lineCache [slot];
                    System.gc();
                    seekTo(np);
                    break;
                }

                if (pos >= lineCache.length)
                {
                    pos = 0;
                    roll = 1;
                }
                lineCache [pos ++] = lineStart;
            }
            while (true);
        }
    }

    /** Moves one page or one line forward */
    private void jumpToMarker(boolean wholePage)
    {
        // A value of -1 means the last paint reached the end of the text, so forward moves do
        // nothing there.
        if (nextPageStart != -1)
        {
            seekTo(wholePage ? nextPageStart : secondLineStart);
        }
    }

    // Display features -------------------------------

    /** Apply current settings to layout manager */
    private void loadSettings()
    {
        // Copies the break count, hyphenation and justification settings into the layout. Every
        // mode switch calls this first.
        layout.breakCount = BookReaderMidlet.getInt("tibrcnt", 2);
        layout.hyphenate = BookReaderMidlet.getSetting("hyphenate") != null;
        layout.justify = BookReaderMidlet.getSetting("justify") != null;
    }


    /**
     * Returns currently drawn line
     * @return Current line
     */
    public final String readLine()
    {
        // The first line of the page is taken from the buffer up to the second line's start. It is
        // capped at 30 bytes (15 characters for UTF-16 text) and stops at a newline. It prefills
        // bookmark names and searches.
        boolean unicode = BookReaderMidlet.getSetting(bookName + "u") != null; // the book's flag, not the menu's on the layout
        String line = "";
        int offset = position - cacheStart;
        int len = secondLineStart - position;
        if (offset >= 0 && len > 0)
        {
            if (len > 30)
                len = 30;
            int pos = 0;
            if (unicode) //no proper conversion routine
                len >>= 1;
            char [] buf = new char [len];
            while (len -- > 0)
            {
                int chr;
                if (unicode)
                    chr = (0xFF & buffer [offset])
                        | (buffer [offset + 1] << 8);
                else
                    chr = TextLayout.charTable [
                        0xFF & buffer [offset]];
                if (chr == '\n' || chr == '\r') //len limited
                    break;
                buf [pos] = (char)chr;
                pos ++;
                offset += unicode ? 2 : 1;
            }
            line = new String(buf, 0, pos);
        }
        return line;
    }

    /** Encodes string to large buffer,
     * because small buffer size would heavy increase complexity
     * @return True is wide
     */
    public final static boolean encodeText(String text, byte [] buf, int offset)
    {
        int a;
        int start = offset;
        boolean wide = false;

        // Each character is stored as its index in the character table. If any character is
        // missing, the whole text is rewritten from the start as two bytes per character, low byte
        // first, and true is returned. For example, "ab" with both letters in the table gives 2
        // bytes and false. Callers must allow room for two bytes per character.
        String ts = new String(TextLayout.charTable);
        for (a = 0; a < text.length(); a ++)
        {
            char c = text.charAt(a);
            int idx = ts.indexOf(c);
            if (idx < 0)
            {
                //character outside the table: whole text goes as two bytes per char
                wide = true;
                offset = start;
                for (a = 0; a < text.length(); a ++)
                {
                    char c2 = text.charAt(a);
                    buf [offset ++] = (byte)(c2 & 0xFF);
                    buf [offset ++] = (byte)(c2 >> 8);
                }
                break;
            }
            buf [offset ++] = (byte)(idx & 0xFF);
        }
        return wide;
    }

    /** Display message in infobar */
    private void showMessage(String msg)
    {
        message = msg;
        // The message lasts until run sees tickCount pass this value, which is about three ticks
        // of 300 ms.
        messageUntil = tickCount + 2;
        repaint();
    }

    /**
     * Start input
     * @param message Text
     * @param kind Editor mode (0 for one key, 2 for multikey, 1 for readonly)
     * @param passiveInput Close on key release
     */
    private void startInput(String message, int kind, boolean passiveInput)
    {
        // passiveInput makes keyReleased close the screen. Kind 2 is the key lock, kind 0 is the
        // key test, and any other kind closes on the next press.
        inputReady = passiveInput;
        mode = INPUT_MODE;
        inputKind = kind;
        loadSettings();
        layout.unicode = encodeText(message, inputBuffer, 0);
        layout.wrapMode = 2;
        // The length is in bytes, doubled when encodeText reports two-byte characters. For
        // example, a 10-character message with one character outside the table occupies 20 bytes.
        layout.setText(inputBuffer, 0, message.length() << (layout.unicode ? 1 : 0), '\n');
    }

    /** Returns to READ_MODE, uses current book params */
    private void exitMode()
    {
        loadSettings();
        lastActivity = System.currentTimeMillis(); //exited menu
        //remember props changed by user
        BookReaderMidlet.setInt("" + bookName + "cp", layout.fontIndex);
        layout.unicode = BookReaderMidlet.getSetting("" + bookName + "u") != null;
        layout.wrapMode = BookReaderMidlet.getInt("wrap", 2);

        mode = READ_MODE;
        // The layout returns to the book buffer at the current position, undoing the menu or input
        // text set earlier.
        layout.setText(buffer, position - cacheStart,
                 totalLength - cacheStart, newlineChar);
        repaint();
    }

    /**
     * Open menu part
     * @param index Index of opened menu
     * @param item Selected item
     */
    private void openMenu(int index, int item)
    {
        loadSettings();
        menuScreen = index;
        scrollOffset = 0;
        menuIndex = item;
        openedByShortcut = false;
        // Menu labels use the menu's own encoding flag instead of the book's, and wrapMode 0 is
        // used for the menu.
        layout.unicode = unicodeMode;
        layout.wrapMode = 0;

        mode = MENU_MODE;
        repaint();
    }

    /** Opens whole submenu or runs current command */
    private void selectItem(int index)
    {
        // Each item takes three shorts: a submenu index (negative for commands), the owning
        // screen, and a label offset. For example, on a screen whose first item is 21, item 23
        // opens that screen with row 2 selected before the command runs.
        int itemPtr = 3 * index;
        int next = menuItems [itemPtr];
        if (next >= 0)
            openMenu(next, 0);
        else
        {
            int screenIdx = menuItems [itemPtr + 1];
            openMenu(screenIdx, index
                         - menuTable [3 * screenIdx + 1]);
            openedByShortcut = true;
            // When the command allows closing and has not moved to another screen, the reader
            // returns to reading.
            if (runCommand(index))
            {
                if (mode == MENU_MODE)
                    exitMode();
            }
        }

    }

    /**
     * Moves cursor and handles menu instructions
     * @param code Command code
     */
    private void handleMenuKey(int code)
    {
        // Next and previous wrap around the screen's item count, which is the third short in its
        // menuTable record.
        if (code == 16) //next item
        {
            if (menuIndex < menuTable [menuScreen*3 + 2] - 1)
                menuIndex ++;
            else
                menuIndex = 0;
        }
        else if (code == 14) //previous item
        {
            if (menuIndex > 0)
                menuIndex --;
            else
                menuIndex = menuTable [menuScreen*3 + 2] - 1;
        }
        else if (code == 15) //back
        {
            // A back item of -1 marks a top-level screen, which returns to reading. Otherwise the
            // parent screen opens with the back item highlighted.
            int backIndex = menuTable [menuScreen*3 + 0];
            if (backIndex == -1)
                exitMode();
            else
            {
                int parentScreen = menuItems [backIndex*3 + 1];
                openMenu(parentScreen, backIndex - menuTable [3 * parentScreen + 1]);
            }
        }
        else if (code <= 12 || code == 13)
        {
            int index = menuIndex;
            // Codes 0 to 11 are hotkeys: 0 to 9 become '0' to '9', 10 becomes '*' and 11 becomes
            // '#'. The item whose label starts with that byte is chosen. In two-byte menus the
            // next byte must also be 0, so the label's first character is exactly that symbol.
            if (code < 12) //convert it
            {
                index = -1;
                int j = -1;
                if (code == 11)
                    j = '#';
                else if (code == 10)
                    j = '*';
                else if (code <= 9)
                    j = code + 48;
                if (j >= 0)
                    for (code = 0;
                         code < menuTable [menuScreen*3 + 2];
                         code ++)
                    {
                        int captionOffset =
                            menuItems [3*(menuTable [menuScreen*3 + 1])
                                           + 2 + code*3];
                        if (j == menuText [captionOffset])
                            //if screen is full ignore second hotkey
                            if (!unicodeMode || menuText [captionOffset + 1] == 0)
                            {
                                index = code;
                                break;
                            }
                    }
            }

            // An index of -1, for a missing hotkey or an unknown key, leaves the menu unchanged.
            // Otherwise the screen-relative index becomes a global item index for the tables.
            if (index >= 0)
            {
                menuIndex = index;
                index += menuTable [menuScreen*3 + 1];

                int nextMenu = menuItems [index*3 + 0];
                if (nextMenu >= 0)
                    openMenu(nextMenu, 0);
                else
                    if (runCommand(index))
                        if (mode == MENU_MODE) //no other screen
                            exitMode();
            }
        }
        
        // Settings are saved whenever a key has taken the reader out of the menu.
        if (mode != MENU_MODE)
            BookReaderMidlet.saveSettings(false);
    }

    // Main part list callbacks

    /** Shows saved positions */
    private boolean fillBookmarks()
    {
        BookReaderMidlet.list.setTitle(UiStrings.bookmarksTitle);
        int a = 0;
        String tmp;
        while ((tmp = BookReaderMidlet.getSetting(bookName
                                               + "bm" + a))
               != null)
        {
            // Each row shows the label after the colon. The row order follows the bm index, which
            // commandAction later turns back into the key.
            BookReaderMidlet.setListItem(a,
                                tmp.substring(tmp.indexOf(":") + 1), null);
            a ++;
        }
        // With no bookmarks, false keeps the menu open. Otherwise any rows left over from an
        // earlier, longer list are deleted before list mode 3 is shown.
        if (a == 0)
            return false;
        BookReaderMidlet.list.setSelectedIndex(0, true);
        while (a < BookReaderMidlet.list.size())
            BookReaderMidlet.list.delete(a);
        BookReaderMidlet.showList(3);
        return true;
    }


    /**
     * Run command from item menu
     * @return true if the menu can be closed
     * @param index Position of item
     */
    private boolean runCommand(int index)
    {
        int sbPos = 0;
        boolean canClose = true;
        boolean stopAutoScroll = true;
        // The setting bound to the item is applied first, so the checkbox and list items only need
        // that binding.
        loadItemState(index);

        // Most commands stop autoscroll on the way out. Branches that should keep it running clear
        // stopAutoScroll.
        if (index == 17) //goto
            canClose = fillBookmarks();
        else if (index == 15) //add bookmark
            createTextBox(UiStrings.bookmarkTitle,
                            readLine(), TextField.ANY, ADD_BOOKMARK);
        else if (index == 16) //quick bookmark
        {
            String name = readLine();
            if (name.length() != 0)
                saveBookmark(name);
            else
                canClose = false;
        }
        else if (index == 18) //save pos
        {
            BookReaderMidlet.setSetting(bookName + "storedpos",
                                    Integer.toString(position));
            showMessage(UiStrings.savedMessage);
        }
        else if (index == 19) //read pos
        {
            seekTo(BookReaderMidlet.getInt(bookName
                                            + "storedpos", position));
        }
        else if (index == 20) //del bmarks
        {
            int a = 0;
            String tmp;
            // Bookmarks are removed from bm0 upward until the first missing index.
            while (BookReaderMidlet.getSetting(tmp = bookName+"bm"+a)
                   != null)
            {
                BookReaderMidlet.setSetting(tmp, null);
                a++;
            }
        }
        else if (menuScreen == 3) //find text
        {
            // Items 24 and 25 only apply their bound setting through loadItemState, and they keep
            // the menu open.
            if (index == 24)
                canClose = false;
            else if (index == 25)
                canClose = false;
            else
            {
                String txt = null;
                // Item 22 searches for the current line and item 23 repeats the last search. Item
                // 21 opens the search box prefilled with the last term. Item 23 falls back to the
                // box when no term is stored.
                if (index == 22)
                {
                    txt = readLine();
                    index = 21;
                }
                else if (index == 23 || index == 21)
                {
                    txt = BookReaderMidlet.getSetting("lastsearch");
                    if (txt == null)
                    {
                        txt = "";
                        index = 21;
                    }
                }

                if (index == 23) //search again
                    findText(txt);
                else if (index == 21) //new search
                    createTextBox(UiStrings.searchTitle,
                                    txt, TextField.ANY, FIND_TEXT);
            }
        }
        else if (menuScreen == 5) //backlight
        {
            if (index == 36 || index == 35)
            {
                stopAutoScroll = false;
                if (index == 35)
                {
                    // Item 35 cycles the mode 0, 1, 2, 0, and item 36 always sets 1 (off). The
                    // chosen mode is stored as "idlemode".
                    backlightMode ++;
                    if (backlightMode > 2)
                        backlightMode = 0;
                }
                else
                    backlightMode = 1;
                showMessage(backlightMode == 0 ?
                            UiStrings.lightDefault :
                            backlightMode == 2 ? UiStrings.lightOn
                                : UiStrings.lightOff);
            }

            refreshBacklight();
            BookReaderMidlet.setInt("idlemode", backlightMode);
        }
        else if (menuScreen == 8) //status bar menu
        {
            stopAutoScroll = false;
            if (index == 54)
            {
                // Item 54 cycles the status bar setting 0, 1, 2, 0. Item 55 shows the info bar
                // until the next key release.
                sbPos = BookReaderMidlet.getInt("sbpos", 0) + 1;
                if (sbPos > 2)
                    sbPos = 0;
                BookReaderMidlet.setInt("sbpos", sbPos);
            }
            else
                if (index == 55)
                    infoRequested = true;
        }
        else if (index == 7) //hide application
        {
            showingBusy = true;
            repaint();
            serviceRepaints();
            BookReaderMidlet.saveSettings(false);
            showingBusy = false;
            // Setting no current displayable asks the platform to move the application to the
            // background, after settings are saved.
            Display.getDisplay(BookReaderMidlet.instance).setCurrent(null);
        }
        else if (index == 1) //exit
        {
            showingBusy = true;
            repaint();
            serviceRepaints();
            BookReaderMidlet.exit();
        }
        else if (index == 8) //key lock
        {
            inputIndex = 0;
            // Entering the lock starts with no digits typed and the backlight off.
            startInput("" + UiStrings.unlockPrompt + "\n_", 2, false);
            setBacklight(false);
        }
        else if (index == 43) //word wrap
        {
            // The wrap setting cycles 0 to 4 and then back to 0. exitMode applies it to the
            // layout.
            int wr = BookReaderMidlet.getInt("wrap", 2) + 1;
            if (wr > 4)
                wr = 0;
            BookReaderMidlet.setInt("wrap", wr);
        }
        else if (index == 9) //top
        {
            seekTo(0);
        }
        else if (index == 10) //end
        {
            // exitMode comes first so the layout measures book text. The position moves near the
            // end and then back a page, so the last full page is shown.
            exitMode();
            seekTo(totalLength - 2);
            pageScroll(true);
        }
        else if (index == 67) //idle timer
        {
            createTextBox(UiStrings.idleTimeTitle,
                            Integer.toString(BookReaderMidlet.getInt("idle_time", 30)), TextField.NUMERIC,
                            IDLE_TIME);
        }
        else if (index == 11) //move by percent
        {
            createTextBox(UiStrings.percentTitle,
                            Integer.toString(position*100/totalLength), TextField.NUMERIC,
                            MOVE_PERCENT);
        }
        else if (index == 12) //move by bytes
        {
            TextBox ed = createTextBox(UiStrings.positionTitle,
                                       Integer.toString(position), TextField.NUMERIC,
                                       MOVE_POSITION);
            // The ticker shows the valid byte range for the entry.
            ed.setTicker(new Ticker("0-" + (totalLength - 1)));
        }
        else if (index == 14)
        {
            // The book list opens only when a setting named "1.0" exists. The current position is
            // stored first, so reopening this book resumes here.
            canClose = BookReaderMidlet.getSetting("1.0") != null;
            if (canClose)
            {
                BookReaderMidlet.instance.fillBookList(false, bookName);
                BookReaderMidlet.setSetting(bookName
                                     + "pos", Integer.toString(position));
                BookReaderMidlet.showList(0);
            }
        }
        else if (index == 13)
        {
            // The part list opens only when the book has a setting with suffix "1".
            canClose = BookReaderMidlet.getSetting(bookName + "1") != null;
            if (canClose)
            {
                BookReaderMidlet.instance.fillPartList(bookName, null);
                BookReaderMidlet.showList(1);
            }
        }
        else if (index == 60) //line breaks
        {
            // The newline byte is toggled between LF and CR and stored per book. seekTo passes it
            // to the layout on the next move.
            newlineChar = newlineChar == '\n' ? '\r' : '\n';
            BookReaderMidlet.setInt(bookName + "nl", newlineChar);
        }
        else if (menuScreen == 7) //view options
        {
            try
            {
                showingBusy = true;
                repaint();
                serviceRepaints();
                System.gc();
                // Items 48 and 49 store empty values under keys indexed by the current font. Items
                // 46 and 47 change line spacing by one and show the new value. Items 44 and 45
                // step the font down or up, and the others reapply it with a step of zero.
                if (index == 48)
                    BookReaderMidlet.setSetting("invcol." + layout.fontIndex, "");
                else if (index == 49)
                    BookReaderMidlet.setSetting("uicolors." + layout.fontIndex, "");
                else if (index == 46 || index == 47)
                {
                    int spacing = BookReaderMidlet.getInt("intlin." + layout.fontIndex, 0)
                        + (index == 46 ? 1 : -1);
                    BookReaderMidlet.setInt("intlin." + layout.fontIndex, spacing);
                    showMessage(Integer.toString(spacing));
                }
                int fontStep = index == 44 ? -1
                    : (index == 45 ? 1 : 0);
                layout.changeFont(fontStep, false);
            }
            finally
            {
                showingBusy = false;
            }
        }
        else if (index == 73)
        {
            startInput("" + UiStrings.keyTestPrompt
                             + "\n" + UiStrings.closeHint, 0, false);
        }
        else if (index == 72) //book info
        {
            stopAutoScroll = false;
            StringBuffer info = new StringBuffer();
            int from = BookReaderMidlet.getInt(bookName + "from", 0),
                to = BookReaderMidlet.getInt(bookName + "to", 0),
                total = BookReaderMidlet.getInt(bookName + "total", 0);
            info.append(currentTime()).append('\n');
            info.append(UiStrings.positionLabel)
                .append(position).append('/').append(totalLength)
                .append(" (")
                .append((position*100)/totalLength)
                .append("%)\n");
            // The file position line appears only when the book is a slice of a larger file, that
            // is, when its start is not 0 or its end is not the file total.
            if (!(from == 0 && to == total))
            {
                info.append(UiStrings.filePositionLabel)
                    .append(from + position).append('/').append(total)
                    .append('\n');
            }
            if (BookReaderMidlet.getSetting(bookName + "1") != null)
            {
                info.append(UiStrings.partPositionLabel)
                    .append(from + position).append('/').append(0)
                    .append('\n');
            }
            info.append("freemem:").append(Runtime.getRuntime().freeMemory())
                .append('\n');
            String ver = System.getProperty(
                "microedition.io.file.FileConnection.version");
            if (ver != null)
                info.append("file support:").append(ver).append('\n');

            // Opened through a shortcut key, the info screen closes when that key is released.
            // Opened from the menu, it waits for another press.
            startInput(info.toString(), 1, openedByShortcut);
        }
        else if (menuScreen == 10) //autoscroll
        {
            stopAutoScroll = false;
            int step = BookReaderMidlet.getInt("as_step", 1000);
            if (index == 61)
            {
                // Item 61 shortens the interval by one step only while it stays positive. For
                // example, a step of 1000 takes 1500 to 500, and a second press leaves it at 500.
                // Item 62 lengthens it while it is under 30000. Every item except 65 starts
                // autoscroll.
                if (autoScrollInterval > step)
                    autoScrollInterval -= step;
                showMessage(Integer.toString(autoScrollInterval));
            }
            else if (index == 62)
            {
                if (autoScrollInterval < 30000)
                    autoScrollInterval += step;
                showMessage(Integer.toString(autoScrollInterval));
            }
            else if (index == 66) //stop autoscroll
                stopAutoScroll = true;
            else if (index == 65)
                autoScrolling = !autoScrolling;

            if (index != 65)
                autoScrolling = true;

            // The type is read again from settings, since a bound setting may have changed it, and
            // the interval is stored.
            autoScrollMode = BookReaderMidlet.getInt("as_type", 0);
            BookReaderMidlet.setInt("as_int", autoScrollInterval);
        }

        //stopAutoScroll set means autoscroll stops
        if (stopAutoScroll)
            autoScrolling = false;

        return canClose;
    }

    // Drawing code
    
    /** Draws text lines of the book or of the open menu */
    private final void drawText(Graphics g2)
    {
        byte rot = layout.fontInfo [3];
        int lineHeight = layout.lineHeight;
        g2.setFont(layout.font);
        int inc = lineHeight, y = 0;
        
        // With rotation code 1, lines are drawn from the far end of the page backwards, so y
        // starts one font height before pageLength and steps down.
        if (rot != 0) //rotated by -90: text lines run backwards
        {
            if (rot == 1)
            {
                y = pageLength - layout.fontHeight;
                inc = -lineHeight;
            }
        }

        // The line count includes a partial bottom line when "incbotln" is set. pageScroll uses
        // the same rule.
        int lines = pageLength / layout.lineHeight;
        if (BookReaderMidlet.getSetting("incbotln") != null
            && (pageLength % layout.lineHeight) != 0)
            lines ++;

        boolean spareline = false;
        int iconX = 0, iconY = 0, incX = 0, incY = 0;
        int i = 0;
        if (mode == READ_MODE)
        {
            // The markers are reset so they stay -1 unless this page actually reaches them.
            spareline = BookReaderMidlet.getSetting("spareline") != null;
            nextPageStart = -1;
            secondLineStart = -1;
        }
        else if (mode == MENU_MODE)
        {
            if (menuIcons != null)
            {
                // The icon column sits in the margin that paint widened by iconSlot. Icons are
                // centred on each line and step along the line direction for the rotation.
                iconX = -iconSlot;
                //center icon relative to line
                iconY = (inc - iconWidth) / 2;
                if (iconY < 0)
                    iconY = 0;
                incX = 0;
                incY = inc;
                if (rot == 1)
                {
                    incX = inc;
                    incY = 0;
                    iconX = screenWidth + inc + 1 - iconY;
                    iconY = -iconSlot;
                }
                else if (rot == 2)
                {
                    iconX = iconY;
                    iconY = screenHeight - iconWidth;
                    incX = inc;
                    incY = 0;
                }
            }
            // Drawing starts at the screen's first visible item. Its text ends where the next
            // screen's first label begins, so only this screen's labels are laid out; screen 13
            // onward reads to the end of menuText.
            i = menuTable [3*menuScreen + 1] + scrollOffset;
            int len = menuText.length;
            if (menuScreen < 13)
                len = menuItems [3*(menuTable [3*(menuScreen+1) + 1])+2];
            layout.setText(menuText, menuItems [3*i + 2], len, 10);
        }
        
        int startOffset = layout.offset;
        do
        {
            if (lines -- <= 0)
                break;
            // nextLine returns the characters on the next line, or a negative value at the end of
            // the text. An empty line still advances y.
            int chars = layout.nextLine(lineWidth),
                iconOff = 0;
            if (chars < 0)
                break;
            if (chars > 0)
                layout.drawLine(g2, chars, y, lineWidth, pageLength);

            if (mode == READ_MODE)
            {
                // secondLineStart is the offset after the first drawn line. nextPageStart is the
                // offset after the last line, or after the line before it when "spareline" keeps
                // one line of overlap.
                if (secondLineStart == -1)
                    secondLineStart = layout.offset;
                if (lines == (spareline ? 1 : 0))
                    nextPageStart = layout.offset;
            }
            else if (mode == MENU_MODE)
            {
                if (menuIcons != null
                    && (iconOff = iconOffset(i)) >= 0) //draw icon
                {
                    // The clip exposes a single square of the icon strip. The image is shifted up
                    // by the icon's offset so the chosen icon lands in that square.
                    g2.setClip(iconX, iconY, menuIcons.getWidth(), menuIcons.getWidth());
                    g2.drawImage(menuIcons, iconX
                                 , iconY - iconOff
                                 , Graphics.TOP | Graphics.LEFT);
                    g2.setClip(0, 0, screenWidth, screenHeight);
                }
                iconX += incX;
                iconY += incY;
            }
            y += inc;
            i ++;
        }
        while (true);
        
        //reset maxpos if textscreen reached end
        if (mode == READ_MODE && nextPageStart == -1)
            BookReaderMidlet.setInt(bookName + "maxpos", totalLength);

        //must restore to avoid duplicate calculation
        layout.offset = startOffset;
    }

    /**
     * Draw icon depending if item is checkbox
     * @param i_index Index
     * @return Current image offset
     */
    private int iconOffset(int i_index)
    {
        // A submenu link shows icon 0. A checkbox item (-2) shows 1 when its key is set and 2
        // otherwise. A list item (-3) shows 3 when its key holds the item's value and 4 otherwise.
        // An "(r)" suffix is stripped first, and items without a binding get no icon.
        int link = menuItems [i_index*3];
        int icon = -1;

        if (link >= 0)
        {
            icon = 0;
        }
        else
        {
            int kind = link;
            String binding;
            if (kind < -1 && (binding = BookReaderMidlet.getSetting("" + i_index)) != null)
            {
                if (binding.endsWith("(r)"))
                    binding = binding.substring(0, binding.length() - 3);

                if (kind == -2) //checkbox
                    icon = BookReaderMidlet.getSetting(binding) == null ? 2 : 1;
                else if (kind == -3) //list
                {
                    int idx = binding.indexOf('/');
                    if (idx > 0)
                    {
                        String store = binding.substring(0, idx);
                        String item = binding.substring(idx + 1);
                        //emulated null needed
                        boolean nullItem = false;
                        // An item ending in "(null)" also counts as selected when the key is
                        // absent. For example, "wrap/2(null)" is selected when "wrap" is unset or
                        // equals "2".
                        if (nullItem = item.endsWith("(null)"))
                            item = item.substring(0, item.length() - 6);
                        String def = BookReaderMidlet.getSetting(store);
                        icon = (def == null && nullItem) || item.equals(def) ? 3 : 4;
                    }
                }
            }
        }
        if (icon == -1)
            return -1;
        // The result is a pixel offset into the vertical icon strip. For example, icon 3 with
        // 16-pixel icons is 48.
        return icon * iconWidth;
    }

    /**
     * Applies the stored setting bound to a menu item
     * @param index Index of item
     */
    private void loadItemState(int index)
    {
        String binding = BookReaderMidlet.getSetting(""+index);
        // Bindings ending in "(r)" are only shown and never written.
        if (binding != null && !binding.endsWith("(r)"))
        {
            int sep = binding.indexOf('/');
            if (sep == -1)
            {
                // A binding without '/' stores an empty value under its key, which iconOffset
                // reads as a checked box.
                BookReaderMidlet.setSetting(binding, "");
            }
            else
            {
                String key = binding.substring(0, sep);
                String value = binding.substring(sep + 1);
                // The value "null(null)" removes the key, and any other value loses its "(null)"
                // suffix. For example, "wrap/2(null)" stores "2".
                if (value.equals("null(null)"))
                    value = null;
                else if (value.endsWith("(null)"))
                    value = value.substring(0, value.length() - 6);
                BookReaderMidlet.setSetting(key, value);
            }
        }
    }
}
