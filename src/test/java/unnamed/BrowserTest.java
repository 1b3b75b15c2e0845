package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.yapp.mobile.Yapp;

/** The page browser's jobs, from the program's start, logged in to the stand-in as 1001. */
public class BrowserTest {

    /** Records what the browser paints: texts, the scroll thumb and the progress bars. */
    static final class Rec extends Graphics {
        /**
         * Every string passed to drawString, in paint order; tests look here for soft-key labels
         * and item texts.
         */
        final List<String> texts = new ArrayList<>();
        /**
         * thumbY stays -1 until the scroll thumb image is drawn, so a frame with no thumb is told
         * apart from one with the thumb at the top; bars counts progress segments.
         */
        int color, thumbY = -1, bars;
        /**
         * Set by any fillRect; paint() keeps retrying until this is true, that is, until the
         * browser really drew a frame.
         */
        boolean painted;

        public void setColor(int c) { color = c; }
        public void drawString(String s, int x, int y, int a) { texts.add(s); }
        public void fillRect(int x, int y, int w, int h) {
            painted = true;
            // A progress segment is recognised only by the dot colour together with a width of one
            // sixth of the screen; other fills are not counted.
            if (color == MainCanvas.dotColor && w == ScreenConstants.screenWidth / 6) bars++;
        }
        public void drawRegion(Image i, int xs, int ys, int w, int h, int t, int x, int y, int a) {
            // Only the y of the scroll thumb is kept; the test compares it with header + scrollY *
            // view / totalHeight.
            if (i == Images.scrollThumb) thumbY = y;
        }
        public void drawImage(Image i, int x, int y, int a) { }
        public void drawRect(int x, int y, int w, int h) { }
        public void setFont(javax.microedition.lcdui.Font f) { }
        public void setClip(int x, int y, int w, int h) { }
        public void clipRect(int x, int y, int w, int h) { }
        public int getClipX() { return 0; }
        public int getClipY() { return 0; }
        public int getClipWidth() { return 0; }
        public int getClipHeight() { return 0; }
    }

    /** Page bytes in PageHistory.readPage's format. */
    static final class W {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        W b(int v) throws IOException { out.writeByte(v); return this; }
        W s(int v) throws IOException { out.writeShort(v); return this; }
        W i(int v) throws IOException { out.writeInt(v); return this; }
        /**
         * writeUTF puts a two-byte length before the modified UTF-8 bytes, which is the form the
         * page reader expects for strings.
         */
        W u(String v) throws IOException { out.writeUTF(v); return this; }
        /**
         * A blob is an int length followed by the raw bytes.
         */
        W blob(byte[] v) throws IOException { out.writeInt(v.length); out.write(v); return this; }
        byte[] get() { return bytes.toByteArray(); }
    }

    /** Stand for the game actions in press, which asks the canvas for their key codes. */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    /**
     * Indexed by -k - 1, so UP (-1) maps to ACTIONS[0], Canvas.UP, and FIRE (-5) to ACTIONS[4],
     * Canvas.FIRE.
     */
    static final int[] ACTIONS = {Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE};

    static Page page() { return AppHost.page(); }

    static void press(int... keys) throws Exception {
        // Only -1 to -5 are turned into the device's key code for the game action; every other
        // value is pressed as it is, including characters such as '0' and codes such as -6, which
        // fails the k >= -5 test.
        for (int k : keys) AppHost.press(k < 0 && k >= -5 ? MainCanvas.instance.getKeyCode(ACTIONS[-k - 1]) : k);
    }

    static void title(String t) throws Exception {
        // The page is replaced asynchronously once the answer arrives, so the title is polled
        // until it matches or the AppHost timeout fails the test.
        AppHost.waitFor(() -> t.equals(page().title));
    }

    static Rec paint() throws Exception {
        Rec g = new Rec();
        // The same Rec collects every attempt, so its texts can hold more than one frame; callers
        // only test for presence.
        AppHost.waitFor(() -> {
            // needsRedraw is set before each attempt so that paint draws again instead of keeping
            // the last frame.
            Yapp.browser.needsRedraw = true;
            Yapp.browser.paint(g);
            return g.painted;
        });
        return g;
    }

