/*
 * Shows a book stored as numbered resource chunks and hosts the book's menu, its input screens and
 * its text-box dialogs. openBook reads the book's settings and calls seekTo. seekTo reloads a
 * two-chunk byte buffer when needed and points the TextLayout at the current position. paint lays
 * lines out through drawText and records where the second line and the next screen begin, so the
 * forward scroll steps can jump straight there. Key events branch on mode: 0 for reading, 2 for
 * the table-driven menu in menuTable, menuItems and menuText, and 3 for an input screen built in
 * keyBuffer. A worker thread wakes about every 300 ms to handle the idle timeout, message expiry,
 * continuous scrolling and auto scrolling, and it posts each scroll step to the event thread.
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
 * The canvas is its own worker Runnable and its own CommandListener, so the text boxes and lists
 * it shows report back to commandAction.
 */
public final class ReaderCanvas extends Canvas implements Runnable, CommandListener { 
	/**
	 * A single layout object is shared by the book text, the menus and the input screens. Each
	 * switch between modes therefore resets its text, unicode flag and wrapMode before the next
	 * paint.
	 */
	TextLayout layout;
    // current position in the text
	int position = 0; 
    // position of first char in buffer	
	int bufferStart; 
    // text buffer
	byte buffer[];
    // height/width (portrait-corrected) of canvas and text area
    private static int canvasHeight, canvasWidth, textHeight, textWidth;    
    // active text book id. null if no book opened
	public String bookName = null;
    // current book encoding byte for newline
    private static int newlineChar;
    /**
     * total visible text length of book
     */
	int totalLength;
    // worker thread ticks
	long tickCount = 0;
    /**
     * time of last button activity. used for idle timeout
     */
	long lastActivityTime; 
    /** current view mode: 0 text, 2 menu, 3 input screen */
	int mode; 
    // encoded text of the input screen
	byte keyBuffer[] = new byte[2000];
    /** if true, the input screen closes on key release */
	boolean closeOnRelease;
    /** kind of the active input screen */
    int inputCode;
    /** index of current digit in goto_key input */
    int digitIndex;
    /** worker thread for scrolling and idle timeout */
    Thread thread;
    /**
     * Sets how each auto-scroll step moves: 1 moves by a screen, 2 only repaints, and any other
     * value moves by one line.
     */
    int autoScrollType;
    /**
     * Time in ms for one auto-scrolled screen. With line steps, run divides it by the number of
     * lines per screen.
     */
    int autoScrollInterval;
    /**
     * Read by the worker thread and by keyPressed, which then looks up "as_verb." bindings.
     * handleCommand clears it unless the chosen item keeps it.
     */
    boolean autoScrolling;
    /**
     * Set by showTextBox so that commandAction knows what the OK text means: 1 load code, 3
     * position, 4 percent, 5 idle minutes, 7 search pattern, 8 bookmark label.
     */
    public static int dialogKind;
    /** idle mode, toggled from the menu */
    static int backlightMode;
    /** text offsets found while drawing: start of the next screen and start of the second line */
    int nextPageStart;
    /**
     * Both marks are written by drawText as buffer offsets and turned into absolute text offsets
     * by paint. A value of -1 means the mark was not reached in the last draw.
     */
    int secondLineStart;
    
    /**
     * Drawn alone while busy is set. If it is null, paint goes on drawing the normal screen.
     */
    Image hourglassImage;
    
    // image with menu icons
    Image menuIcons;
    // size and step of each icon defined in menuicons image
    int iconSize, iconStep;
    /** flag that is set when text cannot be drawn 
     * because it is beeng loaded */
    boolean busy;    
    
    /**
     * Encoding of menuText: when true, each menu character takes two bytes, low byte first, which
     * menuStartPositionOfTextMenu relies on.
     */
    static boolean unicodeMode;
    /** menu definition*/
    static short[] menuTable;
    /**
     * menuTable holds three shorts per menu: the parent item (-1 for a top menu), the global index
     * of its first item, and its item count. menuItems holds three shorts per item: a submenu id
     * when >= 0, otherwise a negative command kind, then the menu that owns the item, then the
     * offset of its text in menuText.
     */
    static short[] menuItems;
    /**
     * Menu item labels in the layout's encoding, separated by '\n', which drawText passes as the
     * newline byte.
     */
    static byte[] menuText;
    
    /**
     * flag that is set when key action was done repeatedly
     */
    boolean continuousScrolled;
    // time of the next auto scroll step, ms
    long autoScrollTime;
    // zero or message expiration tick
    long messageUntil;
    // message text to display (zero if not useed)
    String message;
    // scroll action repeated while a key is held
    int repeatAction;
    // show the info bar until the next key
    boolean showInfo;
    // set when the menu was opened by a key shortcut
    private boolean byShortcut;
    // current menu id
    private int menuId;
    // index of selected item
    private int menuSelected;
    // index of topmost visible item
    private int menuScroll;
            
	/**
	 * Loads the images, sizes the buffer from the "chunksize" setting and starts the worker
	 * thread. No book is open until openBook runs.
	 */
	public ReaderCanvas() { 
        layout = new TextLayout();
        
        hourglassImage = BookReaderMidlet.loadImage("/hourglass.png");

        menuIcons = BookReaderMidlet.loadImage("/menuicons.png");
        if(menuIcons != null) {
        	// Icons are squares stacked vertically in one strip, so the strip's width is the icon
        	// size. iconFor returns multiples of it as y offsets, and iconStep adds a one-pixel
        	// gap for the menu margin.
        	iconStep = iconSize = menuIcons.getWidth();
            iconStep++;
        }
        
        // buffer of twice page volume
        buffer = new byte[BookReaderMidlet.getInt("chunksize", 0) << 1];
        
        // force position initialization
        this.mode = -1;

        // The default interval is 10000 ms per screen. The type defaults to 0, which moves one
        // line per step.
        autoScrollInterval = BookReaderMidlet.getInt("as_int", 10000);
        autoScrollType     = BookReaderMidlet.getInt("as_type", 0);
        
        // run loops while thread is non-null, so the worker keeps going for the whole life of the
        // canvas.
        thread = new Thread(this);
        thread.start();
        
        busy = false;

	} 

    /** 
     * Loads book data and metadata from storage
     * @param name file path of book data
     */
	public final void openBook(String name) {       
        // Opening a book counts as user activity and drops any pending status message.
        resetIdleTimer();
        messageUntil = 0;

        bookName = name;
        
        // Only the presence of the book's "u" setting matters: it marks a two-bytes-per-character
        // text. findText and currentLine read the same flag.
        layout.unicode = BookReaderMidlet.getSetting(bookName + "u") != null;
        // changeFont is called with zero delta, which re-applies the book's stored font/codepage
        // index.
        layout.fontIndex = BookReaderMidlet.getInt(bookName + "cp", 0);
        layout.changeFont(0, true);
        
        // The byte that ends a paragraph for this book, '\n' by default. Item 60 toggles it
        // between '\n' and '\r'.
        newlineChar = BookReaderMidlet.getInt(bookName + "nl", '\n');

		// Length of the visible slice of the book, for example "from" 1000 and "to" 51000 give
		// 50000 bytes. All positions are offsets inside this slice.
		totalLength = BookReaderMidlet.getInt(bookName + "to", 0) - BookReaderMidlet.getInt(bookName + "from", 0);
        
        // force reading to buffer by forbidding buffer contents match to position
        bufferStart = -1;
        // Reset before seeking so that seekTo treats the move from 0 as forward when it chooses
        // how to refill the buffer.
        position = 0;
        seekTo(BookReaderMidlet.getInt(bookName + "pos", 0)); 
		autoScrolling = false;
        autoScrollTime = 0;
		
        // Records this book as the last one read. Exiting from the book list clears it again in
        // commandAction.
        BookReaderMidlet.setSetting("lasttext", bookName);
        
        // Must follow seekTo so that the layout is pointed at the freshly loaded buffer and the
        // reading mode settings.
        resumeReading();

        // The marks are unknown until the next paint, so the forward scroll steps do nothing until
        // the first screen is drawn.
        nextPageStart = secondLineStart = - 1;
        backlightMode = BookReaderMidlet.getInt("idlemode", 0);
	}

    /** Shows the load code textbox */
	public final void askPassword() {
        // numeric input only if the stored code is all digits
        String loadId = BookReaderMidlet.getSetting("loadcode");
        // Starts with PASSWORD|NUMERIC and removes NUMERIC at the first non-digit. "4711" keeps
        // the numeric keypad and "47a1" does not. The "loadcode" setting must exist here, because
        // keyPressed calls this only when it is set.
        int flags = TextField.PASSWORD | TextField.NUMERIC;
        for(int dc = 0; dc < loadId.length(); dc++)
            if(loadId.charAt(dc) < '0' || loadId.charAt(dc) > '9') {
                flags -= TextField.NUMERIC;
                break;
            }
        // remove the load command from the textbox
        TextBox tb = showTextBox(UiStrings.passwordTitle, "", flags, 1);
		tb.removeCommand(BookReaderMidlet.cancelCommand);
	}

