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

final public class ReaderCanvas extends Canvas implements CommandListener, Runnable {

    TextLayout renderer;
    int bufferStart;
    int position = 0;

    byte buffer[];
    private static int areaHeight;
    private static int areaWidth;
    private static int screenWidth;
    private static int screenHeight;
    public String bookName = null;

    private static int newlineChar;
    int totalSize;
    long tickCount = 0;

    // timestamp of last activity.
    long lastActivity;

    static final int MODE_READING = 0;
    static final int MODE_MENU = 2;
    static final int MODE_INPUTTEXT = 3;

    int mode;

    // text buffer for the input screen
    byte inputBuffer[] = new byte[2000];
    // restore reading mode on key release
    boolean closeOnRelease;

    // 0: key code display, 1: info text, 2: keypad lock
    int inputKind;
    // next digit expected for keypad unlock (1-2-3)
    int inputStep;

    Thread thread;

    /*
     * autoscroll stuff
     */
    int autoScrollType;
    int autoScrollDelay;
    boolean autoScrolling;

    public static int dialogType;
    /*
     * IdleAction: 0=nothing, 1 and 2 switch lights via setLights (2 = soft)
     */
    static int backlightMode;
    private static int lightLevel;

    int nextPageStart, secondLineStart;

    Image hourglassImage;
    Image menuIcons;
    int iconSize, iconStep;
    boolean busy;

    // menu stuff
    static boolean unicodeMode;
    /*
     * Menu tables.
     * menuTable, 3 shorts per menu:
     *   (0) item index that opens this menu, -1 for top level
     *   (1) index of first item in menuItems
     *   (2) item count
     * menuItems, 3 shorts per item:
     *   (0) >=0: submenu to open; <0: command with status icon type
     *       (-1: none, -2: flag setting, -3: setting/value pair)
     *   (1) menu the item belongs to
     *   (2) offset of item text in menuText
     */
    static short[] menuTable, menuItems;
    static byte[] menuText;

    final static int cmdShowBMList = 17;
    final static int cmdGoBM = 19;
    final static int cmdClearBM = 20;
    final static int cmdNewSearch = 21;
    final static int cmdWrapMode = 43;
    final static int cmdHome = 9;
    final static int cmdEnd = 10;
    final static int cmdGotoPercent = 11;
    final static int cmdGoto = 12;
    final static int cmdIdleAction = 35;
    final static int cmdBackLight = 36;
    final static int cmdIdleTime = 67;
    final static int cmdAutoFaster = 61;
    final static int cmdAutoSlower = 62;
    final static int cmdAutoToggle = 65;
    final static int cmdAutoStop = 66;
    final static int cmdNewLine = 60;

    boolean keyHeld;

    long nextAutoScroll;

    long messageUntil;
    String messageText;
    int scrollDirection;

    boolean infoBar;

    // sound resources, indexed by playSound
    String soundFiles[] = { "/blon.imy", "/bloff.imy", "/vibrate.imy", };
    /** the player of the last sound, closed when the next one plays */
    private Player player;

    public ReaderCanvas() {
	renderer = new TextLayout();
	lightLevel = BookReaderMidlet.getInt("blint", 100);

	if (BookReaderMidlet.getSetting("nofullscreen") == null)
	    setFullScreenMode(true);

	hourglassImage = BookReaderMidlet.loadImage("/hourglass.png");
	menuIcons = BookReaderMidlet.loadImage("/menuicons.png");
	if (menuIcons != null) {
	    iconSize = menuIcons.getWidth();
	    iconStep = iconSize + 1;
	}
	buffer = new byte[BookReaderMidlet.getInt("chunksize", 0) << 1];
	mode = -1;

	autoScrollDelay = BookReaderMidlet.getInt("as_int", 10000);
	autoScrollType = BookReaderMidlet.getInt("as_type", 0);

	thread = new Thread(this);
	thread.start();

	busy = false;
    }

    public final void openBook(String id) {
	// init
	resetIdle();
	messageUntil = 0;

	bookName = id;

	renderer.unicode = BookReaderMidlet
		.getSetting(bookName + "u") != null;
	renderer.fontIndex = BookReaderMidlet.getInt(bookName
		+ "cp", 0);
	renderer.changeFont(0, true);

	newlineChar = BookReaderMidlet.getInt(bookName + "nl",
		'\n');
	totalSize = BookReaderMidlet
		.getInt(bookName + "to", 0)
		- BookReaderMidlet.getInt(bookName + "from", 0);

	// init buffer
	bufferStart = -1;
	position = 0;
	seekTo(BookReaderMidlet.getInt(bookName + "pos", 0));

	autoScrolling = false;
	nextAutoScroll = 0;

	// params
	BookReaderMidlet.setSetting("lasttext", bookName);
	closeMenu();

	nextPageStart = -1;
	secondLineStart = -1;

	backlightMode = BookReaderMidlet.getInt("idlemode", 0);
	applyIdleAction();

    }

    public final void askPassword() {
	String oldPass = BookReaderMidlet.getSetting("loadcode");
	int type = TextField.PASSWORD | TextField.NUMERIC;
	for (int k = 0; k < oldPass.length(); ++k)
	    if (oldPass.charAt(k) < '0' || oldPass.charAt(k) > '9') {
		type -= TextField.NUMERIC;
		break;
	    }
	TextBox d = showInput(UiStrings.passwordTitle, "", type, 1);
	d.removeCommand(BookReaderMidlet.cancelCommand);
    }

    public final boolean findText(String text) {

	if (text.length() == 0)
	    return false;
	// a char missing from the table makes it wide chars, two bytes each
	boolean unicode = BookReaderMidlet.getSetting(bookName + "u") != null;
	byte search[] = new byte[text.length() << (unicode || encodeText(text, new byte[text.length() << 1], 0) ? 1 : 0)];
	if (unicode) // the book's text is UTF-16: so is the pattern
	    for (int i = 0; i < text.length(); i++) {
		search[i << 1] = (byte)text.charAt(i);
		search[(i << 1) + 1] = (byte)(text.charAt(i) >> 8);
	    }
	else
	    encodeText(text, search, 0);
	boolean caseSens = BookReaderMidlet.getSetting("search_casesens") != null;
	byte lct[] = BookReaderMidlet.lowerCaseTable;
	if (!caseSens) {
	    // apply lower case table
	    for (int k = 0; k < search.length; ++k)
		search[k] = (byte) (0xff & lct[0xff & search[k]]);
	}
	boolean wrap = BookReaderMidlet.getSetting("search_wrap") != null;
	int partMatch = 0;
	int mpos = position; // position to return to
	int spos = mpos + 1; // search position
	int endPos = totalSize;
	// char source
	byte source[] = buffer;
	// offset of char retrieved in 'source' and amount of valid bytes
	int off = 0, bufLen = 0;
	int reached = BookReaderMidlet.getInt(bookName + "maxpos", 0);

	// compare forward till got it
	while (true) {
	    if (spos >= endPos) {
		// wrap around once, searching up to the start position
		if (!wrap || endPos != totalSize)
		    break;
		partMatch = 0;
		spos = 0;
		endPos = mpos;
	    }
	    if (off >= bufLen || off < 0) {
		// load next part
		seekTo(spos);
		bufLen = totalSize - bufferStart;
		if (bufLen > source.length)
		    bufLen = source.length;
		// recalc off for read buf
		off = spos - bufferStart;
	    }

	    byte source_b = source[off];
	    if (!caseSens)
		source_b = lct[0xff & source_b];
	    if (source_b == search[partMatch]) {
		// matched
		partMatch++;
		if (partMatch == search.length)
		    break;
	    } else {
		// reset partial matching: the next try starts one byte past the start of this one
		spos -= partMatch;
		off -= partMatch;
		partMatch = 0;
	    }
	    spos++;
	    off++;
	}
	boolean found = false;
	if (partMatch == search.length) {
	    // 'spos' is position of last matched char
	    mpos = spos - partMatch + 1;
	    found = true;
	}

	BookReaderMidlet.setInt(bookName + "maxpos", reached); // the scan reached no page
	seekTo(mpos);

	return found;
    }

