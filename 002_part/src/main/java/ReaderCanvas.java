/*
 * Shows a book stored as numbered resource chunks on a full-screen canvas, with an icon menu,
 * dialogs, a key-lock screen and an info bar all drawn on the same canvas. `seekTo` keeps a
 * two-half byte window of the book in `buffer`, and `TextLayout` lays out lines from it. `paint`
 * and `drawLines` record where the second line and the next page start, and scrolling, bookmarks
 * and search use those marks. Keys are mapped through rotation-aware tables to verbs stored in
 * settings. A background thread ticks every 300 ms and posts auto-scroll and continuous-scroll
 * steps to the event thread. `openBook` must run before reading, because `mode` stays -1 until it
 * calls `resumeReading`.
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
	 * Lays out text on screen. It holds either the book window, the menu text or the input-screen
	 * text, depending on `mode`.
	 */
	TextLayout pager = new TextLayout();

	/**
	 * currently loaded buffer start in file
	 */
	int bufferStart;

	/**
	 * absolute position in book (start of visible text)
	 */
	int position = 0;

	/**
	 * book content buffer
	 */
	byte[] buffer;

	/**
	 * text area extent: across the lines (textHeight) and along a line
	 * (textWidth)
	 */
	private static int textHeight, textWidth;

	/**
	 * current screen size
	 */
	private static int screenWidth, screenHeight;

	/**
	 * name of current book.
	 */
	public String bookName = null;

	/**
	 * Byte value that ends a line in the current book. It is 10 or 13, is stored per book under
	 * the "nl" key, and is toggled by menu item 70.
	 */
	private static int newlineChar;

	/**
	 * total book size.
	 */
	int totalSize;

	/**
	 * Counts loops of the background thread, one every 300 ms or so. Status messages measure their
	 * lifetime in these ticks.
	 */
	long tickCount = 0;

	/**
	 * Time of the last key activity in milliseconds. The idle action fires when it is older than
	 * "idle_time" minutes.
	 */
	long lastActivity;

	// operating modes
	/** <code>0</code> -> reading */
	int mode;
	/** <code>2</code> -> menu */
	private static final int MODE_MENU = 2;
	/** <code>3</code> -> text input */
	private static final int MODE_INPUT = 3;

	/** buffer for text input mode. */
	byte[] textBytes = new byte[2000];

	/**
	 * When true, an input screen closes as soon as the key that opened it is released.
	 */
	boolean closeOnRelease;

	/**
	 * Input screen kind: `IK_TEXT`, `IK_NUMBERS`, or 1 for the information text, which any key
	 * closes.
	 */
	int inputKind;
	/** for numeric input: expected digit */
	int inputIndex;
	/** pressed key codes are shown */
	private static final int IK_TEXT = 0;
	/** 1-2-3 key sequence is expected */
	private static final int IK_NUMBERS = 2;

	/**
	 * Background thread. Its loop keeps running only while this field is non-null.
	 */
	Thread thread;

	/**
	 * automatic scrolling mode.
	 * One of:
	 * <br/>0 - scroll by line
	 * <br/>1 - scroll by page
	 * <br/>2 - no movement
	 */
	int autoPageType;

	/**
	 * Interval for autoscroll in millis.
	 */
	int autoInterval;

	/**
	 * True when auto scrolling enabled.
	 */
	boolean autoScrolling;

	// input kind (textbox's and menu's) --------------------
	/** Kind of the currently shown text box dialog */
	public static int dialogKind;

	/** 0 - untouched, 1 - backlight off, 2 - backlight on at backlightLevel */
	static int backlightMode;

	/** Backlight intensity (0..100) */
	private static int backlightLevel;

	/**
	 * Positions marking range of currently viewed text
	 */
	int nextPageStart, secondLineStart;

	/**
	 * Drawn centred by `paint` while `busy` is set, during blocking chunk loads and saves.
	 */
	Image hourglassImage;

	/**
	 * Icons for menu
	 */
	Image menuIcons;

	/** Size of a single icon. */
	int iconSize;

	/**
	 * Intercell spacing in icons strip (incl. icon size).
	 */
	int iconSpacing;

	/**
	 * Set around blocking work. `paint` then draws only the hourglass, provided the image loaded.
	 */
	boolean busy;

	/**
	 * Menu data shared by every canvas. `menuTable` holds three shorts per menu: the item that
	 * leads to it (-1 for top level), the index of its first item and its item count. `menuItems`
	 * holds three shorts per item: a submenu id (>= 0) or a negative kind, the parent menu id and
	 * the offset of the item's text in `menuText`.
	 */
	static boolean unicodeMode;
	static short[] menuTable;
	static short[] menuItems;
	static byte[] menuText;

	/**
	 * True once a held scroll key has scrolled continuously.
	 */
	boolean scrollHeld;

	/**
	 * Time for next auto page.
	 */
	long autoNextTime;

	/**
	 * `message` is shown in the status line while `messageUntil` is non-zero. The thread clears it
	 * once `tickCount` passes it.
	 */
	long messageUntil;
	String message;

	/**
	 * True while the info bar is shown on request from the menu
	 */
	boolean infoPending;

	/**
	 * Reads the backlight level, icons and scroll settings, and sizes `buffer` to two chunks. The
	 * chunk size comes from "chunksize", so a missing setting gives an empty buffer.
	 */
	public ReaderCanvas() {
		super();
		backlightLevel = BookReaderMidlet.getInt("blint", 100);

		hourglassImage = BookReaderMidlet.loadImage("/hourglass.png");
		menuIcons = BookReaderMidlet.loadImage("/menuicons.png");
		if (menuIcons != null) {
			// The icon strip is one icon wide, so icons are square at the strip width. One pixel
			// of spacing is added between cells.
			iconSize = iconSpacing = menuIcons.getWidth();
			iconSpacing += 1;
		}

		buffer = new byte[BookReaderMidlet.getInt("chunksize", 0) << 1];
		// -1 means no book is open yet. The thread and the key handlers act only once `mode` is 0
		// or a menu or input mode.
		mode = -1;
		autoInterval = BookReaderMidlet.getInt("as_int", 10000);
		autoPageType = BookReaderMidlet.getInt("as_type", 0);

		// Starts the background loop at once. It does nothing until the canvas is shown in reading
		// mode.
		thread = new Thread(this);
		thread.start();
		busy = false;
	}

	/**
	 * Prepare <code>BookReaderMidlet</code> to display new book
	 * and position it.
	 */
	public final void openBook(String name) {
		// All book settings are keyed by the book name plus a suffix. "u" marks UTF-16 text, "cp"
		// the font, "nl" the newline byte, "from"/"to" the byte range and "pos" the saved
		// position.
		resetIdleTimer();
		messageUntil = 0;
		bookName = name;
		pager.unicode = BookReaderMidlet.getSetting(bookName + "u") != null;
		pager.fontIndex = BookReaderMidlet.getInt(bookName + "cp", 0);
		pager.changeFont(0, true);
		newlineChar = BookReaderMidlet.getInt(bookName + "nl", 10);
		// Book length in bytes is the stored end minus the stored start. Positions below are
		// relative to that start.
		totalSize = BookReaderMidlet.getInt(bookName + "to", 0) - BookReaderMidlet.getInt(bookName + "from", 0);
		// A negative `bufferStart` makes `seekTo` load a fresh window instead of reusing the
		// previous book's bytes.
		bufferStart = -1;
		position = 0;
		seekTo(BookReaderMidlet.getInt(bookName + "pos", 0));
		autoScrolling = false;
		autoNextTime = 0;
		BookReaderMidlet.setSetting("lasttext", bookName);
		resumeReading();
		// Clears the page marks until the next `paint` recomputes them. Until then `seekToMark`
		// does nothing.
		nextPageStart = secondLineStart = -1;
		backlightMode = BookReaderMidlet.getInt("idlemode", 0);
		updateLights();
	}

	/**
	 * Shows a password box with no cancel command, so the user must answer. The field is numeric
	 * only when every character of the stored "loadcode" is a digit. The setting must exist,
	 * because its length is read.
	 */
	public final void askPassword() {
		String prevValue = BookReaderMidlet.getSetting("loadcode");
		int style = TextField.PASSWORD | TextField.NUMERIC;
		for (int i = 0; i < prevValue.length(); i++) {
			if (prevValue.charAt(i) < '0' || prevValue.charAt(i) > '9') {
				style -= TextField.NUMERIC;
				break;
			}
		}
		TextBox tb = createTextBox(UiStrings.passwordTitle, "", style, 1);
		tb.removeCommand(BookReaderMidlet.cancelCommand);
	}

	/**
	 * Scans forward from one byte past the current position for the pattern, as raw bytes of the
	 * book window. It optionally folds case through `lowerCaseTable` and wraps to the start. On
	 * success it seeks to the match, otherwise it seeks back to where it started. Returns false at
	 * once for an empty pattern.
	 */
	public final boolean searchText(String sstr) {
		if (sstr.length() == 0) {
			return false;
		}
		// a character outside the code table makes the whole pattern UTF-16, two bytes a character
		boolean unicode = BookReaderMidlet.getSetting(bookName + "u") != null;
		// The pattern takes two bytes per character when the book is UTF-16, or when a trial
		// encode into a scratch buffer needs UTF-16. Otherwise it takes one table index per
		// character.
		byte[] strb = new byte[sstr.length() << (unicode || encodeText(sstr, new byte[sstr.length() << 1], 0) ? 1 : 0)];
		if (unicode) // the book's text is UTF-16: so is the pattern
			for (int i = 0; i < sstr.length(); i++) {
				strb[i << 1] = (byte)sstr.charAt(i);
				strb[(i << 1) + 1] = (byte)(sstr.charAt(i) >> 8);
			}
		else
			encodeText(sstr, strb, 0);
		boolean wrap, cs, found;
		cs = BookReaderMidlet.getSetting("search_casesens") != null;
		wrap = BookReaderMidlet.getSetting("search_wrap") != null;
		byte[] convl = BookReaderMidlet.lowerCaseTable;

		// convert to lowercase if caseInsensitive
		if (!cs) {
			for (int i = 0; i < strb.length; i++) {
				strb[i] = (byte) (0xff & convl[0xff & strb[i]]);
			}
		}

		// `i` is the absolute byte being compared, `p` the count matched so far, and `bufi` the
		// index of `i` inside `buffer`.
		int pos = position, p;
		p = 0;
		int i = pos + 1; /* absolute pos*/
		byte ch;
		int scanEnd = totalSize;
		byte[] buf = buffer;
		int bufLen = 0, bufi = 0;
		// Kept so the farthest-read mark can be restored after the scan, because every `seekTo`
		// below may raise it.
		int reached = BookReaderMidlet.getInt(bookName + "maxpos", 0);
		while (true) {
			if (i >= scanEnd) {
				// With wrapping on, the first pass ends at the book end. The second pass restarts
				// at byte 0 and stops at the original position, so the text before it is scanned
				// once.
				if (wrap && scanEnd == totalSize) {
					i = p = 0;
					scanEnd = pos;
				} else {
					break;
				}
			}
			// The window is reloaded when the scan runs past its valid bytes, or when backtracking
			// moved before its start.
			if (bufi >= bufLen || bufi < 0) { // read from file
				seekTo(i);

				// Number of valid bytes in the window: the book tail from `bufferStart`, capped at
				// the buffer size.
				bufLen = totalSize - bufferStart;
				if (bufLen > buf.length) {
					bufLen = buf.length;
				}
				bufi = i - bufferStart;
			}
			ch = buf[bufi];
			if (!cs) {
				ch = convl[0xff & ch];
			}
			if (ch == strb[p]) {
				p++;
				if (p == strb.length) {
					break;
				}
			} else { // the next try starts one byte past the start of this one
				// Backtracking by `p` and then advancing by one restarts the match one byte after
				// the previous attempt began.
				i -= p;
				bufi -= p;
				p = 0;
			}
			i++;
			bufi++;
		}

		found = false;
		if (p == strb.length) { // found
			found = true;
			// At the break, `i` is on the last matched byte. For a 4-byte pattern matched ending
			// at 103, the match starts at 103 - 4 + 1 = 100.
			pos = i - p + 1;
		}
		BookReaderMidlet.setInt(bookName + "maxpos", reached); // the scan reached no page
		seekTo(pos);
		return found;
	}

	/**
	 * Compares the entered text with the stored "loadcode". A match returns to the book, or to the
	 * main screen when no book is open. The first mismatch clears the field and adds a ticker. A
	 * mismatch while the ticker is already shown exits the application.
	 */
	public final void handleTextBox(TextBox t) {
		if (t.getString().equals(BookReaderMidlet.getSetting("loadcode"))) {
			if (bookName != null) { // back to reading
				BookReaderMidlet.display.setCurrent(this);
			} else { // show root menu
				BookReaderMidlet.instance.showMainScreen();
			}
		} else {
			if (t.getTicker() == null) {
				t.setString("");
				t.setTicker(new Ticker(UiStrings.wrongPassword));
			} else {
				BookReaderMidlet.exit();
			}
		}
	}

	/**
	 * Uses the first free slot in the sequence "bm0", "bm1", and so on, and stores it as
	 * "position:text". `showBookmarks` and bookmark restore rely on that layout.
	 */
	private void addBookmark(String str) {
		int i = 0;
		while (BookReaderMidlet.getSetting(bookName + "bm" + i) != null) {
			i++;
		}
		BookReaderMidlet.setSetting(bookName + "bm" + i,
		    Integer.toString(position) + ":" + str);
		BookReaderMidlet.display.setCurrent(this);
		showMessage(UiStrings.savedMessage);
	}

	public final void commandAction(Command c, Displayable d) {
		if (!d.isShown()) {
			return; // command disptached after display change
						// on some devices.
		}
		// Text box results are dispatched by `dialogKind`, which `createTextBox` sets: 1 password,
		// 3 position, 4 percent, 5 idle time, 7 search, 8 bookmark name. Any command other than OK
		// returns to the book.
		if (d instanceof TextBox) {
			TextBox t = (TextBox) d;
			if (c != BookReaderMidlet.okCommand) {
				BookReaderMidlet.display.setCurrent(this);
			} else {
				if (dialogKind == 5) { // sleep
					if (t.getString().length() > 0) {
						BookReaderMidlet.setSetting("idle_time", t.getString());
					}
					BookReaderMidlet.display.setCurrent(this);
				} else if (dialogKind == 8) {
					if (t.getString().length() > 0) {
						addBookmark(t.getString());
					}
				} else if (dialogKind == 7) {
					if (searchText(t.getString())) {
						BookReaderMidlet.setSetting("lastsearch", t.getString());
						BookReaderMidlet.display.setCurrent(this);
					} else {
						// The search box stays open, with a changed title, so the user can edit
						// the pattern and try again.
						t.setTitle(UiStrings.notFound); // display warning
					}
				} else if (dialogKind == 1) {
					handleTextBox(t);
				} else if (dialogKind == 4 || dialogKind == 3) { // go to percent or position
					if (t.getString().length() > 0) {
						int target = Integer.parseInt(t.getString());
						if (dialogKind == 4) {
							// Percent is converted to a byte offset, for example 25% of 80000
							// bytes is 20000. `seekTo` then clamps it into the book.
							target = target * totalSize / 100;
						}
						seekTo(target);
					}
					BookReaderMidlet.display.setCurrent(this);
				}
			}
			return;
		} // command on textbox
		if (c == List.SELECT_COMMAND || c == BookReaderMidlet.selectCommand) {
			String selected = null;
			// In list modes 0, 1 and 3 the selected index names the target. In mode 2 no target is
			// built, so selection does nothing.
			if (BookReaderMidlet.listMode == 0
			    || BookReaderMidlet.listMode == 1
			    || BookReaderMidlet.listMode == 3) {
				selected = Integer.toString(BookReaderMidlet.list.getSelectedIndex());
			}
			if (selected == null) {
				return;
			}
			if (BookReaderMidlet.listMode == 0 || BookReaderMidlet.listMode == 2) {
				// Books are named by list index plus a dot. Reopening the current book is skipped,
				// which keeps its position.
				if (!(selected + ".").equals(bookName)) {
					openBook(selected + ".");
				}
			} else if (BookReaderMidlet.listMode == 1 || BookReaderMidlet.listMode == 3) {
				if (BookReaderMidlet.listMode == 3) {
					selected = "bm" + selected;
				}
				// Part entries are keyed by index and bookmarks by "bm" plus index. Both hold
				// "position:text", and the number before the colon is the seek target.
				String rec = BookReaderMidlet.getSetting(bookName + selected);
				// restore bookmark
				seekTo(Integer.parseInt(rec.substring(0, rec.indexOf(":"))));
			}
			BookReaderMidlet.display.setCurrent(this);
		} else if (c == BookReaderMidlet.backCommand) {
			BookReaderMidlet.display.setCurrent(this);
			return;
		} else if (c == BookReaderMidlet.exitCommand) {
			// Leaving from a book list forgets the last book, so the next start does not reopen
			// it.
			if (BookReaderMidlet.listMode == 0 || BookReaderMidlet.listMode == 2) {
				BookReaderMidlet.setSetting("lasttext", null);
			}
			BookReaderMidlet.exit(); // quit
		}
	}

	/**
	 * Builds the status text from the "infobar" template, or shows just the clock when there is
	 * none. The first run of '%' becomes the reading percentage, and the first 't' becomes the
	 * clock.
	 */
	private String buildInfoBar() {
		String bar = BookReaderMidlet.getSetting("infobar");
		if (bar == null) {
			return formatClock();
		}

		int i = bar.indexOf('%');
		if (i != -1) {
			int j = 0;
			int mult = 1;
			// Counts the run of '%' signs. Each sign adds one decimal place to the scale.
			while ((i + j) < bar.length() && bar.charAt(i + j) == '%') {
				j++;
				mult *= 10;
			}
			if (mult == 10) {
				mult = 100; // a single '%' shows whole percents as well
			}
			// Example: "%%%" gives a scale of 1000, so position 5 of 1000 is 5. It is padded to
			// "005" and shown as "00.5". One '%' is kept after the number, because the substring
			// starts at the last sign of the run.
			String num = Integer.toString((int)((long)position * mult / totalSize));
			while (mult > 100 && num.length() < j) // a fixed two-digit whole part, as in XX.Y
				num = "0" + num;
			if (num.length() > 2) {
				num = num.substring(0, 2) + "." + num.substring(2);
			}
			bar = bar.substring(0, i) + num + bar.substring(i + j - 1);
		}

		i = bar.indexOf('t');
		if (i != -1) {
			bar = bar.substring(0, i) + formatClock() + bar.substring(i + 1);
		}
		return bar;
	}

	/**
	 * Format clock time.
	 */
	public static final String formatClock() {
		StringBuffer res = new StringBuffer();
		Calendar cal = Calendar.getInstance();

		int i = cal.get(Calendar.HOUR_OF_DAY);
		// With "ampm" set, hours 13 to 23 become 1 to 11 and hour 0 becomes 12. Hour 12 is left
		// unchanged.
		if ((i > 12 || i == 0) && BookReaderMidlet.getSetting("ampm") != null) {
			i = Math.abs(i - 12); // the hour after midnight is 12
		}

		// Both fields are padded to two digits, for example "09:05".
		if (i < 10) {
			res.append('0');
		}
		res.append(i).append(':');
		i = cal.get(Calendar.MINUTE);
		if (i < 10) {
			res.append('0');
		}
		res.append(i);
		return res.toString();
	}

	/**
	 * Read data from file.
	 * 
	 * @param pos
	 *          position in the file
	 * @param tempBufIndex
	 *          start offset in <code>buffer</code>
	 * @param toRead
	 *          number of bytes to read
	 */
	private int readChunk(int pos, int tempBufIndex, int toRead) {
		// Each chunk is a resource named '/' + book name + chunk number, and holds half a buffer
		// of bytes. A read that asks for more than one chunk and fills the first one goes on into
		// the next chunk. Any exception makes the result 0 and leaves the buffer as it was.
		int rc = 0;
		try {
			int readen;
			int maxChunkSize = buffer.length >> 1;
			int chunkNo = pos / maxChunkSize;

			InputStream is = getClass().getResourceAsStream(
			    '/' + bookName + chunkNo);
			readen = FileUtil.read(is, buffer, tempBufIndex, maxChunkSize);
			if (toRead > maxChunkSize && readen == maxChunkSize) {
				// simulate random access by reading next chunk
				is.close();
				is = getClass().getResourceAsStream('/' + bookName + (chunkNo + 1));
				readen += FileUtil.read(is, buffer, tempBufIndex + maxChunkSize, maxChunkSize);
			}
			is.close();
			rc = readen;
		} catch (Exception e) {
		}
		return rc;
	}

	/**
	 * Position in book to position <code>pos</code> and load
	 * corresponding buffer.
	 * 
	 * <code>position</code> variable changes also.
	 */
	public final synchronized void seekTo(int pos) {
		// Clamps into [0, totalSize - 1]. For UTF-16 books it also rounds down to an even byte, so
		// characters stay aligned.
		if (pos < 0) {
			pos = 0;
		} else if (pos >= totalSize) {
			pos = totalSize - 1;
		}
		if (pager.unicode && (pos % 2) == 1) {
			pos -= 1;
		}

		boolean readFile = false;
		// choose optimal buffer part direction
		boolean copyMode = pos > position;

		if (bufferStart >= 0) {
			if (pos < bufferStart) { // backwards
				readFile = true;
			} else {
				int bufIndex = pos - bufferStart;
				// text length from position to buffer end
				if (bufIndex + (totalSize - pos) > buffer.length) {
					// we need next buffer part
					readFile = (buffer.length - bufIndex) < 2000;
				}
			}
		}
		position = pos;
		if (bufferStart < 0 || readFile) {
			// Shows the hourglass and forces the paint now, before the blocking resource reads.
			busy = true;
			repaint();
			serviceRepaints();
			int tempBufLen = buffer.length >> 1;
			// The new window starts at a half-buffer boundary. Example: with 1000-byte halves, the
			// window at 0 and a seek to 1500, the new start is 1000. The upper half moves down and
			// chunk 2 is read into the upper half.
			int tempPos = position - position % tempBufLen;
			if (bufferStart >= 0 && ((copyMode ? tempPos - bufferStart : bufferStart
			    - tempPos) <= tempBufLen)) {
				/*
				 * copy half of buffer.
				 */
				System.arraycopy(buffer, copyMode ? tempBufLen : 0, buffer,
				    copyMode ? 0 : tempBufLen, tempBufLen);
				readChunk(tempPos + (copyMode ? tempBufLen : 0), copyMode ? tempBufLen
				    : 0, tempBufLen);
			} else {
				readChunk(tempPos, 0, tempBufLen << 1);
			}
			bufferStart = tempPos;
			busy = false;
		} // if readFile

		// The layout always points into `buffer`. Offsets are relative to `bufferStart` and end at
		// the book end.
		pager.setText(buffer, position - bufferStart, totalSize - bufferStart,
		    newlineChar);

		// Raises the stored farthest-read position. `searchText` restores it after scanning.
		if (position > BookReaderMidlet.getInt(bookName + "maxpos", 0)) {
			BookReaderMidlet.setInt(bookName + "maxpos", position);
		}
	}

	/**
	 * Draws the book page or the menu inside configurable margins, then one of four info bar
	 * styles: 0 is an edge line beside the menu, 1 a thin progress line, 2 a text status line with
	 * a bar, and 3 nothing. Text direction comes from `fontInfo[3]`, so widths and heights swap
	 * when the content is rotated.
	 */
	public final void paint(Graphics g) {
		screenWidth = getWidth();
		screenHeight = getHeight();

		if (bookName == null) {
			g.drawString("(c) Quillsoft", screenWidth >> 1, screenHeight >> 1,
			    Graphics.BASELINE | Graphics.HCENTER);
			return;
		} else if (busy && hourglassImage != null) {
			g.drawImage(hourglassImage, screenWidth >> 1, screenHeight >> 1,
			    Graphics.VCENTER | Graphics.HCENTER);
			return;
		}

		int margin[] = new int[4];
		margin[0] = BookReaderMidlet.getInt("mgleft", 0);
		margin[1] = BookReaderMidlet.getInt("mgright", 0);
		margin[2] = BookReaderMidlet.getInt("mgtop", 0);
		margin[3] = BookReaderMidlet.getInt("mgbottom", 0);

		byte[] contentDir = pager.fontInfo; // content 'up' dir
		// 0 means upright text. Other values rotate the content, and the margin, bar and icon
		// placement below follow that value.
		byte topDir = contentDir[3];

		int infoBarStyle = 3; // nothing

		if (messageUntil != 0) {
			infoBarStyle = 2; // line status
		} else if (mode == MODE_MENU) {
			infoBarStyle = 0;
			if (topDir == 0) {
				margin[0] += iconSpacing;
			} else if (topDir == 1) {
				margin[2] += iconSpacing;
			} else {
				margin[3] += iconSpacing;
			}
		} else if (mode == 0 && (infoPending || BookReaderMidlet.getSetting("sbhide") == null)) {
			// in reading mode, info type available for display.
			// sbpos selects the info bar style
			infoBarStyle = BookReaderMidlet.getInt("sbpos", 0);
		}
		// allocate space for info bar
		if (infoBarStyle == 1 || infoBarStyle == 2) {
			int minInfoSize = infoBarStyle == 1 ? 2 : pager.lineHeight + 1;
			if (topDir == 0 && margin[3] < minInfoSize) {
				margin[3] = minInfoSize;
			} else if (topDir == 1 && margin[0] < minInfoSize) {
				margin[0] = minInfoSize;
			} else if (topDir == 2 && margin[1] < minInfoSize) {
				margin[1] = minInfoSize;
			} else if (topDir == 3 && margin[2] < minInfoSize) {
				margin[2] = minInfoSize;
			}
		}
		int vw = screenWidth - margin[0] - margin[1];
		int vh = screenHeight - margin[2] - margin[3];

		// paint background
		g.setColor(pager.bgColor);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(pager.fgColor);

		g.translate(margin[0], margin[2]); // translate default paint to given margins
		g.setClip(0, 0, vw, vh);
		// `textWidth` runs along a line and `textHeight` across lines, so rotated content swaps
		// the viewport sides.
		if (topDir == 0) {
			textWidth = vw;
			textHeight = vh;
		} else {
			textWidth = vh;
			textHeight = vw;
		}

		if (mode == MODE_MENU) {
			// Scrolls the menu window so the cursor stays visible. Example: 5 visible lines,
			// cursor 7 and top 0 make the top 3.
			if (menuTop > menuCursor) {
				menuTop = menuCursor;
			} else if (menuCursor >= menuTop + (textHeight / pager.lineHeight)) {
				menuTop = menuCursor - textHeight / pager.lineHeight + 1;
			}
		}

		drawLines(g);

		// `drawLines` leaves the marks as offsets into `buffer`. Adding `bufferStart` makes them
		// absolute book positions for `seekToMark`.
		if (mode == 0) {
			if (secondLineStart >= 0) {
				secondLineStart += bufferStart;
			}
			if (nextPageStart >= 0) {
				nextPageStart += bufferStart;
			}
		} else if (mode == MODE_MENU) {
			g.setClip(0, 0, screenWidth, screenHeight);
			drawBar(g, 0, (menuCursor - menuTop) * pager.lineHeight, (topDir == 0 ? screenWidth
			    : screenHeight) - 1, pager.lineHeight, false);
		}

		g.translate(-margin[0], -margin[2]);
		g.setClip(0, 0, screenWidth, screenHeight);

		if (infoBarStyle == 3) {
			return; // not info bar
		}

		int posEdgeStart;
		int posEdgeEnd;
		// Maps the text direction onto a clockwise numbering of screen corners. Corner 0 is
		// top-left, 1 top-right, 2 bottom-right and 3 bottom-left, as the x/y choices below show.
		byte rot = topDir < 2 ? topDir : (byte) (5 - topDir);

		posEdgeStart = (rot + (infoBarStyle == 0 ? 1 : 3)) % 4; // clockwise
		posEdgeEnd = (rot + 2) % 4; // EdgeStart's opposite

		int x1, x2, y1, y2;
		x1 = posEdgeStart != 0 && posEdgeStart != 3 ? screenWidth - 1 : 0;
		x2 = posEdgeEnd != 0 && posEdgeEnd != 3 ? screenWidth - 1 : 0;
		y1 = posEdgeStart != 0 && posEdgeStart != 1 ? screenHeight - 1 : 0;
		y2 = posEdgeEnd != 0 && posEdgeEnd != 1 ? screenHeight - 1 : 0;

		// Draw progress bar (text-based line status or clock)
		if (infoBarStyle == 2) {
			char[] statusInfo;
			int cutIndex = 0, cutLen = 0;
			if (messageUntil != 0) {
				// With a bitmap font, message characters are first turned into font table indices.
				// A device font draws the string's characters directly.
				if (contentDir[0] == 0) {
					byte[] msgb = new byte[message.length()];
					encodeText(message, msgb, 0);
					statusInfo = new char[msgb.length];
					for (int i = 0; i < statusInfo.length; i++) {
						statusInfo[i] = (char) (0xff & msgb[i]);
					}
				} else {
					statusInfo = message.toCharArray();
				}
				cutIndex = statusInfo.length;
			} else {
				String info = buildInfoBar();
				statusInfo = info.toCharArray();
				// '=' splits the status text into a left part and a right-aligned part. `cutLen`
				// is the right part's width, and 0 when there is no split.
				cutIndex = info.indexOf('=');
				if (cutIndex == -1) {
					cutIndex = statusInfo.length;
				} else {
					cutLen = pager.charsWidth(statusInfo, cutIndex + 1, statusInfo.length - 1
					    - cutIndex);
				}
			}

			int len = pager.charsWidth(statusInfo, 0, cutIndex);
			if (contentDir[0] != 0) { // device font
				if (len > 0) {
					g.drawChars(statusInfo, 0, cutIndex, 0, screenHeight,
					    Graphics.BOTTOM | Graphics.LEFT);
				}
				if (cutLen > 0) {
					g.drawChars(statusInfo, cutIndex + 1, statusInfo.length - 1
					    - cutIndex, screenWidth, screenHeight, Graphics.BOTTOM
					    | Graphics.RIGHT);
				}
			} else { // bitmap font
				int wd = topDir == 0 ? screenWidth : screenHeight;
				int infoY = topDir == 0 ? screenHeight - pager.lineHeight : topDir == 2
				    ? screenWidth - pager.lineHeight : 0;
				if (len > 0) {
					pager.drawChars(g, statusInfo, 0, cutIndex, 0, infoY, wd, pager.lineHeight);
				}
				if (cutLen > 0) {
					pager.drawChars(g, statusInfo, cutIndex + 1, statusInfo.length - 1
					    - cutIndex, wd - cutLen, infoY, wd, pager.lineHeight);
				}

				g.setClip(0, 0, screenWidth, screenHeight);
			}

			int wd = screenWidth, ht = screenHeight;
			if (topDir != 0) {
				wd = screenHeight;
				ht = screenWidth;
			}
			int y = ht - pager.lineHeight;
			if (len > 0) {
				len += 1;
			}
			if (cutLen > 0) {
				cutLen += 1;
			}
			// The bar fills the space between the two text parts, with one pixel of gap each. Its
			// filled length is proportional to `position` / `totalSize`.
			int ww = wd - len - cutLen - 1;
			drawBar(g, len, y, ww, pager.lineHeight - 1, false);
			drawBar(g, len, y, (ww * position) / totalSize, pager.lineHeight, true);
			return;
		} // if infoBar is status line
		// The dotted line spans the whole edge. The solid line from the same corner covers the
		// read fraction, and only one of its deltas is non-zero.
		g.setStrokeStyle(Graphics.DOTTED);
		g.drawLine(x1, y1, x2, y2);
		g.setStrokeStyle(Graphics.SOLID);
		// draw horizontally if top edge, otherwise vertical
		int prog = ((x2 - x1) + (y2 - y1)) * position / totalSize;
		if (x1 != x2) {
			x2 = x1 + prog;
		} else {
			y2 = y1 + prog;
		}
		g.drawLine(x1, y1, x2, y2);
	}

	/**
	 * Draws infobar's progress bar.
	 * 
	 * @param g
	 * @param x
	 *          left edge
	 * @param y
	 *          upper edge
	 * @param w
	 *          width
	 * @param h
	 *          height
	 * @param fill
	 *          true if need to fill form instead of just stroke.
	 */
	private void drawBar(Graphics g, int x, int y, int w, int h, boolean fill) {
		// For rotated content, the rectangle given in text coordinates is rotated into screen
		// coordinates by swapping axes and mirroring.
		if (pager.fontInfo[3] == 1 || pager.fontInfo[3] == 2) {
			int i = x;
			if (pager.fontInfo[3] == 1) {
				x = screenWidth - y - h - 1;
				y = i;
			} else { // == 2
				x = y;
				y = screenHeight - i - w - 1;
			}
			i = w;
			w = h;
			h = i;
		}
		if (fill) {
			g.fillRect(x, y, w, h);
		} else {
			g.drawRect(x, y, w, h);
		}
	}

	/**
	 * Thread proc; handles autoscroll feature
	 */
	public final void run() {
		long l;
		// Every 300 ms while reading on screen, it checks the idle timeout, expires messages and
		// schedules scroll steps. The steps run through `callSerially`, so they never overlap
		// paint or key handling.
		while (thread != null) {
			if (isShown() && mode == 0) {
				l = System.currentTimeMillis();
				String idle_action;
				// After "idle_time" minutes (default 30) without keys, "exit" quits and an empty
				// action turns the backlight off.
				if ((idle_action = BookReaderMidlet.getSetting("idle_action")) != null
				    && l - lastActivity > BookReaderMidlet.getInt("idle_time", 30) * 60000) {
					if ("exit".equals(idle_action)) {
						BookReaderMidlet.exit();
					} else if ("".equals(idle_action)) {
						backlightMode = 1;
						updateLights();
					}
				}

				if (messageUntil < tickCount && messageUntil > 0) {
					messageUntil = 0;
					repaint();
				}
				// A scroll key held in continuous mode repeats one step per tick, while the key
				// handlers keep `scrollDirection` set.
				if (!autoScrolling && scrollDirection != 0
				    && BookReaderMidlet.getSetting("contscroll") != null) {

					final int dir = scrollDirection;
					BookReaderMidlet.display.callSerially(new Runnable() { // the step runs on the event thread, in turn with paint and the keys
						public void run() {
							scrollBy(dir);
							scrollHeld = true;
							repaint();
						}
					});
				} else if (autoScrolling && autoNextTime < l) {
					// Page mode waits the full interval. Line mode divides it by the lines per
					// page, for example 10000 ms over 20 lines is 500 ms per line.
					autoNextTime = l
					    + (autoPageType == 1 ? autoInterval : autoInterval
					        / (textHeight / pager.lineHeight));
					BookReaderMidlet.display.callSerially(new Runnable() { // the step runs on the event thread, in turn with paint and the keys
						public void run() {
							// Type 2 only refreshes the lights and the screen, without moving.
							if (autoPageType != 2) {
								seekToMark(autoPageType == 1);
							}
							if (backlightMode == 2) {
								updateLights();
							}
							repaint();
						}
					});
				}
			}
			try {
				Thread.sleep(300);
			} catch (Exception e) {
			}
			tickCount++;
		}
	}

	/**
	 * Create text box and display it.
	 * 
	 * Note: assigns command listener.
	 * 
	 * @param title
	 *          dialog title
	 * @param val
	 *          defaultText string
	 * @param flags
	 * @param kind
	 *          dialog kind code, stored in <code>dialogKind</code>
	 */
	public final TextBox createTextBox(String title, String val, int flags, int kind) {
		// With no initial value, numeric boxes start at "0" and others start empty. Input is
		// limited to 50 characters.
		if (val == null) {
			val = (flags & TextField.NUMERIC) != 0 ? "0" : "";
		}
		TextBox t = new TextBox(title, val, 50, flags);
		t.addCommand(BookReaderMidlet.okCommand);
		t.addCommand(BookReaderMidlet.backCommand);
		t.setCommandListener(this);
		dialogKind = kind;
		BookReaderMidlet.display.setCurrent(t);
		return t;
	}

	/**
	 * Mode 0 leaves the lights alone. Mode 1 switches them off and mode 2 sets them to
	 * `backlightLevel`.
	 */
	public final void updateLights() {
		if (backlightMode != 0) {
			setBacklight(backlightMode == 2);
		}
	}

	public final void setBacklight(boolean state) {
		DeviceControl.setLights(0, state ? backlightLevel : 0);
	}

	/** Pending scroll verb: 1..4, 0 if none */
	int scrollDirection;

	/**
	 * Key release handler. Used to stop key scroll in continuous mode.
	 */
	public final void keyReleased(int keyCode) {
		// In continuous mode, a press that never reached a repeat step scrolls once on release.
		// Releasing also stops repeating, because `resetIdleTimer` clears the direction.
		if (scrollDirection != 0 && !scrollHeld
		    && BookReaderMidlet.getSetting("contscroll") != null) {
			scrollBy(scrollDirection);
			repaint();
		} else if (mode == MODE_INPUT && closeOnRelease) {
			resumeReading();
		} else if (infoPending) {
			infoPending = false; // do not show info until
			repaint(); // another key is pressed
		}
		resetIdleTimer();
	}

	/**
	 * Handles input screens first. Otherwise it turns the key into an index in a
	 * direction-dependent key table and looks up a verb, which is an item shortcut, a scroll
	 * direction or opening the menu.
	 */
	public final void keyPressed(int keyCode) {
		resetIdleTimer();
		messageUntil = 0; // cancel message
		scrollDirection = 0;

		if (mode == MODE_INPUT) {
			if (inputKind == IK_NUMBERS) {
				// The lock screen expects '1', '2', '3' in order. Any other key restarts the
				// sequence, and the prompt echoes the digits entered so far.
				if ((keyCode - '1') == inputIndex) {
					inputIndex++;
				} else {
					inputIndex = 0;
				}
				if (inputIndex == 3) {
					resumeReading();
					// After unlocking, the password box appears only when a "loadcode" is stored.
					if (BookReaderMidlet.getSetting("loadcode") != null) {
						askPassword();
					}
				} else {
					String sb;
					if (inputIndex == 0) {
						sb = UiStrings.unlockPrompt + "\n_\n";
					} else if (inputIndex == 1) {
						sb = UiStrings.unlockPrompt + "\n1_\n";
					} else {
						sb = UiStrings.unlockPrompt + "\n12_\n";
					}
					startInput(sb, IK_NUMBERS, false);
					setBacklight(false);
				}
			} else if (inputKind == IK_TEXT) {
				if (keyCode == '#') {
					resumeReading();
				} else {
					startInput(UiStrings.keyCodeLabel + keyCode + '\n' + UiStrings.closeHint, IK_TEXT, false);
				}
			} else {
				resumeReading();
			}
			repaint();
			return;
		}

		infoPending = false;

		// compute additional key codes
		int gameAction = 0;
		try {
			gameAction = getGameAction(keyCode);
		} catch (Exception e) {
		}
		if ((keyCode >= '0' && keyCode <= '9')
		    || (keyCode == '#' || keyCode == '*')) {
			// Digit, '*' and '#' keys use the key code itself when "rawdigits" is set or the key
			// has no usable game action.
			if (BookReaderMidlet.getSetting("rawdigits") != null || gameAction == 0 || gameAction > 8) {
				gameAction = keyCode;
			}
		}

		String verb;
		// In a menu, digits index the plain digit table. Otherwise the table is chosen by text
		// direction, so the same physical key gets the index that matches the rotated text.
		String actcode = mode == MODE_MENU 
			&& gameAction >= '0' && gameAction <= '9' ? "0123456789" 
			: pager.fontInfo[3] == 0 ? "0123456789*#\010\005\001\002\006" : pager.fontInfo[3] == 1 ? "0369258147*#\010\006\005\001\002" : "0741852963*#\010\001\002\006\005";
		int key = actcode.indexOf(gameAction);

		// A verb bound to the raw key code wins. Next comes an auto-scroll verb for the key index,
		// and then the general key verb.
		verb = BookReaderMidlet.getSetting("codeverb." + keyCode);

		if (mode == MODE_MENU) {
			if (backlightMode == 1) {
				updateLights();
			}
			if ("closemenu".equals(verb)) {
				resumeReading();
			} else {
				if ("select".equals(verb)) {
					key = 12;
				}
				handleMenuKey(key);
			}

			repaint();
			return;
		}
		if (autoScrolling) {
			String v = BookReaderMidlet.getSetting("as_verb." + key);
			if (v != null) {
				verb = v;
			}
		}

		if (verb == null) {
			verb = BookReaderMidlet.getSetting("keyverb." + key);
		}
		if (verb != null) {
			if (verb.startsWith("item.")) {
				activateItem(Integer.parseInt(verb.substring(5)));
			} else if (verb.equals("up")) {
				scrollDirection = 1;
			} else if (verb.equals("down")) {
				scrollDirection = 2;
			} else if (verb.equals("pgup")) {
				scrollDirection = 3;
			} else if (verb.equals("pgdn")) {
				scrollDirection = 4;
			} else if (verb.equals("select")) {
				autoScrolling = false;
				openMenu(0, 0);
			}
			// Without continuous scrolling a verb scrolls once at once. With it, the scroll is
			// left to the thread and to `keyReleased`.
			if (scrollDirection != 0 && BookReaderMidlet.getSetting("contscroll") == null) {
				scrollBy(scrollDirection);
				scrollDirection = 0;
			}
			repaint();
		}
		updateLights();
	}

	/**
	 * Records user activity and stops key scrolling.
	 */
	public final void resetIdleTimer() {
		// Also ends any pending or repeating key scroll.
		lastActivity = System.currentTimeMillis();
		scrollDirection = 0;
		scrollHeld = false;
	}

	/**
	 * Scrolls for a scroll verb: 1 and 3 step back, 2 and 4 jump to a
	 * line mark of the current page.
	 */
	private synchronized void scrollBy(int i) {
		// Verbs 1 and 3 step back by a line or a page through `scrollPage`. Verbs 2 and 4 jump
		// forward to the second-line or next-page mark. "inv_scrollby" swaps line and page.
		boolean byPage;
		if (i == 1 || i == 3) {
			byPage = (i == 3 ^ BookReaderMidlet.getSetting("inv_scrollby") != null);
		} else {
			seekToMark(i == 4 ^ BookReaderMidlet.getSetting("inv_scrollby") != null);
			return;
		}
		scrollPage(byPage);
	}

	/**
	 * Scrolls back by a whole page or by a single line.
	 * 
	 * @param byPage
	 *          true to step back a whole page, false for one line
	 */
	private void scrollPage(boolean byPage) {
		// Steps back without knowing earlier line breaks. It re-lays text from up to 2000 bytes
		// earlier and keeps the last N line starts in a ring. When a line ends past the old top,
		// it seeks to the start N lines back, or to the earliest line recorded if fewer exist.
		int scrollLinesNumber;
		if (position <= 0) { // already at top
			return;
		}
		scrollLinesNumber = 1;
		if (byPage) {
			// The page step matches what `drawLines` shows: one more line for "incbotln" when a
			// partial line is visible, and one less for "spareline".
			scrollLinesNumber = textHeight / pager.lineHeight;
			if (BookReaderMidlet.getSetting("incbotln") != null && (textHeight % pager.lineHeight) != 0) {
				scrollLinesNumber += 1;
			}
			if (BookReaderMidlet.getSetting("spareline") != null) {
				scrollLinesNumber -= 1;
			}
		}
		int pageTop = position;

		// read larger backward block and record starts of its rows:
		seekTo(position - 2000);

		int rows[] = new int[scrollLinesNumber];
		int p2 = 0;
		boolean wrapped = false;
		int lineStart, p;

		while (true) {
			lineStart = pager.offset + bufferStart;
			pager.nextLine(textWidth);
			p = pager.offset + bufferStart;
			// Example with N = 3 and lines starting at 100, 150, 200 and 250, with the top at 250.
			// The rows hold 100, 150 and 200 when the line at 250 ends past the top, so idx is 0
			// and the seek goes to 100.
			if (p > pageTop) {
				int idx = p2 - scrollLinesNumber;
				if (idx < 0) {
					// After the ring wraps, `p2` is the slot of the oldest start, and `rows.length
					// + idx` works out to that slot.
					idx = wrapped ? rows.length + idx : 0;
				}
				int tp = rows[idx];
				System.gc();
				seekTo(tp);
				return;
			}
			if (p2 >= rows.length) {
				p2 = 0;
				wrapped = true;
			}
			rows[p2++] = lineStart;
		}
	}

	private void seekToMark(boolean next) {
		// -1 means no mark has been painted yet, or the page reached the book end, so forward
		// moves are ignored.
		if (nextPageStart == -1) {
			return;
		}
		seekTo(next ? nextPageStart : secondLineStart);
	}

	private void loadSettings() {
		pager.breakCount = BookReaderMidlet.getInt("tibrcnt", 2);
		pager.hyphenate = BookReaderMidlet.getSetting("hyphenate") != null;
		pager.justify = BookReaderMidlet.getSetting("justify") != null;

	}

	/**
	 * Returns up to 30 characters of the current line.
	 * 
	 * Used by bookmarking and search.
	 */
	public final String currentLineText() {
		// Reads bytes from the position up to the second line start, at most 30 bytes, which is 15
		// characters in UTF-16. It stops at CR or LF. It returns "" when the window does not hold
		// the position or the mark is not set.
		boolean unicode = BookReaderMidlet.getSetting(bookName + "u") != null; // the book's flag, not the menu's on the layout
		String s = "";
		int i = position - bufferStart;
		int p = secondLineStart - position;
		if (i < 0 || p <= 0) {
			return s;
		}
		if (p > 30) {
			p = 30;
		}
		int k = 0;
		int len = 0;
		if (unicode) {
			p >>= 1;
		}
		char ch[] = new char[p];

		while (p-- > 0) {
			if (unicode) {
				k = (buffer[i] & 0xff) | (buffer[i + 1] << 8);
			} else {
				k = TextLayout.charTable[0xff & buffer[i]];
			}
			if (k == 0x0a || k == 0x0d) {
				break;
			}
			ch[len] = (char) k;
			len++;
			i += unicode ? 2 : 1;
		}
		s = new String(ch, 0, len);
		return s;
	}

	/**
	 * Encodes text as indices into the font's character table. If a
	 * character is missing there, the whole text is written as
	 * little-endian UTF-16 instead.
	 * 
	 * @param text
	 *          text to convert
	 * @param b
	 *          output buffer
	 * @param pos
	 *          output buffer offset
	 * @return true if UTF-16 was written
	 */
	public static final boolean encodeText(String text, byte[] b, int pos) {
		// Each character becomes its index in the font table. At the first missing character,
		// `pos` is rewound by the bytes already written and the whole text is written again as low
		// byte then high byte. `b` must therefore hold two bytes per character whenever that can
		// happen.
		String cs = new String(TextLayout.charTable);
		boolean utf16 = false;
		for (int i = 0; i < text.length(); i++) {
			int p;
			if ((p = cs.indexOf(text.charAt(i))) < 0) {
				// unsupported character: the whole text as UTF-16, from the start
				pos -= i;
				for (int j = 0; j < text.length(); j++) {
					b[pos++] = (byte) (text.charAt(j) & 0xff);
					b[pos++] = (byte) (text.charAt(j) >> 8);
				}
				utf16 = true;
				break;
			} else {
				b[pos++] = (byte) (p & 0xff);
			}
		}
		return utf16;
	}

	private void showMessage(String msg) {
		message = msg;
		// The message shows until two more thread ticks have passed, about 600 to 900 ms.
		messageUntil = tickCount + 2;
		repaint();
	}

	/**
	 * Shows `s` through the layout as an input screen. It must encode within the 2000-byte
	 * `textBytes`, which is 1000 characters if UTF-16 is needed. Newlines are byte 10.
	 */
	private void startInput(String s, int kind, boolean onRelease) {
		closeOnRelease = onRelease;
		mode = MODE_INPUT;
		inputKind = kind;
		loadSettings();
		pager.unicode = encodeText(s, textBytes, 0);
		pager.wrapMode = 2;
		pager.setText(textBytes, 0, s.length() << (pager.unicode ? 1 : 0), 10);
	}

	/**
	 * Returns the layout to the book window at the current position with the book's own unicode
	 * flag and wrap setting. It also saves the font index chosen in any menu.
	 */
	private void resumeReading() {
		loadSettings();
		lastActivity = System.currentTimeMillis();
		BookReaderMidlet.setInt(bookName + "cp",
		        pager.fontIndex);
		pager.unicode = BookReaderMidlet.getSetting(bookName
		    + "u") != null;
		pager.wrapMode = BookReaderMidlet.getInt("wrap", 2);
		mode = 0;
		pager.setText(buffer, position - bufferStart, totalSize - bufferStart,
		    newlineChar);
		repaint();
	}

	/**
	 * Menu text uses the shared unicode flag and no wrapping, so each item takes one line, as
	 * `drawLines` assumes.
	 */
	private void openMenu(int id, int selectedItem) {
		loadSettings();
		menuId = id;
		menuTop = 0;
		menuCursor = selectedItem;
		byShortcut = false;
		pager.unicode = unicodeMode;
		pager.wrapMode = 0;
		mode = MODE_MENU;
		repaint();
	}

	/**
	 * Activate menu item with absolute index <code>i</code>
	 * (relative to items table).
	 */
	private void activateItem(int i) {
		// A submenu item opens its menu. A command item opens its parent menu with the cursor on
		// the item, then runs it, and returns to reading if the command closes the menu.
		int idx = i * 3;
		short submenu;
		if ((submenu = menuItems[idx]) >= 0) {
			openMenu(submenu, 0);
			return;
		}
		short parent = menuItems[idx + 1];
		openMenu(parent, i - menuTable[parent * 3 + 1]);
		byShortcut = true;

		// perform action
		if (handleCommand(i)) {
			if (mode == MODE_MENU) {
				resumeReading();
			}
		}
	}

	private void handleMenuKey(int key) {
		// Key 16 moves down and key 14 moves up, both wrapping around the item count. Key 15 goes
		// to the parent menu, or back to reading from the top level.
		if (key == 16) {
			if (menuCursor < menuTable[menuId * 3 + 2] - 1) {
				menuCursor++;
			} else {
				menuCursor = 0;
			}
		} else if (key == 14) {
			if (menuCursor > 0) {
				menuCursor--;
			} else {
				menuCursor = menuTable[menuId * 3 + 2] - 1;
			}
		} else if (key == 15) {
			int mp;
			if ((mp = menuTable[menuId * 3]) == -1) {
				resumeReading();
			} else {
				int parent = menuItems[mp * 3 + 1];
				// The cursor lands on the item that led to this menu, as its index within the
				// parent's items.
				openMenu(parent, mp - menuTable[3 * parent + 1]);
			}
		} else if (key <= 12 || key == 13) {
			int k = menuCursor;
			if (key < 12) {
				k = -1;
				// Keys 0 to 11 are shortcuts. They select the first item whose text starts with
				// that digit, '*' or '#'. In unicode menu text the following high byte must also
				// be zero.
				key = key == 11 ? '#' : key == 10 ? '*'
				    : key > 9 ? -1 : key + '0';
				if (key >= 0) {
					for (int i = 0; i < menuTable[menuId * 3 + 2]; i++) {
						int ip = menuItems[menuTable[menuId * 3 + 1] * 3 + 2 + i * 3];
						if (key == menuText[ip]) {
							if (!unicodeMode || menuText[ip + 1] == 0) {
								k = i;
								break; // <<
							}
						}
					}
				}
			}
			if (k >= 0) {
				int mp = menuTable[menuId * 3 + 1];
				menuCursor = k;
				k = mp + k;
				mp = menuItems[k * 3];
				if (mp >= 0) {
					openMenu(mp, 0);
				} else if (handleCommand(k)) {
					if (mode == MODE_MENU) {
						resumeReading();
					}
				}
			}
		}

		// Saves settings whenever the key left the menu.
		if (mode != MODE_MENU) {
			BookReaderMidlet.saveSettings(false);
		}
	}

	/**
	 * Fills the list with bookmarks and shows it; false if there are none.
	 */
	private boolean showBookmarks() {
		String s;
		int i = 0;
		BookReaderMidlet.list.setTitle(UiStrings.bookmarksTitle);
		while ((s = BookReaderMidlet.getSetting(bookName + "bm" + i)) != null) {
			BookReaderMidlet.setListItem(i, s.substring(s.indexOf(":") + 1),
			    null);
			i++;
		}
		if (i == 0) {
			return false;
		}
		BookReaderMidlet.list.setSelectedIndex(0, true);
		while (i < BookReaderMidlet.list.size()) {
			BookReaderMidlet.list.delete(i);
		}
		BookReaderMidlet.showList(3);
		return true;
	}

	/**
	 * True when the current command came from a key shortcut and not from the menu. Information
	 * opened that way closes on key release.
	 */
	private boolean byShortcut;
	private int menuId;
	private int menuCursor;
	private int menuTop;

	/**
	 * Runs menu item `id` after applying any setting bound to it. Returns whether the menu should
	 * close. Auto-scroll stops unless the branch clears `stopAutoScroll`.
	 */
	private boolean handleCommand(int id) {
		boolean stopAutoScroll = true;
		boolean closeMenu = true;
		loadKeyOverride(id);
		if (id == 17) {
			closeMenu = showBookmarks();
		} else if (id == 15) {
			// Opens a named-bookmark box, prefilled with the start of the current line.
			createTextBox(UiStrings.bookmarkTitle, currentLineText(), 0, 8);
		} else if (id == 16) {
			String s = currentLineText();
			if (s.length() != 0) {
				addBookmark(s);
			} else {
				// No line text, so no bookmark is saved and the menu stays open.
				closeMenu = false;
			}
		} else if (id == 18) {
			BookReaderMidlet.setSetting(bookName + "storedpos", Integer.toString(position));
			showMessage(UiStrings.savedMessage);
		} else if (id == 19) {
			seekTo(BookReaderMidlet.getInt(bookName + "storedpos", position));
		} else if (id == 20) {
			String s2;
			int i = 0;
			// Deletes bookmarks from "bm0" up to the first gap, the same sequence `addBookmark`
			// fills.
			while (BookReaderMidlet.getSetting((s2 = bookName + "bm" + i)) != null) {
				BookReaderMidlet.setSetting(s2, null);
				i++;
			}
		} else if (menuId == 3) {
			// --------- search one
			if (id == 24
			    || id == 25) {
				closeMenu = false;
			} else {
				String s = null;
				// 22 searches for the current line text through the dialog. 23 repeats the last
				// search directly, or opens the dialog when there was none.
				if (id == 22) {
					s = currentLineText();
					id = 21;
				} else if (id == 23
				    || id == 21) {
					if ((s = BookReaderMidlet.getSetting(("lastsearch"))) == null) { // if didn't search before
						s = "";
						id = 21;
					}
				}
				if (id == 23) {
					searchText(s);
				} else if (id == 21) {
					createTextBox(UiStrings.searchTitle, s, 0, 7);
				}
			} // search cases
		} else if (menuId == 5) {
			// backlight explicit intensity different than screen levels
			if (id >= 37 && id <= 46) { // separate backlight value menu
				backlightMode = 2;
				// Items 37 to 46 map to levels 10 to 100 in steps of 10. Choosing a new level
				// keeps the menu open, and choosing the current level closes it.
				int i = (id - 37) * 10 + 10;
				if (i != backlightLevel) {
					closeMenu = false;
					backlightLevel = i;
				}
				BookReaderMidlet.setInt("blint", backlightLevel);
			} else if (id == 36 || id == 35) { // cycle modes
				stopAutoScroll = false;
				if (id == 35) {
					// 35 cycles the modes untouched, off and on. 36 forces off. Auto-scroll keeps
					// running for both.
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
			updateLights();
			BookReaderMidlet.setInt("idlemode", backlightMode);
		} else if (menuId == 8) {
			// change status bar mode
			stopAutoScroll = false;
			if (id == 64) {
				int sbstate = BookReaderMidlet.getInt("sbpos", 0) + 1;
				if (sbstate > 2) {
					sbstate = 0;
				}
				BookReaderMidlet.setInt("sbpos", sbstate);
			} else if (id == 65) {
				infoPending = true;
			}
		} else if (id == 7) {
			busy = true;
			repaint();
			serviceRepaints();
			BookReaderMidlet.saveSettings(false);
			busy = false;
			// Settings are saved first. A null displayable then asks the device to move the
			// application to the background.
			Display.getDisplay(BookReaderMidlet.instance).setCurrent(null);
		} else if (id == 1) {
			busy = true;
			repaint();
			serviceRepaints();
			BookReaderMidlet.exit();
		} else if (id == 8) {
			inputIndex = 0;
			startInput(UiStrings.unlockPrompt + "\n_", IK_NUMBERS, false);
			setBacklight(false);
		} else if (id == 53) {
			int wrapMode = BookReaderMidlet.getInt("wrap", 2) + 1;
			if (wrapMode > 4) {
				wrapMode = 0;
			}
			BookReaderMidlet.setInt("wrap", wrapMode);
		} else if (id == 9) {
			seekTo(0);
		} else if (id == 10) {
			resumeReading();
			// Jumps near the end, then steps back one page, so the last page fills the screen.
			seekTo(totalSize - 2);
			scrollPage(true);
		} else if (id == 77) {
			createTextBox(UiStrings.idleTimeTitle, Integer.toString(BookReaderMidlet.getInt("idle_time", 30)), TextField.NUMERIC, 5);
		} else if (id == 11) {
			// The current position is shown as a percentage, for example 20000 of 80000 bytes as
			// 25.
			createTextBox(UiStrings.percentTitle, Integer.toString(position * 100 / totalSize), TextField.NUMERIC,
			    4);
		} else if (id == 12) { // goto byte
			TextBox t = createTextBox(UiStrings.positionTitle, Integer.toString(position),
			    TextField.NUMERIC, 3);
			t.setTicker(new Ticker("0-" + (totalSize - 1)));
		} else if (id == 14) {
			// The book list opens only when a "1.0" setting exists. The current position is saved
			// first, so the book resumes there.
			if (BookReaderMidlet.getSetting("1.0") == null) {
				closeMenu = false;
			} else {
				BookReaderMidlet.instance.fillBookList(false, bookName);
				BookReaderMidlet.setSetting(bookName + "pos",
				    Integer.toString(position));
				BookReaderMidlet.showList(0);
			}
		} else if (id == 13) {
			if (BookReaderMidlet.getSetting(bookName + "1") == null) {
				closeMenu = false;
			} else {
				BookReaderMidlet.instance.fillPartList(bookName, null);
				BookReaderMidlet.showList(1);
			}
		} else if (id == 70) {
			newlineChar = newlineChar == 10 ? 13 : 10;
			BookReaderMidlet.setInt(bookName + "nl",
			    newlineChar);
		} else if (menuId == 7) {
			try {
				busy = true;
				repaint();
				serviceRepaints();
				System.gc();
				if (id == 58) {
					BookReaderMidlet.setSetting("invcol." + pager.fontIndex, "");
				} else if (id == 59) {
					BookReaderMidlet.setSetting("uicolors." + pager.fontIndex, "");
				} else if (id == 56
				    || id == 57) {
					int i = BookReaderMidlet.getInt("intlin." + pager.fontIndex, 0);
					i = i + (id == 56 ? 1 : -1);
					BookReaderMidlet.setInt("intlin." + pager.fontIndex, i);
					showMessage(Integer.toString(i));
				}
				// 54 and 55 move to the previous and next font. Other items in this menu reload
				// the current font, so the changed colours and spacing take effect.
				int ft = id == 54 ? -1 : (id == 55
				    ? 1 : 0);
				pager.changeFont(ft, false);
			} finally {
				busy = false;
			}
		} else if (id == 83) {
			startInput(UiStrings.keyTestPrompt + '\n' + UiStrings.closeHint, IK_TEXT, false);
		} else if (id == 82) {
			stopAutoScroll = false;
			StringBuffer sb = new StringBuffer();
			int ofs = BookReaderMidlet.getInt(bookName + "from", 0);
			int end = BookReaderMidlet.getInt(bookName + "to", 0);
			int total = BookReaderMidlet.getInt(bookName + "total", 0);
			sb.append(formatClock()).append('\n')
			    .append(UiStrings.positionLabel).append(position).append('/')
			    .append(totalSize).append(" (")
			    .append((position * 100 / totalSize)).append("%)\n");

			// The file position line appears only when the book covers part of its file.
			if (ofs != 0 || end != total) {
				sb.append(UiStrings.filePositionLabel).append(ofs + position).append('/')
				    .append(total).append('\n');
			}
			if (BookReaderMidlet.getSetting(bookName + "1") != null) {
				sb.append(UiStrings.partPositionLabel).append(ofs + position).append('/').append(0).append('\n');
			}
			String version;
			sb.append("freemem:").append(Runtime.getRuntime().freeMemory())
			    .append('\n');
			if ((version = System.getProperty("microedition.io.file.FileConnection.version")) != null) {
				sb.append("file support:").append(version).append('\n');
			}

			// Shows the collected information as input kind 1, which any key closes.
			startInput(sb.toString(), 1, byShortcut);
		} else if (menuId == 10) { // autoscroll
			stopAutoScroll = false;
			int step = BookReaderMidlet.getInt("as_step", 1000);
			// 71 shortens the interval by "as_step" while it stays above one step. 72 lengthens it
			// while below 30000 ms. The new value is shown either way.
			if (id == 71) {
				if (autoInterval > step) {
					autoInterval -= step;
				}
				showMessage(Integer.toString(autoInterval));
			} else if (id == 72) {
				if (autoInterval < 30000) {
					autoInterval += step;
				}
				showMessage(Integer.toString(autoInterval));
			} else if (id == 76) {
				stopAutoScroll = true;
			} else if (id == 75) {
				autoScrolling = !autoScrolling;
			}

			// Every item here except the toggle 75 turns auto-scroll on. For 76, `stopAutoScroll`
			// then turns it off again.
			if (id != 75) {
				autoScrolling = true;
			}

			autoPageType = BookReaderMidlet.getInt("as_type", 0);
			BookReaderMidlet.setInt("as_int", autoInterval);
		}

		if (stopAutoScroll) {
			autoScrolling = false;
		}
		return closeMenu;
	}

	/**
	 * Lays out and draws as many lines as fit, from the layout's current offset. In reading mode
	 * it records the second-line and next-page marks. In menu mode it loads the visible items'
	 * text and draws each item's icon. The layout offset is restored afterwards, so each paint
	 * starts from the same text.
	 */
	private final void drawLines(Graphics g) {
		int start = 0; // first line indent
		byte direction = pager.fontInfo[3];
		int lineStep = pager.lineHeight;
		g.setFont(pager.font);

		// With direction 1, lines are stacked from the far edge back toward the origin. Directions
		// 0 and 2 stack from the origin.
		if (direction != 0) { // top edge != 0
			start = textHeight;
			if (direction == 1) { // left edge top
				start -= pager.fontHeight;
				lineStep = -lineStep;
			} else {
				start = 0;
			}
		}

		int iconX = 0;
		int iconY = 0;
		int posX = 0, posY = 0; // icon displacement

		// max. lines to paint
		int linesRemaining = textHeight / pager.lineHeight;
		if (BookReaderMidlet.getSetting("incbotln") != null && (textHeight % pager.lineHeight) != 0) {
			// paint additional partly visible line
			linesRemaining += 1;
		}

		int i = 0;
		int j, p, mi; // menu item index
		mi = p = j = 0;
		if (mode == 0) {
			// line count from the page end at which nextPageStart is taken
			i = BookReaderMidlet.getSetting("spareline") != null ? 1 : 0;
			nextPageStart = secondLineStart = -1;
		} else if (mode == MODE_MENU) {
			i = 0;
			if (menuIcons != null) {
				iconX = -iconSpacing;
				iconY = (lineStep - iconSize) / 2;
				if (iconY < 0) {
					iconY = 0;
				}
				posX = 0;
				posY = lineStep;

				// For rotated text, icons advance along x instead of y and sit beside the edge
				// that the menu margin reserved.
				if (direction == 1) { // top=left
					posX = lineStep;
					posY = 0;
					iconX = screenWidth + lineStep + 1 - iconY;
					iconY = -iconSpacing;
				} else if (direction == 2) { // top=right
					iconX = iconY;
					iconY = screenHeight - iconSize;
					posX = lineStep;
					posY = 0;
				}
			}

			mi = menuTable[menuId * 3 + 1]
			    + menuTop;

			p = menuText.length;
			if (menuId < 13) { // not last
				// text ends where the next menu's first item text starts
				p = menuItems[menuTable[(menuId + 1) * 3 + 1] * 3
				    + 2];
			}
			pager.setText(menuText, menuItems[mi * 3 + 2], p, 10);
		}
		int savedOffset = pager.offset;

		while (linesRemaining-- > 0) {
			p = pager.nextLine(textWidth);
			// A negative result ends the text. Zero is an empty line, which is not drawn but still
			// takes up its place.
			if (p < 0) {
				break;
			}
			if (p > 0) { // data avaiable
				pager.drawLine(g, p, start, textWidth, textHeight);
			}
			if (mode == 0) {
				if (secondLineStart == -1) {
					secondLineStart = pager.offset;
				}
				if (linesRemaining == i) {
					nextPageStart = pager.offset;
				}
			} else if (mode == MODE_MENU) {
				if (menuIcons != null && (j = itemIconIndex(mi)) >= 0) {
					g.setClip(iconX, iconY, menuIcons.getWidth(), menuIcons.getWidth());
					// The strip is one icon wide. Shifting it up by `j` pixels under a one-icon
					// clip shows the wanted cell.
					g.drawImage(menuIcons, iconX, iconY - j, Graphics.TOP | Graphics.LEFT);
					g.setClip(0, 0, screenWidth, screenHeight);
				}
				iconX += posX;
				iconY += posY;
			}

			start += lineStep;
			mi++;
		} // drawLines while
		// A page that did not fill before the text ran out means the end of the book was shown, so
		// the farthest-read mark becomes the full size.
		if (mode == 0 && nextPageStart == -1) {
			BookReaderMidlet.setInt(bookName + "maxpos",
			    totalSize);
		}

		pager.offset = savedOffset;
	}

	/**
	 * Determines appropriate icon index for item number <code>mi</code>.
	 * 
	 * @return index icon number * <code>iconSize</code>
	 */
	private int itemIconIndex(int mi) {
		// Icon cells: 0 for a submenu, 1 or 2 for a toggle item whose setting is present or
		// missing, and 3 or 4 for a choice item whose "key/value" matches the setting or not. A
		// value ending in "(null)" also matches a missing setting. Other items get no icon.
		int link, icon = -1;
		link = menuItems[mi * 3];
		if (link >= 0) {
			icon = 0; // open menu
		} else if (link < -1) {
			String s;
			s = BookReaderMidlet.getSetting("" + mi);
			if (s != null) {
				if (s.endsWith("(r)")) {
					s = s.substring(0, s.length() - 3);
				}
				if (link == -2) {
					icon = BookReaderMidlet.getSetting(s) == null ? 2 : 1;
				} else if (link == -3) {
					int i = s.indexOf('/');
					if (i > 0) {
						String key = s.substring(0, i);
						String value = s.substring(i + 1);
						boolean checkNull = value.endsWith("(null)");
						if (checkNull) {
							value = value.substring(0, value.length() - 6);
						}
						String actual = BookReaderMidlet.getSetting(key);
						icon = (actual == null && checkNull) || (value.equals(actual)) ? 3 : 4;
					}
				}
			}
		}
		if (icon == -1) {
			return -1;
		}
		return icon * iconSize;
	}

	// applies the setting bound to a menu item: "key" stores an empty value,
	// "key/value" stores the value, "(null)" marks a null value
	private void loadKeyOverride(int id) {
		String t1, t2;
		int i;
		if ((t1 = BookReaderMidlet
		    .getSetting("" + id))
		    != null) {
			// Items whose binding ends in "(r)" are not applied here, though `itemIconIndex` still
			// shows their state. "key/null(null)" removes the key.
			if (!t1.endsWith("(r)")) {
				if ((i = t1.indexOf('/')) == -1) {
					BookReaderMidlet.setSetting(t1, "");
					return;
				}
				t2 = t1.substring(0, i);
				t1 = t1.substring(i + 1);
				if (t1.equals("null(null)")) {
					t1 = null;
				} else if (t1.endsWith("(null)")) {
					t1 = t1.substring(0, t1.length() - 6);
				}
				BookReaderMidlet.setSetting(t2, t1);
			}
		}
	}
}