    /**
     * Searches pattern in displayed section of text
     * @param pattern pattern to search for, must not be null or empty
     * @return true if something is found
     */
    public final boolean findText(String pattern) {
        // An empty pattern finds nothing and leaves the position unchanged.
        if(pattern.length() == 0)
            return false;
        // a character outside the code table makes the whole pattern UTF-16, two bytes a character
        boolean unicode = BookReaderMidlet.getSetting(bookName + "u") != null;
        // The pattern takes one byte per character, or two if the book is UTF-16 or encodeString
        // meets a character missing from the code table. The call here writes into a scratch array
        // only to get that answer. For example, "abc" with all three letters in the table needs 3
        // bytes, and with one missing it needs 6.
        byte[] patternBuf = new byte[pattern.length() << (unicode || encodeString(pattern, new byte[pattern.length() << 1], 0) ? 1 : 0)];
		if(unicode) // the book's text is UTF-16: so is the pattern
			for(int i = 0; i < pattern.length(); i++) {
				// Low byte first, the same order currentLine uses to decode buffer bytes.
				patternBuf[i << 1] = (byte)pattern.charAt(i);
				patternBuf[(i << 1) + 1] = (byte)(pattern.charAt(i) >> 8);
			}
		else
			encodeString(pattern, patternBuf, 0);
        // Without the "search_casesens" setting, pattern bytes and text bytes both pass through
        // lowerCaseTable. In UTF-16 this also folds the high bytes.
        boolean casesens = BookReaderMidlet.getSetting("search_casesens") != null;
        byte[] table = BookReaderMidlet.lowerCaseTable;
        if(!casesens) {
            for(int dc = 0; dc < patternBuf.length; dc++) {
                patternBuf[dc] = table[patternBuf[dc] & 0xff];
            }
        }

        // dc is the absolute text offset under test, ridx is the same offset inside buffer, and
        // blen is how many buffer bytes are valid. Scanning starts one past the current position,
        // so searching again skips the match already on screen.
        boolean wrap = BookReaderMidlet.getSetting("search_wrap") != null;
        // number of matched pattern bytes
        int matched = 0;
        // scan position
        int sp = position, dc = sp + 1, scanto = totalLength;
        // Both start at zero, so the first pass through the loop reloads the buffer at dc.
        int blen = 0, ridx = 0;
        // seekTo raises "maxpos" as the scan moves the buffer, so the value is kept here and
        // written back after the scan.
        int reached = BookReaderMidlet.getInt(bookName + "maxpos", 0);
        byte[] buffer = this.buffer;
        for(;;) {
            // finished to the very end: continue from begin of book to current position once
            if(dc >= scanto) {
                // A wrap happens at most once: the second pass sets scanto to the start offset, so
                // it fails this test. With totalLength 1000 and position 400, the first pass scans
                // 401..999 and the second scans 0..399.
                if(!wrap || scanto != totalLength)
                    break;
                matched = 0;
                dc = 0;
                scanto = sp;
            }
            // The buffer is refilled whenever ridx leaves the valid range. This includes ridx
            // going negative after a backtrack. The refill calls seekTo(dc), which also moves
            // position and the layout.
            if(ridx >= blen || ridx < 0) { 
                seekTo(dc);
                blen = totalLength - bufferStart;
                if(blen > buffer.length)
                    blen = buffer.length;
                // seekTo may round dc down for UTF-16 or load a chunk-aligned block, so the index
                // is taken from the new bufferStart rather than assumed to be zero.
                ridx = dc - bufferStart;
            }
            byte b1 = buffer[ridx];
            if(!casesens)
                b1 = table[b1 & 0xff];
            // The loop breaks before dc++, so on a full match dc points at the last matched byte.
            if(b1 == patternBuf[matched]) {
                matched++;
                if(matched == patternBuf.length)
                    break;
            }
            else {
                // the next try starts one byte past the start of this one
                dc -= matched;
                // Example: a partial match starting at 10 with matched 2 fails at 12. dc goes back
                // to 10, and the dc++ below restarts the comparison at 11.
                ridx -= matched;
                matched = 0;
            }
            dc++;
            ridx++;
        }
        boolean result = false;

        // check last char if matched
        if(matched == patternBuf.length) { 
            // The match start is the last matched offset minus the length plus one. A 3-byte
            // pattern ending at 52 starts at 50.
            sp = dc - matched + 1;
            result = true;
        }
        // the scan reached no page
        BookReaderMidlet.setInt(bookName + "maxpos", reached);
        // On failure sp still holds the starting position, so the view returns to where the search
        // began.
        seekTo(sp);
        return result;
    }


	/**
	 * Checks the code entered in the load textbox
	 */
	public final void handleTextBox(TextBox tb) {
        // A correct code returns to the open book, or to the main screen when none is open. The
        // first wrong code clears the field and adds a warning ticker. A wrong code while the
        // ticker is shown exits the application.
        String loadId = tb.getString();
        if(loadId.equals(BookReaderMidlet.getSetting("loadcode"))) {
            if(bookName != null) {
                BookReaderMidlet.display.setCurrent(this);
                return;
            }
			BookReaderMidlet.instance.showMainScreen();
        }
		else if(tb.getTicker() == null) {
			tb.setString("");
			tb.setTicker(new Ticker(UiStrings.wrongPassword));
		}
		else
			BookReaderMidlet.exit();
	}

    /**
     * Bookmarks are stored under bookName + "bm" + n, with n the first unused index, as
     * "position:label". The readers split at the first ':', so a label may itself contain colons.
     */
    private void saveBookmark(String bmark) {
        // create new mark
        for(int dc = 0; ; dc++) {
            // Deleting bookmarks (item 20) clears keys from bm0 up to the first gap, so this
            // search finds the lowest free slot.
            if(BookReaderMidlet.getSetting(bookName + "bm" + dc) == null) {
                BookReaderMidlet.setSetting(bookName + "bm" + dc, Integer.toString(position) + ":" + bmark);
                break;
            }   
        }
        BookReaderMidlet.display.setCurrent(this);
        showMessage(UiStrings.savedMessage);        
    }

    /**
     * Handles OK and Back from the text boxes made by showTextBox, and select, back and exit from
     * the shared list.
     */
    public final void commandAction(Command aC, Displayable aSelector) {
        // Commands from a screen that is no longer shown are ignored.
        if(!aSelector.isShown())
            return;
        // In a text box, every command other than OK just returns to the canvas.
        if(aSelector instanceof TextBox) {
            TextBox tb = (TextBox)aSelector;
            if(aC == BookReaderMidlet.okCommand) {
                // An empty idle time keeps the old value, and run reads it as minutes.
                if(dialogKind == 5) { // idle time
                    if(tb.getString().length() > 0) {
                        BookReaderMidlet.setSetting("idle_time", tb.getString());                        
                    }
                    BookReaderMidlet.display.setCurrent(this);
                }
                else if(dialogKind == 8) { // bookmark
                    // An empty label saves nothing and leaves the text box on screen.
                    if(tb.getString().length() > 0)
                        saveBookmark(tb.getString());
                }
                else if(dialogKind == 7) { // search
                    // A failed search keeps the box open and changes its title, so the user can
                    // edit the pattern.
                    if(findText(tb.getString())) {
                        BookReaderMidlet.setSetting("lastsearch", tb.getString());
                        BookReaderMidlet.display.setCurrent(this);
                    }
                    else 
                        tb.setTitle(UiStrings.notFound);
                }
                else if(dialogKind == 1) { // load code
                    handleTextBox(tb);
                }
                else if((dialogKind == 3) || (dialogKind == 4)) { // goto position or percent
                    if(tb.getString().length() > 0) {
                        // The numeric field constraint makes parseInt safe except for an empty
                        // string, which the check above excludes.
                        int target = Integer.parseInt(tb.getString());
                        // A percentage becomes an offset, for example 25 with totalLength 8000
                        // gives 2000. seekTo then clamps out-of-range values.
                        if(dialogKind == 4)
                            target = (target * totalLength) / 100;
                        seekTo(target);
                    }
                    BookReaderMidlet.display.setCurrent(this);
                }
            }
			else
				BookReaderMidlet.display.setCurrent(this);
        }
        else { // !TextBox
	            // For list modes 0, 1 and 3 the selected row number becomes the key. Mode 2 leaves
	            // selected null, and the command is then ignored.
	            if( (aC == List.SELECT_COMMAND) || (aC == BookReaderMidlet.selectCommand) ) {
                    String selected = null;
                    if(BookReaderMidlet.listMode == 0 || BookReaderMidlet.listMode == 1 || BookReaderMidlet.listMode == 3) {
                        selected = Integer.toString(BookReaderMidlet.list.getSelectedIndex());
                    }                
                    if(selected != null) {
                        // Book list rows map to book names made of the row number and a '.'. The
                        // book is reopened only if it differs from the current one.
                        if(BookReaderMidlet.listMode == 0 || BookReaderMidlet.listMode == 2) {
                            if(!(selected + ".").equals(bookName))
                                openBook(selected + ".");
                        }
                        else if(BookReaderMidlet.listMode == 1 || BookReaderMidlet.listMode == 3) {
                            // bookmarks list selected
                            if(BookReaderMidlet.listMode == 3)
                                selected = "bm" + selected;
                            // Part entries live under bookName + row and bookmarks under bookName
                            // + "bm" + row. Both hold "position:..." and the digits before the
                            // first ':' are the target.
                            String entry = BookReaderMidlet.getSetting(bookName + selected);
                            seekTo(Integer.parseInt(entry.substring(0, entry.indexOf(":"))));
                            
                        }
                        // Any handled selection returns to the reading canvas.
                        BookReaderMidlet.display.setCurrent(this); // switch to canvas
                    }
	            }
	            else if(aC == BookReaderMidlet.backCommand) { // back
                    BookReaderMidlet.display.setCurrent(this);
                }
                else if(aC == BookReaderMidlet.exitCommand) {
                    // Leaving from a book list clears "lasttext" before exiting.
                    if(BookReaderMidlet.listMode == 0 || BookReaderMidlet.listMode == 2) {
                        BookReaderMidlet.setSetting("lasttext", null);
                    }
                    BookReaderMidlet.exit();
                }
        }
	}	
    