    public final void handleTextBox(final TextBox d) {
	if (d.getString().equals(BookReaderMidlet.getSetting("loadcode"))) {
	    // ok
	    if (bookName != null)
		BookReaderMidlet.display.setCurrent(this);
	    else
		BookReaderMidlet.instance.showMainScreen();
	} else {
	    if (d.getTicker() != null)
		BookReaderMidlet.exit();
	    else {
		d.setString("");
		d.setTicker(new Ticker(
			UiStrings.wrongPassword));
	    }
	}
    }

    private void addBookmark(final String name) {
	int free = 0;
	while (BookReaderMidlet.getSetting(bookName + "bm" + free) != null)
	    ++free;
	BookReaderMidlet.setSetting(bookName + "bm" + free, Integer
		.toString(position) + ":" + name);
	BookReaderMidlet.display.setCurrent(this);
	showMessage(UiStrings.savedMessage);
    }

    public final void commandAction(final Command c, final Displayable d) {

	// ignore commands of displayables not on screen
        if (!d.isShown())
            return;

	if (d instanceof TextBox) {
	    final TextBox tb = (TextBox) d;
	    if (c != BookReaderMidlet.okCommand) {
		BookReaderMidlet.display.setCurrent(this);
		return;
	    }
	    if (dialogType == 5) {
		if (tb.getString().length() > 0)
		    BookReaderMidlet.setSetting("idle_time", tb
			    .getString());
		BookReaderMidlet.display.setCurrent(this);
	    } else if (dialogType == 8) {
		if (tb.getString().length() > 0)
		    addBookmark(tb.getString());
	    } else if (dialogType == 7) {
		boolean found = findText(tb.getString());
		if (found) {
		    BookReaderMidlet.setSetting("lastsearch", tb
			    .getString());
		    BookReaderMidlet.display.setCurrent(this);

		} else
		    tb.setTitle(UiStrings.notFound);
	    } else if (dialogType == 1)
		handleTextBox(tb);
	    else if (dialogType == 4 || dialogType == 3) {
		if (tb.getString().length() > 0) {
		    int v = Integer.parseInt(tb.getString());
		    if (dialogType == 4)
			// int value passed when entering %
			v = v * totalSize / 100;
		    seekTo(v);
		}
		BookReaderMidlet.display.setCurrent(this);
	    }
	} else {
	    // List/book list
	    if (c == List.SELECT_COMMAND || c == BookReaderMidlet.selectCommand) {
		String tag = null;
		if (BookReaderMidlet.listMode == 0
			|| BookReaderMidlet.listMode == 1
			|| BookReaderMidlet.listMode == 3)
		    tag = Integer.toString(BookReaderMidlet.list.getSelectedIndex());
		if (tag != null) {
		    if (BookReaderMidlet.listMode == 0
			    || BookReaderMidlet.listMode == 2) {
			if (!(tag + ".").equals(bookName))
			    openBook(tag + ".");
		    } else if (BookReaderMidlet.listMode == 1
			    || BookReaderMidlet.listMode == 3) {
			// bookmark list entries use their own key prefix
			if (BookReaderMidlet.listMode == 3)
			    tag = "bm" + tag;
			String entry = BookReaderMidlet.getSetting(bookName
				+ tag);
			seekTo(Integer.parseInt(entry.substring(0,
				entry.indexOf(":"))));

		    }
		    BookReaderMidlet.display.setCurrent(this);
		}

	    } else {
		if (c == BookReaderMidlet.backCommand) {
		    BookReaderMidlet.display.setCurrent(this);
		} else if (c == BookReaderMidlet.exitCommand) {
		    if (BookReaderMidlet.listMode == 0
			    || BookReaderMidlet.listMode == 2)
			// clear last text if it's being unloaded
			BookReaderMidlet.setSetting("lasttext", null);
		    BookReaderMidlet.exit();
		}

	    }
	}
    }

    private String infoLine() {
	// get replaced info bar line
	String info;
	if ((info = BookReaderMidlet.getSetting("infobar")) == null)
	    return clockText();

	// find pos percents
	int idx = info.indexOf('%');
	if (idx != -1) {
	    // count % and multiply my that
	    int count = 0, multiplier = 1;
	    while (idx + count < info.length()
		    && info.charAt(idx + count) == '%') {
		count++;
		multiplier *= 10;
	    }
	    if (multiplier == 10)
		multiplier = 100;
	    int per = (int)((long)position * multiplier / totalSize);
	    String s = Integer.toString(per);
	    while (multiplier > 100 && s.length() < count) // a fixed two-digit whole part, as in XX.Y
		s = "0" + s;
	    if (s.length() > 2)
		// XXYY -> XX.YY
		s = s.substring(0, 2) + "." + s.substring(2);
	    info = info.substring(0, idx) + s
		    + info.substring(idx + count - 1);
	}
	// replace time
	if ((idx = info.indexOf('t')) != -1)
	    info = info.substring(0, idx) + clockText()
		    + info.substring(idx + 1);
	return info;
    }

    final public static String clockText() {
	StringBuffer clock = new StringBuffer();
	Calendar cal = Calendar.getInstance();
	int v = cal.get(Calendar.HOUR_OF_DAY);
	// 12hour mode
	if ((v > 12 || v == 0) && BookReaderMidlet.getSetting("ampm") != null)
	    v = Math.abs(v - 12); // the hour after midnight is 12

	if (v < 10)
	    clock.append('0');
	clock.append(v).append(':');
	if ((v = cal.get(Calendar.MINUTE)) < 10)
	    clock.append('0');
	clock.append(v);

	return clock.toString();
    }

    /**
     * Load data chunk(s) of the book into buffer
     * 
     * @param bookOff
     *                book offset, selects the chunk resource
     * @param dst
     *                offset in 'buffer'
     * @param amount
     *                bytes wanted; more than half a buffer loads the next
     *                chunk too
     * @return bytes read, 0 on error
     */
    private int loadChunk(int bookOff, int dst, int amount) {
	try {
	    int bsize = buffer.length >> 1;

	    int ind = bookOff / bsize;
	    InputStream is = getClass().getResourceAsStream(
		    "/" + bookName + ind);
	    int read = FileUtil.read(is, buffer, dst, bsize);
	    // if loading second part too
	    if (amount > bsize && read == bsize) {
		is.close();
		is = getClass().getResourceAsStream(
			"/" + bookName + (ind + 1));
		read += FileUtil.read(is, buffer, dst + bsize, bsize);
	    }
	    is.close();
	    return read;
	} catch (Exception ioe) {
	    return 0;
	}
    }