    static void select(String text) throws Exception {
        // The first item whose text matches exactly is selected by setting the index directly,
        // with no key press and so no scrolling.
        for (int i = 0; i < page().items.size(); i++) {
            if (text.equals(((FormItem) page().items.elementAt(i)).text)) {
                page().selectedIndex = i;
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    static MessageDialog popup() throws Exception {
        // The popup must be laid out as well as pushed, so that its title and body texts are set
        // when the caller reads them.
        AppHost.waitFor(() -> MainCanvas.popupStack.size() > 0 && ((MessageDialog) MainCanvas.popupStack.lastElement()).laidOut);
        return (MessageDialog) MainCanvas.popupStack.lastElement();
    }

    @BeforeClass
    public static void start() throws Exception {
        AppHost.startServer();
        AppHost.startMidlet();
        // Logging in as 1001 from the login page that startMidlet waited for; the home page title
        // then confirms it.
        LoginTest.login("1001", "secret");
        title("Главная");
    }

    /** Each job starts on a fresh home page with an empty history. */
    @Before
    public void home() throws Exception {
        // Drops any popup and LCDUI screen a previous test left behind, so the key presses that
        // follow reach the browser.
        MainCanvas.popupStack.removeAllElements();
        Yapp.display.setCurrent(MainCanvas.instance);
        Page old = page();
        // Asks for the home page with command 1100 over the open connection; the wait compares
        // against the old Page object because the title is the same before and after.
        Connection.send(new OutPacket((short) 1100));
        // submitted turning false shows the browser is no longer waiting on a request.
        AppHost.waitFor(() -> page() != old && "Главная".equals(page().title) && !Yapp.browser.submitted);
        // Cleared only after the new page has arrived, so tests that go back start from an empty
        // history.
        PageHistory.history.removeAllElements();
    }

    @Test
    public void serverPageScrollsAndHidesTheHeader() throws Exception {
        // Both are read while the header is shown; the '0' presses at the end compare against
        // these values.
        int header = Yapp.browser.getHeaderHeight(), view = Yapp.browser.computeViewHeight();
        Page p = page();
        press(DOWN);
        // The first DOWN on the fresh home page lands on item 3.
        assertEquals(3, p.selectedIndex);
        press(DOWN, DOWN, UP);
        assertEquals(4, p.selectedIndex);
        // Each DOWN must leave a selectable item that lies wholly inside the viewport from scrollY
        // to scrollY + view.
        for (int i = 0; i < 20; i++) {
            press(DOWN);
            FormItem item = (FormItem) p.items.elementAt(p.selectedIndex);
            assertTrue(item.isSelectable() && item.posY >= p.scrollY && item.posY + item.height <= p.scrollY + view);
        }
        assertEquals(20, p.selectedIndex);
        // At the last selectable item the page is scrolled to its bottom, totalHeight - view.
        assertEquals(p.totalHeight - view, p.scrollY);
        // Integer arithmetic: with header 20, scrollY 300, view 200 and totalHeight 500 the thumb
        // is at 20 + 300 * 200 / 500 = 140.
        assertEquals(header + p.scrollY * view / p.totalHeight, paint().thumbY);
        // More UPs than needed to get back; the extra ones leave the selection on item 3 and the
        // scroll at 0.
        for (int i = 0; i < 25; i++) press(UP);
        assertEquals(3, p.selectedIndex);
        assertEquals(0, p.scrollY);
        assertEquals(header, paint().thumbY);

        // RIGHT pages down by one view height; the second RIGHT is clamped at the bottom,
        // totalHeight - view.
        press(RIGHT);
        assertEquals(view, p.scrollY);
        assertEquals(header + view * view / p.totalHeight, paint().thumbY);
        press(RIGHT);
        assertEquals(p.totalHeight - view, p.scrollY);
        // LEFT pages up by one view height; the second LEFT is clamped at 0.
        press(LEFT);
        assertEquals(p.totalHeight - 2 * view, p.scrollY);
        press(LEFT);
        assertEquals(0, p.scrollY);

        // '0' toggles the header: hidden, the view is the whole screen, the thumb starts at 0 and
        // the "Меню" label is not drawn.
        press('0');
        assertTrue(Yapp.browser.headerHidden);
        assertEquals(ScreenConstants.screenHeight, Yapp.browser.computeViewHeight());
        Rec g = paint();
        assertEquals(0, g.thumbY);
        assertFalse(g.texts.contains("Меню"));
        press('0');
        assertFalse(Yapp.browser.headerHidden);
        assertEquals(view, Yapp.browser.computeViewHeight());
        assertTrue(paint().texts.contains("Меню"));
    }

    /** Opens the root menu and fires the entry at the index (and then the submenu entries given). */
    static void menu(int... path) throws Exception {
        // The left soft key opens the root menu; each index of the path is reached by that many
        // DOWNs from the first entry, and its FIRE opens the next level.
        press(ScreenConstants.leftSoftKey);
        for (int index : path) {
            for (int i = 0; i < index; i++) press(DOWN);
            press(FIRE);
        }
    }

    /** Stops (false) or resumes (true) the stand-in's process. */
    static void server(boolean run) throws Exception {
        // Sends a STOP or CONT signal through the kill command; a stopped server keeps its socket
        // open but answers nothing, so requests stay pending.
        new ProcessBuilder("kill", run ? "-CONT" : "-STOP", Long.toString(AppHost.server.pid())).start().waitFor();
    }

    static void dispatch(W page) throws Exception {
        // The bytes are handled as if packet 66 had come from the server, without going through
        // the network.
        PacketDispatcher.dispatch(66, page.get());
    }

    /** A page of one item (given as its bytes) and no icons or menu. */
    static W page(String title, int cacheable, W item) throws Exception {
        // The short before the item is the item count (30 for the long page below); the two zero
        // shorts after the item end the page.
        W w = new W().u(title).i(7).b(1).b(cacheable).i(1).s(1);
        w.out.write(item.get());
        return w.s(0).s(0);
    }

    static String text(int index) {
        // Items are read by index, so callers depend on the page's exact layout.
        return ((FormItem) page().items.elementAt(index)).text;
    }

    @Test
    public void fireSendsTheSelectedItemsData() throws Exception {
        Page home = page();
        select("Обновить страницу");
        press(FIRE);
        // FIRE marks the browser as submitted at once, before the answer arrives.
        assertTrue(Yapp.browser.submitted);
        AppHost.waitFor(() -> page() != home && "Главная".equals(page().title));
        Page again = page();
        select("Обновить");
        press(FIRE);
        AppHost.waitFor(() -> page() != again && "Главная".equals(page().title));
        select("Анкета");
        press(FIRE);
        title("Анкета");
        // home() is called directly to reset between the cases inside one test.
        home();
        select("Помощь");
        press(FIRE);
        assertTrue(text(0).startsWith("Как пользоваться"));
        // Firing the single item of this injected page must end on the page titled by the
        // cant_login string.
        dispatch(page("GPRS", 0, new W().b(3).b(0).i(0).i(0).u("Нет GPRS").b(0).b(0).blob(new byte[]{1, 0, 97})));
        page().selectedIndex = 0;
        press(FIRE);
        title(Strings.get("cant_login"));
        home();
        select("Messenger");
        press(FIRE);
        // Messenger switches the canvas to screen 2.
        assertEquals(2, MainCanvas.screenIndex);
    }

    @Test
    public void fireEditsInputsChoicesAndCheckboxes() throws Exception {
        FormItem input = (FormItem) page().items.elementAt(17), choice = (FormItem) page().items.elementAt(18);
        CheckBox check = (CheckBox) page().items.elementAt(19);
        page().selectedIndex = 17;
        press(FIRE);
        edit("кот");
        assertEquals("кот", input.value);

        page().selectedIndex = 18;
        press(FIRE);
        // A choice opens a GroupChooser; its OK command is private, so reflection fetches it and
        // commandAction is called as the device would.
        AppHost.waitFor(() -> Yapp.display.getCurrent() instanceof GroupChooser);
        GroupChooser chooser = (GroupChooser) Yapp.display.getCurrent();
        ((ChoiceGroup) chooser.get(0)).setSelectedIndex(1, true);
        Field ok = GroupChooser.class.getDeclaredField("okCommand");
        ok.setAccessible(true);
        chooser.commandAction((Command) ok.get(chooser), chooser);
        // The choice takes the text of the option picked at index 1.
        assertEquals("Тёмная", choice.value);
        AppHost.waitFor(() -> Yapp.display.getCurrent() == MainCanvas.instance);

        page().selectedIndex = 19;
        press(FIRE);
        // The checkbox starts checked on this page, and each FIRE flips it.
        assertFalse(check.checked);
        press(FIRE);
        assertTrue(check.checked);

        // An injected input whose painted value is masked: after typing abc the frame shows ***
        // and never abc.
        dispatch(page("Пароль", 0, new W().b(4).u("Пароль").u("").s(8).i(65536)));
        page().selectedIndex = 0;
        press(FIRE);
        edit("abc");
        assertEquals("abc", ((FormItem) page().items.elementAt(0)).value);
        Rec g = paint();
        assertTrue(g.texts.contains("***"));
        assertFalse(g.texts.contains("abc"));
    }

    /** Types the text into the edit box FIRE opened and presses its OK. */
    static void edit(String text) throws Exception {
        AppHost.waitFor(() -> Yapp.display.getCurrent() instanceof MessageEditBox);
        MessageEditBox box = (MessageEditBox) Yapp.display.getCurrent();
        // setString and commandAction stand in for typing and pressing the box's OK.
        box.setString(text);
        box.commandAction(box.okCommand, box);
        // Waits for the canvas to be shown again so the next key press reaches the browser.
        AppHost.waitFor(() -> Yapp.display.getCurrent() == MainCanvas.instance);
    }

    @Test
    public void formSubmitSendsTheValuesAndTheAnswerShowsThem() throws Exception {
        select("Анкета");
        press(FIRE);
        title("Анкета");
        ((FormItem) page().items.elementAt(1)).value = "Анна";
        ((FormItem) page().items.elementAt(2)).value = "Тула";
        ((FormItem) page().items.elementAt(3)).value = "26-40";
        // FIRE toggles the subscription checkbox, which the answer page reports as "да".
        select("Подписаться на новости");
        press(FIRE);
        select("Отправить");
        press(FIRE);
        // The answer page echoes each submitted field, in form order.
        title("Анкета отправлена");
        assertEquals("Имя: Анна", text(0));
        assertEquals("Город: Тула", text(1));
        assertEquals("Возраст: 26-40", text(2));
        assertEquals("Подписка на новости: да", text(3));
    }

    @Test
    public void rightSoftKeyGoesBackAndCancelsAPendingRequest() throws Exception {
        Page home = page();
        Rec g = paint();
        // On the first page the right soft key shows neither back nor cancel, and pressing it
        // keeps the same page.
        assertFalse(g.texts.contains("Назад") || g.texts.contains("Отмена"));
        press(ScreenConstants.rightSoftKey);
        assertSame(home, page());
        select("Анкета");
        press(FIRE);
        title("Анкета");
        assertTrue(paint().texts.contains("Назад"));
        press(ScreenConstants.rightSoftKey);
        assertSame(home, page());
        // Going back pops the only entry, leaving the history empty.
        assertEquals(0, PageHistory.history.size());

        // With the server stopped the request stays pending: the right soft key turns into
        // "Отмена", progress segments are drawn, and pressing it clears submitted.
        server(false);
        try {
            press(FIRE);
            assertTrue(Yapp.browser.submitted);
            assertTrue(paint().texts.contains("Отмена"));
            AppHost.waitFor(() -> paint().bars > 0);
            press(ScreenConstants.rightSoftKey);
            assertFalse(Yapp.browser.submitted);
        } finally {
            server(true);
        }
        // the stand-in answers in order: once the popup asked for after it is here, so is the page
        Connection.send(new OutPacket((short) 1300));
        popup();
        // The late answer to the cancelled request does not replace the home page.
        assertSame(home, page());
    }

    @Test
    public void rootMenuReturnsToTheFirstPageAndHoldsThePagesExtras() throws Exception {
        Page home = page();
        select("Анкета");
        press(FIRE);
        title("Анкета");
        // The first root entry returns to the first page, empties the history and closes the menu.
        menu(0);
        assertSame(home, page());
        assertEquals(0, PageHistory.history.size());
        assertFalse(Yapp.browser.menuVisible);

        // Entry 5 is a submenu filled from the page's extras: expanded, enabled and holding three
        // entries in the order checked.
        menu(5);
        MenuItem extras = (MenuItem) MainCanvas.rootMenu.children.elementAt(5);
        assertTrue(Yapp.browser.menuVisible && extras.expanded && extras.enabled);
        String[] titles = {"Обновить", "Помощь", "Библиотека"};
        for (int i = 0; i < titles.length; i++) assertEquals(titles[i], ((MenuItem) extras.children.elementAt(i)).title);
        // FIRE on the first extra, "Обновить", reloads the home page.
        press(FIRE);
        AppHost.waitFor(() -> page() != home && "Главная".equals(page().title));
        menu(5, 1);
        assertTrue(text(0).startsWith("Как пользоваться"));
        home();
        Page shown = page();
        // MicroEmulator keeps showing a MIDlet that asks for the background
        menu(6);
        // Firing entry 6 stores its data on the menu item, closes the menu and keeps the page
        // shown.
        assertArrayEquals(new byte[]{1, 0, 54}, ((MenuItem) MainCanvas.rootMenu.children.elementAt(6)).data);
        assertFalse(Yapp.browser.menuVisible);
        assertSame(shown, page());
        menu(5, 2);
        title("Библиотека");
        assertEquals("Маленькая книга в трёх частях", text(0));
    }

    @Test
    public void bookPartsAndBookmarks() throws Exception {
        select("Библиотека");
        press(FIRE);
        title("Библиотека");
        select("Часть 2");
        press(FIRE);
        title("Часть 2 из 3");
        menu(3, 0);
        select("Следующая часть");
        press(FIRE);
        title("Часть 3 из 3");
        menu(3, 1);
        title("Мои закладки");
        assertEquals("Часть 2 из 3", text(0));
        page().selectedIndex = 0;
        press(FIRE);
        title("Часть 2 из 3");
    }

    @Test
    public void libraryShowsTheLastMarkedPageOfflineWhereItWasLeft() throws Exception {
        // One text item repeated 30 times gives a page tall enough to scroll, sent with the
        // cacheable flag set to 1.
        W text = new W().b(2).b(0).i(0).u("Длинная страница, строка за строкой. ").b(0).b(0);
        W longPage = new W().u("Закладка").i(9).b(1).b(1).i(1).s(30);
        for (int i = 0; i < 30; i++) longPage.out.write(text.get());
        dispatch(longPage.s(0).s(0));
        // RIGHT pages down, and the scroll position must come back with the page when it is shown
        // offline.
        press(RIGHT);
        int scrolled = page().scrollY;
        assertTrue(scrolled > 0);
        menu(0);
        title("Главная");
        // With the server stopped, root entry 2 must show the stored page at its saved scroll,
        // both the first time and again after going back.
        server(false);
        try {
            menu(2);
            title("Закладка");
            assertEquals(scrolled, page().scrollY);
            press(ScreenConstants.rightSoftKey);
            title("Главная");
            menu(2);
            title("Закладка");
        } finally {
            server(true);
        }
    }

    @Test
    public void popupsCloseOnTheKeysTheyAccept() throws Exception {
        Page home = page();
        select("Показать сообщение");
        press(FIRE);
        // This popup has a picture; '5' closes it and goes on to reload the home page, while '1'
        // below closes it and, 300 ms later, the page is unchanged.
        MessageDialog popup = popup();
        assertEquals("Сообщение", popup.titleText.text);
        assertTrue(popup.image != null);
        press('5');
        assertEquals(0, MainCanvas.popupStack.size());
        AppHost.waitFor(() -> page() != home && "Главная".equals(page().title));
        Page next = page();
        select("Показать сообщение");
        press(FIRE);
        popup();
        press('1');
        assertEquals(0, MainCanvas.popupStack.size());
        Thread.sleep(300);
        assertSame(next, page());

        // a popup without a picture draws every line of its footer
        PacketDispatcher.dispatch(4, new W().u("Вопрос").u("Текст").b(1).i(0).i(0).get());
        Rec g = new Rec();
        popup().paint(g);
        assertTrue(g.texts.toString(), String.join("", g.texts).endsWith("1 - закрыть, любая клавиша - перейти"));
        press('1');
        assertEquals(0, MainCanvas.popupStack.size());

        // A malformed page body brings up the generic error popup; any key, here DOWN, closes it.
        PacketDispatcher.dispatch(66, new byte[]{0, 1, 65});
        assertEquals("Произошла непредвиденная ошибка", popup().titleText.text);
        press(DOWN);
        assertEquals(0, MainCanvas.popupStack.size());

        // Registering from the login form returns a new number; logging in with it shows a welcome
        // popup naming Вера, closed by the right soft key.
        PageHistory.showLoginForm();
        select(Strings.get("register"));
        press(FIRE);
        title("Регистрация");
        ((FormItem) page().items.elementAt(1)).value = "Вера";
        ((FormItem) page().items.elementAt(2)).value = "pw";
        select("Зарегистрироваться");
        press(FIRE);
        title("Регистрация завершена");
        // The new number is whatever follows "Ваш номер: " in the answer page's first item.
        String number = text(0).substring("Ваш номер: ".length());
        PageHistory.showLoginForm();
        LoginTest.login(number, "pw");
        title("Главная");
        popup = popup();
        assertEquals("Информация!", popup.titleText.text);
        assertTrue(popup.bodyText.text.startsWith("Добро пожаловать, Вера!"));
        press(ScreenConstants.rightSoftKey);
        assertEquals(0, MainCanvas.popupStack.size());
    }

    @Test
    public void starTwiceLocksTheKeysAndHashTwiceSetsTheSoftKeys() throws Exception {
        Page p = page();
        // Two '*' in a row lock the keys, so DOWN leaves the selection at -1 as home() left it;
        // two more unlock them.
        twice('*');
        press(DOWN);
        assertEquals(-1, p.selectedIndex);
        twice('*');
        press(DOWN);
        assertEquals(3, p.selectedIndex);
        // a lone '#' is forgotten within the second, as a lone '*' is
        press('#');
        // After 1.2 s the lone '#' is forgotten and DOWN moves normally.
        Thread.sleep(1200);
        press(DOWN);
        assertTrue(p.selectedIndex > 3);
        // and a key right after a lone '#' is taken
        int at = p.selectedIndex;
        // Pressed without waiting on pendingKey, so the DOWN follows the '#' at once.
        MainCanvas.instance.keyPressed('#');
        MainCanvas.instance.keyReleased('#');
        press(DOWN);
        assertTrue(p.selectedIndex > at);

        // After two '#' the next two keys become the left and right soft keys; '1' then opens the
        // menu and '3' closes it.
        twice('#');
        press('1', '3');
        assertEquals('1', ScreenConstants.leftSoftKey);
        assertEquals('3', ScreenConstants.rightSoftKey);
        press('1');
        assertTrue(Yapp.browser.menuVisible);
        press('3');
        assertFalse(Yapp.browser.menuVisible);
        twice('#');
        // -6 and -7 lie outside the -1 to -5 game-action range, so they are pressed as raw codes
        // and set back as the soft keys.
        press(-6, -7);
        assertEquals(-6, ScreenConstants.leftSoftKey);
    }

    static void twice(int key) throws Exception {
        for (int i = 0; i < 2; i++) {
            MainCanvas.instance.keyPressed(key);
            MainCanvas.instance.keyReleased(key);
        }
        // press is not used here, so the sleep lets the canvas thread take both presses.
        Thread.sleep(150);
    }

    @Test
    public void localCommandsOfTheServerPage() throws Exception {
        List<String> requests = new ArrayList<>();
        // MicroEmulator reports platform requests to its message listeners; their texts show the
        // tel: and http: requests the page's items make.
        org.microemu.app.ui.Message.addListener((level, t, text, e) -> requests.add(text));
        select("Уведомление");
        press(FIRE);
        MessageDialog notice = popup();
        assertEquals("Сервер-заглушка", notice.titleText.text);
        assertEquals("127.0.0.1", notice.bodyText.text);
        // '0' closes the notice popup.
        press('0');
        select("Позвонить");
        press(FIRE);
        AppHost.waitFor(() -> requests.toString().contains("tel:+70000000000"));
        select("Открыть сайт");
        press(FIRE);
        AppHost.waitFor(() -> requests.toString().contains("http://localhost/"));
        // The packet reader is still running after both platform requests.
        assertTrue(PacketReader.running);
        select("О сервере");
        press(FIRE);
        title("О сервере");
        assertEquals("Это заглушка вместо настоящего сервера.", text(0));
        assertTrue(text(1).startsWith("Аккаунтов: "));
        home();
        select("Отчёт о памяти");
        press(FIRE);
        title("Память");
        assertEquals("Значение: 42", text(0));
        assertTrue(text(1).startsWith("Память телефона: "));
    }
}
