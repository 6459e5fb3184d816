/*
 * Implements a paged book reader on a MIDP canvas. Book text is read from numbered resource chunks
 * into a two-chunk byte window, laid out and drawn by TextLayout, and framed by an optional status
 * or progress bar. readerMode selects what the canvas shows and how keys act: reading, an
 * in-canvas menu described by the static menuTable, menuItems and menuText arrays, or a short
 * message such as the unlock prompt. Menu actions open TextBox and List screens whose commands
 * come back through commandAction, keyed by dialogKind and the midlet's listMode. A background
 * thread ticks about every 300 ms to expire hints, apply the idle action and post scroll steps to
 * the event thread. Most lasting state lives in BookReaderMidlet settings, per book under keys
 * prefixed by bookName.
 */
import com.siemens.mp.game.Light;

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

/** Book reader.
  * Align buffer on page boundary
  */
public final class ReaderCanvas
	extends Canvas
	implements Runnable, CommandListener
{
	/**
	 * Shared layout engine; its source buffer is switched between the book window, inputBuf and
	 * menuText as readerMode changes, so every mode switch must call setText again.
	 */
	TextLayout layout;
	/**
	 * Used three ways: capacity of inputBuf, the minimum number of bytes that seekTo keeps loaded
	 * ahead of the cursor, and how far scrollPages backs up to rewrap a paragraph.
	 */
	static final int MAX_TTBOX_SIZE = 2000;
	/**
	 * Book offset of buffer[0]; always a multiple of the chunk length once loaded. -1 means
	 * nothing is loaded, which makes seekTo read the whole buffer.
	 */
	int windowStart;
	/**
	 * Cursor as a byte offset in the book; seekTo clamps it to 0..totalLength-1 and keeps it even
	 * for wide text.
	 */
	int position = 0;
	/**
	 * Holds two consecutive chunks; the chunk length everywhere is buffer.length >> 1.
	 */
	byte[] buffer;
	/**
	 * Text area measured along and across lines; paint swaps width and height for rotated layouts,
	 * so areaHeight is always the extent across lines.
	 */
	private static int areaHeight, areaWidth;
	private static int screenWidth, screenHeight;
	public String bookName = null;
	/**
	 * Paragraph terminator byte handed to layout.setText; action 60 toggles it between 10 and 13
	 * and saves it per book.
	 */
	private static int lineEnd;
	/**
	 * Book length in bytes, the difference of the book's "to" and "from" settings.
	 */
	int totalLength;
	/** Not real time but 300 millis or so */
	long tickCount = 0;
	/**
	 * Time of the last key event; run compares it with idle_time minutes to trigger the idle
	 * action.
	 */
	long lastKeyTime;
	/** -1 - no book; 0 - book reading; 2 - menu;
	 *  3 - text message or key input mode */
	int readerMode;
	/**
	 * Encoded text of the message shown in mode 3; showText fills it, at one byte per character or
	 * two for wide text.
	 */
	byte[] inputBuf = new byte[MAX_TTBOX_SIZE];
	/** Key release closes the text message */
	boolean multiKey;
	/** inputKind==0: input single char in ttbox; 1 - text is displayed in ttbox; 2 - input number */
	int inputKind;
	/** Number of chars typed in special mode */
	int inputCount;
	/** Autoscroll thread */
	Thread thread;
	/** Autoscroll type */
	int autoType;
	/**
	 * autoInterval is in milliseconds; with autoType 1 it is the delay per page, otherwise it is
	 * split across the lines of a page.
	 */
	int autoInterval; boolean autoPlaying;
	/** Current dialog kind */
	public static int dialogKind;
	/**
	 * 0 leaves the backlight alone, 1 forces it off, 2 forces it on (see applyLightMode).
	 */
	static int backlightMode;
	/** Markers */
	int nextPageStart, secondLineStart;
	/**
	 * Drawn centered while busy is set, so long reads show it instead of text.
	 */
	Image hourglassImg;
	/**
	 * Vertical strip of square icons, one per state; iconOffset picks a square by multiples of
	 * iconWidth.
	 */
	Image menuIcons;
	/**
	 * iconSpacing is the icon width plus one pixel, used both as margin and as icon offset.
	 */
	int iconWidth, iconSpacing;
	/** Operation in progress (do not draw by core canvas) */
	boolean busy;
	/**
	 * Encoding of menuText: when set, labels are two bytes per character and digit shortcuts
	 * require a zero high byte.
	 */
	static boolean unicodeMode;
	/** Reader menu and reader submenu entries */
	static short[] menuTable, menuItems;
	/**
	 * Concatenated menu labels, each ended by 0x0a.
	 */
	static byte[] menuText;

	/*-- reader fields -- */
	/** Was screen content moved while key pressed */
	boolean scrolled;
	/** When will be performed next auto scroll step */
	long autoNextTime;
	/** Time to remove displayed hint */
	long hintUntil;
	String hintText;
	int heldKey;
	/** Draw side panel */
	boolean sidebarOn;

	/**
	 * Set when a menu is entered through followLink so that a following info message closes on key
	 * release.
	 */
	private boolean menuChanged;
	/**
	 * Current menu id, an index into menuTable in steps of three.
	 */
	private int menuId;
	/**
	 * Cursor as an item index relative to the menu's first item.
	 */
	private int menuIndex;
	/**
	 * First visible item; paint adjusts it to keep menuIndex on screen.
	 */
	private int menuScroll;

	/** Create book reader */
	public ReaderCanvas()
	{
		// Loads images and settings, then starts the background thread; the canvas stays in mode
		// -1 until openBook.
		layout = new TextLayout();
		hourglassImg = BookReaderMidlet.loadImage("/hourglass.png");
		menuIcons = BookReaderMidlet.loadImage("/menuicons.png");
		if (menuIcons != null) {
			iconWidth = menuIcons.getWidth();
			iconSpacing = iconWidth + 1;
		}

		// Load setting: reader buffer size
		buffer = new byte[BookReaderMidlet.getInt("chunksize", 0) << 1];
		// Mode -1 keeps run idle and paint showing the startup text until a book is opened.
		readerMode = -1;
		autoInterval = BookReaderMidlet.getInt("as_int", 10000);
		autoType = BookReaderMidlet.getInt("as_type", 0);
		// run loops while thread is non-null, so this thread lives as long as the field keeps its
		// value.
		thread = new Thread(this);
		thread.start();
		busy = false;
	}

	/**
	 * Reads every per-book setting under the given prefix, positions the cursor, and switches to
	 * reading mode.
	 */
	public final void openBook(String shortBookName)
	{
		resetIdle();
		hintUntil = 0;
		bookName = shortBookName;

		// The wide-text flag must be set before seekTo, which rounds odd positions down only when
		// layout.unicode is set.
		layout.unicode = BookReaderMidlet.getSetting(bookName + "u") != null;
		layout.fontIndex = BookReaderMidlet.getInt(
			bookName + "cp", 0);
		layout.changeFont(0, true);

		lineEnd = BookReaderMidlet.getInt(bookName + "nl", 0x0a);
		// e.g. from 1000 and to 51000 give a 50000-byte book.
		totalLength = BookReaderMidlet.getInt(bookName + "to", 0) -
			BookReaderMidlet.getInt(bookName + "from", 0);
		// windowStart -1 forces a full two-chunk read in the following seekTo.
		windowStart = -1; position = 0;
		seekTo(BookReaderMidlet.getInt(bookName + "pos", 0));
		autoPlaying = false;
		autoNextTime = 0;

		// Records this book as the last opened one.
		BookReaderMidlet.setSetting("lasttext", bookName);
		// Enters reading mode and relayouts with the book's encoding and wrap mode.
		leaveReader();
		// Markers are cleared so seekToMark does nothing until the next paint recomputes them for
		// this book.
		nextPageStart = secondLineStart = -1;
		backlightMode = BookReaderMidlet.getInt("idlemode", 0);
		applyLightMode();
	}

	/**
	 * Opens a dialog asking for the stored unlock code; answers go to handleTextBox via dialog
	 * kind 1.
	 */
	public final void askPassword()
	{
		// The value must exist here; the caller in keyPressed checks it first.
		String oldText = BookReaderMidlet.getSetting("loadcode");
		// Numeric input is kept only when every character of the code is a digit, e.g. "1234"
		// keeps it and "12a4" drops it.
		int nType = TextField.PASSWORD|TextField.NUMERIC;
		for (int i = 0; i < oldText.length(); i++) {
			if (oldText.charAt(i) < '0' || oldText.charAt(i) > '9') {
				nType -= TextField.NUMERIC;
				break;
			}
		}
		// Removing cancelCommand limits the dialog to the OK and back commands added by
		// createTextBox.
		TextBox tb = createTextBox(
			UiStrings.passwordTitle, "", nType, 1/*"jumpInput"*/);
		tb.removeCommand(BookReaderMidlet.cancelCommand);
	}

	/** Search text, starting after current cursor position. */
	public final boolean search(String text)
	{
		// An empty pattern is reported as not found without moving.
		if (text.length() == 0) {
			return false;
		}
		// wide encoding doubles the bytes
		boolean unicode = BookReaderMidlet.getSetting(bookName + "u") != null;
		// Pattern length in bytes: doubled when the book is wide or when encodeText, run on a
		// scratch buffer, finds a character outside the single-byte table.
		byte[] searchString = new byte[text.length() << (unicode || encodeText(text, new byte[text.length() << 1], 0) ? 1 : 0)];
		if (unicode) // the book's text is UTF-16: so is the pattern
			for (int i = 0; i < text.length(); i++) {
				// Low byte first, then high byte, matching how currentLine decodes wide text.
				searchString[i << 1] = (byte)text.charAt(i);
				searchString[(i << 1) + 1] = (byte)(text.charAt(i) >> 8);
			}
		else
			encodeText(text, searchString, 0);
		// options 0 means case-insensitive: both the pattern and each text byte are mapped through
		// lowerCaseTable.
		int options = BookReaderMidlet.getSetting("search_casesens") != null ? 1 : 0;
		byte[] caseFold = BookReaderMidlet.lowerCaseTable;
		if (options == 0) {
			for (int i = 0; i < searchString.length; i++) {
				searchString[i] = (byte) (0xff & caseFold[0xff & searchString[i]]);
			}
		}
		boolean wrap = BookReaderMidlet.getSetting("search_wrap") != null;
		int searchProgress = 0;
		// The scan starts one byte after the cursor and runs to the end; with wrapping it restarts
		// at 0 and stops at the old cursor.
		int searchStart = position, searchEnd = totalLength, matchIndex;
		byte[] textBuf = this.buffer;
		int matchMax = 0, bufIndex = 0;
		// maxpos is saved because the seekTo calls made while scanning would raise it; it is
		// restored before the final seek.
		int reached = BookReaderMidlet.getInt(bookName + "maxpos", 0);
		// matchIndex is the book offset of the byte under test and bufIndex its offset in the
		// buffer; both advance together.
		for (matchIndex = searchStart + 1; ; matchIndex++) {
			if (matchIndex >= searchEnd) {
				// After one wrap searchEnd equals searchStart, so reaching it ends the scan.
				if (!wrap || searchEnd != totalLength) {
					break;
				}
				matchIndex = searchProgress = 0; searchEnd = searchStart;
			}
			// When bufIndex leaves the loaded bytes (or goes negative after backing up across a
			// window move), the window is reloaded around matchIndex. matchMax is the count of
			// valid buffer bytes, at most buffer.length.
			if (bufIndex >= matchMax || bufIndex < 0) {
				seekTo(matchIndex);
				matchMax = totalLength - windowStart;
				if (matchMax > textBuf.length) {
					matchMax = textBuf.length;
				}
				bufIndex = matchIndex - windowStart;
			}
			byte currChar = textBuf[bufIndex];
			if (options == 0) {
				currChar = caseFold[0xff & currChar];
			}
			// Naive matching: each equal byte extends the partial match.
			if (currChar == searchString[searchProgress]) {
				searchProgress++;
				if (searchProgress == searchString.length) {
					break;
				}

			} else { // the next try starts one byte past the start of this one
				// Backing both indexes up by the partial length, before the loop's increments,
				// retries from one byte past the failed start, e.g. pattern "aab" in "aaab" fails
				// at offset 2 and restarts at offset 1.
				matchIndex -= searchProgress;
				bufIndex -= searchProgress;
				searchProgress = 0;
			}
			bufIndex++;
		}
		boolean result = false;
		// The match starts length-1 bytes before its last byte, e.g. a 3-byte match ending at 102
		// starts at 100.
		if (searchProgress == searchString.length) {
			result = true;
			searchStart = matchIndex - searchProgress + 1;
		}
		BookReaderMidlet.setInt(bookName + "maxpos", reached); // the scan reached no page
		// Moves to the match, or back to the original cursor when nothing was found.
		seekTo(searchStart);

		return result;
	}

	/*-- Dialogs --*/

	public final void handleTextBox(TextBox tb)
	{
		if (tb.getString().equals(BookReaderMidlet.getSetting("loadcode"))) {
			if (bookName != null) {
				BookReaderMidlet.display.setCurrent(this);
			} else {
				BookReaderMidlet.instance.showMainScreen();
			}

		} else if (tb.getTicker() == null) {
			tb.setString("");
			tb.setTicker(new Ticker(UiStrings.wrongPassword));

		} else {
			BookReaderMidlet.exit();
		}
	}

	/**
	 * Bookmarks are kept as consecutive keys bm0, bm1, ...; a new one takes the first free index
	 * and stores "position:label", e.g. "12345:Chapter".
	 */
	private void saveBookmark(String str)
	{
		int bmIndex = 0;
		for ( ; ;) {
			if (BookReaderMidlet.getSetting(bookName + "bm" + bmIndex) == null) break;
			bmIndex++;
		}
		BookReaderMidlet.setSetting(bookName + "bm" + bmIndex,
			Integer.toString(position) + ":" + str);
		BookReaderMidlet.display.setCurrent(this);
		showHint(UiStrings.savedMessage);
	}

	/** Process piece of text entered in form */
	public final void commandAction(Command cmd, Displayable d)
	{
		// Commands from a screen that is no longer shown are ignored.
		if (!d.isShown()) return;
		if (d instanceof TextBox) {
			TextBox tb = (TextBox) d;
			// dialogKind, set by createTextBox, selects what the OK command does with the entered
			// text.
			if (cmd == BookReaderMidlet.okCommand) {
				if (dialogKind == 5/*"idleInput"*/) {
					if (tb.getString().length() > 0) {
						BookReaderMidlet.setSetting("idle_time", tb.getString());
					}
					BookReaderMidlet.display.setCurrent(this);

				} else if (dialogKind == 8/*"saveBM"*/) {
					if (tb.getString().length() > 0) {
						saveBookmark(tb.getString());
					}

				} else if (dialogKind == 7/*"searchInput"*/) {
					if (search(tb.getString())) {
						BookReaderMidlet.setSetting("lastsearch", tb.getString());
						BookReaderMidlet.display.setCurrent(this);
					} else {
						// On a failed search the box stays open with a changed title so the text
						// can be edited.
						tb.setTitle(UiStrings.notFound);
					}

				} else if (dialogKind == 1/*"jumpInput"*/) {
					handleTextBox(tb);
				} else if (dialogKind == 4/*"percentInput"*/ ||
							dialogKind == 3/*"posInput"*/) {
					if (tb.getString().length() > 0) {
						// Go to required position
						int pos = Integer.parseInt(tb.getString());
						if (dialogKind == 4/*"percentInput"*/) {
							// Percent to byte offset, e.g. 25 of an 80000-byte book gives 20000.
							pos = pos * totalLength / 100;
						}
						seekTo(pos);
					}
					BookReaderMidlet.display.setCurrent(this);
				}
			} else {
				BookReaderMidlet.display.setCurrent(this);
			}
		} else if (cmd == List.SELECT_COMMAND || cmd == BookReaderMidlet.selectCommand) {
				String str = null;
				// Only list modes 0, 1 and 3 produce a selection string; in any other mode str
				// stays null and nothing happens.
				if (BookReaderMidlet.listMode == 0 || BookReaderMidlet.listMode == 1 || BookReaderMidlet.listMode == 3) {
					str = Integer.toString(BookReaderMidlet.list.getSelectedIndex());
				}
			if (str != null) {
				if (BookReaderMidlet.listMode == 0 || BookReaderMidlet.listMode == 2) {
					// Open file
					if (new StringBuffer().append(str).append(".").toString().equals(bookName)) {
						// Same book is already selected
					} else {
						// Book prefixes are the list index followed by a dot, e.g. index 3 gives
						// "3.", which also names its resources "/3.0", "/3.1" and so on.
						openBook(new StringBuffer().append(str).append(".").toString());
					}
				} else if (BookReaderMidlet.listMode == 1 || BookReaderMidlet.listMode == 3) {
					// Load bookmark position
					if (BookReaderMidlet.listMode == 3) str = new StringBuffer().append("bm").append(str).toString();
					String bmark = BookReaderMidlet.getSetting(bookName + str);
					int colon = bmark.indexOf(":");
					int pos = Integer.parseInt(bmark.substring(0, colon));
					seekTo(pos);
				}
				BookReaderMidlet.display.setCurrent(this);
			}

		} else if (cmd == BookReaderMidlet.backCommand) {
			BookReaderMidlet.display.setCurrent(this);

		} else if (cmd == BookReaderMidlet.exitCommand) {
			// Exiting from the book list modes also forgets the last opened book.
			if (BookReaderMidlet.listMode == 0 ||
				BookReaderMidlet.listMode == 2) {
				BookReaderMidlet.setSetting("lasttext", null);
			}
			BookReaderMidlet.exit();
		}
	}

	/*-- Book reading --*/

	/** Get contents of information bar from settings */
	private String infoBarText()
	{
		// Builds the status text from the "infobar" template; without one the clock is shown
		// alone.
		String str = BookReaderMidlet.getSetting("infobar");
		if (str == null) return clockText();
		int i1;
		if ((i1 = str.indexOf('%')) != -1) {
			// The first run of '%' sets precision: one or two give whole percent (pc 100), three
			// give tenths (pc 1000), and so on.
			int u = 0, pc = 1;
			while (i1+u < str.length() &&
				str.charAt(i1+u) == '%') {
				u++;
				pc *= 10;
			}
			if (pc == 10) pc = 100;

			// e.g. position 12345 of 100000 with pc 1000 gives "123"; padding and the dot then
			// make "12.3".
			String s2 = Integer.toString((int)((long)position * pc / totalLength));
			while (pc > 100 && s2.length() < u) // a fixed two-digit whole part, as in XX.Y
				s2 = "0" + s2;
			if (s2.length() > 2) {
				s2 = new StringBuffer().append(s2.substring(0, 2)).append(".").append(s2.substring(2)).toString();
			}
			// All but the last '%' of the run are replaced, so "%%%" becomes "12.3%".
			str = new StringBuffer().append(str.substring(0, i1)).append(s2).append(str.substring(i1 + u - 1)).toString();
		}
		// Only the first 't' in the template is replaced by the current time.
		if ((i1 = str.indexOf('t')) != -1) {
			str = new StringBuffer().append(str.substring(0, i1)).append(clockText()).append(str.substring(i1 + 1)).toString();
		}
		return str;
	}

	/** Current time in HH:MM format */
	public static final String clockText()
	{
		StringBuffer sb = new StringBuffer();
		Calendar cal = Calendar.getInstance();
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		// With the "ampm" setting, hours 13-23 become 1-11, e.g. 15 shows as "03".
		if ((hour > 12 || hour == 0) && BookReaderMidlet.getSetting("ampm") != null) {
			hour = Math.abs(hour - 12); // the hour after midnight is 12
		}
		if (hour < 10) sb.append('0');
		sb.append(hour).append(':');
		int minute = cal.get(Calendar.MINUTE);
		if (minute < 10) sb.append('0');
		sb.append(minute);
		return sb.toString();
	}

	/** Read data from book chunks, starting at readPos position of buffer.
	  * Return number of bytes read */
	private int readChunk(int pos, int readPos, int readLen)
	{
		int result = 0;
		try {
			// read bytes
			int chunkLength = buffer.length >> 1;
			int chunkNo = pos / chunkLength;
			InputStream is = getClass().getResourceAsStream(new StringBuffer().append("/").append(bookName).append(chunkNo).toString());
			int bytesRead = FileUtil.read(is, buffer, readPos, chunkLength);

			// If more than second chunk needed,
			// and current file contains more (is not last)
			result = bytesRead;
			// A short first read means the last chunk was reached, so no second resource is
			// opened.
			if (readLen > chunkLength && bytesRead == chunkLength) {
				is.close();
				is = getClass().getResourceAsStream(new StringBuffer().append("/").append(bookName).append(chunkNo+1).toString());
				result += FileUtil.read(is, buffer, readPos + chunkLength, chunkLength);
			}
			is.close();
		} catch (Exception ex) {
			result = 0;
		}

		return result;
	}

	/** Move book reader position and update display window as needed. */
	public final synchronized void seekTo(int pos)
	{
		// Clamped to the book, then rounded down to an even offset for wide text so characters
		// stay aligned.
		if (pos < 0) pos = 0;
		else if (pos >= totalLength) pos = totalLength - 1;
		if (layout.unicode && (pos % 2) == 1) --pos;

		// Depending on position, maybe we need to read data from file
		boolean mustUpdate = false;
		boolean forwardMove = pos > position;
		// A reload is needed when the target lies before the window, or when fewer than
		// MAX_TTBOX_SIZE bytes remain loaded ahead of it while the book continues past the buffer.
		if (windowStart < 0) {
		} else if (pos < windowStart) {
			mustUpdate = true;
		} else {
			int offset = pos - windowStart;
			if (offset + (totalLength - pos) > buffer.length) {
				// e.g. chunk 4096, windowStart 0, pos 7000: 1192 bytes remain ahead, which is
				// under 2000, so the window moves.
				mustUpdate = buffer.length - offset < MAX_TTBOX_SIZE;
			}
		}

		position = pos;
		if (windowStart < 0 || mustUpdate) {
			// The hourglass is painted and flushed before the blocking resource read.
			busy = true;
			repaint();
			serviceRepaints();
			int chunkLength = buffer.length >> 1;
			int chunkNo = position / chunkLength;
			int pos1 = chunkNo * chunkLength;
			// A jump of more than one chunk reloads everything. A move to the neighbouring chunk
			// shifts the kept half and reads only the other: in the example pos1 is 4096, the
			// second half moves to the first and chunk 2 is read into the second.
			if (windowStart < 0 || (forwardMove ? pos1 - windowStart : windowStart - pos1) > chunkLength) {
				// read full buffer
				readChunk(pos1, 0, buffer.length);
			} else {
				// read part
				// Copy second half of current buffer into first
				System.arraycopy(buffer,  forwardMove ? chunkLength : 0, buffer, forwardMove ? 0 : chunkLength, chunkLength);
				// read only second half
				readChunk(pos1 + (forwardMove ? chunkLength : 0), forwardMove ? chunkLength : 0, chunkLength);
			}
			// The window now starts at the chunk holding the cursor.
			windowStart = pos1;
			busy = false;
		}

		// Set start position in layout
		layout.setText(buffer, position - windowStart, totalLength - windowStart, lineEnd);

		// maxpos records the furthest position ever reached in this book.
		if (position > BookReaderMidlet.getInt(bookName + "maxpos", 0)) {
			BookReaderMidlet.setInt(bookName + "maxpos", position);
		}
	}

	public final void paint(Graphics g)
	{
		// Stored in static fields because drawBar and drawLines use them for rotated coordinates.
		screenWidth = getWidth();
		screenHeight = getHeight();

		if (bookName == null) {
			g.drawString("(c) Example Reader", screenWidth >> 1, screenHeight >> 1,
				Graphics.BOTTOM|Graphics.HCENTER);
			return;
		}

		if (busy && hourglassImg != null) {
			g.drawImage(hourglassImg, screenWidth >> 1, screenHeight >> 1,
				Graphics.VCENTER | Graphics.HCENTER);
			return;
		}
						
		int marginLeft = BookReaderMidlet.getInt("mgleft", 0);
		int marginRight = BookReaderMidlet.getInt("mgright", 0);

		int marginTop = BookReaderMidlet.getInt("mgtop", 0);
		int marginBottom = BookReaderMidlet.getInt("mgbottom", 0);

		// fontInfo[3] is the text orientation: 0 normal, 1 and 2 rotated (width and height swap),
		// with 3 also handled for margins.
		int orient = layout.fontInfo[3];
		// Side bar mode: 3 - hidden, 2 - status bar with text,
		// 0 and 1 - progress line
		int sbpos = 3;
		// A pending hint forces the text status bar; the menu forces the thin bar and widens the
		// margin on the icon side; in reading mode the configured bar shows unless hidden by
		// "sbhide", and sidebarOn shows it anyway.
		if (hintUntil != 0) { sbpos = 2; }
		else if (readerMode == 2) {
			sbpos = 0;
			if (orient == 0) marginLeft += iconSpacing;
			else if (orient == 1) marginTop += iconSpacing;
			else marginBottom += iconSpacing;
		} else if (readerMode == 0 && (sidebarOn ||
			BookReaderMidlet.getSetting("sbhide") == null)) {
			// Side bar mode should be drawn
			sbpos = BookReaderMidlet.getInt("sbpos", 0);
		}

		// The bar side gets at least 2 pixels for a progress line or one text line plus a pixel
		// for the status text.
		if (sbpos == 1 || sbpos == 2) {
			// Increase the margin at the bar side to draw status bar
			int minMargin = sbpos == 1 ? 2 : layout.lineHeight + 1;
			if (orient == 0 && marginBottom < minMargin) {
				marginBottom = minMargin;
			} else if (orient == 1 && marginLeft < minMargin) {
				marginLeft = minMargin;
			} else if (orient == 2 && marginRight < minMargin) {
				marginRight = minMargin;
			} else if (orient == 3 && marginTop < minMargin) {
				marginTop = minMargin;
			}
		}
		int areaW = screenWidth - marginLeft - marginRight,
			areaH = screenHeight - marginTop - marginBottom;
		g.setColor(layout.bgColor);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(layout.fgColor);
		g.translate(marginLeft, marginTop);
		g.setClip(0, 0, areaW, areaH);

		// areaHeight is always measured across lines, so rotated layouts swap the area's width and
		// height.
		if (orient == 0) {
			areaHeight = areaH; areaWidth = areaW;
		} else {
			areaHeight = areaW; areaWidth = areaH; 
		}
		if (readerMode == 2) {
			// Keeps the menu cursor visible, e.g. 10 visible rows and menuIndex 12 with scroll 0
			// give scroll 3.
			if (menuScroll > menuIndex) {
				menuScroll = menuIndex;
			} else if (menuIndex >= menuScroll + areaHeight / layout.lineHeight) {
				menuScroll = menuIndex - areaHeight / layout.lineHeight + 1;
			}
		}
		drawLines(g);
		// drawLines records markers as buffer offsets; adding windowStart turns them into book
		// offsets for seekToMark.
		if (readerMode == 0) {
			// local markers become global
			if (secondLineStart >= 0) secondLineStart += windowStart;
			if (nextPageStart >= 0) nextPageStart += windowStart;
		} else if (readerMode == 2) {
			g.setClip(0, 0, screenWidth, screenHeight);
			// Frames the selected menu row across the full screen length along the line.
			drawBar(g, 0, (menuIndex - menuScroll) * layout.lineHeight,
				(orient == 0 ? screenWidth : screenHeight) - 1, layout.lineHeight, false);
		}

		g.translate(-marginLeft, -marginTop);
		g.setClip(0, 0, screenWidth, screenHeight);

		if (sbpos == 3) return;

		// Screen corners are numbered 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left; the
		// bar runs from corner sbOrient to corner sbOrientBack. For orientation 0, sbpos 0 gives
		// the right edge (1 to 2) and sbpos 1 gives the bottom edge (3 to 2).
		int sbCorner = orient < 2 ? orient : 5 - orient;
		int sbOrient = (sbCorner + (sbpos == 0 ? 1 : 3)) % 4;
		int sbOrientBack = (sbCorner + 2) % 4;
		int x1 = (sbOrient == 0 || sbOrient == 3) ? 0 : screenWidth - 1,
			y1 = (sbOrient == 0 || sbOrient == 1) ? 0 : screenHeight - 1,
			x2 = (sbOrientBack == 0 || sbOrientBack == 3) ? 0 : screenWidth - 1,
			y2 = (sbOrientBack == 0 || sbOrientBack == 1) ? 0 : screenHeight - 1;

		// Text status bar: the hint or info text, then a progress bar filling the space between
		// its parts.
		if (sbpos == 2) {
			// Draw progress bar and text on side bar
			char[] sbText;
			int textIndex, textLen;
			int textWidth2 = 0;
			if (hintUntil != 0) {
				// For layout-drawn fonts the hint is converted to table codes, each byte held in a
				// char, the form layout.drawChars takes here.
				if (layout.fontInfo[0] == 0) {
					byte[] bytes = new byte[hintText.length()];
					encodeText(hintText, bytes, 0);
					sbText = new char[bytes.length];
					for (int i = 0; i < sbText.length; i++) {
						sbText[i] = (char) (0xff & bytes[i]);
					}
				} else {
					sbText = hintText.toCharArray();
				}
				textIndex = textLen = sbText.length;
			} else {
				String infoText = infoBarText();
				sbText = infoText.toCharArray();
				// An '=' splits the info text into a left part and a right-aligned part; without
				// one, all text is left.
				textIndex = infoText.indexOf('=');
				if (textIndex == -1) textIndex = textLen = sbText.length;
				else {
					textLen = sbText.length - 1 - textIndex;
					textWidth2 = layout.charsWidth(sbText, textIndex + 1, textLen);
				}
			}
			int textWidth1 = layout.charsWidth(sbText, 0, textIndex);

			// Device fonts are drawn directly at the screen bottom; layout fonts go through
			// layout.drawChars, which handles rotation.
			if (layout.fontInfo[0] != 0) {
				// Text drawn with Graphics
				if (textWidth1 > 0) {
					g.drawChars(sbText, 0, textIndex, 0, screenHeight, Graphics.LEFT|Graphics.BOTTOM);
				}
				if (textWidth2 > 0) {
					g.drawChars(sbText, textIndex + 1, textLen, screenWidth, screenHeight,
						Graphics.RIGHT|Graphics.BOTTOM);
				}
			} else {
				// Text drawn by layout
				int textX = 0, textY;
				int ww = screenWidth;
				if (orient != 0) {
					ww = screenHeight;
				}
				// The line across which the status text sits: bottom for normal text, the far side
				// for orientation 2, zero otherwise.
				textY = orient == 0 ? screenHeight - layout.lineHeight : 
					orient == 2 ? screenWidth - layout.lineHeight : 0;
				if (textWidth1 > 0) {
					layout.drawChars(g, sbText, 0, textIndex, textX, textY, ww, layout.lineHeight);
				}
				if (textWidth2 > 0) {
					layout.drawChars(g, sbText, textIndex + 1, textLen, ww - textWidth2, textY, ww,
						layout.lineHeight);
				}
				// Restore clip for page indicator bar
				g.setClip(0, 0, screenWidth, screenHeight);
			}

			// Measured in layout terms, so width and height swap for rotated text.
			int fullW = screenWidth, fullH = screenHeight;
			if (orient != 0) {
				fullW = screenHeight; fullH = screenWidth;
			}

			// e.g. width 240, left text 50 and right text 40 give progLeft 51 and width
			// 240-51-41-1 = 147, filled in proportion to position.
			int progTop = fullH - layout.lineHeight, progLeft = textWidth1;
			if (textWidth1 > 0) progLeft++;
			int progWidth = textWidth2;
			if (textWidth2 > 0) progWidth++;
			progWidth = fullW - progLeft - progWidth - 1;
			drawBar(g, progLeft, progTop, progWidth, layout.lineHeight - 1, false);
			drawBar(g, progLeft, progTop,
				progWidth * position / totalLength, layout.lineHeight, true);

			return;
		}

		// A dotted full edge, then a solid part in proportion to the position; one of the two
		// differences is zero, so coord is the distance along the edge.
		g.setStrokeStyle(Graphics.DOTTED);
		g.drawLine(x1, y1, x2, y2);

		g.setStrokeStyle(Graphics.SOLID);
		int coord = (x2 - x1 + y2 - y1) * position / totalLength;
		if (x1 != x2) {
			x2 = x1 + coord;
		} else {
			y2 = y1 + coord;
		}
		g.drawLine(x1, y1, x2, y2);

	}

	/** Draw progress bar or frame in given rectangle */
	private void drawBar(Graphics g, int x, int y, int w, int h, boolean filled)
	{
		int x1 = x, y1, w1 = w, h1 = h;
		if (layout.fontInfo[3] == 1 || layout.fontInfo[3] == 2) {
			int tmp = x1;
			if (layout.fontInfo[3] == 1) {
				// 90 degr rotation
				x1 = screenWidth - y - h - 1;
				y1 = tmp;
			} else {
				// rotation in the other direction
				y1 = screenHeight - tmp - w - 1;
				x1 = y;
			}
			w1 = h; h1 = w;
		} else {
			y1 = y;
		}

		if (filled) {
			g.fillRect(x1, y1, w1, h1);
		} else {
			g.drawRect(x1, y1, w1, h1);
		}
	}


	/**
	 * Background loop of about 300 ms ticks; it acts only while the canvas is shown in reading
	 * mode, but tickCount advances on every pass.
	 */
	public final void run()
	{
		for ( ; thread != null; ) { // while not kill

			if (isShown() && readerMode == 0) {
				long curTime = System.currentTimeMillis();
				
				// "Idle action" logic
				String idleAction = BookReaderMidlet.getSetting("idle_action");
				// idle_time is in minutes; "exit" quits and an empty value turns the backlight off
				// through mode 1.
				if (idleAction != null &&
					curTime - lastKeyTime > BookReaderMidlet.getInt("idle_time", 30) * 60000) {
					if ("exit".equals(idleAction)) {
						BookReaderMidlet.exit();
					} else if ("".equals(idleAction)) {
						backlightMode = 1;
						applyLightMode();
					}
				}
				// showHint sets hintUntil two ticks ahead, so a hint is cleared on the first tick
				// after tickCount passes it.
				if (hintUntil < tickCount && hintUntil > 0) {
					hintUntil = 0; repaint();
				}
				// While a scroll key is held with "contscroll", each tick posts one step; scrolled
				// stops keyReleased from adding another.
				if (!autoPlaying &&
					heldKey != 0 && BookReaderMidlet.getSetting("contscroll") != null) {
					final int dir = heldKey;
					BookReaderMidlet.display.callSerially(new Runnable() { // the step runs on the event thread, in turn with paint and the keys
						public void run() {
							scrollBy(dir);
							scrolled = true;
							repaint();
						}
					});
				} else if (autoPlaying &&
					autoNextTime < curTime) {
					// Page mode waits the whole interval; line mode divides it by lines per page,
					// e.g. 10000 ms and 10 lines give one line per second.
					autoNextTime = curTime + (autoType == 1 ? autoInterval :
						(autoInterval / (areaHeight / layout.lineHeight)));
					BookReaderMidlet.display.callSerially(new Runnable() { // the step runs on the event thread, in turn with paint and the keys
						public void run() {
							// Type 2 moves nothing; the posted step only repaints and refreshes
							// the light.
							if (autoType != 2) {
								seekToMark(autoType == 1);
							}
							// Forced-on light is reapplied on every step.
							if (backlightMode == 2) applyLightMode();
							repaint();
						}
					});
				}
			}
			try {
				Thread.sleep(300);
			} catch (Exception ignore) {}
			tickCount++;
		}
	}

	/*-- misc --*/

	public final TextBox createTextBox(String title, String initialText, int tbStyle, int kind)
	{
		String s2 = initialText;
		// A null initial text becomes "0" for numeric boxes and "" otherwise.
		if (s2 == null) s2 = (tbStyle & TextField.NUMERIC) != 0 ? "0" : "";
		TextBox tb = new TextBox(title, s2, 50, tbStyle);
		tb.addCommand(BookReaderMidlet.okCommand);
		tb.addCommand(BookReaderMidlet.backCommand);
		tb.setCommandListener(this);
		dialogKind = kind;
		BookReaderMidlet.display.setCurrent(tb);

		return tb;
	}

	public final void applyLightMode()
	{
		// Mode 0 never touches the light.
		if (backlightMode != 0) setLight(backlightMode == 2);
	}

	public final void setLight(boolean on)
	{
		if (on) {
			// Calls the vendor Light API of the com.siemens.mp.game package.
			Light.setLightOn();
		} else {
			Light.setLightOff();
		}
	}

	public final void keyReleased(int keyCode)
	{
		// With "contscroll", a short press that the thread never stepped still moves once on
		// release.
		if (heldKey != 0 && !scrolled && BookReaderMidlet.getSetting("contscroll") != null) {
			scrollBy(heldKey); repaint();
		} else if (readerMode == 3/*"chunkInput"*/ && multiKey) {
			leaveReader();
		} else if (sidebarOn) {
			// A side bar shown by action 55 lasts until the next key release.
			sidebarOn = false;
			repaint();
		}
		// Clearing heldKey ends continuous scrolling.
		resetIdle();
	}

	public final void keyPressed(int keyCode)
	{

		resetIdle();
		hintUntil = 0;
		heldKey = 0;
		if (readerMode == 3/*"chunkInput"*/) {
			// Unlock prompt: the keys '1', '2', '3' must come in order. keyCode - '1' equals
			// inputCount only for the expected key; any other resets the count.
			if (inputKind == 2) {
				if (keyCode - '1' == inputCount) {
					inputCount++;
				} else {
					inputCount = 0;
				}
				// After the third key the message closes and, if an unlock code is stored, the
				// password dialog opens.
				if (inputCount == 3) {
					leaveReader();
					if (BookReaderMidlet.getSetting("loadcode") != null) {
						askPassword();
					}
				} else {
					String title2;
					if (inputCount == 0) {
						title2 = new StringBuffer().append(UiStrings.unlockPrompt).append("\n_\n").toString();
					} else if (inputCount == 1) {
						title2 = new StringBuffer().append(UiStrings.unlockPrompt).append("\n1_\n").toString();
					} else {
						title2 = new StringBuffer().append(UiStrings.unlockPrompt).append("\n12_\n").toString();
					}
					// The prompt shows the keys typed so far and keeps the backlight off.
					showText(title2, 2, false);
					setLight(false);
				}

			} else if (inputKind == 0) {
				// input single-key result
				if (keyCode == '#') {
					leaveReader();
				} else {
					showText(new StringBuffer().append(UiStrings.keyCodeLabel).append(keyCode).append('\n').append(UiStrings.closeHint).toString(), 0, false);
				}
			} else {
				// close chunk message
				leaveReader();
			}

			repaint();
			return;
		}

		sidebarOn = false;
		int action = 0;
		try {
			action = getGameAction(keyCode);
		} catch (Exception ignore) {}

		// Allow using numeric keyCodes as logical codes
		// if corresponding key is not mapped
		if (((keyCode >= '0' && keyCode <= '9') || keyCode == '#' || keyCode == '*') &&
			(BookReaderMidlet.getSetting("rawdigits") != null || action == 0 || action > Canvas.FIRE)) {
			action = keyCode;
		}

		// The position in keyOrder is the logical key: digits 0-11 ('*' 10, '#' 11), FIRE 12, then
		// four directions. In orientation 0, RIGHT is 13, UP 14, LEFT 15 and DOWN 16. Rotated
		// layouts permute digits and directions to match the turned keypad; menu digits keep plain
		// order. Unlisted actions give -1.
		String keyOrder = readerMode == 2 && action >= '0' && action <= '9' ? "0123456789" :
			(layout.fontInfo[3] == 0 ? "0123456789*#\010\005\001\002\006" :
			(layout.fontInfo[3] == 1 ? "0369258147*#\010\006\005\001\002" : "0741852963*#\010\001\002\006\005"));
		int codeIndex = keyOrder.indexOf(action);
		// A "codeverb." setting bound to the raw key code overrides the logical mapping.
		String verb = BookReaderMidlet.getSetting(new StringBuffer().append("codeverb.").append(keyCode).toString());
		if (readerMode == 2) {
			// preferences menu
			if (backlightMode == 1) applyLightMode();
			if ("closemenu".equals(verb)) {
				leaveReader();
			} else {
				// A raw "select" verb acts like FIRE in the menu.
				if ("select".equals(verb)) codeIndex = 12;
				navigateMenu(codeIndex);
			}
			repaint();
			return;
		} else {
			if (autoPlaying) {
				// During autoscroll, "as_verb." settings may rebind logical keys.
				String s2 = BookReaderMidlet.getSetting(new StringBuffer().append("as_verb.").append(codeIndex).toString());
				if (s2 != null) verb = s2;
			}
			if (verb == null)
				verb = BookReaderMidlet.getSetting(new StringBuffer().append("keyverb.").append(codeIndex).toString());
			if (verb != null) {
					if (verb.startsWith("item.")) {
						// "item.N" jumps straight to menu item N.
						followLink(Integer.parseInt(verb.substring(5)));
					} else if (verb.equals("up")) {
						// heldKey values 1-4 mean line up, line down, page up, page down, as
						// scrollBy expects.
						heldKey = 1;
					} else if (verb.equals("down")) {
						heldKey = 2;
					} else if (verb.equals("pgup")) {
						heldKey = 3;
					} else if (verb.equals("pgdn")) {
						heldKey = 4;
					} else if (verb.equals("select")) {
						autoPlaying = false;
						enterMenu(0, 0);
					}
				// Without "contscroll" the step is taken at once; with it, the thread or the key
				// release takes it.
				if (heldKey != 0 && BookReaderMidlet.getSetting("contscroll") == null) {
					scrollBy(heldKey); heldKey = 0;
				}
				repaint();
			}
		}
		applyLightMode();
	}

	public final void resetIdle()
	{
		lastKeyTime = System.currentTimeMillis();
		heldKey = 0; scrolled = false;
	}

	/*-- navigation --*/

	/** Move reader display cursor, according to specified action */
	private synchronized void scrollBy(int action)
	{
		// Upward moves rewrap backward through scrollPages; downward moves jump to markers from
		// the last paint. "inv_scrollby" swaps line and page, e.g. action 1 then moves a page.
		if (action == 1 ||
			action == 3/*"pgup" */) {
			scrollPages(action == 3/*"pgup" */ ^
				BookReaderMidlet.getSetting("inv_scrollby") != null);
		} else {
			seekToMark(action == 4 ^
				BookReaderMidlet.getSetting("inv_scrollby") != null);
		}
	}

	/** Set reader cursor one line or one page up, relative to curent
	  * paragraph position */
	private void scrollPages(boolean wholePage)
	{
		// Goes back from the current position by one line or by a page's line count (more with
		// "incbotln" for a partial line, one fewer with "spareline" for overlap). It backs up
		// MAX_TTBOX_SIZE bytes, relays lines forward into a ring of recent line starts, and stops
		// at the line that reaches the old position.
		if (position <= 0) return;

		// Count how many lines to skip
		int lineCount = 1;
		if (wholePage) {
			// Page
			lineCount = areaHeight / layout.lineHeight;
			if (BookReaderMidlet.getSetting("incbotln") != null
				&& (areaHeight % layout.lineHeight) != 0) {
				// partial lines are enabled
				lineCount++;
			}
			if (BookReaderMidlet.getSetting("spareline") != null) {
				// overlapped line enabled
				lineCount--;
			}
		}
		// prevStart is the position to return from; seekTo below changes position.
		final int prevStart = position;
		// Back 2K to be able to rewrap paragraph
		seekTo(position - MAX_TTBOX_SIZE);

		int[] prevLines = new int[lineCount];
		int iterCount = 0;
		for (int index = 0; ; ) {
			int lineStart = windowStart + layout.offset;
			layout.nextLine(areaWidth);
			// This local lineEnd is a book offset and hides the terminator field of the same name.
			int lineEnd = windowStart + layout.offset;
			if (lineEnd > prevStart) {
				// Steps back lineCount entries from the next write slot; with fewer recorded lines
				// and no wrap of the ring, the earliest recorded start is used.
				if ((index -= lineCount) < 0) {
					index = iterCount != 0 ? prevLines.length + index :
						0;
				}
				int targetPosition = prevLines[index];
				System.gc();
				seekTo(targetPosition);
				break;
			}
			// The ring wraps; iterCount marks that older entries were overwritten and are valid.
			if (index >= prevLines.length) {
				index = 0; iterCount = 1;
			}
			prevLines[index++] = lineStart;
		}
	}

	private void seekToMark(boolean wholePage)
	{
		// Uses markers from the last paint; -1 means none was computed, so nothing moves.
		if (nextPageStart != -1) seekTo(wholePage ? nextPageStart : secondLineStart);
	}

	/*-- menu --*/

	private void loadSettings()
	{
		// Copies the global layout options; called on every mode switch.
		layout.breakCount = BookReaderMidlet.getInt("tibrcnt", 2);
		layout.hyphenate = BookReaderMidlet.getSetting("hyphenate") != null;
		layout.justify = BookReaderMidlet.getSetting("justify") != null;
	}

	/** Get line at cursor position */
	public final String currentLine()
	{
		// Returns at most 30 bytes of text from the cursor up to the start of the second line,
		// stopping at CR or LF. For wide text 30 bytes give 15 characters.
		boolean unicode = BookReaderMidlet.getSetting(bookName + "u") != null; // the book's flag, not the menu's on the layout
		String selLine = "";
		// A cursor outside the window or a missing second-line marker yields "".
		int start = position - windowStart, len = secondLineStart - position;
		if (start >= 0 && len > 0) {
			if (len > 30) len = 30;
			if (unicode) len >>= 1;
			char[] chars = new char[len];
			int i;
			for (i = 0; len-- > 0; i++) {
				int theChar;
				if (unicode) {
					// Wide text is little-endian: low byte, then high byte.
					theChar = 0xff & buffer[start];
					theChar |= buffer[start+1] << 8;
				} else {
					theChar = TextLayout.charTable[0xff & buffer[start]];
				}
				if (theChar == 10 || theChar == 13) break;
				chars[i] = (char) theChar;

				// wide characters take two bytes
				if (unicode) start++;
				start++;
			}
			selLine = new String(chars, 0, i);
		}
		return selLine;
	}

	/** Encode line as signed byte array. Return true
	  * if wide encoding is used */
	public static final boolean encodeText(String str, byte[] buf, int start)
	{
		String cmap = new String(TextLayout.charTable);
		int strPos = 0, bufPos = start;
		for ( ; strPos < str.length(); strPos++) {
			int code = cmap.indexOf(str.charAt(strPos));
			if (code < 0) {
				for (strPos = 0, bufPos = start; strPos < str.length(); strPos++) {
					buf[bufPos++] = (byte)(str.charAt(strPos) & 0xff);
					buf[bufPos++] = (byte)(str.charAt(strPos) >> 8);
				}
				return true;
			}

				buf[bufPos++] = (byte) (code & 0xff);
		}

		return false;
	}

	private void showHint(String hintText)
	{
		this.hintText = hintText;
		// Shown in the status bar by paint until run clears it about two ticks later.
		hintUntil = tickCount + 2;
		repaint();
	}

	private void showText(String title, int data, boolean multiple)
	{
		// Switches to message mode 3; inputKind tells keyPressed how to react.
		multiKey = multiple;
		readerMode = 3;
		inputKind = data;
		loadSettings();
		// Encoding follows the message text, not the book.
		layout.unicode = encodeText(title, inputBuf, 0);
		layout.wrapMode = 2;
		// Length is in bytes: doubled for wide text; paragraphs end at 10.
		layout.setText(inputBuf, 0, title.length() << (layout.unicode ? 1 : 0), 10);
	}

	private void leaveReader()
	{
		// Returns to reading mode: saves the font index per book and restores the book's encoding
		// and wrap mode.
		loadSettings();
		lastKeyTime = System.currentTimeMillis();

		// Save layout mode and book mode to be used in future
		BookReaderMidlet.setInt(bookName + "cp", layout.fontIndex);
		layout.unicode = BookReaderMidlet.getSetting(bookName + "u") != null;
		layout.wrapMode = BookReaderMidlet.getInt("wrap", 2);

		readerMode = 0;
		// Re-layout: global might change while in menu
		layout.setText(buffer, position - windowStart, totalLength - windowStart, lineEnd);
		repaint();
	}

	/** Open selected menu, set menu cursor at specified line */
	private void enterMenu(int id, int curPos)
	{
		// Switches to menu mode; drawLines points the layout at the menu's labels on the next
		// paint.
		loadSettings();
		menuId = id;
		menuScroll = 0;
		menuIndex = curPos;
		menuChanged = false;
		// Menu labels use their own encoding and are not wrapped.
		layout.unicode = unicodeMode;
		layout.wrapMode = 0;
		readerMode = 2;
		repaint();
	}

	/** Go to menu with specified code; repaint text window */
	private void followLink(int itemCode)
	{
		int itemBase = 3 * itemCode;
		short menu = menuItems[itemBase];
		if (menu >= 0) {
			enterMenu(menu, 0);
		} else {
			menu = menuItems[itemBase + 1];
			enterMenu(menu, (itemCode - menuTable[menu * 3 + 1]));
			menuChanged = true;
			// A finished action while still in the menu returns to reading.
			if (handleAction(itemCode) && readerMode == 2) {
				leaveReader();
			}
		}
	}

	/** Move menu cursor according to specified logicalKey */
	private void navigateMenu(int logicalKey)
	{
		// Down and up wrap around the menu's item count.
		if (logicalKey == 16) {
			// Down
			if (menuIndex < menuTable[menuId * 3 + 2] - 1) {
				menuIndex++;
			} else {
				menuIndex = 0;
			}

		} else if (logicalKey == 14) {
			// Up
			if (menuIndex > 0) {
				menuIndex--;
			} else {
				menuIndex = menuTable[menuId * 3 + 2] - 1;
			}

		} else if (logicalKey == 15) {
			// Back
			short parentItem = menuTable[menuId * 3];
			if (parentItem == -1) {
				leaveReader();
			} else {
				short parentMenu = menuItems[parentItem * 3 + 1];
				enterMenu(parentMenu, parentItem - menuTable[3 * parentMenu + 1]);
			}

		} else if (logicalKey <= 12 || logicalKey == 13) {
			int itemCode = menuIndex; // default = "select pressed" = no move
			// Keys 0-11 choose the item whose label starts with that digit, '*' or '#'; 12 and 13
			// use the current item.
			if (logicalKey < 12) {
				itemCode = -1;
				int digitKey = logicalKey == 11 ? '#' : logicalKey == 10 ? '*' :
					(logicalKey > 9 ? -1 : logicalKey + '0');
				if (digitKey >= 0) {
					for (int i = 0; i < menuTable[menuId * 3 + 2]; i++) {
						// Label offset of item i is stored at ((first item + i) * 3 + 2) in
						// menuItems.
						short textPos = menuItems[menuTable[menuId * 3 + 1] * 3 + 2 + i * 3];
						if (digitKey == menuText[textPos] &&
							(!unicodeMode || menuText[textPos + 1] == 0)) {
							itemCode = i; break;
						}
					}
				}
			}
			if (itemCode >= 0) {
				menuIndex = itemCode;
				int entry = menuTable[menuId * 3 + 1] + itemCode;
				short submenu = menuItems[entry * 3];
				if (submenu >= 0) {
					enterMenu(submenu, 0);
				} else if (handleAction(entry) &&
					readerMode == 2) {
					leaveReader();
				}
			}
		}

		// Settings are saved whenever the menu is left.
		if (readerMode != 2) BookReaderMidlet.saveSettings(false);
	}

	/**
	 * Fills the shared list with bookmark labels (the text after the colon), drops entries beyond
	 * them, and shows it in list mode 3. Returns false, keeping the menu open, when there are
	 * none.
	 */
	private boolean showBookmarks()
	{
		BookReaderMidlet.list.setTitle(UiStrings.bookmarksTitle);

		int index;
		for (index = 0; ; index++) {
			String bmark = BookReaderMidlet.getSetting(bookName + "bm" + index);
			if (bmark == null) break;
			BookReaderMidlet.setListItem(index, bmark.substring(bmark.indexOf(":") + 1), null);
		}
		if (index == 0) {
			// Warn: no bookmarks
			return false;
		}
		BookReaderMidlet.list.setSelectedIndex(0, true);
		while (index < BookReaderMidlet.list.size()) {
			BookReaderMidlet.list.delete(index);
		}

		BookReaderMidlet.showList(3);
		return true;
	}

	/** Perform action, selected in menu */
	private boolean handleAction(int action)
	{
		boolean actionDone = true;
		boolean keepPlaying = false;
		// Any setting bound to the item is applied first, so the branches below see its new value.
		loadPosition(action);
		if (action == 17) {
			actionDone = showBookmarks();
		} else if (action == 15) {
			// Add bookmark with entered name
			createTextBox(UiStrings.bookmarkTitle, currentLine(), TextField.ANY, 8);
		} else if (action == 16) {
			// Add bookmark
			String curLine = currentLine();
			// An empty line cannot label a bookmark, so the menu stays open.
			if (curLine.length() != 0) {
				saveBookmark(curLine);
			} else {
				actionDone = false;
			}
		} else if (action == 18) {
			// Store reading position
			BookReaderMidlet.setSetting(bookName + "storedpos", Integer.toString(position));
			showHint(UiStrings.savedMessage);
		} else if (action == 19) {
			// Load reading position
			seekTo(BookReaderMidlet.getInt(bookName + "storedpos", position));
		} else if (action == 20) {
			// Remove bookmarks
			for (int i = 0; ; i++) {
				String key = bookName + "bm" + i;
				if (BookReaderMidlet.getSetting(key) == null) break;
				BookReaderMidlet.setSetting(key, null);
			}
		} else if (menuId == 3) {
			// Search menu
			if (action == 24 || action == 25) {
				// These search-menu items only change settings through loadPosition and keep the
				// menu open.
				actionDone = false;
			} else {
				String toSearch = null;
				// 22 searches for the line at the cursor; 21 and 23 reuse the last search text,
				// and with none they fall back to an empty new search.
				if (action == 22) {
					// Search text at cursor
					toSearch = currentLine(); action = 21;
				} else if (action == 23 || action == 21) {
					// Repeat last search, start new search
					toSearch = BookReaderMidlet.getSetting("lastsearch");
					if (toSearch == null) {
						toSearch = ""; action = 21;
					}
				}
				if (action == 23) {
					search(toSearch);

				} else if (action == 21) {
					createTextBox(UiStrings.searchTitle, toSearch, TextField.ANY, 7);
				}
			}
		} else if (menuId == 5) {
			// Light menu
			if (action == 36 || action == 35) {
				keepPlaying = true;
				if (action == 35) {
					backlightMode++;
					if (backlightMode > 2) backlightMode = 0;
				} else backlightMode = 1;
				showHint(backlightMode == 0 ? UiStrings.lightDefault :
					(backlightMode == 2 ? UiStrings.lightOn : UiStrings.lightOff));
			}
			applyLightMode();
			BookReaderMidlet.setInt("idlemode", backlightMode);
		} else if (menuId == 8) {
			// Side bar menu
			keepPlaying = true;
			if (action == 54) {
				// Cycle side bar position
				int sbpos = BookReaderMidlet.getInt("sbpos", 0) + 1;
				if (sbpos > 2) sbpos = 0;
				BookReaderMidlet.setInt("sbpos", sbpos);
			} else if (action == 55) {
				// Draw side bar
				sidebarOn = true;
			}
		} else if (action == 7) {
			// Send application to background
			busy = true;
			repaint();
			serviceRepaints();
			BookReaderMidlet.saveSettings(false);
			busy = false;

			Display.getDisplay(BookReaderMidlet.instance).setCurrent(null);

		} else if (action == 1) {
			// Quit
			busy = true;
			repaint();
			serviceRepaints();
			BookReaderMidlet.exit();

		} else if (action == 8) {
			// Show input form in chunk mode
			inputCount = 0;
			showText(new StringBuffer().append(UiStrings.unlockPrompt).append("\n_").toString(), 2, false);
			setLight(false);

		} else if (action == 43) {
			// Cycle text wrap mode
			int wrap = BookReaderMidlet.getInt("wrap", 2) + 1;
			// Cycles 0 to 4, then back to 0.
			if (wrap > 4) wrap = 0;
			BookReaderMidlet.setInt("wrap", wrap);

		} else if (action == 9) {
			// Go to beginning
			seekTo(0);
		} else if (action == 10) {
			// Go to end. Move by page up not to show blank screen
			leaveReader();
			seekTo(totalLength - 2);
			scrollPages(true);
		} else if (action == 67/*"idle" */) {
			createTextBox(UiStrings.idleTimeTitle, Integer.toString(BookReaderMidlet.getInt("idle_time", 30)), TextField.NUMERIC, 5);
		} else if (action == 11) {
			createTextBox(UiStrings.percentTitle, Integer.toString(position * 100 / totalLength), TextField.NUMERIC, 4);
		} else if (action == 12) {
			TextBox tb = createTextBox(UiStrings.positionTitle, Integer.toString(
				position), TextField.NUMERIC, 3);
			tb.setTicker(new Ticker(new StringBuffer().append("0-").append(totalLength - 1).toString()));

		} else if (action == 14) {
			// Not available (menu stays open) unless a setting named "1." exists; the position is
			// saved before the list replaces the reader.
			if (BookReaderMidlet.getSetting("1.0") == null) {
				actionDone = false;
			} else {
				BookReaderMidlet.instance.fillBookList(false, bookName);
				BookReaderMidlet.setSetting(bookName + "pos", Integer.toString(position));
				BookReaderMidlet.showList(0);
			}
		} else if (action == 13) {
			// Available only when the book has a setting ending in "1".
			if (BookReaderMidlet.getSetting(bookName + "1") == null) {
				actionDone = false;
			} else {
				BookReaderMidlet.instance.fillPartList(bookName, null);
				BookReaderMidlet.showList(1);
			}
		} else if (action == 60) {
			// Toggle line terminator
			lineEnd = lineEnd == 10 ? 13 : 10;
			BookReaderMidlet.setInt(bookName + "nl", lineEnd);

		} else if (menuId == 7) {
			// Preferences menu
			try {
				// All preferences changes end with a font rebuild under the hourglass; 44 and 45
				// step the font, the others rebuild with step 0. The finally clause clears busy
				// even if it fails.
				busy = true;
				repaint();
				serviceRepaints();
				System.gc();
				if (action == 48) {
					BookReaderMidlet.setSetting("invcol." + layout.fontIndex, "");
				} else if (action == 49) {
					BookReaderMidlet.setSetting("uicolors." + layout.fontIndex, "");
				} else if (action == 46 || action == 47) {
					// Per-font line spacing, raised by 46 and lowered by 47, shown as a hint.
					int il = BookReaderMidlet.getInt("intlin." + layout.fontIndex, 0) +
						(action == 46 ? 1 : -1);
					BookReaderMidlet.setInt("intlin." + layout.fontIndex, il);
					showHint(Integer.toString(il));
				}

				int fontStep = action == 44 ? -1 : (action == 45 ? 1 : 0);

				layout.changeFont(fontStep, false);

			} finally {
				busy = false;
			}
		} else if (action == 73) {
			showText(new StringBuffer().append(UiStrings.keyTestPrompt).append('\n').append(UiStrings.closeHint).toString(), 0, false);
		} else if (action == 72) {
			// Book info
			keepPlaying = true;
			StringBuffer sb = new StringBuffer();
			int bookStart = BookReaderMidlet.getInt(bookName + "from", 0);
			int bookEnd = BookReaderMidlet.getInt(bookName + "to", 0);
			int totalLen = BookReaderMidlet.getInt(bookName + "total", 0);
			sb.append(clockText()).append('\n');
			sb.append(UiStrings.positionLabel).append(position).append('/').append(totalLength);
			sb.append(" (").append(position * 100 / totalLength).append("%)\n");
			// A file position is shown only when the book covers part of a larger file.
			if (bookStart != 0 || bookEnd != totalLen) {
				sb.append(UiStrings.filePositionLabel).append(bookStart + position);
				sb.append('/').append(totalLen).append('\n');
			}
			if (BookReaderMidlet.getSetting(bookName + "1") != null) {
				sb.append(UiStrings.partPositionLabel).append(bookStart + position);
				sb.append('/').append(0).append('\n');
			}
			sb.append("freemem:").append(Runtime.getRuntime().freeMemory());
			sb.append('\n');
			String fsver = System.getProperty("microedition.io.file.FileConnection.version");
			if (fsver != null) {
				sb.append("file support:").append(fsver).append('\n');
			}

			// menuChanged makes a message opened by a direct shortcut close on key release.
			showText(sb.toString(), 1, menuChanged);

		} else if (menuId == 10) {
			// Autoscroll menu

			keepPlaying = true;
			// as_step is the interval change; the interval never drops to as_step or below, and
			// grows only while under 30000 ms.
			int as_inc = BookReaderMidlet.getInt("as_step", 1000);
			if (action == 61) {
				// Decrease autoscroll interval
				if (autoInterval > as_inc) autoInterval -= as_inc; 
				showHint(Integer.toString(autoInterval));

			} else if (action == 62) {
				// Increase
				if (autoInterval < 30000) autoInterval += as_inc; 
				showHint(Integer.toString(autoInterval));

			} else if (action == 66) {
				// Stop
				keepPlaying = false;
			} else if (action == 65) {
				// Pause - toggle
				autoPlaying = !autoPlaying;
			}
			if (action != 65) autoPlaying = true; // "Pause" does not start playing if no other action found
			autoType = BookReaderMidlet.getInt("as_type", 0);
			BookReaderMidlet.setInt("as_int", autoInterval);
		}

		// Actions that did not set keepPlaying stop autoscroll, including 66.
		if (!keepPlaying) autoPlaying = false;
		return actionDone;
	}

	/** Fill lines with text from buffer,
	  * starting at internal buffer position */
	private final void drawLines(Graphics g)
	{

		int lineY, lineStep = layout.lineHeight;
		int orient = layout.fontInfo[3];
		g.setFont(layout.font);
		if (orient != 0) {
			// Orientation 1 draws from the far side backward, so the step is negative.
			if (orient == 1) {
				lineY = areaHeight - layout.fontHeight;
				lineStep = -lineStep;
			} else lineY = 0;
		} else lineY = 0;
		int lcount = areaHeight / layout.lineHeight, llen;
		// "incbotln" adds a partial last line when the area is not a whole number of lines.
		if (BookReaderMidlet.getSetting("incbotln") != null && (areaHeight % layout.lineHeight) != 0) {
			lcount++;
		}
		int overlaps = 0, iconY = 0, idx = 0;
		// Icon position and its step per line
		int iconX = 0, iconStepX = 0, iconStepY = 0;
		if (readerMode == 0) {
			// With "spareline" the next page starts one line earlier, so the last line repeats at
			// the top of the next page.
			overlaps = BookReaderMidlet.getSetting("spareline") != null ? 1 : 0;
			secondLineStart = nextPageStart = -1;

		} else if (readerMode == 2) {
			if (menuIcons != null) {
	
				// Icons start in the margin that paint widened by iconSpacing and move one line
				// per item, along x for rotated layouts.
				iconX = -iconSpacing;
				iconY = (lineStep - iconWidth) / 2;
				if (iconY < 0) iconY = 0;
				iconStepX = 0; iconStepY = lineStep;
				if (orient == 1) {
					iconStepX = lineStep;
					iconStepY = 0;
					iconX = screenWidth + lineStep + 1 - iconY;
					iconY = -iconSpacing;
				} else if (orient == 2) { // Bottom to top
					iconX = iconY;
					iconY = screenHeight - iconWidth;
					iconStepX = lineStep;
					iconStepY = 0;
				}
			}
	
			idx = menuTable[menuId * 3 + 1] + menuScroll;
			int nextPos = menuText.length;
			// Labels for menus below id 13 end where the next menu's first label begins; menu 13
			// runs to the end of menuText.
			if (menuId < 13) {
				nextPos = menuItems[menuTable[(menuId + 1) * 3 + 1] * 3 + 2];
			}
			layout.setText(menuText, menuItems[idx * 3 + 2], nextPos, 0x0a);
	
		}
		int savedStart = layout.offset;
		for ( ; lcount-- > 0 && (llen = layout.nextLine(areaWidth)) >= 0; ) {
			if (llen > 0) {
				layout.drawLine(g, llen, lineY, areaWidth, areaHeight);
			}
			if (readerMode == 0) {
				if (secondLineStart == -1) secondLineStart = layout.offset;
				// e.g. 10 lines and no overlap: after the tenth line lcount is 0, so the offset
				// after it starts the next page.
				if (lcount == overlaps) nextPageStart = layout.offset;
			} else if (readerMode == 2) {
				if (menuIcons != null) {
					int offset;
					if ((offset = iconOffset(idx)) >= 0) {
						// Clipping to one square of the icon strip shows only the icon at that
						// offset.
						g.setClip(iconX, iconY, menuIcons.getWidth(), menuIcons.getWidth());
						g.drawImage(menuIcons, iconX, iconY - offset, Graphics.TOP | Graphics.LEFT);
						g.setClip(0, 0, screenWidth, screenHeight);
					}
					iconX += iconStepX; iconY += iconStepY;
				}
			}
			lineY += lineStep; idx++;
		}

		// No next-page marker means the end of the book is on screen, so maxpos becomes the full
		// length.
		if (readerMode == 0 && nextPageStart == -1) {
			BookReaderMidlet.setInt(bookName + "maxpos", totalLength);
		}
		// Drawing advanced the layout; restoring the offset lets the next paint start from the
		// same line.
		layout.offset = savedStart;
	}

	/** Check if there is supported entry with specified
	  * id; if yes, return offset in icons image */
	private int iconOffset(int id)
	{
		int theItem = menuItems[id * 3];
		int value = -1;
		if (theItem >= 0) {
			value = 0;
		} else {
			String link;
			if (theItem < -1 &&
				(link = BookReaderMidlet.getSetting("" + id)) != null) {
				if (link.endsWith("(r)")) {
					link = link.substring(0, link.length() - 3);
				}
				if (theItem == -2) {
					value = BookReaderMidlet.getSetting(link) == null ? 2 : 1;
				} else if (theItem == -3) {
					// Check setting
					int slash = link.indexOf('/');
					if (slash > 0) {
						String settingName = link.substring(0, slash);
						link = link.substring(slash + 1);
						boolean nullMatches = false;
						if (nullMatches = link.endsWith("(null)")) {
							link = link.substring(0, link.length() - 6);
						}
						String val = BookReaderMidlet.getSetting(settingName);
						value = val == null && nullMatches || link.equals(val) ? 3 : 4;
					}
				}
			}
		}

		return value == -1 ? -1 : (value * iconWidth);
	}

	/**
	 * Applies the setting bound to a menu item, stored under the item id. Values ending in "(r)"
	 * are left unapplied. "name" alone sets name to "". "name/null(null)" removes it.
	 * "name/value(null)" sets value, the suffix only telling iconOffset that null also counts as
	 * selected.
	 */
	private void loadPosition(int action)
	{
		String key = "" + action;
		String param = BookReaderMidlet.getSetting(key);
		if (param != null && !param.endsWith("(r)")) {
			int index = param.indexOf('/');
			if (index == -1) {
				// no value given: set the named setting
				BookReaderMidlet.setSetting(param, "");
				return;
			}
			String settingName = param.substring(0, index);
			String settingValue = param.substring(index + 1);
			if (settingValue.equals("null(null)")) settingValue = null;
			else if (settingValue.endsWith("(null)")) {
				settingValue = settingValue.substring(0,
					settingValue.length() - 6);
			}
			BookReaderMidlet.setSetting(settingName, settingValue);
		}
	}

}