    /**
     * Move renderer to position within book
     * 
     * @param where
     *                book offset
     */
    public final synchronized void seekTo(int where) {

	if (where < 0)
	    where = 0;
	else if (where >= totalSize)
	    where = totalSize - 1;

	// disallow unaligning for pos
	if (renderer.unicode && where % 2 == 1)
	    --where;

	boolean needLoad = false;
	boolean rollForward = where > position;
	if (bufferStart >= 0) {
	    if (where < bufferStart)
		// behind buffer
		needLoad = true;
	    else {
		int relOff = where - bufferStart;
		if (relOff + (totalSize - where) > buffer.length)
		    // reload if less than 2000 bytes left in buffer
		    needLoad = buffer.length - relOff < 2000;
	    }
	}

	position = where;

	if (bufferStart < 0 || needLoad) {
	    // either not reading yet or position beyond buffer

	    int bsize = buffer.length >> 1;
	    busy = true;
	    repaint();
	    serviceRepaints();

	    int newStart = position - position % bsize;
	    if (bufferStart >= 0
		&& (rollForward ? newStart - bufferStart : bufferStart
			- newStart) <= bsize) {
		// if there's really bsize (or less) difference
		System.arraycopy(buffer, rollForward ? bsize : 0, buffer,
			rollForward ? 0 : bsize, bsize);
		// get next part
		loadChunk(newStart + (rollForward ? bsize : 0),
			rollForward ? bsize : 0, bsize);

	    } else {
		// failed to optimize, fill all data
		loadChunk(newStart, 0, bsize << 1);
	    }

	    bufferStart = newStart;

	    busy = false;
	}

	renderer.setText(buffer, position - bufferStart, totalSize
		- bufferStart, newlineChar);

	if (position > BookReaderMidlet.getInt(bookName
		+ "maxpos", 0)) {
	    BookReaderMidlet.setInt(bookName + "maxpos", position);
	}
    }

    /*
     * PAINT/RENDER STUFF
     */

    final public void paint(final Graphics g) {
	
	screenWidth = getWidth();
	screenHeight = getHeight();

	if (bookName == null) {
	    // nothing loaded
	    g.drawString("(c) Example Studio", screenWidth >> 1, screenHeight >> 1,
		    Graphics.BASELINE | Graphics.HCENTER);
	    return;
	}

	if (busy && hourglassImage != null) {
	    // display
	    g.drawImage(hourglassImage, screenWidth >> 1, screenHeight >> 1,
		    Graphics.HCENTER | Graphics.VCENTER);
	    return;
	}

	// init margins
	int MLEFT = BookReaderMidlet.getInt("mgleft", 0);
	int MRIGHT = BookReaderMidlet.getInt("mgright", 0);
	int MTOP = BookReaderMidlet.getInt("mgtop", 0);
	int MBOTTOM = BookReaderMidlet.getInt("mgbottom", 0);

	// rotation
	byte rotation = renderer.fontInfo[3];
	// 3 - no bar, 0/1 - progress line, 2 - text info with progress bar
	int infoBarType = 3;

	if (messageUntil != 0)
	    infoBarType = 2;

	else if (mode == MODE_MENU) {
	    infoBarType = 0;
	    if (rotation == 0)
		MLEFT += iconStep;
	    else if (rotation == 1)
		MTOP += iconStep;
	    else
		MBOTTOM += iconStep;
	}

	else if (mode == MODE_READING && (infoBar || BookReaderMidlet.getSetting("sbhide") == null))
	    infoBarType = BookReaderMidlet.getInt("sbpos", 0);

	// extend particular margin if supposed to paint bar(s)
	if (infoBarType == 1 || infoBarType == 2) {
	    int visMargin = infoBarType == 1 ? 2 : renderer.lineHeight + 1;
	    if (rotation == 0 && MBOTTOM < visMargin)
		MBOTTOM = visMargin;

	    else if (rotation == 1 && MLEFT < visMargin)
		MLEFT = visMargin;

	    else if (rotation == 2 && MRIGHT < visMargin)
		MRIGHT = visMargin;

	    else if (rotation == 3 && MTOP < visMargin)
		MTOP = visMargin;
	}
	int reqWidth = screenWidth - MLEFT - MRIGHT;
	int reqHeight = screenHeight - MTOP - MBOTTOM;

	// color buf
	g.setColor(renderer.bgColor);
	g.fillRect(0, 0, screenWidth, screenHeight);

	g.setColor(renderer.fgColor);
	g.translate(MLEFT, MTOP);
	// adjust Clip size to l/r/t/b margins
	g.setClip(0, 0, reqWidth, reqHeight);

	// dimensions used by all rendering functions
	if (rotation == 0) {
	    // no rotation
	    areaWidth = reqWidth;
	    areaHeight = reqHeight;

	} else {
	    areaWidth = reqHeight;
	    areaHeight = reqWidth;
	}

	if (mode == MODE_MENU) {
	    // init scroll
	    if (menuScroll > menuSelected)
		menuScroll = menuSelected;
	    else if (menuSelected >= menuScroll + areaHeight / renderer.lineHeight)
		menuScroll = menuSelected - areaHeight / renderer.lineHeight + 1;
	}

	paintText(g);

	// shift position + line pos marker by bufferStart
	if (mode == MODE_READING) {
	    if (secondLineStart >= 0)
		secondLineStart += bufferStart;
	    if (nextPageStart >= 0)
		nextPageStart += bufferStart;
	}
	// paint menu item marker
	else if (mode == MODE_MENU) {
	    // restore clip to calc marker bounds
	    g.setClip(0, 0, screenWidth, screenHeight);

	    drawRotatedRect(g, 0, (menuSelected
		    - menuScroll)
		    * renderer.lineHeight, (rotation == 0 ? screenWidth
		    : screenHeight)
		    - 1, renderer.lineHeight, false);

	}
	// translate back (e.g. to drawingArea margins)
	g.translate(-MLEFT, -MTOP);
	// restore clip to screen
	g.setClip(0, 0, screenWidth, screenHeight);

	// no bar to paint
	if (infoBarType == 3)
	    return;
	final int iRotation = rotation < 2 ? rotation : 5 - rotation;

	// start corner
	final int fi = (infoBarType == 0 ? 1 : 3) + iRotation;
	// end corner, used in scrollbar case
	final int fi1 = 2 + iRotation;
	final int ffi = fi % 4;
	final int ffi1 = fi1 % 4;

	// prepare start coords
	final int fx = (ffi == 0 || ffi == 3) ? 0 : screenWidth - 1, fy = (ffi == 0 || ffi == 1) ? 0
		: screenHeight - 1;

	// end coords
	final int ffx = (ffi1 == 0 || ffi1 == 3) ? 0 : screenWidth - 1, ffy = (ffi1 == 0 || ffi1 == 1) ? 0
		: screenHeight - 1;

	if (infoBarType == 2) {
	    int infoIndex = 0;
	    String msg;
	    char[] tc;
	    int secondLen = 0;
	    if (messageUntil != 0) {
		byte wcs[] = new byte[messageText.length() << 1];
		if (renderer.fontInfo[0] == 0 && !encodeText(messageText, wcs, 0)) {
		    // font renderer uses encoded chars; a text outside the table goes as it is
		    tc = new char[messageText.length()];
		    for (int k = 0; k < tc.length; ++k)
			tc[k] = (char) (0xff & wcs[k]);
		} else
		    tc = messageText.toCharArray();

		infoIndex = tc.length;
	    } else {
		// generate infoline text
		msg = infoLine();
		tc = msg.toCharArray();

		/*
		 * msg may be in format NNNN=YYYY, YYYY is painted at the right
		 */
		infoIndex = msg.indexOf('=');

		if (infoIndex == -1)
		    infoIndex = tc.length;
		else {
		    // calc right part size
		    secondLen = renderer.charsWidth(tc, infoIndex + 1, tc.length
			    - 1 - infoIndex);

		}
	    }
	    // calculate text size
	    int firstLen = renderer.charsWidth(tc, 0, infoIndex);
	    if (renderer.fontInfo[0] != 0) {
		// system font
		if (firstLen > 0)
		    g.drawChars(tc, 0, infoIndex, 0, screenHeight,
			    Graphics.BOTTOM | Graphics.LEFT);
		if (secondLen > 0)
		    g.drawChars(tc, infoIndex + 1, tc.length - 1
			    - infoIndex, screenWidth, screenHeight,
			    Graphics.BOTTOM | Graphics.RIGHT);

	    } else {
		// paint with renderer font
		int rightEdge = rotation == 0 ? screenWidth
			: screenHeight;

		int barTop = rotation == 0 ? screenHeight
			- renderer.lineHeight
			: rotation == 2 ? screenWidth
				- renderer.lineHeight
				: 0;
		if (firstLen > 0)
		    renderer.drawChars(g, tc, 0, infoIndex, 0, barTop, rightEdge,
			    renderer.lineHeight);

		// second draw
		if (secondLen > 0)
		    renderer.drawChars(g, tc, infoIndex + 1, tc.length
			    - 1 - infoIndex, rightEdge
			    - secondLen, barTop, rightEdge, renderer.lineHeight);

		// restore clip
		g.setClip(0, 0, screenWidth, screenHeight);
	    }

	    // calc info bar - arrangement of text and bar depends on orientation
	    int iScreenWidth = screenWidth, iScreenHeight = screenHeight;
	    if (rotation != 0) {
		iScreenWidth = screenHeight;
		iScreenHeight = screenWidth;
	    }
	    // draw progress bar
	    int y = iScreenHeight - renderer.lineHeight;
	    if (firstLen > 0)
		firstLen++;
	    if (secondLen > 0)
		secondLen++;
	    int barWidth = iScreenWidth - firstLen - secondLen - 1;
	    // progress bar frame
	    this.drawRotatedRect(g, firstLen, y, barWidth, renderer.lineHeight - 1, false);
	    // fill progressbar
	    this.drawRotatedRect(g, firstLen, y, barWidth * position
		    / totalSize, renderer.lineHeight, true);

	} else {
	    // drawing scroll line (line from start to current position)

	    g.setStrokeStyle(Graphics.DOTTED);

	    // dotted full length line
	    g.drawLine(fx, fy, ffx, ffy);
	    g.setStrokeStyle(Graphics.SOLID);

	    // indicate position with solid line
	    int progress = (ffx - fx + ffy - fy) * position
		    / totalSize;
	    // changing only X or Y
	    int maxX, maxY;
	    if (fx != ffx) {
		// along x
		maxX = fx + progress;
		maxY = ffy;
	    } else {
		// along y
		maxX = ffx;
		maxY = fy + progress;
	    }
	    g.drawLine(fx, fy, maxX, maxY);

	}
    }

