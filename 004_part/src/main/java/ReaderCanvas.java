/*
 * Shows a book page by page on a full-screen canvas and turns key presses into scrolling, menu
 * actions, dialogs and text searches. Text is read in fixed-size chunks into a two-half byte
 * buffer by seekTo, and the shared TextLayout is pointed at it. paint and drawLines then record
 * where the second line and the next page start, and forward scrolling depends on those values. A
 * background thread wakes every 300 ms and posts continuous-scroll and auto-scroll steps to the
 * event thread. The same layout is repointed at the menu text or an input message whenever the
 * mode changes, so every mode switch goes through returnToReading, openMenu or startInput.
 */
import com.motorola.funlight.FunLight;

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
 * Keeps all reading state in one instance; the static page and screen sizes are refreshed on each
 * paint and read by the scrolling code.
 */
public final class ReaderCanvas extends Canvas
implements Runnable, CommandListener
{
/**
 * Shared by the book, menu and input views; each mode switch resets its text, encoding and wrap
 * mode.
 */
TextLayout layout;

int bufferBase; // position of buffer[0], or -1 if nothing loaded
/**
 * Absolute byte offset of the top line within the book's range, clamped by seekTo.
 */
int position = 0;
/**
 * Two chunks long: seekTo fills it either whole or one half at a time.
 */
byte buffer[];
private static int pageHeight;
private static int lineWidth;
private static int screenWidth;
private static int screenHeight;
public String bookName = null;
/**
 * Byte value handed to the layout as the line-break character; it is toggled between 0x000a and
 * 0x000d.
 */
private static int lineBreak;

/**
 * Number of bytes between the book's "from" and "to" settings; every percentage and progress bar
 * divides by it.
 */
int totalSize;

/**
 * Counts 300 ms wake-ups of run and is the clock for message timeouts.
 */
long tick = 0;

long lastInputTime;
int mode;
/**
 * mode starts at -1 and stays so until a book is opened, so run does nothing before that.
 */
static final int VIEW = 0, INPUT = 3, MENU = 2;
/**
 * Holds the encoded text shown in INPUT mode; a string needing UTF-16 can use at most half of it.
 */
byte inputBuffer[] = new byte[2000];
/**
 * When set, the input view closes on the next key release and not on a key press.
 */
boolean closeOnRelease;
/**
 * 0 shows key codes, 1 shows the info text, 2 is the lock screen.
 */
int inputType;
/**
 * How many of the unlock digits 1, 2, 3 have been typed in order.
 */
int digitCount;
Thread thread;
/**
 * 1 scrolls a page per interval, 2 scrolls nothing and only refreshes the backlight, other values
 * scroll a line per share of the interval.
 */
int autoScrollType;
int autoScrollInterval;
boolean autoScrolling;
/**
 * Tells commandAction which dialog a TextBox belongs to, since all boxes share this listener.
 */
public static int dialogKind;
/**
 * 0 leaves the light alone, 1 switches it off, 2 keeps it on by flashing it again on each
 * auto-scroll step.
 */
static int backlightMode;

/**
 * Both hold buffer-relative offsets while drawLines runs and absolute offsets once paint adds
 * bufferBase; -1 means no page has been laid out yet.
 */
int nextPageStart;
int secondLineStart;
Image hourglassImage;
Image menuIcons;
int iconSize;
int iconSpacing;
/**
 * While set, paint draws only the hourglass.
 */
boolean busy;
static boolean unicodeMode;
/**
 * Three shorts per menu: the item that opens it (-1 for the top menu), the index of its first
 * item, and its item count.
 */
static short menuTable[];

// three shorts per menu item
static short menuItems[];
static byte menuText[];
/**
 * Set once a continuous-scroll step has run, so keyReleased does not add a step of its own.
 */
boolean scrollFired;
long autoScrollDeadline;
long messageUntil;
String message;
int scrollDirection;
boolean statusVisible;
/**
 * Set when a menu command came from a hot key, so an info screen opened by it closes on key
 * release.
 */
private boolean openedByShortcut;

private int menuId;
private int selectedItem;
private int menuScroll;

/**
 * Starts the background thread at once; run does nothing until a book sets mode to VIEW.
 */
public ReaderCanvas()
{
layout = new TextLayout();
if (BookReaderMidlet.getSetting("nofullscreen") == null)
	setFullScreenMode(true);
hourglassImage = BookReaderMidlet.loadImage("/hourglass.png");
menuIcons = BookReaderMidlet.loadImage("/menuicons.png");
if (menuIcons != null) {
	iconSize = menuIcons.getWidth();
	iconSpacing = iconSize + 1;
}
// chunksize comes from settings; half the buffer is one chunk, so h in seekTo and readChunk equals
// chunksize.
buffer = new byte[2 * BookReaderMidlet.getInt("chunksize", 0)];
mode = -1;
autoScrollInterval = BookReaderMidlet.getInt("as_int", 10000);
autoScrollType = BookReaderMidlet.getInt("as_type", 0);
thread = new Thread(this);
thread.start();
busy = false;
}

/**
 * ident is used as a prefix for every per-book setting key; callers pass the selected id followed
 * by ".".
 */
public final void openBook(String ident) {
noteActivity();
messageUntil = 0;
bookName = ident;
// The encoding flag must be set before seekTo, which uses it to keep positions on even bytes.
layout.unicode = (BookReaderMidlet.getSetting(bookName + "u" ) != null);
layout.fontIndex = BookReaderMidlet.getInt(bookName + "cp", 0);
layout.changeFont(0, true);
lineBreak = BookReaderMidlet.getInt(bookName + "nl", 10);
totalSize = BookReaderMidlet.getInt(bookName + "to", 0) - BookReaderMidlet.getInt(bookName + "from", 0);
// Marks the buffer empty so seekTo loads it whole no matter where the book was.
bufferBase = -1;
position = 0;
seekTo(BookReaderMidlet.getInt(bookName + "pos", 0));
autoScrolling = false;
autoScrollDeadline = 0;
BookReaderMidlet.setSetting("lasttext", bookName);
returnToReading();
nextPageStart = -1;
secondLineStart = -1;
backlightMode = BookReaderMidlet.getInt("idlemode", 0);
updateBacklight();
}

/**
 * Numeric entry is offered only when every character of the stored code is a digit; any other
 * character drops NUMERIC from the flags.
 */
public final void askPassword()
{
String val = BookReaderMidlet.getSetting("loadcode");
int flags = TextField.PASSWORD | TextField.NUMERIC;
for (int i = 0; i < val.length(); i++) {
	if (val.charAt(i) < '0' || val.charAt(i) > '9') {
		flags -= TextField.NUMERIC;
		break;
	}
}
showTextBox(UiStrings.passwordTitle, "", flags, 1).removeCommand(BookReaderMidlet.cancelCommand); // don't allow Menu in TextField

}

/**
 * Returns true and moves to the match, or returns false and goes back to where the search began.
 * The search starts one byte after the current position, runs to the end, and with search_wrap set
 * goes once more from 0 up to the start.
 */
public final boolean findText(String str) {
if (str.length() == 0)
	return false;
// a character outside the code table makes the whole text UTF-16, two bytes a character
boolean unicode = BookReaderMidlet.getSetting(bookName + "u") != null;
// The trial encode into a scratch array only decides the pattern length: one byte per character,
// or two when the book is UTF-16 or a character is outside the table.
byte find[] = new byte[str.length() << (unicode || encodeText(str, new byte[str.length() << 1], 0) ? 1 : 0)];
if (unicode) // the book's text is UTF-16: so is the pattern
	for (int i = 0; i < str.length(); i++) {
		// Low byte first, matching the byte order encodeText and currentLine use for UTF-16.
		find[i << 1] = (byte)str.charAt(i);
		find[(i << 1) + 1] = (byte)(str.charAt(i) >> 8);
	}
else
	encodeText(str, find, 0);
boolean caseSensitive = BookReaderMidlet.getSetting("search_casesens") != null, wrap = BookReaderMidlet.getSetting("search_wrap") != null;
if (!caseSensitive) {
	// Case folding maps each pattern byte through the same table later used on the text bytes, so
	// both sides are compared in folded form.
	byte tab[] = BookReaderMidlet.lowerCaseTable; 
	for (int i = 0; i < find.length; i++)
		find[i] = (byte) (0xFF & tab[0xff & find[i]]);
}
int start = position;
int findPos = start + 1;
int endPos = totalSize;
int findIndex = 0;
byte b[] = buffer;
int bEnd = 0;
int bIndex = 0;
// seekTo raises maxpos on every reload; the old value is saved here and written back after the
// scan.
int reached = BookReaderMidlet.getInt(bookName + "maxpos", 0);
for (;;) {
	if (findPos >= endPos) {
		// The endPos test lets the wrap happen only once: after it endPos is start, and reaching
		// it again ends the loop.
		if (wrap && endPos == totalSize) {
			findPos = 0;
			findIndex = 0;
			endPos = start;
		} else
			break;
	}
	// When the index leaves the loaded bytes, the buffer is reloaded at findPos and the index
	// recomputed; bEnd stops at the book's end or the buffer's end.
	if (bIndex >= bEnd || bIndex < 0) {
		seekTo(findPos);
		bEnd = totalSize - bufferBase;
		if (bEnd > b.length)
			bEnd = b.length;
		bIndex = findPos - bufferBase;
	}
	if (caseSensitive ? b[bIndex] == find[findIndex] : BookReaderMidlet.lowerCaseTable[ b[bIndex] & 0xFF ] == find[findIndex]) {
		findIndex++;
		if (findIndex == find.length)
			break;
	} else { // the next try starts one byte past the start of this one
		// Naive matching: for pattern "aab" against "aaab", the mismatch at the third byte steps
		// back two bytes and the next try begins one byte later.
		findPos -= findIndex;
		bIndex -= findIndex;
		findIndex = 0;
	}
	findPos++;
	bIndex++;
}
boolean found = false;
if (findIndex == find.length) {
	// The loop breaks before findPos is advanced, so findPos is the last matched byte: a 2-byte
	// pattern ending at 11 gives start 10.
	start = findPos - findIndex + 1;
	found = true;
}
BookReaderMidlet.setInt(bookName + "maxpos", reached); // the scan reached no page
seekTo(start);
return found;
}

/**
 * The password screen allows two tries: a wrong code first clears the box and adds a ticker, and a
 * wrong code while the ticker is shown exits the program.
 */
public final void handleTextBox(TextBox textBox) {
if (textBox.getString().equals(BookReaderMidlet.getSetting("loadcode"))) {
	if (bookName != null) {
		BookReaderMidlet.display.setCurrent(this);
	} else {
		BookReaderMidlet.instance.showMainScreen();
	}
	return;
}
if (textBox.getTicker() == null) {
	textBox.setString("");
	textBox.setTicker(new Ticker(UiStrings.wrongPassword));
	return;
}
BookReaderMidlet.exit();
}

/**
 * Bookmarks are stored under bm0, bm1 and so on as "position:name"; the new one takes the first
 * free index, so removing one in the middle would hide those after it from this scan and from the
 * list.
 */
private void saveBookmark(String name) {
	int index = 0;	
	while (BookReaderMidlet.getSetting(bookName + "bm" + index) != null) {
		index++;
	}
	BookReaderMidlet.setSetting(bookName + "bm" + index, Integer.toString(position) + ':' + name);
	BookReaderMidlet.display.setCurrent(this);
	setMessage(UiStrings.savedMessage);	
}


/**
 * TextBoxes are told apart by dialogKind, lists by listMode: 0 books, 1 parts and 3 bookmarks
 * select by row index, 2 picks a file name.
 */
public final void commandAction(Command command, Displayable d)
{
if (!d.isShown())
	return;
if (d instanceof TextBox) {
	TextBox textBox = (TextBox)d;
		if (command == BookReaderMidlet.okCommand) {
	// dialogKind 5 is the idle time in minutes; an empty entry keeps the old value.
	if (dialogKind == 5) {
		if ((textBox.getString().length()) > 0)
			BookReaderMidlet.setSetting("idle_time", textBox.getString());
		BookReaderMidlet.display.setCurrent(this);
	} else if (dialogKind == 8) { // bookmarks
		if (textBox.getString().length() > 0) {
			saveBookmark(textBox.getString());
		}
	} else if (dialogKind == 7) { // search
		if (findText(textBox.getString())) {
			BookReaderMidlet.setSetting("lastsearch", textBox.getString());
			BookReaderMidlet.display.setCurrent(this);
		} else
			textBox.setTitle(UiStrings.notFound);
	} else if (dialogKind == 1) { // password
		handleTextBox(textBox);
	} else if (dialogKind == 4 || dialogKind == 3) {
		if (textBox.getString().length() > 0) {
			int pos = Integer.parseInt(textBox.getString());
			// For a percentage the entry becomes a byte offset: 50 in a book of 8000 bytes gives
			// 4000.
			if (dialogKind == 4)
				pos = pos * totalSize / 100;
			seekTo(pos);
		}
		BookReaderMidlet.display.setCurrent(this);
	}
	} else
	BookReaderMidlet.display.setCurrent(this);
	return;
	
}
if (command == List.SELECT_COMMAND || command == BookReaderMidlet.selectCommand) {
	String sel = null;
	if ((BookReaderMidlet.listMode == 0) || (BookReaderMidlet.listMode == 1) || (BookReaderMidlet.listMode == 3))
		sel = Integer.toString(BookReaderMidlet.list.getSelectedIndex());
	else
		sel = FileUtil.selectedName(
				(command == BookReaderMidlet.selectCommand) ? List.SELECT_COMMAND : command
				);
	// check if book file still exists
	if (sel != null) {
		// Only a book row can point at a file that has since gone; such a selection is dropped and
		// the list stays shown.
		if (BookReaderMidlet.listMode == 0) { // a book's row, not a part's or a bookmark's
			String file = BookReaderMidlet.getSetting(sel + ".file");
			if (file != null && !FileUtil.exists(file))
				sel = null;
		}
	}
	if (sel != null) {
		if (BookReaderMidlet.listMode == 0 || BookReaderMidlet.listMode == 2) {
			// Re-selecting the open book skips openBook, keeping the current position.
			if (!(sel + ".").equals(bookName))
				openBook(sel + ".");
		} else if (BookReaderMidlet.listMode == 1 || BookReaderMidlet.listMode == 3) {
			if ((BookReaderMidlet.listMode == 3))
				sel = "bm" + sel;
			// Parts and bookmarks both store "position:..." values; only the number before the
			// colon is used.
			String bm = BookReaderMidlet.getSetting(bookName + sel);
			seekTo(Integer.parseInt(bm.substring(0, bm.indexOf(":"))));
		}
		BookReaderMidlet.display.setCurrent(this);
	}
	return;
}
if (command == BookReaderMidlet.backCommand) {
	if (BookReaderMidlet.listMode == 2) {
		// In the file browser Back returns to the reader only when the browser reports an empty
		// name and a book is open; otherwise it falls through to the exit check.
		if ("".equals(FileUtil.selectedName(command)) && bookName != null) {
			BookReaderMidlet.display.setCurrent(this);
			return;
		}
	} else {
		BookReaderMidlet.display.setCurrent(this);
		return;
	}
}
if (command == BookReaderMidlet.exitCommand) {
	// Clearing lasttext stops the last book from being reopened next time.
	if (BookReaderMidlet.listMode == 0 || BookReaderMidlet.listMode == 2)
		BookReaderMidlet.setSetting("lasttext", null);
	BookReaderMidlet.exit();
}

}

/**
 * Builds the status text from the infobar setting, or shows only the time when it is unset. A run
 * of n '%' signs becomes position scaled by 10 to the power n, with one '%' treated like two. The
 * last '%' stays as the sign, so "%%%" at byte 123 of 1000 reads "12.3%". The first 't' is
 * replaced by the time.
 */
private String infoBarText()
{
	String text;
	if ((text = BookReaderMidlet.getSetting("infobar")) == null)
		return currentTime();
	int i;
	if ((i = text.indexOf('%')) != -1) {
		int n = 0;
		int m = 1;
		for (; i + n < text.length(); n++, m = m*10)
			if (text.charAt(i + n) != '%')
				break;
		// A single % and a double %% both give a whole percent.
		if (m == 10) m = 100;
		// display integer percent = position * m / totalSize
		String ps = Integer.toString((int)(((long)position * m) / totalSize));
		// Position 5 of 1000 with "%%%" gives "5", padded to "005" and shown as "00.5".
		while (m > 100 && ps.length() < n) // a fixed two-digit whole part, as in XX.Y
			ps = "0" + ps;
		if (ps.length() > 2) 
			ps = ps.substring(0, 2) + '.' + ps.substring(2);
		// replace the run of % with the percent value
		text = text.substring(0, i) + ps + text.substring(i + n - 1);
	}
	if ((i = text.indexOf('t')) != -1) {
		text = text.substring(0, i) + currentTime() + text.substring(i + 1);
	}
	return text;
}

static
public final String currentTime()
{
	StringBuffer buffer = new StringBuffer();
	Calendar calendar = Calendar.getInstance();
	int i;
	if (((i = calendar.get(Calendar.HOUR_OF_DAY)) > 12 || i == 0) && BookReaderMidlet.getSetting("ampm") != null)
		i = Math.abs(i - 12); // the hour after midnight is 12
	if (i<10) buffer.append('0');
	buffer.append(i).append(':');
	if ((i = calendar.get(Calendar.MINUTE)) < 10)
		buffer.append('0');
	buffer.append(i);
	return buffer.toString();
}	

// Read len raw bytes from chapter file at position/start to buffer at offset
// Return number of bytes read.
private int readChunk(int position, int offset, int len)
{
	int sz;
	String chapter = BookReaderMidlet.getSetting(bookName + "file");
	if (chapter != null) {
		sz = FileUtil.read(chapter, buffer, position, offset, len);
	} else {
		try {
			InputStream is;
			int h = buffer.length >> 1;
			// position is a multiple of h here, so chunk is the exact resource index.
			int chunk = position / h; 
			is = this.getClass().getResourceAsStream("/" + bookName + chunk);
			sz = FileUtil.read(is, buffer, offset, h);
			if (len > h && sz == h) {
				is.close();
				is = this.getClass().getResourceAsStream("/" + bookName + (chunk + 1));
				sz += FileUtil.read(is, buffer, offset + h, h);
			}
			is.close();
		} catch (Exception ex) {
			sz = 0;
		}
	}
	return sz;
}

// Read buffer and layout text from given position.
public final synchronized void seekTo(int pos) {
    if (pos < 0)
        pos = 0;
    else if (pos >= totalSize)
        pos = totalSize - 1;
    // keep two-byte characters aligned
    if (layout.unicode && pos % 2 == 1)
        pos--;
    int reload = 0x00000000;
	// Compared with the old position before it is overwritten; this picks which half to keep when
	// shifting.
	boolean forward = pos > this.position;
    if (bufferBase >= 0) {
        if (pos < bufferBase)
            reload = 0x00000001;
        else {
            int k = pos - bufferBase;
            // No reload is needed while the rest of the book fits in the buffer from pos on.
            if (k + (totalSize - pos) > buffer.length)
                // buffer too short
                reload = (buffer.length - k < 0x000007d0 ? 0x00000001 : 0x00000000);
        }
    }
	this.position = pos;
    if (bufferBase < 0 || reload != 0x00000000) {
		// load buffer
		busy = true;
		repaint();
		serviceRepaints();
		int h = buffer.length >> 1;
		int chunkBase = position - (position % h);
		// A jump of more than one chunk, or an empty buffer, refills both halves.
		if (bufferBase < 0 || (forward ? chunkBase - bufferBase : bufferBase - chunkBase) > h) {
			readChunk(chunkBase, 0, h << 1);
		} else {
			System.arraycopy(buffer, forward ? h : 0, buffer, forward ? 0 : h, h);
			readChunk(chunkBase + (forward ? h : 0), forward ? h : 0, h);
		} 
		bufferBase = chunkBase;
		busy = false;
    }
	// Text is laid out from pos to the book's end or the buffer's end, whichever the layout
	// reaches first.
	layout.setText(buffer, position - bufferBase, totalSize - bufferBase, lineBreak);
	if (position > BookReaderMidlet.getInt(bookName + "maxpos", 0))
		BookReaderMidlet.setInt(bookName + "maxpos", position);
}

/**
 * Draws the text or menu inside margins, then an optional status line or thin progress line.
 * infoSide is 3 for none, 2 for a text line with bar, 1 for a thin line, and 0 for a line beside
 * the menu. fontInfo[3] rotates the page: 0 draws upright, other values draw the lines along the
 * screen height.
 */
public final void paint(Graphics g)
{
screenWidth = getWidth();
screenHeight = getHeight();
if (bookName == null) {
	g.drawString("(c) Example Studio", screenWidth>>1, screenHeight>>1, Graphics.HCENTER | Graphics.BASELINE);
	return;
}
if (busy && hourglassImage != null) {
	g.drawImage(hourglassImage, screenWidth>>1, screenHeight>>1, Graphics.HCENTER | Graphics.VCENTER);
	return;
}
int mgLeft = BookReaderMidlet.getInt("mgleft", 0), mgRight = BookReaderMidlet.getInt("mgright", 0), mgTop = BookReaderMidlet.getInt("mgtop", 0),
	   mgBottom = BookReaderMidlet.getInt("mgbottom", 0);

int orient = layout.fontInfo[3], infoSide = 3;
if (messageUntil != 0)
	infoSide = 2;
else if (mode == MENU) {
	// In menu mode the margin on the icon side grows by one icon plus a pixel.
	infoSide = 0;
	// leave room for menu icons
	if (orient == 0)
		mgLeft += iconSpacing;
	else if (orient == 1)
		mgTop += iconSpacing;
	else
		mgBottom += iconSpacing;
}
else if (mode == VIEW && (statusVisible || (BookReaderMidlet.getSetting("sbhide") == null)))
	infoSide = BookReaderMidlet.getInt("sbpos", 0);


if (infoSide == 1 || infoSide == 2) {
	// A thin line needs 2 pixels; a text line needs a line height plus 1, on the screen edge that
	// is the bottom of the rotated page.
	int d = infoSide == 1 ? 2 : layout.lineHeight + 1;
	if (orient == 0 && mgBottom < d)
		mgBottom = d;
	else if (orient == 1 && mgLeft < d)
		mgLeft = d;
	else if (orient == 2 && mgRight < d)
		mgRight = d;
	else if (orient == 3 && mgTop < d)
		mgTop = d;
}
int clipW = screenWidth - mgLeft - mgRight, clipH = screenHeight - mgTop - mgBottom;
g.setColor(layout.bgColor);
g.fillRect(0, 0, screenWidth, screenHeight);
g.setColor(layout.fgColor);
g.translate(mgLeft, mgTop);
g.setClip(0, 0, clipW, clipH);
if (orient == 0) {
	lineWidth = clipW;
	pageHeight = clipH;
} else {
	lineWidth = clipH;
	pageHeight = clipW;		
}
if (mode == MENU) {
	// Keeps the selected row on screen: with 8 rows visible, selecting row 10 sets the scroll to
	// 3.
	if (menuScroll > selectedItem)
		menuScroll = selectedItem;
	else if (selectedItem >= menuScroll + pageHeight/layout.lineHeight)
		menuScroll = selectedItem - pageHeight/layout.lineHeight + 1;
}
drawLines(g);
if (mode == VIEW) {
	// drawLines left these relative to the buffer; making them absolute here lets scrollForward
	// pass them straight to seekTo.
	if (secondLineStart >= 0) secondLineStart += bufferBase;
	if (nextPageStart >= 0) nextPageStart += bufferBase;
} else if (mode == MENU) {
	g.setClip(0, 0, screenWidth, screenHeight);
	drawBar(g, 0, (selectedItem-menuScroll) * layout.lineHeight, (orient == 0 ? screenWidth : screenHeight) - 1, layout.lineHeight, false);
}
g.translate(-mgLeft, -mgTop);
g.setClip(0, 0, screenWidth, screenHeight);
if (infoSide == 3) return;
// Maps the orientation to a screen corner and picks the border and end corners, so the thin line
// runs along one edge in reading direction.
int quadrant = (orient < 2) ? orient : 5 - orient;
int borderSide = (quadrant + (infoSide == 0 ? 1 : 3)) % 4;
int endSide = (quadrant + 2) % 4;
int x1 = (borderSide == 0 || borderSide == 3) ? 0 : screenWidth - 1;
int x2 = (endSide == 0 || endSide == 3) ? 0 : screenWidth - 1;
int y1 = (borderSide == 0 || borderSide == 1) ? 0 : screenHeight - 1;
int y2 = (endSide == 0 || endSide == 1) ? 0 : screenHeight - 1;
if (infoSide == 2) {

    int leftLength = 0;
    int w2 = 0; // width of the right-hand part after '='
    String txtStr;
    char txt[];
    if (messageUntil != 0) {
        // fontInfo[0] of 0 selects the layout's own glyph drawing, which needs code-table bytes
        // widened to chars; other fonts draw the Java string directly.
        if (layout.fontInfo[0] == 0) {
            byte[] b = new byte[message.length()];
            encodeText(message, b, 0);
            txt = new char[b.length];
            for (int i = 0; i < txt.length; i++)
                txt[i] = (char)(0xFF & b[i]);
        } else
            txt = message.toCharArray();
        leftLength = txt.length;
    } else {
        txtStr = infoBarText();
        txt = txtStr.toCharArray();
        // An '=' splits the status text into a left-aligned and a right-aligned part, with the bar
        // between them.
        if ((leftLength = txtStr.indexOf('=')) == -1)
            leftLength = txt.length;
        else
            w2 = layout.charsWidth(txt, leftLength + 1, txt.length - 1 - leftLength);
    }
    int w1 = layout.charsWidth(txt, 0, leftLength);
    if (layout.fontInfo[0] != 0) {
        if (w1 > 0) g.drawChars(txt, 0, leftLength, 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
        if (w2 > 0) g.drawChars(txt, leftLength + 1, txt.length - 1 - leftLength, screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
    } else {
        int drawWidth = orient == 0 ? screenWidth : screenHeight;
        int y = orient == 0 ? screenHeight - layout.lineHeight : (orient == 2 ? screenWidth - layout.lineHeight : 0);
        if (w1 > 0)
            layout.drawChars(g, txt, 0, leftLength, 0, y, drawWidth, layout.lineHeight);
        if (w2 > 0)
            layout.drawChars(g, txt, leftLength + 1, txt.length - 1 - leftLength, drawWidth - w2, y, drawWidth, layout.lineHeight);
		g.setClip(0, 0, screenWidth, screenHeight);
    }
    int w = screenWidth;
    int h = screenHeight;
    if (orient != 0) {
        w = screenHeight;
        h = screenWidth;
    }
    h = h - layout.lineHeight;
    if (w1 > 0) w1++;
    if (w2 > 0) w2++;
    int barW = w - w1 - w2 - 1;
    drawBar(g, w1, h, barW, layout.lineHeight - 1, false);
    // The filled part is barW scaled by progress: a 100-pixel bar at byte 250 of 1000 fills 25
    // pixels.
    drawBar(g, w1, h, barW * position / totalSize, layout.lineHeight, true);
} else {
	g.setStrokeStyle(Graphics.DOTTED);
	g.drawLine(x1, y1, x2, y2);
	g.setStrokeStyle(Graphics.SOLID);
	// Only one of the two differences is non-zero for an edge line, so len is that edge's length
	// scaled by progress.
	int len = ((x2 - x1 + y2 - y1) * position) / totalSize;
	if (x1 != x2)
		x2 = x1 + len;
	else
		y2 = y1 + len;
	g.drawLine(x1, y1, x2, y2);
}
}

/**
 * Takes coordinates of an upright page and turns them to match fontInfo[3] values 1 and 2,
 * swapping width and height so the bar runs along the rotated line.
 */
private void drawBar(Graphics g, int x, int y, int w, int h, boolean solid) {
	
if (layout.fontInfo[3] == 1 || layout.fontInfo[3] == 2) {
	int c = x;
	if ((layout.fontInfo[3] & 0xFF) == 1) {
		x = screenWidth - y - h - 1;
		y = c;
	} else {
		x = y;
		y = screenHeight - c - w - 1;
	}
	c = w;
	w = h;
	h = c;
}
if (solid)
	g.fillRect(x, y, w, h);
else
	g.drawRect(x, y, w, h);
}

/**
 * Wakes every 300 ms and only acts while the canvas is shown in VIEW mode. Scroll steps go through
 * callSerially, so they never overlap paint or key handling. After idle_time minutes without
 * input, idle_action "exit" quits and an empty idle_action switches the light off.
 */
public final void run() {
while (thread != null) {
	if (isShown() && mode == VIEW) {
		long now = System.currentTimeMillis();
		String s;
		if ((s = BookReaderMidlet.getSetting("idle_action")) != null
				&& (now - lastInputTime) > (BookReaderMidlet.getInt("idle_time", 30) * 60000)) {
			if ("exit".equals(s)) {
				BookReaderMidlet.exit();
			} else if ("".equals(s)) {
				backlightMode = 1;
				updateBacklight();
			}
		}
		if (messageUntil < tick && messageUntil > 0) {
			messageUntil = 0;
			repaint();
		}
		if (!autoScrolling && scrollDirection != 0 && BookReaderMidlet.getSetting("contscroll") != null) {
			final int dir = scrollDirection;
			BookReaderMidlet.display.callSerially(new Runnable() { // the step runs on the event thread, in turn with paint and the keys
				public void run() {
					scrollBy(dir);
					scrollFired = true;
					repaint();
				}
			});
		} else if (autoScrolling && autoScrollDeadline < now) {
			// For line scrolling the interval is spread over a page: 10000 ms with 20 lines per
			// page gives a line every 500 ms.
			autoScrollDeadline = now + (autoScrollType == 1 ? autoScrollInterval : autoScrollInterval / (pageHeight / layout.lineHeight));
			BookReaderMidlet.display.callSerially(new Runnable() { // the step runs on the event thread, in turn with paint and the keys
				public void run() {
					if (autoScrollType != 2)
						scrollForward(autoScrollType == 1);
					if (backlightMode == 2)
						updateBacklight();
					repaint();
				}
			});
		}
	}
	try {
		Thread.sleep(300);
	} catch (Exception _ex) { }
	tick++;
}
}

/**
 * Any command from the box reaches commandAction with dialogKind set to kind; a null text starts
 * numeric boxes at "0".
 */
public final TextBox showTextBox(String title, String text, int constraints, int kind)
{
if (text == null)
	text = ((constraints & TextField.NUMERIC) != 0) ? "0" : "";
TextBox tb = new TextBox(title, text, 50, constraints);
tb.addCommand(BookReaderMidlet.okCommand);
tb.addCommand(BookReaderMidlet.backCommand);
tb.setCommandListener(this);
dialogKind = kind;
BookReaderMidlet.display.setCurrent(tb);
return tb;
}

public final void updateBacklight()
{
if (backlightMode != 0)
	setBacklight(backlightMode == 2);
}

public final void setBacklight(boolean flag)
{
// Mode 2 lights the screen for 60000 ms; mode 1 passes 0 to switch it off.
BookReaderMidlet.display.flashBacklight(flag ? 60000 : 0);
	FunLight.setColor(0);
}

/**
 * A short tap on a scroll key with continuous scrolling still moves one step, since no timer step
 * fired before release. noteActivity then clears the direction, which stops the timer steps.
 */
public final void keyReleased(int key) {
	if (scrollDirection != 0 && !scrollFired && BookReaderMidlet.getSetting("contscroll") != null) {
		scrollBy(scrollDirection);
		repaint();
	} else if (mode == INPUT && closeOnRelease) {
		returnToReading();
	} else if (statusVisible) {
		statusVisible = false;
		repaint();
	}
	
	noteActivity();
}

/**
 * In INPUT mode keys only drive the open screen. Otherwise the key becomes a code from 0 to 16:
 * 0-9 digits, 10 '*', 11 '#', 12 FIRE, and 13-16 the four directions. The direction order is
 * rearranged per orientation so that, for example, "next row" stays on the key that points down on
 * the rotated page.
 */
public final void keyPressed(int keyCode) {
	noteActivity();
	messageUntil = 0;
	scrollDirection = 0;
	if (mode == INPUT) {
		if (inputType == 2) { // unlock by typing 1, 2, 3
			// keyCode minus '1' matching digitCount means the next expected digit was typed; any
			// other key starts over.
			if (keyCode - '1' == digitCount)
				digitCount++;
			else
				digitCount = 0;
			if (digitCount == 3) {
				returnToReading();
				if (BookReaderMidlet.getSetting("loadcode") != null)
					askPassword();
			} else {
				String text;
				if (digitCount == 0)
					text = UiStrings.unlockPrompt + "\n_\n";
				else if (digitCount == 1)
					text = UiStrings.unlockPrompt + "\n1_\n";
				else
					text = UiStrings.unlockPrompt + "\n12_\n";
				startInput(text, 2, false);
				setBacklight(false); 
			}
		} else if (inputType == 0) {
			if (keyCode == '#')
				returnToReading();
			else
				startInput(UiStrings.keyCodeLabel + keyCode + '\n' + UiStrings.closeHint, 0, false);
		} else {
			returnToReading(); // any key
		}
		repaint();
		return;
	}
	statusVisible = false;
	int action = 0;
	try {
		action = getGameAction(keyCode);
	} catch (Exception e) { }
	// Digit, '*' and '#' keys keep their own character codes when rawdigits is set or the key has
	// no plain game action.
	if ((keyCode >= '0' && keyCode <= '9' || keyCode == '#' || keyCode == '*')
			&& (BookReaderMidlet.getSetting("rawdigits") != null || action == 0 || action > FIRE))
		action = keyCode;
	// In a menu, digits index directly so they can pick items by their first character.
	int code = (mode == MENU && action >= '0' && action <= '9' ? "0123456789"
			: layout.fontInfo[3] == 0 ? "0123456789*#\010\005\001\002\006"
			: layout.fontInfo[3] == 1 ? "0369258147*#\010\006\005\001\002" : "0741852963*#\010\001\002\006\005").indexOf(action);
	// A verb bound to the raw key code comes first; during auto-scroll an as_verb for the code
	// replaces it, and a keyverb for the code is the fallback.
	String verb = BookReaderMidlet.getSetting("codeverb." + keyCode);
	if (mode == MENU) {
		if (backlightMode == 1) 
			updateBacklight();
		if ("closemenu".equals(verb)) {
			returnToReading();
		} else {
			if ("select".equals(verb)) {
				code = 12;
			}
			handleMenuKey(code);
		}
		repaint();
		return;
	}
	String as;
	if (autoScrolling && (as = BookReaderMidlet.getSetting("as_verb." + code)) != null) {
		verb = as;
	}
	if (verb == null)
		verb = BookReaderMidlet.getSetting("keyverb." + code);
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
			autoScrolling = false;
			openMenu(0, 0);
		}
		// Without continuous scrolling the step happens now and the direction is cleared so run
		// does not repeat it.
		if (scrollDirection != 0 && BookReaderMidlet.getSetting("contscroll") == null) {
			scrollBy(scrollDirection);
			scrollDirection = 0;
		}
		repaint();
	}
	updateBacklight();
}

public final void noteActivity() {
	lastInputTime = System.currentTimeMillis();
	scrollDirection = 0;
	scrollFired = false;
}

/**
 * dir 1 and 2 move a line, 3 and 4 a page; inv_scrollby swaps line and page moves.
 */
private synchronized void scrollBy(int dir) {
	if (dir == 1 || dir == 3)
		scrollBack(dir == 3 ^ BookReaderMidlet.getSetting("inv_scrollby") != null);
	else
		scrollForward(dir == 4 ^ BookReaderMidlet.getSetting("inv_scrollby") != null);	
}

/**
 * Lays out text from 2000 bytes back and keeps the starts of the last count lines that end at or
 * before the old position in a ring. With count 3 and lines at 100, 140, 180 and 220, 220
 * overwrites slot 0 and slot 1 holds 140, the new position.
 */
private void scrollBack(boolean wholePage) {
	if (position > 0) {
		int count = 1;
		if (wholePage) {
			// The page size matches drawLines: incbotln counts a partial bottom line and spareline
			// leaves one out.
			count = pageHeight/layout.lineHeight;
			if (BookReaderMidlet.getSetting("incbotln") != null && pageHeight % layout.lineHeight != 0)
				count++;
			if (BookReaderMidlet.getSetting("spareline") != null)
				count--;
		}
		int old = position;
		seekTo(position - 2000);
		int[] lineStarts = new int[count];
		int pos = 0;
		boolean loop = false;
		for (;;) {
			// Scan line starts until passing the old position
			int lineStart = layout.offset + bufferBase;
			layout.nextLine(lineWidth);
			int pos2 = layout.offset + bufferBase;
			if (pos2 > old)
				break;
			else {
				if (pos >= lineStarts.length) {
					loop = true;
					pos = 0;
				}
				lineStarts[pos++] = lineStart;
			}
		}
		// seek to array[pos - count]
		int slot;
		// With fewer lines found than asked for and no wrap, the earliest line found is used.
		if ((slot = pos - count) < 0)
			slot = loop ? (lineStarts.length + slot) : 0;
		int newPos = lineStarts[slot];
		System.gc();
		seekTo(newPos);
	}
}

private void scrollForward(boolean wholePage) {

// Does nothing until a paint has filled in the page offsets; nextPageStart stays -1 at the book's
// end.
if (nextPageStart != -1)
	seekTo(wholePage ? nextPageStart : secondLineStart);

}

private void loadSettings()
{
	layout.breakCount = BookReaderMidlet.getInt("tibrcnt", 2);
	layout.hyphenate = BookReaderMidlet.getSetting("hyphenate") != null;
	layout.justify = BookReaderMidlet.getSetting("justify") != null;
}

/**
 * Returns up to 30 bytes of the top line, stopping at a line break, as a bookmark or search text.
 * It uses secondLineStart from the last paint, so it is empty before one.
 */
public final String currentLine()
{
boolean unicode = BookReaderMidlet.getSetting(bookName + "u") != null; // the book's flag, not the menu's on the layout
String line = "";
int j = position - bufferBase;
int k = secondLineStart - position;
if (j >= 0 && k > 0) {
	if (k > 30) k = 30;

	int ci = 0;
	// In UTF-16 the 30-byte cap becomes 15 characters.
	if (unicode) k >>= 1;
	char ca[] = new char[k];
	while (k-- > 0) {
        int code = (unicode ? (buffer[j] & 0xFF) | (buffer[j + 1] << 8) : TextLayout.charTable[0xFF & buffer[j]]);
		if (code == '\n' || code == '\r')
			break;
		else
			ca[ci++] = (char) code;
		j += unicode ? 2 : 1;
	}
	return new String(ca, 0, ci);
}
return line;
}

/**
 * Writes each character as its index in the code table and returns false. On the first character
 * not in the table it rewinds to bOffset and rewrites the whole string as UTF-16, low byte first,
 * and returns true. The buffer must then hold twice the string length.
 */
public final static boolean encodeText(String str, byte[] buffer, int bOffset) {
	String chars = new String(TextLayout.charTable);
	for (int i = 0; i < str.length(); i++) {
		int idx;
		if ((idx = chars.indexOf(str.charAt(i))) < 0) {
			bOffset -= i;
			for (int n = 0; n < str.length(); n++) { // write as UTF16
				buffer[bOffset++] = (byte)(str.charAt(n) & 0xFF);
				buffer[bOffset++] = (byte)(str.charAt(n) >> 8);
			}
			return true;
		} else
			buffer[bOffset++] = (byte) (idx & 0xFF);
	}
	return false;
}

private void setMessage(String message) {
	this.message = message;
	// Shown while tick is below this; run clears it once it is passed.
	messageUntil = tick + 2;
	repaint();	
}

private void startInput(String s, int type, boolean closeOnRelease)
{
this.closeOnRelease = closeOnRelease;
mode = INPUT;
inputType = type;
loadSettings();
layout.unicode = encodeText(s, inputBuffer, 0);
layout.wrapMode = 2;
// The length is doubled when encodeText fell back to UTF-16.
layout.setText(inputBuffer, 0, s.length() << (layout.unicode ? 1 : 0), 10);
}

/**
 * Restores the book's encoding and wrap mode on the shared layout and lays it out again at the
 * current position; it also stores the font index, which menus may have changed.
 */
private void returnToReading()
{
loadSettings();
lastInputTime = System.currentTimeMillis();
BookReaderMidlet.setInt(bookName + "cp", layout.fontIndex);
layout.unicode = (BookReaderMidlet.getSetting(bookName + "u") != null);
layout.wrapMode = BookReaderMidlet.getInt("wrap", 2);
mode = VIEW;
layout.setText(buffer, position - bufferBase, totalSize - bufferBase, lineBreak);
repaint();
}


private void openMenu(int id, int item)
{
	loadSettings();
	menuId = id;
	menuScroll = 0;
	selectedItem = item;
	openedByShortcut = false;
	// Menu text has its own encoding flag and is never wrapped.
	layout.unicode = unicodeMode;
	layout.wrapMode = 0;
	mode = MENU;
	repaint();
}

/**
 * A hot key bound to an item opens its submenu, or opens the owning menu at that row and runs it.
 * The menu closes again when the command allows it.
 */
private void jumpToItem(int itemIndex) {
int base = itemIndex * 3;
short submenu;
if ((submenu = menuItems[base]) >= 0) {
	openMenu(submenu, 0);
	return;
}
short owner = menuItems[base + 1];
// The row within the owner menu is the global item index minus that menu's first item index.
openMenu(owner, itemIndex - menuTable[owner * 3 + 1]);
openedByShortcut = true;
if (handleCommand(itemIndex) && mode == MENU)
	returnToReading();
}

/**
 * index uses the codes from keyPressed: 16 next, 14 previous, 15 back to the parent menu, 12
 * select. Digits, '*' and '#' pick the first item whose text starts with that character.
 */
private void handleMenuKey(int index) {
	if (index == 16) { // next item
		if (selectedItem < menuTable[menuId * 3 + 2] - 1)
			selectedItem++;
		else
			selectedItem = 0;
	} else if (index == 14) { // prev item
		if (selectedItem > 0) 
			selectedItem--;
		else
			selectedItem = menuTable[menuId * 3 + 2] - 1;
	} else if (index == 15) { // back
		short parentItem;
		if ((parentItem = menuTable[menuId * 3]) == -1)
			returnToReading();
		else {
			short parentMenu = menuItems[parentItem * 3 + 1];
			// Reopening the parent puts the selection on the row that opened this menu.
			openMenu(parentMenu, parentItem - menuTable[3 * parentMenu + 1]);
		}
	} else if (index <= 12 || index == 13) {
		int item = selectedItem;
		if (index < 12) { 
			item = -1; // not selected yet
			int ch;
			if ((ch = index == 11 ? '#' : index == 10 ? '*' : index > 9 ? -1 : index + '0') >= 0) {
				// find item whose text starts with the key character
				for (int i = 0; i < menuTable[menuId * 3 + 2]; i++) {
					short j = menuItems[menuTable[menuId * 3 + 1] * 3 + 2 + i * 3];
					// In a Unicode menu the character's high byte must also be zero.
					if (ch == menuText[j] && (!unicodeMode || menuText[j + 1] == 0x0)) {
						item = i;
						break;
					}
				}
			}
		}
		if (item >= 0) {
			selectedItem = item;
			int off = menuTable[menuId * 3 + 1] + item;
			short submenu;
			if ((submenu = menuItems[off * 3]) >= 0) 
				openMenu(submenu, 0);
			else if (handleCommand(off) && mode == MENU)
				returnToReading();
		}
	}
	// Leaving the menu in any way writes settings out.
	if (mode != MENU)
		BookReaderMidlet.saveSettings(false);
}

/**
 * Returns false with no bookmarks so the menu stays open. Rows beyond the bookmark count left from
 * an earlier list fill are deleted.
 */
private boolean fillBookmarks()
{
BookReaderMidlet.list.setTitle(UiStrings.bookmarksTitle);
int index = 0;
String title;
while ((title = BookReaderMidlet.getSetting(bookName + "bm" + index)) != null) {
	BookReaderMidlet.setListItem(index, title.substring(title.indexOf(":") + 1), null);
	index++;
}
if (index == 0)
	return false;
BookReaderMidlet.list.setSelectedIndex(0, true);
while (index < BookReaderMidlet.list.size()) {
	BookReaderMidlet.list.delete(index);
}
BookReaderMidlet.showList(3); // show bookmarks
return true;
}

// Handle commands originating from menu and hot keys
private boolean handleCommand(int commandId) {
int i = 0;
boolean canClose = true;
boolean stopAutoScroll = true;
restoreMapping(commandId);
	
if (commandId == 18) { // bookmark list
	canClose = fillBookmarks();
} else if (commandId == 16) { // add named bookmark
	showTextBox(UiStrings.bookmarkTitle, currentLine(), TextField.ANY, 8);
} else if (commandId == 17) { // add bookmark named by current line
	String title;
	if ((title = currentLine()).length() != 0) {
		saveBookmark(title);
	} else
		canClose = false;
} else if (commandId == 19) { // store position
	BookReaderMidlet.setSetting(bookName + "storedpos", Integer.toString(position));
	setMessage(UiStrings.savedMessage);
} else if (commandId == 20) { // go to stored position
	seekTo(BookReaderMidlet.getInt(bookName + "storedpos", position));
} else if (commandId == 21) { // clear bookmarks
	String k;
	while (BookReaderMidlet.getSetting(k = (bookName + "bm" + i)) != null) {
		BookReaderMidlet.setSetting(k, null);
		i++;
	}
} else if (menuId == 3) { // search
	if (commandId != 25 && commandId != 26) {
		String text = null;
		if (commandId == 23) {
			text = currentLine();
			commandId = 22;
		} else if ((commandId == 24 || commandId == 22) && (text = BookReaderMidlet.getSetting("lastsearch")) == null) {
			text = ""; 
			commandId = 22;
		}
		if (commandId == 24) {
			findText(text);
		} else if (commandId == 22) {
			showTextBox(UiStrings.searchTitle, text, TextField.ANY, 7);
		}
	} else
		canClose = false;
} else if (menuId == 5) { // backlight
	if (commandId == 37 || commandId == 36) {
		stopAutoScroll = false;
		if (commandId == 36) {
			// Cycles 0, 1, 2 and back to 0.
			backlightMode++;
			if (backlightMode > 2)
			    backlightMode = 0;
		} else
			backlightMode = 1;
        setMessage(backlightMode == 0 ? UiStrings.lightDefault : (backlightMode == 2 ? UiStrings.lightOn : UiStrings.lightOff));
	}
    updateBacklight();
	BookReaderMidlet.setInt("idlemode", backlightMode);
} else if (menuId == 8) { // info bar
	stopAutoScroll = false;
	if (commandId == 55) {
		int m;
		// sbpos cycles 0, 1, 2 and picks where the status line goes.
		if ((m = BookReaderMidlet.getInt("sbpos", 0) + 1) > 2)
			m = 0;
		BookReaderMidlet.setInt("sbpos", m);
	} else if (commandId == 56) {
		statusVisible = true;
	}
} else if (commandId == 8) { // save and hide
	busy = true;
	repaint();
	serviceRepaints();
	BookReaderMidlet.saveSettings(false);
	busy = false;
	// Setting no current Displayable sends the program to the background.
	Display.getDisplay(BookReaderMidlet.instance).setCurrent(null);
} else if (commandId == 1) { // exit
	busy = true;
	repaint();
	serviceRepaints();
	BookReaderMidlet.exit();
} else if (commandId == 9) { // lock
	digitCount = 0;
	startInput(UiStrings.unlockPrompt + "\n_", 2, false);
	setBacklight(false);
} else if (commandId == 44) { // cycle wrap mode
	int wrap;
	if ((wrap = BookReaderMidlet.getInt("wrap", 2) + 1) > 4)
		wrap = 0;
	BookReaderMidlet.setInt("wrap", wrap);
} else if (commandId == 10) { // go to beginning
	seekTo(0);
} else if (commandId == 11) { // go to end
	returnToReading();
	// Two bytes before the end keeps the position even for UTF-16; scrolling back a page then
	// shows the last full page.
	seekTo(totalSize - 2);
	scrollBack(true);
} else if (commandId == 68) { // idle time
	showTextBox(UiStrings.idleTimeTitle, 
			Integer.toString(BookReaderMidlet.getInt("idle_time", 30)), TextField.NUMERIC, 5);

} else if (commandId == 12) { // go to percent
	showTextBox(UiStrings.percentTitle, Integer.toString(position * 100 / totalSize), TextField.NUMERIC, 4);		
} else if (commandId == 13) { // go to position
	TextBox tb = showTextBox(UiStrings.positionTitle,
					Integer.toString(position), TextField.NUMERIC, 3);
	tb.setTicker(new Ticker("0-" + (totalSize - 1)));
} else if (commandId == 15) {
	// Setting "1.0" exists only when there is more than one book to list.
	if (BookReaderMidlet.getSetting("1.0") == null)
		canClose = false;
	else {
	    BookReaderMidlet.instance.fillBookList(false, bookName);
	    BookReaderMidlet.setSetting(bookName + "pos", Integer.toString(position));
		BookReaderMidlet.showList(0);
	}
} else if (commandId == 14) {
	if (BookReaderMidlet.getSetting(bookName + "1") == null)
		canClose = false;
	else {
		BookReaderMidlet.instance.fillPartList(bookName, null);
		BookReaderMidlet.showList(1);
	}
} else if (commandId == 7) {
	String chapter;
	FileUtil.browse((chapter = BookReaderMidlet.getSetting(bookName + "file")) == null ? bookName : chapter);
} else if (commandId == 61) { // toggle line break character
	lineBreak = (lineBreak == 0x000a ? 0x000d : 0x000a);
	BookReaderMidlet.setInt(bookName + "nl", lineBreak);
} else if (menuId == 7) { // display style
	try {
		busy = true;
		repaint();
		serviceRepaints();
		System.gc();
		if (commandId == 49) {
			BookReaderMidlet.setSetting("invcol." + layout.fontIndex, "");
		} else if (commandId == 50) {
			BookReaderMidlet.setSetting("uicolors." + layout.fontIndex, "");
		} else if (commandId == 47 || commandId == 48) {
			// Line spacing is stored per font index; 47 adds a pixel and 48 removes one.
			int spacing = BookReaderMidlet.getInt("intlin." + layout.fontIndex, 0) + (commandId == 47 ? 1 : -1);
			BookReaderMidlet.setInt("intlin." + layout.fontIndex, spacing);
			setMessage(Integer.toString(spacing));
		}
		// 45 and 46 step the font by -1 and +1; other style commands call changeFont with 0 to
		// apply the new settings.
		int fontStep = commandId == 45 ? -1 : (commandId == 46 ? 1 : 0);
		layout.changeFont(fontStep, false);
	} finally {
		busy = false;
	}
} else if (commandId == 76) { // show key codes
	startInput(UiStrings.keyTestPrompt + '\n' + UiStrings.closeHint, 0, false);
} else if (commandId == 75) { // info
	stopAutoScroll = false;
	StringBuffer info = new StringBuffer();
	int zeroPos = BookReaderMidlet.getInt(bookName + "from",0), finalPos = BookReaderMidlet.getInt(bookName+"to", 0),
	totalBookSize = BookReaderMidlet.getInt(bookName + "total", 0);
	info.append(currentTime()).append('\n')
	.append(UiStrings.positionLabel).append(position).append('/').append(totalSize).append(" (").append((position * 100) / totalSize).append("%)\n");	
// print global and chapter positions, if applicable
	if (zeroPos != 0 || finalPos != totalBookSize) {
		info.append(UiStrings.filePositionLabel).append(zeroPos + position).append('/').append(totalBookSize).append('\n');
	}	
	if (BookReaderMidlet.getSetting(bookName+"1") != null) {
		info.append(UiStrings.partPositionLabel).append(zeroPos + position).append('/').append(0).append('\n');
	}
	info.append("freemem:").append(Runtime.getRuntime().freeMemory()).append('\n');
	String version;
	if ((version = System.getProperty("microedition.io.file.FileConnection.version")) != null)
		info.append("file support:").append(version).append('\n');
	info.append("").append(BookReaderMidlet.getSetting("fileaccess.log")).append('\n');
	// The info screen closes on key release when opened by a hot key, so the key that opened it is
	// not also taken as the closing press.
	startInput(info.toString(), 1, openedByShortcut);
} else if (menuId == 10) { // auto scroll
	stopAutoScroll = false;
	int incr = BookReaderMidlet.getInt("as_step", 1000);
	if (commandId == 62) {
		// The interval shrinks by as_step only while above it and grows only while under 30000 ms.
		if (autoScrollInterval > incr)
			autoScrollInterval -= incr;
		setMessage(Integer.toString(autoScrollInterval));
	} else if (commandId == 63) {
		if (autoScrollInterval < 30000)
			autoScrollInterval += incr;
		setMessage(Integer.toString(autoScrollInterval));
	} else if (commandId == 67) {
		stopAutoScroll = true;
	} else if (commandId == 66) {
		autoScrolling = !autoScrolling;
	}
	// Every auto-scroll command but the toggle starts scrolling; the stop command is undone by the
	// final stopAutoScroll check.
	if (commandId != 66)
		autoScrolling = true;
	autoScrollType = BookReaderMidlet.getInt("as_type", 0); 
	BookReaderMidlet.setInt("as_int", autoScrollInterval);
}

if (stopAutoScroll) {
	autoScrolling = false;
}
return canClose;
}

/**
 * Draws one page of lines, or one menu row per line, from the layout's offset. The offset is set
 * back at the end so the next paint redraws the same page. In VIEW mode it records where the
 * second line and the next page start, relative to the buffer.
 */
private final void drawLines(Graphics g) {
int j = 0;
int orient = layout.fontInfo[3];
int h = layout.lineHeight;
g.setFont(layout.font);
if (orient != 0) {
	if (orient == 1) {
		// Rotation 1 draws from the bottom up, so the line step is negative.
		j = pageHeight - layout.fontHeight; // go up
		h = -h;
	} else {
		j = 0;
	}
}
int linesLeft = pageHeight / layout.lineHeight;
if (BookReaderMidlet.getSetting("incbotln") != null && pageHeight % layout.lineHeight != 0)
	linesLeft++;

int spareLines = 0;
int iconX = 0, iconY = 0, iconDx = 0, iconDy = 0;
int menuPosition = 0;
if (mode == VIEW) {
	spareLines = (BookReaderMidlet.getSetting("spareline") != null) ? 1 : 0;
	nextPageStart = -1;
	secondLineStart = -1;
} else if (mode == MENU) {
	if (menuIcons != null) {
		iconX = -iconSpacing;
		iconY = (h - iconSize) / 2;
		if (iconY < 0)
			iconY = 0;
		iconDx = 0;
		iconDy = h;
		if (orient == 1) {
			// Menu icons follow the rows; in rotated layouts they move across the screen and not
			// down it.
			iconX = screenWidth + h + 1 - iconY;
			iconY = -iconSpacing;
			iconDx = h;
			iconDy = 0;
		} else if (orient == 2) {
			iconX = iconY;
			iconY = screenHeight - iconSize;
			iconDx = h;
			iconDy = 0;
		}
	}
	menuPosition = menuTable[menuId * 3 + 1] + menuScroll;

    int menuEnd = menuText.length;
    // Menus 0 to 12 end where the next menu's first item text starts; the last menu runs to the
    // end of menuText.
    if (menuId < 13)
        menuEnd = menuItems[menuTable[(menuId + 1) * 3 + 1] * 3 + 2];
	layout.setText(menuText, menuItems[menuPosition * 3 + 2], menuEnd, 10);
}
int start = layout.offset;
int chars;
while (linesLeft-- > 0 && (chars = layout.nextLine(lineWidth)) >= 0) {
	if (chars > 0)
		layout.drawLine(g, chars, j, lineWidth, pageHeight);
	if (mode == VIEW) {
		if (secondLineStart == -1)
			secondLineStart = layout.offset;
		// With spareline the next page starts at the last line drawn, so it shows again at the
		// top; without it, after the last line.
		if (linesLeft == spareLines)
			nextPageStart = layout.offset;
	} else if (mode == MENU) {
		int stripOffset;
		if (menuIcons != null && (stripOffset = iconOffset(menuPosition)) >= 0) {
			// Icons lie in one vertical strip; the clip shows one square of icon width at the
			// item's offset.
			g.setClip(iconX, iconY, menuIcons.getWidth(), menuIcons.getWidth());
			g.drawImage(menuIcons, iconX, iconY - stripOffset, Graphics.TOP | Graphics.LEFT);
			g.setClip(0,0, screenWidth, screenHeight);
		}
		iconX += iconDx;
		iconY += iconDy;
	}
	j += h;
	menuPosition++;
}

		
// When the text ran out before the page filled, the end of the book was reached.
if (mode == VIEW && nextPageStart == -1)
	BookReaderMidlet.setInt(bookName + "maxpos", totalSize);
layout.offset = start;
}

/**
 * Picks the icon for a menu row: 0 for a submenu, 1 or 2 for a setting that is set or unset, 3 or
 * 4 for a key/value choice that is chosen or not, -1 for none. A "(r)" suffix is stripped before
 * the test. A "(null)" value also counts as chosen when the key is unset.
 */
private int iconOffset(int item) {
    short link = menuItems[item * 3];
    int result = -1;
    if (link >= 0) {
        result = 0;
    } else if (link < -1) {
        String mapping =  BookReaderMidlet.getSetting("" + item);
        if (mapping != null) {
            if (mapping.endsWith("(r)")) {
                mapping = mapping.substring(0, mapping.length() - 3);
            }
            if (link == -2) {
                result = (BookReaderMidlet.getSetting(mapping) == null) ? 2 : 1;
            } else if (link == -3) {
                int sepn;
                if ((sepn = mapping.indexOf('/')) > 0) {
                    String key = mapping.substring(0, sepn);
                    String value = mapping.substring(sepn + 1);
                    boolean nullItem = false;
                    if (nullItem = value.endsWith("(null)"))
                        value = value.substring(0, value.length() - 6);
                    String current = BookReaderMidlet.getSetting(key);
                    if (current == null && nullItem || value.equals(current))
                        result = 3;
                    else
                        result = 4;
                }
            }
        }
    }
    if (result == -1)
        return -1;
    return result * iconSize;
}

/**
 * Applies the setting bound to a menu item before its command runs. A plain name is set to "",
 * "key/value" sets key to value, and "null(null)" clears the key. Mappings ending in "(r)" are
 * only shown as icons and never applied.
 */
private void restoreMapping(int item) {
	String mapping;
	if ((mapping = BookReaderMidlet.getSetting("" + item)) != null
			&& !mapping.endsWith("(r)")) {
		int sepn;
		if ((sepn = mapping.indexOf('/')) == -1) {
			BookReaderMidlet.setSetting(mapping, "");
			return;
		}
		String key = mapping.substring(0, sepn);
		String value = mapping.substring(sepn + 1);
		if (value.equals("null(null)")) {
			value = null;
		} else if (value.endsWith("(null)"))
			value = value.substring(0, value.length() - 6);
		BookReaderMidlet.setSetting(key, value);
	}
	
}

}