    /** info bar shows current time and information of given kind,
     * built from the "infobar" template.
     */
    private String buildInfoBar() {
        // The "infobar" template controls the text. Without it the bar shows only the time.
        String result = BookReaderMidlet.getSetting("infobar");
        if(result == null)
            return currentTime();
        // The first run of '%' characters gives a percentage with one decimal digit per extra '%'.
        int p;
		// support percentage
        if((p = result.indexOf('%')) != -1) { 
            // Counts the run: n characters give precision 10^n, but a single '%' is raised to 100
            // so it still gives whole percent.
            int n = 0;
            int precision = 1;
            while(((p + n) < result.length()) && result.charAt(p + n) == '%') { n++; precision *= 10; }
            if(precision == 10) precision = 100;
            // Computed in long to avoid overflow of position * precision. Example: position 1234
            // of 10000 with "%%%" gives precision 1000 and the value 123.
            String s = Integer.toString((int)(((long)position * precision) / totalLength));
            // Zero-pads to the run length when more than one decimal is requested, so 5 with "%%%"
            // becomes "005".
            while(precision > 100 && s.length() < n) // a fixed two-digit whole part, as in XX.Y
                s = "0" + s;
            // Inserts the decimal point after two digits, so "123" becomes "12.3" and "005"
            // becomes "00.5".
            if(s.length() > 2)
                s = s.substring(0, 2) + "." + s.substring(2);
			// The run is replaced except for its last '%', so "%%%" becomes "12.3%".
			result = result.substring(0, p) + s + result.substring(p + n - 1);
        }

        // Only the first 't' in the template is replaced by the HH:MM time.
        if((p = result.indexOf('t')) != -1) { // support time
            result = result.substring(0, p) + currentTime() + result.substring(p + 1);
        }
        return result;
    }
    
    /**
	 * reports time in HH:MM format
	 * @return HH:MM time string
	 */
    public static final String currentTime() {
        StringBuffer result = new StringBuffer();
        Calendar cal = Calendar.getInstance();
        int cint = cal.get(Calendar.HOUR_OF_DAY);
        // With the "ampm" setting, hours 13..23 become 1..11 and hour 0 becomes 12 through abs(0 -
        // 12). Hour 12 is left as it is.
        if((cint > 12 || cint == 0) && (BookReaderMidlet.getSetting("ampm") != null))
            cint = Math.abs(cint - 12); // the hour after midnight is 12
        // Both fields are zero-padded to two digits, so 9:05 prints as "09:05".
        if(cint < 10)
			result.append('0');
        result.append(cint).append(':');
        if((cint = cal.get(Calendar.MINUTE)) < 10)
			result.append('0');
		result.append(cint);
        return result.toString();
    }
    
    /**
     * tries to get next chunk file if reading requested more 
     *  then chunk size
     * @return read size
     */    
	private int readChunk(final int start, int idx, final int toread) {
		// Reads the chunk that contains start into buffer at idx. When toread exceeds one chunk
		// and the first chunk came back full, it also reads the following chunk right after it.
		// Any exception makes the result 0 and leaves the buffer as it was.
		int size = 0;
        try {
            // A chunk is half the buffer, and each chunk is a separate resource named "/" +
            // bookName + chunk number.
            int chunkSize = buffer.length >> 1;
            // Example: chunkSize 4096 and start 8192 give chunk 2. Callers pass chunk-aligned
            // starts.
            int chunkNo = start / chunkSize;
            InputStream is;
            size = FileUtil.read(is = getClass().getResourceAsStream("/" + bookName + chunkNo), buffer, idx, chunkSize);
            // A short first read marks the last chunk of the book, so no next resource is opened.
            if((toread > chunkSize) && (size == chunkSize)) {
                is.close();
                is = getClass().getResourceAsStream("/" + bookName + (chunkNo + 1));
                size += FileUtil.read(is, buffer, idx + chunkSize, chunkSize);
            }
            is.close();
        }
        catch(Exception e) {
            size = 0;
        }
        return size;
	}
    
	public final synchronized void seekTo(int pos) { 
        // Clamps into 0..totalLength-1 and, for UTF-16 books, rounds down to an even offset so
        // that characters stay aligned.
        if(pos < 0) {
            pos = 0;
        }
        else if(pos >= totalLength) {
            pos = totalLength - 1;
        }
        // must read aligned bytes for unicode
        if(layout.unicode && (pos % 2 == 1)) {
            pos--;
        }

        // check whether the buffer must be reloaded
        boolean readbuf = false;
        // The direction is worked out before position changes. It decides which half of the buffer
        // is kept if a reload follows.
        boolean forward = pos > position;
        // With no buffer loaded (bufferStart < 0), a read always happens. Otherwise a reload is
        // needed when pos is before the buffer or too close to its end.
        if(bufferStart >= 0) {
            if(pos < bufferStart) 
                readbuf = true;
            else {
                int deltastart, deltaend;
                // Skips the end test when the rest of the text fits in the buffer. Example: buffer
                // 8192 and bufferStart 0 with pos 6500 leave 1692 bytes, fewer than 2000, so it
                // reloads.
                deltastart = pos - bufferStart; // from start
                deltaend   = totalLength -  pos; // to end
                if(deltastart + deltaend > buffer.length) 
                    // less than 2000 bytes remain in the buffer
                    readbuf = buffer.length - deltastart < 2000;
            }
        }
        
        // position must be set before reading
        position = pos; 
        
        // busy with serviceRepaints makes the hourglass appear before the blocking resource read
        // starts.
        if(bufferStart < 0 || readbuf) {                        
            busy = true;
            repaint();
            serviceRepaints();

            // read divisible by chunk size not more then bufsize
            // updated bufferStart, buffer content
            int chunkSize = buffer.length >> 1;
            // bstart is pos rounded down to a chunk boundary, for example 6500 with chunkSize 4096
            // gives 4096.
            int bstart = position - (position % chunkSize);
            // When the new block is at most one chunk away in the direction of travel, one half is
            // kept and only one chunk is read. Forward, the second half moves to the front and the
            // chunk after bstart fills the back. Backward, the first half moves to the back and
            // the chunk at bstart fills the front. Otherwise both chunks are read from bstart.
            if(bufferStart >= 0 && ((forward ? (bstart - bufferStart) : (bufferStart - bstart))) <= chunkSize) {
                System.arraycopy(buffer,
                        forward ? chunkSize : 0,
                        buffer,
                        forward ? 0 : chunkSize,
                        chunkSize);
                readChunk(bstart + (forward ? chunkSize : 0), forward ? chunkSize : 0, chunkSize);
            }
            else 
                readChunk(bstart, 0, 2 * chunkSize);
                
            // From here the layout gets offsets relative to bufferStart and the limit totalLength
            // - bufferStart. "maxpos" then records the furthest position reached.
            bufferStart = bstart;
            busy = false;
        }
        
        // pass only remaining buffer part
        layout.setText(buffer, position - bufferStart, totalLength - bufferStart, newlineChar);
        // save reached pages only
        if(position > BookReaderMidlet.getInt(bookName + "maxpos", 0))
            BookReaderMidlet.setInt(bookName + "maxpos", position);
	}

