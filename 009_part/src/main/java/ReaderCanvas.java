/*
 * Shows a book stored as numbered resource chunks. seek keeps a two-chunk window in buffer around
 * the position and points TextLayout at it. paint lays out a page and records the absolute starts
 * of the second line and the next page, which scrolling, bookmarks and search prefill read back.
 * Keys map through settings to scroll verbs or menu item numbers: mode 0 reads the book, mode 2
 * shows the menu tree held in menuTable, menuItems and menuText, and mode 3 shows a text screen. A
 * thread wakes every 300 ms for idle timeout, message expiry, held-key and automatic scrolling,
 * and the clock and progress commands. openBook has to run before reading.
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
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class ReaderCanvas extends Canvas implements Runnable, CommandListener {

	
	/**
	 * Line breaker and painter for whatever text is current; its fontInfo[3] is the orientation (0
	 * unturned, other values swap width and height) that paint, drawMark, drawText and the key map
	 * consult.
	 */
	TextLayout renderer;

	/** position relative to text start */
	int position = 0;
	
	/** offset of first char in buffer relative to start */
	int bufferOffset;
	/**
	 * Two halves, each holding one resource chunk; buffer[0] is text offset bufferOffset, and
	 * bufferOffset -1 makes the next seek read both halves.
	 */
	byte [] buffer;
	
	/** last displayed width & height */
	private static int areaHeight;
	/**
	 * Margin-reduced screen in layout terms, swapped when the orientation is turned, so a page is
	 * areaHeight / lineHeight lines in every orientation.
	 */
	private static int areaWidth;
	/** last screen width */
	private static int screenWidth;
	/** last screen height */
	private static int screenHeight;
	
	/**
	 * Prefix of every per-book settings key and of the chunk resource names; while null, paint
	 * draws only a splash line.
	 */
	public String bookName = null;
	/**
	 * Line break byte handed to the layout, 10 or 13 from the book's nl setting; menu item 60
	 * toggles and stores it.
	 */
	private static int newlineChar;

	/** data size , bytes */
	int size;
	
	/**
	 * Counts 300 ms rounds of the background loop; messageUntil is measured in these units.
	 */
	long tick = 0L;
	/**
	 * Milliseconds of the last key, compared by run against idle_time minutes.
	 */
	long lastInputTime;

	/**
	 * -1 until a book opens, then 0 reading, 2 menu, 3 text screen; run does its work only in 0.
	 */
	int mode;
	
	/**
	 * Encoded text of the mode-3 screen, one byte per char or two when a char is outside the map.
	 */
	byte [] inputBuffer = new byte [2000];
	/**
	 * When set, releasing a key on the mode-3 screen returns to reading; the info screen gets it
	 * when reached through a key shortcut.
	 */
	boolean inputCloseOnRelease;
	/**
	 * 0 key test, 1 info screen, 2 lock screen; keyPressed chooses its mode-3 behaviour by this.
	 */
	int inputKind ;
	/**
	 * Lock screen progress: how many of the keys 1, 2, 3 have been pressed in order.
	 */
	int inputCount;
	Thread thread;
	
	/**
	 * 1 scrolls a page per step, 2 only plays the alert, any other value scrolls one line per step
	 * with the delay shared over the lines of a page.
	 */
	int autoType;
	/**
	 * Auto scroll interval in ms, default 10000; menu 10 changes it by as_step and saves it as
	 * as_int.
	 */
	int autoDelay;
	boolean autoScrolling;

	/**
	 * Read by commandAction when OK is pressed: 1 password, 3 position, 4 percent, 5 idle minutes,
	 * 7 search, 8 bookmark text.
	 */
	public static int textBoxAction;
	
	/**
	 * 0 plays nothing; 1 plays the second sound and 2 the first one after each key in reading
	 * mode; stored as idlemode and cycled by menu item 35.
	 */
	static int backlightMode;
	
	/** offset where the next page starts, set while drawing */
	int nextPageStart;
	/** offset where the second visible line starts, set while drawing */
	int secondLineStart;
	
	Image hourglassImage;
	/**
	 * Vertical strip of square menu icons; its width is also each icon's height, as menuItemMark
	 * and drawText use it.
	 */
	Image menuIcons;
	/** menu icon size (horiz.)*/
	int iconSize;
	/** icon size plus one pixel of spacing */
	int iconStep;
	/**
	 * While true, paint shows only the hourglass; set around chunk loads, font changes and saving.
	 */
	boolean busy;
	
	
	/**
	 * Encoding of menuText: two bytes per char when set, which openMenu and the shortcut lookup
	 * depend on.
	 */
	static boolean unicodeMode;

	/**
	 * Three shorts per menu: the item that opens it (-1 for the root), its first item index, and
	 * its item count.
	 */
	static short [] menuTable;
	/**
	 * Three shorts per item: a submenu id if non-negative, else a command kind (-2 toggle, -3
	 * choice, -1 plain); the menu holding it; and its label offset in menuText.
	 */
	static short [] menuItems;
	/**
	 * Item labels stored one after another in item order and broken at byte 10, so one menu's
	 * labels form a single block the layout steps through line by line.
	 */
	static byte [] menuText;
	
	/**
	 * Set once the loop has repeated a held scroll, so keyReleased adds no extra step.
	 */
	boolean scrollRepeated;
	/** pending scroll direction, 0 if none */
	int scrollDir ;
	/**
	 * Shows the status line until the next key release even when sbhide is set; menu item 55 sets
	 * it.
	 */
	boolean infoPending;

	/**
	 * A Command's label cannot be changed, so run removes these and adds fresh ones to update the
	 * progress and clock text.
	 */
	private Command infoCommand;
	private Command clockCommand;
	/**
	 * Milliseconds at which the clock command is next rebuilt; 0 forces it on the next round.
	 */
	private long nextClockTime;
	/**
	 * Cleared by any move so run rebuilds the progress command.
	 */
	private boolean infoUpToDate;
	
	
	/**
	 * Index 0 is played for the on alert and 1 for the off alert.
	 */
	String [] soundFiles = new String [] {"/blon.imy",
			"/bloff.imy", "/vibrate.imy"};
	/** the player of the last sound, closed when the next one plays */
	private Player player;
	
	/**
	 * True when the current command came through runMenuItem from a key shortcut rather than from
	 * the menu itself.
	 */
	private boolean jumped; 
	/**
	 * Open menu id; menuSelection is the chosen entry within it and menuScroll the first entry
	 * shown.
	 */
	private int menuId;
	private int menuSelection;
	private int menuScroll;

	/**
	 * Starts the background thread at once; run stays idle until a book is shown in mode 0.
	 */
	public ReaderCanvas() {
		renderer = new TextLayout();
		hourglassImage = BookReaderMidlet.loadImage("/hourglass.png");
		menuIcons = BookReaderMidlet.loadImage("/menuicons.png");
		if ( menuIcons != null) {
			// The strip is as wide as one icon; the step adds one pixel of gap.
			iconSize = iconStep = menuIcons.getWidth();
			iconStep++;
		}
		
		// Each half holds one chunk, so chunksize has to equal the resource block size that
		// readBlock divides offsets by.
		buffer = new byte [ 2 * BookReaderMidlet.getInt("chunksize", 0)];
		mode = -1;
		
		autoDelay = BookReaderMidlet.getInt("as_int", 10*1000);
		autoType = BookReaderMidlet.getInt("as_type", 0);
		
		thread = new Thread(this);
		thread.start();
		
		busy = false;
	}

	
	/** opens book
	 * @param book
	 */
	public final void openBook(final String book) {
		resetIdle();
		messageUntil = 0L;
		bookName = book;
		// Per-book keys are bookName plus a suffix: u marks two-byte text, cp the font, nl the
		// newline, from and to the byte range, pos the saved position.
		renderer.unicode = BookReaderMidlet.getSetting(bookName+"u") != null;
		renderer.fontIndex = BookReaderMidlet.getInt(bookName+"cp", 0);
		
		renderer.changeFont(0, true);
		infoUpToDate = false;
		if ( clockCommand != null) {
			removeCommand(clockCommand);
		}
		if ( infoCommand != null) {
			removeCommand(infoCommand);
		}
		// Cleared so run builds fresh clock and progress commands on its next round.
		clockCommand = infoCommand = null;
		nextClockTime = 0L;
		
		newlineChar = BookReaderMidlet.getInt(bookName+"nl", 10);
		// Set before seek, which clamps against size and hands newlineChar to the layout. Example:
		// from 1000 and to 51000 give size 50000.
		size = BookReaderMidlet.getInt(bookName+"to", 0)-
				BookReaderMidlet.getInt(bookName+"from", 0);
		// -1 makes the seek below reload both halves for the new book.
		bufferOffset = -1;
		position = 0;
		seek(BookReaderMidlet.getInt(bookName+"pos", 0));
		autoScrolling = false;
		nextAutoTime = 0L;
		
		BookReaderMidlet.setSetting("lasttext", bookName);
		returnToReading();
		
		// scrollPage waits for the next paint, which fills both starts again.
		nextPageStart = secondLineStart = -1;
		// re-read alert mode
		backlightMode = BookReaderMidlet.getInt("idlemode", 0);
		// Plays the alert for the stored mode once on opening.
		playAlertIfSet();
	}

	/**
	 * shows the code entry box; a code of digits only gets a numeric box
	 */
	public final void askPassword() {
		// Requires loadcode to be set. A code such as 1234 keeps the numeric box; any other char,
		// as in ab12, drops NUMERIC so letters can be entered.
		String iniName = BookReaderMidlet.getSetting("loadcode");
 		int flags = TextField.PASSWORD | TextField.NUMERIC;
		for (int i=0; i<iniName.length(); ++i) {
			if ( iniName.charAt(i) <'0' || iniName.charAt(i)>'9') {
				flags-=TextField.NUMERIC;
				break;
			}
		}
		
		// Action 1 routes OK to handleTextBox; with Cancel removed only OK and Back remain.
		final TextBox tb = showTextBox(UiStrings.passwordTitle, "", flags, 1);
		tb.removeCommand(BookReaderMidlet.cancelCommand);
	}

	/** searches for string after current position,
	 * jumps to first occurrence and leaves it buffered
	 * @param text
	 * @return was search string found
	 */
	public final boolean findText(final String text) {
		// Empty text counts as not found and leaves the position unchanged.
		if ( text.length() == 0) {
			return false;
		}
		
		// a char not in the map makes the whole text two-byte chars
		boolean unicode = BookReaderMidlet.getSetting(bookName + "u") != null;
		// Two bytes per char when the book is two-byte or a trial encode into a scratch array
		// meets a char outside the map, else one. Example: three mapped chars in a one-byte book
		// give three bytes.
		byte tchars [] = new byte [ text.length() << (unicode || encodeText(text, new byte [ text.length() << 1 ], 0) ? 1 : 0) ];
		if (unicode) // the book's text is UTF-16: so is the pattern
			for (int i = 0; i < text.length(); i++) {
				// Low byte first, the same order readLine decodes the book in.
				tchars[i << 1] = (byte)text.charAt(i);
				tchars[(i << 1) + 1] = (byte)(text.charAt(i) >> 8);
			}
		else
			encodeText(text, tchars, 0);
		
		// Without case sensitivity both pattern and text bytes pass through lowerCaseTable byte by
		// byte, high bytes of two-byte chars included.
		boolean cs = BookReaderMidlet.getSetting("search_casesens") != null;
		byte [] mctable = BookReaderMidlet.lowerCaseTable;
		if ( ! cs) {
			for (int i=0; i<tchars.length; ++i) {
				tchars[i] = (byte)( 0xff & mctable[ 0xff & tchars[i]]);
			}
		}
		
		boolean wrap = BookReaderMidlet.getSetting("search_wrap") != null;
		
		// tcount counts matched pattern bytes, pos is the absolute text offset and bufPos the same
		// offset inside buffer. The scan starts one past the current position, so searching again
		// finds the next match instead of the one on screen.
		int tcount = 0;
		int origPosition = position;
		int pos = origPosition+1;
		int stopAt = size;
		byte [] sourceBuf = buffer;
		int bufEnd = 0;
		int bufPos = 0;
		// seek raises maxpos as the scan moves; the value is kept here and written back afterwards
		// so scanning does not count as reading.
		int reached = BookReaderMidlet.getInt(bookName+"maxpos", 0);
		while ( true) {
			if ( pos >= stopAt) {
				// Only the first pass may wrap: stopAt equals size only then, and the second pass
				// ends at the original position.
				if ( ! wrap || stopAt != size) {
					break;
				}
				// continue from the start up to the original position
				tcount = 0;
				pos = 0;
				stopAt = origPosition;
			}
			// refill buffer
			if ( bufPos >= bufEnd || bufPos < 0) {
				seek(pos);
				bufEnd = size - bufferOffset;
				if ( bufEnd > sourceBuf.length) {
					bufEnd = sourceBuf.length;
				}
				bufPos = pos-bufferOffset;
			}
			
			byte pc = sourceBuf[bufPos];
			if ( ! cs) {
				pc = mctable[0xff&pc];
			}
			if ( pc == tchars[tcount]) {
				tcount++;
				if ( tcount == tchars.length) {
					break;
				}
			} else { // the next try starts one byte past the start of this one
				// After a partial match of tcount bytes the scan steps back to one past where it
				// began; bufPos may fall below 0, which the refill check catches. Example: pattern
				// aab in text aaab fails at the third byte and restarts at the second.
				pos -= tcount;
				bufPos -= tcount;
				tcount = 0;
			}
			pos++;
			bufPos++;
		}
		boolean found = false;
		if ( tcount == tchars.length) {
			// pos is still on the last matched byte. Example: a 3-byte match ending at 12 starts
			// at 10.
			origPosition = pos-tcount+1;
			found = true;
		}
		BookReaderMidlet.setInt(bookName+"maxpos", reached); // the scan reached no page
		// Leaves the view on the match, or where it was when nothing matched.
		seek(origPosition);
		return found;
	}
	
	long nextAutoTime;
	
	long messageUntil;
	String message;
	
	/**
	 * Box of at most 50 chars with OK and Back; null contents become 0 in numeric boxes so they
	 * start with a parsable number.
	 */
	public final TextBox showTextBox(final String title, String contents, 
			final int constraints, final int action) {
		if ( contents == null) {
			contents = (constraints&TextField.NUMERIC)!=0?"0":"";
		}
		TextBox tb = new TextBox( title, contents, 50, constraints);
		tb.addCommand(BookReaderMidlet.okCommand);
		tb.addCommand(BookReaderMidlet.backCommand);
		tb.setCommandListener(this);
		// Static and single, so a later box replaces the pending action.
		textBoxAction = action;
		BookReaderMidlet.display.setCurrent(tb);
		return tb;
	}
	
	/**
	 * A matching code returns to the book, or to the main screen if none is open; the first miss
	 * clears the box and adds a ticker, and a miss with the ticker present ends the program,
	 * allowing two tries.
	 */
	public final void handleTextBox(final TextBox tb) {
		if ( tb.getString().equals(
				BookReaderMidlet.getSetting("loadcode"))) {
			if ( bookName != null) {
				BookReaderMidlet.display.setCurrent(this);
			} else {
				BookReaderMidlet.instance.showMainScreen();
			}
		} else if ( tb.getTicker() == null) {
			tb.setString("");
			tb.setTicker(new Ticker(UiStrings.wrongPassword));
		} else {
			BookReaderMidlet.exit();
		}
	}
	
	private void saveBookmark(final String descr) {
		// Bookmarks are keys bm0, bm1 and on; the first free number is taken, and showBookmarks
		// and item 20 stop at the first missing number.
		int n=0;
		while( BookReaderMidlet.getSetting(bookName+"bm"+n) != null) {
			++n;
		}
		// Stored as position:description; the list handler parses the number before the first
		// colon.
		BookReaderMidlet.setSetting(bookName+"bm"+n, 
				Integer.toString(position)+":"+descr);
		BookReaderMidlet.display.setCurrent(this);
		showMessage(UiStrings.savedMessage);
	}
	
	public final void commandAction(final Command c, final Displayable d) {
		// Commands from a screen that is not shown are dropped.
		if ( ! d.isShown() ) {
			return;
		}
		final Display disp = BookReaderMidlet.display;
		if (d instanceof TextBox) {
			TextBox tb = (TextBox) d;
			// Any command but OK, Back included, returns to the book.
			if ( c != BookReaderMidlet.okCommand) {
				disp.setCurrent(this);
			} else {
				if ( textBoxAction == 5) {
					if ( tb.getString().length() > 0 ) {
						BookReaderMidlet.setSetting("idle_time", tb.getString());
					}
					disp.setCurrent(this);
				} else if ( textBoxAction == 8) {
					if ( tb.getString().length() > 0 ) {
						saveBookmark(tb.getString());
					}
				} else if ( textBoxAction == 7 ) {
					if ( findText(tb.getString())) {
						BookReaderMidlet.setSetting("lastsearch", tb.getString());
						disp.setCurrent(this);
					} else {
						// On no match the box stays open with a new title so the text can be
						// edited and tried again.
						tb.setTitle(UiStrings.notFound);
					}
				} else if ( textBoxAction == 1) {
					handleTextBox(tb);
				} else if ( textBoxAction == 4 || textBoxAction == 3) {
					if ( tb.getString().length() > 0) {
						int p = Integer.parseInt(tb.getString());
						if ( textBoxAction == 4 ) {
							// Percent to byte offset. Example: 50 with size 20000 gives 10000;
							// seek clamps values past the text.
							p = p*size/100;
						}
						seek(p);
					}
					disp.setCurrent(this);
				}
			}
		} else if ( c == List.SELECT_COMMAND ||
				c == BookReaderMidlet.selectCommand) {
			String s = null;
			// listMode 0 lists books, 1 parts, 3 bookmarks; the selected row index becomes the key
			// suffix.
			if (BookReaderMidlet.listMode == 0 
					|| BookReaderMidlet.listMode == 1 ||
					BookReaderMidlet.listMode == 3) {
				int n = BookReaderMidlet.list.getSelectedIndex();
				s = Integer.toString(n);
			}
			if ( s != null ) {
				if ( BookReaderMidlet.listMode == 0 
						|| BookReaderMidlet.listMode ==2) {
					// Books are named by row index plus a dot; choosing the open book again skips
					// reopening it and keeps its position.
					if (! (s+".").equals(bookName)) {
						openBook(s+".");
					}
				} else if ( BookReaderMidlet.listMode == 1
						|| BookReaderMidlet.listMode == 3) {
					if ( BookReaderMidlet.listMode == 3) {
						s = "bm"+s;
					}
					// Parts use bookName plus the index and bookmarks bookName plus bm and the
					// index; both hold position:text.
					String ps =BookReaderMidlet.getSetting(bookName+""+s);
					seek(Integer.parseInt(ps.substring(0, 
							ps.indexOf(":"))));
				}
				disp.setCurrent(this);
			}
		} else if (c== BookReaderMidlet.backCommand) { 
			disp.setCurrent(this);			
		} else if (c == BookReaderMidlet.exitCommand) { 
				// Exit from the book list clears lasttext, the key openBook sets.
				if ( BookReaderMidlet.listMode == 0 
					|| BookReaderMidlet.listMode== 2) {
					BookReaderMidlet.setSetting("lasttext", null);
				}
				BookReaderMidlet.exit();
		}
	}
	
	/** builds the progress text: percent of the text read and the time */
	private String buildInfoText() {
		// Template: a run of % becomes the percent read, t the time, and = splits left and right
		// text in paint.
		String info = "%";
		int pi = info.indexOf('%');
		if ( pi != -1) {
			int dcnt = 0;
			int mult = 1;
			// Each % adds a digit of precision: one gives whole percent, three give tenths, with a
			// point inserted after two digits, e.g. 253 becomes 25.3.
			while ( pi+dcnt <info.length() && info.charAt(pi+dcnt) == '%') {
				dcnt++;
				mult*=10;
			}
			
			if ( mult == 10) {
				mult = 100;
			}
			// Widened to long so mult times position cannot overflow. seek keeps position below
			// size, so the value stays below mult. Example: 2500 of 10000 with one % gives 25.
			int percent = (int)(((long)mult*position)/size);
			
			String ns = Integer.toString(percent);
			if ( ns.length() > 2) {
				ns = ns.substring(0,2)+"."
				+ns.substring(2);
			}
			// Keeps the last % of the run, so % turns into 25%.
			ns = info.substring(0, pi)+ns
			+info.substring(pi+dcnt-1);
			info = ns;
		}
		
		int ti = info.indexOf('t');
		if ( ti != -1) {
			info = info.substring(0, ti)+currentTime()+info.substring(ti+1);
		}
			
		return info;
	}
	
	/** returns hh:mm formatted current time
	 */
	public static final String currentTime() {
		StringBuffer sb = new StringBuffer();
		Calendar c = Calendar.getInstance();
		int i = c.get(Calendar.HOUR_OF_DAY);
		// With ampm set, 13 to 23 become 1 to 11 and 0 becomes 12; noon stays 12. Example: 15:07
		// shows 03:07.
		if ( (i>12 || i == 0) && BookReaderMidlet.getSetting("ampm") != null) {
			i = Math.abs(i - 12); // the hour after midnight is 12
		}
		if ( i< 10) {
			sb.append('0');
		}
		sb.append(i).append(':');
		i = c.get(Calendar.MINUTE);
		if ( i< 10) {
			sb.append('0');
		}
		sb.append(i);
		
		return sb.toString();
	}
	

	/**
	 * Reads chunk offset / half-size from resource /bookName plus that number into buffer at
	 * storeAt; when amount exceeds one chunk and the first came back full, the next chunk fills
	 * the following half. Returns bytes read, 0 on any exception.
	 */
	private int readBlock( int offset, int storeAt, int amount) {
		int red= 0;
		try {
			final int bufsize = buffer.length >> 1;
			
			int blocknum = offset / bufsize;
			InputStream st = getClass().
				  getResourceAsStream("/"+bookName+blocknum);
			red = FileUtil.read(st, buffer, storeAt, bufsize);
			// load next partially needed
			if ( amount > bufsize && red == bufsize) {
				st.close();
				st = getClass().getResourceAsStream("/"+bookName +(blocknum+1));
				red += FileUtil.read(st, buffer, storeAt + bufsize, bufsize);
			}
			st.close();
		} catch ( Exception e) {
			red = 0;
		}
		
		return red;
	}
	
	
	/** seek to position for all following reads
	 * @param offset
	 */
	public final synchronized void seek(int offset) {
	
		// Clamps into 0..size-1, then two-byte books step down to an even offset. Example: size
		// 5000 turns 7000 into 4999, then 4998 in a two-byte book.
		if ( offset < 0) {
			offset = 0;
		} else if ( offset >= size) {
			offset = size - 1;
		}
		
		// two-byte chars start at even offsets
		if  ( renderer.unicode && offset % 2 == 1) {
			offset--;
		}

		
		boolean doRead = false;
		
		// fw = false if backwards (far)
		boolean fw = offset > position;
		
		if ( bufferOffset >= 0) {
			if ( offset < bufferOffset) {
				// if seek too far backward, load buffer
				doRead = true;
			} else {
				// seek too far ahead in buffer
				int boffset = offset - bufferOffset;
				// Reload when the text continues past the array and fewer than 2000 bytes remain
				// after the offset, keeping a page of text ahead for the layout. Example: chunks
				// of 4096, window at 0, offset 7000 leaves 1192 and reloads.
				if ( boffset + (size - offset) > buffer.length) {
					// place whole buff for layouter
					doRead = buffer.length- boffset < 2000;
				} 
			}
		}
		
		infoUpToDate = false;
		position = offset;
		
		
		// load next page if needed
		
		if ( ( bufferOffset<0 ) ||
				doRead) {
			// The hourglass is painted right away while chunks load.
			busy = true;
			repaint();
			serviceRepaints();
			final int blockSize = buffer.length >> 1;
			
			// Chunk boundary at or below the position. Example: 7000 with chunks of 4096 gives
			// 4096.
			final int bpage = position - position % blockSize;
			
			// copy second half of buffer to first & advance if close enough
			
			if ( bufferOffset >= 0 && (fw ? (bpage-bufferOffset):(bufferOffset- bpage) )
					<=  blockSize ) {
				// The chunk next to the window: the still useful half moves across and one chunk
				// is read. Example: window 0, bpage 4096 forward copies the second half to the
				// first and reads 8192 into the second; one chunk back copies the first half up
				// and reads bpage into the first.
				System.arraycopy(buffer, fw ?blockSize:0, buffer, fw?0:blockSize, blockSize);
				readBlock(bpage + (fw?blockSize:0), (fw?blockSize:0), blockSize);
			} else { 
				// The first load and farther moves read two chunks into the whole array.
				readBlock(bpage, 0, blockSize<<1);
			}
			
			bufferOffset = bpage;
			busy = false;
		} 
		
		// The layout gets the start relative to the window and the text end relative to it.
		renderer.setText(buffer,  position-bufferOffset, size-bufferOffset,
				newlineChar);
		
		// maxpos keeps the furthest position reached.
		if ( position > BookReaderMidlet.getInt(bookName+"maxpos", 0)) {
			BookReaderMidlet.setInt(bookName+"maxpos", position);
		}
	}
	

	/** the drawing routine */
	public final void paint( final Graphics g) {
		screenWidth = getWidth();
		screenHeight = getHeight();
		
		// Splash until a book opens; during loads the hourglass replaces everything.
		if (bookName ==null) {
			g.drawString("(c) Example Soft", screenWidth >> 1, screenHeight >> 1, 
							Graphics.BASELINE|Graphics.HCENTER);
			return;
		} else if ( busy && hourglassImage != null) {
			g.drawImage(hourglassImage, 
					screenWidth>>1, screenHeight >> 1,
					Graphics.HCENTER|Graphics.VCENTER);
			return;
		}
		
		
		// Margins in pixels; the status line and menu icons may widen them below.
		int ml = BookReaderMidlet.getInt("mgleft", 0),
				mr =BookReaderMidlet.getInt("mgright", 0),
				mt =BookReaderMidlet.getInt("mgtop",0),
				mb = BookReaderMidlet.getInt("mgbottom", 0);
		
		final byte orientation = renderer.fontInfo[3];
		
		
		// bottomMode 3 draws nothing, 2 text and a progress bar, 0 and 1 a line along an edge. A
		// pending message wins; the menu uses an edge line and widens the margin where the icon
		// column sits; reading uses sbpos unless sbhide is set and no info is pending.
		int bottomMode = 3;
		if (messageUntil != 0L) {
			bottomMode = 2;
		} else if ( mode == 2) {
			bottomMode = 0;
			if ( orientation == 0) {
				ml = ml + iconStep;
			} else if ( orientation == 1) {
				mt = mt+ iconStep;
			} else {
				mb = mb + iconStep;
			}

		} else if ( mode == 0 && 
				(infoPending || BookReaderMidlet.getSetting("sbhide") == null)) {
			bottomMode = BookReaderMidlet.getInt("sbpos", 0);
		}

		// modify text margin based on info tilt
		if (bottomMode == 1 || bottomMode == 2) {
			// An edge line needs 2 px, text a line plus one; the margin grows on the edge that is
			// the bottom for this orientation.
			final int infoScreenMargin = (bottomMode == 1)?(2):(renderer.lineHeight+1);
			if ( orientation == 0 && mb < infoScreenMargin) {
				mb = infoScreenMargin;
			} else if ( orientation == 1 && ml < infoScreenMargin) {
				ml = infoScreenMargin;
			} else if ( orientation == 2 && mr < infoScreenMargin) {
				mr = infoScreenMargin;
			} else if ( orientation == 3 && mt < infoScreenMargin) { 
				mt = infoScreenMargin;
			}
		}
		
		final int sw = screenWidth - ml - mr;
		final int sh = screenHeight - mt - mb;
		
		g.setColor(renderer.bgColor);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(renderer.fgColor);
		
		g.translate(ml, mt);
		g.setClip(0,0, sw, sh);


		// Turned orientations lay lines across the screen height, so width and height trade
		// places.
		if ( orientation == 0) {
			areaWidth= sw;
			areaHeight = sh;
		} else {
			areaWidth = sh;
			areaHeight = sw;
		}
		
		if ( mode == 2) {
			// keep the selected item visible
			if ( menuScroll > menuSelection ) {
				menuScroll = menuSelection;
			} else if ( menuSelection >= (menuScroll+(areaHeight/renderer.lineHeight))) {
				// Example: 5 lines fit and item 7 is selected with scroll 0, so scroll becomes 3
				// and items 3 to 7 show.
				menuScroll = menuSelection - areaHeight/renderer.lineHeight+1;
			}
		}
		drawText(g);
		
		// drawText records buffer-relative starts; adding bufferOffset makes them absolute for
		// scrollPage and readLine, while -1 keeps meaning none.
		if ( mode == 0) {
			if ( secondLineStart>=0) {
				secondLineStart+=bufferOffset;
			}
			if ( nextPageStart >=0) {
				nextPageStart += bufferOffset;
			}
		} else if (mode == 2) {
			g.setClip(0, 0, screenWidth, screenHeight);
			// Frame around the selected menu line, across the whole screen side.
			drawMark(g, 0, (menuSelection-menuScroll)*renderer.lineHeight, 
					(orientation== 0?screenWidth: screenHeight)-1, renderer.lineHeight, false); 

		}
		// draw bottom info line
		g.translate(-ml, -mt);
		g.setClip(0,0, screenWidth, screenHeight);
		if ( bottomMode != 3) {
			
			// Corners: 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left; rotation swaps
			// orientations 2 and 3. Example: orientation 0 in mode 1 runs from corner 3 to 2, the
			// bottom edge; mode 0 runs 1 to 2, the right edge; orientation 1 in mode 1 gets the
			// left edge.
			final int rotation = (orientation < 2)?orientation:(5-orientation);
			final int sideBegin=((4 + rotation + ((bottomMode==0)?1:3 ))%4);
			final int sideEnd=(4 + rotation + (2))%4;
			
			int hord1=((sideBegin== 0 || sideBegin == 3)?0:screenWidth -1);
			int hord2=((sideEnd== 0 || sideEnd == 3)?0:screenWidth -1);
			
			int vert1=((sideBegin== 0 || sideBegin == 1)?0:screenHeight -1);
			int vert2=((sideEnd== 0 || sideEnd == 1)?0:screenHeight -1);
			
			if ( bottomMode == 2) {
				int leftPart = 0;
				int rightPart =0;
				final char chars [];

				int splitoff;
				// With fontInfo[0] 0 text is drawn through the layout's char map, so the message
				// is first encoded to map indices and widened to chars.
				if ( messageUntil != 0) {
					if ( renderer.fontInfo[0] == 0 ) {
						byte [] bytes = new byte[message.length()];
						encodeText(message, bytes, 0);
						chars = new char[bytes.length];
						for (int ci=0; ci<chars.length; ++ci) {
							chars[ci]=(char) (0xff & bytes[ci]);
						}
					} else {
						chars = message.toCharArray();
					}
					splitoff = chars.length;
				} else {
					String ret = buildInfoText();
					chars = ret.toCharArray();
					
					// Text after = is right-aligned; without = everything sits left.
					splitoff = ret.indexOf('=');
					if ( splitoff == -1) {
						splitoff = chars.length;
					} else {
						rightPart = renderer.charsWidth(chars, splitoff+1, chars.length-1-splitoff);
					}
				}
				leftPart = renderer.charsWidth(chars, 0, splitoff);
				
				// Non-zero fontInfo[0] draws with the system font at the bottom corners; 0 draws
				// through the layout on the bottom line for the orientation.
				if ( renderer.fontInfo[0] != 0) {
					if ( leftPart>0) {
						g.drawChars(chars, 0, splitoff, 0, screenHeight, Graphics.LEFT|Graphics.BOTTOM);
					}
					if ( rightPart>0) {
						g.drawChars(chars, splitoff+1, chars.length-1-splitoff, screenWidth, screenHeight,
								Graphics.RIGHT|Graphics.BOTTOM);
					}
				} else {
					final int lineWidth = (orientation == 0)?(screenWidth):(screenHeight);
					final int yoff=(orientation == 0)?(screenHeight -renderer.lineHeight):
						((orientation== 2)?screenWidth-renderer.lineHeight:0);
					if ( leftPart>0 ) {
						renderer.drawChars(g, chars, 0, 
								splitoff, 
								0, yoff, lineWidth, renderer.lineHeight);
					}
					if ( rightPart>0 ) {
						renderer.drawChars(g, chars, splitoff+1,
								chars.length - 1 - splitoff, 
								lineWidth- rightPart, yoff, lineWidth, renderer.lineHeight);
					}
					g.setClip(0, 0, screenWidth, screenHeight);
				}
				
				final int w = (orientation == 0)?screenWidth:screenHeight;
				final int h = (orientation == 0)?screenHeight:screenWidth;
				if ( leftPart > 0) {
					leftPart++;
				}
				if ( rightPart > 0) {
					rightPart++;
				}
				// The bar fills the gap between the texts, each plus one pixel, and its solid part
				// is position/size of it. Example: width 240 and 30 px of left text give a 208 px
				// bar, half filled at mid-book.
				final int barWidth = w - leftPart - rightPart - 1;
				// progress bar frame and its filled part
				drawMark(g, leftPart, h-renderer.lineHeight, 
						barWidth, renderer.lineHeight-1,  false);
				
				drawMark(g, leftPart, h-renderer.lineHeight,
						(barWidth * position)/size, renderer.lineHeight,
						true);
				// The bar mode ends here; only the edge modes draw the dotted line.
				return;
			}
			g.setStrokeStyle(Graphics.DOTTED);
			g.drawLine(hord1, vert1, hord2, vert2);
			g.setStrokeStyle(Graphics.SOLID);
			// Edge length scaled by position/size, along whichever axis the edge runs. Example: a
			// 240 px bottom edge a quarter through draws 59 px.
			int xw =((hord2-hord1+vert2-vert1)* position)/size;
			
			if ( hord1 != hord2) {
				hord2 = hord1+xw;
			} else {
				vert2 = vert1+xw;
			}
			g.drawLine(hord1, vert1, hord2, vert2);
		}
	}

	/**
	 * Takes a rectangle in unturned text coordinates and, for orientations 1 and 2, maps x and y
	 * onto the screen and swaps width and height; filled when solid, outlined otherwise.
	 */
	private void drawMark(Graphics g, int x,int y, int w, int h,  boolean solid) {
		if ( renderer.fontInfo[3] == 1 
				|| renderer.fontInfo[3] == 2) {
			int ii = x; 
			if ( renderer.fontInfo[3] == 1) {
				x = screenWidth-y-h-1;
				y = ii;
			} else {
				x = y;
				y = screenHeight - ii- w - 1;
				
			}
			ii =w; w=h; h = ii;
		}
		if ( solid) {
			g.fillRect(x, y, w,h);
		} else {
			g.drawRect(x, y, w,h);
			
		}
		
	}

	
	public final void run() {
		while (thread != null) {
			if ( isShown() && mode == 0) {
				
				long ctime = System.currentTimeMillis();
				
				// check idle limit
				String idleAction = BookReaderMidlet.getSetting("idle_action");
				// idle_time is in minutes, default 30; example: 5 means 300000 ms without keys.
				// The exit action calls resumeRequest, then exits.
				if ( idleAction != null && ( ctime- lastInputTime) > 
					(BookReaderMidlet.getInt("idle_time", 30)*1000*60)) {
					if ( "exit".equals(idleAction)) {
						BookReaderMidlet.instance.resumeRequest();
						BookReaderMidlet.exit();
					} else if ( "".equals(idleAction) && backlightMode != 1) { // the off melody plays once
						backlightMode = 1;
						playAlertIfSet();
					}
				}
				
				// showMessage sets the end two rounds ahead, so a message lasts about 600 to 900
				// ms before a repaint removes it.
				if ( messageUntil < tick && messageUntil > 0L) {
					messageUntil = 0L;
					repaint();
				}

				// A held scroll key repeats one step per round while contscroll is set; releasing
				// or pressing another key clears scrollDir and stops it.
				if ( (!autoScrolling) && scrollDir != 0 && BookReaderMidlet.getSetting("contscroll") != null) {
					final int dir = scrollDir;
					BookReaderMidlet.display.callSerially(new Runnable() { // the step runs on the event thread, in turn with paint and the keys
						public void run() {
							scrollByKey(dir);
							scrollRepeated  = true;
							repaint();
						}
					});
				} else if ( autoScrolling && nextAutoTime < ctime) {
					infoUpToDate = false;
					// autoType 1 waits the full delay per page; other types share it over a page
					// of lines. Example: 10000 ms and 10 lines give one line per second.
					nextAutoTime = ctime + 
							( autoType == 1?autoDelay:(autoDelay/(areaHeight/renderer.lineHeight)));
					BookReaderMidlet.display.callSerially(new Runnable() { // the step runs on the event thread, in turn with paint and the keys
						public void run() {
							if ( autoType != 2) {
								// scrollPage(false) goes to the second line, one line forward.
								scrollPage(autoType == 1);
							}
							if ( backlightMode == 2) {
								playAlertIfSet();
							}
							repaint();
						}
					});
				}
				
				if ( isShown()) {
				  // rebuild info cmd
				  if ( ctime >= nextClockTime) {
				    // The clock label is rebuilt once a minute.
				    nextClockTime = ctime + 60000L;
				    if ( clockCommand != null) {
				    	removeCommand(clockCommand);
				    }
				    clockCommand = new Command(currentTime(), Command.SCREEN, 0);
				    addCommand(clockCommand);
				  }
					// The progress label is rebuilt after any change that cleared infoUpToDate.
					if ( (!infoUpToDate) || infoCommand == null) {
						if ( infoCommand != null) {
						    removeCommand(infoCommand);
						}
						StringBuffer cb = new StringBuffer().append(buildInfoText());
						if ( autoScrolling) {
							cb.append("");
						}

						infoCommand = 
							new Command(cb.toString(), Command.SCREEN, 1);
						addCommand(infoCommand);
						infoUpToDate = true;
					}

				}
			}
			
			try {
				Thread.sleep(300);
			} catch ( Exception e) { }
			++tick;
		}
	}
	
	public final void playAlertIfSet() {
		if ( backlightMode != 0) {
			playAlert(backlightMode == 2);
		}
	}
	
	public final void playAlert(final boolean on) {
		playSoundFile(on?0:1);
	}
	
	/**
	 * Plays one resource as iMelody once; the earlier player is closed first so one stays open,
	 * and failures are ignored.
	 */
	private void playSoundFile(final int index) {
		try {
			InputStream is = BookReaderMidlet.instance.getClass().getResourceAsStream(soundFiles[index]);
			
			if ( player != null) {
				player.close();
			}
			Player p = player = Manager.createPlayer(is, "audio/imelody");
			p.prefetch();
			p.setLoopCount(1);
			p.start();
		} catch (Exception e ) {
		}
	}
	
	public final void keyReleased( int keyCode) {
		// Key code 0 with sevolumekeys set turns a page forward.
		if ( keyCode == 0 && BookReaderMidlet.getSetting("sevolumekeys" ) != null) {
			scrollPage(true);
			repaint();
		} else if ( scrollDir != 0 && (!scrollRepeated) && BookReaderMidlet.getSetting("contscroll") != null) {
			// With contscroll set keyPressed does not scroll, so a short press scrolls once here
			// unless the loop has already repeated it.
			scrollByKey(scrollDir);
			repaint();
		} else if ( mode == 3 && inputCloseOnRelease) {
			returnToReading();
		} else if ( infoPending) {
			// The status line shown by infoPending lasts while the key is held.
			infoPending = false;
			repaint();
		}
		// Clearing scrollDir here ends any repeat.
		resetIdle();
	}
	
	public final void keyPressed( int keyCode) {
		resetIdle();
		messageUntil = 0L;
		scrollDir = 0;
		if ( mode == 3) {
			if ( inputKind == 2) {
				// keys 1, 2, 3 pressed in a row leave the input screen
				if ( keyCode - '1' == inputCount) {
					++inputCount;
				} else {
					inputCount = 0;
				}
				if ( inputCount == 3) {
					returnToReading();
					// After unlocking, a set loadcode still asks for the code.
					if ( BookReaderMidlet.getSetting("loadcode") != null) {
						askPassword();
					}
				} else {
					String s;
					if ( inputCount == 0) {
						s = UiStrings.unlockPrompt+"\n_\n";
					} else if ( inputCount == 1) {
						s = UiStrings.unlockPrompt+"\n1_\n";
					} else {
						s = UiStrings.unlockPrompt+"\n12_\n";
					}
					startInput(s, 2, false);
					playAlert(false);
				}
			} else if ( inputKind == 0) {
				// Key test: each key shows its code until # is pressed.
				if ( keyCode == '#') {
					returnToReading();
				} else {
					startInput(UiStrings.keyCodeLabel+keyCode+'\n'+UiStrings.closeHint, 0, false);
				}
			} else {
				// The info screen closes on any key.
				returnToReading();
			}
			repaint();
			return;
		}
		infoPending = false;
		int action = 0;
		try {
			// getGameAction may throw for unknown codes, leaving action 0.
			action = getGameAction(keyCode);
		} catch ( Exception e) { }
		// Digits, * and # count as raw chars when rawdigits is set or they have no game action
		// from 1 to 8.
		if ( (keyCode >= '0' && keyCode <= '9' || keyCode == '#' || keyCode == '*')
				&& (BookReaderMidlet.getSetting("rawdigits") != null || action == 0 || action > 8)) {
			action = keyCode;
		}
		// Chars 0 to 9 give indexes 0 to 9, * 10, # 11; upright, the game actions FIRE, RIGHT, UP,
		// LEFT, DOWN give 12 to 16. Turned orientations reorder digits and arrows to follow the
		// screen; in the menu digits stay unturned so shortcuts match labels. Unlisted values give
		// -1.
		int keyIndex = (mode == 2 && action >= '0' && action <= '9' ? "0123456789"
				: renderer.fontInfo[3] == 0 ? "0123456789*#\010\005\001\002\006"
				: renderer.fontInfo[3] == 1 ? "0369258147*#\010\006\005\001\002" : "0741852963*#\010\001\002\006\005")
				.indexOf(action);
		// A verb bound to the raw key code takes precedence over index bindings.
		String verb = BookReaderMidlet.getSetting("codeverb."+keyCode);
		if ( mode == 2) {
			if ( backlightMode == 1) {
				playAlertIfSet();
			}
			if ( "closemenu".equals(verb)) {
				returnToReading();
			} else {
				if ( "select".equals(verb)) {
					// A select verb acts like FIRE, index 12.
					keyIndex = 12;
				}
				handleMenuKey(keyIndex);
			}
			repaint();
			return;
		}
		String autoVerb;
		// During auto scroll as_verb bindings override, then keyverb for the index.
		if ( autoScrolling && (autoVerb = BookReaderMidlet.getSetting("as_verb."+keyIndex)) != null) {
			verb = autoVerb;
		}
		if ( verb == null) {
			verb = BookReaderMidlet.getSetting("keyverb."+keyIndex);
		}
		if ( verb != null) {
			// item.N runs menu item N as if chosen; up, down, pgup and pgdn set scrollDir 1 to 4.
			if ( verb.startsWith("item.")) {
				runMenuItem(Integer.parseInt(verb.substring(5)));
			} else if ( verb.equals("up")) {
				scrollDir = 1;
			} else if ( verb.equals("down")) {
				scrollDir = 2;
			} else if ( verb.equals("pgup")) {
				scrollDir = 3;
			} else if ( verb.equals("pgdn")) {
				scrollDir = 4;
			} else if ( verb.equals("select")) {
				autoScrolling = false;
				openMenu(0, 0);
			}
			// Without contscroll the step happens now; with it, keyReleased or the loop performs
			// it.
			if ( scrollDir != 0 && BookReaderMidlet.getSetting("contscroll") == null) {
				scrollByKey(scrollDir);
				scrollDir = 0;
			}
			repaint();
		}
		// Every key outside the menu and input screens plays the alert for the current mode.
		playAlertIfSet();
	}
	
	private void showMessage(final String msg) {
		message = msg;
		// Expires two background rounds from now.
		messageUntil = tick + 2;
		repaint();
	}
	
	  private void startInput( final String initial,  final int kind, boolean closeOnRelease) {
		  inputCloseOnRelease =  closeOnRelease;
		  mode = 3;
		  inputKind = kind;
		  // Applies the current hyphenation, justification and break settings to the screen text.
		  loadSettings();
		  
		// The byte length is the char count, doubled for two-byte text; wrap mode 2 and byte 10
		// split it into lines.
		renderer.unicode = encodeText(initial, inputBuffer,0);
		renderer.wrapMode = 2;
		renderer.setText(inputBuffer, 0, initial.length() <<( renderer.unicode?1:0), 0x0a);
	  }
	  
	 
	  private void returnToReading() {
		  loadSettings();
		  
		  lastInputTime = System.currentTimeMillis();
	
		  // Saves this book's font index, then restores its encoding and wrap mode, which openMenu
		  // and startInput replace.
		  BookReaderMidlet.setInt(bookName+"cp", renderer.fontIndex);
			renderer.unicode = BookReaderMidlet.getSetting(bookName+"u") != null;

			renderer.wrapMode = BookReaderMidlet.getInt("wrap", 2);
			mode = 0;
			renderer.setText(buffer, position-bufferOffset, size-bufferOffset, newlineChar);
		  
		  repaint();
		  
	  }
	  
	  private void loadSettings() {
		renderer.breakCount =   BookReaderMidlet.getInt("tibrcnt", 2);
		renderer.hyphenate = BookReaderMidlet.getSetting("hyphenate") != null;
		renderer.justify = BookReaderMidlet.getSetting("justify") != null; 
	  }

	  
	/** returns up to 30 chars of the text from the current position
	 * to the end of the first line
	 */
	public final String readLine() {
		boolean unicode = BookReaderMidlet.getSetting(bookName + "u") != null; // the book's flag, not the menu's on the layout
		String ret = "";
		final int start = position - bufferOffset;
		// After a paint secondLineStart is absolute, so this is the first line's byte length,
		// capped at 30 and halved for two-byte text. Empty before a paint or when the window
		// starts past the position. Example: a 50-byte line in a two-byte book gives 15 chars.
		int length = secondLineStart - position;
		if (  start <0 || (length <=0)) {
			return ret;
		}
		if ( length > 30) {
			length = 30;
		}
		int count=0;
		if ( unicode) {
			length >>=1;
		}
		final char chars[] = new char[length];
		int bufPos = start;
		while ( length-- > 0) {
			
			int charcode = 0;
			if ( unicode) {
				// Low byte first; one-byte text is looked up in the char map.
				charcode= buffer[bufPos] & 0xff | ( buffer[bufPos+1] << 8);
			} else {
				charcode = TextLayout.charTable[0xff & buffer[bufPos]];
			}
			// Stops at a line break.
			if ( charcode == 0x0a || charcode == 0x0d) {
				break;
			}
			chars[ count] = (char) charcode;
			bufPos += unicode ? 2 : 1;
			count++;
		}
		ret  = new String (chars, 0, count);
		return ret;
	}
	  
	
