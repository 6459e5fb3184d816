/*
 * Shows a book as a scrolling page of text, with an in-screen menu, prompt screens, text boxes and
 * a background timer. seekTo pulls the book through a two-chunk byte window (textBuffer) filled by
 * readChunk and hands the window to layout. paint and drawText lay out and draw the visible lines,
 * recording where the second line and the next page begin so that scrolling and autoscroll can
 * seek there. The mode field (0 reading, 2 menu, 3 prompt) decides what paint, keyPressed and the
 * run loop do, and the timer thread posts its scroll steps through callSerially. Settings live in
 * BookReaderMidlet, and per-book keys are prefixed with bookName.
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
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

	public final class ReaderCanvas extends Canvas implements Runnable,
			CommandListener {

		/**
		 * Sizes the buffer to two chunks and reads the autoscroll settings. It then starts the
		 * timer thread, whose loop acts only while the canvas is shown and mode is 0.
		 */
		public ReaderCanvas() {
			super();
			layout = new TextLayout();
			hourglassImage = BookReaderMidlet.loadImage("/hourglass.png");
			menuIcons = BookReaderMidlet.loadImage("/menuicons.png");
			if (menuIcons != null) {
				// The icon strip is one icon wide with icons stacked vertically, so its width is
				// both the icon size and, plus a one-pixel gap, the space kept free beside menu
				// lines.
				iconWidth = iconSpacing = menuIcons.getWidth();
				iconSpacing += 1;
			}
			// Two chunks, so seekTo can keep one half and refill the other when the reader moves
			// into a neighbouring chunk.
			textBuffer = new byte[BookReaderMidlet.getInt("chunksize", 0) << 1];
			// -1 is neither reading nor menu, so the timer and the mode-specific painting stay
			// idle until openBook calls returnToReading.
			mode = -1;
			autoInterval = BookReaderMidlet.getInt("as_int", 10 * 1000);
			autoMode = BookReaderMidlet.getInt("as_type", 0);
			thread = new Thread(this);
			thread.start();
			busy = false;
		}

		/**
		 * opens a book
		 */
		public final void openBook(String bkName) {
			// Every per-book setting is read as bookName plus a suffix: "u" for two-byte text,
			// "cp" for the font, "nl" for the line break, "from"/"to" for the part bounds and
			// "pos" for the saved position.
			resetIdle();
			hintExpiry = 0;
			bookName = bkName;
			layout.unicode = BookReaderMidlet.getSetting(bookName + "u") != null;
			layout.fontIndex = BookReaderMidlet.getInt(bookName + "cp", 0);
			layout.changeFont(0, true);
			newlineChar = BookReaderMidlet.getInt(bookName + "nl", '\n');
			// The book length in bytes is the part's end minus its start, e.g. from 1000 to 51000
			// gives 50000.
			totalChars = BookReaderMidlet.getInt(bookName + "to", 0)
					- BookReaderMidlet.getInt(bookName + "from", 0);

			// Forces seekTo to load from storage instead of using a buffer filled for another
			// book.
			pageStart = -1; // cached data is invalid
			position = 0; // start
			seekTo(BookReaderMidlet.getInt(bookName + "pos", 0));

			autoScrolling = false;
			nextAutoTime = 0;

			BookReaderMidlet.setSetting("lasttext", bookName);
			// Sets mode 0 and binds the layout to the book text at the restored position.
			returnToReading();
			// With -1 an autoscroll step does nothing until the first paint has measured the page.
			nextPageOffset = -1;
			secondLineOffset = -1;
			// Mode 0 leaves the backlight to the platform (see applyLight).
			backlightMode = BookReaderMidlet.getInt("idlemode", 0);
			applyLight();
		}

		public final void askPassword() {
			String x = BookReaderMidlet.getSetting("loadcode");
			// The prompt is numeric only if every character of the stored code is a digit: "4711"
			// keeps NUMERIC, while "47a1" subtracts it and allows any text.
			int len = TextField.PASSWORD | TextField.NUMERIC;
			for (int i = 0; i < x.length(); i++) {
				if (x.charAt(i) < '0' || x.charAt(i) > '9') {
					len -= TextField.NUMERIC;
					break;
				}
			}
			TextBox tb;
			// pendingAction 1 routes OK on this box to handleTextBox.
			tb = createTextBox(UiStrings.passwordTitle, "", len, 1);
			tb.removeCommand(BookReaderMidlet.cancelCommand);
		}

		public final boolean findText(String s) {
			if (s.length() == 0)
				return false;
			// a char outside the alphabet makes the whole text two-byte chars
			boolean unicode = BookReaderMidlet.getSetting(bookName + "u") != null;
			// The pattern takes two bytes per char if the book is two-byte or any pattern char is
			// missing from the one-byte alphabet. The first encodeText call only decides this, and
			// its scratch array is dropped.
			byte[] a = new byte[s.length() << (unicode || encodeText(s, new byte[s.length() << 1], 0) ? 1 : 0)];
			if (unicode) // the book's text is UTF-16: so is the pattern
				for (int i = 0; i < s.length(); i++) {
					// Low byte first, matching how currentLine decodes two-byte text.
					a[i << 1] = (byte)s.charAt(i);
					a[(i << 1) + 1] = (byte)(s.charAt(i) >> 8);
				}
			else
				encodeText(s, a, 0);

			boolean caseSens = BookReaderMidlet.getSetting("search_casesens") != null;
			byte[] toLower = BookReaderMidlet.lowerCaseTable;
			// The buffer bytes are mapped through the same table at the compare below, so the
			// match ignores case on both sides.
			if (!caseSens)
				for (int i = 0; i < a.length; i++)
					a[i] = (byte) (0xFF & toLower[0xFF & a[i]]);

			boolean searchFurther = BookReaderMidlet.getSetting("search_wrap") != null;

			int chI = 0; // char index

			// startB is where the cursor goes back on failure, and it is also the end of the
			// wrapped second pass.
			int startB = position;
			int p = position + 1; // start search after first symbol
			int fileOffs = totalChars; // end of the searched range
			boolean found = false;

			byte[] buf = textBuffer;
			int ba = 0; // buffer actual length
			int bo = 0; // buffer offset
			int reached = BookReaderMidlet.getInt(bookName + "maxpos", 0);
			outer: while (true) {
				// fileOffs still equal to totalChars means the first pass; after the wrap it
				// equals startB, so a second hit on the limit ends the search.
				if (p >= fileOffs) {
					// stop at the end unless wrapping, and after one wrap
					if (!searchFurther || fileOffs != totalChars)
						break outer;
					chI = 0;
					p = 0; // reset file pos
					fileOffs = startB;
				}
				// When bo leaves the loaded window, seekTo(p) moves the window. ba becomes the
				// count of buffer bytes that hold book data, and bo becomes p's offset inside it.
				// This also changes position, which is restored at the end.
				if (bo >= ba || bo < 0) {
					seekTo(p);
					ba = totalChars - pageStart;
					if (ba > buf.length)
						ba = buf.length;
					bo = p - pageStart;
				}
				int t = buf[bo];
				if (!caseSens)
					t = toLower[0xFF & t];
				if (t == a[chI]) {
					chI++;
					if (chI == a.length)
						break outer;
				} else { // the next try starts one byte past the start of this one
					// Backtracks so the next try starts one byte after the failed one. For
					// example, three bytes matched at 100..102 and a miss at 103 gives p = 100,
					// then p++ makes it 101.
					p -= chI;
					bo -= chI;
					chI = 0;
				}
				p++; // filepos
				bo++;
			} // end of outer loop

			// The loop breaks before p++, so p is the last matched byte. A 3-byte match ending at
			// 102 gives a start of 102 - 3 + 1 = 100.
			if (chI == a.length) {
				startB = p - chI + 1;
				found = true;
			}

			BookReaderMidlet.setInt(bookName + "maxpos", reached); // the scan reached no page
			// Lands on the match start, or back on the original position when nothing was found.
			seekTo(startB);
			return found;
		}

		public final void handleTextBox(TextBox tb) {
			// A correct code returns to the reader if a book is open, otherwise to the main
			// screen.
			if (tb.getString().equals(BookReaderMidlet.getSetting("loadcode"))) {
				if (bookName != null) {
					BookReaderMidlet.display.setCurrent(this); // находились в ридере уже.
					return;
				} else
					BookReaderMidlet.instance.showMainScreen();
				return;
			} else {
				// The first wrong code clears the box and adds a ticker. A wrong code while the
				// ticker is already shown falls through to exit, so two failures close the
				// application.
				if (tb.getTicker() == null) {
					tb.setString("");
					tb.setTicker(new Ticker(UiStrings.wrongPassword));
					return;
				}
			}

			BookReaderMidlet.exit();
			return;
		}

		private void saveBookmark(String newMark) {
			// Takes the first unused index bm0, bm1, ... and stores "position:name". Readers split
			// at the first colon, so the name itself may contain colons.
			int i = 0;
			while (BookReaderMidlet.getSetting(bookName + "bm" + i) != null)
				i++;
			BookReaderMidlet.setSetting(bookName + "bm" + i,
					Integer.toString(position) + ":" + newMark);

			BookReaderMidlet.display.setCurrent(this);
			showHint(UiStrings.savedMessage);
		}

		public final void commandAction(Command c, Displayable d) {
			// skip other command handlers if just opened from inside them
			if (!d.isShown())
				return;
			// pendingAction, set by createTextBox, says what the box was for: 5 idle minutes, 8
			// bookmark name, 7 search text, 1 password, 4 percent, 3 absolute position.
			if (d instanceof TextBox) {
				TextBox tb = (TextBox) d;
				if (c == BookReaderMidlet.okCommand) {
					if (pendingAction == 5) {
						if (tb.getString().length() > 0)
							BookReaderMidlet.setSetting("idle_time", tb.getString());
						BookReaderMidlet.display.setCurrent(this);
					} else if (pendingAction == 8) {
						if (tb.getString().length() > 0) {
							saveBookmark(tb.getString());
						}
					} else if (pendingAction == 7) {
						if (findText(tb.getString())) {
							BookReaderMidlet.setSetting("lastsearch", tb
									.getString());
							BookReaderMidlet.display.setCurrent(this);
						} else {
							((Screen) tb).setTitle(UiStrings.notFound);
						}
					} else if (pendingAction == 1) {
						handleTextBox(tb);
					} else if (pendingAction == 4
							|| pendingAction == 3) {
						if (tb.getString().length() > 0) {
							int i = Integer.parseInt(tb.getString());
							if (pendingAction == 4) {
								// Turns a percent into a byte offset: 50 with totalChars 200000
								// gives 100000, and seekTo then clamps the value into the book.
								i = i * totalChars / 100;
							}
							seekTo(i);
						}
						BookReaderMidlet.display.setCurrent(this);
					}

					return;
				} else {
					BookReaderMidlet.display.setCurrent(this);
					return;
				}
			} // end of handling textBox
			// Handles commands other than select: back and exit.
			if ((c != List.SELECT_COMMAND)
					&& (c != BookReaderMidlet.selectCommand)) {
				if (c == BookReaderMidlet.backCommand) {
					// Back from any list except listMode 2 returns to the reader. In listMode 2
					// the back command goes through FileUtil.selectedName, and an empty result
					// with a book open also returns to the reader.
					if (BookReaderMidlet.listMode != 2) {
						BookReaderMidlet.display.setCurrent(this);
						return;
					}
					String s = FileUtil.selectedName(c);
					if ("".equals(s) && bookName != null) {
						BookReaderMidlet.display.setCurrent(this);
						return;
					}
				} else {
					if (c == BookReaderMidlet.exitCommand) {
						// Leaving from the book list or listMode 2 clears "lasttext", so that book
						// is not reopened on the next start.
						if (BookReaderMidlet.listMode == 0
								|| BookReaderMidlet.listMode == 2)
							BookReaderMidlet.setSetting("lasttext", null);
						BookReaderMidlet.exit();
						return;
					}

				}
				return;
			}

			String ct;

			// listMode 2 gets the entry name from FileUtil; the other lists use the selected row
			// index as the key.
			if (BookReaderMidlet.listMode != 0
					&& BookReaderMidlet.listMode != 1
					&& BookReaderMidlet.listMode != 3) {
				ct = FileUtil.selectedName(
					c == BookReaderMidlet.selectCommand ?
					List.SELECT_COMMAND  : c);
			} else {
				ct = Integer.toString(BookReaderMidlet.list
						.getSelectedIndex());
				String bFile = BookReaderMidlet.getSetting(ct + ".file");
				// A book-list entry whose stored file no longer exists yields null and is ignored.
				if (bFile != null && BookReaderMidlet.listMode == 0 && !FileUtil.exists(bFile))
					ct = null;
			}

			/*  Seek to recent position in a book (or open book) */
			if (ct == null)
				return; // command just canceled

			if (BookReaderMidlet.listMode == 0
					|| BookReaderMidlet.listMode == 2) {
				// Book keys are the entry name plus ".", which prefixes all its per-book settings.
				// The same book is not reopened, so its current position is kept.
				if (!new StringBuffer().append(ct).append(".").toString().equals(bookName)) {
					openBook(new StringBuffer().append(ct).append(".").toString());
				}
				BookReaderMidlet.display.setCurrent(this);
			} else {
				if (BookReaderMidlet.listMode == 1
						|| BookReaderMidlet.listMode == 3) {
					// Bookmark rows (listMode 3) use the key "bm"+index; rows of listMode 1 use
					// the index directly. Both values hold "offset:text", and the part before the
					// colon is the seek target.
					if (BookReaderMidlet.listMode == 3)
						ct = "bm" + ct;
					String bm = BookReaderMidlet.getSetting(bookName + ct);

					int colpos = bm.indexOf(":");
					seekTo(Integer.parseInt(bm.substring(0, colpos)));
				}
				BookReaderMidlet.display.setCurrent(this);
			}
		}
		/**
		 * The text area in text coordinates, set by paint: lineWidth runs along the lines and
		 * areaHeight across them, swapped on rotated screens. Scrolling reads both.
		 */
		private static int areaHeight;
		private static int lineWidth;
		private static int screenWidth;
		private static int screenHeight;
		public String bookName = null;
		private static int newlineChar;
		int totalChars;

		long tickCount = 0;
		/**
		 * time of the last key activity
		 */
		long lastInputTime;

		private String buildInfoLine() {
			String x = BookReaderMidlet.getSetting("infobar");
			// Without an "infobar" template the info line is just the clock.
			if (x == null)
				return currentTime();
			int p;
			if ((p = x.indexOf('%')) != -1) {
				int prcExp = 0;
				int mlt = 1;
				// Counts the run of '%' and takes 10 to that power, except that a single '%' means
				// 100. "%%%" gives 1000, so position 1234 of 10000 yields 123.
				while (((p + prcExp) < x.length()) && x.charAt(p + prcExp) == '%') {
					prcExp++;
					mlt *= 10;
				}
				if (mlt == 10)
					mlt = 100; // single % means 2digits
				int curPrc = (int)((long)position * mlt / totalChars);
				String s = Integer.toString(curPrc);
				// Pads to a two-digit whole part: with "%%%", 5% is 50, which becomes "050" and
				// then "05.0".
				while (mlt > 100 && s.length() < prcExp) // a fixed two-digit whole part, as in XX.Y
					s = "0" + s;
				if (s.length() > 2)
					s = s.substring(0, 2) + "." + s.substring(2);
				// Replaces the run except its last '%', which stays as the sign, e.g. "%%%" at
				// 12.3% reads "12.3%".
				x = x.substring(0, p) + s + x.substring(p + prcExp - 1);
			}
			// Only the first 't' is replaced by the time; a '=' left in the result splits the line
			// into left and right text in paint.
			if ((p = x.indexOf('t')) != -1) {
				x = x.substring(0, p) + currentTime() + x.substring(p + 1);
			}
			return x;
		}

		public static final String currentTime() {
			StringBuffer sb = new StringBuffer();
			Calendar c = Calendar.getInstance();
			int val = c.get(Calendar.HOUR_OF_DAY);
			// With "ampm", 13..23 become 1..11 and hour 0 becomes 12; hour 12 is kept.
			if ((val > 12 || val == 0) && BookReaderMidlet.getSetting("ampm") != null)
				val = Math.abs(val - 12); // the hour after midnight is 12
			if (val < 10)
				sb.append('0');
			sb.append(val).append(':');
			val = c.get(Calendar.MINUTE);
			if (val < 10)
				sb.append('0');
			sb.append(val);
			return sb.toString();
		}

		private int readChunk(int pos, int offset, int len) {
			String file;
			int t = 0;
			// A book with a "file" setting is read from storage at pos. Otherwise it comes from
			// resources "/<bookName><n>", each holding one chunk.
			if ((file = BookReaderMidlet.getSetting(bookName + "file")) != null) {
				t = FileUtil.read(file, textBuffer, pos, offset, len);
			}// end of reading from file
			else { // reading from inner resources
				try {
					// seekTo passes chunk-aligned positions, so pos / cnkln is the resource
					// number.
					int cnkln = textBuffer.length >> 1;
					int chunkIndex = pos / cnkln;
					InputStream is = getClass().getResourceAsStream(
							"/" + bookName + chunkIndex);
					t = FileUtil.read(is, textBuffer, offset, cnkln);
					// A two-chunk request continues into the next resource only after a full first
					// chunk; a short read means the book ended.
					if (len > cnkln && t == cnkln) {
						is.close();
						is = getClass().getResourceAsStream(
								"/" + bookName + (chunkIndex + 1));
						t += FileUtil.read(is, textBuffer, offset + cnkln, cnkln);
					}
					is.close();
				} catch (Exception e) {
					// A missing resource or read error reports 0 bytes read.
					t = 0;
				}
			}
			return t;
		}

		TextLayout layout;

		byte[] textBuffer;

		int pageStart; // book offset of the buffer start

		/**
		 * current position in book.
		 */
		int position = 0;

		public final synchronized void seekTo(int pos) {
			// Clamps into 0..totalChars-1. Two-byte text must start on an even offset, so an odd
			// position steps back one byte.
			if (pos < 0)
				pos = 0;
			else if (pos >= totalChars)
				pos = totalChars - 1;

			if (layout.unicode && pos % 2 == 1) // avoid halves
				pos--;

			boolean readAgain = false;
				// false - when move to pos. inside buffer or after
				// when buffer not read at all (pagestart < 0)

			boolean forward = pos > position;

			// check/ensure if data "near" requested pos. is ready
			if (pageStart >= 0) {
				if (pos < pageStart) { // pos before buffer start
					readAgain = true;
				} else { // reading and view area at buffer end
					// bytes in buffer after t pos.(but before end of data)
					int bytesAfterPos = totalChars - pos;
					// how far is t pos. from buffer start
					int lenWoBufStart = pos - pageStart;
					// avail. space after pos.
					int avlSpaceAfterPos = textBuffer.length - lenWoBufStart;
					// A reload is needed only when the book continues past the buffer end and
					// fewer than 2000 buffered bytes follow pos. With a 16384-byte buffer at
					// pageStart 0 and pos 15000 in a 100000-byte book, 1384 bytes remain, so it
					// reloads.
					if (lenWoBufStart + bytesAfterPos > textBuffer.length) {
						if (avlSpaceAfterPos < 2000)
							readAgain = true;
						// else - just enough to avoid reading
					}
				}
			}// end of (pagestart>=0) - ie. data loaded

			position = pos;

			if (pageStart < 0 || readAgain) {
				// Painting the hourglass before the blocking read shows the wait on screen.
				busy = true;
				repaint();
				serviceRepaints();
				int chunkLen = textBuffer.length >> 1;
				// The new window starts at the chunk boundary at or below the position, e.g. 20000
				// with 8192-byte chunks gives 16384.
				int pageAlignedStart = position - position % chunkLen;

				// A move of at most one chunk keeps one half. Forward from pageStart 8192 to 16384
				// copies the upper half (book 16384..24575) down and reads 24576 into the upper
				// half. Backward moves the lower half up and reads the new start into the lower
				// half.
				if (pageStart >= 0
						&& (forward ? (pageAlignedStart - pageStart) : (pageStart - pageAlignedStart)) <= chunkLen) {
					System.arraycopy(textBuffer, forward ? chunkLen : 0, textBuffer,
								forward ? 0 : chunkLen, chunkLen);
					readChunk(pageAlignedStart + (forward ? chunkLen : 0), forward ? chunkLen
							: 0, chunkLen);
				} else
					readChunk(pageAlignedStart, 0, chunkLen << 1);

				pageStart = pageAlignedStart;
				busy = false;
			} // end reading
			// The layout gets the window offset of the position and the end of book data inside
			// the buffer, which can lie beyond the filled part.
			layout.setText(textBuffer, position
					- pageStart, totalChars - pageStart, newlineChar);
			/*
			 * Store maximal position reached in book
			 */
			if (position > BookReaderMidlet.getInt(bookName + "maxpos", 0))
				BookReaderMidlet.setInt(bookName + "maxpos", position);
		}

		Image hourglassImage;
		Image menuIcons;
		int iconWidth;
		int iconSpacing;

		boolean busy;

		private boolean itemByKey;

		private int menuId;
		private int menuSelected;
		private int menuScroll;

		static boolean unicodeMode;

		public final void paint(Graphics g) {
			// Sizes are re-read on each paint; the static fields feed drawBar and the scrolling
			// code.
			screenWidth = getWidth();
			screenHeight = getHeight();
			if (bookName == null) {
				g.drawString("(c) Sample Author", screenWidth >> 1, screenHeight >> 1,
					Graphics.BASELINE | Graphics.HCENTER);
				return;	// skip screen rendering
			} else if (busy && hourglassImage != null) {
				g.drawImage(hourglassImage, screenWidth >> 1,
						screenHeight >> 1,
						Graphics.HCENTER | Graphics.VCENTER);
				return;
			} else {

			// margins: extra space from screen borders
			int mgLeft = BookReaderMidlet.getInt("mgleft", 0);
			int mgRight = BookReaderMidlet.getInt("mgright", 0);
			int mgTop = BookReaderMidlet.getInt("mgtop", 0);
			int mgBottom = BookReaderMidlet.getInt("mgbottom", 0);
			byte[] displayAttribs = layout.fontInfo;

			// infoPos: 3 nothing, 0 and 1 a progress line on different edges, 2 a text info line.
			// A hint forces 2, the menu uses 0, and reading uses "sbpos" while the bar is shown or
			// "sbhide" is unset.
			int infoPos = 3;
			if (hintExpiry != 0) {
				infoPos = 2; // hint overrides all other infoline settings
			} else if (mode == 2) {
				// displayAttribs[3] is the text orientation, 0..3; the menu keeps space for icons
				// on the side where lines begin.
				infoPos = 0;
				// empty space for icons at menu
				if (displayAttribs[3] == 0)
					mgLeft += iconSpacing;
				else if (displayAttribs[3] == 1)
					mgTop += iconSpacing;
				else
					mgBottom += iconSpacing;
			} else if (mode == 0
					&& (showInfoBar || BookReaderMidlet.getSetting("sbhide") == null)) {
				infoPos = BookReaderMidlet.getInt("sbpos", 0);
			}

			// Reserves the bar's thickness on the side that is the bottom for the rotated text: 2
			// pixels for a progress line, one text line plus 1 for the text info line.
			if (infoPos == 1 || infoPos == 2) {
				int underlineWidth = (infoPos == 1 ? 2 : layout.lineHeight + 1);
				if (displayAttribs[3] == 0) {
					if (mgBottom < underlineWidth)
						mgBottom = underlineWidth;
				} else if (displayAttribs[3] == 1) {
					if (mgLeft < underlineWidth)
						mgLeft = underlineWidth;
				} else if (displayAttribs[3] == 2) {
					if (mgRight < underlineWidth)
						mgRight = underlineWidth;
				} else if (displayAttribs[3] == 3) {
					if (mgTop < underlineWidth)
						mgTop = underlineWidth;
				}
			}

			int areaWidth = screenWidth - mgLeft - mgRight;
			int areaHeight = screenHeight - mgTop - mgBottom;

			// fill canvas background
			g.setColor(layout.bgColor);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(layout.fgColor);

			// Draw actual text/menu lines in text area
			g.translate(mgLeft, mgTop);
			g.setClip(0, 0, areaWidth, areaHeight);
			// as we work in rotated coordinates - areaWidth/areaHeight may be
			// inversed
			if (displayAttribs[3] == 0) {
				// Unrotated text runs across the screen width; rotated text runs along the height,
				// so the two measures swap.
				lineWidth = areaWidth;
				ReaderCanvas.areaHeight = areaHeight;
			} else {
				lineWidth = areaHeight;
				ReaderCanvas.areaHeight = areaWidth;
			}

			// Keeps the selection visible: with 5 visible rows, selection 7 and scroll 0, the
			// scroll becomes 3.
			if (mode == 2) {
				if (menuScroll > menuSelected)
					menuScroll = menuSelected;
				else if (menuSelected >= (menuScroll
						+ (ReaderCanvas.areaHeight / layout.lineHeight)))
					menuScroll = menuSelected - (ReaderCanvas.areaHeight / layout.lineHeight) + 1;
			}
			drawText(g);

			// drawText records buffer offsets. Adding pageStart turns them into book positions,
			// which is what autoScrollStep and currentLine expect.
			if (mode == 0) {
				if (secondLineOffset >= 0)
					secondLineOffset += pageStart;
				if (nextPageOffset >= 0)
					nextPageOffset += pageStart;
			} else if (mode == 2) {
				// show selection
				g.setClip(0, 0, screenWidth, screenHeight);
				drawBar(g, 0,
					(menuSelected - menuScroll) * layout.lineHeight,
						(displayAttribs[3] == 0 ? screenWidth : screenHeight) - 1,
						layout.lineHeight, false);
			}

			// paint indicator/infobar
			g.translate(-mgLeft, -mgTop);
			g.setClip(0, 0, screenWidth, screenHeight);
			if (infoPos != 3) {
				// Maps orientations 2 and 3 to 3 and 2, so baseside plus a step gives the matching
				// screen corner.
				int baseside = displayAttribs[3];
				if (baseside >= 2)
					baseside = 5 - baseside;

				// Corners are numbered 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left, as
				// the x/y picks below show. The dotted line runs between edge0 and edge1.
				int edge0 = (baseside + ((infoPos == 0) ? 1 : 3)) % 4;
				int edge1 = (baseside + 2) % 4;

				int x0 = (edge0 == 0 || edge0 == 3)? 0 : screenWidth - 1;
				int x1 = (edge1 == 0 || edge1 == 3)? 0 : screenWidth - 1;

				int y0 = (edge0 == 0 || edge0 == 1)? 0 : screenHeight - 1;
				int y1 = (edge1 == 0 || edge1 == 1)? 0 : screenHeight - 1;

				if (infoPos != 2) {
					g.setStrokeStyle(Graphics.DOTTED);
					g.drawLine(x0, y0, x1, y1);
					g.setStrokeStyle(Graphics.SOLID);

					// The solid part covers the share of the line's signed length that has been
					// read: halfway along a 127-pixel line gives 63. A negative length makes it
					// grow in the other direction.
					int progress = (x1 - x0 + y1 - y0) *
					position / totalChars;
					if (x0 != x1)
						x1 = x0 + progress;
					else
						y1 = y0 + progress;
					g.drawLine(x0, y0, x1, y1);
				} else { // text infoline
					char[] infobarText;
					int leftTextWidth = 0;
					int rightTextWidth = 0;
					int split;
					if (hintExpiry != 0) {
						// In one-byte mode the layout draws alphabet indices, so the hint is
						// encoded to indices and widened to chars one byte each.
						if (displayAttribs[0] == 0) // 1-byte encoding
						{
							byte[] b1 = new byte[ hintText.length() ];
							encodeText(hintText, b1 , 0);
							infobarText = new char[b1.length];
							for (int i = 0; i < infobarText.length; i++ )
								infobarText[i] = (char)(b1[i] & 0xFF);
						} else
							infobarText = hintText.toCharArray();
						split = infobarText.length;
					} else {
						String ibt = buildInfoLine();
						infobarText = ibt.toCharArray();
						// Text after '=' is right-aligned; the '=' itself is never drawn.
						split = ibt.indexOf('=');
						if (split == -1) {
							// no l=r separator: just align left
							split = infobarText.length;
						} else {
							rightTextWidth = layout.charsWidth(infobarText, split + 1,
									infobarText.length - 1 - split);
						}
					}

					leftTextWidth = layout.charsWidth(infobarText, 0, split);
					// When displayAttribs[0] is not 0, the platform draws the text at the screen
					// bottom. Otherwise the layout draws it, with yOfs placing the line along the
					// rotated bottom edge.
					if (displayAttribs[0] != 0) {
						if (leftTextWidth > 0) {
							g.drawChars(infobarText, 0,
									split,
									0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
						}
						if (rightTextWidth > 0)
							g.drawChars(infobarText,
									split + 1, infobarText.length - 1 - split,
									screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);

					} else {
						int rwidth = (baseside == 0 ? screenWidth : screenHeight);
						// if right text specified - shift it to right edge
						int yOfs = displayAttribs[3] == 0 ? (screenHeight - layout.lineHeight) :
							displayAttribs[3] == 2 ? (screenWidth - layout.lineHeight) : 0;
						if (leftTextWidth > 0)
							layout.drawChars(g, infobarText, 0, split, 0, yOfs,
									rwidth, layout.lineHeight);
						if (rightTextWidth > 0)
							layout.drawChars(g, infobarText,
									split + 1, infobarText.length - 1 - split,
									rwidth - rightTextWidth, yOfs,
									rwidth, layout.lineHeight);
						g.setClip(0, 0, screenWidth, screenHeight);
					}

					// draw infoline area markers/borders
					int sW = screenWidth;
					int sH = screenHeight;
					// Rotated screens swap width and height, because drawBar maps these
					// coordinates back.
					if (baseside != 0) {
						sW = screenHeight;
						sH = screenWidth;
					}

					int dY = sH - layout.lineHeight;
					if (leftTextWidth > 0)
						leftTextWidth++;
					if (rightTextWidth > 0)
						rightTextWidth++;
					// The frame fills the width left between the two texts, and the filled bar
					// covers position/totalChars of it.
					int dx = sW - leftTextWidth - rightTextWidth - 1;
					drawBar(g, leftTextWidth, dY, dx,
							layout.lineHeight - 1, false);
					drawBar(g, leftTextWidth, dY,
							dx * position / totalChars, layout.lineHeight, true);
				}
			} // status line/indicator/invisible
		} // not busy
		}

		/**
		 * displays filled/framed bar around covering dimensions.
		 */
		private void drawBar(Graphics g, int dx, int dy, int w, int h, boolean fill) {
			// Coordinates arrive in text space. For orientations 1 and 2 the box is mirrored onto
			// the screen and its width and height swap, e.g. orientation 1 puts it at x =
			// screenWidth - dy - h - 1, y = dx.
			if (layout.fontInfo[3] == 1 || layout.fontInfo[3] == 2) { // vertical orientation
				// flip (swap) dx and dy, width and height
				int a = dx;
				if (layout.fontInfo[3] == 1) {
					dx = screenWidth - dy - h - 1;
					dy = a;
				} else {
					dx = dy;
					dy = screenHeight - a - w - 1;
				}
				a = w;
				w = h;
				h = a;
			}
			if (fill)
				g.fillRect(dx, dy, w, h);
			else
				g.drawRect(dx, dy, w, h);
		}

		public final void run() {
			// The loop ends once thread is null and ticks about every 300 ms; tickCount is the
			// clock for hint expiry.
			while (thread != null) {
				if (isShown()) {
					if (mode == 0) {
						long currentTime = System.currentTimeMillis();

						String idleAction = BookReaderMidlet.getSetting("idle_action");
						// "idle_time" is in minutes (default 30). After that long without keys,
						// "exit" closes the application and an empty action sets the backlight
						// mode to off.
						if (idleAction != null
								&& currentTime - lastInputTime > BookReaderMidlet.getInt(
									"idle_time", 30) * 60000) {
							/* 30 - default time in minutes */
							if ("exit".equals(idleAction)) { // exit
								BookReaderMidlet.exit();
							} else if ("".equals(idleAction)) {
								// turn light off
								backlightMode = 1;
								applyLight();
							}
						}

						// showHint sets the expiry two ticks ahead, so the hint is cleared on the
						// third tick after it appeared.
						if (hintExpiry < tickCount && hintExpiry > 0) {
							hintExpiry = 0;
							repaint();
						}
						if (!autoScrolling) {
							// While a scroll key is held with "contscroll", each tick posts one
							// step. scrolledThisKey stops keyReleased from adding another, and
							// keyReleased calls resetIdle, which clears scrollDirection and ends
							// the repeat.
							if (scrollDirection != 0 && BookReaderMidlet.getSetting("contscroll") != null) {
								final int dir = scrollDirection;
								BookReaderMidlet.display.callSerially(new Runnable() { // the step runs on the event thread, in turn with paint and the keys
									public void run() {
										scrollBy(dir);
										scrolledThisKey = true;
										repaint();
									}
								});
							}
						} else {
							if (nextAutoTime < currentTime)
							{
								// Page mode waits the whole interval per page; line mode spreads
								// it over the visible lines, so 10000 ms over 10 lines steps every
								// 1000 ms.
								if (autoMode == 1)
									nextAutoTime = currentTime + autoInterval;
								else {
									nextAutoTime = currentTime + (autoInterval / (areaHeight / layout.lineHeight));
								}

								BookReaderMidlet.display.callSerially(new Runnable() { // the step runs on the event thread, in turn with paint and the keys
									public void run() {
										if (autoMode != 2)
											autoScrollStep(autoMode == 1);
										if (backlightMode == 2) {
											applyLight();
										}
										repaint();
									}
								});
							}
						}

					} // end of read mode

				} // end of window visible; if window not visible - ignoring

				try {
					Thread.sleep(300);
				} catch (Exception e) { /* No more */}
				tickCount++;
			}
		}

		public final TextBox createTextBox(String label, String value, int constraints, int actn) {
			TextBox tb;
			if (value == null)
				value = ((constraints & TextField.NUMERIC) != 0) ? "0" : "";
			(tb = new TextBox(label, value, 50, constraints)).addCommand(BookReaderMidlet.okCommand);
			tb.addCommand(BookReaderMidlet.backCommand);
			tb.setCommandListener(this);
			// Stored in a static field that commandAction reads when OK is pressed, so only the
			// latest box's purpose is remembered.
			pendingAction = actn;
			BookReaderMidlet.display.setCurrent(tb);
			return tb;
		}

		static int backlightMode;

		/**
		 * Check enabled by user scheme of light and set light state.
		 */
		public final void applyLight() {
			// 0 leaves the backlight to the platform, 1 switches it off, 2 switches it on.
			if (backlightMode == 0)
				return;
			setBacklight(backlightMode == 2);
		}

		public final void setBacklight(boolean lightOn) {
			if (lightOn) {
				Light.setLightOn();
				return;
			}
			Light.setLightOff();
		}

		public final void keyReleased(int keyCode) {
			// With "contscroll" a press only records the direction. A release before the timer
			// scrolled performs the single step, so a short tap still moves once.
			if (scrollDirection != 0
				&&
				!scrolledThisKey
				&&
				BookReaderMidlet.getSetting("contscroll") != null) {
				scrollBy(scrollDirection);
				repaint();
			} else if (mode == 3 && inputPending) {
				returnToReading();
			} else if (showInfoBar) {
				showInfoBar = false;
				repaint();
			}
			resetIdle();
		}

		public final void keyPressed(int keyCode) {
			resetIdle();
			hintExpiry = 0;
			scrollDirection = 0;
			// Mode 3 is a prompt: the lock screen, the key test or statistics.
			if (mode == 3) {
				if (inputKind == 2) {
					// The lock opens after the keys 1, 2, 3 in order: tapCount counts correct
					// keys, and any other key starts again from zero.
					if (keyCode - Canvas.KEY_NUM1 == tapCount) {
						tapCount ++;
					} else {
						tapCount = 0;
					}
					// After unlocking, a stored "loadcode" still has to be entered in a password
					// box.
					if (tapCount == 3) {
						returnToReading();
						if (BookReaderMidlet.getSetting("loadcode") != null) {
							askPassword();
						}
					} else {
						String s;
						if (tapCount == 0) {
							s = UiStrings.unlockPrompt;
							s += "\n_\n";
						} else if (tapCount == 1) {
							s = UiStrings.unlockPrompt;
							s += "\n1_\n";
						} else {
							s = UiStrings.unlockPrompt;
							s += "\n12_\n";
						}
						startInput(s, 2, false);
						// The lock screen keeps the backlight off after every key.
						setBacklight(false);
					}
				} else if (inputKind == 0) {
					// The key test shows each raw key code; only the pound key leaves it.
					if (keyCode == Canvas.KEY_POUND) {
						returnToReading();
					} else {
						startInput(UiStrings.keyCodeLabel + keyCode + "\n"
								+ UiStrings.closeHint, 0, false);
					}
				} else {
					returnToReading();
				}
				repaint();
				return;
			}

			showInfoBar = false;

			int gAction = 0;
			// getGameAction may throw on codes the device does not know; 0 then means no game
			// action.
			try {
				gAction = getGameAction(keyCode);
			} catch (Exception e) {
				// skip
			}
			// Digit, star and pound keys count as themselves when "rawdigits" is set or they map
			// to no game action or one beyond FIRE. actionCode below is the index of the code in a
			// string of digits, star, pound and then the game actions, ordered by orientation.
			// This way rotated text reorders the digits and turns directions relative to the text;
			// a code not in the string gives -1.
			if ((keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9
					|| keyCode == Canvas.KEY_POUND
					|| keyCode == Canvas.KEY_STAR)
					&& (BookReaderMidlet.getSetting("rawdigits") != null
							|| gAction == 0 || gAction > FIRE)) {
				gAction = keyCode;
			}

			// interprete action by keyboard layout
			int actionCode = (mode == 2
					&& gAction >= Canvas.KEY_NUM0 && gAction <= Canvas.KEY_NUM9
							? "0123456789"
							: ((layout.fontInfo[3] == 0) ? "0123456789*#\010\005\001\002\006"
								: ((layout.fontInfo[3] == 1) ? "0369258147*#\010\006\005\001\002"
										: "0741852963*#\010\001\002\006\005")))
						.indexOf(gAction);
			// A verb bound to the raw key code ("codeverb.") wins over bindings by action index.
			String verb = BookReaderMidlet.getSetting("codeverb." + keyCode); //NOT gaction
			if (mode == 2) {
				if (backlightMode == 1) {
					applyLight();
				}
				if ("closemenu".equals(verb)) {
					returnToReading();
				} else { // other keys send to menu handler
					if ("select".equals(verb))
						actionCode = 12;
					handleMenuKey(actionCode);
				}
				repaint();
				return;
			}

			// mapped acodes - only for autoscrolling verbs
			String asVerb;
			// During autoscroll, "as_verb.<index>" bindings replace the normal ones.
			if (autoScrolling
					&& (asVerb = BookReaderMidlet.getSetting("as_verb." + actionCode)) != null) {
				verb = asVerb;
			}
			if (verb == null) {
				verb = BookReaderMidlet.getSetting("keyverb." + actionCode);
			}
			// item.N runs menu item N, up/down/pgup/pgdn set scroll directions 1..4, and select
			// stops autoscroll and opens the root menu.
			if (verb != null) {
				if (verb.startsWith("item.")) {
					selectItem(Integer.parseInt(verb.substring(5)));
				} else if (verb.equals("up")) {
					scrollDirection = 1;
				} else if (verb.equals("down")) {
					scrollDirection = 2;
				} else if (verb.equals("pgup")) {
					scrollDirection = 3;
				} else if (verb.equals("pgdn")) {
					scrollDirection = 4;
				} else if (verb.equals("select")) { // open menu
					autoScrolling = false;
					openMenu(0, 0);
				}

				// Without "contscroll" the step happens at once; with it the timer or the key
				// release performs it.
				if (scrollDirection != 0
						&& BookReaderMidlet.getSetting("contscroll") == null) {
					scrollBy(scrollDirection);
					scrollDirection = 0;
				}
				repaint();
			} // end of command found by keycode
			applyLight();
		}

		boolean scrolledThisKey;

		public final void resetIdle() {
			lastInputTime = System.currentTimeMillis();
			scrollDirection = 0;
			scrolledThisKey = false;
		}

		private synchronized void scrollBy(int scrollDirection) {
			// Directions 2 and 4 go forward and 1 and 3 go back. 3 and 4 move by page and 1 and 2
			// by line, and "inv_scrollby" swaps page and line.
			if (scrollDirection != 1
					&& scrollDirection != 3
					) {
				autoScrollStep(
						(scrollDirection == 4)
						^
						(BookReaderMidlet.getSetting("inv_scrollby") != null));
				return;
			}
			seekBackLines(
					(scrollDirection == 3)
					^
					(BookReaderMidlet.getSetting("inv_scrollby") != null)
				);
		}

		private void seekBackLines(boolean moveBackPage) {
			// At the book start there is nothing earlier to show.
			if (position <= 0)
				return;

			int linesToMove = 1;
			if (moveBackPage) {
				// A page is the visible line count, plus one when "incbotln" shows a partial
				// bottom line and minus one with "spareline", matching drawText.
				linesToMove = areaHeight / layout.lineHeight;
				if (BookReaderMidlet.getSetting("incbotln") != null
						&& (areaHeight % layout.lineHeight) != 0)
					linesToMove ++;
				if (BookReaderMidlet.getSetting("spareline") != null)
					linesToMove--;
			}

			int origPos = position; // we'll need it after seekTo
			// Lines are rebuilt by laying out forward from up to 2000 bytes earlier; seekTo clamps
			// at 0.
			seekTo(position - 2000);

			int[] lineOffs = new int[linesToMove];
			// go forward from page beginning up to actual screen beginning
			int lineNum = 0;
			boolean overlapped = false;

			int lOffs; // cache offs
			// Keeps the starts of the last linesToMove lines that end at or before origPos in a
			// ring buffer. The line running past origPos stops the loop.
			while (true) {
				lOffs = layout.offset + pageStart;

				layout.nextLine(lineWidth);
				if ((layout.offset + pageStart) > origPos)
					break;

				if (lineNum >= lineOffs.length) {
					overlapped = true;
					lineNum = 0;
				}
				lineOffs[lineNum++] = lOffs;
			}

			// lineNum is the next ring slot, which holds the oldest kept line once the ring has
			// wrapped. With a ring of 3 and line starts s0..s4, s3 and s4 overwrite slots 0 and 1,
			// lineNum ends at 2, and s2 (three lines back) is chosen. Without a wrap, fewer lines
			// exist, so the first one is used.
			if ((lineNum -= linesToMove) < 0)
				lineNum = (overlapped)
					? lineOffs.length + lineNum // previous line placed in array end
					: 0;
			System.gc();
			seekTo(lineOffs[lineNum]);
		}

		private void autoScrollStep(boolean byPage) {
			// jump to line start
			if (nextPageOffset != -1)
				seekTo(byPage ? nextPageOffset : secondLineOffset);
		}

		private void loadSettings() {
			// Re-read on every mode change, so menu edits take effect when the next screen opens.
			layout.breakCount = BookReaderMidlet.getInt("tibrcnt", 2);
			layout.hyphenate = BookReaderMidlet.getSetting("hyphenate") != null;
			layout.justify = BookReaderMidlet.getSetting("justify") != null;
		}

		/**
		 * @return current line at screen (from read position)
		 */
		public final String currentLine() {
			// Requires secondLineOffset as a book position, which paint provides in reading mode.
			boolean unicode = BookReaderMidlet.getSetting(bookName + "u") != null; // the book's flag, not the menu's on the layout
			String r = "";
			int o = position - pageStart; // at buffer
			int to = secondLineOffset - position;
			if (o < 0 || to <= 0)
				return r;
			// Takes at most 30 bytes, i.e. 15 chars of two-byte text, and stops early at a line
			// break.
			if (to > 30)
				to = 30;
			int p = 0;
			if (unicode) {
				to >>= 1;
			}
			char[] ba = new char[to]; // buffer array
			while (to-- > 0) {
				int t1;
				if (unicode) {
					t1 = ((textBuffer[o] & 0xFF ) | (textBuffer[o + 1] << 8 ));
				} else {
					t1 = TextLayout.charTable[0xFF & textBuffer[o]];
				}
				if (t1 == '\n' || t1 == '\r')
					break;
				ba[p++] = (char) t1;
				o += unicode ? 2 : 1;
			}
			return new String(ba, 0, p);
		}

		/**
		 * fills byte array with string bytes in current encoding rules
		 *
		 * @param valueBytes array to be filled
		 * @param off
		 *            starting offset to start store data
		 * @return true if a char doesn't exist in the alphabet and the text
		 *         was stored as two-byte chars, false otherwise
		 */
		public final static boolean encodeText(String s, byte[] valueBytes, int off) {
			int t;
			String alphabet = new String(TextLayout.charTable);
			// Writes each char's index in the alphabet as one byte. The first missing char rewinds
			// off by the k bytes already written and rewrites the whole string as two bytes per
			// char, so valueBytes needs room for twice the length.
			for (int k = 0; k < s.length(); k++) {
				if ((t = alphabet.indexOf(s.charAt(k))) < 0) {
					off -= k; // write the two-byte chars from the start
					for (int i = 0; i < s.length(); i++) {
						valueBytes[off++] = (byte) (s.charAt(i) & 0xFF); // lowbyte
						valueBytes[off++] = (byte) (s.charAt(i) >> 8); // hightbyte
					}
					return true;
				} else {
					valueBytes[off++] = (byte) (t & 0xFF);
				}
			}
			return false;

		}

		/**
		 * action performed when a text box is confirmed
		 */
		public static int pendingAction;

		/**
		 * Buffer offsets as recorded by drawText, turned into book positions by paint in reading
		 * mode; -1 until measured.
		 */
		int nextPageOffset;
		int secondLineOffset;

		/**
		 * text of the current hint
		 */
		String hintText;
		/**
		 * Tick count after which run clears the hint; 0 means no hint is shown.
		 */
		long hintExpiry;

		private void showHint(String text) {
			hintText = text;
			hintExpiry = tickCount + 2;
			repaint();
		}

		int mode; // screen 0-reading 2-menu 3-input

		/**
		 * Prompt text encoded for the layout; startInput writes the whole prompt into it.
		 */
		byte[] inputBuffer = new byte[2000];

		private void startInput(String prompt, int kind, boolean pending) {
			this.inputPending = pending;
			// Prompts are drawn from inputBuffer with word wrap mode 2 and '\n' as line break.
			mode = 3;
			inputKind = kind;
			loadSettings();
			layout.unicode = encodeText(prompt, inputBuffer, 0); // encode
			layout.wrapMode = 2;
			layout.setText(inputBuffer, 0, prompt.length()
					<< (layout.unicode ? 1 : 0), '\n');
		}

		private void returnToReading() {
			loadSettings();
			lastInputTime = System.currentTimeMillis();
			// Saves the font chosen in the menu as this book's "cp" before the book's own settings
			// are restored.
			BookReaderMidlet.setInt(bookName + "cp", layout.fontIndex);
			layout.unicode = BookReaderMidlet.getSetting(bookName + "u") != null;
			layout.wrapMode = BookReaderMidlet.getInt("wrap", 2);
			mode = 0;
			// The menu and prompt modes point the layout at other text, so it must be bound to the
			// book window again here.
			layout.setText(textBuffer, position - pageStart,
				totalChars - pageStart, newlineChar);
			repaint();
		}

		private void openMenu(int menuID, int activeIndex) {
			loadSettings(); // new mode - new display parameters
			this.menuId = menuID;
			menuScroll = 0;
			menuSelected = activeIndex;
			itemByKey = false;
			// Menu text is laid out in the global unicodeMode, not the book's encoding.
			layout.unicode = unicodeMode;
			layout.wrapMode = 0; // disable word-wrap
			this.mode = 2;

			repaint();
		}

		private void selectItem(int i) {
			// Items of type 0 or more open that submenu. Other items open their parent menu with
			// themselves selected and run their command; itemByKey lets statistics close on key
			// release.
			short itemType = menuItems[3 * i];
			if (itemType >= 0) {
				openMenu(itemType, 0);

			} else {
				short parent = menuItems[3 * i + 1];
				openMenu(parent, i - menuTable[3 * parent + 1]);
				itemByKey = true;
				if (handleCommand(i) && mode == 2) {
					returnToReading();
				}
			}
		}

		private void handleMenuKey(int k) {
			// Action indexes from keyPressed: 16 moves down and 14 up (both wrap around), 15 goes
			// back to the parent menu or to reading, 12 and 13 pick the selection, and 0..11 pick
			// the item labelled with that key.
			if (k == 16) {
				if (menuSelected < menuTable[menuId * 3 + 2] - 1)
					menuSelected++;
				else
					menuSelected = 0;
			} else if (k == 14) {
				if (menuSelected > 0)
					menuSelected--;
				else
					menuSelected = menuTable[menuId * 3 + 2] - 1;
			} else if (k == 15) {
				short t = menuTable[menuId * 3];
				if (t == -1) { // no parent menu
					returnToReading();
				} else {
					short parent = menuItems[t * 3 + 1];
					openMenu(parent, t - menuTable[3 * parent + 1]);
				}
			} else if (k <= 12 || k == 13) {
				int i = menuSelected;
				if (k < 12) {
					// look for the item marked with the pressed key 0-9*#
					i = -1;
					// Index 10 means '*', 11 means '#', and 0..9 mean their digits.
					int t = k == 11 ? '#'
						: k == 10 ? '*'
						: k > 9 ? -1 : k + '0';
					if (t >= 0) {
						for (int k1 = 0; k1 < menuTable[menuId * 3 + 2]; k1++) {
							short s1 = menuItems[menuTable[menuId * 3 + 1] * 3 + 2 + k1 * 3];
							// An item matches if its text starts with the key's char. Two-byte
							// menu text also needs a zero high byte.
							if (t == menuText[s1] && (!unicodeMode || menuText[s1+1] == 0)) {
								i = k1;
								break;
							}
						}
					}
				}
				if (i >= 0) {
					menuSelected = i;
					// process action now
					i += menuTable[menuId * 3 + 1];
					short t = menuItems[i * 3];
					if (t >= 0) {
						openMenu(t, 0);
					} else if (handleCommand(i) && mode == 2) {
						returnToReading();
					}
				}
			}

			// Leaving the menu saves settings once.
			if (mode != 2)
				BookReaderMidlet.saveSettings(false);
		}

		private boolean listBookmarks() {
			((Screen) BookReaderMidlet.list)
				.setTitle(UiStrings.bookmarksTitle);

			String bm;
			int k = 0;
			// Shows each bookmark's text after the first colon. Rows past the last bookmark are
			// deleted, and no bookmarks returns false so the menu stays open.
			while ((bm = BookReaderMidlet.getSetting(bookName
					+ "bm" + k)) != null) {
				BookReaderMidlet.setListItem(k, bm.substring(bm
						.indexOf(":") + 1), null);
				k++;
			}
			if (k == 0)
				return false;
			// enforce selection back
			BookReaderMidlet.list.setSelectedIndex(0, true);
			while (k < BookReaderMidlet.list.size())
				BookReaderMidlet.list.delete(k);
			BookReaderMidlet.showList(3);
			return true;
		}

		/**
		 *
		 * @param i item index in command group
		 * @return true if command succesfully finished and menu shall be exited.
		 */
		private boolean handleCommand(int i) {
			// Dispatches on the global item index, or on menuId for whole menus. A false success
			// keeps the menu open. isAction stops autoscroll, so menu items that only adjust a
			// setting clear it.
			int k = 0;
			boolean success = true;
			boolean isAction = true;
			applyItemSetting(i); // prepares for restoring last-selected item in groups
			// Item 16 asks for a bookmark name prefilled with the current line; item 17 saves the
			// line directly and fails when it is empty.
			if (i == 18) // view bookmarks
			{
				success = listBookmarks();
			} else if (i == 16) { // new bookmark
				createTextBox(UiStrings.bookmarkTitle,
					currentLine(), TextField.ANY, 8);

			} else if (i == 17) { // add current line as bookmark
				String s = currentLine();
				if (s.length() != 0) {
					saveBookmark(s);
				} else
					success = false;

			} else if (i == 19) { // store position
				BookReaderMidlet.setSetting(bookName + "storedpos",
						Integer.toString(position));
				showHint(UiStrings.savedMessage);
			} else if (i == 20) { // return to stored position
				seekTo(BookReaderMidlet.getInt(bookName + "storedpos",
					position));
			} else if (i == 21) // delete bookmarks
			{
				String t;

				while (BookReaderMidlet.getSetting(t = bookName
						+ "bm" + k) != null) {
					BookReaderMidlet.setSetting(t, null);
					k++;
				}
			}
			// find menu
			else if (menuId == 3) {
				// Search menu: 23 prefills the prompt with the current line, and 24 repeats the
				// last search or prompts when there is none. 25 and 26 are not handled and keep
				// the menu open.
				if (i != 25 && i != 26) {
					String cv = null;
					if (i == 23) {
						cv = currentLine();
						i = 22;
					} else if ((i == 24 || i == 22)
							&& (cv = BookReaderMidlet.getSetting("lastsearch")) == null) {
						cv = "";
						i = 22;
					}

					if (i == 24) {
						findText(cv);
					} else if (i == 22) { // prompt new text
						createTextBox(UiStrings.searchTitle, cv, TextField.ANY, 7);
					}
				} else {
					success = false;
				}
			}
			// light menu
			else if (menuId == 5) {
				// 36 cycles the backlight mode 0, 1, 2, 0, and 37 sets it to 1 (off); the mode is
				// stored as "idlemode".
				if (i == 37 || i == 36) {
					isAction = false;
					if (i == 36) {
						backlightMode++;
						if (backlightMode > 2)
							backlightMode = 0;
					} else {
						backlightMode = 1;
					}
					showHint(backlightMode == 0 ? UiStrings.lightDefault : backlightMode == 2 ? UiStrings.lightOn
							: UiStrings.lightOff);
				}
				applyLight();
				BookReaderMidlet.setInt("idlemode", backlightMode);
			// infoline menu
			} else if (menuId == 8) {
				// 55 cycles the info bar position 0, 1, 2; 56 shows the bar until the next key
				// release.
				isAction = false;
				if (i == 55) { // cycle
					int ssl = BookReaderMidlet.getInt("sbpos", 0) + 1;
					if (ssl > 2)
						ssl = 0;
					BookReaderMidlet.setInt("sbpos", ssl);
				} else if (i == 56) { // show bar infoline
					showInfoBar = true;
				}

			} else if (i == 8) { // send the application to background
				// Draws the hourglass and saves settings; setCurrent(null) then asks the platform
				// to put the application in the background.
				busy = true;
				repaint();
				serviceRepaints();
				BookReaderMidlet.saveSettings(false);
				busy = false;
				Display.getDisplay(BookReaderMidlet.instance).setCurrent(null);
			} else if (i == 1) { // exit
				busy = true;
				repaint();
				serviceRepaints();
				BookReaderMidlet.exit();
			} else if (i == 9) { // lock
				tapCount = 0;
				startInput(UiStrings.unlockPrompt + "\n_",
						2, false);
				setBacklight(false);

			} else if (i == 44) { // cycling word-wrap modes
				// Cycles the word wrap mode through 0..4.
				int ww = BookReaderMidlet.getInt("wrap", 2) + 1;
				if (ww > 4)
					ww = 0;
				BookReaderMidlet.setInt("wrap", ww);

			} else if (i == 10) { // go to start
				seekTo(0);
			} else if (i == 11) { // go to end
				// Binds the layout to the book first, then seeks near the end on an even offset
				// and back one page, so the last page fills the screen.
				returnToReading();
				seekTo(totalChars - 2);
				seekBackLines(true);
			} else if (i == 68) { // idle time
				createTextBox(
						UiStrings.idleTimeTitle,
						Integer.toString(BookReaderMidlet.getInt(
								"idle_time",
								30)), TextField.NUMERIC,
							5);
			} else if (i == 12) { // go to percent
				// The percent box uses pendingAction 4. The absolute-position box uses 3, and its
				// ticker shows the valid range, e.g. "0-99999" for a 100000-byte book.
				createTextBox(UiStrings.percentTitle,
					Integer.toString(position * 100 / totalChars), TextField.NUMERIC,
					4);
			} else if (i == 13) { // go to absolute position
				((Screen) createTextBox(UiStrings.positionTitle,
					Integer.toString(position), TextField.NUMERIC,
					3)).setTicker(new Ticker("0-" + (totalChars - 1)));

			} else if (i == 15) {
				// The book list needs setting "1.0". The current position is saved as this book's
				// "pos" before the list opens, so reopening the book resumes there.
				if (BookReaderMidlet.getSetting("1.0") == null)
					success = false;
				else {
					BookReaderMidlet.instance.fillBookList(false, bookName);
					BookReaderMidlet.setSetting(bookName + "pos",
							Integer.toString(position));
					BookReaderMidlet.showList(0);
				}
			} else if (i == 14) {
				// The part list is offered only when this book has a part "1".
				if (BookReaderMidlet.getSetting(bookName + "1")
						== null)
					success = false;
				else {
					BookReaderMidlet.instance.fillPartList(bookName, null);
					BookReaderMidlet.showList(1);
				}

			} else if (i == 7) {
				String fn;
				FileUtil.browse(
					(fn = BookReaderMidlet.getSetting(bookName + "file")) == null ? bookName
						: fn);

			} else if (i == 61) { // newline char
				// Toggles this book's line-break byte between '\n' and '\r' and stores it under
				// "nl".
				newlineChar = newlineChar == '\n' ? '\r' : '\n';
				BookReaderMidlet.setInt(
					bookName + "nl", newlineChar);
			} else if (menuId == 7) { // charset menu
				// For the current font: 49 sets "invcol.", 50 sets "uicolors.", 47/48 add or
				// subtract one line of spacing, and 45/46 step the font down or up. changeFont
				// applies the result while the hourglass shows.
				try {
					busy = true;
					repaint();
					serviceRepaints();
					System.gc();
					if (i == 49) {
						BookReaderMidlet.setSetting(
								"invcol." + layout.fontIndex, "");
					} else if (i == 50) {
						BookReaderMidlet.setSetting(
								"uicolors." + layout.fontIndex, "");
					} else if (i == 47 || i == 48) { // incr/decr current encoding interline
						int linInc = BookReaderMidlet.getInt(
								"intlin." + layout.fontIndex, 0)
							+ (i == 47 ? 1 : (-1));
						BookReaderMidlet.setInt("intlin."
								+ layout.fontIndex, linInc);
						showHint(Integer.toString(linInc));
					}
					int fontDelta = (i == 45) ? -1 : (i == 46) ? 1 : 0;
					layout.changeFont(fontDelta,
							false);
				} finally {
					busy = false;
				}
			}
			else if (i == 76) {
				startInput(UiStrings.keyTestPrompt + "\n" + UiStrings.closeHint,
					0, false);
			} else if (i == 75) { // statistics
				// Builds a report of time, position, file offset and memory, shown as a type 1
				// prompt that closes on key release when opened by a menu key.
				isAction = false;
				StringBuffer sb = new StringBuffer();

				int partFrom = BookReaderMidlet.getInt(bookName + "from", 0);
				int partTo = BookReaderMidlet.getInt(bookName + "to", 0);
				int fileLength = BookReaderMidlet.getInt(bookName + "total", 0);
				sb.append(currentTime()).append('\n');
				sb.append(UiStrings.positionLabel).append(position).append('/').append(totalChars)
					.append(" (").append(position * 100 / totalChars).append("%)\n");
				if (partFrom != 0 || partTo != fileLength)
					sb.append(UiStrings.filePositionLabel).append(partFrom + position)
					.append('/').append(fileLength).append('\n');
				if (BookReaderMidlet.getSetting(bookName + "1")
					!= null)
					sb.append(UiStrings.partPositionLabel).append(partFrom + position)
					.append('/').append(0).append('\n');
				sb.append("freemem:" + Runtime.getRuntime().freeMemory()).append('\n');
				String s;
				if ((s = System.getProperty("microedition.io.file.FileConnection" +
						".version"))!=null)
					sb.append("file support:").append(s).append('\n');
				sb.append("" + BookReaderMidlet.getSetting("fileaccess.log")).append('\n');
				startInput(sb.toString(), 1,
						itemByKey);
			} else if (menuId == 10) { // autoscroll menu
				// 62 shortens the interval by "as_step" but never to that step or below; 63
				// lengthens it while it is under 30 s. 66 toggles autoscroll, and every other item
				// turns it on. 67 counts as an action, so the check below stops it again.
				isAction = false;
				int as_inc = BookReaderMidlet.getInt("as_step", 1000);
				if (i == 62) {
					if (autoInterval > as_inc)
						autoInterval -= as_inc;
					showHint(Integer.toString(autoInterval));
				} else if (i == 63) {
					if (autoInterval < (30 * 1000))
						autoInterval += as_inc;
					showHint(Integer.toString(autoInterval));
				} else if (i == 67) {
					isAction = true;
				} else if (i == 66) { // start/stop autoscroll
					autoScrolling = !autoScrolling;
				}

				if (i != 66)
					autoScrolling = true;
				autoMode = BookReaderMidlet.getInt("as_type", 0);
				BookReaderMidlet.setInt("as_int",
						autoInterval);
			}
			if (isAction) {
				autoScrolling = false;
			}
			return success;
		}

		int scrollDirection;

		boolean showInfoBar;

		private final void drawText(Graphics g) {
			int offs = 0;
			byte[] displayAttribs = layout.fontInfo;
			// Rows advance by lineHeight; orientation 1 starts at the far side and steps
			// backwards.
			int nextOffs = layout.lineHeight;
			g.setFont(layout.font);
			if (displayAttribs[3] != 0) {
				if (displayAttribs[3] == 1) {
					offs = areaHeight - layout.fontHeight;
					nextOffs = -nextOffs;
				} else {
					offs = 0;
				}
			}
			// "incbotln" adds a partially visible bottom line.
			int linesLeft = areaHeight / layout.lineHeight;
			if (BookReaderMidlet.getSetting("incbotln") != null
					&& (areaHeight % layout.lineHeight) != 0)
				linesLeft ++;

			byte rowsfromBottom = 0;
			int iconStartX = 0;
			int iconStartY = 0;
			int iconIncX = 0;
			int iconIncY = 0;
			int itemId = 0;

			if (mode == 0) {
				// "spareline" makes the next page start at the last visible line, which then
				// reappears at the top.
				rowsfromBottom =
					(byte)
					(BookReaderMidlet.getSetting("spareline") != null
					  ? 1 : 0 );
				nextPageOffset = -1;
				secondLineOffset = -1;
			} else if (mode == 2) {
				if (menuIcons != null) {
					// Icons go on the side reserved in paint, one per row, with positions and
					// steps chosen by orientation.
					iconStartX = -iconSpacing;
					iconStartY = (nextOffs - iconWidth) / 2;
					if (iconStartY < 0)
						iconStartY = 0;
					iconIncX = 0;
					iconIncY = nextOffs;
					if (displayAttribs[3] == 1) {
						iconIncX = nextOffs;
						iconIncY = 0;
						iconStartX = screenWidth + nextOffs + 1 - iconStartY;
						iconStartY = -iconSpacing;
					} else if (displayAttribs[3] == 2) {
						iconStartX = iconStartY;
						iconStartY = screenHeight - iconWidth;
						iconIncX = nextOffs;
						iconIncY = 0;

					}
				}
				itemId = menuTable[3 * menuId + 1] + menuScroll;
				int textEnd = menuText.length;
				if (menuId < 13) // text of the next menu ends this one
				{
					// Menu texts are stored back to back, so the next menu's first item text marks
					// where this menu ends. Line break 10 separates items, and itemId follows the
					// drawn rows.
					textEnd = menuItems[3 * menuTable[3 * (menuId + 1) + 1] + 2];
				}
				layout.setText(menuText, menuItems[3 * itemId + 2], textEnd, 10);
			}

			int savedOffset = layout.offset;
			int t;
			while (linesLeft-- > 0
					&&
					(t = layout.nextLine(lineWidth)) >= 0)
			{
				if (t > 0)
					layout.drawLine(g, t, offs, lineWidth,
							areaHeight);

				if (mode == 0) {
					// end of the first line
					if (secondLineOffset == -1) {
						secondLineOffset = layout.offset;
					}
					if (linesLeft == rowsfromBottom)
						nextPageOffset = layout.offset;

				} else if (mode == 2) {
					int t1;
					if (menuIcons != null && (t1 = iconOffset(itemId)) >= 0) {
						g.setClip(iconStartX, iconStartY, menuIcons.getWidth(),
								menuIcons.getWidth() );
						g.drawImage(menuIcons, iconStartX, iconStartY - t1,
								Graphics.TOP | Graphics.LEFT);
						g.setClip(0, 0, screenWidth, screenHeight);
					}
					iconStartX += iconIncX;
					iconStartY += iconIncY;
				}
				offs += nextOffs;
				itemId++;
			}
			// No next-page offset means the layout ran out of text, so the book end is on screen
			// and counts as reached.
			if (mode == 0
					&& nextPageOffset == -1) {
				BookReaderMidlet.setInt(
					bookName + "maxpos", totalChars);
			}
			// Restores the start offset so the next paint lays out the same page again.
			layout.offset = savedOffset;
		}

		private int iconOffset(int itemId) {
			// Returns the icon's vertical offset in the strip: icon 0 for submenus, 1/2 for a
			// toggle that is set/unset, 3/4 for a chosen/unchosen choice, or -1 for no icon.
			short item = menuItems[3 * itemId];
			int icon = -1;
			String tb = null;
			if (item >= 0) { // navigates to a submenu
				icon = 0;
			} else if (item < -1
					&&
					(tb = BookReaderMidlet.getSetting(itemId
						+ "")) != null) {
				// The item's setting "<itemId>" names what it controls, and a "(r)" suffix is
				// removed first.
				if (tb.endsWith("(r)")) {
					tb = tb.substring(0, tb.length() - 3);
				}
				if (item == -2) { // toggle
					icon = (BookReaderMidlet.getSetting(tb) == null) ? 2
						: 1;
				} else if (item == -3) { // choice
					// A choice reads "param/value" and is chosen when param equals value. A
					// "(null)" suffix also marks it chosen while param is unset.
					int fsep = tb.indexOf('/');
					if (fsep > 0) {
						String param = tb.substring(0, fsep);
						tb = tb.substring(fsep + 1);
						boolean unsupported = tb.endsWith("(null)");
						if (unsupported)
							tb = tb.substring(0, tb.length() - 6);

						String s1 = BookReaderMidlet.getSetting(param);
						if ((s1 == null && unsupported)
							|| tb.equals(s1)) {
							icon = 3;
						} else {
							icon = 4;
						}
					}
				}
			}
			if (icon == -1)
				return -1;

			return icon * iconWidth;
		}

		private void applyItemSetting(int i) {
			String tb;
			// "(r)" items change nothing here. A text without '/' stores an empty string under the
			// named setting; "param/value" stores value, "value(null)" stores value, and
			// "null(null)" removes param.
			if ((tb = BookReaderMidlet.getSetting(i + "")) != null) {
				int fsep;
				if (tb.endsWith("(r)")) {
					return;
				}
				if ((fsep = tb.indexOf('/')) == -1) {
					BookReaderMidlet.setSetting(tb, "");
					return;
				}
				String targetParam = tb.substring(0, fsep);
				tb = tb.substring(fsep + 1);
				String defValue;
				if (tb.equals("null(null)"))
					defValue = null;
				else if (tb.endsWith("(null)")) {
					defValue = tb.substring(0, tb.length() - 6);
				} else
					defValue = tb;
				BookReaderMidlet.setSetting(targetParam, defValue);
			}
		}

		/**
		 * return to reading when the key is released
		 */
		boolean inputPending;

		/**
		 * 0 key test, 1 statistics, 2 lock screen.
		 */
		int inputKind;
		int tapCount;

		/**
		 * The run loop continues while this is not null.
		 */
		Thread thread;

		/**
		 * auto-scroll interval in milliseconds
		 */
		int autoInterval;
		/**
		 * auto-scroll mode:
		 *      0: scroll line by line,
		 *      1: scroll page by page,
		 *      2: no scrolling, screen is only refreshed
		 */
		int autoMode;
		/**
		 * time of the next auto-scroll step
		 */
		long nextAutoTime;

		/**
		 * Only the timer thread acts on this; any menu action (isAction) clears it.
		 */
		boolean autoScrolling;

		/**
		 * Three shorts per menu: parent item index (-1 at the root), first item index, item count.
		 * Three per item: type (0 or more opens that menu, -2 toggle, -3 choice), parent menu,
		 * start of its text in menuText.
		 */
		static short[] menuTable;
		static short[] menuItems;
		static byte[] menuText;
}