    public final void paint(Graphics g) {
        // The "scrheight" setting can override the canvas height, and all layout below uses that
        // value.
        canvasWidth = getWidth();
        canvasHeight = BookReaderMidlet.getInt("scrheight", getHeight());
        // With no book open, only a centred notice is drawn.
        if(bookName == null) {
            g.drawString("(c) Example Soft", canvasWidth>>1, canvasHeight>>1, Graphics.BASELINE|Graphics.HCENTER);
            return;
        }
        
        // While a chunk is loading, the buffer is being rewritten, so only the hourglass is drawn.
        if(busy && (hourglassImage != null)) {
        	g.drawImage(hourglassImage, canvasWidth>>1, canvasHeight>>1, Graphics.VCENTER|Graphics.HCENTER);
            return;
        }

        
        // init text area offsets from current book settings
        int mgleft    = BookReaderMidlet.getInt("mgleft", 0);
        // The margins come from the settings in pixels and are widened below for the status bar
        // and the menu icons.
        int mgright   = BookReaderMidlet.getInt("mgright", 0);
        int mgtop     = BookReaderMidlet.getInt("mgtop", 0);
        int mgbottom  = BookReaderMidlet.getInt("mgbottom", 0);
    
         // status bar kind: 3 none, 2 info bar, otherwise a progress line
         int sbarPos = 3;
         // sbarPos 3 means no bar. A pending message forces the text bar (2). The menu uses the
         // line bar (0) and adds an icon column on the side that matches fontInfo[3]. Reading uses
         // "sbpos" unless "sbhide" is set and showInfo is off.
         if(messageUntil != 0)
             sbarPos = 2;
         else if(mode == 2) {
             sbarPos = 0;
             if(layout.fontInfo[3] == 0)
                 mgleft += iconStep;
             else if(layout.fontInfo[3] == 1)
                 mgtop += iconStep;
             else
                 mgbottom += iconStep;
         }
         else if(mode == 0) {
                 if(showInfo || (BookReaderMidlet.getSetting("sbhide") == null))
                 sbarPos = BookReaderMidlet.getInt("sbpos", 0);
         }

         // barMargin is the margin needed by the status bar
         if((sbarPos == 2) || (sbarPos == 1)) {
             // A line bar (1) needs 2 pixels and the text bar (2) needs one text line plus 1. The
             // margin grows only on the side that is the bottom for the current orientation:
             // bottom for 0, left for 1, right for 2, top for 3.
             int barMargin = (sbarPos == 1) ? 2 : layout.lineHeight + 1;
                if(layout.fontInfo[3] == 0) {
                if(mgbottom < barMargin)
                    mgbottom = barMargin;
             }
             else if(layout.fontInfo[3] == 1) { // left -> right
                 if(mgleft < barMargin)
                     mgleft = barMargin;
             }
             else if(layout.fontInfo[3] == 2) {
                 if(mgright < barMargin)
                     mgright = barMargin;
             }
             else if(layout.fontInfo[3] == 3) { 
                 if(mgtop < barMargin)
                     mgtop = barMargin;
             }
         } 
         
         // The area is measured in canvas axes. textWidth and textHeight below swap for rotated
         // orientations, so drawText measures lines along the rotated axis.
         int areaWidth = canvasWidth - mgleft - mgright;
         int areaHeight = canvasHeight - mgtop - mgbottom;
        
        g.setColor(layout.bgColor);
        g.fillRect(0, 0, canvasWidth, canvasHeight);        
        g.setColor(layout.fgColor);
		// After this translate, drawText and the selection bar work in text-area coordinates until
		// the translate back.
		g.translate(mgleft, mgtop);
		
        // clipping param depends on portrait mode; 
        g.setClip(0, 0, areaWidth, areaHeight);
        if(layout.fontInfo[3] == 0) { // invert only drawText params, not limits for drawing  
            textWidth = areaWidth;
            textHeight = areaHeight;
        }
        else {
            textWidth = areaHeight;
            textHeight = areaWidth;
        }
        
        // for menus
        if(mode == 2) {
            // Keeps the selected item visible. Example: lineHeight 20 and textHeight 100 give 5
            // rows, so selecting item 7 with menuScroll 0 sets menuScroll to 3.
            if(menuScroll > menuSelected) // scrolling up? 
                menuScroll = menuSelected;
            else if(menuSelected >= menuScroll + (textHeight /layout.lineHeight))
                menuScroll = menuSelected - (textHeight /layout.lineHeight) + 1;
        }
        
        drawText(g);
		
        // drawText recorded buffer-relative offsets. Adding bufferStart makes them absolute for
        // scrollToMark and currentLine.
        if(mode == 0) {
            if(secondLineStart >= 0)
                secondLineStart += bufferStart;
            if(nextPageStart >= 0)
                nextPageStart += bufferStart;
        }
        else if(mode == 2) {
            // The clip is widened so the inverted selection bar can span the full width. drawBar
            // rotates it for orientations 1 and 2.
            g.setClip(0, 0, canvasWidth, canvasHeight);
			// only to support drawing selection inversed box after text
			drawBar(g,
					0, 
					(menuSelected - menuScroll) * layout.lineHeight, 
					(layout.fontInfo[3] == 0 ? canvasWidth : canvasHeight) - 1, 
					layout.lineHeight, 
					false);
        }
		
		// The rest of paint draws in canvas coordinates over the whole screen.
		g.translate(-mgleft, -mgtop);
		g.setClip(0, 0, canvasWidth, canvasHeight);
        if(sbarPos != 3) {
            // compute text border points            
			// position must be reduced to one of four (normal, left, right, top)
            int rotatedSide = layout.fontInfo[3] < 2 ? layout.fontInfo[3] : 5 - layout.fontInfo[3];
			// Example for orientation 0: sbarPos 1 gives dir1 3 (0, h-1) and dir2 2 (w-1, h-1), a
			// line along the bottom. sbarPos 0 gives dir1 1 (w-1, 0), a line down the right edge.
			final int dir1 = (((sbarPos == 0) ? 1 : 3) + rotatedSide) % 4; // direction circulation!
            final int dir2 = (rotatedSide + 2) % 4;
			int x, y, x2, y2;
			x  = (dir1 == 0 || dir1 == 3) ? 0 : canvasWidth - 1;
            x2 = (dir2 == 0 || dir2 == 3) ? 0 : canvasWidth - 1;
            y  = (dir1 == 0 || dir1 == 1) ? 0 : canvasHeight - 1;
            y2 = (dir2 == 0 || dir2 == 1) ? 0 : canvasHeight - 1;
            // The text bar shows the message, or else the info bar text, followed by a boxed
            // progress bar in the remaining width.
            if(sbarPos == 2) {
				char chars[];
                int divPos, divPos2 = 0; // divPos2 is the width of the text after '='
                String s = null;
                if(messageUntil != 0) {
                    // When fontInfo[0] is 0, text is drawn by the layout itself. The message is
                    // first encoded through the code table, and each byte widened to a char
                    // becomes the table index layout.drawChars expects.
                    if(layout.fontInfo[0] == 0) {
						byte buf[] = new byte[message.length()];
						encodeString(message, buf, 0);
						chars = new char[buf.length];
						for(int dc = 0; dc < chars.length; dc++)
							chars[dc] = (char)(buf[dc] & 0xff);
					} else
	                    chars = message.toCharArray();
                    // A message has no right-hand part, so the whole text goes on the left.
                    divPos = chars.length;
                } else { 
					chars = (s = buildInfoBar()).toCharArray();
                    // An '=' splits the info bar: the text before it is drawn on the left and the
                    // text after it is right-aligned. Example: "t=%%%" becomes "14:05=12.3%", with
                    // "14:05" on the left and "12.3%" on the right.
                    if(((divPos = s.indexOf('=')) == -1)) {
						divPos = chars.length;
					}
					else
                        divPos2 = layout.charsWidth(chars, divPos + 1, chars.length - 1 - divPos);
                }
                // width of the text before '='
                x = layout.charsWidth(chars, 0, divPos);
				// x now holds the width of the left text and divPos2 the width of the right text.
				// The progress box is fitted between them.
				if(layout.fontInfo[0] != 0) { // draw with the device font
                    if(x > 0) 
						g.drawChars(chars, 0, divPos, 0, canvasHeight, Graphics.BOTTOM|Graphics.LEFT);
                    if(divPos2 > 0)
						g.drawChars(chars, divPos + 1, chars.length - 1 - divPos, canvasWidth, canvasHeight, Graphics.BOTTOM|Graphics.RIGHT);
				}
                else { // draw char by char
                    // mw is the bar length along the rotated bottom edge, and y is the line
                    // position in the same rotated coordinates that layout.drawChars uses.
                    int mw = (layout.fontInfo[3] == 0 ? canvasWidth : canvasHeight);
					y = (layout.fontInfo[3] == 0) ? canvasHeight - layout.lineHeight : ((layout.fontInfo[3] == 2) ? canvasWidth - layout.lineHeight : 0);
					if(x > 0) {
						layout.drawChars(g, chars, 0, divPos, 0, y, mw, layout.lineHeight);
                    }
                    if(divPos2 > 0) {
                        layout.drawChars(g, chars, divPos + 1, chars.length - 1 - divPos, mw - divPos2, y, mw, layout.lineHeight);
                    }
                    // reset clip
					g.setClip(0, 0, canvasWidth, canvasHeight);                    
                }

				// get current screen width
                int w = canvasWidth; 
                // w and h are the screen sizes as seen by the rotated text, used to place the
                // progress box on its bottom line.
                int h = canvasHeight;
				if(layout.fontInfo[3] != 0) {
                    w = canvasHeight;
                    h = canvasWidth;
                }
				// One-pixel gaps are added beside each text part before the box is drawn.
				y = h - layout.lineHeight; 
                // just give space to lines
				if(x > 0) x++;
                if(divPos2 > 0) divPos2++;
				// The outline spans the free width, and the fill is proportional to position.
				// Example: free width 129 at position 5000 of 10000 fills 64 pixels.
				drawBar(g, x, y, w - x - divPos2 - 1, layout.lineHeight - 1, false);
				// fill read part of the progress bar
                drawBar(g, x, y, ((w - x - divPos2 - 1) * position) / totalLength, layout.lineHeight, true);
            } else {
                // A dotted line marks the whole edge and a solid line is drawn over the part
                // already read.
                g.setStrokeStyle(Graphics.DOTTED);
                g.drawLine(x, y, x2, y2);
                g.setStrokeStyle(Graphics.SOLID);
                // how many pixels in direction of one selected side
                int dim = x2 - x + y2 - y;
                // One of the two deltas is zero, so dim is the edge length, scaled by
                // position/totalLength. Example: a bottom edge of 239 pixels at 25% gives 59.
                dim *= position;
                dim /= totalLength;
                if(x != x2) { // horz, must move horz
                    x2 = x + dim;
                }
                else { // vert
                    y2 = y + dim;
                }
                g.drawLine(x, y, x2, y2);
            }
        }

    }
    
    /**
     * Takes a rectangle in unrotated text coordinates and maps it to the canvas for orientations 1
     * and 2 by swapping width and height. Other orientations draw it as given.
     */
    private void drawBar(Graphics g, int x, int y, int w, int h, boolean fill) {
		if(layout.fontInfo[3] == 1 || layout.fontInfo[3] == 2) {
			int tx = x;
			if(layout.fontInfo[3] == 1) {
				// Orientation 1 puts text x on the canvas y axis and counts text y from the right
				// edge. Orientation 2 puts text y on x and counts text x up from the bottom.
				x = canvasWidth - y - h - 1;
				y = tx;
			} else {
				x = y;
				y = canvasHeight - tx - w - 1;
			}
			int ttx = w;
			w = h;
			h = ttx;
        }
        
        if(fill)
            g.fillRect(x, y, w, h);
        else
            g.drawRect(x, y, w, h);
    }
    
	/**
	 * Every 300 ms, and only while the canvas is shown in reading mode, this checks the idle
	 * timeout, expires messages, and posts scroll steps. tickCount advances on every pass, shown
	 * or not.
	 */
	public final void run() {
        // internal worker used for scroll emulation and idle timeout
        while(thread != null) {
            if(isShown() && mode == 0) {
                long tc = System.currentTimeMillis();
                String idleAction;
                // The idle timeout is "idle_time" in minutes, 30 by default, measured from the
                // last key event. Action "exit" ends the application, and the empty action sets
                // backlightMode to 1.
                if(((idleAction = BookReaderMidlet.getSetting("idle_action")) != null) && (tc - lastActivityTime) > (60000 * BookReaderMidlet.getInt("idle_time", 30))) {  
                    if("exit".equals(idleAction))
                        BookReaderMidlet.exit();
                    else if("".equals(idleAction)) {
                        backlightMode = 1;
                    }
                }
                // messageUntil is a tick number. showMessage sets it two ticks ahead, so a message
                // lasts about 0.6 to 0.9 seconds.
                if((messageUntil < tickCount) && (messageUntil > 0)) {
                    messageUntil = 0;
                    repaint();
                }
                // With "contscroll", a held scroll key repeats its step on every tick until
                // keyReleased resets repeatAction through resetIdleTimer.
                if(!autoScrolling && repeatAction != 0 && (BookReaderMidlet.getSetting("contscroll") != null)) {
                    final int dir = repeatAction;
                    BookReaderMidlet.display.callSerially(new Runnable() { // the step runs on the event thread, in turn with paint and the keys
                        public void run() {
                            scrollBy(dir);
                            continuousScrolled = true;
                            repaint();
                        }
                    });
                }
                else if(autoScrolling && (autoScrollTime < tc)) {
                    // Schedules the next step. Type 1 waits the whole interval per screen, and the
                    // other types divide it by the lines per screen. For example, 10000 ms with 10
                    // lines gives 1000 ms per line.
                    autoScrollTime = tc + (autoScrollType == 1 ? autoScrollInterval : autoScrollInterval / (textHeight / layout.lineHeight));
                    BookReaderMidlet.display.callSerially(new Runnable() { // the step runs on the event thread, in turn with paint and the keys
                        public void run() {
                            if(autoScrollType != 2)
                                scrollToMark(autoScrollType == 1);
                            repaint();
                        }
                    });
                }        
            }            
            try {
                Thread.sleep(300); 
            } catch(Exception ex) {}
            tickCount++;            
        }
	} 

