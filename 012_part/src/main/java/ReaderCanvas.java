/*
 * Shows a book's text one screen at a time from a two-half byte window, with a key-driven menu,
 * dialog boxes, an info bar and automatic scrolling. openBook reads the book's stored settings and
 * calls seekTo, which refills the window through readChunk and points the TextLayout at the
 * current offset. paint and drawText lay out one page and record where the second line and the
 * next page begin, and the scroll methods move to those anchors. A background thread wakes every
 * 300 ms to handle the idle action, message expiry, held-key scrolling and timed scrolling, and it
 * hands each scroll step to the event thread with callSerially. Keys go through keyPressed either
 * to handleMenuKey, which walks the static menu tables, or to actions mapped in settings, and
 * runAction carries out each menu command by its global item index.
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

public final class ReaderCanvas extends Canvas implements Runnable, CommandListener {
  /**
   * Book offset held in buffer[0]; -1 means nothing is loaded yet, which makes the next seekTo
   * read both halves.
   */
  int bufferBase;
  /**
   * Book offset of the first byte on screen; seekTo keeps it in 0..totalLength-1 and even when the
   * text is two-byte.
   */
  int position = 0;
  /**
   * Length of the book's part in bytes, the stored "to" offset minus the "from" offset;
   * percentages, the progress bar and the seekTo clamp all use it.
   */
  int totalLength;

  /**
   * Holds two halves of "chunksize" bytes each; seekTo loads windows that start on a half
   * boundary, and readChunk fills one half or both.
   */
  byte[] buffer;

  /**
   * Encoded text of the current input-mode screen; encodeText may write two bytes per char, so a
   * prompt longer than 1000 chars would not fit.
   */
  byte[] inputBuf = new byte[2000];
  /**
   * When set, releasing a key in input mode returns to the reader, as used by the info screen
   * opened through a direct item binding.
   */
  boolean closeOnRelease;

  /**
   * Kind of input-mode screen: 2 waits for the 1-2-3 unlock sequence, 0 echoes key codes until
   * '#', and any other value closes on the next key.
   */
  int inputKind;

  /**
   * How many keys of the unlock sequence 1, 2, 3 have been typed in order so far.
   */
  int keyCount;

  /**
   * Counts passes of the background loop, about one per 300 ms, and is the clock for message
   * expiry.
   */
  long tick = 0;

    /**
     * 0 leaves the backlight to the device, 1 turns it off, 2 keeps it lit; stored under
     * "idlemode".
     */
    static int backlightMode;
    /**
     * Set once the background thread has made a held-key step, so keyReleased adds no extra step
     * for that press.
     */
    boolean scrollHeld;

  /**
   * The background loop keeps running while this is not null.
   */
  Thread thread;
  /**
   * Milliseconds per page for timed scrolling, stored under "as_int".
   */
  int autoInterval;

    /**
     * Which text box is open, read by commandAction: 1 password, 3 position, 4 percent, 5 idle
     * time, 7 search, 8 bookmark name.
     */
    public static int dialogKind;

  boolean autoScrolling;

  int autoMode; // 0=by line 1=by page 2=no scrolling

  /**
   * Time in milliseconds when the next timed scroll step is due.
   */
  long nextAutoTime;
  /**
   * Text shown in the full info bar until messageExpiry passes.
   */
  String message;

  /**
   * Time of the last key event, compared against "idle_time" minutes by the background loop.
   */
  long lastActivity;

  /**
   * Scroll key being held, as used by scrollByKey: 1 line up, 2 line down, 3 page up, 4 page down;
   * 0 when none.
   */
  int scrollDirection;
  /**
   * Tick after which the message is cleared; 0 means no message, and any other value makes paint
   * draw the full info bar.
   */
  long messageExpiry;

  /**
   * Vertical strip of square icons, each iconWidth pixels tall, drawn one at a time by clipping;
   * iconOffset picks the icon.
   */
  Image menuIcons;
  Image hourglassImage;
  /**
   * Width of the icon strip, which is also the height of each icon in it.
   */
  int iconWidth;

  /**
   * Icon width plus one pixel of spacing, added to the margin on the icon side while the menu is
   * shown.
   */
  int iconStep;

  /**
   * While true, paint draws only the hourglass; it is raised around slow reads, saves and font
   * changes.
   */
  boolean busy;

    /**
     * Current screen mode, one of the three constants below; -1 until the first switch.
     */
    int mode;
    static final int READER_MODE = 0;
    static final int INPUT_MODE = 3;
    static final int MENU_MODE = 2;


    /**
     * pageLength and lineWidth are set by every paint from the text area and swapped for rotated
     * text; lineEnding is the byte (10 or 13) that ends a line for the book.
     */
    private static int pageLength, lineWidth, lineEnding;
    private static int screenWidth=0, screenHeight=0;

  /**
   * Forces the status bar to show in reader mode until the next key is released or pressed.
   */
  boolean statusVisible;

  /**
   * Key prefix for all per-book settings, such as bookName + "pos"; null means no book is open and
   * paint shows the splash text.
   */
  public String bookName = null;

    /**
     * Both are offsets into the buffer while drawText runs and paint then turns them into book
     * offsets; -1 means unknown, and scrollToAnchor does nothing then.
     */
    int nextPageStart, secondLineStart;// start of the bottom screen line
    // and of the second screen line

    static boolean unicodeMode = false;

    /** concatenation of all menu items, 3 values each: submenu, parent menu, text offset */
    static short menuItems[];
    /** indexed by menu no multiplied by 3: parent item, first item, items count */
    static short[] menuTable;
    /** menu item texts, each starting with its key character */
    static byte[] menuText;

  /**
   * Lays out and draws the text; reader, menu and input modes each point it at their own byte
   * array.
   */
  TextLayout layout = new TextLayout();

    /**
     * Set when a command is started through a direct "item." key binding instead of from the open
     * menu.
     */
    private boolean detailsFlag;

    /**
     * Open menu number, the index used to find its entry in menuTable.
     */
    private int menuId;
    /**
     * Selected item, counted from the first item of the open menu.
     */
    private int menuSel;
    /**
     * Index of the first item shown, adjusted by paint so the selection stays on screen.
     */
    private int menuScroll;


  /**
   * Loads the icons and sizes the window at twice "chunksize" bytes; a missing "chunksize" gives
   * an empty buffer. It starts the background thread and leaves mode at -1 until a book or screen
   * is opened.
   */
  public ReaderCanvas() {
    if (BookReaderMidlet.getSetting("nofullscreen") == null) {
      setFullScreenMode(true);
    }


    hourglassImage = BookReaderMidlet.loadImage("/hourglass.png");
    menuIcons = BookReaderMidlet.loadImage("/menuicons.png");
    if (menuIcons!=null) {
      // Icons are square, so the strip's width also gives each icon's height.
      iconStep = iconWidth = menuIcons.getWidth();
      iconStep++;
    }
    buffer = new byte[BookReaderMidlet.getInt("chunksize", 0) << 1];

    mode = -1;
    autoInterval = BookReaderMidlet.getInt("as_int", 10000);
    autoMode = BookReaderMidlet.getInt("as_type", 0);
    thread = new Thread(this);
    thread.start();
    busy = false;
  }

    /**
     * Settings are read in order: the text encoding and font are set before seekTo, which rounds
     * to even offsets for two-byte text, and totalLength is set first because seekTo clamps to it.
     * bufferBase is set to -1 so the first seek reads the whole window.
     */
    public final void openBook( String fileName) {
        resetIdleTimer();
        messageExpiry = 0;

    this.bookName = fileName;

    layout.unicode = BookReaderMidlet.getSetting(bookName + "u") != null;
    layout.fontIndex = BookReaderMidlet.getInt(bookName + "cp", 0);
    layout.changeFont(0, true);

    lineEnding = BookReaderMidlet.getInt(bookName + "nl", 10); // default to LF

    // Only the stored "from".."to" range of the file counts as the book; offsets in this class are
    // relative to "from".
    totalLength = BookReaderMidlet.getInt(bookName + "to", 0)
        - BookReaderMidlet.getInt(bookName + "from", 0);
    bufferBase = -1;
    position = 0;

    // Returns to the position saved for this book, or to 0.
    seekTo(BookReaderMidlet.getInt(bookName + "pos", 0));

    // system fields
    autoScrolling = false;
    nextAutoTime = 0;

    // Remembered so the same book can be opened again later.
    BookReaderMidlet.setSetting("lasttext", bookName);
    returnToReading();
        // The anchors of the old page are no longer valid; the next paint records new ones.
        nextPageStart = -1;
        secondLineStart = -1;

    backlightMode = BookReaderMidlet.getInt("idlemode", 0);
    updateBacklight();
    }

  /**
   * Opens the unlock password box, numeric-only when the stored code has only digits; a code with
   * any other char lets the user type letters.
   */
  public final void askPassword() {
    String text = BookReaderMidlet.getSetting("loadcode");
        int dialogMode=TextField.PASSWORD | TextField.NUMERIC;

    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) < '0' || text.charAt(i) > '9') {
                dialogMode -=TextField.NUMERIC;
        break;
      }
    }
        TextBox box = showTextBox(UiStrings.passwordTitle, "", dialogMode, 1);
        box.removeCommand(BookReaderMidlet.cancelCommand);
  }

    /**
     * Searches forward from one byte past position for the string encoded the same way as the
     * book, optionally ignoring case and wrapping to the start, and leaves the view on the match
     * or at the old position. It returns false for an empty string or when nothing is found.
     */
    public final boolean findText(String searchSubstr) {
        if (searchSubstr.length() == 0) {
        return false;
        }

        // a char missing from the table makes it two bytes per char
        boolean unicode = BookReaderMidlet.getSetting(bookName + "u") != null;
        // The pattern needs two bytes per char when the book is two-byte text or when a trial
        // encodeText into a scratch array reports a char missing from the table; the second call
        // below then writes the same two-byte form.
        byte[] searchStrBytes = new byte[searchSubstr.length() << (unicode || encodeText(searchSubstr, new byte[searchSubstr.length() << 1], 0) ? 1 : 0)];
        if (unicode) // the book's text is UTF-16: so is the pattern
            for (int i = 0; i < searchSubstr.length(); i++) {
                // Little-endian UTF-16: low byte first, then high byte.
                searchStrBytes[i << 1] = (byte)searchSubstr.charAt(i);
                searchStrBytes[(i << 1) + 1] = (byte)(searchSubstr.charAt(i) >> 8);
            }
        else
            ReaderCanvas.encodeText(searchSubstr, searchStrBytes, 0);

        boolean caseSensitive = BookReaderMidlet.getSetting("search_casesens") != null;

        // fold the case of the search string
        byte[] trans = BookReaderMidlet.lowerCaseTable;
        if (!caseSensitive) {
            for (int i = 0; i < searchStrBytes.length; i++) {
                // Both the pattern and every text byte are folded through the same table, so the
                // comparison works byte by byte.
                searchStrBytes[i] = (byte) (trans[(searchStrBytes[i]&0xff)]&0xff);
            }
        }

        boolean wrappingSearch = BookReaderMidlet.getSetting("search_wrap") != null;

        int matched;

        // The old position is where the view returns when nothing is found, and the wrapped pass
        // ends there.
        int start = position;
        int curPos;

        matched = 0;
        curPos = start + 1;
        int endPos = totalLength;

        byte[] buf = buffer;
        int buflen = 0;
        int bufpos = 0;
        // seekTo raises "maxpos" as the scan moves, so the stored value is kept here and written
        // back after the scan.
        int reached = BookReaderMidlet.getInt(bookName + "maxpos", 0);

        while (true) {
            if (curPos >= endPos) {
                // endPos equals totalLength only in the first pass, so the search wraps at most
                // once and then stops at the old start.
                if (!wrappingSearch || endPos != totalLength) {
                    break;
                }
                matched = 0;
                curPos = 0;
                endPos = start;
            }
            // Outside the loaded window, which includes going negative after a mismatch backs up,
            // seekTo loads a window holding curPos and the local bounds are taken again.
            if (bufpos >= buflen || bufpos < 0) {
                seekTo(curPos);
                // Bytes past the end of the book are not searched, so the usable length stops at
                // totalLength or at the buffer end, whichever is less.
                buflen = totalLength - bufferBase;
                if (buflen > buf.length) {
                    buflen = buf.length;
                }
                bufpos = curPos - bufferBase;
            }

            // fold the case of the buffer data
            byte data = buf[bufpos];
            if (!caseSensitive) {
                data = trans[data & 0xff];
            }

            if (data == searchStrBytes[matched]) {
                matched++;
                if (matched == searchStrBytes.length) {
                    break;
                }
            } else { // the next try starts one byte past the start of this one
                // Backing up by the matched count and then adding one below gives a plain
                // byte-by-byte search; for example, a failed try at 100 after 3 bytes matched from
                // 97 goes on from 98.
                curPos -= matched;
                bufpos -= matched;
                matched = 0;
            }
            curPos++;
            bufpos++;
        }
        boolean found = false;
        if (matched == searchStrBytes.length) {
            // curPos still points at the last matched byte, since the break skips the increment; a
            // 3-byte match at 10..12 leaves curPos 12 and gives start 10.
            start = curPos - matched + 1;
            found = true;
        }
        BookReaderMidlet.setInt(bookName + "maxpos", reached); // the scan reached no page
        seekTo(start);
        return found;
    }
    /**
     * Checks the typed code against "loadcode"; a match goes back to the book or to the main
     * screen. The first wrong code clears the box and adds a ticker, and a wrong code while the
     * ticker is there exits.
     */
    public final void handleTextBox(TextBox tb) {
        String val = tb.getString();
        if (val.equals(BookReaderMidlet.getSetting("loadcode"))) {
            if (bookName != null) {
                BookReaderMidlet.display.setCurrent(this);
            } else {
                BookReaderMidlet.instance.showMainScreen();
            }
        } else {
            Ticker ticker = tb.getTicker();
            if (ticker == null) {
                tb.setString("");
                tb.setTicker(new Ticker(UiStrings.wrongPassword));
            }else{
                BookReaderMidlet.exit();
            }
        }
    }


    /**
     * Stores "position:comment" under the first free index bookmark key; readers of the value
     * split at the first ':', and the position has no ':' in it, so a comment may contain one.
     */
    private void addBookmark(String comment) {
    int id = 0;
    while (BookReaderMidlet.getSetting(bookName + "bm" + id) != null) {
      id++;
    }
    BookReaderMidlet.setSetting(bookName + "bm" + id,
        (new StringBuffer(Integer.toString(this.position))).append(":")
            .append(comment).toString());
    BookReaderMidlet.display.setCurrent(this);
    showMessage(UiStrings.savedMessage);
  }

    /**
     * Handles commands for the text boxes and lists this canvas opens; commands from a screen that
     * is not shown are ignored. In a text box, OK acts on dialogKind and any other command returns
     * to the book.
     */
    public final void commandAction(Command c, Displayable d) {
        if (!d.isShown()) {
            return;
        }
        if (d instanceof TextBox) {
            TextBox tb = (TextBox) d;

            if (c == BookReaderMidlet.okCommand) {
                if (dialogKind == 5) {
                    if (tb.getString().length()>0) {
                        BookReaderMidlet.setSetting("idle_time", tb.getString());
                    }
                    BookReaderMidlet.display.setCurrent(this);
                }
                else if (dialogKind == 8) {//bookmark name
                    if (tb.getString().length() > 0) {
                        addBookmark(tb.getString());
                    }
                        }else if (dialogKind == 7) {//find
                    if (findText(tb.getString())) {
                        BookReaderMidlet.setSetting("lastsearch", tb.getString());
                        BookReaderMidlet.display.setCurrent(this);
                    }else{
                        tb.setTitle(UiStrings.notFound);
                    }
                }
                else if (dialogKind == 1) {
                    handleTextBox(tb);
                }
                else if (dialogKind == 4 || dialogKind == 3) {
                    if (tb.getString().length() > 0) {
                        int pos = Integer.parseInt(tb.getString());
                        if (dialogKind == 4) {
                            // Percent to offset: 50 with totalLength 200000 gives 100000.
                            pos = (pos * totalLength / 100);
                        }
                        seekTo(pos);
                    }

                    BookReaderMidlet.display.setCurrent(this);
                }
            } else {
                BookReaderMidlet.display.setCurrent(this);
            }
        } else if (c == List.SELECT_COMMAND || c == BookReaderMidlet.selectCommand) {
            String fileName = null;
            // Modes 0, 1 and 3 key their lists by row index; mode 0 rows are book entries whose
            // "N.file" path must still exist if set.
            if (BookReaderMidlet.listMode == 0
                    || BookReaderMidlet.listMode == 1
                    || BookReaderMidlet.listMode == 3) {
                fileName = Integer
                        .toString(BookReaderMidlet.list.getSelectedIndex());
                String bookFile = BookReaderMidlet.getSetting(fileName + ".file");
                if (bookFile == null || BookReaderMidlet.listMode != 0 || FileUtil.exists(bookFile)) {
                    // proceed
                } else {
                    fileName = null;
                }
            } else {
                // Mode 2 is the file browser, which turns the command into a file name.
                fileName = FileUtil.selectedName(c == BookReaderMidlet.selectCommand ? List.SELECT_COMMAND
                        : c);
            }
            if (fileName != null) {
                if (BookReaderMidlet.listMode == 0
                        || BookReaderMidlet.listMode == 2) {
                    // Book keys end with '.', as in "3.", so this book's settings are stored under
                    // names such as "3.pos"; the same book is not opened again.
                    if (!(fileName + ".").equals(this.bookName)) {
                        openBook(fileName + ".");
                    }
                } else if (BookReaderMidlet.listMode == 1
                        || BookReaderMidlet.listMode == 3) {
                    if (BookReaderMidlet.listMode == 3) {
                        // Mode 3 rows are bookmarks, stored under bookName + "bm" + index; mode 1
                        // rows use bookName + index directly, and both hold an offset before ':'.
                        fileName = "bm" + fileName;
                    }
                    String tag = BookReaderMidlet.getSetting(this.bookName + fileName);
                    seekTo(Integer.parseInt(tag.substring(0, tag.indexOf(":"))));
                }
                BookReaderMidlet.display.setCurrent(this);
            }
        } else if (c == BookReaderMidlet.backCommand) {
            if (BookReaderMidlet.listMode != 2) {
                BookReaderMidlet.display.setCurrent(this);
            } else if ("".equals(FileUtil.selectedName(c)) && bookName != null) {
                BookReaderMidlet.display.setCurrent(this);
            }
        } else if (c == BookReaderMidlet.exitCommand) {
            if (BookReaderMidlet.listMode == 0
                    || BookReaderMidlet.listMode == 2) {
                // reset laststart
                BookReaderMidlet.setSetting("lasttext", null);
            }
            BookReaderMidlet.exit();
        }
    }
    /**
     * Builds the info bar text from the "infobar" template, or the time alone when there is none.
     * The first run of '%' becomes the percentage, with one decimal digit for three or more '%',
     * and the first 't' becomes the time; a '=' later splits the text into left and right parts.
     */
    private String formatInfoBar() {
        String infoTemplate = BookReaderMidlet.getSetting("infobar");
        if (infoTemplate == null) {
            return currentTime();
        }
        int pcnt;
        if ((pcnt = infoTemplate.indexOf('%')) != -1) {
            int pLen = 0;
            int mul = 1;
            // The run length sets the scale: one or two '%' give whole percent, and three give
            // tenths through mul 1000.
            while (pcnt + pLen < infoTemplate.length()
                    && infoTemplate.charAt(pcnt + pLen) == '%') {
                pLen++;
                mul *= 10;
            }
            if (mul == 10) {
                mul = 100;
            }
            // Done in long so position times the scale cannot overflow int; position 1234 of 10000
            // with three '%' gives 123.
            int percent = (int)(((long)position * mul) / totalLength);
            String percentStr = Integer.toString(percent);
            // Pads to the run length so 5 tenths becomes "005" and prints as 00.5.
            while (mul > 100 && percentStr.length() < pLen) // a fixed two-digit whole part, as in XX.Y
                percentStr = "0" + percentStr;
            if (percentStr.length() > 2) {
                // "123" becomes "12.3": the first two digits are the whole percent.
                percentStr = percentStr.substring(0, 2) + "."
                        + percentStr.substring(2);
            }

            // The cut starts at the run's last '%', so one '%' sign stays after the number: "%%%"
            // becomes "12.3%".
            infoTemplate = infoTemplate.substring(0, pcnt) + percentStr
                    + infoTemplate.substring(pcnt + pLen - 1);
        }
        if ((pcnt = infoTemplate.indexOf('t')) != -1) {
            infoTemplate = infoTemplate.substring(0, pcnt) + currentTime()
                    + infoTemplate.substring(pcnt + 1);
        }
        return infoTemplate;
    }

    /**
     * Formats the device clock as HH:MM; with the "ampm" setting, hours 13..23 become 1..11 and 0
     * becomes 12, while 12 stays 12.
     */
    public static final String currentTime() {
        StringBuffer timeTxt = new StringBuffer();
        Calendar calendar = Calendar.getInstance();
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        if ((hours > 12 || hours == 0) && BookReaderMidlet.getSetting("ampm") != null) {
            hours = Math.abs(hours - 12); // the hour after midnight is 12
        }
        if (hours < 10) {
            timeTxt.append('0');
        }
        timeTxt.append(hours).append(':');
        int minutes = calendar.get(Calendar.MINUTE);
        if (minutes < 10) {
            timeTxt.append('0');
        }
        timeTxt.append(minutes);
        return timeTxt.toString();
    }

    /**
     * Fills buffer from off with up to len bytes of the book starting at basePos and returns how
     * many were read. An external file named by bookName + "file" is read by absolute offset;
     * otherwise the book comes from resources named bookName plus the chunk number.
     */
    private int readChunk(int basePos, int off, int len) {
        int count = 0;

        String val = BookReaderMidlet.getSetting(bookName + "file");
        if (val != null) {
            count = FileUtil.read(val, buffer, basePos, off, len);
        } else {
            try {
                // Chunk number is the half index: with 4096-byte halves, offset 8192 of book "3."
                // reads resource "/3.2".
                InputStream is = getClass().getResourceAsStream(
                        "/" + bookName + (basePos / (buffer.length >> 1)));
                count = FileUtil.read(is, buffer, off, (buffer.length >> 1));
                // A two-half read gets the next chunk resource only when the first was read to its
                // full length, so a short last chunk stops there.
                if (len > (buffer.length >> 1)
                        && count == (buffer.length >> 1)) {
                    is.close();
                    is = getClass()
                            .getResourceAsStream(
                                    "/" + bookName
                                            + (basePos / (buffer.length >> 1) + 1));
                    count += FileUtil.read(is, buffer, off + (buffer.length >> 1), (buffer.length >> 1));
                }
                is.close();
            } catch (Exception ex) {
                // A missing resource or a failed read leaves 0 bytes counted.
                count = 0;
            }
        }
        return count;
    }

    /**
     * Moves the view to newPos and makes sure the window holds it with room after it, reading from
     * the book when needed. It then hands the layout the offset inside the buffer and raises the
     * stored "maxpos".
     */
    public final synchronized void seekTo(int newPos) {
        if (newPos < 0) {
            newPos = 0;
        } else if (newPos >= totalLength) {
            newPos = totalLength - 1;
        }
        if (layout.unicode) {
            // two-byte chars; ensure char boundaries
            if ((newPos % 2) == 1) {
                newPos--;
            }
        }
        boolean reload = false;
        boolean forward = newPos > position;
        // With no window yet the full read below always happens.
        if (bufferBase < 0) {
            // do initial read
        } else {
            if (newPos < bufferBase) {
                reload = true;
            } else {
                int relpos = newPos - bufferBase;
                // Only when the rest of the book does not fit from relpos is the room left in the
                // buffer checked; under 2000 bytes, the size of scrollPage's backward step, a
                // reload follows.
                if (relpos + (totalLength - newPos) > buffer.length) {
                    reload = buffer.length - relpos < 2000;
                }
            }
        }
        position = newPos;
        if (bufferBase < 0 || reload) {
            // The hourglass is painted at once, before the blocking read starts.
            busy = true;
            repaint();
            serviceRepaints();
            // Rounds down to a half boundary: with 4096-byte halves, offset 7000 gives 4096.
            int bufferOffset = position - (position % (buffer.length >> 1));

            // A first read or a jump of more than one half reads both halves fresh.
            if (bufferBase < 0
                    || ((forward) ? bufferOffset - bufferBase : bufferBase
                    - bufferOffset) > (buffer.length >> 1)) {
                readChunk(bufferOffset, 0, (buffer.length >> 1)  << 1);
            } else {
                // keep the half that is still needed, read the other one
                System.arraycopy(buffer, (forward) ? (buffer.length >> 1) : 0,
                        buffer, (forward) ? 0 : (buffer.length >> 1), (buffer.length >> 1));
                if (forward) {
                    readChunk(bufferOffset + (buffer.length >> 1), (buffer.length >> 1), (buffer.length >> 1));
                } else {
                    readChunk(bufferOffset, 0, (buffer.length >> 1));
                }
            }
            bufferBase = bufferOffset;
            busy = false;
        }
        // The end is given relative to the buffer so the layout stops at the book's end.
        layout.setText(buffer, position - bufferBase, totalLength
                - bufferBase, lineEnding);

        // "maxpos" records the furthest offset reached in the book.
        if (position > BookReaderMidlet.getInt(bookName + "maxpos", 0)) {
            BookReaderMidlet.setInt(bookName + "maxpos", position);
        }
    }

  /**
   * Draws the splash or the hourglass, or else the page, the menu selection box and the info bar
   * for the current mode and text direction. Every paint updates the shared pageLength, lineWidth
   * and the scroll anchors.
   */
  public final void paint(Graphics g) {
      int marginTop, marginLeft, marginDown, marginRight;
      screenWidth = getWidth();
      screenHeight = getHeight();

    if (bookName == null) {
        g.drawString("(c) Sample Author", screenWidth >> 1,
                screenHeight >> 1, Graphics.HCENTER
                | Graphics.BASELINE);

      return;
    }
    if (busy && hourglassImage != null) {
      g.drawImage(hourglassImage, screenWidth >> 1, screenHeight >> 1,
          Graphics.HCENTER | Graphics.VCENTER);
      return;
    }

        marginLeft = BookReaderMidlet.getInt("mgleft", 0);
        marginRight = BookReaderMidlet.getInt("mgright", 0);
        marginTop = BookReaderMidlet.getInt("mgtop", 0);
        marginDown = BookReaderMidlet.getInt("mgbottom", 0);
        byte[] fontParams = layout.fontInfo;
        byte lineMode = fontParams[3];// text orientation

        // 0, 1 = progress line, 2 = full infobar, 3 = none
        int barMode = 3;

      // A message always takes the full bar; the menu shows only the progress line and moves the
      // text aside for the icons on the side that fits the text direction.
      if (messageExpiry!=0) {
          barMode = 2;
      }else if (mode == MENU_MODE) {
        barMode = 0;
          if (lineMode == 0) {
              marginLeft += iconStep;
          } else if (lineMode == 1) {
              marginTop += iconStep;
          } else {
              marginDown += iconStep;
          }
      } else if (mode == READER_MODE && (statusVisible || BookReaderMidlet.getSetting("sbhide")==null)) {
        // only for reader
        barMode = BookReaderMidlet.getInt("sbpos", 0);
      }
        // Makes room for the bar on the side below the text: 2 pixels for the progress line, or
        // one text line plus a pixel for the full bar.
        if (barMode == 1 || barMode == 2) {
        int  minMargin = barMode == 1? 2 : layout.lineHeight+1;
          if (lineMode == 0 && marginDown < minMargin) {
              marginDown = minMargin;
          } else if (lineMode == 1 && marginLeft < minMargin) {
              marginLeft = minMargin;
          } else if (lineMode == 2 && marginRight < minMargin) {
              marginRight = minMargin;
          } else if (lineMode == 3 && marginTop < minMargin) {//upside down
              marginTop = minMargin;
          }
        }
        int lineLenRaw = screenWidth - marginLeft - marginRight;
      int workingHeight = screenHeight - marginTop - marginDown;
      g.setColor(layout.bgColor);
      g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(layout.fgColor);
      g.translate(marginLeft, marginTop);
      g.setClip(0, 0, lineLenRaw, workingHeight);
      // For rotated text a line runs along the screen's height, so line width and page length are
      // swapped.
      if (lineMode == 0) {
          lineWidth = lineLenRaw;
          pageLength = workingHeight;
      } else {
          lineWidth = workingHeight;
          pageLength = lineLenRaw;
      }

      if (mode == MENU_MODE) {
        // Keeps the selection visible: with 5 rows shown, selecting item 7 from scroll 0 sets the
        // scroll to 3.
        if (menuScroll>menuSel){
          menuScroll = menuSel;
        }else if (menuSel>=menuScroll+(pageLength/layout.lineHeight)){
          menuScroll = menuSel-(pageLength/layout.lineHeight)+1;
        }
      }
      drawText(g);

        if (mode ==READER_MODE) {
        // save positions
            if (secondLineStart >= 0) {
                // drawText recorded these as offsets into the buffer; adding bufferBase turns them
                // into book offsets that seekTo accepts.
                secondLineStart += bufferBase;
            }
            if (nextPageStart >= 0) {
                nextPageStart += bufferBase;
            }
      }else if (mode ==MENU_MODE) {
        g.setClip(0,0, screenWidth, screenHeight);
        // The selection box is given in text coordinates; drawBox turns it for rotated text.
        drawBox(g, 0, (menuSel-menuScroll)*layout.lineHeight,
                (lineMode == 0? screenWidth : screenHeight)-1, layout.lineHeight, false);
      }
      g.translate(-marginLeft, -marginTop);
      g.setClip(0, 0, screenWidth, screenHeight);
      if (barMode == 3) {
        return;
      }

      // calculate
        // corner idx: 0=top-left 1=top-right 2=bottom-right 3=bottom-left
        int startCorner = lineMode < 2 ? lineMode : 5 - lineMode;
        // The bar runs from the corner after startCorner, or the one before it for barMode 1 and
        // 2, to the opposite corner; text mode 0 with barMode 1 gives the bottom edge from left to
        // right.
        int endCornerIdx = (startCorner + (barMode == 0 ? 1 : 3))
                % 4;
        int midCornerIdx = (startCorner + 2) % 4;
        int startX = endCornerIdx == 0 || endCornerIdx == 3 ? 0 : screenWidth - 1, endX = midCornerIdx == 0
                || midCornerIdx == 3 ? 0 : screenWidth - 1, startY = endCornerIdx == 0 || endCornerIdx == 1 ? 0
                        : screenHeight - 1, endY = midCornerIdx == 0 || midCornerIdx == 1 ? 0
                                : screenHeight - 1;
    // The full bar shows the message or the info text on the left, the right part of the info text
    // after '=' on the right, and a progress box between them.
    if (barMode == 2) {
        char[] array = null;
        int rightWidth = 0, leftLen = 0;
        if (messageExpiry!=0) {
          // Bitmap fonts draw char table indices, so the message is encoded first and each byte
          // becomes one index char.
          if (fontParams[0]==0) {
              // bitmap font: map through its char table
            byte[] b = new byte[message.length()];
            ReaderCanvas.encodeText(message, b, 0);
            array = new char[b.length];
            for (int i = 0; i < array.length; i++) {
              array[i] = (char) (b[i] & 0xff);
            }
            } else {// system font
            array = message.toCharArray();
            }
            leftLen = array.length;
        } else {
            String infoText = formatInfoBar();
            array = infoText.toCharArray();
            leftLen = infoText.indexOf('=');
            if (leftLen == -1) {
            leftLen = array.length;
          } else {
                rightWidth = layout.charsWidth(array, leftLen + 1,
                  array.length - 1 - leftLen);
          }
        }
        int leftWidth = layout.charsWidth(array, 0, leftLen);

        // A system font draws straight to the bottom corners; the bitmap font goes through the
        // layout at a line position that depends on the text direction.
        if (fontParams[0]!=0) {
            if (leftWidth > 0) {
                g.drawChars(array, 0, leftLen, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            }
            if (rightWidth > 0) {
                g.drawChars(array, leftLen + 1,
                        array.length - 1 - leftLen, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }else{
            int lineWidth = lineMode == 0? screenWidth:screenHeight;
            int x0 = 0, y0 = lineMode==0? screenHeight - layout.lineHeight : lineMode==2? screenWidth - layout.lineHeight : 0;
            if (leftWidth > 0) {
                layout.drawChars(g, array, 0, leftLen,
                        x0, y0,
                        lineWidth, layout.lineHeight);
            }
            if (rightWidth > 0) {
                layout.drawChars(g, array, leftLen + 1, array.length - 1 - leftLen,
                      x0 + (lineWidth - rightWidth), y0,
                        lineWidth, layout.lineHeight);
            }
            g.setClip(0, 0, screenWidth, screenHeight);
        }         // frame bar
        int widthPx = lineMode==0? screenWidth:screenHeight, heightPx = lineMode==0? screenHeight:screenWidth;
        int barTop = heightPx - layout.lineHeight;
        // One pixel of space is kept between each text part and the box.
        if (leftWidth>0) {
            leftWidth++;
        }
        if (rightWidth>0) {
            rightWidth++;
        }
        int barLen = widthPx - leftWidth - rightWidth -1;
        drawBox(g, leftWidth, barTop, barLen, layout.lineHeight-1, false);
        // The filled part grows with the position: barLen 200 at the middle of the book fills 100
        // pixels.
        drawBox(g, leftWidth, barTop,
                (barLen * this.position / totalLength), layout.lineHeight, true);
    } else {
      g.setStrokeStyle(Graphics.DOTTED);
      g.drawLine(startX, startY, endX, endY);

      g.setStrokeStyle(Graphics.SOLID);
      // One of the two differences is zero, so this is the bar length in pixels scaled by
      // position; it is negative when the bar runs left or up, and the line still ends in the
      // right place.
      int signalLength = ((endX - startX) + (endY - startY)) * this.position
          / this.totalLength;
      if (startX != endX) {
        endX = startX + signalLength;
      } else {
        endY = startY + signalLength;
      }
      g.drawLine(startX, startY, endX, endY);
    }
  }

    /**
     * Takes a rectangle in text coordinates and draws it on screen, swapping the axes for text
     * modes 1 and 2; modes 0 and 3 are drawn as given.
     */
    private void drawBox(Graphics g, int x, int y, int width, int height, boolean filled) {
        byte lineMode = layout.fontInfo[3];
        if (lineMode == 1 || lineMode == 2) {
            int tmp = x;
            if (lineMode == 1) {
                x = screenWidth - y - height - 1;
                y = tmp;
            } else {
                x = y;
                y = screenHeight - tmp - width -1;
            }
            int xt = height;
            height = width;
            width = xt;
        }
        if (filled) {
            g.fillRect(x, y, width, height);
        } else {
            g.drawRect(x, y, width, height);
        }
    }

  /**
   * Loops every 300 ms until thread is null; the idle action, message expiry and scrolling run
   * only while the canvas is shown in reader mode. Scroll steps are posted to the event thread,
   * not run here.
   */
  public final void run() {
    while (thread != null) {
        if (isShown() && this.mode ==READER_MODE) {
        long now = System.currentTimeMillis();
        String action = BookReaderMidlet.getSetting("idle_action");
        // "idle_time" is in minutes: the default 30 means 1800000 ms without a key.
        if (action!=null && now - lastActivity > BookReaderMidlet.getInt("idle_time", 30)*60*1000) {
          if ("exit".equals(action)) {
            BookReaderMidlet.exit();
          }else if ("".equals(action)) {
            // darken but not off
            backlightMode = 1;
            updateBacklight();
          }
        }

        // showMessage sets the expiry two ticks ahead, so a message lasts about 0.6 to 0.9 s
        // unless a key clears it sooner.
        if (messageExpiry < tick && messageExpiry>0) {
          messageExpiry = 0;
          repaint();
        }
        // A held scroll key makes one step every pass until keyReleased clears scrollDirection.
        if (!autoScrolling && scrollDirection != 0 && BookReaderMidlet.getSetting("contscroll")!=null) {
            final int dir = scrollDirection;
            BookReaderMidlet.display.callSerially(new Runnable() { // the step runs on the event thread, in turn with paint and the keys
              public void run() {
                scrollByKey(dir);
                scrollHeld = true;
                repaint();
              }
            });
        } else if (autoScrolling) {
          if (nextAutoTime < now) {
            // Page mode waits the whole interval per step, and line mode splits it over the lines
            // of a page: 10000 ms with 10 lines gives a step every 1000 ms.
            nextAutoTime = now + (autoMode == 1 ? autoInterval : autoInterval / (pageLength/layout.lineHeight));
            BookReaderMidlet.display.callSerially(new Runnable() { // the step runs on the event thread, in turn with paint and the keys
              public void run() {
                if (autoMode != 2) {
                  scrollToAnchor(autoMode == 1);
                }
                // Keeps the backlight lit, since setBacklight only asks for 60 seconds at a time.
                if (backlightMode == 2) {
                  updateBacklight();
                }
                repaint();
              }
            });
          }
        }
      }
      try {
        Thread.sleep(300L);
      } catch (Exception ex) {
      }
      tick++;
    }
  }

    /**
     * Opens a text box of up to 50 chars with OK and back commands and records kind in dialogKind
     * so commandAction knows what to do with the result; a null default becomes "0" for numeric
     * boxes and "" otherwise.
     */
    public final TextBox showTextBox(String promptText,
                                     String defaultVal, int flags, int kind) {
        if (null == defaultVal) {
            defaultVal = (flags & TextField.NUMERIC) != 0 ? "0" : "";
        }
    TextBox tb = new TextBox(promptText, defaultVal,
        50, flags);
    tb.addCommand(BookReaderMidlet.okCommand);
        tb.addCommand(BookReaderMidlet.backCommand);
    tb.setCommandListener(this);
        dialogKind = kind;
    BookReaderMidlet.display.setCurrent(tb);
    return tb;
  }

  /**
   * Mode 0 leaves the backlight alone; mode 1 turns it off and mode 2 turns it on.
   */
  public final void updateBacklight() {
    if (backlightMode != 0) {
      setBacklight(backlightMode==2);
    }
  }
  public final void setBacklight(boolean bright) {
    // flashBacklight(0) stops any lighting, and 60000 lights it for a minute.
    BookReaderMidlet.display.flashBacklight(bright ? 60000 : 0);
  }

    /**
     * A quick tap of a scroll key under "contscroll" makes one step here, since the background
     * loop had no chance to set scrollHeld; releasing a key also closes an info screen opened with
     * closeOnRelease or hides the forced status bar.
     */
    public final void keyReleased(int keyCode) {
        if (scrollDirection!=0 && ! scrollHeld && BookReaderMidlet.getSetting("contscroll")!=null) {
            this.scrollByKey(scrollDirection);
            repaint();
        } else if (this.mode ==INPUT_MODE && this.closeOnRelease) {
                returnToReading();
        }else if (statusVisible) {
            statusVisible = false;
            repaint();
        }
        resetIdleTimer();
    }

  /**
   * Every key first clears the message and held-key scrolling; input mode eats the key. Otherwise
   * the key becomes an index in a table that follows the text direction, and the index or raw code
   * picks an action from settings.
   */
  public final void keyPressed(int keyCode) {
        resetIdleTimer();
      messageExpiry =0;
      scrollDirection = 0;
        if (mode ==INPUT_MODE) {
        if (inputKind == 2) {
        // keys 1, 2, 3 pressed in sequence unlock
        if (keyCode - '1' == keyCount) {
          keyCount++;
        } else {
          keyCount = 0;
        }
        if (keyCount == 3) {
          returnToReading();
          if (BookReaderMidlet.getSetting("loadcode")!=null) {
            askPassword();
          }

        } else {
          String inputText = UiStrings.unlockPrompt;
          if (keyCount==0) {
            inputText += "\n_\n";
          }else if (keyCount==1) {
            inputText += "\n1_\n";
          }else{
            inputText += "\n12_\n";
          }

          // The prompt is redrawn with the digits typed so far and a cursor, and the backlight
          // goes off while locked.
          startInput(inputText, 2, false);
          setBacklight(false);
        }
      } else if (inputKind == 0) {
        if (keyCode == '#') {
          returnToReading();
        } else {
          startInput(UiStrings.keyCodeLabel + keyCode + '\n' + UiStrings.closeHint, 0, false);
        }
      }else{
        // enter
        returnToReading();
      }
      repaint();
      return;
    }
    statusVisible = false;

    int gameAction = 0;
    try {
      gameAction = getGameAction(keyCode);
    } catch (Exception ex) {
    }

      if (keyCode >= '0' && keyCode <= '9' || keyCode=='#' || keyCode=='*') {
          // Digit, '*' and '#' keys keep their own code unless they stand for a direction or fire,
          // except that "rawdigits" always keeps the code.
          if (BookReaderMidlet.getSetting("rawdigits")!=null || gameAction ==0 || gameAction > Canvas.FIRE) {
            gameAction = keyCode;
        }
      }
      String keyChars;
      // In the menu a digit's index is its value, so handleMenuKey can match it against item keys.
      if (this.mode ==MENU_MODE && gameAction >= '0' && gameAction <= '9') {
        keyChars = "0123456789";
      }else if (layout.fontInfo[3] == 0) {
          // Each table lists the same logical keys; the digit and direction order changes with the
          // text direction so keys stay in the same place relative to the rotated text.
          keyChars = "0123456789*#\010\005\001\002\006";
      } else if (layout.fontInfo[3] == 1) {
          keyChars = "0369258147*#\010\006\005\001\002";
      } else {
          keyChars = "0741852963*#\010\001\002\006\005";
      }
      int keyIdx = keyChars.indexOf(gameAction);


      // Action lookup order: "codeverb." by raw code first, then during timed scrolling "as_verb."
      // by index, then "keyverb." by index.
      String action = BookReaderMidlet.getSetting("codeverb." + keyCode);
      if (this.mode ==MENU_MODE) {
        if (backlightMode==1) {
          updateBacklight();
        }
        if ("closemenu".equals(action)) {
          returnToReading();
        }else{
          if ("select".equals(action)) {
            // Index 12 is the menu's select key.
            keyIdx = 12;
          }
          handleMenuKey(keyIdx);
        }
        repaint();
        return;
      }
      if (autoScrolling) {
        String modeAction = BookReaderMidlet.getSetting("as_verb." + keyIdx);
        if (modeAction!=null) {
          action = modeAction;// overrides mode
        }
      }
      if (action == null) {
        action = BookReaderMidlet.getSetting("keyverb." + keyIdx);
      }

      if (action != null) {
        if (action.startsWith("item.")) {
          // "item.N" runs menu item N directly, by its global index.
          activateItem(Integer.parseInt(action.substring(5)));
        } else if (action.equals("up")) {
          scrollDirection = 1;
        } else if (action.equals("down")) {
          scrollDirection = 2;
        } else if (action.equals("pgup")) {
          scrollDirection = 3;
        } else if (action.equals("pgdn")) {
          scrollDirection = 4;
        } else if (action.equals("select")) {
          autoScrolling = false;
          openMenu(0, 0);
        }
        // Without "contscroll" one step happens now; with it, the background loop and keyReleased
        // make the steps.
        if (scrollDirection != 0 && BookReaderMidlet.getSetting("contscroll")==null) {
            scrollByKey(scrollDirection);
            scrollDirection = 0;
        }
        repaint();
      }
      updateBacklight();
  }


    /**
     * Also stops held-key scrolling, so any key event ends it.
     */
    public final void resetIdleTimer() {
        lastActivity = System.currentTimeMillis();
        scrollDirection = 0;
        scrollHeld = false;
    }

    /** direction: 1=up 2=down 3=page up 4=page down */
  private synchronized void scrollByKey(int direction){

    // "inv_scrollby" swaps line and page steps in both directions; up moves back through
    // scrollPage and down moves to an anchor from the last paint.
    if (direction==1|| direction==3) {
        scrollPage((direction==3) ^
                (BookReaderMidlet.getSetting("inv_scrollby")!=null));
    }else{
        scrollToAnchor((direction==4) ^
                (BookReaderMidlet.getSetting("inv_scrollby")!=null));
    }
  }

  /**
   * Moves back one line or one page; since lines can only be laid out forward, it lays out from
   * 2000 bytes earlier and keeps the starts of the last scrollLines lines in a ring until reaching
   * the line that passes the old position. It does nothing at offset 0.
   */
  private void scrollPage(boolean wholePage) {
    if (this.position <= 0) {
      return;
    }
    int scrollLines = 1;
    if (wholePage) {
            // A page step uses the lines of a page, plus a partial bottom line with "incbotln",
            // minus one with "spareline", the same count drawText uses.
            scrollLines = (pageLength/layout.lineHeight);
      // fix to include bottom line when there pixels at bottom
            if (BookReaderMidlet.getSetting("incbotln") != null && (pageLength % layout.lineHeight) != 0) {
        scrollLines++;
      }
      // fix to restore spare line at bottom of page
            if (BookReaderMidlet.getSetting("spareline") != null) {
        scrollLines--;
      }
    }

    int initialPos = this.position;
    seekTo(this.position - 2000);
        int linesArray[] = new int[scrollLines];
      int count = 0;// counter for array
      boolean overflow = false;
    while (true) {
      int lineStart = layout.offset + bufferBase;
      layout.nextLine(lineWidth);
        int lineEnd = layout.offset + bufferBase;
        if (lineEnd > initialPos) {
          // count is the slot after the newest entry, so moving back scrollLines slots gives the
          // start that many lines earlier; with 3 slots and starts s0..s4 stored, count is 2, -1
          // wraps to slot 2, and that holds s2, three lines back.
          count = count - scrollLines;
              if (count < 0) {
                    // Before the ring has wrapped, fewer lines exist than asked for, so the
                    // earliest recorded start is used.
                    count = overflow ? linesArray.length + count : 0;
          }
                int screenPos = linesArray[count];
          // forced GC to enlarge free heap
          System.gc();
          seekTo(screenPos);
          break;
      }
          // save lines into array
          if (count >= linesArray.length) {
              count = 0;
        overflow = true;
      }
      linesArray[count++] = lineStart;
    }
  }

  /**
   * Moves to the page or second-line start recorded by the last paint; there is none after
   * openBook until the next paint, or when the page reached the end of the book.
   */
  private void scrollToAnchor(boolean wholePage) {
        if (nextPageStart != -1) {
            this.seekTo(wholePage ? nextPageStart : secondLineStart);
        }
  }

  /**
   * Reloads the layout's line break options, which may have changed in the menu.
   */
  private void loadSettings() {
    layout.breakCount = BookReaderMidlet.getInt("tibrcnt", 2);
      layout.hyphenate = BookReaderMidlet.getSetting("hyphenate") !=null;
      layout.justify = BookReaderMidlet.getSetting("justify") != null;
  }

    /**
     * Returns the first screen line as a string, up to 30 bytes and stopping at CR or LF, for
     * bookmark names and search defaults. It needs the secondLineStart of the last paint to be
     * past position, or it returns "".
     */
    public final String readLine() {
    boolean unicode = BookReaderMidlet.getSetting(bookName + "u") != null; // the book's flag, not the menu's on the layout
    String data = "";
    int dataStart = position - bufferBase;
      int range = secondLineStart - position;
    if (dataStart>=0 && range>0) {
      if (range>30) {
            range = 30;
        }
      if (unicode) {
          // Two bytes per char, so 30 bytes give at most 15 chars.
          range >>= 1;
      }
      char[] temp = new char[range];
      int pos =0;
      while (range-->0) {
          // Two-byte text is little-endian; single bytes are indices into the layout's char table.
          int character = unicode ? (buffer[dataStart++] & 0xff) | (buffer[dataStart++] << 8)
                  : TextLayout.charTable[buffer[dataStart++] & 0xff];
        if (character==10||character==13) {
          break;
        }
        temp[pos++] = (char)character;
      }
      data = new String(temp, 0, pos);
    }
    return data;
  }

    /**
     * Encodes text through the layout char table; if a char is missing there,
     * writes two bytes per char instead and returns true.
     */
    public static final boolean encodeText(String text,
                                           byte[] buf, int i) {
        // The char table as a string, so indexOf finds each char's index, which becomes its byte.
        String layoutLookup = new String(TextLayout.charTable);
        int idx;
        for (int y = 0; y < text.length(); y++) {
            idx = layoutLookup.indexOf(text.charAt(y));
        if (idx<0) {
            // The first y chars were written one byte each, so i goes back to the start and the
            // whole text is rewritten in two-byte form; a missing third char rewinds by 2 and
            // writes six bytes. The buffer must therefore hold twice the text length.
            i -= y; // two bytes per char from the start
            for (int a=0; a < text.length(); a++){
                buf[i++] = (byte) (text.charAt(a)&0xff);
                buf[i++] = (byte)(text.charAt(a)>>8);
          }
          return true;
        }
        // Only the low 8 bits of the index are stored.
        buf[i++] = (byte) (idx & 0xff);
      }
      return false;
    }

  /**
   * Shows text in the full info bar for about two ticks; see the check in run.
   */
  private void showMessage(String text) {
    message = text;
    messageExpiry = tick + 2;
    repaint();
  }

    /**
     * Switches to input mode and lays out title from inputBuf; the line end is LF, so '\n' in a
     * prompt breaks the line.
     */
    private void startInput(final String title, int kind, boolean closeOnRelease) {
        this.closeOnRelease = closeOnRelease;
    this.mode = INPUT_MODE;
        inputKind = kind;

    loadSettings();

    // The prompt's encoding sets the layout's mode, which returnToReading sets back from the
    // book's flag.
    layout.unicode = encodeText(title, inputBuf, 0);
        layout.wrapMode = 2;
    // Length in bytes: doubled when encodeText fell back to two-byte form.
    layout.setText(inputBuf, 0, (title.length() << (layout.unicode?1:0)),
            10);
    }

  /**
   * Puts the layout back to the book after the menu or an input screen changed its text, encoding
   * and wrap mode, and stores the font chosen for this book.
   */
  private void returnToReading() {
    loadSettings();
    lastActivity = System.currentTimeMillis();

        BookReaderMidlet.setInt(bookName + "cp", layout.fontIndex);
    layout.unicode = BookReaderMidlet.getSetting(bookName + "u") != null;
        layout.wrapMode = BookReaderMidlet.getInt("wrap", 2);
        mode = READER_MODE;
      layout.setText(buffer, position - bufferBase, totalLength - bufferBase, lineEnding);
    repaint();
  }

    /**
     * Opens menu number menu with item pos selected; the menu text itself is laid out by drawText
     * at the next paint, with no wrapping and the menu's own encoding.
     */
    private void openMenu(int menu, int pos) {
        loadSettings();
        menuId = menu;
        menuScroll = 0;
        menuSel = pos;
    detailsFlag = false;
    layout.unicode = unicodeMode;
        layout.wrapMode = 0;
        this.mode = MENU_MODE;
    repaint();
  }

    /**
     * index counts items over all menus; a submenu entry opens that menu, and a command first
     * opens its parent with the item selected so menuId is right for runAction. When the command
     * finishes without leaving the menu, the reader returns.
     */
    private void activateItem(int index) {
        int idx = index*3;
        short submenu = menuItems[idx];
        if (submenu >= 0) {// is sub-menu
            openMenu(submenu, 0);
        }else{
            short parent = menuItems[idx + 1];
            // open menu and jump to the command
            openMenu( parent, index-menuTable[3*parent+1]);
            detailsFlag = true;
            if (runAction(index) && this.mode ==MENU_MODE) {
                this.returnToReading();
        }
    }
  }

    /**
     * Index 16 and 14 move the selection down and up with wrapping, 15 goes to the menu that holds
     * the parent item, and 12 or 13 pick the selection. Indices 0..11 pick the item whose text
     * starts with that digit, '*' or '#'; settings are saved once the menu is left.
     */
    private void handleMenuKey(int keyIdx) {
        if (keyIdx == 16) {
            if (menuSel < menuTable[menuId*3+2]-1){
        menuSel++;
      }else{
        menuSel = 0;
      }
        } else if (keyIdx == 14) {
            if (menuSel > 0) {
        menuSel--;
        }else{
            menuSel = menuTable[menuId*3+2]-1;
      }
        }else if (keyIdx == 15) {
            short parentItem = menuTable[3*menuId];
        if (parentItem == -1) {
          returnToReading();
        }else{
                // A menu's parent item belongs to another menu; that menu is opened with the
                // parent item selected.
                short parent = menuItems[parentItem*3+1];
            openMenu( parent, parentItem-menuTable[3*parent+1]);
        }
        }else if (keyIdx <= 12 || keyIdx == 13) {
            int idx = menuSel;
        if (keyIdx < 12) {
            idx = -1;
            // 10 = '*', 11 = '#', 0..9 = digits
            int c = keyIdx == 11 ? '#' : keyIdx == 10 ? '*' : keyIdx > 9 ? -1 : '0' + keyIdx;
          if (c >= 0) {
                    for (int i = 0; i < menuTable[menuId*3+2]; i++) {
                        // Each item text starts with its key char; in two-byte menu text the char
                        // is two bytes, so the high byte must also be 0.
                        short textPos = menuItems[menuTable[menuId*3+1]*3+2+i*3];
                        if (c == menuText[textPos] && (!unicodeMode || menuText[textPos+1] == 0)) {
                            idx = i;
              break;
            }
          }
        }
        }
            if (idx >= 0) {
                menuSel = idx;
                int itemIndex = menuTable[menuId*3+1]+idx;
                short submenu = menuItems[itemIndex*3];
                if (submenu >= 0) {// is a menu
                    openMenu(submenu, 0);
                }else if (runAction(itemIndex) && this.mode ==MENU_MODE) {
                        returnToReading();
          }
        }
    }
    if (this.mode !=MENU_MODE) {
      BookReaderMidlet.saveSettings(false);
    }
  }

    /**
     * Fills the shared list with the comments of this book's bookmarks, removes leftover rows and
     * shows it in mode 3, where a row index names a bookmark. It returns false when there are
     * none, which keeps the menu open.
     */
    private boolean showBookmarks() {
        BookReaderMidlet.list.setTitle(UiStrings.bookmarksTitle);
      int index = 0;
    // Bookmark indices are read in order until the first missing one.
    for (index = 0; true; index++) {
      String data = BookReaderMidlet.getSetting(bookName + "bm"
          + index);
      if (data == null) {
        break;
      }
      BookReaderMidlet.setListItem(index, data.substring(data.indexOf(":") + 1),
          null);
    }
    if (index==0) {
      return false;
    }else{
        BookReaderMidlet.list.setSelectedIndex(0, true);
      while (index < BookReaderMidlet.list.size()) {
        BookReaderMidlet.list.delete(index);
      }
        BookReaderMidlet.showList(3);
    }
    return true;
  }

    /**
     * Carries out a menu command by global item index, first applying any setting bound to the
     * item. The return value says whether to leave the menu, and timed scrolling is stopped unless
     * the command clears disableAuto. The checks by menuId come before several index checks, so
     * every item of menu 3, 5 or 8 goes to that menu's branch.
     */
    private boolean runAction(int index) {
        boolean actionDone = true;
    boolean disableAuto = true;

    restoreSetting(index);

        if (index==18) {
            actionDone = showBookmarks();
        }else if (index==16) {
            showTextBox(UiStrings.bookmarkTitle, readLine(), TextField.ANY, 8);
        } else if (index == 17) {
            String lineData = readLine();
            if (lineData.length() != 0) {
                addBookmark(lineData);
            } else {
                actionDone = false;
            }
        }else if (index==19) {
            BookReaderMidlet.setSetting(bookName + "storedpos", Integer.toString(position));
            showMessage(UiStrings.savedMessage);
        } else if (index == 20) {
            seekTo(BookReaderMidlet.getInt(bookName + "storedpos",
                    position));
      } else if (index == 21) {
      int bidx = 0;
      // Removal stops at the first missing index, as addBookmark fills the first free one.
      while (true) {
        String bkey = bookName + "bm" + bidx;
        if (BookReaderMidlet.getSetting(bkey) == null) {
          break;
        }
        BookReaderMidlet.setSetting(bkey, null);
        bidx++;
      }
        }else if (menuId == 3) {
            // These two items do nothing here and keep the menu open.
            if (index == 25 || index == 26) {
                actionDone = false;
      } else {
        String data = null;
        // Item 23 opens the search box with the current line; item 24 searches again for the last
        // string, and with none stored it opens an empty search box.
        if (index == 23) {
          // search dialog prefilled with the current line
                    data = readLine();
                    index = 22;
        }else if ((index == 24 || index == 22)
            && (data = BookReaderMidlet.getSetting("lastsearch"))== null){
          data = "";
                    index = 22;
        }
                if (index == 24) {
          findText(data);
                } else if (index == 22) {
                    showTextBox(UiStrings.searchTitle, data, TextField.ANY, 7);
                }
            }
        }else if (menuId == 5) {
            if (index == 37 || index == 36) {
                disableAuto = false;
                // Item 36 cycles 0, 1, 2, 0; item 37 always turns the light off.
                if (index == 36) {
                    backlightMode++;
                    if (backlightMode > 2) {
                        backlightMode = 0;
                    }
        } else {
                    backlightMode = 1;
        }
                showMessage(backlightMode == 0 ? UiStrings.lightDefault
                        : (backlightMode == 2 ? UiStrings.lightOn
                        : UiStrings.lightOff));
        }
        updateBacklight();
                BookReaderMidlet.setInt("idlemode", backlightMode);
            }else if (menuId == 8) {
                disableAuto = false;
                if (index==55) {
                    int newFlag = BookReaderMidlet.getInt("sbpos", 0);
          newFlag++;
                    // The bar position cycles 0, 1, 2.
                    if (newFlag>2) {
                        newFlag = 0;
          }
                    // infobar position
                    BookReaderMidlet.setInt("sbpos", newFlag);
                }else if (index==56) {
            this.statusVisible = true;
        }
        } else if (index == 8) {
            this.busy = true;
          repaint();
          serviceRepaints();
            BookReaderMidlet.saveSettings(false);
            this.busy = false;
            // A null Displayable asks to move the app to the background.
            Display.getDisplay(BookReaderMidlet.instance).setCurrent(null);
        } else if (index == 1) {
            this.busy = true;
          repaint();
          serviceRepaints();
          BookReaderMidlet.exit();
        } else if (index == 9) {
            keyCount = 0;
            startInput(UiStrings.unlockPrompt + "\n_", 2, false);
            setBacklight(false);
        } else if (index == 44) {
            int newVal = BookReaderMidlet.getInt("wrap", 2);
            newVal++;
            // The wrap mode cycles 0..4 and is applied by returnToReading.
            if (newVal > 4)
              {
                newVal = 0;
              }
            BookReaderMidlet.setInt("wrap", newVal);
      } else if (index == 10) {
        seekTo(0);
        } else if (index == 11) {
            returnToReading();
          // Seeks to the end and then one page back, so the last page fills the screen.
          seekTo(totalLength - 2);
        scrollPage(true);
      }else if (index == 68) {
            showTextBox(UiStrings.idleTimeTitle, Integer.toString(BookReaderMidlet.getInt("idle_time", 30)), TextField.NUMERIC, 5);
      } else if (index == 12) {
            showTextBox(UiStrings.percentTitle,
                    Integer.toString(this.position * 100 / totalLength),
                    TextField.NUMERIC, 4);
      }else if (index == 13) {
            showTextBox(UiStrings.positionTitle,
                    Integer.toString(this.position), TextField.NUMERIC, 3)
                    .setTicker(new Ticker("0-" + (totalLength - 1)));
      }else if (index == 15) {
            if (BookReaderMidlet.getSetting("1.0")==null) {
          actionDone = false;
        } else {
            BookReaderMidlet.instance.fillBookList(false, bookName);
            BookReaderMidlet.setSetting(bookName + "pos", Integer.toString(position));
            BookReaderMidlet.showList(0);
      }
        }else if (index == 14) {
        if (BookReaderMidlet.getSetting(bookName+"1")==null) {
          actionDone = false;
        } else {
            BookReaderMidlet.instance.fillPartList(bookName, null);
            BookReaderMidlet.showList(1);
        }
      }else if (index == 7) {
        String fn = BookReaderMidlet.getSetting(this.bookName + "file");
            FileUtil.browse(fn != null ? fn : this.bookName);
        } else if (index == 61) {
            // The line end byte switches between LF and CR and is saved for this book.
            lineEnding = lineEnding == 10 ? 13 : 10;
            BookReaderMidlet.setInt(this.bookName + "nl", lineEnding);
            }else if (menuId == 7) {
      // The hourglass stays shown while colors, line spacing or the font change, and busy is
      // cleared even when that throws.
      try {
        this.busy = true;
        repaint();
        serviceRepaints();
        System.gc();
        if (index == 49){
                    BookReaderMidlet.setSetting("invcol." + layout.fontIndex, "");
        } else if (index == 50) {
                    BookReaderMidlet.setSetting("uicolors." + layout.fontIndex, "");
        } else if (index == 47 || index == 48) {
                    int val = BookReaderMidlet.getInt("intlin." + layout.fontIndex, 0);
                    // Item 47 adds one to the line spacing of the current font and 48 takes one
                    // away; the new value is shown.
                    val += (index == 47 ? 1 : -1);
                    BookReaderMidlet.setInt("intlin." + layout.fontIndex, val);
                    showMessage(Integer.toString(val));
        }
        int fontStep = 0;
        if (index == 45){
          fontStep = -1;
        }else if (index == 46) {
          fontStep = 1;
        }
        // fontStep -1 and 1 move through the fonts; 0 reloads the current one with its new
        // settings.
        layout.changeFont(fontStep, false);
      }finally{
        this.busy = false;
      }
        }else if (index == 76) {
            startInput(UiStrings.keyTestPrompt + '\n' + UiStrings.closeHint, 0, false);
        } else if (index == 75) {
      disableAuto = false;
      StringBuffer info = new StringBuffer();
            int startOffset = BookReaderMidlet.getInt(this.bookName + "from", 0);
            int endOffset = BookReaderMidlet.getInt(this.bookName + "to", 0);
            int size = BookReaderMidlet.getInt(this.bookName + "total", 0);
            info.append(currentTime()).append('\n').append(UiStrings.positionLabel)
                    .append(this.position).append('/').append(this.totalLength).append(" (")
                    .append(this.position * 100 / this.totalLength).append("%)\n");

            // File offsets are shown only when the book covers part of its file.
            if (startOffset != 0 || endOffset != size) {
                info.append(UiStrings.filePositionLabel)
                        .append(startOffset + this.position).append('/').append(size).append('\n');
      }
            if (BookReaderMidlet.getSetting(bookName + "1") != null) {
                info.append(UiStrings.partPositionLabel)
                        .append(startOffset+this.position).append('/').append(0).append('\n');
      }
            info.append("freemem:" + Runtime.getRuntime().freeMemory())
                    .append('\n');
      String support = System.getProperty("microedition.io.file.FileConnection.version");
      if (support != null) {
                info.append("file support:").append(support).append('\n');
      }

            info.append("" + BookReaderMidlet.getSetting("fileaccess.log"))
                    .append('\n');
            // Passing detailsFlag makes a screen opened by a direct key binding close on key
            // release.
            startInput(info.toString(), 1, detailsFlag);
        } else if (this.menuId == 10) {
      disableAuto = false;
            int step = BookReaderMidlet.getInt("as_step", 1000);
            if (index == 62) {
                // The interval does not drop below the step or rise far past 30000 ms.
                if (this.autoInterval > step) {
                    this.autoInterval -= step;
                }
                showMessage(Integer.toString(this.autoInterval));
            } else if (index == 63) {
                if (this.autoInterval < 30000) {
                    this.autoInterval += step;
                }
                showMessage(Integer.toString(this.autoInterval));
            } else if (index == 67) {
                disableAuto = true;
            } else if (index == 66) {
        this.autoScrolling = !this.autoScrolling;
      }
            // Every item of this menu other than 66 turns timed scrolling on, and 67 then has it
            // switched off by disableAuto below.
            if (index != 66) {
        this.autoScrolling = true;
      }
            this.autoMode = BookReaderMidlet.getInt("as_type", 0);

            BookReaderMidlet.setInt("as_int", this.autoInterval);
      }
      if (disableAuto) {
        this.autoScrolling = false;
      }
    return actionDone;
  }


  /**
   * Lays out and draws one page of lines in the current text direction; in reader mode it records
   * the anchors, and in menu mode it lays out the visible items and draws their icons. The layout
   * offset is put back at the end so the next paint draws the same page.
   */
  private final void drawText(Graphics g) {
      int ypos = 0, itemIndex = 0, iconPosX = 0, iconPosY = 0, iconShiftX = 0,
              iconShiftY = 0;
    byte lineMode = layout.fontInfo[3];
    int lineStep = layout.lineHeight;

    g.setFont(layout.font);
    // Text mode 1 fills lines from the far end backward, so the line position starts one font
    // height from the end and steps back.
    if (lineMode != 0) {
        ypos = pageLength;
        if (lineMode == 1) {
          ypos -= layout.fontHeight;
          lineStep = -lineStep;
        } else {
          ypos = 0;
        }
    }
      // The same line count scrollPage uses for a page step.
      int lineCount = pageLength / layout.lineHeight;
      if (BookReaderMidlet.getSetting("incbotln") != null && (pageLength % layout.lineHeight) != 0) {
      lineCount++;
    }

      int spareLines = 0;
    if (mode ==READER_MODE) {
      spareLines = BookReaderMidlet.getSetting("spareline") != null ? 1 : 0;

        this.nextPageStart = -1;
        this.secondLineStart = -1;
    } else if (mode ==MENU_MODE) {
        if (this.menuIcons!=null) {
            // The icon sits in the margin before each menu line, centred in the line height; the
            // other text directions put it on their own side and step it along the other axis.
            iconPosX = -iconStep;
            iconPosY = (lineStep - iconWidth) / 2;
            if (iconPosY < 0) {
              iconPosY = 0;
            }
            iconShiftX = 0;
            iconShiftY = lineStep;
            if (lineMode==1) {
                iconShiftX = lineStep;
                iconShiftY = 0;
                iconPosX = screenWidth + lineStep + 1 - iconPosY;
                iconPosY = -iconStep;
            } else if (lineMode ==2) {
                iconPosX = iconPosY;
                iconPosY = screenHeight - iconWidth;
                iconShiftX = lineStep;
                iconShiftY = 0;
            }
        }
        itemIndex = menuTable[menuId*3+1] + this.menuScroll;
        int menuLast = menuText.length;
      if (menuId<13) {
              // The visible items end where the next menu's first text begins; the last menu runs
              // to the end of menuText.
              menuLast = menuItems[menuTable[(menuId+1)*3+1]*3+2];// text start of the next menu
      }
        layout.setText(menuText, menuItems[itemIndex*3+2], menuLast, 10);
    }
      int startPos = layout.offset;
      while (lineCount-->0) {
          int res = layout.nextLine(lineWidth);
      // A negative result means no more lines; only positive results are drawn.
      if (res < 0) {
        break;//end
      }
      if (res > 0) {
          layout.drawLine(g, res, ypos, lineWidth, pageLength);
      }
      if (mode ==READER_MODE) {
        if (this.secondLineStart == -1) {
            // The offset after the first line, where a one-line scroll down starts.
            this.secondLineStart = layout.offset;
        }
          // lineCount holds the lines left after this one, so with "spareline" the next page
          // begins after the second-to-last line and it stays on screen.
          if (lineCount == spareLines) {
            this.nextPageStart = layout.offset;
        }
      }else if (mode ==MENU_MODE) {
        if (this.menuIcons!=null) {
          int offset = iconOffset(itemIndex);
          if (offset>=0) {
              g.setClip(iconPosX, iconPosY, menuIcons.getWidth(), menuIcons.getWidth());
              g.drawImage(this.menuIcons, iconPosX, iconPosY - offset, Graphics.TOP | Graphics.LEFT);
              g.setClip(0,0, screenWidth, screenHeight);
          }
        }

          iconPosY += iconShiftY;
        iconPosX += iconShiftX;
      }
        ypos += lineStep;
        itemIndex++;

      }
      if (mode == READER_MODE) {
        // With no next page start, the end of the book is on screen, so it counts as read to the
        // end.
        if (this.nextPageStart == -1) {
            BookReaderMidlet.setInt(bookName + "maxpos", totalLength);
        }
    }
    layout.offset = startPos;
  }

    /**
     * Returns the pixel offset of an item's icon in the strip, or -1 for none: submenus get icon
     * 0, and command items bound to a setting get icon 1 or 2 for a toggle and 3 or 4 for a
     * choice, by the setting's current value.
     */
    private int iconOffset(int itemIndex) {
        short icon = menuItems[itemIndex*3];
        // icon<0 - dynamic icon (command bound)
        int menuIconNo = -1;
        if (icon >= 0) {// submenu
            menuIconNo = 0;
        }else if (icon < -1) {
            String settingData = BookReaderMidlet
                    .getSetting("" + itemIndex);
            if (settingData != null) {
                // A trailing "(r)" is removed before the setting name is used.
                if (settingData.endsWith("(r)")) {
                    settingData = settingData.substring(0,settingData.length()-3);
                }
                if (icon == - 2) {// toggle option
                    menuIconNo = BookReaderMidlet.getSetting(settingData) == null
                            ? 2 : 1;
                } else if (icon ==-3) {// choice option
                    int slashPos = settingData.indexOf('/');
                    if (slashPos>0) {
                        String key = settingData.substring(0, slashPos);
                        String val = settingData.substring(slashPos+1);
                        // A "(null)" ending marks the choice that counts as selected while the key
                        // is not set.
                        boolean defNull = val.endsWith("(null)");
                        if (defNull){
                            val = val.substring(0, val.length() - 6);
                        }
                        String exist = BookReaderMidlet.getSetting(key);
                        menuIconNo = exist ==null && defNull
                                || val.equals(exist) ? 3 : 4;
                    }
                }

            }
        }

        return menuIconNo==-1?-1:menuIconNo*this.iconWidth;
    }

    /**
     * Applies the setting bound to item index unless it ends with "(r)": a plain key is set to "",
     * which counts as on, and "key/value" sets key to value, where "null(null)" removes it and a
     * "(null)" ending is removed first.
     */
    private void restoreSetting(int index) {
        String key = BookReaderMidlet.getSetting("" + index);
        if (key!=null && !key.endsWith("(r)")) {
            int m = key.indexOf('/');
            if (m == -1) {
                BookReaderMidlet.setSetting(key, "");
            } else {
                String prefix = key.substring(0, m);
                String val = key.substring(m + 1);
                if (val.equals("null(null)")) {
                    val = null;
                }else if (val.endsWith("(null)")) {
                    val = val.substring(0, val.length()-6);
                }
                BookReaderMidlet.setSetting(prefix, val);
            }
        }
    }
}
