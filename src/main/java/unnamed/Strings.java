/*
 * Loads the key=text table lazily on the first get() and answers lookups from it; a key with no
 * entry comes back unchanged. If the resource can't be read, the exception is printed and the
 * table keeps whatever was filled so far, so lookups fall back to the keys.
 */
package unnamed;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * Interface texts, read from the resource /strings.txt (UTF-8 lines "key=text").
 */
public final class Strings {
    private static Hashtable texts;

    /**
     * An unknown key returns itself.
     */
    public static String get(String key) {
        if (texts == null) {
            load();
        }
        String text = (String) texts.get(key);
        return text == null ? key : text;
    }

    private static void load() {
        texts = new Hashtable();
        try {
            InputStream in = Strings.class.getResourceAsStream("/strings.txt");
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            do {
                c = reader.read();
                if (c == '\n' || c == -1) {
                    String s = line.toString();
                    int eq = s.indexOf('=');
                    // Splits at the first '=', so the text may itself hold '='. A line with no '='
                    // or one starting with '=' is skipped, and a repeated key keeps the later
                    // text.
                    if (eq > 0) {
                        texts.put(s.substring(0, eq), s.substring(eq + 1));
                    }
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            } while (c != -1);
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
