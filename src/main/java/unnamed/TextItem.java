package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text of a page, wrapped into lines by ItemLayout.
 */
public class TextItem extends FormItem {
    public int textColor = TextRenderer.textColor;
    /** Font style bits: bold, italic, underlined */
    public byte style = 0;
    /** Continues on the previous text item's last line */
    public boolean inline = false;
    public Font font = TextRenderer.getFont();
    /** A picture beside the text: the icon the page attached */
    public Image image;
    public int offsetY = 0;
    public Vector lines = new Vector();
    public Vector lineXs = new Vector();
    public Vector lineYs = new Vector();
    /** The visible band, set by BrowserCanvas: lines outside it are not drawn */
    public int clipTop = 0;
    public int clipBottom = Integer.MAX_VALUE;

    public TextItem(String text) {
        this.text = text;
    }

    public TextItem(byte key, int textColor, String text, byte style, boolean inline) {
        this.key = key;
        this.textColor = textColor;
        this.text = text;
        this.style = style;
        this.inline = inline;
    }

    public void reset() {
        font = TextRenderer.getFont(style);
        image = iconImage;
    }

    public void paint(Graphics g) {
        if (image != null) {
            g.drawImage(image, posX, posY + offsetY, Graphics.LEFT | Graphics.TOP);
        }
        for (int i = 0; i < lines.size(); i++) {
            int y = ((Integer) lineYs.elementAt(i)).intValue();
            if (y >= clipTop && y < clipBottom) {
                TextRenderer.drawText(g, ((Integer) lineXs.elementAt(i)).intValue(), y, (String) lines.elementAt(i), font, textColor);
            }
        }
    }

    public void paintSelected(Graphics g) {
        paint(g);
    }

    public boolean isSelectable() {
        return false;
    }
}
