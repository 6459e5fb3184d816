/*
 * Shows a book as pages laid out from a two-chunk byte buffer, and also draws a menu tree and
 * message screens through the same TextLayout object. The mode field picks what paint draws: -1
 * before a book is opened, 0 reading, 2 menu, 3 message screen. setPosition clamps the reading
 * offset, reloads buffer halves when needed and restarts the layout. drawText then records where
 * the first line ends and where the next page starts, and the scrolling code jumps to those marks.
 * Key presses become key indexes, then verbs looked up in settings. A background thread ticks
 * every 300 ms and posts continuous-scroll and auto-turn steps to the event thread with
 * callSerially.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Calendar;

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

public final class ReaderCanvas extends FullCanvas implements Runnable, CommandListener {
  /**
   * Shared by reading, menu and message screens; each mode sets unicode, wrapMode and the text on
   * it again before drawing, so switching modes must go through resumeReading, openMenu or
   * openInput.
   */
  TextLayout rdr;
  /**
   * Text offset of displayBuffer[0]. The value -1 means nothing is loaded and makes setPosition do
   * a full load. After any load it is a multiple of half the buffer length.
   */
  int displayStart;
  /**
   * Byte offset of the top of the page; setPosition keeps it in 0..textLength-1 and even for
   * two-byte text.
   */
  int position = 0;
  /**
   * Two halves, each holding one chunk aligned to the half length, so the text around position can
   * run across a chunk boundary.
   */
  byte[] displayBuffer;
  /**
   * Width and height of the text area in the text's own frame; paint swaps the screen values for
   * rotated orientations, and scrolling divides viewHeight by the line height.
   */
  private static int viewHeight;
  private static int viewWidth;
  private static int canvasWidth;
  private static int canvasHeight;
  public String bookName = null;
  /** ASCII code for end line character, '\n'=0A or '\r'=0D */
  private static int lineBreakChar;
  /** readable text length, bytes */
  int textLength;
  /** ticks incremented by background thread */
  long rtc = 0;
  /** time of last user activity */
  long lastInputTime;
  /**
   * -1 until a book is opened, 0 reading, 2 menu, 3 message screen; run only acts in mode 0.
   */
  int mode;
  /**
   * Holds the encoded text that openInput lays out for the message screen.
   */
  byte[] keyboardBuffer = new byte[2000];
  /**
   * When true, the next key release on the message screen returns to reading.
   */
  boolean waitingAnyInput;
  /** input mode of the message screen and key press counter for unlocking */
  int messageType, keyPressCount;
  Thread thread;
  /**
   * 1 turns a page per step; 0 moves one line per step; 2 only repaints and refreshes the lights.
   */
  int autoTurnType;
  /**
   * Milliseconds per page; stored as "as_int" and changed in steps by menu 10.
   */
  int autoTurnTime;
  boolean autoTurnActive;
  /**
   * Tells commandAction what the shown TextBox is for: 1 password, 3 position, 4 percent, 5 idle
   * time, 7 search, 8 bookmark name.
   */
  public static int textBoxType;
  /**
   * 0 leaves the lights alone, 1 turns them off, 2 turns them on at level backlite (see
   * updateLights).
   */
  static int backlightMode;
  /**
   * Light level passed to DeviceControl.setLights; menu 5 sets it in steps of 10 from 10 to 100.
   */
  private static int backlite;

  /** cached marks: start of next page and end of first line */
  int nextPageStart,  firstLineEnd;
  /** shown while text is loading */
  Image waitIcon;
  /**
   * Vertical strip of square icons as wide as the image; getIconOffset picks one by offsetting the
   * strip upward.
   */
  Image menuIcons;
  /**
   * iconSpacing is one pixel more than an icon, the column the menu reserves beside the text.
   */
  int iconWidth,  iconSpacing;
  /**
   * While true paint draws only the wait icon; callers set it, then call repaint and
   * serviceRepaints so the icon is on screen before slow work.
   */
  boolean busy;

