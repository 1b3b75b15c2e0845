/*
 * Maps the fontSize setting to a system font, measures text with it and draws strings at a
 * top-left anchor. Every drawText overload ends in the one taking a Font, which sets the font and
 * colour before drawing. The width-limited variants save the clip, narrow it to one line of the
 * given width, draw, then restore it, so later drawing keeps the caller's clip.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Fonts, text measures and text drawing.
 */
public final class TextRenderer {
    public static final String SMALL = Strings.get("small");
    public static final String MEDIUM = Strings.get("middle");
    public static final String LARGE = Strings.get("large");

    /** 0 small, 3 medium, 6 large */
    public static short fontSize = 0;
    /** Space between a box and its label */
    public static int gap = 3;
    /** Colour of text drawn without one */
    public static int textColor = 0x3C3C3C;

    public static Font getFont() {
        return getFont(false);
    }

    public static Font getFont(boolean bold) {
        return getFont(bold ? Font.STYLE_BOLD : Font.STYLE_PLAIN);
    }

    public static Font getFont(int style) {
        // Only 3 and 6 choose medium and large; any other value gives small.
        int size = fontSize == 6 ? Font.SIZE_LARGE : (fontSize == 3 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
        return Font.getFont(Font.FACE_SYSTEM, style, size);
    }

    public static int textWidth(String text, Font font) {
        return font.stringWidth(text);
    }

    public static int substringWidth(String text, Font font, int begin, int end) {
        // The platform call takes a start and a length, so end - begin turns the end index into a
        // length; begin 2 and end 5 measure three chars.
        return font.substringWidth(text, begin, end - begin);
    }

    /**
     * Every line of a font has the same height, so the text is not used.
     */
    public static int textHeight(String line, Font font) {
        return font.getHeight();
    }

    public static int lineHeight(Font font) {
        return font.getHeight();
    }

    public static int getLineHeight() {
        return getFont().getHeight();
    }

    public static void drawText(Graphics g, int x, int y, String text) {
        drawText(g, x, y, text, textColor);
    }

    public static void drawText(Graphics g, int x, int y, String text, int color) {
        drawText(g, x, y, text, getFont(), color);
    }

    public static void drawText(Graphics g, int x, int y, String text, boolean bold, int color) {
        drawText(g, x, y, text, getFont(bold), color);
    }

    public static void drawText(Graphics g, int x, int y, String text, Font font, int color) {
        g.setFont(font);
        g.setColor(color);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the text cut to the given width.
     */
    public static void drawText(Graphics g, int x, int y, int width, String text, boolean bold, int color) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // clipRect intersects with the current clip, so the text never spills past what the caller
        // allowed.
        g.clipRect(x, y, width, getFont(bold).getHeight());
        drawText(g, x, y, text, bold, color);
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Text wider than the width scrolls left once the offset has passed the pause (counted in
     * seconds by the caller), and starts over when its end has shown. Returns the offset to keep.
     */
    public static int drawScrollingText(Graphics g, int x, int y, int width, String text, boolean bold, int color, int offset, int pause) {
        int shift = 0;
        int overflow = textWidth(text, getFont(bold)) - width;
        // Text 150 px wide in a 100 px box overflows by 50. With pause 10 and offset 30, it shifts
        // 20 px. Once the shift passes 50 + 100/4 = 75, the offset returns to 0, so the caller
        // counts the pause again. Text that fits is never shifted.
        if (overflow > 0 && offset > pause) {
            shift = offset - pause;
            if (shift > overflow + width / 4) {
                shift = 0;
                offset = 0;
            }
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x, y, width, getFont(bold).getHeight());
        drawText(g, x - shift, y, text, bold, color);
        g.setClip(cx, cy, cw, ch);
        return offset;
    }
}