    /**
     * The maximum length is 50 characters. A null initial text becomes "0" for numeric boxes and
     * empty otherwise.
     */
    public final TextBox showTextBox(String title, String aInitString, int tboxMode, int kind) {
        TextBox tb; 
        if(aInitString == null)
            aInitString = ((tboxMode & TextField.NUMERIC) != 0) ? "0" : "";
        tb = new TextBox(title, aInitString, 50, tboxMode);
        tb.addCommand(BookReaderMidlet.okCommand);
		tb.addCommand(BookReaderMidlet.backCommand); // back
		tb.setCommandListener(this);
        // Must be set before the box appears, because commandAction dispatches on it when OK
        // arrives.
        dialogKind = kind;
        BookReaderMidlet.display.setCurrent(tb); 
        return tb;
    }

    /**
     * Completes the action started by keyPressed. With continuous scrolling, a key released before
     * the worker repeated it still gets its single step here.
     */
    public final void keyReleased(final int keyCode) {
        if((repeatAction != 0) && (!continuousScrolled) && (BookReaderMidlet.getSetting("contscroll") != null)) {
            scrollBy(repeatAction);
            repaint();
        }
        else if(mode == 3 && closeOnRelease) {
            // Input screens opened with closeOnRelease, such as book info reached by a shortcut,
            // close as soon as the key is let go.
            resumeReading();
        }
        else if(showInfo) {
            showInfo = false;
            repaint();
        }
        // Must come after the checks above, because it clears repeatAction and continuousScrolled.
        resetIdleTimer();
    }
    
	/**
	 * Any key clears a pending message and a pending repeat. The key is then routed to the input
	 * screen, the menu, or the reading key bindings.
	 */
	public final void keyPressed(final int keyCode) { 
        resetIdleTimer();
        messageUntil = 0;
        // clean continuous scroll
        repeatAction = 0;
        // In an input screen the key never reaches the reading bindings.
        if(mode == 3) {
            // The unlock screen expects keys 1, 2 and 3 in order, and digitIndex counts correct
            // keys. Any other key resets it to 0, including '1' pressed out of turn.
            if(inputCode == 2) { // digits input
                // build digits array
                if((keyCode-Canvas.KEY_NUM1) == digitIndex) // zero base
                    digitIndex ++;
                else
                    digitIndex = 0;
                
                // After the third key, reading resumes, and the load code box appears if
                // "loadcode" is set.
                if(digitIndex == 3) {
                    resumeReading();
                    if(BookReaderMidlet.getSetting("loadcode") != null) {
                        askPassword();
                    }
                }
                else {
                    String s;
                    if(digitIndex == 0) 
                        s = UiStrings.unlockPrompt + "\n_\n";
                    else if(digitIndex == 1)
                        s = UiStrings.unlockPrompt + "\n1_\n";
                    else // if(digitIndex == 2)
						s = UiStrings.unlockPrompt + "\n12_\n";
					
					// got digit 1,2,3
					showInput(s, 2, false);
                }
            }
            else if(inputCode == 0) { // keycode input
                // The key-test screen shows each raw key code until '#' closes it.
                if(keyCode == Canvas.KEY_POUND)
                    resumeReading();
				else // got keyCode
					showInput(UiStrings.keyCodeLabel + keyCode + '\n' + UiStrings.closeHint, 0, false);
			}
			else
                resumeReading();
			// Info screens and any other input kind close on any key press.
			repaint();
			return;
		}

        // Any key in reading or menu mode hides the info bar shown by item 55.
        showInfo = false;
        
        // getGameAction may throw for unknown codes, which leaves 0. Digit, '*' and '#' keys keep
        // their raw code when "rawdigits" is set or when they have no game action or one above 8.
        int rot_keyCode = 0;
		try {
			rot_keyCode = getGameAction(keyCode);
		} catch(Exception ex) {}
        // use digit, # and * key codes directly
        if((((keyCode >= Canvas.KEY_NUM0) && (keyCode <= Canvas.KEY_NUM9)) || (keyCode == Canvas.KEY_POUND) || (keyCode == Canvas.KEY_STAR))
                    &&
                    ((BookReaderMidlet.getSetting("rawdigits") != null) || ((rot_keyCode == 0) || (rot_keyCode > 8))))
                rot_keyCode = keyCode;
		// position of the key in the layout for the current mode and orientation
		rot_keyCode = ((mode == 2) && (rot_keyCode >= Canvas.KEY_NUM0 && rot_keyCode <= Canvas.KEY_NUM9) ? "0123456789"
				: layout.fontInfo[3] == 0 ? "0123456789*#\010\005\001\002\006"
				: layout.fontInfo[3] == 1 ? "0369258147*#\010\006\005\001\002" : "0741852963*#\010\001\002\006\005").indexOf(rot_keyCode);

        // rot_keyCode is now the index of the code in a per-orientation string, so the same
        // physical key keeps its meaning when the screen is rotated. Digits in menus map straight
        // to 0..9. Example: KEY_NUM1 gives 1 in orientation 0 but 7 in orientation 1. Codes not in
        // the string give -1. A "codeverb." binding for the raw code overrides everything.
        String s = BookReaderMidlet.getSetting("codeverb." + keyCode);
        // In the menu, "closemenu" leaves the menu and "select" forces unified key 12, the select
        // action of handleMenuKey.
        if(mode == 2) {
            if("closemenu".equals(s))
                resumeReading();
            else {
                if("select".equals(s))
                    rot_keyCode = 12;

                handleMenuKey(rot_keyCode);
            }
            repaint();
            return;
        }
        String asVerb;
        // While auto-scrolling, "as_verb." bindings take priority over the normal "keyverb." ones
        // for the same unified key.
        if(autoScrolling && (asVerb = BookReaderMidlet.getSetting("as_verb." + rot_keyCode)) != null) {
            s = asVerb;
        }
        if(s == null)
            s = BookReaderMidlet.getSetting("keyverb." + rot_keyCode);
        if(s != null) {
            // "item.N" runs menu item N directly, the way a shortcut does. up, down, pgup and pgdn
            // become scroll actions 1 to 4.
            if(s.startsWith("item.")) {
                selectItem(Integer.parseInt(s.substring(5)));
            }
            else if(s.equals("up"))
                repeatAction = 1;
            else if(s.equals("down"))
                repeatAction = 2;
            else if(s.equals("pgup"))
                repeatAction = 3;
            else if(s.equals("pgdn"))
                repeatAction = 4;
            else if(s.equals("select")) {
                autoScrolling = false;
                openMenu(0, 0);
            }

            // Without "contscroll", the step happens now. With it, the worker thread repeats it
            // while the key is held, or keyReleased performs it once.
            if((repeatAction != 0) && (BookReaderMidlet.getSetting("contscroll") == null)) {
                scrollBy(repeatAction);
                repeatAction = 0;
            }
            repaint();
        }
	} 
    
    /**
     * Saves activity time & changes idle state to normal reading
     *
     */
    public final void resetIdleTimer() {
        // Also ends any held-key repeat, which is why keyReleased calls it last.
        lastActivityTime = System.currentTimeMillis();
        repeatAction = 0;
        continuousScrolled = false;
    }
    
	/**
	 * Actions 1 and 3 move back by line and by page through scrollPages. Actions 2 and 4 move
	 * forward through the marks from the last paint. The "inv_scrollby" setting flips line and
	 * page: with it set, action 1 computes false ^ true and moves back a page.
	 */
	private synchronized void scrollBy(int act) {
        if((act == 1) || (act == 3))
            scrollPages(act == 3 ^ BookReaderMidlet.getSetting("inv_scrollby") != null);
		else
            scrollToMark(act == 4 ^ BookReaderMidlet.getSetting("inv_scrollby") != null);

    }
    
	/**
     * Moves the current position back by one line or by a screen.
     * Correctly converts value to displayed text start
     * 
     * @param byPage true to move back by a screen, false by one line
     */
    private void scrollPages(boolean byPage) {
		// At position 0 there is nothing to move back to.
		if(position > 0) {
            int lineCount = 1;
            if(byPage) {
                lineCount = (textHeight / layout.lineHeight);
                if((BookReaderMidlet.getSetting("incbotln") != null) && (textHeight % layout.lineHeight != 0))
					lineCount++;
                if(BookReaderMidlet.getSetting("spareline") != null)
                    lineCount--;
            }
            // Lines before the current position cannot be found backwards, so the layout restarts
            // 2000 bytes earlier. seekTo there rounds and may reload the buffer. Lines are then
            // laid out forwards until one ends past pageTop.
            int pageTop = position;
            // step back far enough to reach the previous screen
			seekTo(position - 2000);
            int startList[] = new int[lineCount];
			int pos = 0;
			boolean wrapped = false;
            // The loop stops only when a line ends past pageTop.
            for(;;) { // WARNING: Wild loop!
                // The layout offset is buffer-relative, so bufferStart is added to compare it with
                // the absolute pageTop.
                int lineStart = layout.offset + bufferStart;
                layout.nextLine(textWidth);
                // display page start <= pageTop <= next page start
                if((layout.offset + bufferStart) > pageTop) {
                    // The line that crossed pageTop is not yet stored, so the entry lineCount back
                    // is the start of the line lineCount lines above the old top. Without a wrap,
                    // and with fewer lines seen, the earliest stored start is used instead.
                    if((pos -= lineCount) < 0)
						pos = wrapped ? startList.length + pos : 0;
					int result = startList[pos];
                    System.gc();
                    seekTo(result);
                    return;
                }
                else
                    if(pos >= startList.length) {
                        // startList is a ring of the last lineCount line starts. pos wraps to 0
                        // and wrapped records that older entries are valid.
                        pos = 0;
                        wrapped = true;
                    }
                // remember the last line starts in a ring buffer
                startList[pos++] = lineStart;
            }
		}
	}

