import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Lays out book text line by line and draws it in the current code page, font,
 * colours and orientation.
 */
public final class TextLayout {
    /** byte to char table of the current code page */
    static char[] charTable = new char[256];
    /** code-page profiles: 0 ISO-8859-1, 1 ISO-8859-5 */
    static final int PROFILES = 2;

    /** text is UTF-16LE */
    boolean unicode;
    /** current code-page profile */
    int fontIndex;
    /** [0] font kind: 0 glyphs drawn one by one, else the device font; [3] orientation 0..2 */
    byte[] fontInfo = new byte[4];
    int lineHeight, fontHeight;
    Font font;
    int fgColor, bgColor;
    /** 0 no wrap, 1 anywhere, 2 at spaces, 3 at spaces and hyphens, 4 at spaces joining single newlines */
    int wrapMode = 2;
    /** least chars kept before a hyphen when a word is split */
    int breakCount = 2;
    boolean hyphenate, justify;
    /** start of the next line in the text */
    int offset;

    private byte[] text;
    private int limit, newline;
    // the last line laid out: its chars and where each starts in the text
    private char[] line = new char[64];
    private int[] starts = new int[64];
    private int lineLength;
    private boolean lineBroken;
    private final Hashtable glyphs = new Hashtable();

    static {
        setCodePage(0);
    }

    TextLayout() {
        changeFont(0, true);
    }

    private static void setCodePage(int cp) {
        for(int b = 0; b < 256; b++) {
            int c = b;
            if(cp == 1 && b > 0xA0) // ISO-8859-5
                c = b == 0xAD ? b : b == 0xF0 ? 0x2116 : b == 0xFD ? 0xA7 : b + 0x360;
            charTable[b] = (char)c;
        }
        String table = new String(charTable);
        for(int b = 0; b < 256; b++) {
            // Each byte maps to the first byte whose char is its lower case: 0x41 'A' gives 0x61;
            // a char with no lower case in the page maps to itself.
            int lower = table.indexOf(Character.toLowerCase(charTable[b]));
            // Values above 127 are stored as negative bytes, so readers must mask them with 0xff.
            BookReaderMidlet.lowerCaseTable[b] = (byte)(lower < 0 ? b : lower);
        }
    }

    /** Steps the code-page profile by delta and reloads its font, colours and tables */
    void changeFont(int delta, boolean init) {
        // The double modulo keeps a negative step in range: from 0 with delta -1, -1 % 2 is -1,
        // plus 2 is 1.
        fontIndex = ((fontIndex + delta) % PROFILES + PROFILES) % PROFILES;
        setCodePage(fontIndex);
        fontInfo[0] = (byte)(BookReaderMidlet.getSetting("devfont") != null ? 1 : 0);
        // The device font is never turned; the orientation only applies to glyphs drawn one by
        // one.
        fontInfo[3] = (byte)(fontInfo[0] != 0 ? 0 : BookReaderMidlet.getInt("orient", 0) % 3);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        fontHeight = font.getHeight();
        // A negative "intlin." spacing cannot make a line less than 1 pixel high.
        lineHeight = Math.max(1, fontHeight + BookReaderMidlet.getInt("intlin." + fontIndex, 0));
        fgColor = 0x000000;
        bgColor = 0xFFFFFF;
        if(BookReaderMidlet.getSetting("uicolors." + fontIndex) != null) { // the phone's colours of a chosen item
            fgColor = BookReaderMidlet.display.getColor(Display.COLOR_HIGHLIGHTED_FOREGROUND);
            bgColor = BookReaderMidlet.display.getColor(Display.COLOR_HIGHLIGHTED_BACKGROUND);
        }
        if(BookReaderMidlet.getSetting("invcol." + fontIndex) != null) {
            int c = fgColor;
            fgColor = bgColor;
            bgColor = c;
        }
        // The cached glyph images carry the old colours, so they are dropped.
        glyphs.clear();
    }

    void setText(byte[] buf, int start, int end, int nl) {
        text = buf;
        offset = start;
        // limit never passes the buffer, whatever end says.
        limit = Math.min(end, buf.length);
        newline = nl;
    }

