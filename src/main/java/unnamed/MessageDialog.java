/*
 * Shows a centered popup with a title, a body and a footer, either as text panels or as an image
 * framed by title and footer bars, and decides which key presses it accepts. The first paint calls
 * layout once, which picks the footer text, sizes the popup from the image or the screen, wraps
 * each text item to that width and centers the box. After that, paint only draws from the stored
 * sizes and offsets. acceptsKey checks keys against closeDigit on its own, without needing layout.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageDialog {

    public Image image;
    public TextItem bodyText;
    /**
     * -1 means no close digit. Any value from 0 to 9 shows that digit in the footer and limits
     * acceptsKey to that one key.
     */
    public byte closeDigit = -1;
    public int titleColor = 0xFFFFFF;
    public int bodyColor = 0xDAF6FF;
    public int footerColor = 0xFFFFFF;
    private int posX = -1;
    private int posY = -1;
    public int width = 0;
    public int height = 0;
    public TextItem titleText;
    private TextItem footerText;
    /**
     * Holds an opaque blob that PacketDispatcher.dispatch fills for opcode 4 popups.
     */
    public byte[] data = null;
    /**
     * Set by layout. While it is true, later changes to image, closeDigit or the texts do not
     * resize or re-center the box.
     */
    public boolean laidOut = false;

    public MessageDialog() {
    }

    public MessageDialog(String title, String message) {
        closeDigit = -1;
        titleText = new TextItem(title);
        bodyText = new TextItem(message);
    }

    /**
     * titleText and bodyText must already be set. The no-argument constructor leaves them null, so
     * the code that creates the dialog assigns them.
     */
    private void layout() {
        if (closeDigit > -1) {
            footerText = new TextItem(closeDigit + " - закрыть, любая клавиша - перейти");
        } else {
            footerText = new TextItem("Нажмите любую клавишу");
        }

        if (image != null) {
            width = image.getWidth();
        } else {
            // Without an image the box takes 90% of the screen width. For a screen width of 176
            // that is 176 - 17 = 159, and posX becomes 88 - 79 = 9.
            width = ScreenConstants.screenWidth - (ScreenConstants.screenWidth / 10);
        }

        ItemLayout.layoutText(titleText, width);
        ItemLayout.layoutText(bodyText, width);
        ItemLayout.layoutText(footerText, width);

        // With an image, the body text is neither sized nor drawn. The box is the image height
        // plus the title and footer heights.
        if (image != null) {
            height = image.getHeight();
            height += footerText.height;
            height += titleText.height;
        } else {
            height = ScreenConstants.screenHeight - (ScreenConstants.screenHeight / 10);
            // The body gets whatever height is left. For a screen height of 208, the box is 208 -
            // 20 = 188, so with a 20-pixel title and a 20-pixel footer the body is 148.
            bodyText.height = height - titleText.height - footerText.height;
        }

        posX = ScreenConstants.screenWidth / 2 - width / 2;
        posY = ScreenConstants.screenHeight / 2 - height / 2;
        laidOut = true;
    }

    public final void paint(Graphics g) {
        if (!laidOut) {
            layout();
        }

        if (image != null) {
            // The title bar is drawn only when wrapping produced at least one line. The footer bar
            // is always drawn under the image.
            if (titleText.lines.size() > 0) {
                g.setColor(titleColor);
                g.fillRect(posX, posY, width, titleText.height);
                g.setColor(0);
                g.drawRect(posX, posY, width, titleText.height);
            }

            g.setColor(titleColor);
            g.drawImage(image, posX, posY + titleText.height, 0);
            g.setColor(footerColor);
            g.fillRect(posX, posY + image.getHeight() + titleText.height, width, footerText.height);
            g.setColor(0);
            g.drawRect(posX, posY + image.getHeight() + titleText.height, width, footerText.height);

            for (int i = 0; i < titleText.lines.size(); i++) {
                // Each line is drawn at its own stored y offset plus the bar's top, and indented 3
                // pixels from the box edge.
                TextRenderer.drawText(g, posX + 3, posY + ((Integer) titleText.lineYs.elementAt(i)).intValue(), (String) titleText.lines.elementAt(i));
            }

            for (int i = 0; i < footerText.lines.size(); i++) {
                TextRenderer.drawText(g, posX + 3, posY + image.getHeight() + titleText.height + ((Integer) footerText.lineYs.elementAt(i)).intValue(),
                        (String) footerText.lines.elementAt(i));
            }
            return;
        }

        g.setColor(titleColor);
        g.fillRect(posX, posY, width, titleText.height);
        for (int i = 0; i < titleText.lines.size(); i++) {
            int itemY = ((Integer) titleText.lineYs.elementAt(i)).intValue();
            TextRenderer.drawText(g, posX + 3, posY + itemY, (String) titleText.lines.elementAt(i));
            if (posY + itemY > titleText.height) {
                break;
            }
        }
        g.setColor(bodyColor);
        g.fillRect(posX, posY + titleText.height, width, bodyText.height);
        for (int i = 0; i < bodyText.lines.size(); i++) {
            int itemY = ((Integer) bodyText.lineYs.elementAt(i)).intValue();
            TextRenderer.drawText(g, posX + 3, posY + titleText.height + itemY, (String) bodyText.lines.elementAt(i));
            // Drawing stops once a line's offset passes the body height. The text runs at most one
            // line past the filled area.
            if (itemY > bodyText.height) {
                break;
            }
        }
        g.setColor(footerColor);
        g.fillRect(posX, posY + titleText.height + bodyText.height, width, footerText.height);
        for (int i = 0; i < footerText.lines.size(); i++) {
            int itemY = ((Integer) footerText.lineYs.elementAt(i)).intValue();
            TextRenderer.drawText(g, posX + 3, posY + titleText.height + bodyText.height + itemY, (String) footerText.lines.elementAt(i));
            if (itemY > footerText.height) {
                break;
            }
        }
        g.setColor(0);
        g.drawRect(posX, posY, width, titleText.height + bodyText.height + footerText.height);
    }

    // Without a close digit every key is accepted; otherwise only the matching digit key
    public final boolean acceptsKey(int keyCode) {
        if (closeDigit == -1) {
            return true;
        }
        // Codes 0x30 through 0x39 are the characters '0' to '9', which MIDP reports as the number
        // keys. So closeDigit 3 matches only keyCode 0x33.
        if (keyCode == 0x30 && closeDigit == 0) {
            return true;
        }
        if (keyCode == 0x31 && closeDigit == 1) {
            return true;
        }
        if (keyCode == 0x32 && closeDigit == 2) {
            return true;
        }
        if (keyCode == 0x33 && closeDigit == 3) {
            return true;
        }
        if (keyCode == 0x34 && closeDigit == 4) {
            return true;
        }
        if (keyCode == 0x35 && closeDigit == 5) {
            return true;
        }
        if (keyCode == 0x36 && closeDigit == 6) {
            return true;
        }
        if (keyCode == 0x37 && closeDigit == 7) {
            return true;
        }
        if (keyCode == 0x38 && closeDigit == 8) {
            return true;
        }
        if (keyCode == 0x39 && closeDigit == 9) {
            return true;
        }
        return false;
    }
}
