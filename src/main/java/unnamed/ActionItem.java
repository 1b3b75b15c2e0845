/*
 * Paints a selectable action row: the action background image, the icon centred vertically if one
 * is set, a focus frame when selected, and then the text with the target appended after a space
 * when the target is not empty.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An action row of a page: its text beside the attached icon; FIRE hands its payload on.
 */
public final class ActionItem extends FormItem {
    /** What the action is about, drawn after the text */
    public String target;

    public ActionItem(byte key, String text, String target) {
        this.key = key;
        this.text = text;
        this.target = target;
    }

    public final void paint(Graphics g) {
        paintAction(g, false);
    }

    public final void paintSelected(Graphics g) {
        paintAction(g, true);
    }

    public final boolean isSelectable() {
        return true;
    }

    private void paintAction(Graphics g, boolean selected) {
        // The width is taken from the image on every paint, so the row is always as wide as the
        // action image.
        width = Images.actionImage.getWidth();
        g.drawImage(Images.actionImage, posX, posY, Graphics.TOP | Graphics.LEFT);
        int x = posX + 2;
        if (iconImage != null) {
            g.drawImage(iconImage, x, posY + (height - iconImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            x += iconImage.getWidth() + 2;
        }
        if (selected) {
            g.setColor(CheckBox.colorBorderFocused);
            g.drawRect(posX, posY, width - 1, height - 1);
        }
        String label = target.length() > 0 ? text + " " + target : text;
        // The text gets the room right of the icon: with posX 0, a 100-pixel image and a 16-pixel
        // icon, x is 20 and 80 pixels remain.
        TextRenderer.drawText(g, x, posY + (height - TextRenderer.getLineHeight()) / 2, posX + width - x, label, selected, TextRenderer.textColor);
    }
}