    private char charAt(int p) {
        // UTF-16LE puts the low byte first: bytes 0x10 0x04 give U+0410.
        return unicode ? (char)((text[p] & 0xff) | ((text[p + 1] & 0xff) << 8)) : charTable[text[p] & 0xff];
    }

    /** @return true when the text after p starts a new paragraph */
    private boolean paragraphEnds(int p, int step) {
        // Only line-end chars may follow p; the first other char means the paragraph goes on, and
        // reaching limit counts as its end.
        for(; p + step <= limit; p += step) {
            char c = charAt(p);
            if(c != '\r' && c != '\n')
                return false;
            // A second newline, a blank line, ends the paragraph; the other char of a CR/LF pair
            // is passed over.
            if(c == newline)
                return true;
        }
        return true;
    }

    /**
     * Lays out the line at offset and moves offset to the next one.
     * @return the count of chars to draw, or -1 at the end of the text
     */
    int nextLine(int width) {
        int step = unicode ? 2 : 1;
        // Less than one whole char left, such as a lone trailing byte in UTF-16, counts as the
        // end.
        if(offset + step > limit)
            return -1;
        // The other char of a CR/LF pair is dropped wherever it appears.
        char other = newline == '\n' ? '\r' : '\n';
        int n = 0, w = 0, p = offset;
        // last break: chars kept and where the next line starts; start of the current word
        int breakN = -1, breakP = 0, wordN = 0;
        lineBroken = false;
        while(p + step <= limit) {
            char c = charAt(p);
            p += step;
            if(c == other)
                continue;
            if(c == newline) {
                // Mode 4 turns a single newline into a space; only a paragraph end breaks the
                // line.
                if(wrapMode != 4 || paragraphEnds(p, step))
                    break;
                c = ' ';
            }
            int cw = font.charWidth(c);
            if(wrapMode == 0) { // cut the line, skip to its newline
                if(w + cw <= width)
                    w += add(n++, c, p - step, cw);
                else
                    width = -1;
                continue;
            }
            // n > 0 lets a char wider than the line take a line of its own, so each call always
            // moves offset on.
            if(w + cw > width && n > 0) {
                lineBroken = true;
                if(c != ' ') { // c starts the next line
                    p -= step;
                    int h;
                    if(hyphenate && wrapMode > 1 && (h = hyphenAt(n, wordN, w, width, p, step)) > 0) {
                        if(h <= n) // the next line starts at the first char cut off
                            p = starts[h - 1];
                        // The hyphen takes slot h - 1 with no width of its own; its start is where
                        // the next line begins.
                        add(h - 1, '-', p, 0);
                        n = h;
                    }
                    else if(breakN >= 0) {
                        n = breakN;
                        p = breakP;
                    }
                }
                // A space that overflows is dropped, and the next line starts after it.
                break;
            }
            w += add(n++, c, p - step, cw);
            if(wrapMode > 1 && (c == ' ' || (wrapMode == 3 && c == '-'))) {
                // A breaking space is left off the line; a breaking hyphen stays on it.
                breakN = c == ' ' ? n - 1 : n;
                breakP = p;
                wordN = n;
            }
        }
        offset = p;
        return lineLength = n;
    }

    private int add(int n, char c, int p, int cw) {
        // The buffers double when full, so a line of any length fits.
        if(n == line.length) {
            char[] l = new char[n * 2];
            int[] s = new int[n * 2];
            System.arraycopy(line, 0, l, 0, n);
            System.arraycopy(starts, 0, s, 0, n);
            line = l;
            starts = s;
        }
        line[n] = c;
        starts[n] = p;
        return cw;
    }