    /** according to up/down key, moves current position to the related
     * text offset found while drawing
     */
    private void scrollToMark(boolean byPage) { 
       // With no next-page mark (end of text visible or not yet painted) a forward step does
       // nothing.
       if (nextPageStart != -1)
            seekTo(byPage ? nextPageStart : secondLineStart);
   }
    /**
     * Re-read on every mode switch, so changes made in the menus apply to the next layout.
     */
    private void loadSettings() {
        layout.breakCount = BookReaderMidlet.getInt("tibrcnt", 2);
        layout.hyphenate = BookReaderMidlet.getSetting("hyphenate") != null;
        layout.justify = BookReaderMidlet.getSetting("justify") != null;
    }
    
    /**
     * Returns up to 30 bytes of text from position to the start of the second line, stopping at CR
     * or LF. Bookmarks use it as a default label and searches as a default pattern. The result is
     * empty when the marks are unknown or the position is before the buffer.
     */
    public final String currentLine() {
        boolean unicode = BookReaderMidlet.getSetting(bookName + "u") != null; // the book's flag, not the menu's on the layout
        String result = "";
        // check that current position is in paragraph
        int cParagLen = secondLineStart - position;
        // Index of the current position inside the buffer, negative if the buffer starts after it.
        int fpChar = position - bufferStart;
        if(fpChar < 0 || cParagLen <= 0)
            return result;
        // max text
        if(cParagLen > 30) 
            cParagLen = 30;
        int index = 0;
        // In UTF-16 the byte count is halved into characters, so 30 bytes give 15 characters.
        if(unicode)
            cParagLen >>= 1;
        char[] txt = new char[cParagLen];
        while(cParagLen-- > 0) {
            int ch;
            if(unicode)
                ch = ((buffer[fpChar] & 0xff) | (buffer[fpChar + 1] << 8));
            else
                ch = TextLayout.charTable[buffer[fpChar] & 0xff];
            // Stops at the first line break, so a short first paragraph gives a short label.
            if(ch == 10 || ch == 13) break;
            txt[index++] = (char)ch;            
            fpChar += unicode ? 2 : 1;
        }
        result = new String(txt, 0, index);
        return result;
    }

    /**
     * writes string into buff, converts according to 
     * current encoding table
     * @param aSource source string
     * @param aBuffer destination
     * @return true if string was written as two bytes per char
     */
    public static final boolean encodeString(final String aSource, final byte[] aBuffer, int startIndex) {
        // Each character is replaced by its index in charTable. If a character has no index, the
        // bytes already written are discarded by rewinding startIndex by j. The whole string is
        // then rewritten as two bytes per character, low byte first, and true is returned. The
        // destination must hold twice the string length in that case.
        String decoder = new String(TextLayout.charTable);
        for(int j = 0; j < aSource.length(); j++) {
            int cpos = decoder.indexOf(aSource.charAt(j));
            if(cpos >= 0)
                aBuffer[startIndex++] = (byte)(cpos & 0xff);
            else
            {
				// no conversion table found, use shorts from the start
                startIndex -= j;
                // Example: for a three-character string whose third character is missing, two
                // bytes were written, startIndex goes back by 2, and six bytes follow.
                for(int dc = 0; dc < aSource.length(); dc++) {
                    aBuffer[startIndex++] = (byte)(aSource.charAt(dc) & 0xff);
                    aBuffer[startIndex++] = (byte)(aSource.charAt(dc) >> 8);
                }
                return true;
            }
        }
        return false;
    }
    /**
     * The message replaces the status bar until the worker expires it or the next key press clears
     * it.
     */
    private void showMessage(String text) {
        message = text;
        messageUntil = tickCount + 2;
        repaint();
    }

	/**
	 * Opens a text screen in mode 3 from keyBuffer. inputCode tells keyPressed how keys behave
	 * there. The text is encoded in the layout's byte form, so the length passed to setText is
	 * doubled when encodeString returns true.
	 */
	private void showInput(String s, int kind, boolean aCloseOnRelease) {
        this.closeOnRelease = aCloseOnRelease;
        mode = 3;
        inputCode = kind;
        loadSettings();
        layout.unicode = encodeString(s, keyBuffer, 0);
        layout.wrapMode = 2;
        // keyBuffer holds 2000 bytes, which limits a screen to 2000 single-byte or 1000 two-byte
        // characters.
        layout.setText(keyBuffer, 0, s.length() << (layout.unicode ? 1 : 0), '\n');      
	}

    /**
     * Returns to reading mode. It restores the book's unicode flag, wrap mode and buffer view that
     * the menu and input screens replaced, and stores the font index chosen in the menus for this
     * book.
     */
    private void resumeReading() {
        loadSettings();
        lastActivityTime = System.currentTimeMillis();
        // save current codepage for book as last used
        BookReaderMidlet.setInt(bookName + "cp", layout.fontIndex);
        layout.unicode = BookReaderMidlet.getSetting(bookName + "u") != null;
        layout.wrapMode = BookReaderMidlet.getInt("wrap", 2);
        mode = 0;
        layout.setText(buffer, position - bufferStart, totalLength - bufferStart, newlineChar);
		repaint();
	}
	
    /**
     * Opens menu amenuId with item selectedVal highlighted. Menu text uses the menu encoding flag
     * and no word wrapping.
     */
    private void openMenu(int amenuId, int selectedVal) {
        loadSettings();
        menuId = amenuId;
        menuScroll = 0;
        menuSelected = selectedVal;
        byShortcut = false;
        // Menu text has its own encoding, so the book's unicode flag is put back only by
        // resumeReading.
        layout.unicode = unicodeMode;
        layout.wrapMode = 0;
        mode = 2;
        repaint();
    }
    
	/**
	 * Runs global item aSelectedItem as a shortcut. A submenu item opens that submenu. A command
	 * item opens its owning menu with the item highlighted, runs the command, and closes the menu
	 * if the command asks for it and nothing else replaced the menu.
	 */
	private void selectItem(final int aSelectedItem) { 
        short v;
        final int m = aSelectedItem * 3;
        // Items take three shorts each, so item k starts at menuItems[3k].
        if((v = menuItems[m]) >= 0)
            openMenu(v, 0);
        else {
            v = menuItems[m + 1];
            // The owning menu's first item index turns the global index into a position inside
            // that menu.
            openMenu(v, aSelectedItem - menuTable[v * 3 + 1]);
            byShortcut = true;
            if(handleCommand(aSelectedItem) && mode == 2) {
                resumeReading();
            }
        }
    }
    
    /**
     * handles cursor&select keys apropriately
     * @param cterKey unified keypad key
     */
    private void handleMenuKey(final int cterKey) {
        // Keys come from the unified numbering in keyPressed: 16 down, 14 up, 15 left, 12 select,
        // 13 right, and 0..11 digits, '*' and '#'. Up and down wrap around the item count of the
        // current menu.
        if(cterKey == 16) { // down
            // first cycle through submenu items
            if(menuSelected < menuTable[menuId * 3 + 2] - 1)
                menuSelected++;
            else
                menuSelected = 0;
        }
        else if(cterKey == 14) { // up
            // Moving up from the first item jumps to the last.
            if(menuSelected > 0)
                menuSelected--;
            else
                menuSelected = menuTable[menuId * 3 + 2] - 1;
        }
        else if(cterKey == 15) { // left
            short parentItem, parentMenu;
            // Left from a top menu (parent -1) closes the menu. Otherwise the parent menu opens
            // with the submenu's item highlighted.
            if((parentItem = menuTable[menuId * 3]) == -1)
                resumeReading();
            else { // back to parent menu
                parentMenu = menuItems[parentItem * 3 + 1];
                openMenu(parentMenu, parentItem - menuTable[parentMenu * 3 + 1]);
            }
        }
        else if(cterKey <= 12 || cterKey == 13) { // select, right or shortcut key
            // Select and right act on the highlighted item. Keys 0..11 instead pick the first item
            // whose label starts with that character, and an unmatched key does nothing. A key
            // missing from the mapping string (-1) also lands here and finds no item.
            int newselected = menuSelected;

            if(cterKey < 12) {
                newselected = -1;
                int chr = -1;
                if(cterKey == 11)
                    chr = '#';
                else if(cterKey == 10)
                    chr = '*';
                else if(cterKey <= 9)
                    chr = cterKey + '0';
                if(chr >= 0) 
                    newselected = menuStartPositionOfTextMenu(chr);
            }

            if(newselected >= 0) {
                menuSelected = newselected;
                // Turns the menu-relative selection into the global item index that handleCommand
                // and menuItems use.
                newselected += menuTable[menuId * 3 + 1];
                // newselected is selected item index
                short v;
                if((v = menuItems[newselected * 3]) >= 0)
                    openMenu(v, 0);
                else {
                    if(handleCommand(newselected) && mode == 2) {
                        resumeReading();
                    }
                }
            }
        }
        
        // Settings are saved whenever a key leaves the menu.
        if(mode != 2) {
            BookReaderMidlet.saveSettings(false);
        }
    }
	
    /** @return index of the item whose text starts with ichar, or -1 */
    private int menuStartPositionOfTextMenu(final int ichar) {
        // Compares only the first character of each label in the current menu. In unicodeMode the
        // high byte must be zero as well, so '3' matches only the two-byte form of '3'.
        for(int dc = 0; dc < menuTable[menuId * 3 + 2]; dc++) {
            short il = menuItems[menuTable[menuId * 3 + 1] * 3 + 2 + dc * 3];
            if(ichar == menuText[il] &&
                (!unicodeMode || (menuText[il + 1] == 0))) {
                return dc;
            }
        }
        return -1;
    }
	
