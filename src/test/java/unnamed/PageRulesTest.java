/*
 * Checks two areas against the running program. Text items are built with only their text and
 * inline flag set, laid out on one page, and their stored line positions are compared with
 * rendered widths and the line height. Page records are built with the test's byte writer and read
 * by readPage. Data cut at any point, or holding a bad image length, must end in EOFException
 * through rejects, while a cut inside the final menu blob still yields a page. readBytes is fed
 * raw streams directly.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules page display rests on: ItemLayout's wrapping and readPage's and readBytes' answers to bad data. */
public class PageRulesTest {

    @BeforeClass
    public static void start() throws Exception {
        AppHost.startMidlet();
    }

    static TextItem text(String s, boolean inline) {
        return new TextItem((byte) 0, 0, s, (byte) 0, inline);
    }

    /**
     * lineXs and lineYs hold boxed Integers, so each entry is unboxed here.
     */
    static int lineX(TextItem t, int i) { return ((Integer) t.lineXs.elementAt(i)).intValue(); }
    static int lineY(TextItem t, int i) { return ((Integer) t.lineYs.elementAt(i)).intValue(); }
    /**
     * A line's right edge is its x plus the rendered width of its text in the item's font.
     */
    static int lineEnd(TextItem t, int i) { return lineX(t, i) + TextRenderer.textWidth((String) t.lines.elementAt(i), t.font); }

    @Test
    public void wrapsWordsBreaksWiderWordsAndContinuesInlineText() throws Exception {
        // Several short words separated by spaces, too long for one line, so wrapping must break
        // at spaces.
        String words = "один два три четыре пять шесть семь восемь девять десять";
        // One word wider than the page, which must be split inside the word, and a newline that
        // forces a break.
        String wide = "раз два Оченьдлинноесловобезпробеловкотороенеуместитсяводнустроку\nдальше";
        TextItem a = text(words, false), b = text(wide, false), c = text("Начало", false),
                d = text(" и продолжение, которое не поместится в одну строку", true), e = text("Следующий", false);
        Page page = new Page("Страница");
        for (TextItem t : new TextItem[]{a, b, c, d, e}) page.addItem(t);
        ItemLayout.layoutAll(page);
        int lh = TextRenderer.getLineHeight();
        for (TextItem t : new TextItem[]{a, b, d}) {
            assertTrue(t.lines.size() > 1);
            StringBuilder joined = new StringBuilder();
            for (int i = 0; i < t.lines.size(); i++) {
                assertFalse(t.text, ((String) t.lines.elementAt(i)).isEmpty());
                assertTrue(t.lines.elementAt(i) + " overflows", lineEnd(t, i) <= page.width);
                // Consecutive lines sit exactly one line height apart.
                if (i > 0) assertEquals(lineY(t, i - 1) + lh, lineY(t, i));
                joined.append(t.lines.elementAt(i));
            }
            // Joining the lines gives back the text minus its newline, so wrapping drops no
            // characters, not even spaces.
            assertEquals(t.text.replace("\n", ""), joined.toString());
        }
        // The newline puts "дальше" on its own final line.
        assertEquals("дальше", b.lines.lastElement());
        // the inline item starts where the previous line ends and goes on at the left edge
        assertEquals(lineY(c, 0), lineY(d, 0));
        assertEquals(lineEnd(c, 0), lineX(d, 0));
        // Continuation lines of the inline item start at x = 2.
        assertEquals(2, lineX(d, 1));
        // A block item starts one line height plus a gap of 5 below the last line before it.
        assertEquals(lineY(d, d.lines.size() - 1) + lh + 5, e.posY);
        // The last item is a single line, so the page ends the same line height plus 5 below its
        // top.
        assertEquals(e.posY + lh + 5, page.totalHeight);
    }

    /**
     * Builds a page record with ten items of different kinds, a shared icon and one menu entry.
     * Its closing blob is left for the caller to add, so the record can be cut inside that blob
     * alone.
     */
    static BrowserTest.W everyKind(byte[] png) throws Exception {
        return new BrowserTest.W().u("Все виды").i(5).b(1).b(1).i(1).s(10)
                .b(1).b(0).u("Действие").u("цель").blob(new byte[]{1, 0, 96})
                .b(2).b(0).i(0xFF).u("Текст").b(1).b(0)
                .b(3).b(2).i(0).i(0).u("Ссылка").b(4).b(1).blob(new byte[]{1, 0, 97})
                .b(4).u("Поле").u("значение").s(10).i(0)
                .b(5).u("Выбор").u("б").b(2).u("а").u("б")
                .b(6).u("Флажок").b(1)
                .b(7).b(1).blob(new byte[]{0, 4, 76}).blob(png)
                .b(8).b(2).u("Кнопка").blob(new byte[]{1, 0, 8})
                .b(10)
                .b(11).s(1).s(2).s(30).s(10).u("Рамка")
                .s(1).b(9).b(2).blob(png)
                .s(1).u("Пункт");
    }

