/*
 * Tests the messenger from the program's start, in name order, each test going on from the roster,
 * chats and services the last one left. The setup registers a third portal user through a raw
 * client, logs Борис (1002) in as a Peer, starts the MIDlet, wraps the emulated device in a proxy
 * that counts vibrations and logs Анна in. Peers frame packets as a short command, an int length
 * and a body, and queue what they receive for receive() to pick by command. Menus are driven by
 * entry title, LCDUI dialogs through Displayable's commands reached by reflection, and painted
 * frames are read back through Drawn.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import ru.yapp.mobile.Yapp;

/**
 * The messenger jobs, each from the program's start: the stand-in runs, Анна (1001) uses the MIDlet and the
 * other users are raw socket clients. The tests run in name order and go on from where the last one left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessengerTest {

    /** A second user: a socket client speaking the wire protocol. */
    static final class Peer {
        final DataOutputStream out;
        final LinkedBlockingQueue<Object[]> inbox = new LinkedBlockingQueue<>();
        final Socket socket;

        Peer(int uin, String password) throws Exception {
            socket = new Socket("127.0.0.1", AppHost.port);
            out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // Reads packets until the socket closes; the IOException that ends the loop also ends
            // the thread.
            Thread reader = new Thread(() -> {
                try {
                    while (true) {
                        short cmd = in.readShort();
                        byte[] body = new byte[in.readInt()];
                        in.readFully(body);
                        inbox.add(new Object[]{(int) cmd, body});
                    }
                } catch (IOException e) {
                }
            });
            reader.setDaemon(true);
            reader.start();
            // Packet 0 logs in with number and password; a number of 0 skips the packet 99
            // exchange below.
            send(0, o -> { o.writeInt(uin); o.writeUTF(password); });
            if (uin != 0) {
                // Packet 99 is sent with these fields and its 99 answer awaited, so the peer is
                // set up before the constructor returns.
                send(99, o -> { o.writeByte(1); o.writeUTF("peer"); o.writeInt(176); o.writeInt(220); o.writeUTF(""); o.writeUTF("p"); o.writeByte(0); });
                receive(99);
            }
        }

        /** A peer logged in to messenger service s only. */
        static Peer service(int s, String login) throws Exception {
            Peer p = new Peer(0, "");
            // Packet 101 logs the peer in to one messenger service; waiting for the 101 answer
            // makes the login done on return.
            p.send(101, o -> { o.writeByte(s); o.writeUTF(login); o.writeUTF("qwerty"); });
            p.receive(101);
            return p;
        }

        interface Body {
            void write(DataOutputStream o) throws IOException;
        }

        void send(int cmd, Body body) throws IOException {
            // The body is written to a buffer first, so that its length can go before it.
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            body.write(new DataOutputStream(b));
            out.writeShort(cmd);
            out.writeInt(b.size());
            out.write(b.toByteArray());
            out.flush();
        }

        void message(int s, String to, String text) throws IOException {
            // Packet 104 carries the service byte, the recipient and the text.
            send(104, o -> { o.writeByte(s); o.writeUTF(to); o.writeUTF(text); });
        }

        /** The body of the next packet cmd (other packets are passed). */
        DataInputStream receive(int cmd) throws Exception {
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                // Waits up to 10 s; packets with other commands are taken off the queue and
                // dropped.
                Object[] p = inbox.poll(50, TimeUnit.MILLISECONDS);
                if (p != null && (Integer) p[0] == cmd) {
                    return new DataInputStream(new ByteArrayInputStream((byte[]) p[1]));
                }
            }
            throw new AssertionError("no packet " + cmd);
        }

        /** The text of the next message relayed to this peer (106). */
        String nextMessage() throws Exception {
            DataInputStream d = receive(106);
            // A byte, a short and a string come before the message text and are skipped.
            d.readByte();
            d.readShort();
            d.readUTF();
            return d.readUTF();
        }
    }

    /** Records what a paint draws: the strings and the images. */
    static final class Drawn extends Graphics {
        final List<Object> items = new ArrayList<>();
        public void drawString(String s, int x, int y, int anchor) { items.add(s); }
        public void drawImage(Image img, int x, int y, int anchor) { items.add(img); }
        public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int anchor) { }
        public void setColor(int rgb) { }
        public void setFont(Font font) { }
        public void fillRect(int x, int y, int w, int h) { }
        public void drawRect(int x, int y, int w, int h) { }
        public void clipRect(int x, int y, int w, int h) { }
        public void setClip(int x, int y, int w, int h) { }
        public int getClipX() { return 0; }
        public int getClipY() { return 0; }
        public int getClipWidth() { return ScreenConstants.screenWidth; }
        public int getClipHeight() { return ScreenConstants.screenHeight; }
        int count(Object o) {
            int n = 0;
            // Counts entries equal to o by equals, so strings match by content.
            for (Object i : items) n += i.equals(o) ? 1 : 0;
            return n;
        }
    }

    static Peer boris;
    /**
     * Counted by the device proxy for each vibrate call with a positive argument; tests reset and
     * read it.
     */
    static int vibrations;

    @BeforeClass
    public static void start() throws Exception {
        AppHost.startServer();
        Peer register = new Peer(0, "");   // a third portal user, 1003, for the home page's "add to contacts" link
        // Packet 1702 registers Вера; her answer comes back as a page, packet 66.
        register.send(1702, o -> { o.writeInt(0); o.writeUTF("Вера"); o.writeUTF("secret"); });
        register.receive(66);
        boris = new Peer(1002, "secret");
        AppHost.startMidlet();
        // counts the device's vibrations
        Device device = DeviceFactory.getDevice();
        // A dynamic proxy forwards every Device call to the original device and only counts
        // vibrate calls with a positive argument.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[]{Device.class}, (p, m, a) -> {
            if (m.getName().equals("vibrate") && (Integer) a[0] > 0) vibrations++;
            return m.invoke(device, a);
        }));
        LoginTest.login("1001", "secret");
        AppHost.waitFor(() -> "Главная".equals(AppHost.page().title));
    }

    static int key(int gameAction) {
        return MainCanvas.instance.getKeyCode(gameAction);
    }

    /** Key presses, each taken by the canvas thread before the next. */
    static void press(int... keys) throws Exception {
        for (int k : keys) {
            AppHost.press(k);
        }
    }

    static void fire() throws Exception {
        press(key(Canvas.FIRE));
    }

    static ServiceAccount account(int s) {
        return ServiceAccount.getAccount((byte) s);
    }

    static ContactScreen roster() {
        return ServiceAccount.getCurrentSession();
    }

    static Contact contact(String uin) {
        return roster().findEntry(uin);
    }

    /** Opens the menu with the left soft key and picks the items of the path with '8' and FIRE. */
    static void menu(String... path) throws Exception {
        press(ScreenConstants.leftSoftKey);
        MenuItem level = MainCanvas.rootMenu;
        for (String title : path) {
            int index = -1;
            for (int i = 0; i < level.children.size(); i++) {
                // Without a break the last entry with that title wins.
                if (((MenuItem) level.children.elementAt(i)).title.equals(title)) index = i;
            }
            assertTrue(title, index >= 0);
            while (level.selectedIndex != index) press('8');
            MenuItem item = (MenuItem) level.children.elementAt(index);
            fire();
            level = item;
        }
        // After the last entry of the path the menu must be closed.
        assertFalse(Yapp.browser.menuVisible);
    }

    /** Moves the selection down to the node. */
    static void select(ContactActions node) throws Exception {
        // At most 12 DOWNs, then the cursor must be on the node.
        for (int i = 0; i < 12 && roster().getCursorNode() != node; i++) press(key(Canvas.DOWN));
        assertSame(node, roster().getCursorNode());
    }

    static List<String> titles(MenuItem menu) {
        List<String> t = new ArrayList<>();
        for (int i = 0; i < menu.children.size(); i++) t.add(((MenuItem) menu.children.elementAt(i)).title);
        return t;
    }

    /** The LCDUI dialog on the display. */
    static Displayable dialog() throws Exception {
        // Waits until some screen other than the canvas is current.
        AppHost.waitFor(() -> Yapp.display.getCurrent() != MainCanvas.instance);
        return Yapp.display.getCurrent();
    }

    /** Presses a command of the dialog on the display, as the device does. */
    static void command(Displayable d, Command c) throws Exception {
        listener(d).commandAction(c, d);
        // Done when the canvas is shown again or the display has moved on to another screen.
        AppHost.waitFor(() -> MainCanvas.instance.isShown() || Yapp.display.getCurrent() != d);
    }

    /** Presses the dialog's command with that label. */
    static void command(Displayable d, String label) throws Exception {
        // getCommands and getCommandListener are not public on MicroEmulator's Displayable, hence
        // the reflection.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        for (Object c : (Vector) m.invoke(d)) {
            if (((Command) c).getLabel().equals(label)) {
                command(d, (Command) c);
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    static CommandListener listener(Displayable d) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommandListener");
        m.setAccessible(true);
        return (CommandListener) m.invoke(d);
    }

    static String formText(Form form) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            // Label and text are joined with no separator, as in "Номер: 1002Имя: Борис".
            b.append(((StringItem) form.get(i)).getLabel()).append(((StringItem) form.get(i)).getText());
        }
        return b.toString();
    }

    /** Waits for a popup, closes it with a key once it is shown and returns its title and text. */
    static String popup() throws Exception {
        AppHost.waitFor(() -> MainCanvas.popupStack.size() > 0);
        Field active = MainCanvas.class.getDeclaredField("activePopup");
        active.setAccessible(true);
        // activePopup turns non-null once the popup is on screen; waiting for it makes sure the
        // '0' reaches this popup.
        AppHost.waitFor(() -> active.get(MainCanvas.instance) != null);
        MessageDialog popup = (MessageDialog) MainCanvas.popupStack.lastElement();
        // The stack must shrink by exactly one, leaving any popups beneath it.
        int left = MainCanvas.popupStack.size() - 1;
        press('0');
        AppHost.waitFor(() -> MainCanvas.popupStack.size() == left);
        return popup.titleText.text + ": " + popup.bodyText.text;
    }

    /** The texts of a chat, in its order. */
    static List<String> chat(Contact c) throws Exception {
        Field f = MessageListScreen.class.getDeclaredField("messages");
        f.setAccessible(true);
        List<String> texts = new ArrayList<>();
        // Read through toArray, a snapshot, while new messages may still be added.
        for (Object m : ((Vector) f.get(c.getChatScreen())).toArray()) texts.add(((Message) m).text);
        return texts;
    }

    /** The current frame of screen 2, recorded. */
    static Drawn frame() {
        Drawn g;
        do {
            // Each attempt forces a redraw into a fresh Drawn and repeats until something was
            // drawn.
            KeyRouter.needsRedraw = true;
            KeyRouter.paintScreen(g = new Drawn());
        } while (g.items.isEmpty());
        return g;
    }

    @Test
    public void a_theLoginBringsTheRosterAndMessengerShowsIt() throws Exception {
        ContactGroups roster = (ContactGroups) account(0).session;
        assertEquals(2, roster.groups.size());
        GroupRecord friends = roster.getGroup(0);
        assertEquals("Друзья", friends.name);
        assertEquals("Работа", roster.getGroup(1).name);
        Contact boris = (Contact) friends.contacts.elementAt(0);
        assertEquals("1002", boris.uin);
        assertEquals("Борис", boris.name);
        assertEquals(1, boris.status);

        menu("Messenger");
        assertEquals(2, MainCanvas.screenIndex);
        Drawn g = frame();
        // Group headers are drawn as name with online and total counts, "Друзья (1/1)".
        assertEquals(1, g.count("Друзья (1/1)"));
        assertEquals(1, g.count("Работа (0/0)"));
        assertEquals(1, g.count("Борис"));
        assertTrue(g.items.contains(account(0).getStatusIcon(1)));
        for (String tab : AppConfig.tabLabels) assertEquals(1, g.count(tab));
        // the bottom bar shows the icon of the one service online (drawn twice: list and bar), not the clock
        assertEquals(2, g.count(account(0).messageIconInstance));
        // No string in the form hh:mm, so no clock is drawn.
        for (Object o : g.items) assertFalse(String.valueOf(o).matches("\\d\\d:\\d\\d"));

        // The right soft key leaves screen 2 and returns to the browser's page.
        press(ScreenConstants.rightSoftKey);
        assertEquals(1, MainCanvas.screenIndex);
        assertEquals("Главная", AppHost.page().title);
    }

    @Test
    public void b_command160FromAPageAddsTheNumberAndOpensTheMessenger() throws Exception {
        Page home = AppHost.page();
        for (int i = 0; i < home.items.size(); i++) {
            if (((FormItem) home.items.elementAt(i)).text.startsWith("Добавить 1003")) home.selectedIndex = i;
        }
        // Setting index 2 first shows that firing the link switches back to service 0.
        ServiceAccount.setCurrentIndex(2); // as after looking at М-Агент's tab
        fire();
        assertEquals(0, ServiceAccount.getCurrentIndex());
        AppHost.waitFor(() -> MainCanvas.screenIndex == 2);
        Contact vera = contact("1003");
        // The added number gets status 13, sits in the "Не в списке" group, holds the cursor and
        // is kept by the account.
        assertEquals(13, vera.status);
        assertEquals("Не в списке", roster().findGroup(vera.groupId).name);
        assertSame(vera, roster().getCursorNode());
        assertTrue(account(0).containsContact(vera));
        assertEquals(1, frame().count("1003 √"));
    }

    @Test
    public void c_leftAndRightSwitchServicesWhoseLoginFormLogsIn() throws Exception {
        Peer gleb = Peer.service(1, "222222");
        gleb.message(1, "111111", "Ты где?\r\nОтветь");
        gleb.receive(104);
        gleb.socket.close();

        press(key(Canvas.RIGHT));
        assertEquals(1, ServiceAccount.getCurrentIndex());
        Page form = AppHost.page();
        assertEquals("Аська", form.title);
        assertEquals("Подключиться", ((FormItem) form.items.elementAt(5)).text);
        ((FormItem) form.items.elementAt(1)).value = "111111";
        ((FormItem) form.items.elementAt(3)).value = "wrong";
        ((CheckBox) form.items.elementAt(4)).checked = true;
        form.selectedIndex = 5;
        fire();
        String error = popup();
        assertTrue(error, error.startsWith("Ошибка авторизации: Неправильный пароль"));

        // Leaving the tab and coming back builds the form again: number kept, password cleared,
        // checkbox unchecked.
        press(key(Canvas.LEFT), key(Canvas.RIGHT));   // the form again: the number is kept, the password forgotten
        form = AppHost.page();
        assertEquals("111111", ((FormItem) form.items.elementAt(1)).value);
        assertEquals("", ((FormItem) form.items.elementAt(3)).value);
        assertFalse(((CheckBox) form.items.elementAt(4)).checked);
        ((FormItem) form.items.elementAt(3)).value = "qwerty";
        form.selectedIndex = 5;
        fire();
        AppHost.waitFor(() -> account(1).session != null);
        Contact glebEntry = contact("222222");
        assertEquals("Глеб", glebEntry.name);
        // The CRLF of the message is stored as LF.
        assertEquals("Ты где?\nОтветь", chat(glebEntry).get(0));   // left while away, delivered with the list
        assertTrue(account(1).isConnected());
        assertTrue(frame().items.contains("Глеб"));

        press(key(Canvas.RIGHT));
        assertEquals(2, ServiceAccount.getCurrentIndex());
        assertEquals("М-Агент", AppHost.page().title);
        // Two LEFTs from service 2 reach service 0.
        press(key(Canvas.LEFT), key(Canvas.LEFT));
        assertEquals(0, ServiceAccount.getCurrentIndex());
        assertTrue(frame().items.contains("Борис"));
    }

    @Test
    public void d_keysWalkTheRoster() throws Exception {
        ContactScreen roster = roster();
        Contact boris = contact("1002"), vera = contact("1003");
        // Group ids 1 and 2 are Друзья and Работа.
        GroupRecord friends = roster.findGroup(1), work = roster.findGroup(2), notListed = roster.findGroup(vera.groupId);
        assertSame(vera, roster.getCursorNode());
        int up = key(Canvas.UP), down = key(Canvas.DOWN);
        press(down);
        assertSame(friends, roster.getCursorNode());
        press(down);
        assertSame(boris, roster.getCursorNode());
        press(up, up);
        assertSame(vera, roster.getCursorNode());
        // '6' jumps from Вера's entry to the Друзья header and back again, and '4' from Вера's
        // entry to Друзья.
        press('6');
        assertSame(friends, roster.getCursorNode());
        press('6');
        assertSame(vera, roster.getCursorNode());
        press('4');
        assertSame(friends, roster.getCursorNode());
        // FIRE on a group header toggles it; collapsed, DOWN from Друзья skips Борис and goes to
        // Работа.
        fire();
        assertFalse(friends.expanded);
        press(down);
        assertSame(work, roster.getCursorNode());
        press(up);
        fire();
        assertTrue(friends.expanded);

        // Packet 107 with status 0 takes Борис offline; '7' then hides offline contacts until
        // pressed again.
        MessengerTest.boris.send(107, o -> { o.writeByte(0); o.writeByte(0); });   // Борис goes offline
        AppHost.waitFor(() -> boris.status == 0);
        press('7');
        press(down);
        assertSame(work, roster.getCursorNode());
        assertFalse(frame().items.contains("Борис"));
        press('7');
        assertTrue(frame().items.contains("Борис"));
        MessengerTest.boris.send(107, o -> { o.writeByte(0); o.writeByte(1); });
        AppHost.waitFor(() -> boris.status == 1);

        MessengerTest.boris.message(0, "1001", "Ты здесь?");
        AppHost.waitFor(() -> boris.getUnreadCount() == 1);
        // With one unread message, '9' goes to Борис; '3' also brings the cursor back to him from
        // the "Не в списке" header.
        press('9');
        assertSame(boris, roster.getCursorNode());
        press(down, down);
        assertSame(notListed, roster.getCursorNode());
        press('3');
        assertSame(boris, roster.getCursorNode());

        // After "Прикрепить" on Борис, '8' and '2' step between the entries Вера and Борис.
        menu("Прикрепить");
        press(up);
        press('8');
        assertSame(vera, roster.getCursorNode());
        press('8');
        assertSame(boris, roster.getCursorNode());
        press('2');
        assertSame(vera, roster.getCursorNode());

        // '1' switches only the shown service's list; the stored setting reads 1 for service 0 and
        // -1 for service 1, which was never switched.
        press('1');
        assertTrue(roster() instanceof ContactFlat);
        press(key(Canvas.RIGHT));
        assertTrue(roster() instanceof ContactGroups);
        press(key(Canvas.LEFT));
        assertTrue(roster() instanceof ContactFlat);
        assertEquals(1, Storage.readShort("S:MESSENGER0-NOGROUPS"));
        assertEquals(-1, Storage.readShort("S:MESSENGER1-NOGROUPS"));
        // '5' shows the combined list; Борис comes before 1003 and the unread count "1" is drawn.
        press('5');
        assertTrue(roster() instanceof MessengerRoster);
        Drawn g = frame();
        int first = g.items.indexOf("Борис √");   // sorted by status before name, marks and unread count kept
        assertTrue(first >= 0 && first < g.items.indexOf("1003 √"));
        assertEquals(1, g.count("1"));
        // '5' and then '1' go back to the grouped list.
        press('5', '1');
        assertTrue(roster() instanceof ContactGroups);

        select(boris);
        fire();
        // Opening a contact makes its chat the account's handler and the state 2.
        assertSame(boris.getChatScreen(), account(0).handler);
        assertEquals(2, ServiceAccount.getState());
    }

    /**
     * '5' opens an edit box holding the selected message; it is cancelled and its text returned.
     */
    static String quoted() throws Exception {
        press('5');
        MessageEditBox box = (MessageEditBox) dialog();
        String text = box.getString();
        command(box, box.cancelCommand);
        return text;
    }

    @Test
    public void e_chatSendsReceivesQuotesAndKeepsTextTypedOffline() throws Exception {
        Contact boris = contact("1002");
        fire();
        MessageEditBox box = (MessageEditBox) dialog();
        box.setString("Привет,\nБорис");
        command(box, box.okCommand);
        // The LF typed in the box reaches Борис as CRLF; his CRLF is stored as LF.
        assertEquals("Привет,\r\nБорис", MessengerTest.boris.nextMessage());
        MessengerTest.boris.message(0, "1001", "Как\r\nдела?");
        AppHost.waitFor(() -> chat(boris).size() == 3);
        assertEquals(Arrays.asList("Ты здесь?", "Привет,\nБорис", "Как\nдела?"), chat(boris));
        // The selection starts on the newest message; UP and LEFT move to older ones, DOWN and
        // RIGHT to newer ones.
        assertEquals("Как\nдела?", quoted());
        press(key(Canvas.UP));
        assertEquals("Привет,\nБорис", quoted());
        press(key(Canvas.UP));
        assertEquals("Ты здесь?", quoted());
        press(key(Canvas.DOWN));
        assertEquals("Привет,\nБорис", quoted());
        press(key(Canvas.LEFT));
        assertEquals("Ты здесь?", quoted());
        press(key(Canvas.RIGHT));
        assertEquals("Привет,\nБорис", quoted());

        fire();
        box = (MessageEditBox) dialog();
        box.setString("Смотри ");
        // The smiley picker opens over the box; after RIGHT and the right soft key the box is back
        // with ";-)" appended to the typed text.
        command(box, box.smilesCommand);
        press(key(Canvas.RIGHT), ScreenConstants.rightSoftKey);
        assertSame(box, dialog());
        assertEquals("Смотри ;-)", box.getString());
        command(box, box.okCommand);
        assertEquals("Смотри ;-)", MessengerTest.boris.nextMessage());

        press(ScreenConstants.rightSoftKey);
        // Back on the roster, the state is 1.
        assertEquals(1, ServiceAccount.getState());
        vibrations = 0;
        MessengerTest.boris.message(0, "1001", "Ответь!");
        AppHost.waitFor(() -> boris.getUnreadCount() == 1);
        // One vibration while vibroOn is set; the message sent after it is switched off adds none,
        // as checked at the end.
        AppHost.waitFor(() -> vibrations == 1);
        assertEquals(1, frame().count("1"));
        ScreenConstants.vibroOn = false;
        MessengerTest.boris.message(0, "1001", "Ау");
        AppHost.waitFor(() -> boris.getUnreadCount() == 2);
        // Opening the chat and painting it marks both messages read.
        fire();
        frame();
        assertEquals(0, boris.getUnreadCount());
        press(ScreenConstants.rightSoftKey);

        // Аська: the number logged in elsewhere leaves the service offline and idle; text typed then is
        // kept, and sent first once "Мой статус" in the chat logged in again
        press(key(Canvas.RIGHT));
        Contact gleb = contact("222222");
        select(gleb);
        fire();
        // The first FIRE opens Глеб's chat and the second opens the edit box.
        fire();
        box = (MessageEditBox) dialog();
        box.setString("раз");
        // Logging 111111 in from another client drops Анна's service 1 to status 0.
        Peer.service(1, "111111");
        AppHost.waitFor(() -> account(1).status == 0);
        command(box, box.okCommand);
        assertEquals("Ошибка: Соединение с Аська потеряно. Сообщение будет отправлено при повторном подключении.", popup());
        assertTrue(ServiceAccount.isIdle());
        // LEFT and RIGHT return to service 1's tab, where FIRE opens the chat again.
        press(key(Canvas.LEFT), key(Canvas.RIGHT));
        fire();
        menu("Мой статус");
        javax.microedition.lcdui.List online = (javax.microedition.lcdui.List) dialog();
        online.setSelectedIndex(1, true);
        command(online, "Изменить статус");
        assertEquals("Ошибка: Вы не вошли в сервис", popup());
        // Despite the error popup, the service comes back online with status 1.
        AppHost.waitFor(() -> account(1).status == 1);
        Peer glebsPhone = Peer.service(1, "222222");
        fire();
        box = (MessageEditBox) dialog();
        box.setString("два");
        command(box, box.okCommand);
        // The text kept while offline is sent before the new one.
        assertEquals("раз", glebsPhone.nextMessage());
        assertEquals("два", glebsPhone.nextMessage());
        assertEquals(Arrays.asList("Ты где?\nОтветь", "раз", "два"), chat(gleb));

        press(ScreenConstants.rightSoftKey, key(Canvas.LEFT));
        assertEquals(0, ServiceAccount.getCurrentIndex());
        assertEquals(1, ServiceAccount.getState());
        assertEquals(1, vibrations);   // none while switched off
        ScreenConstants.vibroOn = true;
    }

    @Test
    public void f_eachItemOfTheNodeMenusWorks() throws Exception {
        Contact boris = contact("1002"), vera = contact("1003");
        fire();
        menu("Цитировать");
        assertEquals("Ау", ((MessageEditBox) dialog()).getString());
        command(dialog(), "Отмена");
        menu("Очистить сообщения");
        assertEquals(0, chat(boris).size());
        // the emptied chat quotes nothing and its keys, the old selection gone, move nowhere
        assertEquals("", quoted());
        MessageListScreen screen = boris.getChatScreen();
        // On the emptied chat these keys must change nothing and throw nothing.
        for (int action : new int[]{Canvas.LEFT, Canvas.LEFT, Canvas.UP, Canvas.DOWN, Canvas.RIGHT}) screen.onKeyAction(key(action), action);
        // Twenty more lines make each of these messages taller than the view.
        String tall = "\n1\n2\n3\n4\n5\n6\n7\n8\n9\n10\n11\n12\n13\n14\n15\n16\n17\n18\n19\n20";
        for (String text : new String[]{"Раз", "Первое" + tall, "Второе" + tall, "Три"}) MessengerTest.boris.message(0, "1001", text);
        AppHost.waitFor(() -> chat(boris).size() == 4);
        assertEquals("Три", quoted());
        // paging down onto a message taller than the view shows its top
        press(key(Canvas.LEFT), key(Canvas.LEFT), key(Canvas.LEFT));
        assertEquals("Раз", quoted());
        press(key(Canvas.RIGHT));
        assertTrue(quoted().startsWith("Второе"));
        assertTrue(frame().items.contains("Второе"));
        press(ScreenConstants.rightSoftKey);

        press(ScreenConstants.leftSoftKey);
        // The contact menu's entries, in order.
        assertEquals(Arrays.asList("Написать", "Информация", "История сообщений", "Переименовать", "Переместить в группу",
                "Удалить", "Открепить", "Добавить", "Мой статус", "Главное меню"), titles(MainCanvas.rootMenu));
        press(ScreenConstants.rightSoftKey);
        menu("Написать");
        assertSame(boris.getChatScreen(), account(0).handler);
        command(dialog(), "Отмена");
        press(ScreenConstants.rightSoftKey);
        menu("Информация");
        Form info = (Form) dialog();
        assertEquals("Номер: 1002Имя: БорисСтатус: OnlineГруппа: Друзья", formText(info));
        command(info, "Назад");
        menu("История сообщений");
        Form history = (Form) dialog();
        assertTrue(formText(history).contains("Как\nдела?") && formText(history).contains("Смотри ;-)"));
        command(history, "Назад");

        // Packet 108 renames Борис from his own side; the new name reaches Анна's list before she
        // renames him.
        MessengerTest.boris.send(108, o -> { o.writeByte(0); o.writeUTF("1002"); o.writeUTF("Борис Петрович"); });
        AppHost.waitFor(() -> boris.name.equals("Борис Петрович"));   // his own new name reaches Анна's list
        menu("Переименовать");
        TextBox name = (TextBox) dialog();
        assertEquals("Борис Петрович", name.getString());
        name.setString("Боря");
        command(name, "Переименовать");
        assertEquals("Боря", boris.name);

        menu("Переместить в группу");
        javax.microedition.lcdui.List groups = (javax.microedition.lcdui.List) dialog();
        assertEquals(2, groups.size());
        groups.setSelectedIndex(1, true);
        // Index 1 of the two-group list moves Борис into group 2, Работа.
        command(groups, "Переместить");
        AppHost.waitFor(() -> roster().findGroup(2).contacts.contains(boris));
        menu("Открепить");
        // "Открепить" removes Борис from the contacts the account holds.
        assertFalse(account(0).containsContact(boris));
        menu("Удалить");
        command(dialog(), "Удалить");
        AppHost.waitFor(() -> contact("1002") == null);

        select(roster().findGroup(2));
        // A path of two titles picks "Пользователя" inside the "Добавить" submenu.
        menu("Добавить", "Пользователя");
        TextBox uin = (TextBox) dialog();
        uin.setString("1002");
        command(uin, "Добавить");
        AppHost.waitFor(() -> contact("1002") != null);
        assertEquals(2, contact("1002").groupId);
        menu("Добавить", "Группу");
        TextBox group = (TextBox) dialog();
        group.setString("Семья");
        command(group, "Добавить");
        AppHost.waitFor(() -> roster().findGroup(3) != null);
        // "Очистить" on the Работа header, once confirmed, empties the group.
        menu("Очистить");
        command(dialog(), "Удалить");
        AppHost.waitFor(() -> roster().findGroup(2).contacts.size() == 0);
        menu("Информация");
        Form groupInfo = (Form) dialog();
        assertEquals("Группа: РаботаПользователей: 0В сети: 0", formText(groupInfo));
        command(groupInfo, "Назад");
        menu("Удалить");
        command(dialog(), "Удалить");
        AppHost.waitFor(() -> roster().findGroup(2) == null);

        menu("Мой статус");
        javax.microedition.lcdui.List statuses = (javax.microedition.lcdui.List) dialog();
        // Fourteen statuses, with the current one at index 1.
        assertEquals(14, statuses.size());
        assertEquals("Занят", statuses.getString(4));
        assertEquals(1, statuses.getSelectedIndex());
        statuses.setSelectedIndex(4, true);
        command(statuses, "Изменить статус");
        AppHost.waitFor(() -> account(0).status == 4);

        select(vera);
        menu("Переместить в группу");
        javax.microedition.lcdui.List request = (javax.microedition.lcdui.List) dialog();
        // For Вера, who is in no group of the list, moving sends a request; she then lands in
        // group 1 as "Вера" with status 0.
        assertEquals("Отправить запрос в группу", request.getTitle());
        command(request, "Отправить запрос");
        AppHost.waitFor(() -> vera.groupId == 1);
        assertEquals("Вера", vera.name);
        assertEquals(0, vera.status);
    }
}
