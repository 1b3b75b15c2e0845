/*
 * Draws a rectangle offset from the row's position, with its caption inside; it is never
 * selectable, so the selected paint is the plain one.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A framed box with a caption, placed relative to its row.
 */
public final class BoxItem extends FormItem {
    private final int boxX;
    private final int boxY;
    private final int boxWidth;
    private final int boxHeight;

    public BoxItem(short x, short y, short width, short height, String text) {
        this.boxX = x;
        this.boxY = y;
        this.boxWidth = width;
        this.boxHeight = height;
        this.text = text;
    }

    public final void paint(Graphics g) {
        g.setColor(MenuItem.borderColor);
        g.drawRect(posX + boxX, posY + boxY, boxWidth, boxHeight);
        // The caption starts 2 pixels in and 1 down and is limited to boxWidth - 3, which keeps it
        // inside the frame.
        TextRenderer.drawText(g, posX + boxX + 2, posY + boxY + 1, boxWidth - 3, text, false, TextRenderer.textColor);
    }

    public final void paintSelected(Graphics g) {
        paint(g);
    }

    public final boolean isSelectable() {
        return false;
    }
}