    /**
     * Fills the shared list with bookmark labels (the text after the first ':') and shows it as
     * list mode 3. It returns false when the book has no bookmarks, which keeps the menu open.
     */
    private boolean listBookmarks() {
        BookReaderMidlet.list.setTitle(UiStrings.bookmarksTitle);
        int indx = 0;
        String data;
		// Stops at the first missing index, matching how saveBookmark and item 20 number the keys.
		while((data = BookReaderMidlet.getSetting(bookName + "bm" + indx)) != null) {
			BookReaderMidlet.setListItem(indx, data.substring(data.indexOf(":") + 1), null);
            indx++;
        }
        // Rows left from a longer earlier list are deleted only when at least one bookmark was
        // found.
        if(indx == 0)
            return false;
        BookReaderMidlet.list.setSelectedIndex(0, true);
        // remove remaining strings
        while(indx < BookReaderMidlet.list.size())
            BookReaderMidlet.list.delete(indx);
        BookReaderMidlet.showList(3);
        return true;
    }
    
    /**
     * Command action
     * @return true if the menu should be closed after the command
     */
    private boolean handleCommand(int aSelectedItem) {
        // stops auto scrolling
        boolean stopAutoScroll = true;
        // Returns false for commands that should leave the menu open. Auto scrolling stops
        // afterwards unless a branch clears stopAutoScroll.
        boolean closeMenu = true;   
        String s;
        // Every item first applies its setting link, if it has one. Items with no branch below,
        // such as search options 24 and 25, only change that setting.
        loadLinkTarget(aSelectedItem);
        if(aSelectedItem == 17) { // bookmarks list
            closeMenu = listBookmarks();
        }
        else if(aSelectedItem == 15) { // add bookmark
            showTextBox(UiStrings.bookmarkTitle, currentLine(), 0, 8);
        }
        else if(aSelectedItem == 16) { // quick bookmark
            // A quick bookmark uses the current line as its label. An empty line saves nothing and
            // keeps the menu open.
            String bmark = currentLine();
            if(bmark.length() != 0)
                saveBookmark(bmark);
            else
                closeMenu = false;
        } 
        else if(aSelectedItem == 18) {
            // One stored position per book, separate from bookmarks. Item 19 returns to it, or
            // stays put when none is stored.
            BookReaderMidlet.setSetting(bookName + "storedpos", Integer.toString(position));
            showMessage(UiStrings.savedMessage);
        }
        else if(aSelectedItem == 19) {
            seekTo(BookReaderMidlet.getInt(bookName + "storedpos", position));
        }
        else if(aSelectedItem == 20) { // delete bookmarks
            String bookmarkKey;
            // Clears bm0, bm1, and so on up to the first missing key.
            for(int dc = 0; BookReaderMidlet.getSetting(bookmarkKey = bookName + "bm" + dc) != null; dc++)
                BookReaderMidlet.setSetting(bookmarkKey, null);
        }
        else if(menuId == 3) { // search menu
            // Item 22 opens the search box with the current line, item 23 repeats the last search
            // directly, and item 21 opens the box with the last pattern. Without a stored pattern,
            // 23 falls back to an empty box.
            if(aSelectedItem == 24 || aSelectedItem == 25) {           
                closeMenu = false;
            }
            else {
                 s = null;
                if(aSelectedItem == 22) {
                    s = currentLine();
                    aSelectedItem = 21;
                } else if(aSelectedItem == 23 || aSelectedItem == 21) {
                    if((s = BookReaderMidlet.getSetting("lastsearch")) == null) { 
                        s = "";
                        aSelectedItem = 21;
                    }
                }

                if(aSelectedItem == 23)
                    findText(s);

                else if(aSelectedItem == 21)
                    showTextBox(UiStrings.searchTitle, s, 0, 7);
            }
        }
        else if(menuId == 5) { // idle menu
            // Item 35 cycles backlightMode through 0, 1 and 2, and item 36 sets 1. The mode is
            // saved as "idlemode" for any item of this menu.
            if((aSelectedItem == 36) || (aSelectedItem == 35)) {                
                stopAutoScroll = false;
                if(aSelectedItem == 35) {
                    backlightMode ++;
                    if(backlightMode > 2)
                        backlightMode = 0;
                }
                else
                    backlightMode = 1;
                showMessage(backlightMode == 0 ? UiStrings.lightDefault : (backlightMode == 2 ? UiStrings.lightOn : UiStrings.lightOff));
            }
            BookReaderMidlet.setInt("idlemode", backlightMode);

        }
        else if(menuId == 8) { // drawing settings
            stopAutoScroll = false;
            // Item 54 cycles "sbpos" 0 to 1 to 2 and back to 0. Item 55 shows the info bar until
            // the next key press or release.
            if(aSelectedItem == 54) {
                // cycle status bar kind: 0,1,2 -> 1,2,0
                int ns = BookReaderMidlet.getInt("sbpos", 0) + 1;
                if(ns > 2) // one past last
                    ns = 0;
                BookReaderMidlet.setInt("sbpos", ns);
            }
            else if(aSelectedItem == 55) {
                showInfo = true;
            }
        }
        else if(aSelectedItem == 7) {
            // Item 7 shows the hourglass while settings are saved, then sets the current
            // displayable to null, which asks the platform to move the application to the
            // background.
            busy = true;
            repaint();
            serviceRepaints();

            BookReaderMidlet.saveSettings(false);
            busy = false;
            Display.getDisplay(BookReaderMidlet.instance).setCurrent(null);
        }
        else if(aSelectedItem == 1) {
            busy = true;
            repaint();
            serviceRepaints();
            BookReaderMidlet.exit();
        }
        else if(aSelectedItem == 8) {
            // Starts the three-key unlock sequence handled by keyPressed.
            digitIndex = 0;
            showInput(UiStrings.unlockPrompt + "\n_", 2, false);
        }
        else if(aSelectedItem == 43) { // line wrapping
            // Cycles "wrap" through 0..4: 2 becomes 3 and 4 becomes 0.
            s = Integer.toString(1 + BookReaderMidlet.getInt("wrap", 2));
            int iwrap = Integer.parseInt(s);
            if(iwrap > 4)
				iwrap = 0; // one past last
			BookReaderMidlet.setInt("wrap", iwrap);
        }
        else if(aSelectedItem == 9) { // go start
            seekTo(0); 
        }			
        else if(aSelectedItem == 10) { // go end
            // The end of the book is reached by seeking near the last byte and then moving back a
            // whole screen, so the final page fills the display.
            resumeReading();
			seekTo(totalLength - 2);
            scrollPages(true);
        }
        else if(aSelectedItem == 67) {
            showTextBox(UiStrings.idleTimeTitle, Integer.toString(BookReaderMidlet.getInt("idle_time", 30)), TextField.NUMERIC, 5); 
        }
        else if(aSelectedItem == 11) {
            // The box starts at the current percentage, and the OK handler converts it back to an
            // offset.
            showTextBox(UiStrings.percentTitle, Integer.toString((position * 100) / totalLength), TextField.NUMERIC, 4);
        }
        else if(aSelectedItem == 12) {
            // The ticker shows the valid range of offsets.
            TextBox tb = showTextBox(UiStrings.positionTitle, Integer.toString(position), TextField.NUMERIC, 3);
			tb.setTicker(new Ticker("0-" + (totalLength - 1)));
        }
        else if(aSelectedItem == 14) {
			// The book list opens only when the "1.0" setting exists. The current position is
			// saved first so the book reopens there.
			if(BookReaderMidlet.getSetting("1.0") == null)
            	closeMenu = false;
			else {
                BookReaderMidlet.instance.fillBookList(false, bookName);
                BookReaderMidlet.setSetting(bookName + "pos", Integer.toString(position));
                BookReaderMidlet.showList(0);
            }
        }
        else if(aSelectedItem == 13) {
            // The part list opens only when the book has a part "1".
            if(BookReaderMidlet.getSetting(bookName + "1") == null)
            	closeMenu = false;
			else {
                BookReaderMidlet.instance.fillPartList(bookName, null);
				BookReaderMidlet.showList(1); 
            }
        }
        else if(aSelectedItem == 60) {
            // Switches between '\n' and '\r' as this book's paragraph break and stores the choice.
            newlineChar = newlineChar == '\n' ? '\r' : '\n';
            BookReaderMidlet.setInt(bookName + "nl", newlineChar);
        }
        else if(menuId == 7) { // presentation settings
            // The hourglass stays up while the settings change and the font reloads, and finally
            // clears busy even if that fails.
            try {
                busy = true;
				repaint();
				serviceRepaints();

                System.gc();
                if(aSelectedItem == 48) {
                    BookReaderMidlet.setSetting("invcol." + layout.fontIndex, "");
                }
                else if(aSelectedItem == 49) { // invert UI colors
                    BookReaderMidlet.setSetting("uicolors." + layout.fontIndex, "");
                }
                else if((aSelectedItem == 46) || aSelectedItem == 47) {   
                    // Per-font line spacing goes up with item 46 and down with item 47, and the
                    // new value is shown as a message.
                    int n = BookReaderMidlet.getInt("intlin." + layout.fontIndex, 0) + (aSelectedItem == 46 ? 1 : -1);
                    BookReaderMidlet.setInt("intlin." + layout.fontIndex, n);
                    showMessage(Integer.toString(n));
                } 

                int delta = 0;
                if(aSelectedItem == 44)
                    delta -= 1;
                else if(aSelectedItem == 45)
                    delta += 1;

                // Called for every item of this menu, with delta 0 except items 44 and 45, so
                // colour and spacing changes are re-applied at once.
                layout.changeFont(delta, false); 
            }
            finally { busy = false; }
        }

        else if(aSelectedItem == 73) {
            showInput(UiStrings.keyTestPrompt + '\n' + UiStrings.closeHint, 0, false);
        }
        else if(aSelectedItem == 72) { // book info
            stopAutoScroll = false;

            // Builds the info screen: time, position with percent, file position when the book is
            // a slice of a larger file, part line when parts exist, free memory, and the file API
            // version if the platform reports one.
            final StringBuffer information = new StringBuffer();
            int bfrom = BookReaderMidlet.getInt(bookName + "from", 0);
            int bto = BookReaderMidlet.getInt(bookName + "to", 0);
            int btotal = BookReaderMidlet.getInt(bookName + "total", 0);
            information.append(currentTime()).append('\n').append(UiStrings.positionLabel).append(position).append('/').append(totalLength).append(" (").append((position * 100) / totalLength).append("%)\n");
            if(!(bfrom == 0 && bto == btotal))
                information.append(UiStrings.filePositionLabel).append(bfrom + position).append('/').append(btotal).append('\n');
            if(BookReaderMidlet.getSetting(bookName + "1") != null)
                information.append(UiStrings.partPositionLabel).append(bfrom + position).append('/').append(0).append('\n');
            information.append("freemem:").append(Runtime.getRuntime().freeMemory()).append('\n');

            String s1 = System.getProperty("microedition.io.file.FileConnection.version"); 
            if(s1 != null) information.append("file support:").append(s1).append('\n');

            // Opened from a shortcut, the screen closes on key release. Opened from the menu, it
            // closes on the next key press.
            showInput(information.toString(), 1, byShortcut);
        }
        else if(menuId == 10) { // auto scroll menu
            stopAutoScroll = false;
            // "as_step" sets the interval step, 1000 ms by default. Item 61 shortens the interval
            // while it stays above one step, and item 62 lengthens it while it is below 30000 ms.
            final int estep = BookReaderMidlet.getInt("as_step", 1000);
            if(aSelectedItem == 61) {
                if(autoScrollInterval > estep)
                    autoScrollInterval -= estep;
                showMessage(Integer.toString(autoScrollInterval));
            }
            else if(aSelectedItem == 62) {
                if(autoScrollInterval < 30000)
                    autoScrollInterval += estep;
                showMessage(Integer.toString(autoScrollInterval));
            }
            else if(aSelectedItem == 66) {            
                stopAutoScroll = true;
            } // pause/resume
            else if(aSelectedItem == 65) {
                // Item 65 toggles auto scrolling, item 66 stops it, and every other item of this
                // menu starts it.
                autoScrolling = !autoScrolling;
            }
            
            if(aSelectedItem != 65) {
                autoScrolling = true;
            }
            
            // The scroll type is re-read from the settings, and the interval is saved so the next
            // run starts with it.
            autoScrollType = BookReaderMidlet.getInt("as_type", 0);
            BookReaderMidlet.setInt("as_int", autoScrollInterval);
        }
        if(stopAutoScroll)
            autoScrolling = false;
        return closeMenu;
    }
    