/*****************************menu stuff************************************/
  static boolean unicodeMode;
  /** menu tree: per-menu index, per-item entries and item texts */
  static short[] menuTable,  menuItems;
  /**
   * menuTable has three shorts per menu: parent item (-1 for the root), first item index, item
   * count. menuItems has three per item: submenu index or a negative kind, parent menu, text
   * offset in menuText. When unicodeMode is set, menuText holds two-byte characters.
   */
  static byte[] menuText;
  /** set when continuous scrolling already moved the text while a key was held
   * @see #keyReleased(int)
   */
  boolean suspendScroll;
  /**
   * Wall-clock time in milliseconds when the next auto-turn step is due.
   */
  long nextTurnTime;
  /**
   * rtc tick after which the info-bar message hides; 0 means no message. run clears it once rtc is
   * past it.
   */
  long messageEndtime;
  String message;
  /**
   * 0 none, 1 line up, 2 line down, 3 page up, 4 page down; it stays set while a key is held only
   * when "contscroll" is set.
   */
  int scrollDirection;
  /**
   * Shows the info bar even when "sbhide" is set; the next key press or release clears it.
   */
  boolean showInfoBar;
  /** menu item was opened by a key shortcut */
  private boolean shortcutUsed;
  /**
   * Index of the menu in menuTable that is open.
   */
  private int currentMenu;
  /**
   * Selected item, counted from the menu's first item.
   */
  private int menuSelection;
  /**
   * First item shown; paint moves it so the selection stays on screen.
   */
  private int itemViewIndex;

  /**
   * Reads light level, icons, buffer size and auto-turn settings, then starts the ticker thread.
   * mode -1 keeps that thread idle until a book is opened.
   */
  public ReaderCanvas() {

    rdr = new TextLayout();
    // "blint" is the saved light level, 100 if unset.
    backlite = BookReaderMidlet.getInt("blint", 100);
    waitIcon = BookReaderMidlet.loadImage("/hourglass.png");
    menuIcons = BookReaderMidlet.loadImage("/menuicons.png");
    if (menuIcons != null) {
      // Square icons: the spacing is the width plus a one-pixel gap.
      iconWidth = iconSpacing = menuIcons.getWidth();
      iconSpacing++;
    }
    // "chunksize" is the size of one half; the shift doubles it, so 4096 gives an 8192-byte
    // buffer.
    displayBuffer = new byte[ BookReaderMidlet.getInt("chunksize", 0) << 1];
    mode = -1;
    autoTurnTime = BookReaderMidlet.getInt("as_int", 10000);
    autoTurnType = BookReaderMidlet.getInt("as_type", 0);

    // Loops for as long as the thread field is non-null.
    thread = new Thread(this);
    thread.start();
    busy = false;
  }

  /**
   * Book settings are keyed by the book name plus a suffix: "u" two-byte flag, "cp" font index,
   * "nl" line break character, "from" and "to" the byte range, "pos" the saved position.
   */
  public final void openBook(String fName) {
    resetIdle();
    messageEndtime = 0;
    bookName = fName;
    // The flag is read before changeFont and setPosition, so layout uses the right character
    // width.
    rdr.unicode = BookReaderMidlet.getSetting(bookName + "u") != null;
    rdr.fontIndex = BookReaderMidlet.getInt(bookName + "cp", 0);
    rdr.changeFont(0, true);
    lineBreakChar = BookReaderMidlet.getInt(bookName + "nl", '\n');
    // Length of the readable part; for "from" 1000 and "to" 51000 it is 50000 bytes.
    textLength = BookReaderMidlet.getInt(bookName + "to", 0) - BookReaderMidlet.getInt(bookName + "from", 0);
    // Forces setPosition to load both halves from scratch instead of reusing the previous book's
    // data.
    displayStart = -1;
    // Reset first so the previous book's offset plays no part in the load direction.
    position = 0;
    setPosition(BookReaderMidlet.getInt(bookName + "pos", 0));
    autoTurnActive = false;
    nextTurnTime = 0;
    BookReaderMidlet.setSetting("lasttext", bookName);
    // resumeReading only queues a repaint; the marks cleared after it are rebuilt by that paint,
    // and until then seekMark does nothing.
    resumeReading();
    nextPageStart = -1;
    firstLineEnd = -1;
    // Restores the saved light mode for reading.
    backlightMode = BookReaderMidlet.getInt("idlemode", 0);
    updateLights();
  }

  /** launch text box asking for the access code */
  public final void askPassword() {
    // The field is numeric only if every character of the stored code is a digit; "1234" gives a
    // numeric password field, "12a4" a plain password field.
    String text = BookReaderMidlet.getSetting("loadcode");
    int type = TextField.PASSWORD | TextField.NUMERIC;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) < '0' || text.charAt(i) > '9') {
        type -= TextField.NUMERIC;
        break;
      }
    }
    // Box type 1 sends the OK command to handleTextBox.
    createTextBox(UiStrings.passwordTitle, "", type, 1).removeCommand(BookReaderMidlet.cancelCommand);
  }

  /**
   * Searches forward byte by byte from one past position, wrapping to the start when "search_wrap"
   * is set. On a match it leaves position at the match start and returns true; otherwise it
   * returns to the starting position and returns false.
   */
  public final boolean findText(String text) {
    if (text.length() == 0) {
      return false;
    }
    // a character missing from the code page makes the whole text two-byte characters
    boolean unicode = BookReaderMidlet.getSetting(bookName + "u") != null;
    // The pattern takes two bytes per character when the book is two-byte or when a character is
    // missing from the code page; the encodeText call here only tests that into a scratch array.
    // "abc" with all letters present in a one-byte book gives 3 bytes.
    byte[] str = new byte[text.length() << (unicode || encodeText(text, new byte[text.length() << 1], 0) ? 1 : 0)];
    if (unicode) // the book's text is UTF-16: so is the pattern
      for (int i = 0; i < text.length(); i++) {
        // Low byte first, the same order readLine decodes.
        str[i << 1] = (byte)text.charAt(i);
        str[(i << 1) + 1] = (byte)(text.charAt(i) >> 8);
      }
    else
      encodeText(text, str, 0);

    final byte[] map;
    /** match case*/
    boolean caseSensitive = BookReaderMidlet.getSetting("search_casesens") != null;
    // Folding both pattern and text bytes through the same table makes the comparison ignore case;
    // in two-byte text each byte is folded on its own.
    map = BookReaderMidlet.lowerCaseTable;
    if (!caseSensitive) {
      for (int i = 0; i < str.length; i++) {
        str[i] = (byte) (map[ 0xff & str[i]] & 0xff);
      }
    }
    /** wrap search */
    boolean wrapSearch = BookReaderMidlet.getSetting("search_wrap") != null;
    // pos starts one past the current position so a repeated search finds the next occurrence
    // rather than the one at the top of the page.
    int textMatchIndex = 0;
    int anchorPos = position;
    int pos = anchorPos + 1;
    int searchEnd = textLength;
    // Alias of displayBuffer, whose content changes under it each time setPosition loads a chunk.
    byte[] ibuf = displayBuffer;
    int bufferLen = 0;
    int ixTextBuffer = 0;
    // Saved because each setPosition call during the scan raises maxpos.
    int reached = BookReaderMidlet.getInt(bookName + "maxpos", 0);
    while (true) {
      if (pos >= searchEnd) {
        // Wraps once at most: after the wrap searchEnd equals anchorPos, which is below
        // textLength. A partial match at the end of the text is dropped, so no match spans the end
        // and the start.
        if (!wrapSearch || searchEnd != textLength) {
          break;
        }
        // continue from the text start up to the start position
        textMatchIndex = 0;
        pos = 0;
        searchEnd = anchorPos;
      }
      // Reloads when the index runs past the valid bytes, or below zero after a backtrack reaches
      // before the buffer start; bufferLen is capped by what remains of the text.
      if (ixTextBuffer >= bufferLen || ixTextBuffer < 0) {
        // load next chunk in buffer
        setPosition(pos);
        // setPosition loads the chunk that holds pos and restarts the layout there.
        if ((bufferLen = textLength - displayStart) > ibuf.length) {
          bufferLen = ibuf.length;
        }
        ixTextBuffer = pos - displayStart;
      }
      byte inpc = ibuf[ixTextBuffer];
      if (!caseSensitive) {
        inpc = map[ 0xff & inpc];
      }
      // On a mismatch both counters step back by the matched count, then forward by one. Pattern
      // "aab" in text "aaab": bytes 0 and 1 match, byte 2 fails, the scan restarts at byte 1 and
      // matches bytes 1 to 3.
      if (inpc == str[textMatchIndex]) {
        textMatchIndex++;
        if (textMatchIndex == str.length) {
          // match!
          break;
        }
      } else {
        //reset progress: the next try starts one byte past the start of this one
        pos -= textMatchIndex;
        ixTextBuffer -= textMatchIndex;
        textMatchIndex = 0;
      }
      pos++;
      ixTextBuffer++;
    }
    boolean result = false;
    if (textMatchIndex == str.length) {
      // The break skips the increment, so pos is on the last matched byte; in the "aab" example
      // pos is 3 and the start is 3 - 3 + 1 = 1.
      anchorPos = pos - textMatchIndex + 1;
      result = true;
    }
    // Writes back the saved maxpos, so the bytes the scan loaded do not count as read.
    BookReaderMidlet.setInt(bookName + "maxpos", reached); // the scan reached no page
    // Either outcome repositions, which reloads the buffer and layout for the match or for the
    // original page.
    setPosition(anchorPos);
    return result;
  }
  
  /**
   * A correct code returns to the book if one is open, otherwise to the main screen. The first
   * wrong code clears the field and adds a ticker; a wrong code while the ticker is shown exits.
   */
  public final void handleTextBox(TextBox tb) {
    if (tb.getString().equals(BookReaderMidlet.getSetting("loadcode"))) {
      if (bookName != null) {
        BookReaderMidlet.display.setCurrent(this);
        return;
      }
      BookReaderMidlet.instance.showMainScreen();
    } else {
      if (tb.getTicker() == null) {
        tb.setString("");
        tb.setTicker(new Ticker(UiStrings.wrongPassword));
        return;
      }
      BookReaderMidlet.exit();
    }
  }
  /**
   * Bookmarks are numbered from 0 under the book name plus "bm"; the loop finds the first free
   * number, and the value is "position:name".
   */
  private void saveBookmark(String name) {
    int ix = 0;
    while (BookReaderMidlet.getSetting(bookName + "bm" + ix) != null) {
      ix++;
    }
    // Readers split at the first ':', so the name part may contain further colons.
    BookReaderMidlet.setSetting(bookName +  "bm" + ix, Integer.toString(position) + ":" + name);
    BookReaderMidlet.display.setCurrent(this);
    showMessage(UiStrings.savedMessage);
  }

  /**
   * TextBox results are dispatched on textBoxType; list selections open a book or jump to a stored
   * position; Back and Exit come last.
   */
  public final void commandAction(Command com, Displayable dis) {
    // Ignores commands from screens that are not shown.
    if (!dis.isShown() == true) {
      return;
    }
    if (dis instanceof TextBox) {
      TextBox tb = (TextBox) dis;
      // Any command other than OK returns to the page without using the input.
      if (com != BookReaderMidlet.okCommand) {
        BookReaderMidlet.display.setCurrent(this);
        return;
      }
      // An empty idle time is ignored and the old value kept.
      if (textBoxType == 5) {
        if (tb.getString().length() > 0) {
          BookReaderMidlet.setSetting("idle_time", tb.getString());
        }
        BookReaderMidlet.display.setCurrent(this);
        return;
      }
      // saveBookmark switches back to the canvas; an empty name leaves the box on screen.
      if (textBoxType == 8) {
        if (tb.getString().length() > 0) {
          saveBookmark(tb.getString()); 
        }
        return;
      }
      // A failed search keeps the box up with its title changed, so the user can edit and try
      // again.
      if (textBoxType == 7) {
        if (findText(tb.getString())) {
          BookReaderMidlet.setSetting("lastsearch", tb.getString());
          BookReaderMidlet.display.setCurrent(this);
        } else {
          tb.setTitle(UiStrings.notFound);
        }
        return;
      }
      if (textBoxType == 1) {
        handleTextBox(tb);
        return;
      }
      // Type 4 is a percentage: 50 with textLength 200000 goes to offset 100000. Type 3 is a raw
      // offset, clamped by setPosition.
      if (textBoxType == 4 || textBoxType == 3) {
        if (tb.getString().length() > 0) {
          int val = Integer.parseInt(tb.getString());
          if (textBoxType == 4) {
            val = (val * textLength) / 100;
          }
          setPosition(val);
        }
        BookReaderMidlet.display.setCurrent(this);
      }
      return;
    }
    // List modes 0, 1 and 3 (book, part and bookmark lists, as shown with showList) use the
    // selected index; other modes take the name from FileUtil.
    if (com == List.SELECT_COMMAND || com == BookReaderMidlet.selectCommand) {
      String sel = null;
      if (BookReaderMidlet.listMode == 0 || BookReaderMidlet.listMode == 1
          || BookReaderMidlet.listMode == 3) {
        sel = Integer.toString(BookReaderMidlet.list.getSelectedIndex());
        String fn = BookReaderMidlet.getSetting(sel + ".file");
        // In the book list a selected entry whose stored file does not exist is ignored.
        if (fn != null && BookReaderMidlet.listMode == 0 && !FileUtil.exists(fn)) sel = null;
      } else {
        sel = FileUtil.selectedName(com == BookReaderMidlet.selectCommand ? List.SELECT_COMMAND : com);
      }
      if (sel != null) {
        // Book names carry a trailing '.', so book settings look like "name.pos"; the already open
        // book is not reopened.
        if (BookReaderMidlet.listMode == 0 ||
            BookReaderMidlet.listMode == 2) {
          if (!(sel + ".").equals(bookName)) {
            openBook(sel + ".");
          }
        } else {
          if (BookReaderMidlet.listMode == 1 ||
              BookReaderMidlet.listMode == 3) {
            // Bookmark entries are stored under "bm" plus the index; part entries directly under
            // the index.
            if (BookReaderMidlet.listMode == 3) {
              sel = "bm" + sel;
            }
            // bookmark or catalog
            String sett = BookReaderMidlet.getSetting(bookName + sel);
            // remove title
            sett = sett.substring(0, sett.indexOf(":"));
            // The text before the first ':' is the offset; the title after it is dropped.
            setPosition(Integer.parseInt(sett));
          }
        }

        BookReaderMidlet.display.setCurrent(this);
      }
      return;
    }
    // Outside list mode 2 Back returns to the page; in mode 2 it returns only when FileUtil
    // reports an empty name and a book is open.
    if (com == BookReaderMidlet.backCommand) {
      if (BookReaderMidlet.listMode != 2) {
        BookReaderMidlet.display.setCurrent(this);
        return;
      } else {
        if ("".equals(FileUtil.selectedName(com))) {
          if (bookName != null) {
            BookReaderMidlet.display.setCurrent(this);
            return;
          }
        }
      }
      return;
    }
    // Leaving from the book or file list clears "lasttext", so no book is named as the last one
    // read.
    if (com == BookReaderMidlet.exitCommand) {
      if (BookReaderMidlet.listMode == 0 || BookReaderMidlet.listMode == 2) {
        BookReaderMidlet.setSetting("lasttext", null);
      }
      BookReaderMidlet.exit();
      return;
    }
  }

    /**
     * With template "%%%" the base is 1000: position 12345 of 100000 gives 123, shown as "12.3%".
     * A single '%' is raised to base 100, so it shows a whole percent such as "12%".
     */
    private String buildInfoBar() {
  // builds the info bar text from the "infobar" template: a run of '%' becomes
  // the read percentage, 't' becomes the clock
      String s = BookReaderMidlet.getSetting("infobar");
      // Without a template the bar shows only the clock.
      if (s == null) {
        return formatClock();
      }
      int ix = s.indexOf('%');
      if (ix != -1) {
        int base = 1;
        int length = 0;
        while (ix + length < s.length() && s.charAt(ix + length) == '%') {
          base *= 10;
          length++;
        }
        if (base == 10) {
          base = 100;
        }
        int percent = (int)(((long)position * base) / textLength);
        String percentS = Integer.toString(percent);

        // 5 of 1000 becomes "005" and then "00.5".
        while (base > 100 && percentS.length() < length) // a fixed two-digit whole part, as in XX.Y
            percentS = "0" + percentS;
        if (percentS.length() > 2) {
          percentS = percentS.substring(0, 2) + "." + percentS.substring(2);
        }
        // The cut keeps the run's last '%', which stays in the result as a percent sign.
        s = s.substring(0, ix) + percentS + s.substring(ix + length - 1);
      }
      // Only the first 't' becomes the clock.
      ix = s.indexOf('t');
      if (ix != -1) {
        s = s.substring(0, ix) + formatClock() + s.substring(ix + 1);
      }
      return s;
    }

  /**
   * Hours and minutes are zero-padded to "HH:MM"; with "ampm" set, hours 13 to 23 become 1 to 11
   * and 0 becomes 12, while 12 stays.
   */
  public static final String formatClock() {
    StringBuffer sb = new StringBuffer();
    Calendar c = Calendar.getInstance();
    int time = c.get(Calendar.HOUR_OF_DAY);
    if (time > 12 || time == 0) {
      if (BookReaderMidlet.getSetting("ampm") != null) {
        time = Math.abs(time - 12); // the hour after midnight is 12
      }
    }
    if (time < 10) {
      sb.append('0');
    }
    sb.append(time).append(':');
    time = c.get(Calendar.MINUTE);
    if (time < 10) {
      sb.append('0');
    }
    sb.append(time);

    return sb.toString();
  }

  /**
   * Returns the number of bytes read, or 0 on any exception. Callers pass chunk-aligned positions.
   */
  private int loadChunk(int pos, int off, int len) {
    int status = 0;
    String fn = BookReaderMidlet.getSetting(bookName + "file");
    // A book with a "file" setting is read from that file at pos; other books come from resources,
    // one per chunk.
    if (fn != null) {
      status = FileUtil.read(fn, displayBuffer, pos, off, len);
    } else {
      try {
        int bs = displayBuffer.length >> 1;
        // Resource names are the book name plus the chunk number: with 4096-byte chunks, pos 8192
        // reads "/name.2".
        int chunkIndex = pos / bs;
        final Class classnm = getClass();
        InputStream chunkStream = classnm.getResourceAsStream("/" + bookName + chunkIndex);
        status = FileUtil.read(chunkStream, displayBuffer, off, bs);
        // The second half is read from the next resource only when the first half came back full.
        if (len > bs && status == bs) {
          chunkStream.close();
          chunkStream = classnm.getResourceAsStream("/" + bookName + (chunkIndex + 1));
          status += FileUtil.read(chunkStream, displayBuffer, off + bs, bs);
        }
        chunkStream.close();
      } catch (Exception exception) {
        status = 0;
      }
    }
    return status;
  }

  /** seek position */
  public final synchronized void setPosition(int pos) {
    // Clamps to the text, aligns to even offsets for two-byte text, reloads data when needed,
    // restarts the layout and raises maxpos. Synchronized with scrollStep, so a posted scroll step
    // and a key or menu action never reposition at the same time.
    if (pos < 0) {
      pos = 0;
    } else if (pos >= textLength) {
      pos = textLength - 1;
    }
    // two-byte characters start at even offsets
    if (rdr.unicode && (pos % 2) == 1) {
      pos--;
    }

    // A reload is needed when the position falls before the buffer, or when the text goes past the
    // buffer end and fewer than 2000 bytes of buffer remain after pos.
    boolean update = false;
    boolean direction = pos > position;
    if (displayStart >= 0) {
      if (pos < displayStart) {
        update = true;
      } else {
        int ahead = pos - displayStart;
        // With an 8192-byte buffer at displayStart 0 and a longer text, pos 6500 leaves 1692 bytes
        // ahead, under 2000, so it reloads.
        if (ahead + (textLength - pos) > displayBuffer.length) {
          update = displayBuffer.length - ahead < 2000;
        }
      }
    }
    this.position = pos;
    if (displayStart < 0 || update == true) {
      // Shows the wait icon before the blocking load.
      busy = true;
      repaint();
      serviceRepaints();
      int length = displayBuffer.length >> 1;
      // Start of the chunk that holds the new position: with 4096-byte halves, 6500 gives 4096.
      int alignedStart = position - (position % length);
      // When the new chunk is next to the old one, one half is kept and moved: going forward the
      // upper half moves down and the following chunk fills the top; going back the lower half
      // moves up and the new chunk fills the bottom.
      if (displayStart >= 0 && (direction ? alignedStart - displayStart : displayStart - alignedStart) <= length) {
        // keep the half that is still needed and load the other one
        System.arraycopy(displayBuffer, direction ? length : 0, displayBuffer, direction ? 0 : length, length);
        loadChunk(alignedStart + (direction ? length : 0), direction ? length : 0, length);
      } else {
        // Otherwise both halves are read fresh from the aligned start.
        loadChunk(alignedStart, 0, length << 1);
      }
      displayStart = alignedStart;
      busy = false;
    }
    // The layout starts at the position inside the buffer and is told the text end relative to the
    // buffer start.
    rdr.setText(displayBuffer, position - displayStart, textLength - displayStart,  lineBreakChar);
    // maxpos records the farthest position reached.
    if (position > BookReaderMidlet.getInt(bookName + "maxpos", 0)) {
      BookReaderMidlet.setInt(bookName + "maxpos", position);
    }

  }

  /**
   * Works out margins and the bar style, draws the text or menu, turns the marks from drawText
   * into text offsets, then draws the selection bar and the progress line or info bar.
   */
  public final void paint(Graphics g) {
    canvasWidth = getWidth();
    canvasHeight = getHeight();
    if (bookName == null) {
      g.drawString("(c) Sample Author", (canvasWidth >> 1), (canvasHeight >> 1), Graphics.HCENTER | Graphics.BOTTOM);
      return;
    }
    if (busy && waitIcon != null) {
      g.drawImage(waitIcon, (canvasWidth >> 1), (canvasHeight >> 1), Graphics.VCENTER | Graphics.HCENTER);
      return;

    }
    int marginLeft = BookReaderMidlet.getInt("mgleft", 0);
    int marginRight = BookReaderMidlet.getInt("mgright", 0);
    int marginTop = BookReaderMidlet.getInt("mgtop", 0);
    int marginBottom = BookReaderMidlet.getInt("mgbottom",0);
    byte[] meta = rdr.fontInfo;
    // fontInfo[3] gives the text orientation; any value other than 0 swaps the view's width and
    // height below.
    byte orientation = meta[3];
    /** 3 - no bar, 2 - text info bar, 0/1 - line bars */
    int barStyle = 3;

    // A pending message forces the text bar; the menu uses style 0 and reserves an icon column on
    // the side set by orientation; reading shows the "sbpos" style unless "sbhide" is set and
    // showInfoBar is not.
    if (messageEndtime != 0) {
      barStyle = 2;
    } else if (mode == 2) {
      //menu style
      barStyle = 0;
      if (orientation == 0) {
        marginLeft += iconSpacing;
      } else if (orientation == 1) {
        marginTop += iconSpacing;
      } else {
        marginBottom += iconSpacing;
      }
    } else if (mode == 0 && (showInfoBar == true || BookReaderMidlet.getSetting("sbhide") == null)) {
      barStyle = BookReaderMidlet.getInt("sbpos", 0);
    }

    // The edge reserved for the bar depends on orientation: 2 pixels for a line bar, one text line
    // plus one for the text bar.
    if (barStyle == 1 || barStyle == 2) {
      /** min reserve size for infobar if it is displayed */
      int infBarReserve = barStyle == 1 ? 2 : rdr.lineHeight + 1;
      if (orientation == 0 && marginBottom < infBarReserve) {
        marginBottom = infBarReserve;
      } else if (orientation == 1 && marginLeft < infBarReserve) {
        marginLeft = infBarReserve;
      } else if (orientation == 2 && marginRight < infBarReserve) {
        marginRight = infBarReserve;
      } else if (orientation == 3 && marginTop < infBarReserve) {
        marginTop = infBarReserve;
      }
    }
    int viewW = canvasWidth - marginLeft - marginRight;
    int viewH = canvasHeight - marginTop - marginBottom;

    g.setColor(rdr.bgColor);
    g.fillRect(0,0,canvasWidth,canvasHeight);
    g.setColor(rdr.fgColor);
    g.translate(marginLeft, marginTop);
    g.setClip(0, 0, viewW, viewH);
    if (orientation == 0) {
      viewWidth = viewW;
      viewHeight = viewH;
    } else {
      viewWidth = viewH;
      viewHeight = viewW;
    }
    // With 5 lines visible and item 7 selected from item 0, the view scrolls to item 3, so items 3
    // to 7 show.
    if (mode == 2) {
      if (itemViewIndex > menuSelection) {
        itemViewIndex = menuSelection;
      } else if (menuSelection >= itemViewIndex + viewHeight / rdr.lineHeight) {
        itemViewIndex = menuSelection - viewHeight / rdr.lineHeight + 1;
      }
    }
    drawText(g);

    // drawText stores the marks as buffer-relative offsets; adding displayStart makes them text
    // offsets, while -1 stays -1.
    if (mode == 0) {
      if (firstLineEnd >= 0) {
        firstLineEnd += displayStart;
      }
      if (nextPageStart >= 0) {
        nextPageStart += displayStart;
      }
    } else if (mode == 2) {
      g.setClip(0,0,canvasWidth,canvasHeight);
      drawBar(g, 0, (menuSelection - itemViewIndex) * rdr.lineHeight,
          (orientation == 0 ? canvasWidth : canvasHeight) - 1,
          rdr.lineHeight, false);
    }

    g.translate(-marginLeft, -marginTop);
    g.setClip(0,0,canvasWidth,canvasHeight);

    if (barStyle != 3) {
      // Corners are numbered 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left. For
      // orientation 0, style 0 runs from corner 1 to 2 (right edge) and style 1 from corner 3 to 2
      // (bottom edge).
      int rot = orientation < 2 ? orientation : (5 - orientation);
      /** edges for start and end of the progress line */
      int lt = ((barStyle == 0 ? 1 : 3) + rot) % 4;
      int rt = (2 + rot) % 4;
      int x1 = (lt != 0 && lt != 3) ? canvasWidth - 1 : 0;
      int x2 = (rt != 0 && rt != 3) ? canvasWidth - 1 : 0;
      int y1 = (lt != 0 && lt != 1) ? canvasHeight - 1 : 0;
      int y2 = (rt != 0 && rt != 1) ? canvasHeight - 1 : 0;
      if (barStyle == 2) {
        char[] cSrc;
        int slen;
        // width of the right part of the info string
        int infoRightWidth = 0;
        // With fontInfo[0] zero the message is turned into code-page byte values for
        // rdr.drawChars; otherwise the Java characters go to Graphics.drawChars.
        if (messageEndtime != 0) {
          if (meta[0] == 0) {
            byte msg[] = new byte[message.length()];
            encodeText(message, msg, 0);
            cSrc = new char[msg.length];
            for (int i = 0; i < cSrc.length; i++) {
              cSrc[i] = (char) (0xff & msg[i]);
            }
          } else {
            cSrc = message.toCharArray();
          }
          slen = cSrc.length;
        } else {
          /** currently displayed status string, dynamically generated */
          String s = buildInfoBar();
          cSrc = s.toCharArray();
          // A '=' in the template splits it: the left part is drawn at the left, the rest
          // right-aligned, so "%%%=t" puts the percentage left and the clock right.
          if ((slen = s.indexOf('=')) == -1) {
            slen = cSrc.length;
          } else {
            infoRightWidth = rdr.charsWidth(cSrc, slen + 1, cSrc.length - 1 - slen);
          }
        }
        int infoLeftWidth = rdr.charsWidth(cSrc, 0, slen);
        if (meta[0] != 0) {
          if (infoLeftWidth > 0) {
            g.drawChars(cSrc, 0, slen, 0, canvasHeight, Graphics.LEFT | Graphics.BOTTOM);
          }
          if (infoRightWidth > 0) {
            g.drawChars(cSrc, slen + 1, cSrc.length - 1 - slen, canvasWidth, canvasHeight, Graphics.RIGHT | Graphics.BOTTOM);
          }
        } else {
          // The layout path draws along the edge that is the bottom in the text's frame.
          int lineWidth = orientation == 0 ? canvasWidth : canvasHeight;
          int lineYpos = orientation == 0 ? canvasHeight - rdr.lineHeight
              : (orientation == 2 ? canvasWidth - rdr.lineHeight : 0);
          if (infoLeftWidth > 0) {
            rdr.drawChars(g, cSrc, 0, slen, 0, lineYpos, lineWidth, rdr.lineHeight);
          }
          if (infoRightWidth > 0) {
            rdr.drawChars(g, cSrc, slen + 1, cSrc.length - 1 - slen, lineWidth - infoRightWidth, lineYpos, lineWidth, rdr.lineHeight);
          }
          g.setClip(0, 0, canvasWidth, canvasHeight);
        }
// draw scrollbar
        int barLength = canvasWidth;
        // Length and bottom of the bar in the text's frame; drawBar rotates them for the screen.
        int barBottom = canvasHeight;
        if (orientation != 0) {
          barLength = canvasHeight;
          barBottom = canvasWidth;
        }
        int barY = barBottom - rdr.lineHeight;
        if (infoLeftWidth > 0) {
          infoLeftWidth++;//to not cover vertical lines
        }
        if (infoRightWidth > 0) {
          infoRightWidth++;
        }
        // The bar fills the space between the two text parts; each non-empty part was widened by
        // one pixel so the outline does not cover its text.
        int spaceFree = barLength - infoLeftWidth - infoRightWidth - 1;//with begin border
        drawBar(g, infoLeftWidth, barY, spaceFree,
            rdr.lineHeight - 1, false);
        drawBar(g, infoLeftWidth, barY,
            ((spaceFree * position) / textLength),
            rdr.lineHeight, true);
        return;
      }
      // A dotted line marks the whole edge, then a solid line covers the share read.
      g.setStrokeStyle(Graphics.DOTTED);
      g.drawLine(x1, y1, x2, y2);
      g.setStrokeStyle(Graphics.SOLID);
      // One of the two differences is zero, so the sum is the edge length with its sign; half read
      // on a 240-pixel edge gives 120.
      int progressLength = ((x2 - x1 + y2 - y1) * position) / textLength;
      //progress mark
      if (x1 != x2) {
        x2 = x1 + progressLength;
      } else {
        y2 = y1 + progressLength;
      }
      g.drawLine(x1, y1, x2, y2);
    }
  }

  /**
   * Takes a rectangle in the text's frame and maps it to the screen for orientations 1 and 2,
   * swapping width and height. Orientations 0 and 3 are drawn as given.
   */
  private void drawBar(Graphics g, int x, int y, int width, int height, boolean fill) {
    if (rdr.fontInfo[3] == 1 || rdr.fontInfo[3] == 2) {
      int t = x;
      if (rdr.fontInfo[3] == 1) {
        x = canvasWidth - y - height - 1;
        y = t;
      } else {
        x = y;
        y = canvasHeight - t - width - 1;
      }
      t = width;
      width = height;
      height = t;
    }
    if (fill) {
      g.fillRect(x, y, width, height);
    } else {
      g.drawRect(x,y,width,height);
    }
  }

  /**
   * Each pass sleeps 300 ms and counts a tick in rtc. Only while the canvas is shown in reading
   * mode does it apply the idle action, expire messages and post scroll or auto-turn steps.
   */
  public final void run() {
    while (thread != null) {
      if (isShown() && mode == 0) {
        long now = System.currentTimeMillis();
        String idleAction;
        if ((idleAction = BookReaderMidlet.getSetting("idle_action")) != null
            && now - lastInputTime > BookReaderMidlet.getInt("idle_time", 30) * 60000) {
          // "exit" leaves the application; an empty action turns the lights off. Both repeat on
          // later ticks while the reader stays idle.
          if ("exit".equals(idleAction)) {
            BookReaderMidlet.exit();
          } else if ("".equals(idleAction)) {
            backlightMode = 1;
            updateLights();
          }
        }
        // Messages expire once rtc passes the stored tick.
        if (messageEndtime < rtc && messageEndtime > 0) {
          messageEndtime = 0;
          repaint();
        }
        // Continuous scrolling and auto-turn never run together: continuous steps are posted only
        // while auto-turn is off, one step per tick while a direction key is held.
        if (!autoTurnActive && scrollDirection != 0 && BookReaderMidlet.getSetting("contscroll") != null) {
          final int dir = scrollDirection;
          BookReaderMidlet.display.callSerially(new Runnable() { // the step runs on the event thread, in turn with paint and the keys
            public void run() {
              scrollStep(dir);
              suspendScroll = true;
              repaint();
            }
          });
        } else if (autoTurnActive && nextTurnTime < now) {
          // Type 1 waits the full interval per page; other types split it over the lines of a
          // page, so 10000 ms with 20 lines is 500 ms per line.
          nextTurnTime = now + (autoTurnType == 1 ? autoTurnTime : autoTurnTime / (viewHeight / rdr.lineHeight));
          BookReaderMidlet.display.callSerially(new Runnable() { // the step runs on the event thread, in turn with paint and the keys
            public void run() {
              if (autoTurnType != 2) {
                seekMark(autoTurnType == 1);
              }
              // In mode 2 the lights are switched on again at each step.
              if (backlightMode == 2) {
                updateLights();
              }
              repaint();
            }
          });
        }
      }
      try {
        Thread.sleep(300L);
      } catch (Exception e) {
      }
      rtc++;
    }
  }

  /**
   * Shows a 50-character TextBox with OK and Back wired to commandAction; boxType tells
   * commandAction what to do with the result. A null text becomes "0" for numeric fields.
   */
  public final TextBox createTextBox(String title, String text, int type, int boxType) {
    if (text == null) {
      text = (type & TextField.NUMERIC) != 0 ? "0" : "";
    }
    TextBox box = new TextBox(title, text, 50, type);
    box.addCommand(BookReaderMidlet.okCommand);
    box.addCommand(BookReaderMidlet.backCommand);
    box.setCommandListener(this);
    textBoxType = boxType;
    BookReaderMidlet.display.setCurrent(box);
    return box;
  }

  public final void updateLights() {
    // Mode 0 leaves the lights as they are.
    if (backlightMode != 0) {
      setBacklight(backlightMode == 2);
    }
  }

  public final void setBacklight(boolean on) {
    // Light 0 at the stored level, or level 0 to switch it off.
    DeviceControl.setLights(0, on ? backlite : 0);
  }

  /**
   * If continuous scrolling never moved the text while the key was held, the release does one
   * step, so a short tap still scrolls. Message screens opened with closeOnRelease return to
   * reading here.
   */
  public final void keyReleased(int keyCode) {
    if (scrollDirection != 0 && !suspendScroll && BookReaderMidlet.getSetting("contscroll") != null) {
      scrollStep(scrollDirection);
      repaint();
    } else if (mode == 3 && waitingAnyInput) {
      resumeReading();
    } else if (showInfoBar) {
      showInfoBar = false;
      repaint();
    }
    // Clears the direction, which ends continuous scrolling.
    resetIdle();
  }

  /**
   * Message screens take keys first. Otherwise the key becomes a key index through a table that
   * follows text orientation; the index, or a verb set for the raw key code, selects the action.
   */
  public final void keyPressed(int keyCode) {
    resetIdle();
    messageEndtime = 0;
    scrollDirection = 0;
    if (mode == 3) {
      // The lock screen opens only on '1', '2', '3' in sequence; any other key resets the count
      // and redraws the prompt with the digits entered so far.
      if (messageType == 2) {
        // keys 1, 2, 3 in a row unlock
        if (keyCode - '1' == keyPressCount) {
          keyPressCount++;
        } else {
          keyPressCount = 0;
        }
        // After unlocking, a stored access code is asked for as well.
        if (keyPressCount == 3) {
          resumeReading();
          if (BookReaderMidlet.getSetting("loadcode") != null) {
            askPassword();
          }
        } else {
          String text;
          if (keyPressCount == 0) {
            text = UiStrings.unlockPrompt + "\n_\n";
          } else if (keyPressCount == 1) {
            text = UiStrings.unlockPrompt + "\n1_\n";
          } else {
            text = UiStrings.unlockPrompt + "\n12_\n";
          }
          openInput(text, 2, false);
          setBacklight(false);
        }
      } else if (messageType == 0) {
        // The key-code screen shows each key's code until '#' is pressed.
        if (keyCode == '#') {
          resumeReading();
        } else {
          openInput(UiStrings.keyCodeLabel + keyCode + '\n' + UiStrings.closeHint, 0, false);
        }
      } else {
        resumeReading();
      }
      repaint();
      return;
    }
    showInfoBar = false;
    int action = 0;
    try {
      action = getGameAction(keyCode);
    } catch (Exception e) {
    }
    // Digits, '*' and '#' keep their raw code when "rawdigits" is set or when they map to no game
    // action or one past FIRE.
    if ((keyCode >= '0' && keyCode <= '9' || keyCode == '#' || keyCode == '*')
        && (BookReaderMidlet.getSetting("rawdigits") != null || action == 0 || action > FIRE)) {
      action = keyCode;
    }
    // Indexes 0 to 9 are digits, 10 '*', 11 '#', 12 FIRE, and 13 to 16 the four directions, in an
    // order that turns with the text. For orientation 1 the digits are remapped too, so key '1'
    // gives index 7. In the menu, digits map straight through.
    int keyIndex = (mode == 2 && action >= '0' && action <= '9' ? "0123456789"
        : rdr.fontInfo[3] == 0 ? "0123456789*#\010\005\001\002\006"
        : rdr.fontInfo[3] == 1 ? "0369258147*#\010\006\005\001\002" : "0741852963*#\010\001\002\006\005")
        .indexOf(action);
    // A "codeverb." setting for the raw key code wins over the index; in the menu only "closemenu"
    // and "select" are used.
    String verb = BookReaderMidlet.getSetting("codeverb." + keyCode);
    if (mode == 2) {
      if (backlightMode == 1) {
        updateLights();
      }
      if ("closemenu".equals(verb)) {
        resumeReading();
      } else {
        if ("select".equals(verb)) {
          keyIndex = 12;
        }
        handleMenuKey(keyIndex);
      }
      repaint();
      return;
    }
    String autoTurnVerb;
    // During auto-turn an "as_verb." setting for the index replaces the verb; "keyverb." is the
    // default mapping.
    if (autoTurnActive && (autoTurnVerb = BookReaderMidlet.getSetting("as_verb." + keyIndex)) != null) {
      verb = autoTurnVerb;
    }
    if (verb == null) {
      verb = BookReaderMidlet.getSetting("keyverb." + keyIndex);
    }
    // "item.N" opens menu entry N directly; up, down, pgup and pgdn set the scroll direction;
    // "select" stops auto-turn and opens the root menu.
    if (verb != null) {
      if (verb.startsWith("item.")) {
        jumpToItem(Integer.parseInt(verb.substring(5)));
      } else if (verb.equals("up")) {
        scrollDirection = 1;
      } else if (verb.equals("down")) {
        scrollDirection = 2;
      } else if (verb.equals("pgup")) {
        scrollDirection = 3;
      } else if (verb.equals("pgdn")) {
        scrollDirection = 4;
      } else if (verb.equals("select")) {
        autoTurnActive = false;
        openMenu(0, 0);
      }
      // Without continuous scrolling one step is taken now and the direction cleared; with it, run
      // and keyReleased handle the steps.
      if (scrollDirection != 0 && BookReaderMidlet.getSetting("contscroll") == null) {
        scrollStep(scrollDirection);
        scrollDirection = 0;
      }
      repaint();
    }
    updateLights();
  }

  /**
   * Called on every key press and release; it also ends continuous scrolling.
   */
  public final void resetIdle() {
    lastInputTime = System.currentTimeMillis();
    scrollDirection = 0;
    suspendScroll = false;
  }

  /** 1 - line up, 2 - line down, 3 - page up, 4 - page down */
  private synchronized void scrollStep(int scrollDir) {
    // Forward steps jump to a mark from the last paint; backward steps lay out lines again.
    // "inv_scrollby" swaps line and page, so direction 2 with it set moves a page.
    if (scrollDir != 1 && scrollDir != 3) {
      seekMark(scrollDir == 4 ^ BookReaderMidlet.getSetting("inv_scrollby") != null);
      return;
    }
    scrollBack(scrollDir == 3 ^ BookReaderMidlet.getSetting("inv_scrollby") != null);
  }

  /** scroll back by a page (byPage true) or by a line */
  private void scrollBack(boolean byPage) {
    // Starts 2000 bytes before the page and lays out lines forward, keeping the last numLines line
    // starts in a ring, until a line reaches past the old position. It then goes to the oldest
    // start in the ring, numLines lines back, so one move back covers at most those 2000 bytes.
    if (position > 0) {
      int numLines = 1;
      if (byPage == true) {
        // Lines per page, plus one when "incbotln" counts a partial bottom line, minus one with
        // "spareline", matching what drawText shows.
        numLines = viewHeight / rdr.lineHeight;
        if (BookReaderMidlet.getSetting("incbotln") != null && viewHeight % rdr.lineHeight != 0) {
          numLines++;
        }
        if (BookReaderMidlet.getSetting("spareline") != null) {
          numLines--;
        }
      }
      int oldPos = position;
      // Repositions, and may reload the buffer, so the layout restarts in the earlier text.
      setPosition(position - 2000);
      int[] lines = new int[numLines];
      boolean wrapped = false;
      int lastInsertPos = 0;
      int pos = 0;
      do {
        pos = rdr.offset + displayStart;
        rdr.nextLine(viewWidth);
        // The line starting at pos runs past the old position, so it holds the old top and is not
        // stored.
        if (rdr.offset + displayStart > oldPos) {
          // The ring's oldest entry is at lastInsertPos once it has wrapped, or at index 0 if it
          // has not. If fewer lines than needed were found, the earliest one found is used, or
          // offset 0 if none was.
          int nextpos = lastInsertPos - numLines;
          if (nextpos < 0) {
            nextpos = wrapped != false ? (lines.length + nextpos) : 0;
          }
          nextpos = lines[nextpos];
          System.gc();
          setPosition(nextpos);
          return;
        }
        // Resets the index before storing, so lastInsertPos is between 0 and numLines whenever the
        // exit test above runs.
        if (lastInsertPos >= lines.length) {
          lastInsertPos = 0;
          wrapped = true;
        }
        lines[lastInsertPos++] = pos;

      } while (true);
    }
  }

  /** jump to the next page start or to the end of the first line */
  private void seekMark(boolean byPage) {
    // The marks come from the last paint; if the page reached the end of the text, nextPageStart
    // is -1 and nothing moves.
    if (nextPageStart != -1) {
      setPosition(byPage ? nextPageStart : firstLineEnd);
    }
  }

  /**
   * Layout options are read again each time a mode starts, so setting changes take effect on the
   * next screen.
   */
  private void loadSettings() {
    rdr.breakCount = BookReaderMidlet.getInt("tibrcnt", 2);
    rdr.hyphenate = BookReaderMidlet.getSetting("hyphenate") != null;
    rdr.justify = BookReaderMidlet.getSetting("justify") != null;
  }

  /**
   * Returns up to 30 bytes of the top line as text (15 characters for two-byte text), stopping at
   * CR or LF; it is empty when no line end mark exists or the position is before the buffer. Used
   * to name bookmarks and fill the search box.
   */
  public final String readLine() {
    boolean unicode = BookReaderMidlet.getSetting(bookName + "u") != null; // the book's flag, not the menu's on the layout
    int bytesInLine;
    int ix = (position - displayStart);
    bytesInLine = firstLineEnd - position;
    if (ix >= 0 && bytesInLine > 0) {
      if (bytesInLine > 30) {
        bytesInLine = 30;
      }
      int chLen = 0;
      if (unicode) {
        bytesInLine >>= 1;
      }
      char[] chars = new char[bytesInLine];

      char c;
      while (bytesInLine-- > 0) {
        if (unicode) {
          // Two-byte characters are low byte first.
          c = (char) ((displayBuffer[ix] & 0xff) | (displayBuffer[ix + 1] << 8));
        } else {
          // One-byte characters are code-page indexes turned into characters through charTable.
          c = TextLayout.charTable[ 0xff & displayBuffer[ix]];
        }
        if (c != '\r' && c != '\n') {
          ix += unicode ? 2 : 1;
          chars[chLen++] = c;
        } else {
          return new String(chars, 0, chLen);
        }

      }
      return new String(chars, 0, chLen);
    }
    return "";
  }

  /** encodes text with the font code page, or as two-byte characters
   * if some character is missing there; returns true for two-byte */
  public static final boolean encodeText(String sample, byte[] c, int off) {
    // Each character is written as its index in charTable. At the first character missing there,
    // output restarts from off with two bytes per character for the whole string, low byte first,
    // so the array must hold twice the length. "ab" with both present gives 2 bytes; with 'b'
    // missing, 4.
    String sc = new String(TextLayout.charTable);
    boolean status = false;
    int start = off;
    for (int i = 0, p; i < sample.length(); i++) {
      if ((p = sc.indexOf(sample.charAt(i))) < 0) {
        status = true;
        break;
      }
      c[off++] = (byte) (p & 0xff);
    }
    if (status) {
      off = start;
      for (int i = 0; i < sample.length(); i++) {
        c[off++] = (byte) (sample.charAt(i) & 0xff);
        c[off++] = (byte) (sample.charAt(i) >> 8);
      }
    }
    return status;
  }

  /** show text message in custom infobar line*/
  private void showMessage(String s) {
    message = s;
    // run clears the message once rtc passes this tick, about three 300 ms ticks later.
    messageEndtime = rtc + 2;
    repaint();
  }

  /** show a message screen
  @param kind : 0 - key code display, 1 - closes on any key, 2 - key lock
  @param closeOnRelease - close on key release
   */
  private void openInput(String text, int kind, boolean closeOnRelease) {
    // Switches to mode 3 and lays the text out with '\n' (10) as the line break; the length
    // doubles when encodeText chose two bytes. resumeReading later restores the book's flag and
    // wrap mode.
    waitingAnyInput = closeOnRelease;
    mode = 3;
    messageType = kind;
    loadSettings();
    rdr.unicode = encodeText(text, keyboardBuffer, 0);
    rdr.wrapMode = 2;
    rdr.setText(keyboardBuffer, 0, text.length() << (rdr.unicode ? 1 : 0),  10);
  }

  /**
   * Saves the book's font index and restores its two-byte flag and wrap mode before restarting the
   * layout at position; the flag must be set before setText.
   */
  private void resumeReading() {
    loadSettings();
    lastInputTime = System.currentTimeMillis();
    BookReaderMidlet.setInt(bookName + "cp", rdr.fontIndex);
    rdr.unicode = BookReaderMidlet.getSetting(bookName + "u") != null;
    rdr.wrapMode = BookReaderMidlet.getInt("wrap", 2);
    mode = 0;
    rdr.setText(displayBuffer, position - displayStart, textLength - displayStart, lineBreakChar);
    repaint();
  }

  /**
   * drawText sets the menu text on each paint; here the layout takes the menu's character width
   * and no wrapping.
   */
  private void openMenu(int menu, int itemIndex) {
    loadSettings();
    currentMenu = menu;
    itemViewIndex = 0;
    menuSelection = itemIndex;
    shortcutUsed = false;
    rdr.unicode = unicodeMode;
    rdr.wrapMode = 0;
    mode = 2;
    repaint();
  }

  /** open a menu item directly: submenus are opened, commands are executed
  @param entryIx index in menuItems
   */
  private void jumpToItem(int entryIx) {
    // A submenu entry is opened. A command entry opens its parent menu with that entry selected
    // (its index minus the menu's first item), marks the shortcut, runs the command, and leaves
    // the menu if the command says so.
    int ix = 3 * entryIx;
    short subMenu;
    if ((subMenu = menuItems[ ix]) >= 0) {
      openMenu(subMenu, 0);
      return;
    }
    short parentMenu = menuItems[ ix + 1];
    openMenu(parentMenu, entryIx - menuTable[ parentMenu * 3 + 1]);
    shortcutUsed = true;
    if (handleCommand(entryIx) && mode == 2) {
      resumeReading();
    }
  }

  /** fill the list with bookmarks
  @return false if there are none
   */
  private boolean loadBookmarkList() {
    // Lists the names after ':' for the book's bookmarks and deletes rows left over from an
    // earlier fill; it returns false when there are none, so the menu stays open.
    BookReaderMidlet.list.setTitle(UiStrings.bookmarksTitle);
    int count = 0;
    String bm;
    while ((bm = BookReaderMidlet.getSetting(bookName + "bm" + count)) != null) {
      int ix = bm.indexOf(":");

      BookReaderMidlet.setListItem(count++, bm.substring(ix + 1), null);
    }
    if (count == 0) {
      return false;
    }

    BookReaderMidlet.list.setSelectedIndex(0, true);

    while (count < BookReaderMidlet.list.size()) {
      BookReaderMidlet.list.delete(count);
    }
    BookReaderMidlet.showList(3);
    return true;
  }

  /** get icon offset in menuIcons for menu items
  @return -1 for no icon
   */
  private int getIconOffset(int i) {
    // Icon 0 marks a submenu. Kind -2 shows icon 1 when the item's setting key is set and 2 when
    // it is not. Kind -3 with "key/value" shows 3 when selected and 4 when not. Kind -1 gets none.
    short link = menuItems[ i * 3];
    int icon = -1;
    if (link >= 0) {
      icon = 0;
    } else {
      String setting;
      // An item's setting is stored under its index as the key; a trailing "(r)" is removed before
      // use.
      if (link < -1 && (setting = BookReaderMidlet.getSetting("" + i)) != null) {
        if (setting.endsWith("(r)")) {
          setting = setting.substring(0, setting.length() - 3);
        }
        if (link == -2) {
          icon = BookReaderMidlet.getSetting(setting) == null ? 2 : 1;
        } else {
          int ix;
          if (link == -3 && (ix = setting.indexOf('/')) > 0) {
            String key = setting.substring(0, ix);
            String value;
            // A value ending in "(null)" counts as selected when the key is unset, so one choice
            // of a group can be the default.
            boolean isDefault = (value = setting.substring(ix + 1)).endsWith("(null)");
            if (isDefault) {
              value = value.substring(0, value.length() - 6);
            }
            String current;
            boolean selected = (current = BookReaderMidlet.getSetting(key)) == null && isDefault || value.equals(current);
            icon = selected == true ? 3 : 4;
          }
        }
      }
    }
    if (icon == -1) {
      return -1;
    }
    // The icon number times the icon width is the upward shift into the strip; icon 3 with
    // 12-pixel icons gives 36.
    return icon * iconWidth;
  }

  /** apply the setting stored for a menu item ("key/value") */
  private void applyItemSetting(int index) {
    // Settings ending in "(r)" are not applied. Without '/' the whole string is a key set to "".
    // "key/null(null)" sets the key to null; "key/value(null)" sets "value".
    String setting = BookReaderMidlet.getSetting("" + index);
    if (setting != null && !setting.endsWith("(r)")) {
      int divider = setting.indexOf('/');
      if (divider == -1) {
        BookReaderMidlet.setSetting(setting, "");
        return;
      }
      String key = setting.substring(0, divider);
      setting = setting.substring(divider + 1);
      if (setting.equals("null(null)")) {
        setting = null;
      } else {
        if (setting.endsWith("(null)")) {
          setting = setting.substring(0, setting.length() - 6);
        }
      }
      BookReaderMidlet.setSetting(key, setting);
    }
  }

  /** 16 - down, 14 - up, 15 - back, 0..11 - hotkeys, 12/13 - select */
  private void handleMenuKey(int keyIndex) {
    // Items are addressed as the menu's first item plus menuSelection; a command item goes to
    // handleCommand, and settings are saved once the menu has closed.
    int item = 0;
    // Down and up wrap around the item count.
    if (keyIndex == 16) {
      if (menuSelection < menuTable[ currentMenu * 3 + 2] - 1) {
        menuSelection++;
      } else {
        menuSelection = 0;
      }
    } else if (keyIndex == 14) {
      if (menuSelection > 0) {
        menuSelection--;
      } else {
        menuSelection = menuTable[ currentMenu * 3 + 2] - 1;
      }
    } else if (keyIndex == 15) {
      short parentItem = menuTable[currentMenu * 3];
      if (parentItem == -1) {
        resumeReading();
      } else {
        short parentMenu = menuItems[ parentItem * 3 + 1];
        openMenu(parentMenu, parentItem - menuTable[ 3 * parentMenu + 1]);
      }
    } else if (keyIndex <= 12 || keyIndex == 13) {
      item = menuSelection;
      if (keyIndex < 12) {
        item = -1;
        // Index 0 to 9 stands for '0' to '9', 10 for '*', 11 for '#'.
        int hotKey = keyIndex == 11 ? '#' : (keyIndex == 10 ? '*' : (keyIndex > 9 ? -1 : keyIndex + 48));
        if (hotKey >= 0) {
          for (int i = 0; i < menuTable[ currentMenu * 3 + 2]; i++) {
            short s = menuItems[ menuTable[ currentMenu * 3 + 1] * 3 + 2 + i * 3];
            // A hotkey matches an item whose text starts with that character; in two-byte menus
            // its high byte must also be zero.
            if (hotKey == menuText[ s] && (!unicodeMode || menuText[ s + 1] == 0)) {
              item = i;
              break;
            }
          }
        }
      }
      if (item >= 0) {
        menuSelection = item;
        item = menuTable[ currentMenu * 3 + 1] + item;
        short subMenu = menuItems[ item * 3];
        if (subMenu >= 0) {
          openMenu(subMenu, 0);
        } else if (handleCommand(item) && mode == 2) {
          resumeReading();
        }
      }
    }
    if (mode != 2) {
      BookReaderMidlet.saveSettings(false);
    }
  }

  /** execute menu command
  @return true if the menu should be closed */
  private boolean handleCommand(int cmd) {
    // Command numbers are entry indexes in menuItems. The item's stored setting is applied first.
    // By default the menu closes and auto-turn stops; branches are tried in order, so a menu test
    // placed before a command test takes the command.
    boolean closeMenu = true;
    boolean stopAutoTurn = true;
    applyItemSetting(cmd);
    // 18 shows the bookmark list, 16 asks for a bookmark name prefilled with the top line, 17
    // saves one named after the top line and keeps the menu open if that line is empty.
    if (cmd == 18) {
      closeMenu = loadBookmarkList();
    } else if (cmd == 16) {
      createTextBox(UiStrings.bookmarkTitle, readLine(), TextField.ANY, 8);
    } else if (cmd == 17) {
      String text;
      if ((text = readLine()).length() != 0) {
        saveBookmark(text);
      } else {
        closeMenu = false;
      }
    } else if (cmd == 19) {
      BookReaderMidlet.setSetting(bookName + "storedpos", Integer.toString(position));
      showMessage(UiStrings.savedMessage);
    } else if (cmd == 20) {
      setPosition(BookReaderMidlet.getInt(bookName + "storedpos", position));
    } else if (cmd == 21) {
      // Deletes bookmarks from 0 up to the first gap.
      String mustDel = bookName + "bm";
      int ix = 0;
      while (BookReaderMidlet.getSetting(mustDel + ix) != null) {
        BookReaderMidlet.setSetting(mustDel + ix, null);
        ix++;
      }
    } else if (currentMenu == 3) {
      // Menu 3 is search: 23 prefills the box with the top line, 22 with the last search, and 24
      // repeats the last search, asking instead when there is none; 25 and 26 keep the menu open.
      if (cmd != 25 && cmd != 26) {
        String msg = null;
        if (cmd == 23) {
          msg = readLine();
          cmd = 22;
        } else if ((cmd == 24 || cmd == 22) && (msg = BookReaderMidlet.getSetting("lastsearch")) == null) {
          msg = "";
          cmd = 22;
        }
        if (cmd == 24) {
          findText(msg);
        } else if (cmd == 22) {
          createTextBox(UiStrings.searchTitle, msg, TextField.ANY, 7);
        }
      } else {
        closeMenu = false;
      }
    } else if (currentMenu == 5) {
      // Entries 38 to 47 set brightness 10 to 100 (cmd 38 gives 10, 47 gives 100). Choosing a new
      // level keeps the menu open.
      if (cmd >= 38 && cmd <= 47) {
        backlightMode = 2;
        int level = ((cmd - 38) * 10) + 10;
        if (level != backlite) {
          closeMenu = false;
          backlite = level;
        }
        BookReaderMidlet.setInt("blint", backlite);
      } else if (cmd == 37 || cmd == 36) {
        // 36 cycles the light mode 0, 1, 2, 0; 37 selects mode 1. Neither stops auto-turn.
        stopAutoTurn = false;
        if (cmd == 36) {
          backlightMode++;
          if (backlightMode > 2) {
            backlightMode = 0;
          }
        } else {
          backlightMode = 1;
        }
        showMessage(backlightMode == 0 ? UiStrings.lightDefault : (backlightMode == 2 ? UiStrings.lightOn : UiStrings.lightOff));
      }
      updateLights();
      BookReaderMidlet.setInt("idlemode", backlightMode);
    } else if (currentMenu == 8) {
      // Menu 8 leaves auto-turn running: 65 cycles the bar style 0, 1, 2; 66 shows the bar until
      // the next key.
      stopAutoTurn = false;
      if (cmd == 65) {
        int barStyle;
        if ((barStyle = BookReaderMidlet.getInt("sbpos", 0) + 1) > 2) {
          barStyle = 0;
        }
        BookReaderMidlet.setInt("sbpos", barStyle);
      } else if (cmd == 66) {
        showInfoBar = true;
      }
    } else if (cmd == 8) {
      // Saves settings behind the wait icon, then hides the application by setting no current
      // screen.
      busy = true;
      repaint();
      serviceRepaints();
      BookReaderMidlet.saveSettings(false);
      busy = false;
      Display.getDisplay(BookReaderMidlet.instance).setCurrent(null);
    } else if (cmd == 1) {
      busy = true;
      repaint();
      serviceRepaints();
      BookReaderMidlet.exit();
    } else if (cmd == 9) {
      // Opens the lock screen; keyPressed unlocks on '1', '2', '3'.
      keyPressCount = 0;
      openInput(UiStrings.unlockPrompt + "\n_", 2, false);
      setBacklight(false);
    } else if (cmd == 54) {
      // Cycles the wrap mode 0 to 4; resumeReading reads it when the menu closes.
      int wrap;
      if ((wrap = BookReaderMidlet.getInt("wrap", 2) + 1) > 4) {
        wrap = 0;
      }
      BookReaderMidlet.setInt("wrap", wrap);
    } else if (cmd == 10) {
      setPosition(0);
    } else if (cmd == 11) {
      // Goes to the last two bytes and then back a page, so the final page is full.
      resumeReading();
      setPosition(textLength - 2);
      scrollBack(true);
    } else if (cmd == 78) {
      // Box types 5, 4 and 3 are read back in commandAction; the position box shows the valid
      // range in a ticker.
      createTextBox(UiStrings.idleTimeTitle, Integer.toString(BookReaderMidlet.getInt("idle_time", 30)), TextField.NUMERIC, 5);
    } else if (cmd == 12) {
      createTextBox(UiStrings.percentTitle, Integer.toString(position * 100 / textLength), TextField.NUMERIC, 4);
    } else if (cmd == 13) {
      createTextBox(UiStrings.positionTitle, Integer.toString(position), TextField.NUMERIC, 3).setTicker(new Ticker("0-" + (textLength - 1)));
    } else if (cmd == 15) {
      // The book list needs the "1.0" setting; the position is saved before leaving.
      if (BookReaderMidlet.getSetting("1.0") == null) {
        closeMenu = false;
      } else {
        BookReaderMidlet.instance.fillBookList(false, bookName);
        BookReaderMidlet.setSetting(bookName + "pos", Integer.toString(position));
        BookReaderMidlet.showList(0);
      }
    } else if (cmd == 14) {
      // The part list is offered only when the book has a part "1".
      if (BookReaderMidlet.getSetting(bookName + "1") == null) {
        closeMenu = false;
      } else {
        BookReaderMidlet.instance.fillPartList(bookName, null);
        BookReaderMidlet.showList(1);
      }
    } else if (cmd == 7) {
      String fn = BookReaderMidlet.getSetting(bookName + "file");
      FileUtil.browse(fn == null ? bookName : fn);
    } else if (cmd == 71) {
      // Toggles the line break character between '\n' and '\r' for this book.
      lineBreakChar = lineBreakChar != '\n' ? '\n' : '\r';
      BookReaderMidlet.setInt(bookName + "nl", lineBreakChar);
    } else if (currentMenu == 7) {

      // Menu 7 changes display settings per font index behind the wait icon: 59 and 60 set flags,
      // 57 and 58 raise or lower "intlin.", 55 and 56 step the font; changeFont runs each time.
      try {
        busy = true;
        repaint();
        serviceRepaints();
        System.gc();

        if (cmd == 59) {
          BookReaderMidlet.setSetting("invcol." + rdr.fontIndex, "");
        } else if (cmd == 60) {
          BookReaderMidlet.setSetting("uicolors." + rdr.fontIndex, "");
        } else if ((cmd == 57) || (cmd == 58)) {
          int lc = BookReaderMidlet.getInt("intlin." + rdr.fontIndex, 0);
          lc = lc + (cmd == 57 ? 1 : -1);
          BookReaderMidlet.setInt("intlin." + rdr.fontIndex, lc);
          showMessage(Integer.toString(lc));
        }
        int fontDelta = cmd == 55 ? -1 : (cmd == 56 ? 1 : 0);
        rdr.changeFont(fontDelta, false);
      } finally {
        busy = false;
      }

    } else if (cmd == 86) {
      openInput(UiStrings.keyTestPrompt + '\n' + UiStrings.closeHint, 0, false);
    } else if (cmd == 85) {
      // Builds an info screen: clock, position and percent, file offset when the part is not the
      // whole file, free memory, the FileConnection API version when the property exists, and the
      // "fileaccess.log" setting.
      stopAutoTurn = false;
      StringBuffer textLine = new StringBuffer();
      int partFrom = BookReaderMidlet.getInt(bookName + "from", 0);
      int partTo = BookReaderMidlet.getInt(bookName + "to", 0);
      int fileLength = BookReaderMidlet.getInt(bookName + "total", 0);
      textLine.append(formatClock()).append('\n');

      textLine.append(UiStrings.positionLabel).append(position).append('/').append(textLength);
      textLine.append(" (").append(position * 100 / textLength).append("%)\n");
      if (partFrom != 0 || partTo != fileLength) {
        textLine.append(UiStrings.filePositionLabel).append(partFrom + position).append('/').append(fileLength).append('\n');
      }
      if (BookReaderMidlet.getSetting(bookName + "1") != null) {
        textLine.append(UiStrings.partPositionLabel).append(partFrom + position).append('/').append(0).append('\n');
      }
      textLine.append("freemem:" + Runtime.getRuntime().freeMemory()).append('\n');
      String fileApiVersion = System.getProperty("microedition.io.file.FileConnection.version");
      if (fileApiVersion != null) {
        textLine.append("file support:").append(fileApiVersion).append('\n');
      }
      textLine.append("" + BookReaderMidlet.getSetting("fileaccess.log")).append('\n');

      // When opened by a shortcut the screen closes on key release.
      openInput(textLine.toString(), 1, shortcutUsed);
    } else if (currentMenu == 10) {
      stopAutoTurn = false;
      // Menu 10 controls auto-turn: 72 shortens the interval by "as_step" while it is above the
      // step, 73 lengthens it while under 30000 ms; 10000 with step 1000 becomes 9000 or 11000.
      int step = BookReaderMidlet.getInt("as_step", 1000);
      if (cmd == 72) {

        if (autoTurnTime > step) {
          autoTurnTime -= step;
        }
        showMessage(Integer.toString(autoTurnTime));
      } else if (cmd == 73) {
        if (autoTurnTime < 30000) {
          autoTurnTime += step;
        }
        showMessage(Integer.toString(autoTurnTime));
      } else if (cmd == 77) {
        stopAutoTurn = true;
      } else if (cmd == 76) {
        autoTurnActive = !autoTurnActive;
      }
      // Every entry but 76 (toggle) and 77 (stop) starts auto-turn.
      if (cmd != 76) {

        autoTurnActive = true;
      }
      autoTurnType = BookReaderMidlet.getInt("as_type", 0);
      BookReaderMidlet.setInt("as_int", autoTurnTime);

    }

    if (stopAutoTurn) {
      autoTurnActive = false;
    }
    return closeMenu;
  }

  /**
   * Draws up to one page of lines from rdr and restores its offset, so every paint starts from the
   * same place. In reading mode it records the first line end and the next page start; in menu
   * mode it lays out the current menu from the first visible item and draws one icon per line.
   */
  private final void drawText(Graphics graphics) {
    int orientation = rdr.fontInfo[3];
    int lineStep = rdr.lineHeight;
    graphics.setFont(rdr.font);
    // Determine first line Y position; for orientation 1 lines go backwards
    int lineY = 0;
    // Orientation 1 starts at the far edge and steps backwards.
    if (orientation != 0) {
      if (orientation == 1) {
        lineY = viewHeight - rdr.fontHeight;
        lineStep = -lineStep;
      } else {
        lineY = 0;
      }
    }
    
    int viewHeightInLines = viewHeight / rdr.lineHeight;
    if (BookReaderMidlet.getSetting("incbotln") != null && viewHeight % rdr.lineHeight != 0) {
      viewHeightInLines++;
    }

    /** menu icon position and its step per line */
    int iconX = 0;
    int iconY = 0;
    int spareLine = 0;
    int iconStepX = 0;
    int iconStepY = 0;
    /** index for shown menu item */
    int menuItem = 0;
    if (mode == 0) {
      // With "spareline" the page turn starts at the last shown line, which is then shown again at
      // the top.
      spareLine = BookReaderMidlet.getSetting("spareline") != null ? 1 : 0;
      nextPageStart = -1;
      firstLineEnd = -1;
    } else if ( mode == 2) {
      if (menuIcons != null) {
        iconX = -iconSpacing;
        iconY = (lineStep - iconWidth) / 2;
        iconY = iconY < 0 ? 0 : iconY;
        iconStepX = 0;
        iconStepY = lineStep;
        if (orientation == 1) {
          iconStepX = lineStep;
          iconStepY = 0;
          iconX = canvasWidth + lineStep + 1 - iconY;
          iconY = -iconSpacing;
        } else if (orientation == 2) {
          iconX = iconY;
          iconY = canvasHeight - iconWidth;
          iconStepX = lineStep;
          iconStepY = 0;

        }
      }
      menuItem = menuTable[ currentMenu * 3 + 1] + itemViewIndex;
      // For menus below 13 the text ends where the next menu's first item text starts; for the
      // others, at the end of menuText.
      int textEnd = menuText.length;
      if (currentMenu < 13) {
        textEnd = menuItems[ menuTable[ (currentMenu + 1) * 3 + 1] * 3 + 2];
      }

      rdr.setText(menuText, menuItems[ menuItem * 3 + 2], textEnd, 10);
    }

    int savedOffset = rdr.offset;
    while (viewHeightInLines-- > 0) {
      // A negative length means the text has run out.
      int lineLength = rdr.nextLine(viewWidth);
      // stop loop if no more lines in page
      if (lineLength < 0) {
        break;
      }
      if (lineLength > 0) {
        rdr.drawLine(graphics, lineLength, lineY, viewWidth,  viewHeight);
      }
      if (mode == 0) {
        // store mark: first line ends, next page starts
        if (firstLineEnd == -1) {
          firstLineEnd = rdr.offset;
        }

        if (viewHeightInLines == spareLine) {
          nextPageStart = rdr.offset;
        }
      } else if ( mode == 2) {
        int iconOffsetV;
        // Clipped to one square icon, so only the chosen part of the strip shows.
        if (menuIcons != null && (iconOffsetV = getIconOffset(menuItem)) >= 0) {
          graphics.setClip(iconX, iconY, menuIcons.getWidth(), menuIcons.getWidth());
          graphics.drawImage(menuIcons, iconX, iconY - iconOffsetV, Graphics.TOP | Graphics.LEFT);
          graphics.setClip(0,0,canvasWidth,canvasHeight);
        }

        iconX += iconStepX;
        iconY += iconStepY;
      }
      lineY += lineStep;
      menuItem++;
    }

    // store actual end of file
    if (mode == 0 && nextPageStart == -1) {
      // The end of the text is on screen, so the whole text counts as reached.
      BookReaderMidlet.setInt(bookName + "maxpos", textLength);
    }
    rdr.offset = savedOffset;
  }
}
