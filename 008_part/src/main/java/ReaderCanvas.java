/*
 * Displays a book stored as numbered resource fragments, page by page, on a full-screen canvas,
 * with an in-canvas menu, text overlays and TextBox dialogs on top. openBook reads the per-book
 * settings and calls seekTo, which keeps two adjacent fragments in buffer and points the shared
 * TextLayout at position. paint and drawPage lay out one page and record where the second line and
 * the next page begin; scrollForward jumps to those offsets, and scrollBack lays out the text
 * again from an earlier point to find lines above. Key presses become verbs through settings and
 * lead either to scrolling or to the menu path of handleMenuKey, selectItem and runCommand. A
 * background thread polls every 300 ms for idle actions, message expiry, held-key scrolling and
 * autoscroll, and posts each step to the event thread. The field mode decides what layout holds,
 * and returnToReading, openMenu and startInput each reset its encoding and wrap mode.
 */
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
 * Runnable is the polling loop started by the constructor; CommandListener receives the OK/back
 * commands of the TextBoxes this class creates and the list selections shown through the midlet.
 */
public final class ReaderCanvas extends Canvas implements Runnable,
        CommandListener {
    /**
     * One layout serves the book text, the menu and the overlay prompt; whichever of
     * returnToReading, drawPage in menu mode or startInput last called setText decides what it
     * lays out.
     */
    TextLayout layout = new TextLayout();
    
    // position of buffer start, book offset
    int bufferStart;
    /**
     * Book offset of the top of the current page; bufferStart is the book offset of buffer[0], or
     * -1 until the first load in seekTo.
     */
    int position = 0;
    /**
     * Two fragments of chunksize bytes each; readBlock treats half its length as the fragment
     * size, and seekTo keeps the window aligned to fragment boundaries.
     */
    byte[] buffer;
    /**
     * Measured along the rotated page: for orientations other than 0 paint swaps them, so
     * lineWidth is the clip height and pageHeight the clip width.
     */
    private static int pageHeight, lineWidth;
    private static int screenWidth, screenHeight;
    public String bookName = null;
    /**
     * Byte that ends a paragraph for the open book, '\n' or '\r'; menu item 60 swaps it and stores
     * it under the book's "nl" key.
     */
    private static int newlineChar;
    /**
     * Book length in bytes, taken as the difference of the book's "to" and "from" settings;
     * percentages, clamping and the progress strip all divide by it.
     */
    int size;
    /**
     * Counts 300 ms polls of run; showMessage and the expiry check in run measure message lifetime
     * in these ticks.
     */
    long tick = 0;
    /**
     * Time of the last key event in milliseconds; run compares it with idle_time minutes.
     */
    long lastActivity;
    // mode:
    // -1 - nothing open
    // 0 - reading
    // 2 - menu
    // 3 - input dialog
    int mode;
    // content of the input dialog
    byte[] inputBuffer = new byte[2000];
    // input dialog closes when the key is released
    boolean inputCloseOnRelease;
    // input dialog kind: 0 - key code, 1 - info, 2 - digit sequence
    int inputKind;
    // current digit (needed for the unlock key sequence)
    int digitIndex;
    /**
     * run keeps looping while this field is non-null.
     */
    Thread thread;
    /**
     * Read from as_type on construction and again after each autoscroll menu command.
     */
    int autoType; // 0 - line by line, 1 - page, 2 - no movement
    /**
     * Milliseconds per autoscroll page; in line mode run divides it by the number of lines on a
     * page.
     */
    int autoInterval;
    boolean autoScroll;
    /**
     * Tells commandAction which TextBox answered: 1 password, 3 position, 4 percent, 5 idle time,
     * 7 search, 8 bookmark name; createTextBox sets it.
     */
    public static int dialogKind;
    // 0 - off, 1 - lit on key press, 2 - kept lit
    static int backlightMode;
    /**
     * Written by drawPage as buffer-relative offsets and converted to book offsets at the end of
     * paint; -1 means not known since the last layout.
     */
    int nextPageStart, secondLineStart;
    /**
     * When busy is set, paint shows this image instead of the page.
     */
    Image hourglassImage;
    Image menuIcons;
    /**
     * The icon strip is one column of square icons, each iconSize wide; the stride adds a 1-pixel
     * gap between icon and text.
     */
    int iconSize, iconStride;
    /**
     * Set around blocking work (fragment reads, settings save, font reload) and followed by
     * serviceRepaints so the hourglass appears first.
     */
    boolean busy;
    // menu text uses two bytes per character
    static boolean unicodeMode;

    // menu structure
    static short[] menuTable, menuItems;
    /**
     * menuTable holds three shorts per menu (parent item or -1, first item index, item count);
     * menuItems holds three per item (submenu id, or a negative kind, then parent menu, then
     * offset of its text in menuText).
     */
    static byte[] menuText;
    // current menu, selected item, first visible item
    private int menuId, menuSel, menuScroll;
    // key scroll/autoscroll state
    // 1 - line up, 2 - line down, 3 - page up, 4 - page down, 0 = no
    // scrolling
    int heldScroll;
    // status bar is shown until the held key is released
    boolean showStatus;
    // continuous scrolling already ran for the held key
    boolean scrolling;

    /**
     * nextAutoTime is in milliseconds; messageUntil is a tick value, with 0 meaning no message.
     */
    long nextAutoTime, messageUntil;
    String message;
    /**
     * True only while runCommand is called from selectItem, that is from an "item." key verb; it
     * is passed on as the close-on-release flag of the info overlay.
     */
    private boolean runByKey;

    /**
     * Leaves mode at -1 until openBook, so the polling thread started here does nothing while the
     * display shows other screens.
     */
    public ReaderCanvas() {
        if (BookReaderMidlet.getSetting("nofullscreen") == null) {
            setFullScreenMode(true);
        }
        hourglassImage = BookReaderMidlet.loadImage("/hourglass.png");
        menuIcons = BookReaderMidlet.loadImage("/menuicons.png");
        if (menuIcons != null) {
            // Icon width becomes both the icon size and, plus one pixel, the stride that paint
            // reserves in the margin.
            iconStride = iconSize = menuIcons.getWidth();
            iconStride++;
        }
        // Twice chunksize, so each half holds exactly one fragment resource.
        buffer = new byte[BookReaderMidlet.getInt("chunksize", 0) << 1];
        mode = -1;
        autoInterval = BookReaderMidlet.getInt("as_int", 10000);
        autoType = BookReaderMidlet.getInt("as_type", 0);
        thread = new Thread(this);
        thread.start();
        busy = false;
    }
    
    /**
     * Returns the start of the first visible line, at most 30 bytes of text and stopping at CR or
     * LF, for use as a default bookmark name or search text. It depends on secondLineStart from
     * the last paint: while that is -1 the length is not positive and the result is empty. The
     * text is decoded straight from buffer, so position must lie inside the loaded window.
     */
    public final String readLine(){
        boolean unicode = BookReaderMidlet.getSetting(bookName + "u") != null; // the book's flag, not the menu's on the layout
        String s = "";
        int bufPos = position-bufferStart;
        int length = secondLineStart-position;
        if (bufPos < 0 ||  length <= 0){
            return s;
        }
        // The 30-byte cap is applied before halving, so UTF-16 books yield at most 15 characters.
        if (length > 30){
            length = 30;
        }
        int ci = 0;
        if (unicode)
            length >>=1;
        char[] cbuf = new char[length];
        while(length-->0){
            int c;
            if (unicode) {
                // Two bytes per character, low byte first, the same order searchText and
                // encodeText use.
                c = (buffer[bufPos] & 0xFF)
                        | (buffer[bufPos+1] << 8);
            } else {
                // Single-byte books store indexes into TextLayout.charTable rather than character
                // codes.
                c = TextLayout.charTable[buffer[bufPos] & 0xFF];
            }
            if (c == '\n' || c == '\r'){
                break;
            }
            cbuf[ci++] = (char) c;
            bufPos += unicode ? 2 : 1;
        }

        return new String(cbuf, 0, ci);
    }

    /**
     * Opens a book by its id (commandAction builds ids such as "3." from a list index) and
     * restores its position. The per-book keys are the id plus u (UTF-16 flag), cp (font index),
     * nl (newline byte), from/to (slice bounds) and pos (saved position). The layout's encoding is
     * set before seekTo, because seekTo aligns odd offsets using layout.unicode and hands the text
     * to the layout.
     */
    public final void openBook(String id) {
        resetIdle();
        messageUntil = 0;
        this.bookName = id;

        layout.unicode = BookReaderMidlet.getSetting(bookName + "u") != null;
        layout.fontIndex =  BookReaderMidlet.getInt(bookName + "cp", 0);
        layout.changeFont(0, true);

        newlineChar = BookReaderMidlet.getInt(bookName + "nl", '\n');

        size = BookReaderMidlet.getInt(bookName + "to", 0)
                - BookReaderMidlet.getInt(bookName + "from",
                        0);
        // -1 makes seekTo read both fragments afresh instead of shifting stale data from a
        // previous book.
        bufferStart = -1;
        position = 0;
        seekTo(BookReaderMidlet.getInt(bookName + "pos",
                0));
        autoScroll = false;
        nextAutoTime = 0;
        BookReaderMidlet.setSetting("lasttext", bookName);
        returnToReading();
        // Cleared after returnToReading so scrolling waits for the next paint to measure the new
        // page.
        nextPageStart = secondLineStart = -1;
        backlightMode = BookReaderMidlet.getInt("idlemode", 0);
        updateBacklight();
    }

    /**
     * Shows the password box for the stored loadcode. 0x10002 is TextField.PASSWORD plus
     * TextField.NUMERIC; numeric input is dropped if the stored code has any non-digit, so it can
     * be typed at all. Dialog kind 1 routes OK to handleTextBox, and the midlet's cancel command
     * is removed from the box.
     */
    public final void askPassword() {
        String maxString = BookReaderMidlet.getSetting("loadcode");
        int constraints = 0x10002;
        // numeric input unless the stored value has other characters
        for (int i = 0; i < maxString.length(); i++) {
            if (maxString.charAt(i) < '0'
                    || maxString.charAt(i) > '9') {
                constraints -= TextField.NUMERIC;
                break;
            }
        }
        TextBox tbox = createTextBox(UiStrings.passwordTitle,
                "", constraints, 1);
        tbox.removeCommand(BookReaderMidlet.cancelCommand);
    }

    /**
     * Searches the book's raw bytes forward from the byte after position, optionally wrapping to
     * the start and continuing up to the old position, and moves to the match or back to the
     * start. The pattern is encoded the same way as the text: UTF-16 little-endian for UTF-16
     * books, otherwise code-table bytes, or UTF-16 when a character is outside the table. Data is
     * scanned one buffer window at a time through seekTo, so the layout and position change during
     * the search and are restored at the end.
     */
    public final boolean searchText(String pattern) {
        if (pattern.length() ==0){
            return false;
        }
        int n;
        // a character outside the code table makes the whole pattern UTF-16, two bytes a character
        boolean unicode = BookReaderMidlet.getSetting(bookName + "u") != null;
        // The encodeText call into a scratch array only decides the size: "abc" with every
        // character in the table gives 3 bytes, and one character outside it gives 6.
        byte[] sought = new byte[pattern.length() << (unicode || encodeText(pattern, new byte[pattern.length() << 1], 0) ? 1 : 0)];
        if (unicode) // the book's text is UTF-16: so is the pattern
            for (int i = 0; i < pattern.length(); i++) {
                // Low byte first, matching readLine's decoding of UTF-16 books.
                sought[i << 1] = (byte)pattern.charAt(i);
                sought[(i << 1) + 1] = (byte)(pattern.charAt(i) >> 8);
            }
        else
            encodeText(pattern, sought, 0);
        boolean casesens = BookReaderMidlet.getSetting("search_casesens") != null;
        byte[] lcTable = BookReaderMidlet.lowerCaseTable;
        if (!casesens){
            for (n = 0; n < sought.length; n++) {
                // Without case sensitivity both the pattern and each scanned byte go through the
                // same lowercase table, UTF-16 high bytes included.
                sought[n] = (byte) (0xff & lcTable[0xff & sought[n]]);
            }
        }
        boolean wrap = BookReaderMidlet.getSetting("search_wrap") != null;
        int matched = 0;
        // seeking moves position, so the start is kept
        int start = position;
        int pos, end;
        byte[] buf = buffer;
        int fragment = 0;
        int fragmentPos = 0;
        int reached = BookReaderMidlet.getInt(bookName + "maxpos", 0);
        // First pass runs from start+1 to the end of the book; end == size marks that pass.
        for (pos = start + 1, end = size; ;) {
            // search exhausted
            if (pos >= end) {
                // The wrap happens once: the second pass sets end to start, so when it runs out
                // end differs from size and the loop stops.
                if (!wrap || end != size)
                    break;
                // A partial match cannot continue across the wrap from the book's end to its
                // start.
                matched = 0;
                pos = 0;
                end = start;
            }
            // Reload when the scan leaves the loaded window, at either end; fragment is the number
            // of valid bytes from bufferStart, capped at the buffer length.
            if (fragmentPos >= fragment || fragmentPos < 0) {
                seekTo(pos);
                fragmentPos = pos - bufferStart;
                fragment = size - bufferStart;
                if (fragment > buf.length)
                    fragment = buf.length;
            }
            byte current = buf[fragmentPos];
            if (!casesens)
                current = lcTable[0xFF & current];

            // Example with pattern "aab" over "aaab": bytes 0 and 1 match, byte 2 fails, the scan
            // resumes at byte 1 and matches 1–3, and the match start is 3-3+1 = 1.
            if (current == sought[matched]) {
                matched++;
                if (matched == sought.length)
                    break;
            } else { // the next try starts one byte past the start of this one
                // Stepping back by the matched count, then forward by one below, restarts the
                // comparison one byte after the failed attempt began.
                pos -= matched;
                fragmentPos -= matched;
                matched = 0;
            }
            pos++;
            fragmentPos++;
        }

        boolean found = false;
        int match = start;
        if (matched == sought.length) {
            // pos stops on the last matched byte because the loop breaks before incrementing it.
            match = pos - matched + 1;
            found = true;
        }
        // seekTo raises maxpos on every reload, so the value read before the scan is written back.
        BookReaderMidlet.setInt(bookName + "maxpos", reached); // the scan reached no page
        // When nothing is found, match is still start, so the reader returns to where the search
        // began.
        seekTo(match);
        return found;
    }

    /**
     * Checks the password box: the right code returns to the open book, or to the main screen when
     * none is open. The first wrong entry clears the box and adds a ticker; a wrong entry while
     * the ticker is showing exits the application.
     */
    public final void handleTextBox(TextBox tbox) {
        String s = tbox.getString();
        if (s.equals(BookReaderMidlet.getSetting("loadcode"))) {
            if (bookName != null) {
                BookReaderMidlet.display.setCurrent(this);
            } else {
                BookReaderMidlet.instance.showMainScreen();
            }
        } else if (tbox.getTicker() != null) {
            BookReaderMidlet.exit();
        } else {
            tbox.setString("");
            tbox.setTicker(new Ticker(UiStrings.wrongPassword));
        }
    }

    /**
     * Bookmarks are stored as consecutive keys bm0, bm1, ... under the book id; the first missing
     * index is used. The value is "position:description", and readers split at the first ':', so
     * colons in the description are kept.
     */
    private void saveBookmark(String description) {
        int bookmarkIndex = 0;
        while (BookReaderMidlet.getSetting(bookName
                + "bm" + bookmarkIndex) != null) {
            bookmarkIndex++;
        }
        BookReaderMidlet.setSetting(bookName + "bm" + bookmarkIndex,
                Integer.toString(position) + ":" + description);
        BookReaderMidlet.display.setCurrent(this);
        showMessage(UiStrings.savedMessage);
    }

    /**
     * Handles TextBox results by dialogKind, list selections by the midlet's listMode, then back
     * and exit.
     */
    public final void commandAction(Command action, Displayable display) {
        // filter our paints for ended session
        if (!display.isShown()) {
            return;
        }
        if (display instanceof TextBox) {
            TextBox tbox = (TextBox) display;
            // Anything other than OK, such as back, just returns to the canvas.
            if (action != BookReaderMidlet.okCommand) {
                BookReaderMidlet.display.setCurrent(this);
            } else if (dialogKind == 5) { // idle timeout
                // An empty entry keeps the previous idle_time.
                if ((tbox.getString()).length() > 0)
                    BookReaderMidlet.setSetting(
                            "idle_time", tbox.getString());
                BookReaderMidlet.display.setCurrent(this);
            } else if (dialogKind == 8) { // bookmark name
                // With an empty name nothing is saved and the box stays on screen.
                if ((tbox.getString()).length() > 0)
                    saveBookmark(tbox.getString());
            } else if (dialogKind == 7) { // search text
                // On failure the box stays up with its title changed, so the text can be edited
                // and searched again.
                if (searchText(tbox.getString())) {
                    BookReaderMidlet.setSetting("lastsearch",
                            tbox.getString());
                    BookReaderMidlet.display.setCurrent(this);
                } else
                    tbox.setTitle(UiStrings.notFound);
            } else if (dialogKind == 1) { // general input
                handleTextBox(tbox);
            } else if (dialogKind == 4 || dialogKind == 3) { // goto percent, goto
                // pos
                if (tbox.getString().length() > 0) {
                    // For a percentage the value is scaled by the book size: 50 with size 10000
                    // seeks to 5000.
                    int value = Integer.parseInt(tbox.getString());
                    if (dialogKind == 4)
                        value = value * size / 100;
                    seekTo(value);
                }
                BookReaderMidlet.display.setCurrent(this);
            }
            return;
        }
        if (action == List.SELECT_COMMAND || action == BookReaderMidlet.selectCommand) {
            String selectedItem = null;
            // In list mode 2 no index is taken, so selectedItem stays null and the selection does
            // nothing.
            if (BookReaderMidlet.listMode == 0
                    || BookReaderMidlet.listMode == 1
                    || BookReaderMidlet.listMode == 3)
                selectedItem = Integer.toString(BookReaderMidlet.list.getSelectedIndex());
            if (selectedItem != null) {
                if (BookReaderMidlet.listMode == 0
                        || BookReaderMidlet.listMode == 2)
                {
                    // Choosing the book that is already open skips openBook, which would reload
                    // its saved position.
                    if (!("" + selectedItem + ".").equals(bookName)) {
                        openBook("" + selectedItem + ".");
                    }
                } else if (BookReaderMidlet.listMode == 1
                        || BookReaderMidlet.listMode == 3) {
                    // Mode 1 entries are stored under the book id plus the index, mode 3 entries
                    // under "bm" plus the index; both hold "position:description".
                    if (BookReaderMidlet.listMode == 3)
                        selectedItem = "bm" + selectedItem;
                    String desc = BookReaderMidlet.getSetting(bookName + selectedItem);
                    seekTo(Integer.parseInt(desc.substring(0, desc.indexOf(":"))));
                }
                BookReaderMidlet.display.setCurrent(this);
            }
            return;
        }
        if (action == BookReaderMidlet.backCommand) { // BACK
            BookReaderMidlet.display.setCurrent(this);
            return;
        }
        // In the book-list modes, exiting clears lasttext, the key openBook sets.
        if (action == BookReaderMidlet.exitCommand){
            if (BookReaderMidlet.listMode == 0 || BookReaderMidlet.listMode == 2){
                BookReaderMidlet.setSetting("lasttext", null);
            }
            BookReaderMidlet.exit();
            return;
        }
    }

    /**
     * Expands the infobar template: the first run of '%' becomes the percentage read, the first
     * 't' becomes the time, and text after '=' is drawn right-aligned by paint. One or two '%'
     * give whole percent; three give tenths as XX.Y and four give hundredths. Example: position
     * 1234 of 10000 with "%%%" gives 1234*1000/10000 = 123, shown as "12.3" followed by the run's
     * last '%'. Without the setting only the time is shown.
     */
    private String buildInfoBar() {

        String infobar = BookReaderMidlet.getSetting("infobar");
        if (infobar == null) {
            return currentTime();
        }
        int percentSign = infobar.indexOf('%');
        if (percentSign != -1) {
            int percentDigits = 0;
            int scale = 1;
            while (percentSign + percentDigits < infobar.length()
                    && infobar.charAt(percentSign + percentDigits) == '%') {
                percentDigits++;
                scale *= 10;
            }
            // A single '%' would give tenths of the whole, so it is bumped to percent.
            if (scale == 10)
                scale = 100;
            // The multiply is done in long so position times scale cannot overflow int.
            int percentage = (int)((long)position * scale / size);
            String percents = Integer.toString(percentage);
            while (scale > 100 && percents.length() < percentDigits) // a fixed two-digit whole part, as in XX.Y
                percents = "0" + percents;
            if (percents.length() > 2)
                percents = percents.substring(0, 2) + "."
                        + percents.substring(2);
            // The cut keeps the last '%' of the run, so the sign stays after the number.
            infobar = infobar.substring(0, percentSign) + percents
                    + infobar.substring(percentSign + percentDigits - 1);
        }

        int tSign = infobar.indexOf('t');
        if (tSign != -1) {
            infobar = infobar.substring(0, tSign) + currentTime()
                    + infobar.substring(tSign + 1);
        }
        return infobar;
    }

    /**
     * Formats the time as HH:MM with leading zeros. With the ampm setting hours 13–23 become 1–11
     * and hour 0 becomes 12; 15:07 shows as "03:07".
     */
    public static final String currentTime() {
        StringBuffer sbuf = new StringBuffer();
        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        if ((hour > 12 || hour == 0) && BookReaderMidlet.getSetting("ampm") != null){ 
            hour = Math.abs(hour - 12); // the hour after midnight is 12
        }
        if (hour < 10) {
            sbuf.append('0');
        }
        sbuf.append(hour).append(':');
        int min = cal.get(Calendar.MINUTE);
        if (min < 10)
            sbuf.append('0');
        sbuf.append(min);
        return sbuf.toString();

    }

    /**
     * Reads the fragment resource named "/" + book id + fragment number that contains pos into
     * buffer at off; when len asks for two fragments and the first was full, the next fragment
     * follows it. Example: with 4000-byte fragments, pos 9000 of book "3." reads "/3.2". Any
     * exception makes the result 0.
     */
    private int readBlock(int pos, int off, int len) {
        int bytesRead = 0;
        try {
            int fragmentSize = buffer.length >> 1;
            int fragNo = pos / fragmentSize;
            InputStream bin = getClass().getResourceAsStream(
                    "/"+bookName + fragNo);
            bytesRead = FileUtil.read(bin, buffer, off, fragmentSize);
            if (len > fragmentSize && bytesRead == fragmentSize) {
                bin.close();
                bin = getClass().getResourceAsStream(
                        "/"+bookName + (fragNo + 1));
                bytesRead += FileUtil.read(bin, buffer, off + fragmentSize, fragmentSize);
            }
            bin.close();
        } catch (Exception ex) {
            bytesRead = 0;
        }
        return bytesRead;
    }

    /**
     * Moves the reading position, clamped to the book and aligned for UTF-16, reloading the buffer
     * window only when needed. A reload happens when pos is before the window, or when the rest of
     * the book does not fit in the buffer and fewer than 2000 bytes remain after pos. Example with
     * 4000-byte fragments, window at 0 and a forward seek to 6500: 1500 bytes remain, so the
     * window moves to 4000, the second half shifts down and fragment 2 is read into the second
     * half.
     */
    public final synchronized void seekTo(int pos) {

        if (pos < 0) {
            pos = 0;
        } else if (pos >= size)
            pos = size - 1;
        // keep two-byte characters aligned
        if (layout.unicode && pos % 2 == 1) {
            pos--;
        }
        boolean forward = pos > position;
        boolean change = false;
        // A book whose remaining text already fits in the buffer from pos never forces a reload
        // near its end.
        if (bufferStart >= 0) {
            if (pos < bufferStart) {
                change = true;
            } else {
                int bufpos = pos - bufferStart;
                if (bufpos + (size - pos) > buffer.length)
                    change = buffer.length - bufpos < 2000;
            }
        }
        position = pos;
        if (bufferStart < 0 || change) {
            // The hourglass is painted before the blocking resource read starts.
            busy = true;
            repaint();
            serviceRepaints();
            // shift data, or read anew
            int blockSize = buffer.length >> 1;
            // The new window starts at the fragment boundary at or below position, so position
            // lies in the first half.
            int curStart = position - position % blockSize;
            // if blocks are adjacent, shift the kept half of the buffer and
            // read only the new block
            if (bufferStart < 0
                    || (forward ? curStart - bufferStart : bufferStart
                            - curStart) > blockSize) {
                // load 2 blocks
                readBlock(curStart, 0, blockSize << 1);
            } else {
                // A window one fragment away keeps the overlapping half: forward moves copy the
                // second half down, backward moves copy the first half up, and only the missing
                // fragment is read.
                System.arraycopy(buffer, forward ? blockSize : 0, buffer,
                        forward ? 0 : blockSize, blockSize);
                readBlock(curStart + (forward ? blockSize : 0),
                        forward ? blockSize : 0, blockSize);
            }
            bufferStart = curStart;
            busy = false;
        }
        // The layout's limit is the end of the book relative to bufferStart.
        layout.setText(buffer, position - bufferStart, size - bufferStart,
                newlineChar);
        // maxpos is a high-water mark of the furthest position reached in the book.
        if (position > BookReaderMidlet.getInt(
                bookName + "maxpos", 0)) {
            BookReaderMidlet.setInt(bookName + "maxpos", position);
        }
        
    }

    /**
     * Draws the current state: a credit line with no book, the hourglass while busy, otherwise the
     * page or menu within margins and a status area. Margins come from settings and grow for the
     * menu icon column or the status line on the side set by the font's orientation (fontInfo[3]).
     * After drawPage it turns the recorded line offsets into book offsets for scrolling. The
     * status is either a text bar with a progress box, which returns early, or a dotted line along
     * an edge with a solid part up to the position read.
     */
    public final void paint(Graphics g) {

        screenWidth = getWidth();
        screenHeight = getHeight();

        if (bookName == null) {
            g.drawString("(c) Example Author", screenWidth >> 1,
                    screenHeight >> 1, Graphics.BASELINE | Graphics.HCENTER);
            return;
        }
        if (busy && hourglassImage != null) {
            g.drawImage(hourglassImage, screenWidth >> 1,
                    screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
            return;
        }

        int pad_left = BookReaderMidlet.getInt("mgleft", 0);
        int pad_right = BookReaderMidlet.getInt("mgright", 0);
        int pad_top = BookReaderMidlet.getInt("mgtop", 0);
        int pad_bottom = BookReaderMidlet.getInt("mgbottom", 0);

        byte[] fontParams = layout.fontInfo;
        int orientation;
        orientation = fontParams[3];
        // first analyze which parts of screen margins should be used
        // (paint content into optimal part of screen, there's no vertical or
        // horizontal scroll)

        // 0 = line beside the menu, 1 = progress line, 2 = info bar, 3 = none
        int status = 3;
        // A pending message forces the text bar; the menu forces the line beside it; reading uses
        // sbpos when the bar is not hidden or is being shown until key release.
        if (messageUntil != 0) {
            status = 2;
        } else if (mode == 2) {
            status = 0;
            if (orientation == 0) {
                // Menu icons need iconStride pixels on the side matching the orientation.
                pad_left += iconStride;
            } else if (orientation == 1) {
                pad_top += iconStride;
            } else {
                pad_bottom += iconStride;
            }
        } else if (mode == 0
                && (showStatus || BookReaderMidlet.getSetting("sbhide") == null)) {
            status = BookReaderMidlet.getInt("sbpos",
                    0);
        }
        if (status == 1 || status == 2) {

            // The progress line needs 2 pixels, the text bar one line height plus one.
            int padPx = status == 1 ? 2
                    : (layout.lineHeight + 1);
            // reserve the margin at the bottom of the rotated page
            if (orientation == 0) {
                if (pad_bottom < padPx) {
                    pad_bottom = padPx;
                }
            } else if (orientation == 1) {
                if (pad_left < padPx) {
                    pad_left = padPx;
                }
            } else if (orientation == 2) {
                if (pad_right < padPx) {
                    pad_right = padPx;
                }
            } else if (orientation == 3) {
                if (pad_top < padPx) {
                    pad_top = padPx;
                }
            }
        }

        int clipWidth = screenWidth - pad_left - pad_right;
        int clipHeight = screenHeight - pad_top - pad_bottom;

        g.setColor(layout.bgColor);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(layout.fgColor);
        g.translate(pad_left, pad_top);
        g.setClip(0, 0, clipWidth, clipHeight);
        if (orientation == 0) {
            lineWidth = clipWidth;
            pageHeight = clipHeight;
        } else {
            lineWidth = clipHeight;
            pageHeight = clipWidth;
        }

        // Keeps the selected row visible: with 5 rows fitting, menuSel 7 and menuScroll 0,
        // menuScroll becomes 3.
        if (mode == 2) {
            if (menuScroll > menuSel) {
                menuScroll = menuSel;
            } else if (menuSel >= menuScroll + (pageHeight / layout.lineHeight)) {
                menuScroll = menuSel - (pageHeight / layout.lineHeight) + 1;
            }
        }
        drawPage(g);

        if (mode == 0) {
            // drawPage stores layout offsets relative to the buffer; adding bufferStart turns them
            // into the book offsets used by scrollForward and readLine, while -1 stays -1.
            if (secondLineStart >= 0){
                secondLineStart += bufferStart;
            }
            if (nextPageStart >= 0) {
                nextPageStart += bufferStart;
            }

        } else if (mode == 2) {
            // The clip is widened so the selection box can cover the full oriented width, margins
            // included.
            g.setClip(0, 0, screenWidth, screenHeight);
            drawBox(g, 0, (menuSel - menuScroll) * layout.lineHeight,
                    (orientation == 0 ? screenWidth : screenHeight) -1,
                    layout.lineHeight, false);
        }

        g.translate(-pad_left, -pad_top);
        g.setClip(0, 0, screenWidth, screenHeight);

        if (status != 3) {

            // progress strip
            int rotation = orientation < 2 ? orientation : (5 - orientation);

            // The numbers here are corners: 0 top-left, 1 top-right, 2 bottom-right, 3
            // bottom-left. Upright, status 1 runs from corner 3 to 2 along the bottom, and status
            // 0 from 1 to 2 along the right edge.
            int sideBegin = ((status == 0 ? 1 : 3) + rotation) % 4;
            int sideEnd = (2 + rotation) % 4;

            int beginX, beginY, endX, endY;
            // try to estimate matching pixel of screen using orientation
            beginX = sideBegin == 0 || sideBegin == 3 ? 0 : screenWidth - 1;
            endX = sideEnd == 0 || sideEnd == 3 ? 0 : screenWidth - 1;

            beginY = sideBegin == 0 || sideBegin == 1 ? 0 : screenHeight - 1;
            endY = sideEnd == 0 || sideEnd == 1 ? 0 : screenHeight - 1;

            // The text bar draws its own progress box and returns without the dotted line.
            if (status == 2) {
                String text;
                int orientedWidth = orientation == 0 ? screenWidth
                        : screenHeight;
                int y = orientation == 0 ? (screenHeight - layout.lineHeight)
                        : (orientation == 2 ? (screenWidth - layout.lineHeight) : 0);
                int sepIndex, leftWidth = 0, rightWidth = 0;
                char[] chars;
                // print item (text or ticker)
                if (messageUntil != 0) {
                    // The layout's own renderer takes code-table indexes widened to chars, so the
                    // message is encoded first; the platform-font path draws the string's
                    // characters directly.
                    if (fontParams[0] == 0) {
                        byte[] bmessage = new byte[message.length()];
                        encodeText(message, bmessage, 0);
                        chars = new char[bmessage.length];
                        for (int i = 0; i < chars.length; i++) {
                            chars[i] = (char) (255 & bmessage[i]);
                        }
                    } else {
                        chars = message.toCharArray();
                    }
                    sepIndex = chars.length;
                } else {
                    text = buildInfoBar();
                    // text after '=' is aligned to the right
                    chars = text.toCharArray();

                    // Only the part after '=' is measured for right alignment; without '=' the
                    // whole text is left-aligned.
                    sepIndex = text.indexOf('=');
                    if (sepIndex == -1) {
                        sepIndex = chars.length;
                    } else {
                        rightWidth = layout.charsWidth(chars, sepIndex + 1,
                                chars.length - 1 - sepIndex);
                    }
                }

                leftWidth = layout.charsWidth(chars, 0, sepIndex);
                if (fontParams[0] != 0) {
                    if (leftWidth > 0) {
                        // Platform fonts are drawn unrotated along the bottom edge of the screen.
                        g.drawChars(chars, 0, sepIndex, 0, screenHeight,
                                Graphics.BOTTOM | Graphics.LEFT);
                    }

                    if (rightWidth > 0) {
                        g.drawChars(chars, sepIndex + 1, chars.length - 1
                                - sepIndex, screenWidth, screenHeight,
                                Graphics.BOTTOM | Graphics.RIGHT);
                    }
                } else {
                    if (leftWidth > 0) {
                        layout.drawChars(g, chars, 0, sepIndex, 0, y, orientedWidth,
                                layout.lineHeight);
                    }
                    if (rightWidth > 0){
                        layout.drawChars(g, chars, sepIndex + 1, chars.length - 1 - sepIndex,
                                orientedWidth - rightWidth, y, orientedWidth,
                                layout.lineHeight);
                    }
                    g.setClip(0, 0, screenWidth, screenHeight);
                }
                // Page coordinates for drawBox, which rotates them for orientations 1 and 2.
                int scrWidth = screenWidth, scrHeight = screenHeight;
                if (orientation != 0){
                    scrWidth = screenHeight;
                    scrHeight = screenWidth;
                }
                y = scrHeight  - layout.lineHeight;
                if (leftWidth > 0)
                    leftWidth++;
                if (rightWidth > 0)
                    rightWidth++;
                // Example: screen width 240, left text 40 and right text 30 pixels wide become 41
                // and 31 with gaps, leaving a 167-pixel strip.
                int stripWidth = scrWidth - leftWidth - rightWidth - 1;

                // draw rect & draw strip done
                drawBox(g, leftWidth, y, stripWidth, (layout.lineHeight) - 1, false);
                // Filled width is proportional to the position: half way through fills 83 of 167
                // pixels.
                drawBox(g, leftWidth, y, stripWidth * position / size,
                        layout.lineHeight, true);

                return;
            }

            g.setStrokeStyle(Graphics.DOTTED);
            g.drawLine(beginX, beginY, endX, endY);
            g.setStrokeStyle(Graphics.SOLID);
            // One of the two differences is zero, so their sum is the signed edge length, scaled
            // by the fraction of the book read.
            int pixOffset = (endX - beginX + endY - beginY) * position / size;

            if (beginX != endX) {
                endX = beginX + pixOffset;
            } else {
                endY = beginY + pixOffset;
            }
            g.drawLine(beginX, beginY, endX, endY);

        }
    }

    /**
     * Draws a rectangle given in page coordinates, mapping it to the screen and swapping width and
     * height for orientations 1 and 2. Example, orientation 1 on a 240-wide screen: x=10, y=20,
     * w=100, h=15 becomes x=240-20-15-1=204, y=10, w=15, h=100.
     */
    private void drawBox(Graphics g, int x, int y, int w, int h, boolean fill) {
        if (layout.fontInfo[3] == 1 || layout.fontInfo[3] == 2) {
            int tmp = x;
            if (layout.fontInfo[3] == 1) {
                x = screenWidth - y - h - 1;
                y = tmp;
            } else {
                x = y;
                y = screenHeight - tmp - w - 1;
            }
            tmp = w;
            w = h;
            h = tmp;
        }
        if (fill) {
            g.fillRect(x, y, w, h);
        } else {
            g.drawRect(x, y, w, h);
        }
    }

    /**
     * Polls every 300 ms while the canvas is shown in reading mode: it applies the idle action,
     * expires messages and runs held-key or automatic scrolling. Scroll steps are posted with
     * callSerially rather than run on this thread.
     */
    public final void run() {
        while (thread != null) {
            if (isShown() && mode == 0) {
                long curTime = System.currentTimeMillis();

                String idleAction = BookReaderMidlet.getSetting("idle_action");
                // idle_time is in minutes (default 30, i.e. 1,800,000 ms); "exit" quits, and an
                // empty action switches the backlight mode to 1.
                if (idleAction != null
                        && curTime - lastActivity > BookReaderMidlet.getInt(
                                "idle_time", 30) * 1000 * 60) {
                    if ("exit".equals(idleAction)) {
                        BookReaderMidlet.exit();
                    } else if ("".equals(idleAction)) {
                        backlightMode = 1;
                        updateBacklight();
                    }
                }
                // showMessage sets expiry two ticks ahead, so a message is cleared on about the
                // third poll after it appears.
                if (messageUntil < tick && messageUntil > 0) {
                    // message expired
                    messageUntil = 0;
                    repaint();
                }

                // While a scroll key is held with contscroll set, one step runs per poll;
                // scrolling tells keyReleased that the key has already moved the page.
                if (!autoScroll && heldScroll != 0
                        && BookReaderMidlet.getSetting("contscroll") != null) {
                    final int dir = heldScroll;
                    BookReaderMidlet.display.callSerially(new Runnable() { // the step runs on the event thread, in turn with paint and the keys
                        public void run() {
                            scrollByKey(dir);
                            scrolling = true;
                            repaint();
                        }
                    });
                } else if (autoScroll
                        && nextAutoTime < curTime) {
                    // Page mode waits the full interval; line mode splits it over the page, so
                    // 10000 ms with 20 lines steps every 500 ms and a page still takes about 10 s.
                    nextAutoTime = curTime
                            + (autoType == 1 ? autoInterval : autoInterval
                                    / (pageHeight / layout.lineHeight));
                    BookReaderMidlet.display.callSerially(new Runnable() { // the step runs on the event thread, in turn with paint and the keys
                        public void run() {
                            // Type 2 only refreshes the backlight and repaints, without moving.
                            if (autoType != 2) {
                                scrollForward(autoType == 1);
                            }
                            if (backlightMode == 2) {
                                updateBacklight();
                            }
                            repaint();
                        }
                    });
                }
            }
            try {
                Thread.sleep(300);
            } catch (Exception ex) {
            }
            tick++;
        } // while thread

    }

    /**
     * Creates and shows a TextBox of at most 50 characters with OK and back, and records its kind
     * in dialogKind for commandAction. A null text starts numeric boxes at "0" and others empty.
     */
    public final TextBox createTextBox(String title, String text, int constraints,
            int textBoxKind) {
        if (text == null) {
            // numeric boxes start with 0
            text = (constraints & TextField.NUMERIC) != 0 ? "0" : "";
        }

        TextBox textBox = new TextBox(title, text, 50, constraints);

        textBox.addCommand(BookReaderMidlet.okCommand);
        textBox.addCommand(BookReaderMidlet.backCommand);
        textBox.setCommandListener(this);
        ReaderCanvas.dialogKind = textBoxKind;
        BookReaderMidlet.display.setCurrent(textBox);
        return textBox;
    }

    /**
     * Mode 0 leaves the backlight alone; mode 2 asks for 60 s of light and mode 1 passes 0. Key
     * presses and autoscroll steps call this again.
     */
    public final void updateBacklight() {
        if (backlightMode == 0)
            return;
        setBacklight(backlightMode == 2);
    }

    public final void setBacklight(boolean on) {
        // lit for 60 seconds, or switched off
        BookReaderMidlet.display.flashBacklight(on ? 60000 : 0);
    }


    /**
     * If a held scroll key is released before any poll stepped it, one step is made now, so a
     * short press still scrolls once. Otherwise the release closes an overlay opened with
     * close-on-release, or hides a status bar shown until release. resetIdle then clears the
     * held-key state.
     */
    public final void keyReleased(int keyCode) {
        
        if (heldScroll != 0 && !scrolling && BookReaderMidlet.getSetting("contscroll") != null) {
            scrollByKey(heldScroll);
            repaint();
        }
        else if (mode == 3 && inputCloseOnRelease) {
            returnToReading();
        }
        else if (showStatus) {
            showStatus = false;
            repaint();
        }

        resetIdle();
    }

    /**
     * In overlay mode the key goes to the overlay; otherwise it is turned into an index in a key
     * order string, then into a verb from codeverb.<keyCode>, as_verb.<index> during autoscroll,
     * or keyverb.<index>. Raw KEY_NUM codes equal the characters '0'–'9', '*' and '#', so digits
     * and star/pound find their own positions; the last five entries are game-action codes. The
     * rotated orders remap keys to follow the page: in orientation 1, key 1 gives index 7.
     */
    public final void keyPressed(int keyCode) {
        resetIdle();

        messageUntil = 0;
        heldScroll = 0;
        if (mode == 3) {
            // special handling of digit input mode (unlock sequence may be in
            // use)
            if (inputKind == 2) {
                // The unlock sequence is keys 1, 2, 3 in order: each expected key advances
                // digitIndex and any other key resets it.
                if (keyCode - Canvas.KEY_NUM1 == digitIndex) {
                    digitIndex++;
                } else {
                    digitIndex = 0;
                }
                if (digitIndex == 3) {
                    returnToReading();
                    if (BookReaderMidlet.getSetting("loadcode") != null) {
                        askPassword();
                    }
                } else {
                    // The prompt is redrawn showing the digits entered so far.
                    String lastPart = digitIndex == 0 ? "\n_\n" : (digitIndex == 1 ? "\n1_\n" : "\n12_\n");
                    startInput(UiStrings.unlockPrompt + lastPart, 2, false);
                    setBacklight(false);
                }
            }
            else if (inputKind == 0) {
                // '#' closes the key code display
                if (keyCode == KEY_POUND) {
                    // In the key-code overlay every key other than '#' just shows its own code.
                    returnToReading();
                } else
                    startInput(UiStrings.keyCodeLabel + keyCode + '\n'
                            + UiStrings.closeHint, 0, false); 
            } else {
                // Info overlays close on any key.
                returnToReading();
            }
            repaint();
            return;
        }

        // handle special keys
        showStatus = false;
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception ex) {
        }

        if (keyCode >= KEY_NUM0
                && keyCode <= KEY_NUM9
                || keyCode == KEY_POUND
                || keyCode == KEY_STAR) {
            // A digit, '*' or '#' is used as a raw key when rawdigits is set or when the platform
            // maps it to no game action, or to a code above 8.
            if (BookReaderMidlet.getSetting("rawdigits") != null
                    || action == 0 || action > 8) {
                action = keyCode;
            }
        }
        
        // In the menu, digit keys search a plain digit string so the index is the digit itself and
        // is used as a shortcut.
        String keyOrder = (mode == 2
                && action >= Canvas.KEY_NUM0 && action <= Canvas.KEY_NUM9) ? "0123456789" : 
                    (layout.fontInfo[3] == 0 ? "0123456789*#\010\005\001\002\006" :
            (layout.fontInfo[3] == 1 ? "0369258147*#\010\006\005\001\002" : "0741852963*#\010\001\002\006\005"));
        int index = keyOrder.indexOf(action);
        // A per-keycode verb takes priority over the index-based ones.
        String verb = BookReaderMidlet.getSetting("codeverb." + keyCode);
        if (mode == 2) {
            if (backlightMode == 1) {
                updateBacklight();
            }
            if ("closemenu".equals(verb)) {
                returnToReading();
            } else {
                if ("select".equals(verb)){
                    // Index 12 is the select position handled by handleMenuKey.
                    index = 12;
                }

                handleMenuKey(index);
            }
            repaint();
            return;
        }

        if (autoScroll) {
            // Autoscroll can give keys different verbs through as_verb.<index>.
            String asverb = BookReaderMidlet.getSetting("as_verb." + index);
            if (asverb != null) {
                verb = asverb;
            }
        }

        if (verb == null) {
            verb = BookReaderMidlet.getSetting("keyverb." + index);
        }

        if (verb != null) {
            if (verb.startsWith("item.")) {
                // "item.N" runs menu item N through selectItem, like a shortcut.
                selectItem(Integer.parseInt(verb.substring("item.".length())));
            } else if (verb.equals("up")) {
                heldScroll = 1 ;
            } else if (verb.equals("down")) {
                heldScroll = 2;
            } else if (verb.equals("pgup")) {
                heldScroll = 3 ;
            } else if (verb.equals("pgdn")) {
                heldScroll = 4;
            } else if (verb.equals("select")) {
                autoScroll = false;
                openMenu(0, 0);
            }
            // Without contscroll the key scrolls once now and clears heldScroll, so the polling
            // loop does not repeat it.
            if (heldScroll != 0 && BookReaderMidlet.getSetting("contscroll") == null) {
                scrollByKey(heldScroll);
                heldScroll = 0;
            }
            repaint();
        }
        updateBacklight();
    }

    /**
     * Clears held-key state too, so a scroll in progress stops on any key event.
     */
    public final void resetIdle() {
        lastActivity = System.currentTimeMillis();
        heldScroll = 0;
        scrolling = false;
    }

    /**
     * Directions 1 and 3 go back, 2 and 4 forward, with 3 and 4 by page; inv_scrollby swaps line
     * and page, so with it set direction 1 goes back a page.
     */
    private synchronized void scrollByKey(int dir) {
        if (dir == 1 || dir == 3) {
            scrollBack(dir == 3 ^ BookReaderMidlet.getSetting("inv_scrollby") != null);
        } else
            scrollForward(dir == 4 ^ BookReaderMidlet.getSetting("inv_scrollby") != null);
    }

    /**
     * Finds the line start lineCount lines above the current position by laying out the text again
     * from 2000 bytes earlier, keeping a ring of the last lineCount line starts. The page count
     * matches drawPage's forward step: lines per page, plus a partial bottom line with incbotln,
     * minus one with spareline. When the next line would pass the old position, the current line
     * holds it and the entry lineCount lines back is chosen. With fewer lines seen, the earliest
     * stored one is used.
     */
    private void scrollBack(boolean wholePage) {
        if (position <= 0)
            return;
        int lineCount = 1;
        if (wholePage) {
            lineCount = pageHeight / layout.lineHeight;
            if (BookReaderMidlet.getSetting("incbotln") != null
                    && pageHeight % layout.lineHeight != 0) {
                lineCount++;
            }
            if (BookReaderMidlet.getSetting("spareline") != null) {
                lineCount--;
            }
        }

        // The seek back by 2000 bytes clamps to 0 and gives the layout a starting point; the lines
        // found depend on the wrap from there.
        int oldPosition = position;
        // estimate offsets of lines above, starting from a point before the
        // current position
        seekTo(position - 2000);
        int[] lineOffsets = new int[lineCount];
        int lineIndex = 0;
        int buffWrapped = 0; // offsets array was filled from 0 to end, and is now
        // re-filled from start
        while (true) {
            int pos = bufferStart + layout.offset;
            layout.nextLine(lineWidth);
            int nextPos = bufferStart + layout.offset;
            if (nextPos > oldPosition) {
                // Example, lineCount 3: lines L0..L4 fill the ring as slots 0,1,2 then 0,1 with
                // lineIndex 2; L5 holds the old position, so 2-3 = -1 wraps to slot 2, which holds
                // L2, three lines above.
                int lineToPick = lineIndex - lineCount;
                if (lineToPick < 0) {
                    lineToPick = buffWrapped != 0 ? lineOffsets.length
                            + lineToPick : 0;
                }
                int goToLine = lineOffsets[lineToPick];
                System.gc();
                seekTo(goToLine);
                return;
            }
            // Wrap the ring once it is full and remember that older entries were overwritten.
            if (lineIndex >= lineOffsets.length) {
                buffWrapped = 1;
                lineIndex = 0;
            }
            lineOffsets[lineIndex++] = pos;
        }
    }

    // jumps to the next page (true) or to the next line (false)
    private void scrollForward(boolean wholePage) {
        // Uses offsets from the last paint; drawPage leaves nextPageStart at -1 when the text ends
        // within the page, so neither line nor page scrolling moves past the last page.
        if (nextPageStart != -1)
            seekTo(wholePage ? nextPageStart : secondLineStart);
    }

    /**
     * Copies break count, hyphenation and justification into the layout; each mode switch calls it
     * before setting new text.
     */
    private void loadSettings() {
        layout.breakCount =BookReaderMidlet.getInt(
                "tibrcnt", 2);
        layout.hyphenate = BookReaderMidlet.getSetting("hyphenate") != null;
        layout.justify =BookReaderMidlet.getSetting("justify") != null;
    }

    /**
     * Writes s into dest as code-table indexes from offset; if any character is missing from the
     * table it rewrites the whole string as UTF-16 little-endian from offset and returns true.
     * dest needs room for s.length() bytes, or twice that. Example: "ab" with both in the table
     * gives 2 bytes and false.
     */
    public static final boolean encodeText(String s, byte[] dest, int offset) {
        String uctable = new String(TextLayout.charTable);
        boolean unicode = false;
        int start = offset;
        int i;
        for (i = 0; i < s.length(); i++) {
            int chcode = uctable.indexOf(s.charAt(i));
            if (chcode < 0) {
                unicode = true;
                break;
            }
            dest[offset++] = (byte) (chcode & 0xFF);
        }
        if (unicode) {
            offset = start;
            for (i = 0; i < s.length(); i++) {
                dest[offset++] = (byte) (s.charAt(i) & 0xFF);
                dest[offset++] = (byte) (s.charAt(i) >> 8);
            }
        }
        return unicode;
    }

    /**
     * Shows text in the status bar: paint forces the text bar while messageUntil is non-zero, run
     * clears it after about three polls, and any key press clears it at once.
     */
    private void showMessage(String text) {
        message = text;
        messageUntil = tick + 2;
        repaint();
    }

    /**
     * Opens overlay mode 3 showing prompt wrapped across the page: kind 0 shows key codes, 1 info,
     * 2 the unlock digits; closeOnRelease makes the next key release close it. The prompt is
     * encoded into inputBuffer, and its byte length doubles when encodeText chose UTF-16.
     */
    private void startInput(String prompt, int kind, boolean closeOnRelease) {

        inputCloseOnRelease = closeOnRelease;
        mode = 3;
        inputKind = kind;
        loadSettings();
        layout.unicode = encodeText(prompt, inputBuffer, 0);
        layout.wrapMode = 2;
        layout.setText(inputBuffer, 0, prompt.length()
                << (layout.unicode ? 1 : 0), '\n');
    }

    /**
     * Switches back to the book: it saves the font index for the book, restores its encoding and
     * wrap setting, and points the layout at position again. It must follow a seekTo, since it
     * uses bufferStart.
     */
    private void returnToReading() {
        loadSettings();
        lastActivity = System.currentTimeMillis();
        BookReaderMidlet.setInt(bookName + "cp", layout.fontIndex);
        layout.unicode = BookReaderMidlet.getSetting(bookName + "u") != null;
        layout.wrapMode = BookReaderMidlet.getInt("wrap",
                2);

        mode = 0;
        layout.setText(buffer, position - bufferStart, size - bufferStart, newlineChar);
        repaint();
    }

    /**
     * Enters menu mode with the given menu and selection; menu text uses unicodeMode and no
     * wrapping, and drawPage sets the layout text on each paint.
     */
    private void openMenu(int mid, int sel) {
        loadSettings();
        menuId = mid;
        menuScroll = 0;
        menuSel = sel;
        runByKey = false;
        layout.unicode = unicodeMode;
        layout.wrapMode = 0; // disable wrap
        this.mode = 2;
        repaint();
    }

    // index is menu item index from root
    private void selectItem(int index) {
        int itemOffset = index * 3;
        short ref = menuItems[itemOffset];
        if (ref >= 0) {
            // submenu
            openMenu(ref, 0);
            return;
        }
        int parent = menuItems[itemOffset + 1];
        openMenu(parent, index - menuTable[parent * 3 + 1]);
        // run the command; the menu closes when it returns true
        runByKey = true;
        if (runCommand(index) && mode == 2) {
            returnToReading();
        }
    }

    // 16 - next item, 14 - previous item, 15 - back, up to 13 - select
    private void handleMenuKey(int keyIndex) {

        if (keyIndex == 16) {
            if (menuSel < menuTable[menuId * 3 + 2] - 1)
                menuSel++;
            else
                menuSel = 0;
        } else if (keyIndex == 14) {
            if (menuSel > 0)
                menuSel--;
            else
                menuSel = menuTable[menuId * 3 + 2] - 1;
        } else if (keyIndex == 15) {
            // menuTable's first entry of a menu is the item that opens it, or -1 for the root.
            short parent = menuTable[menuId * 3];
            if (parent == -1) {
                returnToReading();
            } else {
                short parentMenu = menuItems[parent * 3 + 1];
                openMenu(parentMenu, parent - menuTable[parentMenu * 3 + 1]);
            }
        } else if (keyIndex <= 12 || keyIndex == 13) {
            int match = menuSel;
            // Shortcut keys do nothing unless an item's text starts with that character.
            if (keyIndex < 12) {
                match = -1;
                int ch = -1;
                if (keyIndex == 11) {
                    ch = '#';
                } else if (keyIndex == 10) {
                    ch = '*';
                } else if (keyIndex <= 9) {
                    ch = '0' + keyIndex;
                }

                if (ch >= 0) {
                    for (int compNo = 0; compNo < menuTable[menuId * 3 + 2]; compNo++) {
                        // Text offset of the menu's item compNo; in UTF-16 menus a match also
                        // needs a zero high byte.
                        short mitem = menuItems[(menuTable[menuId * 3 + 1] * 3)
                                + 2 + compNo * 3];
                        if (ch == menuText[mitem]
                                && (!unicodeMode || menuText[mitem + 1] == 0)) {
                            // byte match
                            match = compNo;
                            break;
                        }
                    }
                }
            }

            // match changes from a row number to a global item index, the index runCommand and the
            // item settings use.
            if (match >= 0) {
                menuSel = match;
                match = menuTable[menuId * 3 + 1] + menuSel;
                short child = menuItems[match * 3];
                if (child >= 0) {
                    openMenu(child, 0);
                } else if (runCommand(match) && mode == 2) {
                    returnToReading();
                }
            }
        }
        // Settings are saved whenever a key leaves the menu.
        if (mode != 2) {
            BookReaderMidlet.saveSettings(false);
        }
    }

    /**
     * Fills the shared list with the bookmark descriptions in index order, selects the first,
     * deletes left-over entries from a longer earlier list and shows it in list mode 3. With no
     * bookmarks it returns false, keeping the menu open.
     */
    private boolean showBookmarks() {
        BookReaderMidlet.list.setTitle(UiStrings.bookmarksTitle);
        int nbookmarks = 0;
        while (true) {
            String desc = BookReaderMidlet.getSetting(bookName
                    + "bm" + nbookmarks);
            if (desc == null)
                break;

            BookReaderMidlet.setListItem(nbookmarks,
                    desc.substring(desc.indexOf(":") + 1), null);
            nbookmarks++;
        }
        if (nbookmarks == 0)
            return false;
        BookReaderMidlet.list.setSelectedIndex(0, true);
        while (nbookmarks < BookReaderMidlet.list.size())
            BookReaderMidlet.list.delete(nbookmarks);
        BookReaderMidlet.showList(3);
        return true;
    }

    // @return true when the menu should close
    private boolean runCommand(int iteNo) {
        boolean closeMenu = true;
        boolean stopAutoscroll = true;
        loadItemSettings(iteNo);

        // Items 15–20 handle bookmarks: 15 asks for a name starting with the top line, 16 saves
        // with the top line as name, 17 lists them, 18/19 store and restore one position, and 20
        // deletes bm0 upward until the first gap.
        if (iteNo == 17) {
            // show bookmarks
            closeMenu = showBookmarks();
        } else if (iteNo == 15) {

            // readLine needs secondLineStart from the last paint; before one the default name is
            // empty.
            String defVal = readLine();
            createTextBox(
                    UiStrings.bookmarkTitle,
                    defVal, 0, 8);

        } else if (iteNo == 16) {
            // An empty top line saves nothing and leaves the menu open.
            String defVal = readLine();
            if (defVal.length() != 0)
                saveBookmark(defVal);
            else {
                closeMenu = false;
            }
        } else if (iteNo == 18) {
            // store position
            BookReaderMidlet.setSetting(bookName + "storedpos",
                    Integer.toString(position));
            // Stored under the book id plus "storedpos"; item 19 falls back to the current
            // position when unset.
            showMessage(UiStrings.savedMessage);

        } else if (iteNo == 19) {
            // go to stored position
            seekTo(BookReaderMidlet.getInt(bookName
                    + "storedpos", position));

        } else if (iteNo == 20) {

            // Deletion stops at the first missing index, the same rule saveBookmark uses to add.
            int index = 0;
            String key;

            while (BookReaderMidlet.getSetting(key = (bookName + "bm" + index)) != null) {
                BookReaderMidlet.setSetting(key, null);
                index++;
            }
        } else if (menuId == 3) {
            // -- search menu
            if (iteNo == 24 || iteNo == 25) {
                // Items 24 and 25 act only through loadItemSettings and keep the menu open.
                closeMenu = false;
            } else {
                // vars for search
                String str = null;
                // Item 22 prompts with the top line; 23 repeats the last search at once; 21, or 23
                // with no last search, prompts with the last search.
                if (iteNo == 22) {
                    str = readLine();
                    iteNo = 21;
                } else if (iteNo == 23 || iteNo == 21) {
                    str = BookReaderMidlet.getSetting("lastsearch");
                    if (str == null) {
                        str = "";
                        iteNo = 21;
                    }
                }
                if (iteNo == 23) {
                    searchText(str);
                } else if (iteNo == 21) {
                    createTextBox(UiStrings.searchTitle, str, 0, 7);
                }
            }
        } else if (menuId == 5) {
            // light menu
            if (iteNo == 36 || iteNo == 35){
                // Light items keep autoscroll; 35 cycles the mode 0→1→2→0 and 36 sets 1.
                stopAutoscroll = false;
                if (iteNo == 35) {
                    backlightMode++;
                    if (backlightMode > 2) {
                        backlightMode = 0;
                    }
                } else {
                    backlightMode = 1;
                }
                showMessage(backlightMode == 0 ? UiStrings.lightDefault
                        : (backlightMode == 2 ? UiStrings.lightOn : UiStrings.lightOff));
            }
            // For any item in this menu the backlight is reapplied and the mode saved as idlemode,
            // which openBook reads.
            updateBacklight();
            BookReaderMidlet.setInt("idlemode", backlightMode);
        } else if (menuId == 8) {
            // statusbar pos
            stopAutoscroll = false;
            // Item 54 cycles the status bar position 0→1→2→0; 55 shows the bar until the next key
            // release.
            if (iteNo == 54) {
                int pos = BookReaderMidlet.getInt("sbpos",
                        0);
                pos++;
                if (pos > 2)
                    pos = 0;
                BookReaderMidlet.setInt("sbpos", pos);
            } else if (iteNo == 55){
                showStatus = true;
            }
        } else if (iteNo == 7) {
            // The hourglass shows while settings are saved, then setCurrent(null) asks the
            // platform to move the application to the background.
            busy = true;
            repaint();
            serviceRepaints();
            BookReaderMidlet.saveSettings(false);
            busy = false;
            Display.getDisplay(BookReaderMidlet.instance).setCurrent(null);
        }
         else if (iteNo == 1) {
            busy = true;
            repaint();
            serviceRepaints();
            BookReaderMidlet.exit();
        } else if (iteNo == 8) {

            // Item 8 starts the unlock overlay and calls setBacklight(false); keyPressed takes
            // over the digits.
            digitIndex = 0;
            startInput(
                    UiStrings.unlockPrompt + '\n'
                            + '_', 2, false);

            setBacklight(false); 

        } else if (iteNo == 43) {
            // Wrap mode cycles 0–4; returnToReading applies it.
            int nwrap = BookReaderMidlet.getInt("wrap", 2) + 1;
            if (nwrap > 4) {
                nwrap = 0;
            }
            BookReaderMidlet.setInt("wrap", nwrap);
        } else if (iteNo == 9) {
            seekTo(0);
        } else if (iteNo == 10) {
            // The layout must hold the book before scrollBack lays out lines from it; size-2 is
            // even, so UTF-16 alignment is kept.
            returnToReading();
            seekTo(size - 2);
            scrollBack(true);
        } else if (iteNo == 67) {
            // Items 67, 11 and 12 open numeric boxes for idle minutes, percent and byte position,
            // handled by commandAction through kinds 5, 4 and 3.
            createTextBox(UiStrings.idleTimeTitle,
                    Integer.toString(BookReaderMidlet.getInt("idle_time",
                            30)), TextField.NUMERIC, 5);
        } else if (iteNo == 11) {
            createTextBox(UiStrings.percentTitle,
                    Integer.toString(position * 100 / size), TextField.NUMERIC, 4);
        } else if (iteNo == 12) {
            TextBox box = createTextBox(UiStrings.positionTitle,
                    Integer.toString(position), TextField.NUMERIC, 3);
            // The ticker shows the valid range, 0 to size-1.
            box.setTicker(new Ticker("0-" + (size - 1)));
        } else if (iteNo == 14) {
            // The book list opens only when a setting named "1.0" exists, and the current position
            // is saved first so openBook can restore it.
            if (BookReaderMidlet.getSetting("1.0") == null) {
                closeMenu = false;
            } else {
                BookReaderMidlet.instance.fillBookList(false, bookName);
                BookReaderMidlet.setSetting(bookName + "pos",
                        Integer.toString(position));
                BookReaderMidlet.showList(0);
            }
        } else if (iteNo == 13) {
            // The part list opens only when the book id plus "1" exists as a setting.
            if (BookReaderMidlet.getSetting(bookName
                    + "1") == null) {
                closeMenu = false;
            } else {
                BookReaderMidlet.instance.fillPartList(bookName, null);
                BookReaderMidlet.showList(1);
            }
        } else if (iteNo == 60) {
            newlineChar = newlineChar == '\n' ? '\r' : '\n';
            BookReaderMidlet.setInt(bookName + "nl", newlineChar);
        }  else if (menuId == 7) {
            // reading format settings
            try {
                // Format items set a setting and then call changeFont; the hourglass shows
                // meanwhile, and finally clears busy even if changeFont throws.
                busy = true;
                repaint();
                serviceRepaints();
                System.gc();
                // Items 48 and 49 set per-font flags; 46 and 47 change per-font line spacing by
                // one and show the new value.
                if (iteNo == 48) {
                    BookReaderMidlet.setSetting("invcol."
                            + layout.fontIndex, "");
                } else if (iteNo == 49) {
                    BookReaderMidlet.setSetting("uicolors."
                            + layout.fontIndex, "");

                } else if (iteNo == 46 || iteNo == 47) {
                    int intlin = BookReaderMidlet.getInt(
                            "intlin." + layout.fontIndex,
                            0);
                    intlin += (iteNo == 46 ? 1 : -1);

                    BookReaderMidlet.setInt("intlin."
                            + layout.fontIndex, intlin);
                    showMessage(Integer.toString(intlin));
                }
                // 44 passes -1, 45 passes +1, and the other format items pass 0.
                int fontDelta = iteNo == 44 ? -1 : (iteNo == 45 ? 1 : 0);
                layout.changeFont(fontDelta, false);
            } finally {
                busy = false;
            }
        } else if (iteNo == 73) {
            // show key codes
            startInput(
                    UiStrings.keyTestPrompt + '\n'
                            + UiStrings.closeHint, 0, false);
        } else if (iteNo == 72) {
            // The info overlay keeps autoscroll and shows time, position, slice position when the
            // book is a slice of a larger file, free memory and file-API support.
            stopAutoscroll = false;
            StringBuffer sb = new StringBuffer();
            int tibFrom = BookReaderMidlet.getInt(bookName + "from",
                    0);
            int tibTo = BookReaderMidlet.getInt(bookName + "to", 0);
            int tibTotal = BookReaderMidlet.getInt(bookName + "total", 0);
            sb.append(currentTime())
                    .append('\n')
                    .append(UiStrings.positionLabel)
                    .append(position)
                    .append('/')
                    .append(size)
                    .append(" (")
                    .append(position * 100 / size)
                    .append("%)\n");
            // A book is a slice when it does not start at 0 or end at the file's total.
            if (tibFrom != 0 || tibTo != tibTotal) {
                sb.append(UiStrings.filePositionLabel).append(tibFrom + position)
                        .append('/').append(tibTotal).append('\n');
            }
            if (BookReaderMidlet.getSetting(bookName + "1") != null) {
                sb.append(UiStrings.partPositionLabel)
                        .append(tibFrom + position).append('/')
                        .append(0).append('\n');
            }

            sb.append("freemem:" + Runtime.getRuntime().freeMemory()).append(
                    '\n');
            String fc = System
                    .getProperty("microedition.io.file.FileConnection.version");
            if (fc != null) {
                sb.append("file support:").append(fc).append('\n');
            }
            // Opened by shortcut key, the info overlay closes when that key is released.
            startInput(sb.toString(), 1, runByKey);
        } else if (menuId == 10) {
            // --- autoscroll
            stopAutoscroll = false;
            // Items 61/62 change the interval by as_step, down to above one step and up to about
            // 30 s; 65 toggles autoscroll and 66 stops it.
            int astep = BookReaderMidlet.getInt("as_step", 1000);
            
            if (iteNo == 61) {
                if (autoInterval > astep)
                    autoInterval -= astep;
                showMessage(Integer.toString(autoInterval));
            } else if (iteNo == 62) {
                if (autoInterval < 1000 * 30)
                    autoInterval += astep;
                showMessage(Integer.toString(autoInterval));

            } else if (iteNo == 66){
                stopAutoscroll = true;

            } else if (iteNo == 65){
                autoScroll = !autoScroll;

            }
            // Every item except 65 switches autoscroll on; for 66 the stopAutoscroll check at the
            // end switches it off again.
            if (iteNo != 65) {
                autoScroll = true;
            }

            // Reread because loadItemSettings may have just changed as_type.
            autoType = BookReaderMidlet.getInt("as_type", 0);
            BookReaderMidlet.setInt("as_int", autoInterval);
        }

        if (stopAutoscroll) {
            autoScroll = false;
        }
        return closeMenu;
    }
    
    /**
     * Lays out and draws up to one page of lines from the layout's current offset, advancing by
     * one line height, or backwards from the far edge in orientation 1. In reading mode it records
     * the start of the second line and of the next page; in menu mode it sets the text from the
     * first visible item and draws an icon beside each row. The layout offset is restored at the
     * end, so the next paint starts at the same place.
     */
    private final void drawPage(Graphics g){
        int y = 0;
        byte orientation = layout.fontInfo[3];
        int lineSize = layout.lineHeight;
        g.setFont(layout.font);
        if (orientation != 0) {
            // Orientation 1 fills the page from the far edge, so y starts there and lineSize
            // becomes negative.
            if (orientation == 1) {
                // for 90
                y = pageHeight - layout.fontHeight;
                lineSize = -lineSize;
            }
        }
        // With incbotln a partly visible bottom line is drawn too.
        int lines = (pageHeight / layout.lineHeight);
        if (BookReaderMidlet.getSetting("incbotln") != null
                && pageHeight % layout.lineHeight != 0) {
            lines++;
        }

        int spareLine = 0, iconX = 0, iconY = 0, menuDx = 0, menuDy = 0, item = 0, offset = 0;

        if (mode == 0) {
            // With spareline the next page starts at the last visible line, so that line is
            // repeated at the top: with 10 lines, nextPageStart is recorded after the 9th.
            spareLine = BookReaderMidlet.getSetting("spareline") != null ? 1 : 0;
            nextPageStart = secondLineStart = -1;
        } else if (mode == 2) {
            if (menuIcons != null) {
                iconX = -iconStride;
                iconY = (lineSize - iconSize) / 2;

                if (iconY < 0)
                    iconY = 0;
                menuDx = 0;
                menuDy = lineSize;
                if (orientation == 1) {
                    menuDx = lineSize;
                    menuDy = 0;
                    iconX = screenWidth + lineSize + 1 - iconY;
                    iconY = -iconStride;
                } else if (orientation == 2) {
                    iconX = iconY;
                    iconY = screenHeight - iconSize;
                    menuDx = lineSize;
                    menuDy = 0;
                }
            }
            // Global index of the first visible menu row, and the offset of its text is where
            // layout starts.
            item = menuTable[menuId * 3 + 1] + menuScroll;
            // menu text ends where the next menu starts
            int lim = menuText.length;
            // Menu text ends at the text of the next menu's first item; menus with ids from 13 up
            // run to the end of menuText.
            if (menuId < 13)
                lim =  menuItems[menuTable[(menuId + 1) * 3 + 1] * 3 + 2];
            // With wrap disabled each item takes one line, so item advances once per line drawn.
            layout.setText(menuText, menuItems[item * 3 + 2], lim, '\n');
        }
        offset = layout.offset;

        int lineEndOffset;
        while (lines-- > 0
                &&  (lineEndOffset = layout.nextLine(lineWidth)) >= 0) {
            // A line end offset of 0 draws nothing but still takes a row.
            if (lineEndOffset > 0)
                layout.drawLine(g, lineEndOffset, y, lineWidth, pageHeight);

            y += lineSize;

            if (mode == 0) {
                if (secondLineStart == -1){
                    secondLineStart = layout.offset;
                }
                // lines has already been decremented, so it equals spareLine right after the last
                // counted line (or the one before it with spareline).
                if (lines == spareLine)
                    nextPageStart = layout.offset;

            } else if (mode == 2) {
                int iconOffset;
                if (menuIcons != null && (iconOffset = itemIconOffset(item)) >= 0) {
                    // The clip shows one square icon, and shifting the strip up by iconOffset
                    // brings the wanted icon into it.
                    g.setClip(iconX, iconY, menuIcons.getWidth(), menuIcons.getWidth());
                    g.drawImage(menuIcons, iconX, iconY - iconOffset,
                            Graphics.LEFT | Graphics.TOP);
                    g.setClip(0, 0, screenWidth, screenHeight);
                }
                iconX += menuDx;
                iconY += menuDy;
            }
            item++;
        }

        // If the text ran out before the page was full, the end of the book is on screen, so
        // maxpos is set to the full size.
        if (mode == 0 && nextPageStart == -1) {
            BookReaderMidlet.setInt(bookName
                    + "maxpos", size);
        }
        layout.offset = offset;
    }
    /**
     * Chooses the icon for a menu item as a pixel offset into the strip: row 0 submenu, 1 toggle
     * set, 2 toggle unset, 3 valued option selected, 4 not selected, or -1 for no icon. An item's
     * option is stored under its index as "name" or "name/value", optionally ending in "(r)"; a
     * value ending in "(null)" also counts as selected when the option is unset. Example:
     * "font/1(null)" shows row 3 when font is "1" or missing, and row 4 otherwise.
     */
    private int itemIconOffset(int index){
        short refItem = menuItems[index*3];
        int state = -1;
        if (refItem >= 0) {
            // the only normal item is sub-menu ref
            state = 0;
        } else if (refItem < -1){
            String itemSetting = BookReaderMidlet.getSetting("" + index);
            if (itemSetting != null) {
                if (itemSetting.endsWith("(r)")) {
                    itemSetting = itemSetting.substring(0, itemSetting.length()
                            - 3);
                }
                if (refItem == -2) {
                    // toggle option
                    state = BookReaderMidlet.getSetting(itemSetting) == null ? 2
                            : 1;
                } else if (refItem == -3) {
                    // option with a value
                    int sepIndex = itemSetting.indexOf('/');
                    if (sepIndex > 0) {
                        String optname = itemSetting.substring(0, sepIndex);
                        String compval = itemSetting.substring(sepIndex + 1);
                        boolean nullEq = false;
                        if (nullEq = compval.endsWith("(null)")) {
                            compval = compval.substring(0, compval.length()
                                    - "(null)".length());
                        }
                        String currentVal = BookReaderMidlet
                                .getSetting(optname);
                        if (currentVal == null && nullEq
                                || compval.equals(currentVal)) {
                            state = 3;
                        } else {
                            state = 4;
                        }
                    }
                }
            }
        }
        if (state == -1)
            return -1;
        // Icons are square, so the row number times iconSize is the offset: row 2 with 16-pixel
        // icons is 32.
        return state * iconSize;
    }
    // loads settings that may be overriden by item, pointed by index
    private void loadItemSettings(int iteNo) {
        String itemSetting = BookReaderMidlet
                .getSetting("" + iteNo);
        if (itemSetting != null && !itemSetting.endsWith("(r)")) {
            int sepIndex = itemSetting.indexOf('/');
            if (sepIndex == -1) {
                BookReaderMidlet.setSetting(itemSetting, "");
                return;
            }
            String optname = itemSetting.substring(0, sepIndex);
            String val = itemSetting.substring(sepIndex + 1);
            if (val.equals("null(null)")) {
                val = null;
            } else if (val.endsWith("(null)")) {
                val = val.substring(0, val.length() - "(null)".length());
            }
            BookReaderMidlet.setSetting(optname, val);
        }
    }
}
