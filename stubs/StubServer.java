// Stand-in for the program's own server, which can't be had. It speaks the project's decided
// wire protocol (as PacketDispatcher and PageHistory.readPage read it): login (hello 0 + 99), pages built from
// its own state (home page, a form, a small book, registration, password reminder, popups), and
// the messenger of services 0..2 (login, contact list, status, messages with offline delivery,
// contact and group editing). Accounts live in a plain UTF-8 file that is loaded at start and
// written back after every change.
// Run without a build: java stubs/StubServer.java [port] [accountsFile]  (5190, stubs/accounts.txt)
// Listens on 127.0.0.1 only, one thread per connection, shared state guarded by one lock.

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import javax.imageio.ImageIO;

public class StubServer {
    static final String HEADER = "# StubServer accounts, UTF-8, one record a line, fields split by \"|\": "
            + "\"A|service|login|password|nick|new\" starts an account (service 0 = portal, 1 and 2 = other messengers; "
            + "new=1: its next login gets the welcome text); the lines below it belong to it: \"G|groupId|group name\", "
            + "\"C|uin|groupId|shown name\" (its contact list), \"M|fromUin|time ms|text\" (offline messages kept for it); "
            + "in fields \"\\p\" = \"|\", \"\\n\" = LF, \"\\r\" = CR, \"\\\\\" = \"\\\"; lines starting with # are comments.";
    static final int NOT_IN_LIST = 999999999;
    static final Object LOCK = new Object();
    static final List<Account> accounts = new ArrayList<>();
    @SuppressWarnings({"unchecked", "rawtypes"})
    static final Map<String, Conn>[] online = new Map[] {new HashMap<>(), new HashMap<>(), new HashMap<>()};
    static Path file;
    static int nextConnId = 1;