    /**
     * A record counts as rejected only when readPage throws EOFException.
     */
    static void rejects(byte[] data) throws Exception {
        try {
            PageHistory.readPage(data, false);
            fail("read " + data.length + " bytes");
        } catch (EOFException expected) {
        }
    }

    @Test
    public void readPageRejectsTruncatedDataAndBadImageLengthsAndSkipsUnknownTypes() throws Exception {
        byte[] png = Files.readAllBytes(Paths.get("src/main/resources/img/arrow.png"));
        // head is the record up to the last blob, and data adds that blob.
        byte[] head = everyKind(png).get(), data = everyKind(png).blob(new byte[]{1, 0, 96}).get();
        Page page = PageHistory.readPage(data, false);
        assertEquals(10, page.items.size());
        assertEquals(1, page.menu.children.size());
        assertTrue(page.menu.enabled);
        // The icon read once is given to both items as the same object.
        assertSame(((FormItem) page.items.elementAt(2)).iconImage, ((FormItem) page.items.elementAt(7)).iconImage);
        assertTrue(((FormItem) page.items.elementAt(2)).iconImage != null);
        // cut anywhere before the last blob: no page; cut inside it: readBytes' null
        for (int cut = 0; cut < head.length; cut++) rejects(Arrays.copyOf(data, cut));
        // Cuts within the last blob still give a page, but that menu entry has no data.
        for (int cut = head.length; cut < data.length; cut++) {
            assertNull(((MenuItem) PageHistory.readPage(Arrays.copyOf(data, cut), false).menu.children.elementAt(0)).data);
        }

        // Negative lengths and lengths one past the real image size are both rejected.
        for (int length : new int[]{-1, png.length + 1}) {
            BrowserTest.W image = new BrowserTest.W().u("Картинка").i(1).b(0).b(0).i(1).s(1).b(7).b(0).i(0).i(length);
            image.out.write(png);
            rejects(image.s(0).s(0).get());
            BrowserTest.W icon = new BrowserTest.W().u("Значок").i(1).b(0).b(0).i(1).s(0).s(1).b(9).b(1).i(length);
            icon.out.write(png);
            rejects(icon.s(0).get());
        }
        // an unknown item type is a record of its type byte alone
        page = PageHistory.readPage(new BrowserTest.W().u("Новое").i(1).b(0).b(0).i(1).s(2).b(12).b(2).b(0).i(0).u("после").b(0).b(0).s(0).s(0).get(), false);
        assertEquals(1, page.items.size());
        assertEquals("после", ((FormItem) page.items.elementAt(0)).text);
        // With no menu entries, the menu stays disabled.
        assertFalse(page.menu.enabled);
    }

    @Test
    public void readBytesGivesNullForNoBytesBadLengthsAndShortData() throws Exception {
        // A length of 2 takes the next two bytes and leaves the 9 unread.
        assertArrayEquals(new byte[]{7, 8}, PageHistory.readBytes(in(0, 0, 0, 2, 7, 8, 9)));
        assertNull(PageHistory.readBytes(in(0, 0, 0, 0, 7)));
        // Four 0xFF bytes give a negative length.
        assertNull(PageHistory.readBytes(in(-1, -1, -1, -1, 7)));
        // The length says 3, but only 2 bytes follow.
        assertNull(PageHistory.readBytes(in(0, 0, 0, 3, 7, 8)));
        // Only two of the four length bytes are present.
        assertNull(PageHistory.readBytes(in(0, 0)));
    }

    static DataInputStream in(int... bytes) {
        byte[] b = new byte[bytes.length];
        // Each int is cast to a byte, so -1 becomes 0xFF.
        for (int i = 0; i < b.length; i++) b[i] = (byte) bytes[i];
        return new DataInputStream(new ByteArrayInputStream(b));
    }
}