    /**
     * Draws displayed page content 
     */
    private final void drawText(final Graphics g) {
        // Lays out up to one screen of lines from the layout's current offset. In reading mode it
        // records the second-line and next-page marks. In menu mode it draws item labels with
        // their icons. The layout offset is restored at the end, so drawing never moves the
        // reading position.
        int baseLine = 0, lastLine, lineInc = layout.lineHeight;
        byte orientationValue = layout.fontInfo[3];

        g.setFont(layout.font);
        // menu icon position and its step per line
        int mbX = 0, mbY = 0, mbXInc = 0, mbYInc = 0; 
        // index of the menu item on the current line
        int itemNum = 0;
        // Orientation 1 stacks lines from the far edge towards zero, so the baseline starts one
        // font height in and steps backwards.
        if(orientationValue != 0) { // orientation 1 draws from bottom
            if(orientationValue == 1) {
                baseLine = textHeight - layout.fontHeight;
                lineInc = -lineInc;
            }
        }

        // Counts the same lines per screen as scrollPages, so moving back a page and forward a
        // page cover equal spans.
        int visibleLines = (textHeight / layout.lineHeight);
        if((BookReaderMidlet.getSetting("incbotln") != null) && (textHeight % layout.lineHeight != 0))
            visibleLines++;

        int spareLineNumber = 0;
        // The marks are cleared so that a mark not reached in this draw stays -1.
        if(mode == 0) {
            spareLineNumber = BookReaderMidlet.getSetting("spareline") != null ? 1 : 0;
            // reset offsets: set again while drawing
            nextPageStart = -1; 
            secondLineStart = -1;
        }
        else if(mode == 2) {       
            if(menuIcons != null) {
                mbX = - iconStep; 
                // The icon column sits one step before the text and is centred on each line. For
                // rotated orientations it moves along x from line to line instead of along y.
                mbY = (lineInc - iconSize) / 2; if(mbY < 0) mbY = 0;
                mbXInc = 0; mbYInc = lineInc;
                if(orientationValue == 1) {
                    mbXInc = lineInc; mbYInc = 0;
                    mbX = canvasWidth + lineInc + 1 - mbY; 
                    mbY = - iconStep;
                } else if(orientationValue == 2) {
                    mbX = mbY;
                    mbY = canvasHeight - iconSize;
                    mbXInc = lineInc; mbYInc = 0;
                }
            }
            
            // Drawing starts at the first visible item of the current menu. Its labels run up to
            // the first label of the next menu id, or to the end of menuText for id 13 and above.
            itemNum = menuTable[menuId * 3 + 1] + menuScroll;
            int dataLimiter = menuText.length;
            if(menuId < 13)
                dataLimiter = menuItems[menuTable[(menuId + 1) * 3 + 1] * 3 + 2];
            layout.setText(menuText, menuItems[itemNum * 3 + 2], dataLimiter, '\n');
        }
        int previousPosition = layout.offset;
        while(--visibleLines >= 0) {  
            // A negative result means the text ended. A zero result draws nothing but still counts
            // as a line.
            if((lastLine = layout.nextLine(textWidth)) < 0)
                break;
            if(lastLine > 0)
                layout.drawLine(g, lastLine, baseLine, textWidth, textHeight);
            if(mode == 0) {
                if(secondLineStart == -1) // end of first line
                    secondLineStart = layout.offset;
                // The next page starts after the last counted line. Example with 6 lines: the
                // counter runs 5 down to 0, so without "spareline" the mark follows the sixth
                // line. With it, the mark follows the fifth, and the sixth line reappears at the
                // top of the next screen.
                if(visibleLines == spareLineNumber)
                    nextPageStart = layout.offset;
            }
            else if(mode == 2) {
                int yiconoffs;
                // The clip shows one icon square, and the strip is shifted up by the icon's offset
                // so only that icon appears.
                if(menuIcons != null && (yiconoffs = iconFor(itemNum)) >= 0) {
                    g.setClip(mbX, mbY, menuIcons.getWidth(), menuIcons.getWidth());
                    g.drawImage(menuIcons, mbX, mbY - yiconoffs, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, canvasWidth, canvasHeight);
                }
                mbX += mbXInc; mbY += mbYInc;            
            }
            // itemNum advances with each drawn line, because every menu label is expected to fit
            // on one line.
            baseLine += lineInc; itemNum++;
        }
        
        if(mode == 0) {
            // When the next-page mark was not reached, the end of the text is on screen and the
            // whole book counts as read.
            if(nextPageStart == -1) { // end of text is visible
                BookReaderMidlet.setInt(bookName + "maxpos", totalLength);
            }
        }

		// restore the layout pointer
		layout.offset = previousPosition;
    }
    
    
    /**
     * Detects icon for command.
     * @param item menu childs startIndex
     * @return y offset into icons map
     */
	private int iconFor(final int item) {
        // Chooses the icon row for a menu item. A submenu gets row 0. Kind -2 toggles a setting
        // and gets row 1 if set, 2 if not. Kind -3 sets a key to a value and gets row 3 if it
        // matches, 4 if not. Kind -1, or a command with no link setting, gets no icon.
        short command = menuItems[item * 3];
        String lv;
        int ypos = -1;
        if(command >= 0)
            ypos = 0;
        else if(command < -1) {
            if((lv = BookReaderMidlet.getSetting("" + item)) != null) {
                // A trailing "(r)" is removed before the link is read.
                if(lv.endsWith("(r)"))
                    lv = lv.substring(0, lv.length() - 3);
                if(command == -2) {
                    ypos = ((BookReaderMidlet.getSetting(lv) == null) ? 2 : 1);
                }
                else if(command == -3) {
                    int slash;
                    // A -3 link has the form key/value. A value ending in "(null)" also matches
                    // when the key is unset.
                    if((slash = lv.indexOf('/')) > 0) {
                        String storageKey = lv.substring(0, slash);
                        lv = lv.substring(slash + 1);
                        boolean hasNullValue = lv.endsWith("(null)");
                        if(hasNullValue)
                            lv = lv.substring(0, lv.length() - "(null)".length());
                        
                        String actualValue = BookReaderMidlet.getSetting(storageKey);
                        if(((actualValue == null) && hasNullValue) || lv.equals(actualValue))
                            ypos = 3;
                        else
                            ypos = 4;
                    }
                }
            }
        }
        if(ypos == -1)
            return -1;
        // Rows are stacked without gaps, so row 3 with 16-pixel icons is at y offset 48.
        return ypos * iconSize;
    }

    
    /**
     * Applies the setting link stored under the item's index. "key/value" stores the value,
     * "null(null)" removes the key, and a trailing "(null)" is stripped from other values. A link
     * without '/' stores the empty string under that name, which the code tests only for presence.
     * Links ending in "(r)" are left alone, because iconFor only reads them.
     */
    private void loadLinkTarget(final int idx) {
        String linkt;
        if(((linkt = BookReaderMidlet.getSetting("" + idx)) != null) && !linkt.endsWith("(r)")) {
            int cidx = linkt.indexOf('/');
            if(cidx != -1) {
                String key = linkt.substring(0, cidx);
                String value = linkt.substring(cidx + 1);
                if(value.equals("null(null)"))
                    value = null;
                else if(value.endsWith("(null)"))
                    value = value.substring(0, value.length() - "(null)".length());
                    
                BookReaderMidlet.setSetting(key, value);
            }
            else // single value
                BookReaderMidlet.setSetting(linkt, "");
        }
    }
}