    /**
     * Splits the word at the line's end so that its first part and a hyphen fit, with at
     * least breakCount chars before the hyphen and breakCount letters after it.
     * @param p where the text goes on after the line
     * @return the chars of the line with the hyphen, or -1 when the word is too short
     */
    private int hyphenAt(int n, int wordN, int w, int width, int p, int step) {
        int rest = 0;
        // Counts the letters after the cut; a char is a letter here when its lower and upper case
        // differ.
        for(char c; p + step <= limit && Character.toLowerCase(c = charAt(p)) != Character.toUpperCase(c); p += step)
            rest++;
        int hw = font.charWidth('-');
        // Chars move from the line to the rest until a hyphen fits; each one adds to the letters
        // after the hyphen.
        for(; n > wordN && w + hw > width; rest++)
            w -= font.charWidth(line[--n]);
        // n + 1 counts the hyphen, which goes into slot n: with breakCount 2, "rea" kept and
        // "ding" after gives "rea-".
        return n > wordN && n - wordN >= breakCount && rest >= breakCount ? n + 1 : -1;
    }

    /**
     * Draws the line laid out last; y is its box across the lines. The device font
     * draws the runs between spaces, the own font each glyph.
     */
    void drawLine(Graphics g, int len, int y, int width, int height) {
        int extra = 0, spaces = 0;
        // Only lines broken for width are justified; a paragraph's last line stays ragged.
        if(justify && lineBroken) {
            extra = width;
            for(int i = 0; i < len; i++) {
                if(line[i] == ' ')
                    spaces++;
                extra -= font.charWidth(line[i]);
            }
        }
        g.setColor(fgColor);
        int x = 0;
        for(int i = 0; i < len;) {
            if(line[i] == ' ' && spaces > 0) {
                // The spare width is shared out one space at a time: 7 pixels over 3 spaces gives
                // 2, 2 and 3.
                int share = extra / spaces--;
                extra -= share;
                x += share;
            }
            // The device font draws whole words at once; spaces, and every char in the own font,
            // go glyph by glyph.
            if(fontInfo[0] != 0 && line[i] != ' ') {
                int run = i;
                while(i < len && line[i] != ' ')
                    i++;
                g.drawChars(line, run, i - run, x, y, Graphics.TOP | Graphics.LEFT);
                x += font.charsWidth(line, run, i - run);
            }
            else
                x += drawGlyph(g, line[i++], x, y, width);
        }
    }

    private char map(char c) {
        // Only the own font maps chars through the code page; the device font takes them as they
        // are.
        return fontInfo[0] == 0 && c < 256 ? charTable[c] : c;
    }

    int charsWidth(char[] ch, int off, int len) {
        int w = 0;
        while(len-- > 0)
            w += font.charWidth(map(ch[off++]));
        return w;
    }

    /** Draws code-page chars along a line whose box across the lines starts at y */
    void drawChars(Graphics g, char[] ch, int off, int len, int x, int y, int width, int height) {
        g.setColor(fgColor);
        while(len-- > 0)
            x += drawGlyph(g, map(ch[off++]), x, y, width);
    }

    /** Draws one glyph at along on the line, turned to the orientation */
    private int drawGlyph(Graphics g, char c, int along, int box, int width) {
        int w = font.charWidth(c);
        if(fontInfo[3] == 0)
            g.drawChar(c, along, box, Graphics.TOP | Graphics.LEFT);
        else if(w > 0) {
            // Glyph images are cached per char until changeFont clears them.
            Character key = new Character(c);
            Image img = (Image)glyphs.get(key);
            if(img == null) {
                img = Image.createImage(w, fontHeight);
                Graphics ig = img.getGraphics();
                ig.setColor(bgColor);
                ig.fillRect(0, 0, w, fontHeight);
                ig.setColor(fgColor);
                ig.setFont(font);
                ig.drawChar(c, 0, 0, Graphics.TOP | Graphics.LEFT);
                glyphs.put(key, img);
            }
            if(fontInfo[3] == 1)
                g.drawRegion(img, 0, 0, w, fontHeight, Sprite.TRANS_ROT90, box, along, Graphics.TOP | Graphics.LEFT);
            else
                g.drawRegion(img, 0, 0, w, fontHeight, Sprite.TRANS_ROT270, box, width - along - w, Graphics.TOP | Graphics.LEFT);
        }
        return w;
    }
}