public final void resetIdle() {
	lastInputTime = System.currentTimeMillis();
	// Also stops held-key repeats.
	scrollDir = 0;	
	scrollRepeated = false;
}

/**
 * Directions 1 and 3 go back, 2 and 4 forward; 3 and 4 mean a page and 1 and 2 a line, and
 * inv_scrollby swaps line and page. Example: direction 1 with inv_scrollby set goes back a page.
 */
private synchronized void scrollByKey(final int scrollDir) {
	if ( scrollDir == 1 || scrollDir == 3) {
		seekBackPage(scrollDir == 3 ^ BookReaderMidlet.getSetting("inv_scrollby") != null);
	} else {
		scrollPage(scrollDir == 4 ^ BookReaderMidlet.getSetting("inv_scrollby") != null);
	}
}
	
/** scrolls back by one line or by one page */
private void seekBackPage(boolean onePage) {
	if ( position > 0) {
		int lineCount = 1;
		
		if ( onePage) {
			// A page is the lines that fit; incbotln counts a partial bottom line, spareline drops
			// one so a line repeats as in drawText.
			lineCount = (areaHeight / renderer.lineHeight);

			if ( BookReaderMidlet.getSetting("incbotln") != null) {
				if (areaHeight % renderer.lineHeight != 0) {
					++lineCount;
				}
			}
			if ( BookReaderMidlet.getSetting("spareline" ) != null) {
				--lineCount;
			}
		}
	
		int origPos = position;
		// Starts 2000 bytes back, or at 0, and lays out lines forward to learn where earlier lines
		// begin.
		seek(position - 2000);

		// ring of the last line starts before the original position
		int lcache[] = new int [lineCount];
		int lc=0;
		boolean wrapped = false;

		for (;;) {
			// Absolute start of the line about to be laid out.
			final int lineStart = renderer.offset + bufferOffset;
			renderer.nextLine(areaWidth);

			// The first line ending past the original position holds it; the start lineCount lines
			// before sits in the ring. Example: one line per page, lines at 0, 50, 100, position
			// 100: 0 and 50 are stored, the line at 100 ends past it, and 50 is picked.
			if ( renderer.offset + bufferOffset > origPos ) {
				int pick = lc - lineCount;
				// With fewer stored lines than needed and no wrap, the earliest stored start is
				// used.
				if ( pick < 0) {
					pick = wrapped ? lcache.length+ pick : 0;
				}
				
				int ppos = lcache[pick];
				System.gc();
				seek(ppos);

				break;
			}
			if ( lc >= lcache.length) {
				lc = 0;
				wrapped = true;
			}
			lcache[lc++] = lineStart;
		}
	}	
}

	private void scrollPage(boolean incr) {
		// Both starts come from the last paint and are -1 before one and once the page reaches the
		// end, when nothing moves. incr goes a page forward, else one line.
		if ( nextPageStart != -1) {
			seek(incr?nextPageStart:secondLineStart);
		}
	}


	/** encodes text with the character map, or as two-byte chars
	 * if a char is not in the map
	 * @return true if two-byte chars were written
	 */
	public static final boolean encodeText(String search, byte [] target, int offset) {
		boolean needUTF = false;
		String charMapStr = new String(TextLayout.charTable);
			LOOP_FOR_SMALL_MAP:
			for (int c = 0; c < search.length(); ++c) {
			// A char's index in the layout's char table is its byte code.
			int idx = charMapStr.indexOf(search.charAt(c));
				if ( idx < 0) {
					needUTF = true;
					offset -= c; // the two-byte chars go from the start
					break LOOP_FOR_SMALL_MAP;					
				} else {
					target[offset++] = (byte) ( idx & 0xff);
				}
			}
			
			// Example: a 3-char text all in the map writes 3 bytes and returns false; if any char
			// is missing it writes 6 and returns true, so target needs room for twice the length.
			if ( needUTF) {
				for (int c = 0; c < search.length(); ++ c) {
					// Low byte first.
					target[offset++] = (byte) (search.charAt(c) & 0xff);
					target[offset++] = (byte) ( search.charAt(c)>>8 );
				}
			}
			return needUTF;
	}