    // command numbers of the pages this stand-in serves
    static final int HOME = 1100, FORM = 1200, FORM_SENT = 1201, POPUP = 1300, LIBRARY = 5500, PART = 5501,
            BOOKMARK = 5502, MEMORY = 703, REGISTER = 1701, REGISTER_SEND = 1702, FORGOT = 3701, FORGOT_SEND = 3702;
    static final String[] PARTS = {
        "Жил-был маленький сервер. Он жил по адресу 127.0.0.1 и отвечал всем, кто стучался в его порт.",
        "Однажды к нему пришёл телефон и попросил страницу. Сервер собрал её из байтов и отправил обратно.",
        "С тех пор они дружат: телефон спрашивает, сервер отвечает. Конец."};

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5190;
        file = Path.of(args.length > 1 ? args[1] : "stubs/accounts.txt");
        load();
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("listening on 127.0.0.1:" + server.getLocalPort());
        System.out.flush();
        while (true) {
            Socket socket = server.accept();
            Conn c;
            synchronized (LOCK) { c = new Conn(socket, nextConnId++); }
            new Thread(c, "conn-" + c.id).start();
        }
    }

    static void log(String s) {
        synchronized (System.out) { System.out.println(s); System.out.flush(); }
    }

    // ---------------------------------------------------------------- accounts and the file

    static final class Group { int id; String name; Group(int id, String name) { this.id = id; this.name = name; } }
    static final class Contact { String uin; int group; String name; Contact(String u, int g, String n) { uin = u; group = g; name = n; } }
    static final class Msg { String from, text; long time; Msg(String f, String t, long tm) { from = f; text = t; time = tm; } }

    static final class Account {
        int service; String login, password, nick; boolean fresh;
        final List<Group> groups = new ArrayList<>();
        final List<Contact> contacts = new ArrayList<>();
        final List<Msg> offline = new ArrayList<>();
        Contact contact(String uin) {
            for (Contact c : contacts) if (c.uin.equals(uin)) return c;
            return null;
        }
        Group group(int id) {
            for (Group g : groups) if (g.id == id) return g;
            return null;
        }
    }

    static Account find(int service, String login) {
        for (Account a : accounts) if (a.service == service && a.login.equals(login)) return a;
        return null;
    }

    static String esc(String s) {
        return s.replace("\\", "\\\\").replace("|", "\\p").replace("\n", "\\n").replace("\r", "\\r");
    }

    static String unesc(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 == s.length()) { b.append(c); continue; }
            char n = s.charAt(++i);
            b.append(n == 'p' ? '|' : n == 'n' ? '\n' : n == 'r' ? '\r' : n);
        }
        return b.toString();
    }

    static void load() throws IOException {
        Account cur = null;
        int lineNo = 0;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            lineNo++;
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            for (int i = 0; i < f.length; i++) f[i] = unesc(f[i]);
            try {
                switch (f[0]) {
                    case "A" -> {
                        cur = new Account();
                        cur.service = Integer.parseInt(f[1]); cur.login = f[2]; cur.password = f[3]; cur.nick = f[4];
                        cur.fresh = f.length > 5 && f[5].equals("1");
                        accounts.add(cur);
                    }
                    case "G" -> cur.groups.add(new Group(Integer.parseInt(f[1]), f[2]));
                    case "C" -> cur.contacts.add(new Contact(f[1], Integer.parseInt(f[2]), f[3]));
                    case "M" -> cur.offline.add(new Msg(f[1], f[3], Long.parseLong(f[2])));
                    default -> throw new IllegalArgumentException("unknown record " + f[0]);
                }
            } catch (RuntimeException e) {
                throw new IOException(file + ":" + lineNo + ": bad line: " + line, e);
            }
        }
        log("loaded " + accounts.size() + " accounts from " + file);
    }

    static void save() {
        StringBuilder b = new StringBuilder(HEADER).append('\n');
        for (Account a : accounts) {
            b.append("A|").append(a.service).append('|').append(esc(a.login)).append('|').append(esc(a.password))
                    .append('|').append(esc(a.nick)).append('|').append(a.fresh ? 1 : 0).append('\n');
            for (Group g : a.groups) b.append("G|").append(g.id).append('|').append(esc(g.name)).append('\n');
            for (Contact c : a.contacts)
                b.append("C|").append(esc(c.uin)).append('|').append(c.group).append('|').append(esc(c.name)).append('\n');
            for (Msg m : a.offline)
                b.append("M|").append(esc(m.from)).append('|').append(m.time).append('|').append(esc(m.text)).append('\n');
        }
        try {
            Files.writeString(file, b.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log("cannot write " + file + ": " + e);
        }
    }

    // ---------------------------------------------------------------- byte building

    interface IO { void run() throws IOException; }

    /** A growing big-endian byte buffer (DataOutputStream rules; strings are writeUTF). */
    static final class W {
        final ByteArrayOutputStream bo = new ByteArrayOutputStream();
        final DataOutputStream o = new DataOutputStream(bo);
        W x(IO r) {
            try { r.run(); } catch (IOException e) { throw new UncheckedIOException(e); }
            return this;
        }
        W b(int v) { return x(() -> o.writeByte(v)); }
        W s(int v) { return x(() -> o.writeShort(v)); }
        W i(int v) { return x(() -> o.writeInt(v)); }
        W l(long v) { return x(() -> o.writeLong(v)); }
        W utf(String v) { return x(() -> o.writeUTF(v)); }
        W raw(byte[] v) { return x(() -> o.write(v)); }
        /** int length + bytes; null = length 0. */
        W blob(byte[] v) { return v == null ? i(0) : i(v.length).raw(v); }
        byte[] out() { return bo.toByteArray(); }
    }

    /** Action payload that sends packet cmd with the given body to the server. */
    static byte[] req(int cmd, byte... body) { return new W().b(0).s(cmd).raw(body).out(); }

    /** Action payload for a local command of the client. */
    static byte[] loc(int cmd, byte... args) { return new W().b(1).s(cmd).raw(args).out(); }

    /** Local command arguments preceded by their int length. */
    static byte[] withLen(byte[] args) { return new W().blob(args).out(); }

    /** Local command 98: submit the current page's values as packet cmd, after the extra bytes. */
    static byte[] submit(int cmd, byte... extra) { return loc(98, withLen(new W().s(cmd).i(0).raw(extra).out())); }

    static final class Page {
        final String title; final int id; final boolean modal, cacheable;
        final W items = new W(), icons = new W(), menu = new W();
        int itemCount, iconCount, menuCount;
        Page(String title, int id, boolean modal, boolean cacheable) {
            this.title = title; this.id = id; this.modal = modal; this.cacheable = cacheable;
        }
        Page text(int color, String t, int style, boolean inline) {
            itemCount++; items.b(2).b(0).i(color).utf(t).b(style).b(inline ? 1 : 0); return this;
        }
        Page plain(String t) { return text(0x000000, t, 0, false); }
        Page bold(String t) { return text(0x000000, t, 1, false); }
        Page link(int key, String t, byte[] data) {
            itemCount++; items.b(3).b(key).i(0x0033CC).i(0xCC3300).utf(t).b(4).b(0).blob(data); return this;
        }
        Page link(String t, byte[] data) { return link(0, t, data); }
        Page action(String t, String target, byte[] data) { itemCount++; items.b(1).b(0).utf(t).utf(target).blob(data); return this; }
        Page input(String hint, String value, int max, int constraints) {
            itemCount++; items.b(4).utf(hint).utf(value).s(max).i(constraints); return this;
        }
        Page choice(String label, String selected, String... options) {
            itemCount++; items.b(5).utf(label).utf(selected).b(options.length);
            for (String o : options) items.utf(o);
            return this;
        }
        Page check(String label, boolean on) { itemCount++; items.b(6).utf(label).b(on ? 1 : 0); return this; }
        Page image(int align, byte[] data, byte[] png) { itemCount++; items.b(7).b(align).blob(data).blob(png); return this; }
        Page button(String t, byte[] data) { itemCount++; items.b(8).b(0).utf(t).blob(data); return this; }
        Page spacer() { itemCount++; items.b(10); return this; }
        Page box(int x, int y, int w, int h, String t) { itemCount++; items.b(11).s(x).s(y).s(w).s(h).utf(t); return this; }
        Page icon(int key, byte[] png) { iconCount++; icons.b(9).b(key).blob(png); return this; }
        Page menu(String label, byte[] data) { menuCount++; menu.utf(label).blob(data); return this; }
        byte[] bytes() {
            return new W().utf(title).i(id).b(modal ? 1 : 0).b(cacheable ? 1 : 0).i(1)
                    .s(itemCount).raw(items.out()).s(iconCount).raw(icons.out()).s(menuCount).raw(menu.out()).out();
        }
    }

    static byte[] png(int w, int h, int rgb, boolean round) {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(rgb));
        if (round) g.fillOval(1, 1, w - 2, h - 2);
        else {
            g.fillRect(0, 0, w, h);
            g.setColor(Color.WHITE);
            g.drawRect(2, 2, w - 5, h - 5);
        }
        g.dispose();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try { ImageIO.write(im, "png", bo); } catch (IOException e) { throw new UncheckedIOException(e); }
        return bo.toByteArray();
    }

    static final byte[][] SERVICE_ICONS = {png(16, 16, 0x22AA22, true), png(16, 16, 0x2266DD, true), png(16, 16, 0xEE8800, true)};
    static final byte[] LINK_ICON = png(12, 12, 0xCC0000, true);
    static final byte[] BANNER = png(64, 24, 0x3366AA, false);
    static final byte[] POPUP_IMAGE = png(160, 48, 0xAA3366, false);

    /** Status others see: invisible (7) looks offline. */
    static int visible(int status) { return status == 7 ? 0 : status; }

    static int statusOf(int s, String login) {
        Conn c = online[s].get(login);
        return c == null ? 0 : visible(c.status[s]);
    }

    /** SESSION STREAM of account a on service s; with history, the offline messages go along and are cleared. */
    static void sessionStream(W w, Account a, int s, boolean history) {
        w.utf("").s(a.groups.size());
        for (Group g : a.groups) w.utf(g.name).i(g.id);
        w.s(a.contacts.size());
        for (Contact c : a.contacts) w.utf(c.uin).utf(c.name).b(statusOf(s, c.uin)).i(c.group);
        if (history && !a.offline.isEmpty()) {
            w.b(1).i(0).b(0).s(a.offline.size());
            for (Msg m : a.offline) w.utf(m.from).utf(m.text).l(m.time);
            a.offline.clear();
            save();
        } else {
            w.b(0);
        }
    }

    // ---------------------------------------------------------------- pages

    static byte[] homePage(Account u) {
        String addUin = null;   // another portal user for local command 160, preferably one not listed yet
        for (Account a : accounts)
            if (a.service == 0 && a != u && (addUin == null || u.contact(addUin) != null && u.contact(a.login) == null)) addUin = a.login;
        Page p = new Page("Главная", HOME, true, false)
                .bold("Здравствуйте, " + u.nick + "!")
                .text(0xCC0000, "Ваш номер: " + u.login, 0, false)
                .text(0x008800, " (в сети)", 2, true)
                .image(1, req(HOME), BANNER)
                .link(5, "Анкета", req(FORM))
                .link("Библиотека", req(LIBRARY))
                .link("Показать сообщение", req(POPUP))
                .link("Messenger", loc(199))
                .link("Помощь", loc(96));
        if (addUin != null) p.link("Добавить " + addUin + " в контакты", loc(160, new W().i(4).i(Integer.parseInt(addUin)).out()));
        p.link("Уведомление", loc(2, withLen(new W().utf("Сервер-заглушка").utf("127.0.0.1").out())))
                .link("О сервере", loc(651, withLen(new W().utf("О сервере")
                        .utf("Это заглушка вместо настоящего сервера.").utf("Аккаунтов: " + accounts.size()).out())))
                .link("Отчёт о памяти", loc(703, new W().i(4).i(42).out()))
                .link("Позвонить", loc(3, withLen(new W().utf("+70000000000").out())))
                .link("Открыть сайт", loc(1001, withLen(new W().utf("http://localhost/").b(0).out())))
                .spacer()
                .action("Обновить страницу", "Главная", req(HOME))
                .input("Поиск", "", 32, 0)
                .choice("Тема", "Светлая", "Светлая", "Тёмная")
                .check("Показывать картинки", true)
                .button("Обновить", req(HOME))
                .box(0, 0, 120, 20, "Сервер-заглушка")
                .icon(5, LINK_ICON)
                .menu("Обновить", req(HOME))
                .menu("Помощь", loc(96))
                .menu("Библиотека", req(LIBRARY));
        return p.bytes();
    }

    static byte[] formPage() {
        return new Page("Анкета", FORM, true, false)
                .plain("Заполните анкету:")
                .input("Имя", "", 32, 0)
                .input("Город", "", 32, 0)
                .choice("Возраст", "18-25", "до 18", "18-25", "26-40", "старше 40")
                .check("Подписаться на новости", false)
                .button("Отправить", submit(FORM_SENT, new W().i(1).out()))
                .link("Главная", req(HOME)).bytes();
    }

    static byte[] libraryPage() {
        Page p = new Page("Библиотека", LIBRARY, true, false).bold("Маленькая книга в трёх частях");
        for (int n = 1; n <= PARTS.length; n++) p.link("Часть " + n, loc(9, new W().i(n).out()));
        return p.link("Мои закладки", loc(6)).link("Главная", req(HOME)).bytes();
    }

    static byte[] partPage(int n) {
        if (n < 1 || n > PARTS.length)
            return new Page("Конец книги", LIBRARY, false, false).plain("Части " + n + " нет: в книге " + PARTS.length + " части.")
                    .link("Библиотека", req(LIBRARY)).bytes();
        return new Page("Часть " + n + " из " + PARTS.length, n, true, true)
                .bold("Маленькая книга, часть " + n)
                .plain(PARTS[n - 1])
                .link("Следующая часть", loc(9, new W().i(n + 1).out()))
                .link("Сохранить закладку", loc(5))
                .link("Мои закладки", loc(6)).bytes();
    }

    static byte[] infoPage(String title, int id, String... lines) {
        Page p = new Page(title, id, false, false);
        for (String l : lines) p.plain(l);
        return p.link("Главная", req(HOME)).bytes();
    }

    // ---------------------------------------------------------------- one connection

    static final class Conn implements Runnable {
        final Socket socket; final int id;
        final DataOutputStream out;
        int helloUin; String helloPassword = "";
        Account user;                              // portal user after a good 99
        final Account[] svc = new Account[3];      // messenger login per service
        final byte[] status = new byte[3];
        boolean closeAfter;

        Conn(Socket socket, int id) throws IOException {
            this.socket = socket; this.id = id;
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }

        void send(int cmd, W body) {
            byte[] b = body.out();
            synchronized (out) {
                try {
                    out.writeShort(cmd); out.writeInt(b.length); out.write(b); out.flush();
                } catch (IOException e) {
                    log("#" + id + " send " + cmd + " failed: " + e.getMessage());
                }
            }
        }

        public void run() {
            log("#" + id + " connected");
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
                while (!closeAfter) {
                    int cmd = in.readShort();
                    int len = in.readInt();
                    if (len < 0 || len > 1 << 20) { log("#" + id + " bad length " + len); break; }
                    byte[] body = new byte[len];
                    in.readFully(body);
                    log("#" + id + " <- " + cmd + " (" + len + " bytes)" + (user != null ? " user " + user.login : ""));
                    synchronized (LOCK) {
                        try {
                            handle(cmd, new DataInputStream(new ByteArrayInputStream(body)));
                        } catch (EOFException e) {
                            log("#" + id + " packet " + cmd + " too short, ignored");
                        }
                    }
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                synchronized (LOCK) {
                    for (int s = 0; s < 3; s++) logout(s);
                }
                try { socket.close(); } catch (IOException ignored) { }
                log("#" + id + " closed");
            }
        }

        void handle(int cmd, DataInputStream d) throws IOException {
            switch (cmd) {
                case 0 -> {
                    helloUin = d.readInt();
                    helloPassword = d.readUTF();
                }
                case 99 -> login(d);
                case 101, 103, 104, 105, 107, 108, 109, 110, 111, 151, 152 -> messenger(cmd, d);
                case 1120, 116 -> log("#" + id + " command " + cmd + " ignored");
                default -> page(cmd, d);
            }
        }

        // ------------------------------------------------------------ login and presence

        void login(DataInputStream d) throws IOException {
            try {
                d.readByte();
                String device = d.readUTF();
                int w = d.readInt(), h = d.readInt();
                d.readUTF();
                d.readUTF();
                d.readByte();
                log("#" + id + " device " + device + " " + w + "x" + h);
            } catch (EOFException e) {
                log("#" + id + " short 99 body");
            }
            Account a = find(0, Integer.toString(helloUin));
            String refuse = helloUin == 0 ? "Введите номер" : helloPassword.isEmpty() ? "Введите пароль"
                    : a == null || !a.password.equals(helloPassword) ? "Неправильный номер или пароль" : null;
            if (refuse != null) {
                log("#" + id + " login " + helloUin + " refused: " + refuse);
                send(99, new W().b(0).utf(refuse));
                closeAfter = true;
                return;
            }
            int st = a.fresh ? 1 : 2;
            String text = a.fresh ? "Добро пожаловать, " + a.nick + "! Ваш номер: " + a.login + ". Запомните его." : "";
            if (a.fresh) { a.fresh = false; save(); }
            user = a;
            online(0, a, (byte) 1);
            W w = new W().b(st).utf(text).s(SERVICE_ICONS.length);
            for (int i = 0; i < SERVICE_ICONS.length; i++) w.i(i).blob(loc(199)).blob(SERVICE_ICONS[i]);
            W session = new W().b(0);
            sessionStream(session, a, 0, true);
            w.blob(session.out()).blob(homePage(a));
            send(99, w);
            log("#" + id + " login " + a.login + " ok (status " + st + ")");
        }

        /** Marks a online on service s from this connection; a previous connection of a gets 113. */
        void online(int s, Account a, byte st) {
            if (svc[s] != null && svc[s] != a) logout(s);
            Conn prev = online[s].get(a.login);
            if (prev != null && prev != this) {
                prev.send(113, new W().b(s));   // no text: the phone goes idle instead of logging in again
                prev.svc[s] = null;
                if (s == 0) prev.user = null;
            }
            online[s].put(a.login, this);
            svc[s] = a;
            status[s] = st;
            notifyWatchers(s, a.login, 112, new W().b(s).utf(a.login).b(visible(st)));
        }

        void logout(int s) {
            Account a = svc[s];
            if (a == null) return;
            svc[s] = null;
            if (online[s].get(a.login) == this) {
                online[s].remove(a.login);
                notifyWatchers(s, a.login, 112, new W().b(s).utf(a.login).b(0));
            }
        }

        /** Sends cmd to every other connection online on s whose account lists login. */
        void notifyWatchers(int s, String login, int cmd, W body) {
            for (Conn c : new ArrayList<>(online[s].values()))
                if (c != this && c.svc[s] != null && c.svc[s].contact(login) != null) c.send(cmd, body);
        }

        // ------------------------------------------------------------ messenger

        void messenger(int cmd, DataInputStream d) throws IOException {
            int s = d.readByte();
            if (s < 0 || s > 2) { log("#" + id + " bad service " + s + ", ignored"); return; }
            Account me = svc[s];
            String notLoggedIn = "Вы не вошли в сервис";
            switch (cmd) {
                case 101 -> {
                    String login = d.readUTF(), password = d.readUTF();
                    Account a = find(s, login);
                    String err = a == null ? "Пользователь не найден"
                            : !a.password.equals(password) ? "Неправильный пароль" : "";
                    if (err.isEmpty()) online(s, a, (byte) 1);
                    send(101, new W().b(s).utf(err));
                    if (err.isEmpty()) send(107, new W().b(s).b(1));
                    log("#" + id + " messenger " + s + " login " + login + (err.isEmpty() ? " ok" : ": " + err));
                }
                case 103 -> {
                    W w = new W().b(s);
                    if (me == null) w.utf(notLoggedIn);
                    else sessionStream(w, me, s, true);
                    send(103, w);
                }
                case 107 -> {
                    byte st = d.readByte();
                    if (me == null) { send(113, new W().b(s).utf(notLoggedIn)); return; }
                    status[s] = st;
                    send(107, new W().b(s).b(st));
                    notifyWatchers(s, me.login, 112, new W().b(s).utf(me.login).b(visible(st)));
                }
                case 104 -> {
                    String uin = d.readUTF(), text = d.readUTF();
                    Account to = find(s, uin);
                    String err = me == null ? notLoggedIn : to == null ? "Пользователь не найден" : "";
                    if (err.isEmpty()) {
                        long now = System.currentTimeMillis();
                        Conn tc = online[s].get(uin);
                        if (tc != null) {
                            tc.send(106, new W().b(s).s(1).utf(me.login).utf(text).l(now));
                        } else {
                            to.offline.add(new Msg(me.login, text, now));
                            save();
                            log("#" + id + " message to " + uin + " kept offline");
                        }
                    }
                    send(104, new W().b(s).utf(err).utf(uin));
                }
                case 105 -> {
                    String uin = d.readUTF();
                    int gid = d.readInt();
                    Account a = find(s, uin);
                    String err = me == null ? notLoggedIn : a == null ? "Пользователь не найден"
                            : a == me ? "Нельзя добавить себя" : me.group(gid) == null ? "Группа не найдена"
                            : me.contact(uin) != null ? "Пользователь уже в списке" : "";
                    if (!err.isEmpty()) { send(105, new W().b(s).utf(uin).utf("").i(gid).b(0).utf(err)); return; }
                    me.contacts.add(new Contact(uin, gid, a.nick));
                    save();
                    send(105, new W().b(s).utf(uin).utf(a.nick).i(gid).b(statusOf(s, uin)).utf(""));
                }
                case 108 -> {
                    String uin = d.readUTF(), name = d.readUTF();
                    Contact c = me == null ? null : me.contact(uin);
                    boolean self = me != null && me.login.equals(uin);
                    String err = me == null ? notLoggedIn : name.isBlank() ? "Пустое имя"
                            : !self && c == null ? "Пользователь не в списке" : "";
                    if (err.isEmpty()) {
                        if (self) {
                            for (Account o : accounts) {
                                Contact oc = o.service == s ? o.contact(uin) : null;
                                if (oc != null && oc.name.equals(me.nick)) oc.name = name;
                            }
                            me.nick = name;
                            notifyWatchers(s, uin, 117, new W().b(s).utf(uin).utf(name));
                        } else {
                            c.name = name;
                        }
                        save();
                    }
                    send(108, new W().b(s).utf(uin).utf(name).utf(err));
                }
                case 109 -> {
                    String uin = d.readUTF();
                    int gid = d.readInt();
                    Contact c = me == null ? null : me.contact(uin);
                    String err = me == null ? notLoggedIn : c == null ? "Пользователь не в списке"
                            : me.group(gid) == null ? "Группа не найдена" : "";
                    if (err.isEmpty()) { c.group = gid; save(); }
                    send(109, new W().b(s).utf(uin).i(gid).utf(err));
                }
                case 111 -> {
                    String uin = d.readUTF();
                    Contact c = me == null ? null : me.contact(uin);
                    String err = me == null ? notLoggedIn : c == null ? "Пользователь не в списке" : "";
                    if (err.isEmpty()) { me.contacts.remove(c); save(); }
                    send(111, new W().b(s).utf(uin).utf(err));
                }
                case 110 -> {
                    String name = d.readUTF();
                    int gid = 0;
                    String err = me == null ? notLoggedIn : name.isBlank() ? "Пустое имя группы" : "";
                    if (err.isEmpty()) {
                        for (Group g : me.groups) gid = Math.max(gid, g.id);
                        me.groups.add(new Group(++gid, name));
                        save();
                    }
                    send(110, new W().b(s).i(gid).utf(name).utf(err));
                }
                case 151 -> {
                    int gid = d.readInt();
                    String name = d.readUTF();
                    Group g = me == null ? null : me.group(gid);
                    String err = me == null ? notLoggedIn : g == null ? "Группа не найдена" : name.isBlank() ? "Пустое имя группы" : "";
                    if (err.isEmpty()) { g.name = name; save(); }
                    send(151, new W().b(s).i(gid).utf(name).utf(err));
                }
                case 152 -> {
                    int gid = d.readInt(), mode = d.readInt();
                    Group g = me == null ? null : me.group(gid);
                    String err = me == null ? notLoggedIn : g == null ? "Группа не найдена"
                            : mode != 0 && mode != 1 ? "Неизвестный режим удаления" : "";
                    if (err.isEmpty()) {
                        me.contacts.removeIf(c -> c.group == gid);
                        if (mode == 0) me.groups.remove(g);
                        save();
                    }
                    send(152, new W().b(s).i(gid).i(mode).utf(err));
                }
                default -> log("#" + id + " messenger command " + cmd + " ignored");
            }
        }

        // ------------------------------------------------------------ pages

        /** The portal user of this connection: a good 99, or a hello that carries a right number and password. */
        Account pageUser() {
            if (user != null) return user;
            Account a = find(0, Integer.toString(helloUin));
            return a != null && !helloPassword.isEmpty() && a.password.equals(helloPassword) ? a : null;
        }

        void page(int cmd, DataInputStream d) throws IOException {
            switch (cmd) {
                case REGISTER -> { sendPage(registerPage("")); return; }
                case REGISTER_SEND -> { register(d); return; }
                case FORGOT -> { sendPage(forgotPage("")); return; }
                case FORGOT_SEND -> { forgot(d); return; }
                case HOME, FORM, FORM_SENT, POPUP, LIBRARY, PART, BOOKMARK, MEMORY -> { }
                default -> { log("#" + id + " unknown command " + cmd + " ignored"); return; }
            }
            Account u = pageUser();
            if (u == null) {
                send(4, new W().utf("Ошибка").utf("Сначала войдите со своим номером и паролем.").b(-1).i(0).i(0));
                return;
            }
            switch (cmd) {
                case HOME -> sendPage(homePage(u));
                case FORM -> sendPage(formPage());
                case FORM_SENT -> {
                    int n = d.readInt(), version = d.readInt();
                    String name = d.readUTF(), city = d.readUTF(), age = d.readUTF();
                    boolean news = d.readByte() == 1;
                    log("#" + id + " form v" + version + " (" + n + " bytes): " + name + ", " + city + ", " + age + ", " + news);
                    sendPage(infoPage("Анкета отправлена", FORM_SENT, "Имя: " + name, "Город: " + city,
                            "Возраст: " + age, "Подписка на новости: " + (news ? "да" : "нет")));
                }
                case POPUP -> send(4, new W().utf("Сообщение").utf("Нажмите 1, чтобы закрыть, или другую клавишу, чтобы открыть главную.")
                        .b(1).blob(req(HOME)).blob(POPUP_IMAGE));
                case LIBRARY -> sendPage(libraryPage());
                case PART -> {
                    d.readShort();
                    sendPage(partPage(d.readInt()));
                }
                case BOOKMARK -> {
                    short pageId = d.readShort();
                    d.readByte();
                    int partId = d.readInt();
                    String title = d.readUTF();
                    log("#" + id + " bookmark page " + pageId + " part " + partId + " \"" + title + "\"");
                    sendPage(partPage(partId));
                }
                case MEMORY -> {
                    int value = d.readInt();
                    long memory = d.readLong();
                    sendPage(infoPage("Память", MEMORY, "Значение: " + value, "Память телефона: " + memory + " байт"));
                }
                default -> { }
            }
        }

        void sendPage(byte[] page) { send(66, new W().raw(page)); }

        byte[] registerPage(String error) {
            Page p = new Page("Регистрация", REGISTER, true, false);
            if (!error.isEmpty()) p.text(0xCC0000, error, 1, false);
            return p.plain("Придумайте ник и пароль, номер выдаст сервер.")
                    .input("Ник", "", 24, 0)
                    .input("Пароль", "", 24, 65536)
                    .button("Зарегистрироваться", submit(REGISTER_SEND)).bytes();
        }

        void register(DataInputStream d) throws IOException {
            d.readInt();
            String nick = d.readUTF().trim(), password = d.readUTF();
            if (nick.isEmpty() || password.isEmpty()) { sendPage(registerPage("Введите ник и пароль")); return; }
            int number = 1000;
            for (Account a : accounts)
                if (a.service == 0) try { number = Math.max(number, Integer.parseInt(a.login)); } catch (NumberFormatException ignored) { }
            Account a = new Account();
            a.service = 0; a.login = Integer.toString(++number); a.password = password; a.nick = nick; a.fresh = true;
            a.groups.add(new Group(1, "Друзья"));
            a.groups.add(new Group(2, "Работа"));
            accounts.add(a);
            save();
            log("#" + id + " registered " + a.login + " " + nick);
            sendPage(new Page("Регистрация завершена", REGISTER_SEND, false, false)
                    .bold("Ваш номер: " + a.login)
                    .plain("Ник: " + nick)
                    .plain("Войдите с этим номером и паролем.").bytes());
        }

        byte[] forgotPage(String error) {
            Page p = new Page("Восстановление пароля", FORGOT, true, false);
            if (!error.isEmpty()) p.text(0xCC0000, error, 1, false);
            return p.plain("Введите свой номер, и мы напомним пароль.")
                    .input("Номер", "", 10, 2)
                    .button("Напомнить", submit(FORGOT_SEND)).bytes();
        }

        void forgot(DataInputStream d) throws IOException {
            d.readInt();
            String number = d.readUTF().trim();
            if (number.isEmpty()) { sendPage(forgotPage("Введите номер")); return; }
            Account a = find(0, number);
            if (a == null) { sendPage(forgotPage("Пользователь с номером " + number + " не найден")); return; }
            sendPage(new Page("Пароль отправлен", FORGOT_SEND, false, false)
                    .bold("Пароль отправлен")
                    .plain("Подсказка для номера " + number + ": пароль начинается с «" + a.password.charAt(0)
                            + "» и состоит из " + a.password.length() + " символов.").bytes());
        }
    }
}