    /**
     * Draws rectangular area, swapping coordinates for rotations 1 and 2
     * 
     * @param g
     * @param minX
     *                x
     * @param minY
     *                y
     * @param width
     *                width
     * @param height
     *                height
     * @param filled
     *                if 'true', the area is filled
     */
    private void drawRotatedRect(final Graphics g, int minX, int minY, int width,
	    int height, boolean filled) {

	if (renderer.fontInfo[3] == 1 || renderer.fontInfo[3] == 2) {
	    final int temp = minX;
	    if (renderer.fontInfo[3] == 1) {
		minX = screenWidth - minY - height - 1;
		minY = temp;
	    } else {
		// rotation 2
		minX = minY;
		minY = screenHeight - temp - width - 1;
	    }
	    // swap area dimension (w/h)
	    final int w = width;
	    width = height;
	    height = w;

	}

	if (filled)
	    g.fillRect(minX, minY, width, height);
	else
	    g.drawRect(minX, minY, width, height);
    }

    /*
     * SCROLL
     */

    // thread function
    public final void run() {
	while (thread != null) {
	    if (isShown() && mode == MODE_READING) {
		long currTime = System.currentTimeMillis();

		// test for idle
		String idleS;
		if ((idleS = BookReaderMidlet.getSetting("idle_action")) != null) {
		    if (currTime - lastActivity > 60000 * BookReaderMidlet.getInt("idle_time",
			    30)) {
			if ("exit".equals(idleS))
			    BookReaderMidlet.exit();
			else if ("".equals(idleS)) {
			    backlightMode = 1;
			    applyIdleAction();

			}
		    }
		}

		// message timed out, repaint to clean up
		if (messageUntil < tickCount && messageUntil > 0) {
		    messageUntil = 0;
		    repaint();
		}

		if (!autoScrolling && scrollDirection != 0
			&& BookReaderMidlet.getSetting("contscroll") != null) {
		    final int dir = scrollDirection;
		    BookReaderMidlet.display.callSerially(new Runnable() { // the step runs on the event thread, in turn with paint and the keys
		        public void run() {
		            scroll(dir);
		            keyHeld = true;
		            repaint();
		        }
		    });
		} else if (autoScrolling && nextAutoScroll < currTime) {
		    /*
		     * calculate next time to scroll. If scroll mode 1, then int
		     * is set for whole screen, else calc timeout for one line
		     */
		    nextAutoScroll = currTime
			    + (autoScrollType == 1 ? autoScrollDelay
				    : autoScrollDelay
					    / (areaHeight / renderer.lineHeight));
		    BookReaderMidlet.display.callSerially(new Runnable() { // the step runs on the event thread, in turn with paint and the keys
		        public void run() {
		            if (autoScrollType != 2)
			        scrollForward(autoScrollType == 1);
		            if (backlightMode == 2)
			        applyIdleAction();

		            repaint();
		        }
		    });
		} // scroll

	    } // visibility

	    try {
		Thread.sleep(300);
	    } catch (Exception e) {
		;
	    }

	    tickCount++;
	}
    }

    /**
     * Displays text input dialog
     * 
     * @param title
     * @param initText
     *                may be null
     * @param type
     * @param dialog
     * @return
     */
    public final TextBox showInput(String title, String initText, int type,
	    int dialog) {
	if (initText == null)
	    initText = (type & TextField.NUMERIC) != 0 ? "0" : "";

	TextBox tb = new TextBox(title, initText, 50, type);
	tb.addCommand(BookReaderMidlet.okCommand);
	tb.addCommand(BookReaderMidlet.backCommand);
	tb.setCommandListener(this);
	dialogType = dialog;
	BookReaderMidlet.display.setCurrent(tb);
	return tb;
    }

    /**
     * Check and apply idle action
     */
    public final void applyIdleAction() {
	if (backlightMode != 0)
	    setLights(backlightMode == 2);
    }

