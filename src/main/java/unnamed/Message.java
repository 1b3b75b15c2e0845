package unnamed;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Graphics;

/**
 * One chat message: a header line with the direction and time, then the text wrapped to the
 * screen width. The wrapped lines are kept and redone only when the screen width or the font
 * size has changed.
 */
public final class Message {
    public final String text;
    /** Typed on this phone; otherwise received */
    public final boolean own;
    /** Never counted as unread: the history the server sends with the contact list */
    public final boolean service;
    public boolean read;
    public final long time;
    /** Drawn with a bold header; the list does not jump to such a message when it arrives */
    public final boolean highlighted;

    private TextItem layout;
    private int layoutWidth;
    private int layoutLineHeight;
    private int height;

    /**
     * A received message: (text, false, false, false, now); one from the history that comes with
     * the contact list: (text, false, true, false, time).
     */
    public Message(String text, boolean own, boolean service, boolean read, long time) {
        this(text, own, service, read, time, false);
    }

    /**
     * A typed message is (text, true, false, true, now, true): own, already read and highlighted.
     */
    public Message(String text, boolean own, boolean service, boolean read, long time, boolean highlighted) {
        this.text = text == null ? "" : text;
        this.own = own;
        this.service = service;
        this.read = read;
        this.time = time;
        this.highlighted = highlighted;
    }

    public final String getText() {
        return this.text;
    }

    /**
     * Header line, text lines and a 2 px gap below.
     */
    public final int getHeight() {
        this.layOut();
        return this.height;
    }

    private void layOut() {
        int width = ScreenConstants.screenWidth - 6;
        int lineHeight = TextRenderer.getLineHeight();
        if (this.layout != null && this.layoutWidth == width && this.layoutLineHeight == lineHeight) {
            return;
        }

        TextItem item = new TextItem(this.text);
        item.font = TextRenderer.getFont();
        // Laid out from the top left of the message, so the line positions are offsets. Every
        // line, the first included, starts 2 px in.
        item.posX = 2;
        item.posY = 0;
        item.height = 0;
        ItemLayout.layoutText(item, width);

        this.layout = item;
        this.layoutWidth = width;
        this.layoutLineHeight = lineHeight;
        this.height = lineHeight + item.height + 2;
    }

    /**
     * Draws the message with its top at y, on a grey band when selected, and returns the y just
     * below it.
     */
    public final int paint(Graphics graphics, short y, boolean selected) {
        this.layOut();

        int textColor = 0;
        if (selected) {
            graphics.setColor(8421504);
            graphics.fillRect(0, y, ScreenConstants.screenWidth, this.height);
            textColor = MainCanvas.textColor;
        }

        // Service (history) headers are grey, own ones blue and received ones red; on the grey
        // band of a selected message the header takes the text colour
        int headerColor = selected ? textColor : (this.service ? 0x808080 : (this.own ? 0x0000C0 : 0xC00000));
        String header = (this.own ? "» " : "« ") + this.getTimeText();
        TextRenderer.drawText(graphics, 2, y, header, this.highlighted, headerColor);

        int top = y + this.layoutLineHeight;
        for (int i = 0; i < this.layout.lines.size(); i++) {
            int lineX = ((Integer) this.layout.lineXs.elementAt(i)).intValue();
            int lineY = ((Integer) this.layout.lineYs.elementAt(i)).intValue();
            TextRenderer.drawText(graphics, lineX, top + lineY, (String) this.layout.lines.elementAt(i), this.layout.font, textColor);
        }

        return y + this.height;
    }

    /**
     * "HH:MM" for a message of today, "DD.MM HH:MM" for an older one.
     */
    public final String getTimeText() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(this.time));
        Calendar today = Calendar.getInstance();

        StringBuffer buffer = new StringBuffer(11);
        if (calendar.get(Calendar.YEAR) != today.get(Calendar.YEAR)
                || calendar.get(Calendar.MONTH) != today.get(Calendar.MONTH)
                || calendar.get(Calendar.DAY_OF_MONTH) != today.get(Calendar.DAY_OF_MONTH)) {
            appendTwoDigits(buffer, calendar.get(Calendar.DAY_OF_MONTH));
            buffer.append('.');
            appendTwoDigits(buffer, calendar.get(Calendar.MONTH) + 1);
            buffer.append(' ');
        }
        appendTwoDigits(buffer, calendar.get(Calendar.HOUR_OF_DAY));
        buffer.append(':');
        appendTwoDigits(buffer, calendar.get(Calendar.MINUTE));
        return buffer.toString();
    }

    private static void appendTwoDigits(StringBuffer buffer, int value) {
        if (value < 10) {
            buffer.append('0');
        }
        buffer.append(value);
    }

    /**
     * Orders by time; MessageListScreen keeps its list in this order.
     */
    public final int compareTo(Message other) {
        if (this.time < other.time) {
            return -1;
        }
        return this.time > other.time ? 1 : 0;
    }
}
