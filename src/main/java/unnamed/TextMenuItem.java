/*
 * Draws a form row from a background image, a right-side arrow and one clipped line of text, using
 * the selected images when highlighted. paint and paintSelected both go through paintItem. Key
 * presses are ignored, so the row acts only when activated.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Form row that shows its label until a value is set. Activating it opens a GroupChooser, and only
 * the value is saved.
 */
public final class TextMenuItem extends FormItem {
    public static int textColor = 0x000000;
    public String label = "";
    public String[] options = null;
    private int textOffsetX = 0;
    private int textOffsetY = 0;

    public TextMenuItem(String label, String value) {
        this.label = label;
        this.value = value;
        // The text width is the screen less 4, the icon width and two arrow widths, which keeps
        // the text clear of the arrow.
        width = (ScreenConstants.screenWidth - 4) - Images.iconImage.getWidth() - (Images.arrowNormal.getWidth() * 2);
        textOffsetX = 3;
        // Centres one line of the default font within the height of the unselected background.
        textOffsetY = (Images.itemBgNormal.getHeight() - TextRenderer.lineHeight(TextRenderer.getFont())) / 2;
    }

    public final void paint(Graphics g) {
        paintItem(g, false);
    }

    public final void paintSelected(Graphics g) {
        paintItem(g, true);
    }

    public final void onKey(int keyCode, int gameAction) {
    }

    public final boolean isSelectable() {
        return true;
    }

    public final void activate() {
        new GroupChooser(this);
    }

    public final void save(DataOutputStream dos) throws IOException {
        // writeUTF throws NullPointerException on a null value, so value must be set before
        // saving.
        dos.writeUTF(value);
    }

    private void paintItem(Graphics g, boolean selected) {
        String labelText = this.label;

        // A non-empty value replaces the label.
        if (value != null && value.length() > 0) {
            labelText = value;
        }


        if (selected) {
            g.drawImage(Images.itemBgSelected, posX, posY, Graphics.TOP | Graphics.LEFT);
            // The arrow's right edge sits one arrow width in from the background's right edge,
            // centred vertically; both variants are placed using the unselected background's size.
            g.drawImage(Images.arrowSelected,
                    posX + Images.itemBgNormal.getWidth() - (Images.arrowSelected.getWidth() * 2),
                    posY + Images.itemBgNormal.getHeight() / 2 - Images.arrowSelected.getHeight() / 2, 0);
        } else {
            g.drawImage(Images.itemBgNormal, posX, posY, Graphics.TOP | Graphics.LEFT);
            g.drawImage(Images.arrowNormal,
                    posX + Images.itemBgNormal.getWidth() - (Images.arrowNormal.getWidth() * 2),
                    posY + Images.itemBgNormal.getHeight() / 2 - Images.arrowNormal.getHeight() / 2, 0);
        }

        TextRenderer.drawText(g,
                posX + textOffsetX,
                posY + textOffsetY,
                width,
                labelText, false, textColor);
    }
}