    /**
     * Set soft/daylight state. While autoscrolling, soft state plays a sound
     * instead.
     */
    public final void setLights(final boolean soft) {
	if (soft && autoScrolling)
	    playSound(0);
	else
	    DeviceControl.setLights(0, soft ? lightLevel : 0);
    }

    private void playSound(int index) {

	try {
	    InputStream mstream = null;
	    mstream = BookReaderMidlet.instance.getClass().getResourceAsStream(soundFiles[index]);
	    if (player != null)
		player.close();
	    player = Manager.createPlayer(mstream, "audio/imelody");
	    player.prefetch();
	    player.setLoopCount(1);
	    player.start();
	} catch (Exception e) {
	}
    }

    public final void keyReleased(final int keyCode) {
	if (scrollDirection != 0 && !keyHeld
		&& BookReaderMidlet.getSetting("contscroll") != null) {

	    scroll(scrollDirection);
	    repaint();
	} else if (mode == MODE_INPUTTEXT && closeOnRelease) {
	    closeMenu();
	} else if (infoBar) {
	    infoBar = false;
	    repaint();
	}

	resetIdle();
    }

    public final void keyPressed(int keyCode) {

	resetIdle();
	messageUntil = 0;
	scrollDirection = 0;

	if (mode == MODE_INPUTTEXT) {
	    if (inputKind == 2) {
		// keypad lock: expects keys 1, 2, 3
		if (keyCode - Canvas.KEY_NUM1 == inputStep)
		    inputStep++;
		else
		    inputStep = 0;

		// unlocked
		if (inputStep == 3) {
		    closeMenu();
		    if (BookReaderMidlet.getSetting("loadcode") != null)
			askPassword();

		} else {
		    String mt;
		    if (inputStep == 0)
			mt = UiStrings.unlockPrompt + "\n_\n";
		    else if (inputStep == 1)
			mt = UiStrings.unlockPrompt + "\n1_\n";

		    else
			mt = UiStrings.unlockPrompt + "\n12_\n";

		    startInput(mt, 2, false);
		    setLights(false);
		}
	    } else if (inputKind == 0) {
		if (keyCode == '#')
		    // cancel
		    closeMenu();
		else
		    startInput(UiStrings.keyCodeLabel + keyCode + "\n"
			    + UiStrings.closeHint, 0, false);
	    } else
		closeMenu();

	    repaint();
	    return;
	}

	infoBar = false;

	int action = 0;
	try {
	    action = getGameAction(keyCode);

	} catch (Exception e) {
	}

	/*
	 * consider things like ru/en keys as numerics if no numeric available at
	 * all
	 */
	if ((keyCode >= '0' && keyCode <= '9' || keyCode == '#' || keyCode == '*')
		&& (BookReaderMidlet.getSetting("rawdigits") != null || action == 0 || action > Canvas.FIRE))
	    action = keyCode;

	String t; // keys buffer
	int keyVerb;
	if (mode == MODE_MENU && action >= '0' && action <= '9')
	    t = "0123456789";
	else
	    t = renderer.fontInfo[3] == 0 ? "0123456789*#\010\005\001\002\006"
		    : renderer.fontInfo[3] == 1 ? "0369258147*#\010\006\005\001\002"
			    : "0741852963*#\010\001\002\006\005";
	keyVerb = t.indexOf(action);

	String keyVerbText = BookReaderMidlet.getSetting("codeverb." + keyCode);
	if (mode == MODE_MENU) {
	    if (backlightMode == 1)
		applyIdleAction();

	    if ("closemenu".equals(keyVerbText))
		closeMenu();

	    else {
		if ("select".equals(keyVerbText))
		    keyVerb = 12;
		menuKey(keyVerb);
	    }

	    repaint();
	    return;
	}

	String as_code = autoScrolling ? BookReaderMidlet
		.getSetting("as_verb." + keyVerb) : null;
	if (as_code != null)
	    keyVerbText = as_code;
	else if (keyVerbText == null)
	    keyVerbText = BookReaderMidlet.getSetting("keyverb."
		    + keyVerb);

	if (keyVerbText != null) {
	    if (keyVerbText.startsWith("item."))
		runItem(Integer.parseInt(keyVerbText
			.substring(5)));
	    else if (keyVerbText.equals("up")) {
		scrollDirection = 1;
	    } else if (keyVerbText.equals("down")) {
		scrollDirection = 2;
	    } else if (keyVerbText.equals("pgup"))
		scrollDirection = 3;

	    else if (keyVerbText.equals("pgdn"))
		scrollDirection = 4;

	    else if (keyVerbText.equals("select")) {
		autoScrolling = false;
		showMenu(0, 0);
	    }

	    // without continuous scroll, scroll once per press
	    if (scrollDirection != 0 && BookReaderMidlet.getSetting("contscroll") == null) {
		scroll(scrollDirection);
		scrollDirection = 0;
	    }

	    repaint();
	}

	applyIdleAction();
    }

    public final void resetIdle() {
	lastActivity = System.currentTimeMillis();
	scrollDirection = 0;
	keyHeld = false;
    }

    /**
     * 
     * @param direction
     *                scroll direction: 1/3 - back (line/page), 2/4 - forward
     */
    private synchronized void scroll(final int direction) {
	if (direction == 1 || direction == 3)
	    scrollBack((direction == 3) ^ BookReaderMidlet.getSetting("inv_scrollby") != null);
	else
	    scrollForward((direction == 4) ^ BookReaderMidlet.getSetting("inv_scrollby") != null);
    }

    /**
     * Moves position back
     * 
     * @param byPage
     *                true - by a page, false - by a line
     */
    private void scrollBack(boolean byPage) {

	if (position <= 0)
	    return;

	int linesNum = 1;
	if (byPage) {
	    linesNum = areaHeight / renderer.lineHeight;
	    // make area.. bottom line really bottom one
	    if (BookReaderMidlet.getSetting("incbotln") != null && areaHeight % renderer.lineHeight != 0)
		linesNum++;

	    if (BookReaderMidlet.getSetting("spareline") != null)
		linesNum--;
	}

	// use temp position
	final int savedPosition = position;

	// go behind by amount of chars that assumed to fit into lines
	int rewindChars = 2000;
	seekTo(position - rewindChars);
	// ring of places where lines started

	int lineStarts[] = new int[linesNum];
	int next = 0;
	boolean wrapped = false;
	int lineStart = 0;
	while (true) {
	    // calculate start pos of new line
	    lineStart = renderer.offset + bufferStart;
	    renderer.nextLine(areaWidth);
	    int nextLineStart = renderer.offset + bufferStart;

	    // if new line beyond current pos, then store it
	    if (nextLineStart > savedPosition) {
		int index = next - linesNum; // previous line

		if (index < 0)
		    index = wrapped ? lineStarts.length + index
			    : 0;

		int n_position = lineStarts[index];

		System.gc();
		seekTo(n_position);

		return;

	    }
	    if (next >= lineStarts.length) {
		next = 0;
		wrapped = true;

	    }

	    lineStarts[next++] = lineStart;
	}

    }

    private void scrollForward(boolean byPage) {
	if (nextPageStart != -1)
	    seekTo(byPage ? nextPageStart : secondLineStart);
    }

