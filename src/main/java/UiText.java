import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Texts in three languages (pack "/1": entry i is language i, one text a line, line number = id),
// the font, text drawing by anchors, wrapped text, and pictures.
public class UiText {

    public static String[] texts = null;
    public static boolean skipTextBackground = false;
    private static int language = -1;
    private static int loadedLanguage = -1;
    static Font font = Font.getDefaultFont();
    private static int lineGap = 0;
    private static int offsetX = 0;
    private static int offsetY = 0;
    static Vector wrappedLines = null;
    private static int wrapWidth = 0;

    // The game has one part of texts, 0; it is read for the language set (the first one if none is).
    public static void loadTexts(int part) {
        // Without a language set, language 0 is read.
        int wanted = hasLanguage() ? language : 0;
        // Read again only when the language differs from the loaded one.
        if (texts != null && loadedLanguage == wanted)
            return;
        String all;
        try {
            all = new String(BaseCanvas.readResource("/1", wanted), "UTF-8");
        } catch (UnsupportedEncodingException exception) {
            throw new RuntimeException(exception.toString());
        }
        // No line is wider than Integer.MAX_VALUE, so only line breaks split; a final line break
        // adds an empty text.
        Vector lines = splitLines(all, Integer.MAX_VALUE);
        String[] loaded = new String[lines.size()];
        lines.copyInto(loaded);
        texts = loaded;
        loadedLanguage = wanted;
    }

    public static boolean hasLanguage() {
        return language != -1;
    }

    public static void setLanguage(int index) {
        language = index;
        // If no texts have been read yet, the new language is read at the first getText.
        if (texts != null)
            loadTexts(0);
    }

    public static String getText(int id) {
        loadTexts(0);
        // An id past the last line gives an empty text.
        return id < texts.length ? texts[id] : "";
    }

    // The game has one font, 0.
    public static void setFont(int index) {
        // The index is not used; every call sets the same font.
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    }

    public static int getLineHeight() {
        return font.getHeight();
    }

    // Line gap of wrapped text, and the offset at which text is drawn.
    public static void setTextStyle(int gap, int dx, int dy) {
        lineGap = gap;
        offsetX = dx;
        offsetY = dy;
    }

    // Draws text within the width, in as many lines as it needs, placed by the anchor.
    public static void drawText(String text, Graphics g, int width, int x, int y, int anchor) {
        Vector lines = splitLines(text, width);
        if ((anchor & Graphics.VCENTER) != 0)
            y -= (lines.size() - 1) * getLineHeight() / 2;
        for (int i = 0; i < lines.size(); i++)
            drawString(g, (String) lines.elementAt(i), x, y + i * getLineHeight(), anchor);
    }

    // MIDP's drawString takes no vertical centre, nor a centre without a vertical part: the string is
    // placed here and drawn from its top left corner.
    public static void drawString(Graphics g, String text, int x, int y, int anchor) {
        int width = font.stringWidth(text);
        if ((anchor & Graphics.HCENTER) != 0)
            x -= width / 2;
        else if ((anchor & Graphics.RIGHT) != 0)
            x -= width;
        if ((anchor & Graphics.VCENTER) != 0)
            y -= font.getHeight() / 2;
        else if ((anchor & Graphics.BOTTOM) != 0)
            y -= font.getHeight();
        // Each string sets the clip to its own box, replacing any clip set before.
        g.setClip(x + offsetX, y + offsetY, width, font.getHeight());
        g.setFont(font);
        g.setColor(0xffffff);
        g.drawString(text, x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT);
    }

    // Opens an area of the screen for drawing: what is drawn next stays inside it.
    public static void clearArea(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    // A text's "\n" marks are its line breaks.
    public static String formatText(String text) {
        StringBuffer formatted = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            // The two characters backslash and n become a line break; a backslash alone is kept.
            if (text.charAt(i) == '\\' && i + 1 < text.length() && text.charAt(i + 1) == 'n') {
                formatted.append('\n');
                i++;
            } else {
                formatted.append(text.charAt(i));
            }
        }
        return formatted.toString();
    }

    public static void wrapText(String text, int width) {
        wrappedLines = splitLines(text, width);
        wrapWidth = width;
    }

    public static boolean isTextWrapped() {
        return wrappedLines != null;
    }

    // Draws the wrapped text in the area {x, y, w, h} over a black background, in the font given
    // (null: the current one).
    public static void drawWrappedText(String text, Graphics g, int[] area, Font textFont) {
        g.setClip(area[0], area[1], area[2], area[3]);
        g.setColor(0);
        g.fillRect(area[0], area[1], area[2], area[3]);
        // The font given stays the current font after this call.
        if (textFont != null)
            font = textFont;
        // The lines are centred by the width they were wrapped to: an area of 240 and a wrap of
        // 200 start 20 in.
        int x = area[0] + (area[2] - wrapWidth) / 2;
        for (int i = 0; i < wrappedLines.size(); i++)
            drawString(g, (String) wrappedLines.elementAt(i), x, area[1] + 8 + i * (getLineHeight() + lineGap), Graphics.TOP | Graphics.LEFT);
    }

    // Breaks text at its line breaks and between words so that no line is wider than width.
    private static Vector splitLines(String text, int width) {
        Vector lines = new Vector();
        int start = 0;
        // The <= lets a text ending in a line break, or an empty text, give a last empty line.
        while (start <= text.length()) {
            int end = start;
            int lastBreak = -1;
            while (end < text.length() && text.charAt(end) != '\n'
                    && font.substringWidth(text, start, end + 1 - start) <= width) {
                if (text.charAt(end) == ' ')
                    lastBreak = end;
                end++;
            }
            int next = end + 1;
            // Only a line cut by the width breaks at its last space, which is dropped. With no
            // space after the line's start it is cut at the width, taking at least one character,
            // so a character wider than width still moves on.
            if (end < text.length() && text.charAt(end) != '\n') {
                if (lastBreak > start)
                    next = (end = lastBreak) + 1;
                else
                    next = end = Math.max(end, start + 1);
            }
            lines.addElement(text.substring(start, end));
            start = next;
        }
        return lines;
    }

    public static Image loadImage(String pack, int index) {
        byte[] data = BaseCanvas.readResource(pack, index);
        return Image.createImage(data, 0, data.length);
    }

    // Pictures and frame sets are dropped by their holders; what is left is given back here.
    public static void freeMemory() {
        // Only asks for a collection; pictures still referenced stay.
        System.gc();
    }

    public static boolean isDisplayed(Canvas canvas) {
        return canvas.isShown();
    }
}