/**
 * Switches the layout to menu text: menu encoding, wrap mode 0 and mode 2; selection is an entry
 * index within the menu.
 */
private void openMenu(final int id, final int selection) {

	loadSettings();
	
	infoUpToDate = false;
	menuId = id;
	menuScroll = 0;
	menuSelection = selection;
	// Only runMenuItem sets it again after this.
	jumped = false;

	renderer.unicode = unicodeMode;
	
	renderer.wrapMode = 0;
	
	mode = 2;
	
	repaint();
}	

private void runMenuItem(final int item) {
	
	// Each item has three shorts, so item N starts at 3N.
	final int p = item*3; 

	final short tag = menuItems[p];
	
	if ( tag >= 0) {
		// branch
		openMenu(tag, 0);
	} else {
		final short parent = menuItems[p+1];
		
		// Opens the holding menu at the item's entry so it is ready if the command keeps the menu.
		// Example: item 43 in a menu whose first item is 40 selects entry 3.
		openMenu(parent, item- menuTable[parent*3+1]);
		jumped = true;
		final boolean leave = handleCommand(item);
		if ( leave && mode == 2) {
			returnToReading();
			
		}
	}
}


	private void handleMenuKey(final int key) {

		// 16 (down) moves to the next entry, wrapping from last to first; 14 (up) wraps the other
		// way.
		if ( key == 16) {
			if ( menuSelection < (menuTable[menuId*3 + 2]-1)) {
				++menuSelection;
			} else {
				menuSelection = 0;
			}
		} else if (key == 14) {
			if ( menuSelection > 0) {
				--menuSelection;
			} else {
				menuSelection = menuTable[menuId*3 + 2] - 1;
			}
		} else if (  key == 15)  {
				// 15 (back) reads the item that opened this menu: -1 at the root leaves the menu,
				// otherwise the parent opens with that item selected.
				short prev = menuTable[menuId*3];
				if ( prev == -1) {
					returnToReading();
				} else {
					final short parentMenu = menuItems[ prev * 3 +1 ];	
					openMenu( parentMenu, prev - menuTable[ parentMenu * 3 + 1]);
				}
		} else if ( key <= 12 || key == 13) {
			// 12 and 13 choose the selected entry; 0 to 11 look for an entry whose label starts
			// with that digit, * or #, with a zero high byte in two-byte menus.
			int sel = menuSelection;
			if (key < 12) {
				sel = -1;
					int i = -1;
					if ( key == 11) {
						i = '#';
					} else if ( key == 10) {
						i = '*';
					} else if ( key > 9) {
						i=-1;
					} else {
						i = '0' + key;
					}
					if ( i >= 0) {
						for (int mi = 0; mi< menuTable[menuId*3+2]; ++mi) {
							// Label offset of item first + mi.
							int mp = menuItems[ (menuTable[menuId*3+1])*3 +2+mi*3];
							if ( i == menuText[mp] && (! unicodeMode ||menuText[mp+1] == 0x00 )) {
							sel = mi;
								break;
							}
						}
					}
			}

			if ( sel >= 0) {
				menuSelection = sel;
				int item = menuTable[menuId*3+1] + sel;
					final short newBranch = menuItems[ item*3 ];
					if ( newBranch >=0 ) {
						openMenu(newBranch, 0);
					} else {
						boolean leave = handleCommand(item);
						if ( leave && mode == 2) {
							returnToReading();
						}
					}
			}
		} 

		// Settings are saved once the menu has closed.
		if ( mode != 2) {
			BookReaderMidlet.saveSettings(false);
		}
	}

	private boolean showBookmarks() {

		boolean ret = true;
		final List sc = BookReaderMidlet.list;
		sc.setTitle(UiStrings.bookmarksTitle);
		int n;
		// Lists descriptions, the text after the first colon, up to the first missing number, then
		// deletes rows left from a longer list.
		for (n=0; true ; ++n) {
			String s=BookReaderMidlet.getSetting(bookName+"bm"+n);
			if (s ==null) {
				break;
			}
			BookReaderMidlet.setListItem(n, s.substring(s.indexOf(":")+1), null);
		}
		// false keeps the menu open when there are no bookmarks.
		if ( n== 0) {
			ret = false;
		} else {
			sc.setSelectedIndex(0, true);
			while(n<sc.size()) {
				sc.delete(n);
			}
			BookReaderMidlet.showList(3);
		}
		return ret;
	}
	