    private void loadRenderOptions() {
	renderer.breakCount = BookReaderMidlet.getInt("tibrcnt", 2);
	renderer.hyphenate = BookReaderMidlet.getSetting("hyphenate") != null;
	renderer.justify = BookReaderMidlet.getSetting("justify") != null;
    }

    /**
     * Retrieves up to 30 chars at cursor pos, up to line end
     * 
     * @return
     */
    public final String textAtCursor() {
	boolean unicode = BookReaderMidlet.getSetting(bookName + "u") != null; // the book's flag, not the menu's on the layout
	String str = "";
	// line start, end offsets
	int from = position - bufferStart, to = secondLineStart
		- position;

	if (from < 0 || to <= 0)
	    return str;

	if (to > 30)
	    to = 30;
	int dest = 0, ch;
	if (unicode)
	    to >>= 1;

	char chars[] = new char[to];
	while (to-- > 0) {
	    ch = unicode ? ((buffer[from] & 0xff) | buffer[from + 1] << 8)
		    : TextLayout.charTable[0xff & buffer[from]];
	    if (ch == '\n' || ch == '\r')
		break;
	    chars[dest++] = (char) ch;
	    from += unicode ? 2 : 1;
	}
	str = new String(chars, 0, dest);

	return str;
    }

    /**
     * encodes text by char table, or as wide chars if some char is missing
     * 
     * @return true if encoded as wide chars
     */
    public final static boolean encodeText(final String in, final byte wcs[],
	    int off) {
	int index;
	final String table = new String(TextLayout.charTable);
	for (int k = 0; k < in.length(); ++k) {
	    if ((index = table.indexOf(in.charAt(k))) < 0) {
		// encode simple chars as such, from the start
		off -= k;
		for (int m = 0; m < in.length(); ++m) {
		    wcs[off++] = (byte) (in.charAt(m) & 0xff);
		    wcs[off++] = (byte) (in.charAt(m) >> 8);
		}
		return true;
	    }
	    wcs[off++] = (byte) (index & 0xff);
	}
	return false;
    }

    /**
     * Paints message to user in info line for two timer ticks, overriding info
     * line
     * 
     * @param text
     *                text to display
     */
    private void showMessage(final String text) {
	messageText = text;
	messageUntil = tickCount + 2;
	repaint();
    }

    /**
     * Shows text in input mode, keyboard handled by keyPressed
     * 
     * @param text
     * @param InputProfile
     *                input kind
     * @param closeOnRelease
     *                return to reading on key release
     */
    private void startInput(final String text, int InputProfile,
	    boolean closeOnRelease) {
	this.closeOnRelease = closeOnRelease;
	mode = MODE_INPUTTEXT;
	inputKind = InputProfile;
	loadRenderOptions();
	renderer.unicode = encodeText(text, inputBuffer, 0);
	renderer.wrapMode = 2;
	renderer.setText(inputBuffer, 0, text.length() << (renderer.unicode ? 1
		: 0), '\n');

    }

    /**
     * Restore display mode after menu
     */
    private void closeMenu() {
	loadRenderOptions();

	lastActivity = System.currentTimeMillis();

	BookReaderMidlet.setInt(bookName + "cp", renderer.fontIndex);
	renderer.unicode = BookReaderMidlet.getSetting(bookName + "u") != null;
	renderer.wrapMode = BookReaderMidlet.getInt("wrap", 2);
	mode = MODE_READING;
	renderer.setText(buffer, position - bufferStart, totalSize
		- bufferStart, newlineChar);
	// refresh screen after returning
	repaint();

    }

    private int menuScroll;
    private boolean infoMode;
    private int menuId;
    private int menuSelected;

    /**
     * Show menu
     * 
     * @param menuId
     * @param startSelect
     *                initially selected item
     */
    private void showMenu(int menuId, int startSelect) {

	// uses current dimensions and style
	loadRenderOptions();
	this.menuId = menuId;
	menuScroll = 0;
	menuSelected = startSelect;
	infoMode = false;
	renderer.unicode = unicodeMode;
	renderer.wrapMode = 0;
	mode = MODE_MENU;

	repaint();
    }

    /**
     * Opens the item's menu and executes the item
     * @param item item index
     */
    private void runItem(int item) {
	final int index = item * 3;

	// check for submenu
	if (menuItems[index] >= 0)
	    showMenu(menuItems[index], 0);
	else {
	    short parent = menuItems[index + 1];
	    showMenu(parent, item - menuTable[parent
		    * 3 + 1]);
	    infoMode = true;
	    if (execute(item) && mode == MODE_MENU)
		closeMenu();
	}
    }

    /**
     * Handle menu navigation
     * 
     * @param key
     *                key verb index
     */
    private void menuKey(final int key) {

	if (key == 16) { // down
	    if (menuSelected < menuTable[menuId * 3 + 2] - 1)
		menuSelected++;
	    else
		// back to zero
		menuSelected = 0;
	}

	else if (key == 14) {
	    // up
	    if (menuSelected > 0)
		menuSelected--;
	    else
		// jump to end
		menuSelected = menuTable[menuId * 3 + 2] - 1;
	}

	else if (key == 15) {
	    // back
	    short parentItem = menuTable[menuId * 3];
	    // top level menu - close
	    if (parentItem == -1)
		closeMenu();

	    else {
		// open parent menu with this menu's item selected
		short parentMenu = menuItems[parentItem * 3 + 1];
		showMenu(parentMenu, parentItem - menuTable[parentMenu * 3 + 1]);
	    }
	}

	else if (key <= 12 || key == 13) {

	    // 12/13 select current item, lower keys look up item by its digit
	    int choice = menuSelected;
	    if (key < 12) {
		choice = -1;
		int number = key == 11 ? '#' : key == 10 ? '*'
			: key > 9 ? -1 : key + '0';

		if (number >= 0) {
		    for (int k = 0; k < menuTable[menuId * 3 + 2]; ++k) {
			short textOff = menuItems[menuTable[menuId * 3 + 1] * 3 + 2 + k * 3];
			if (number == menuText[textOff] && (!unicodeMode || menuText[textOff + 1] == 0)) {
			    choice = k;
			    break;
			}
		    }
		}
	    }

	    if (choice >= 0) {

		menuSelected = choice;

		final int index = menuTable[menuId * 3 + 1] + choice;
		if (menuItems[index * 3] >= 0) {
		    // submenu
		    showMenu(menuItems[index * 3], 0);
		}
		else if (execute(index) && mode == MODE_MENU)
		    closeMenu();

	    }

	}

	if (mode != MODE_MENU)
	    BookReaderMidlet.saveSettings(false);
    }

    /**
     * Loads bookmarks of current book into the list.
     * @return false if no bookmarks found
     */
    private boolean showBookmarkList() {
        BookReaderMidlet.list.setTitle(UiStrings.bookmarksTitle);
        int k = 0;
        String bName;
        while ((bName=BookReaderMidlet.getSetting(bookName+"bm"+k)) != null) {
            BookReaderMidlet.setListItem(k, bName.substring(bName.indexOf(":")+1), null);
            ++k;
        }
        if (k==0)
            // no bookmarks
            return false;
        
        BookReaderMidlet.list.setSelectedIndex(0, true);
        // cleanup old entries
        while (k < BookReaderMidlet.list.size())
            BookReaderMidlet.list.delete(k);
        BookReaderMidlet.showList(3);
        return true;
    }

