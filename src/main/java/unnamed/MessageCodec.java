package unnamed;

/**
 * Line breaks of message text. The wire ends lines with "\r\n", the screen with "\n".
 */
public final class MessageCodec {

    /**
     * Wire text to screen text: every "\r\n" becomes "\n". A "\r" not followed by "\n" is kept.
     * Null gives an empty text.
     */
    public static String decode(String text) {
        return dropReturns(text, true);
    }

    /**
     * Drops every "\r", so typed text holds the same bare "\n" breaks as decoded text. Null gives
     * an empty text.
     */
    public static String encode(String text) {
        return dropReturns(text, false);
    }

    private static String dropReturns(String text, boolean beforeNewlineOnly) {
        if (text == null) {
            return "";
        }
        StringBuffer buffer = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\r' && (!beforeNewlineOnly || (i + 1 < text.length() && text.charAt(i + 1) == '\n'))) {
                continue;
            }
            buffer.append(c);
        }
        return buffer.toString();
    }
}