/**
 * Returns whether the menu should close. loadMenuItem first applies the item's settings binding;
 * then the index or current menu chooses the action, and unless a branch clears cancelTimers, auto
 * scroll stops.
 */
private boolean handleCommand(int index) {

	boolean leave = true;
	
	boolean cancelTimers=true;
	
	loadMenuItem(index);
   
		// menu actions
		if ( index == 17) {
			// bookmarks
			leave = showBookmarks();
		} else if ( index == 15) {
			// The first line's text prefills the bookmark description.
			String line = readLine();
			showTextBox(UiStrings.bookmarkTitle, line, 0, 8);
		} else if ( index == 16) {
			String line = readLine();

			if (line.length() != 0) {
				saveBookmark(line);
			} else {
				// An empty first line saves nothing and keeps the menu.
				leave = false;
			}
		} else if ( index == 18) {
			BookReaderMidlet.setSetting(bookName+"storedpos", 
					Integer.toString(position));
			showMessage(UiStrings.savedMessage);
		} else if ( index == 19) {
			int pos =position;
			// Stays at the current position when none was stored.
			pos = BookReaderMidlet.getInt(bookName+"storedpos", pos);
			seek(pos);
		} else if ( index == 20) {
			int n;
			// Removes bm0, bm1 and on up to the first missing number.
			for (n=0; true; ++n) {
				String k =bookName+"bm"+n;
				String s=BookReaderMidlet.getSetting(k);
				if (s==null) {
					break;
				}
				BookReaderMidlet.setSetting(k, null);
			}
		} else if ( menuId == 3) {
			// nav menu
			if ( index == 25 || index == 24) {
				// 24 and 25 keep the menu open; only their settings binding, applied above, takes
				// effect.
				leave = false;
			} else {
				String sv = null;
				// 22 opens the search box with the first line's text; 23 repeats the last search
				// directly; 21 opens the box with the last search. With none stored, 23 and 21
				// open an empty box.
				if (  index == 22) {
					sv = readLine();
					index = 21;
				} else if ( (index == 23 || index == 21)
						&&
					(sv = BookReaderMidlet.getSetting("lastsearch"))== null) {
					sv= "";
					index=21;
				} 
				
				if ( index == 23) {
					findText(sv);
				} else if ( index == 21) {
					showTextBox(UiStrings.searchTitle, sv, 0, 7);
				}
			}
		} else if ( menuId == 5) {
			// sound menu
			if ( index ==36 || index == 35) {
				cancelTimers = false;
				if ( index == 35) {
					// 35 cycles 0, 1, 2 and 36 sets 1; for any item of this menu the alert then
					// plays and idlemode is saved.
					++backlightMode;
					if ( backlightMode > 2) { backlightMode =0; }
				
				} else {
					backlightMode = 1;
				}
				showMessage(
						backlightMode == 0?UiStrings.lightDefault
								:((backlightMode == 2)?UiStrings.lightOn:UiStrings.lightOff));
				} 
				playAlertIfSet();
				
				BookReaderMidlet.setInt("idlemode", 
						backlightMode);
			
		} else if ( menuId == 8) {
				cancelTimers = false;
				int pos=-1;
				if ( index == 54) {
					// 54 cycles sbpos through 0, 1, 2; 55 shows the status line until the next key
					// release.
					if ( (pos= BookReaderMidlet.getInt("sbpos", 0)+1)>2) {
						pos =0;
					}
					BookReaderMidlet.setInt("sbpos", pos);
				} else if ( index == 55) {
					infoPending = true;
				}
				
		} else if ( index == 7) {
			busy = true;
			repaint();
			serviceRepaints();
			
			BookReaderMidlet.saveSettings(false);
			busy = false;
			// Settings are saved before a null current screen hands the display away.
			Display.getDisplay(BookReaderMidlet.instance).setCurrent(null);
			
		} else if (index == 1 ) {
			busy = true;
			repaint();
			serviceRepaints();				
			BookReaderMidlet.exit();
		} else if ( index== 8) {
			inputCount = 0;
			startInput(UiStrings.unlockPrompt+"\n_", 2, false);
			
				playAlert(false);
			
		}  else if ( index == 43) {
			// Cycles wrap through 0 to 4; returnToReading applies it.
			int p =BookReaderMidlet.getInt("wrap", 2) + 1;
			if (p > 4) {
				p = 0;
			}
			BookReaderMidlet.setInt("wrap", p);
			
		} else if (index == 9) {
			seek(0);
		} else if ( index == 10) {
			// Restores the book layout first so seekBackPage measures book lines, then moves near
			// the end and back one page.
			returnToReading();
			seek(size-2);
			seekBackPage(true);
			
		} else if (index== 67) {
			showTextBox(UiStrings.idleTimeTitle, ""+BookReaderMidlet.getInt("idle_time", 30), 
					TextField.NUMERIC, 5);
		} else if (index == 11) {
			// Prefilled with the current percent, e.g. 25 at position 2500 of 10000.
			showTextBox(UiStrings.percentTitle, Integer.toString((position*100/size)), TextField.NUMERIC, 4);
			
		} else if (index == 12) {
			TextBox t = showTextBox(UiStrings.positionTitle, Integer.toString(position),
					TextField.NUMERIC, 3);
			// The ticker shows the valid range.
			t.setTicker(new Ticker("0"+"-"+(size-1)));
		} else if ( index == 14) {
			// Book list only when setting 1.0 exists; the current position is stored before
			// leaving.
			if (BookReaderMidlet.getSetting("1.0") == null) {
				leave = false;
			} else {
				final String att = bookName;
				BookReaderMidlet.instance.fillBookList(false, bookName);
				BookReaderMidlet.setSetting(att+"pos", Integer.toString(position));
				BookReaderMidlet.showList(0);
			}
		} else if ( index == 13) {
			// Part list only when this book has a part 1 entry.
			if ( BookReaderMidlet.getSetting(bookName+"1") == null) {
				leave = false;
			} else {
				BookReaderMidlet.instance.fillPartList(bookName, null);
				BookReaderMidlet.showList(1);
			}
			
		} else if ( index == 60) {
		// Toggles the break byte between 10 and 13 and stores it for this book.
		newlineChar = newlineChar==0x0a?0x0d:0x0a;
			BookReaderMidlet.setInt(bookName+"nl", newlineChar);
		} else if ( menuId == 7) {
	
			try {
				busy = true;

				repaint();
				serviceRepaints();
				
				System.gc();
				int fontDelta = 0;
				
				// 48 and 49 set per-font flags and 46 and 47 change the per-font line spacing by
				// one; changeFont then applies them, with 44 and 45 stepping the font down or up.
				if ( index == 48) {
					BookReaderMidlet.setSetting("invcol."
							+renderer.fontIndex, "");
				} else if ( index == 49) {
					BookReaderMidlet.setSetting("uicolors."
							+renderer.fontIndex, "");
				} else if ( index == 46 || index == 47) {
					int m =BookReaderMidlet.getInt("intlin."
							+renderer.fontIndex, 0)+
						(index == 46?1:-1)
					;
					BookReaderMidlet.setInt("intlin."
							+renderer.fontIndex, m);
					showMessage(Integer.toString(m));
				}

				if ( index == 44) {
					fontDelta = -1;
				} else if ( index == 45) {
					fontDelta = 1;
				}

				renderer.changeFont(fontDelta, false);
				
			} finally {
				// busy is cleared even when the change throws.
				busy = false;
			}

		} else if ( index == 73) {
			startInput( UiStrings.keyTestPrompt+
						'\n'+UiStrings.closeHint, 0, false);
		} else if ( index == 72) {
			
			
			StringBuffer b = new StringBuffer();
			int offs = BookReaderMidlet.getInt(bookName+"from", 0);
			int to = BookReaderMidlet.getInt(bookName+"to", 0);
			int ts = BookReaderMidlet.getInt(bookName+"total", 0);
			b.append(currentTime()).append('\n')
				.append(UiStrings.positionLabel).append(position).append('/').append(size)
				.append(" (").append((position * 100) /size).append("%)\n");
			// The file position appears only when the book covers part of a file: a non-zero start
			// or an end short of the total.
			if ( offs != 0 || to != ts) {
				b.append(UiStrings.filePositionLabel).append(offs+position).append('/').append(ts).append('\n');
			}
			if ( BookReaderMidlet.getSetting(bookName+"1") != null) {
				b.append(UiStrings.partPositionLabel ) .append(offs+position).append('/').append(0).append('\n');
			}
			
			String s = "freemem:" +Runtime.getRuntime().freeMemory();
			b.append(s).append('\n');
			
			s = System.getProperty("microedition.io.file.FileConnection.version");
			if ( s != null) {
				b.append("file support:").append(s).append('\n');
			}
			// Closes on key release when reached through a shortcut.
			startInput(b.toString(), 1, jumped );
			 
			cancelTimers = false;
		} else if ( menuId == 10) {
			infoUpToDate = false;
			cancelTimers = false;
			final int step = BookReaderMidlet.getInt("as_step", 1000);
				if ( index == 61) {
					// 61 shortens the delay while above one step, 62 lengthens it while under
					// 30000 ms, 65 toggles scrolling; every other item turns it on, and 66's
					// cancelTimers turns it off again at the end.
					if ( autoDelay > step) {
						autoDelay -= step;
					}
					showMessage(""+autoDelay);
				} else if ( index == 62) {
					if ( autoDelay < 30000) {
						autoDelay += step;
					}
					showMessage(""+autoDelay);
				} else if ( index == 66) {
					cancelTimers = true;
				} else if ( index == 65) {
					autoScrolling = !autoScrolling;
				}
				if ( index != 65) {
					autoScrolling = true;
				}
				
				// as_type is reread and the delay saved.
				autoType = BookReaderMidlet.getInt("as_type", 0);
				BookReaderMidlet.setInt("as_int", autoDelay);
		}
		
			if ( cancelTimers) {
				autoScrolling = false;
				infoUpToDate = false;
			}
	return leave;
}



	/** draws the visible lines of text, or the menu lines with their icons */
	private final void drawText(final Graphics g) {
		final byte orientation = renderer.fontInfo[3];

		// position of the current line and the step to the next one
		int linePos = 0;
		int lineStep = renderer.lineHeight;
		
		g.setFont(renderer.font);
		
		// Orientation 1 draws from the bottom line upward with a negative step; others start at
		// the top.
		if ( orientation != 0) {
			if ( orientation == 1) {
				linePos = areaHeight- renderer.fontHeight;
				lineStep = -lineStep;
			} else {
				linePos = 0;
			}
		}

		// Lines per page, plus one for a partial bottom line when incbotln is set.
		int lcnt = areaHeight / renderer.lineHeight;
		if ( BookReaderMidlet.getSetting("incbotln") != null){
			if ( areaHeight % renderer.lineHeight != 0) {
				++lcnt;
			}
		}
		
		int skipline = 0;
		if ( mode== 0 ) {
			if ( BookReaderMidlet.getSetting("spareline") != null) {
				skipline = 1;
			}
			
			nextPageStart = -1;
			secondLineStart = -1;
		} 
		
		int xpos = 0;
		int ypos = 0;
		int origdx = 0;
		int origdy = 0;
		int item = 0;
		if ( mode == 2) {

			// The icon column sits one step before the text and moves one line per item; for
			// orientations 1 and 2 it runs along x instead.
			if ( menuIcons != null) {
				xpos = -iconStep;
				ypos = (lineStep-iconSize)/2;
				if ( ypos < 0) {
					ypos = 0;
				}
				origdx = 0;
				origdy = lineStep;
				
				if ( orientation == 1 ) {
					origdx = lineStep;
					origdy = 0;
					xpos = screenWidth+lineStep+1 - ypos;
					ypos = -iconStep;
				} else if ( orientation == 2) {
					xpos = ypos;
					ypos = screenHeight-iconSize;
					origdx = lineStep;
					origdy = 0;
					
				}
			}

			// First visible item; the text runs from its label to the end of this menu's labels,
			// where menu id + 1's first label starts, or to the end of menuText for ids 13 and up.
			item = menuTable[menuId*3+ 1] + menuScroll;
			int textEnd = menuText.length;
			if ( menuId < 13) {
				textEnd = menuItems[ menuTable[((menuId+1) *3 +1)] * 3 + 2 ];
			}
			
			renderer.setText(menuText, 
					menuItems[ (item)* 3 +2]
					, textEnd , 0x0a);
		}

		// Drawing must not move the layout's start, so it is restored at the end.
		int saveOffset = renderer.offset;
		
		
		while ( lcnt-- > 0) {
			// Negative means no more text; 0 draws nothing but still uses a line slot.
			final int lineEnd = renderer.nextLine(areaWidth);
			if ( lineEnd < 0) {
				break;
			}

			if ( lineEnd > 0) {
				renderer.drawLine(g, lineEnd, linePos, areaWidth, areaHeight);
			}

			if ( mode == 0) {
				if ( secondLineStart == -1) {
					// Layout offset after the first line, the second line's start, buffer-relative
					// until paint adds bufferOffset.
					secondLineStart = renderer.offset;
				}

				if ( lcnt == skipline) {
					nextPageStart = renderer.offset;
				}
			} else if ( mode == 2){
				
				if ( menuIcons != null) {
					// The icon at the item's offset in the strip, clipped to one icon.
					final int iconOffset =menuItemMark(item);
					if ( iconOffset >= 0) {
						g.setClip(xpos, ypos, menuIcons.getWidth(), menuIcons.getWidth());
						g.drawImage(menuIcons, xpos, ypos-iconOffset, Graphics.TOP|Graphics.LEFT);
						g.setClip(0,0, screenWidth, screenHeight);
					}
				}
				xpos+=origdx;
				ypos+=origdy;
			}
			linePos += lineStep;
			item+=1;
		}
		
		// The page was not filled, so the end of the text is on screen and maxpos becomes size.
		if ( mode == 0 && nextPageStart == -1) {
			BookReaderMidlet.setInt(bookName+"maxpos", size);
		}
	
		// restore the layout offset
		renderer.offset = saveOffset;
	}