    /**
     * Executes command
     *
     * @param cmd cmd of menu
     * @return true to close menu if OK
     */
    private boolean execute(int cmd)  {
	// keepScrolling keeps autoscrolling running
	boolean keepScrolling = false;
	toggleItem(cmd);
	boolean ok = true;
	if (cmd == cmdShowBMList)
	    ok = showBookmarkList();
	else if (cmd == 15)
	    // name a new bookmark
	    showInput(UiStrings.bookmarkTitle, textAtCursor(), TextField.ANY, 8);
	else if (cmd == 16) {
	    // bookmark named by text at cursor
	    final String curText;
	    if ((curText = textAtCursor()).length() != 0)
		addBookmark(curText);
	    else
		ok = false;

	} else if (cmd == 18) {
	    // store position
	    BookReaderMidlet.setSetting(bookName + "storedpos", Integer
		    .toString(position));
	    showMessage(UiStrings.savedMessage);
	} else if (cmd == cmdGoBM)
	    seekTo(BookReaderMidlet.getInt(bookName
		    + "storedpos", position));
	else if (cmd == cmdClearBM) {
	    int index = 0;
	    String bm;
	    while (BookReaderMidlet.getSetting(bm = bookName
		    + "bm" + index) != null) {
		BookReaderMidlet.setSetting(bm, null);
		++index;
	    }
	} else if (menuId == 3 /* findMenu */) {
	    if (cmd != 24 && cmd != 25) {
		String search = null;
		if (cmd == 22) {
		    // search text at cursor
		    search = textAtCursor();
		    cmd = cmdNewSearch;
		} else if ((cmd == 23 || cmd == cmdNewSearch)
			&& (search = BookReaderMidlet.getSetting("lastsearch")) == null) {
		    search = "";
		    cmd = cmdNewSearch;
		}

		if (cmd == 23) {
		    // repeat last search
		    findText(search);
		} else if (cmd == cmdNewSearch) {
		    showInput(UiStrings.searchTitle, search, TextField.ANY, 7);
		}
	    } else
		ok = false;

	} else if (menuId == 5) /* idleMenu */{
	    if (cmd == cmdBackLight || cmd == cmdIdleAction) {
		keepScrolling = true;
		if (cmd == cmdIdleAction) {
		    backlightMode++;
		    if (backlightMode > 2)
			backlightMode = 0;
		}
		else
		    backlightMode = 1;

		showMessage(backlightMode == 0 ? UiStrings.lightDefault
			: backlightMode == 2 ? UiStrings.lightOn
				: UiStrings.lightOff);
	    }
	    // apply idle action
	    applyIdleAction();
	    BookReaderMidlet.setInt("idlemode",
		    backlightMode);

	}

	else if (menuId == 8) {
	    keepScrolling = true;
	    if (cmd == 54) {
		// cycle scroll bar position
		int barPos = BookReaderMidlet.getInt("sbpos", 0) + 1;
		if (barPos > 2)
		    barPos = 0;
		BookReaderMidlet.setInt("sbpos", barPos);
	    } else if (cmd == 55) {
		infoBar = true;
	    }

	} else if (cmd == 7) {
	    // hide the application
	    busy = true;
	    repaint();
	    serviceRepaints();
	    BookReaderMidlet.saveSettings(false);
	    busy = false;
	    Display.getDisplay(BookReaderMidlet.instance).setCurrent(null);
	} else if (cmd == 1) {
	    // exit
            busy = true;
            repaint();
            serviceRepaints();
            BookReaderMidlet.exit();

	} else if (cmd == 8) {
	    // keypad lock
	    inputStep = 0;
	    startInput(UiStrings.unlockPrompt + "\n_", 2, false);
	    setLights(false);
	} else if (cmd == cmdWrapMode) {
	    int wrap = BookReaderMidlet.getInt("wrap", 2) + 1;
	    if (wrap > 4)
		wrap = 0;
	    BookReaderMidlet.setInt("wrap", wrap);
	}

	else if (cmd == cmdHome) {
	    seekTo(0);
	}

	else if (cmd == cmdEnd) {
	    closeMenu();
	    seekTo(totalSize - 2);
	    scrollBack(true);
	}

	else if (cmd == cmdIdleTime) {
	    showInput(UiStrings.idleTimeTitle, Integer.toString(BookReaderMidlet.getInt("idle_time", 30)), TextField.NUMERIC, 5);

	} else if (cmd == cmdGotoPercent) {
	    showInput(UiStrings.percentTitle, Integer.toString(position * 100
		    / totalSize), TextField.NUMERIC, 4);

	} else if (cmd == cmdGoto) {
	    showInput(UiStrings.positionTitle, Integer.toString(position),
		    TextField.NUMERIC, 3)
		    .setTicker(new Ticker("0-"
			    + (totalSize - 1)));

	} else if (cmd == 14) {
	    // book list
	    if (BookReaderMidlet.getSetting("1.0") == null)
		ok = false;
	    else {
		BookReaderMidlet.instance.fillBookList(false, bookName);
		// store position
		BookReaderMidlet.setSetting(bookName + "pos", Integer
			.toString(position));

		BookReaderMidlet.showList(0);
	    }
	} else if (cmd == 13) {
	    // part list
	    if (BookReaderMidlet.getSetting(bookName + "1") == null) {
		ok = false;
	    } else {
		BookReaderMidlet.instance.fillPartList(bookName, null);

		BookReaderMidlet.showList(1);
	    }
	}

	else if (cmd == cmdNewLine) {
	    newlineChar = (newlineChar == '\n') ? '\r' : '\n';
	    BookReaderMidlet.setInt(bookName + "nl", newlineChar);
	}

	else if (menuId == 7) /* optionsMenu */{
	    // colors
	    try {
		busy = true;
		repaint();
		serviceRepaints();

		System.gc();

		if (cmd == 48) {
		    BookReaderMidlet.setSetting("invcol." + renderer.fontIndex, "");
		} else if (cmd == 49) {
		    BookReaderMidlet.setSetting("uicolors." + renderer.fontIndex, "");
		} else if (cmd == 46 || cmd == 47) {
		    // text interline extra pixels
		    int n = BookReaderMidlet.getInt("intlin."
			    + renderer.fontIndex, 0);
		    n += (cmd == 46 ? 1 : -1);
		    BookReaderMidlet.setInt("intlin."
			    + renderer.fontIndex, n);

		    showMessage(Integer.toString(n));

		}

		// 44/45 switch to previous/next color scheme
		final int deltaDirection = (cmd == 44) ? -1
			: cmd == 45 ? 1 : 0;
		renderer.changeFont(deltaDirection, false);

	    } finally {
		busy = false;
	    }
	} else if (cmd == 73) {
	    // show key codes
	    startInput(UiStrings.keyTestPrompt + "\n" + UiStrings.closeHint, 0, false);

	} else if (cmd == 72) {
	    // book info
	    keepScrolling = true;
	    StringBuffer info = new StringBuffer();
	    int from = BookReaderMidlet.getInt(bookName + "from", 0);
	    int end = BookReaderMidlet.getInt(bookName + "to", 0);
	    int total = BookReaderMidlet.getInt(bookName + "total", 0);
	    info.append(clockText()).append('\n').append(UiStrings.positionLabel)
		    .append(position).append('/').append(totalSize).append(" (")
		    .append(position * 100 / totalSize).append("%)\n");
	    if (from != 0 || end != total)
		info.append(UiStrings.filePositionLabel).append(from + position)
			.append('/').append(total).append('\n');
	    if (BookReaderMidlet.getSetting(bookName + "1") != null)
		info.append(UiStrings.partPositionLabel).append(from + position)
			.append('/').append(0).append('\n');
	    info.append("freemem:" + Runtime.getRuntime().freeMemory()).append('\n');
	    String property;
	    if ((property = System.getProperty("microedition.io.file.FileConnection.version")) != null)
		info.append("file support:").append(property).append('\n');
	    startInput(info.toString(), 1, infoMode);
	} else if (menuId == 10) /* autoscroll menu */ {
	    keepScrolling = true;
	    int delta = BookReaderMidlet.getInt("as_step", 1000);
	    if (cmd == cmdAutoFaster) {
		if (autoScrollDelay > delta)
		    autoScrollDelay -= delta;
		showMessage(Integer.toString(autoScrollDelay));
	    } else if (cmd == cmdAutoSlower) {
		if (autoScrollDelay < 30000)
		    autoScrollDelay += delta;
		showMessage(Integer.toString(autoScrollDelay));
	    } else if (cmd == cmdAutoStop) {
		// will be set to false
		keepScrolling = false;

	    } else if (cmd == cmdAutoToggle) {
		autoScrolling = !autoScrolling;
	    }
	    if (cmd != cmdAutoToggle)
		autoScrolling = true;
	    autoScrollType = BookReaderMidlet.getInt("as_type",
		    0);
	    BookReaderMidlet.setInt("as_int", autoScrollDelay);
	}

	if (!keepScrolling)
	    autoScrolling = false;

	return ok;
    }

