/*
 * These tests check roster behaviour on rosters built in memory. The roster helper writes a
 * session stream in a fixed layout, builds a ContactGroups from it and installs it as the session
 * of service 1. The midlet is started once for the whole class. After each test, hide-offline is
 * switched back off, so a test that turned it on does not change the next one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The roster rules the messenger jobs rest on, on rosters read from a session stream (no server).
 */
public class RosterRulesTest {

    @BeforeClass
    public static void start() throws Exception {
        // Runs once before all tests, so every test shares one started midlet and one service 1
        // account.
        AppHost.startMidlet();
    }

    @After
    public void showOffline() {
        // Toggles through account 1 only when the setting is on, which restores the shown-offline
        // state without flipping it the wrong way.
        if (ServiceAccount.isHideOffline()) ServiceAccount.getAccount((byte) 1).toggleHideOffline();
    }

    /** A grouped roster of service 1 from a session stream; entries are "uin:nick:status:groupId". */
    static ContactGroups roster(String groups, String... entries) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        // The stream opens with an empty string, then the group table, then the entry table.
        o.writeUTF("");
        String[] g = groups.split(",");
        o.writeShort(g.length);
        for (int i = 0; i < g.length; i++) {
            o.writeUTF(g[i]);
            // Group ids are the position plus one, so "A,B" gives A = 1 and B = 2. These are the
            // numbers an entry's fourth field must name.
            o.writeInt(i + 1);
        }
        o.writeShort(entries.length);
        for (String e : entries) {
            String[] f = e.split(":");
            o.writeUTF(f[0]);
            o.writeUTF(f[1]);
            // The status is parsed as an int but written as a single byte.
            o.writeByte(Integer.parseInt(f[2]));
            o.writeInt(Integer.parseInt(f[3]));
        }
        // The stream ends with a false flag, and nothing follows it.
        o.writeBoolean(false);
        ServiceAccount account = ServiceAccount.getAccount((byte) 1);
        // Each call replaces the session of account 1, so every test works on a fresh roster.
        account.session = new ContactGroups(account, new DataInputStream(new ByteArrayInputStream(b.toByteArray())));
        return (ContactGroups) account.session;
    }

    static String name(ContactActions node) {
        return node.getDisplayName();
    }

    static List<String> names(ContactList list) {
        List<String> n = new ArrayList<>();
        // Every list element is cast to ContactActions, so the list must hold only such nodes.
        for (int i = 0; i < list.size(); i++) n.add(name((ContactActions) list.elementAt(i)));
        return n;
    }

    static void received(Contact c, int n) {
        // For n = 2 this adds "m0" and "m1", with last arguments 0 and 1, using the same flag
        // pattern each time.
        for (int i = 0; i < n; i++) c.addMessage(new Message("m" + i, false, false, false, i));
    }

    /** '3'/'9' from an entry hidden while selected (a chat read with hide-offline on) end instead of walking forever. */
    @Test(timeout = 10000)
    public void theUnreadWalkFromAHiddenSelectionEnds() throws Exception {
        // Only a2 has status 0; a1 and a3 have 1. Once hide-offline is on, the selected a2 is the
        // one that becomes hidden. The 10 s timeout turns an endless walk into a failure.
        ContactGroups r = roster("A", "1:a1:1:1", "2:a2:0:1", "3:a3:1:1");
        Contact a2 = r.findEntry("2");
        received(a2, 1);
        r.selectNode(a2);
        ServiceAccount.getAccount((byte) 1).toggleHideOffline();
        a2.getChatScreen().paint(Image.createImage(176, 220).getGraphics());
        assertFalse(a2.isShown());
        // The walk must report false and stop on a3, the entry after the hidden a2.
        assertFalse(r.cycleNext(false));
        assertEquals("a3", name(r.getCursorNode()));
    }

    @Test
    public void theFlatWrapperSortsByStatusThenName() throws Exception {
        // The statuses are Абрам 0, ирина 2, Борис 1, Алла 13, Дина 6, Игорь 4 and алла 1. The
        // expected flat order mixes groups A and B and ranks them by status 1, 6, 4, 2, 0, 13.
        // Within status 1, "алла" comes before "Борис", so names compare without regard to case.
        ContactGroups r = roster("A,B", "5:Абрам:0:1", "2:ирина:2:1", "3:Борис:1:2", "4:Алла:13:2", "6:Дина:6:1", "7:Игорь:4:2", "8:алла:1:1");
        ServiceAccount account = ServiceAccount.getAccount((byte) 1);
        account.toggleSessionWrapper();
        MessengerRoster wrapper = (MessengerRoster) account.session;
        assertEquals(Arrays.asList("алла", "Борис", "Дина", "Игорь", "ирина", "Абрам", "Алла"), names(wrapper.contacts));
        account.toggleSessionWrapper();
        // Toggling the wrapper twice must give back the very same roster object, not a rebuilt
        // one.
        assertSame(r, account.session);
    }

    @Test
    public void aChatCountsReceivedMessagesUnreadUntilShown() throws Exception {
        Contact c = roster("A", "1:a:1:1").findEntry("1");
        received(c, 2);
        // Neither this message nor the next is counted: only the two added by received() make the
        // count 2.
        c.addMessage(new Message("мой", true, false, true, 5, true));
        c.addMessage(new Message("история", false, true, false, 6));
        assertEquals(2, c.getUnreadCount());
        c.getChatScreen().paint(Image.createImage(176, 220).getGraphics());
        assertEquals(0, c.getUnreadCount());
        received(c, 1);
        assertEquals(1, c.getUnreadCount());
        c.getChatScreen().clear();
        assertEquals(0, c.getUnreadCount());
    }
}
