/*
 * Draws a selectable button: the button image, a focus frame when selected, and its text centred
 * on the image. One constructor sets a key and the other a data payload.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A button; FIRE hands its payload on.
 */
public final class ButtonItem extends FormItem {

    public ButtonItem(byte key, String text) {
        this.key = key;
        this.text = text;
    }

    public ButtonItem(String text, byte[] data) {
        this.text = text;
        this.data = data;
    }

    public final void paint(Graphics g) {
        paintButton(g, false);
    }

    public final void paintSelected(Graphics g) {
        paintButton(g, true);
    }

    public final boolean isSelectable() {
        return true;
    }

    private void paintButton(Graphics g, boolean selected) {
        width = Images.buttonImage.getWidth();
        g.drawImage(Images.buttonImage, posX, posY, Graphics.TOP | Graphics.LEFT);
        if (selected) {
            g.setColor(CheckBox.colorBorderFocused);
            g.drawRect(posX, posY, width - 1, height - 1);
        }
        // Centres by the width in getFont(true), matching the true passed to drawText: a 40-pixel
        // text on an 80-pixel image starts at posX + 20.
        int x = posX + (width - TextRenderer.textWidth(text, TextRenderer.getFont(true))) / 2;
        TextRenderer.drawText(g, x, posY + (height - TextRenderer.getLineHeight()) / 2, width, text, true, TextRenderer.textColor);
    }
}