    private final void paintText(final Graphics g) {

	byte rotation = renderer.fontInfo[3];
	int lineHeight = renderer.lineHeight;

	int drawY = 0;

	g.setFont(renderer.font);

	if (rotation != 0) {
	    if (rotation == 1) {
		// lines advance from the far edge
		drawY = areaHeight - renderer.fontHeight;
		lineHeight = -lineHeight;
	    } else
		drawY = 0;
	}

	int neededLines = areaHeight / renderer.lineHeight;
	// can afford painting partial line too
	if (BookReaderMidlet.getSetting("incbotln") != null && areaHeight % renderer.lineHeight != 0)
	    neededLines++;

	// lines left when the bookmark position is taken
	int sp = 0;

	int iconX = 0, iconY = 0, iconBaseX = 0, iconBaseY = 0;

	// index of current menu item
	int currentItem = 0;

	if (mode == MODE_READING) {
	    sp = BookReaderMidlet.getSetting("spareline") != null ? 1 : 0;
	    nextPageStart = -1;
	    secondLineStart = -1;
	}
	else if (mode == MODE_MENU) {
	    if (menuIcons != null) {
		iconX = -iconStep;
		iconY = (lineHeight - iconSize) / 2;
		if (iconY < 0)
		    iconY = 0;

		// icon advance per line
		iconBaseX = 0;
		iconBaseY = lineHeight;

		if (rotation == 1) {
		    iconBaseX = lineHeight;
		    iconBaseY = 0;

		    iconX = screenWidth + lineHeight + 1
			    - iconY;
		    iconY = -iconStep;
		} else if (rotation == 2) {
		    iconX = iconY;
		    iconY = screenHeight - iconSize;
		    iconBaseX = lineHeight;
		    iconBaseY = 0;
		}
	    }

	    currentItem = menuTable[menuId * 3 + 1] + menuScroll;
	    // menu text ends where the next menu's text starts
	    int textEnd = menuText.length;
	    if (menuId < 13)
		textEnd = menuItems[menuTable[(menuId + 1) * 3 + 1] * 3 + 2];

	    renderer.setText(menuText, menuItems[currentItem * 3 + 2],
		    textEnd, '\n');
	}

	int offset = renderer.offset;
	while (neededLines-- > 0) {
	    int count = renderer.nextLine(areaWidth);
	    if (count < 0)
		break;

	    // may be '0' if double \n
	    if (count > 0) {
		renderer.drawLine(g, count, drawY, areaWidth, areaHeight);
	    }

	    if (mode == MODE_READING) {
		// position of first char after the first line
		if (secondLineStart == -1)
		    secondLineStart = renderer.offset;
		if (neededLines == sp)
		    // next page position
		    nextPageStart = renderer.offset;

	    }

	    else if (mode == MODE_MENU) {
		int state;
		if (menuIcons != null
			&& (state = itemStatus(currentItem)) >= 0) {

		    g.setClip(iconX, iconY, menuIcons.getWidth(), menuIcons.getWidth());
		    g.drawImage(menuIcons, iconX, iconY - state,
			    Graphics.TOP | Graphics.LEFT);
		    g.setClip(0, 0, screenWidth, screenHeight);
		}
		// move icon pos to next line
		iconX += iconBaseX;
		iconY += iconBaseY;

	    }

	    drawY += lineHeight;
	    currentItem++;

	}

	// no next page, the whole book has been shown
	if (mode == MODE_READING && nextPageStart == -1)
	    BookReaderMidlet.setInt(bookName + "maxpos", totalSize);
	// restore
	renderer.offset = offset;
    }

    /**
     * Retrieve state of item in menu
     * 
     * @param item
     *                index of item in menuItems
     * 
     * @return -1 - no icon, else offset of the icon in the icon strip
     */
    private int itemStatus(int item) {
	int itemStatus;
	short itemType = menuItems[item * 3];
	if (itemType >= 0)
	    return 0;

	itemStatus = -1;
	String st;
	if (itemType < -1 && (st = BookReaderMidlet
		.getSetting(item + "")) != null) {
	    if (st.endsWith("(r)"))
		st = st.substring(0, st.length() - 3);

	    if (itemType == -2)
		itemStatus = BookReaderMidlet.getSetting(st) == null ? 2 : 1;
	    else if (itemType == -3) {
		// setting/value separator index
		final int slash = st.indexOf('/');
		if (slash > 0) {
		    final String key = st.substring(0, slash), param = st
			    .substring(slash + 1);

		    boolean defVal = param.endsWith("(null)");
		    String cur = param;
		    if (defVal)
			cur = param.substring(0, param.length() - 6);
		    String v = BookReaderMidlet.getSetting(key);
		    if (v == null && defVal || cur.equals(v))
			itemStatus = 3;
		    else
			itemStatus = 4;

		}
	    }

	}
	return itemStatus == -1 ? -1 : itemStatus * iconSize;
    }

    /**
     * Applies the setting bound to an item
     * 
     * @param item
     *                index of item
     */
    private void toggleItem(int item) {
	String val;
	if ((val = BookReaderMidlet.getSetting(item + "")) == null
		|| val.endsWith("(r)"))
	    return;
	// if no separator, direct toggle
	int slash;
	if ((slash = val.indexOf('/')) == -1) {
	    BookReaderMidlet.setSetting(val, "");
	    return;
	}

	// just put next value
	String key = val.substring(0, slash), tmp, v;
	if ((tmp = val.substring(slash + 1)).equals("null(null)"))
	    v = null;
	else if (tmp.endsWith("(null)"))
	    v = tmp.substring(0, tmp.length() - 6);
	else
	    v = tmp;
	BookReaderMidlet.setSetting(key, v);

    }
}