/** returns the vertical offset of the icon for a menu item in the icon strip, or -1 */
private int menuItemMark(final int i) {
int mi = -1;
// Submenus get icon 0. Tags -2 and -3 read their binding from the setting named by the item
// number: -2 shows 1 when the named setting exists, else 2; -3 splits key/value and shows 3 when
// the key holds the value, or is unset and the value ends in (null), else 4. Example: wrap/3 shows
// 3 while wrap is 3.
short tag = menuItems[ i *3 ];

if ( tag >= 0) {
	mi = 0;
} else if ( tag <-1) {
	String s =BookReaderMidlet.getSetting(""+i);
	if ( s != null) {
		if ( s.endsWith("(r)")) {
			s = s.substring(0, s.length()- 3);
		}
		if ( tag ==-2) {
			mi = BookReaderMidlet.getSetting(s) == null? 2: 1;
		} else if ( tag ==-3) {
			int ci = s.indexOf('/');
			if ( ci > 0) {
				String ck= s.substring(0, ci);
				String cv = s.substring(ci+1);
				boolean nn = false;
				if ( nn = cv.endsWith("(null)")) {
					cv = cv.substring(0, cv.length()-6);
				}
				String cur = BookReaderMidlet.getSetting(ck);
				mi=(cur == null && nn || cv.equals(cur))?3:4;
					
			}
		}
	}
	
}

// Icon row times icon size is the pixel offset in the strip.
if ( mi != -1)
{
	mi*= iconSize;
}
return mi;
}
	/** applies the setting bound to a menu item */
	private void loadMenuItem(int index) {
		String s;
		if ( ( s = BookReaderMidlet.getSetting(""+index)) != null) {
			// Bindings ending in (r) only drive the icon and are not applied.
			if ( !s.endsWith("(r)")) {
				int si = s.indexOf('/');
				if ( si == -1) {
					// command-only
					BookReaderMidlet.setSetting(s, "");
				} else {
					String ka = s.substring(0, si);
					String va = s.substring(si+1);
					// null(null) sets the key to null, and other values lose a trailing (null).
					// Example: wrap/3 sets wrap to 3.
					if ( va.equals("null(null)")) {
						va = null;
					} else if ( va.endsWith("(null)")) {
						va = va.substring(0, va.length()-6);
					}

					BookReaderMidlet.setSetting(ka, va);
				}
			}
		}
	}
}
