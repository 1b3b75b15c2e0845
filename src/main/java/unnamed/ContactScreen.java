/*
 * Base for one service account's contact-list screen. The stream constructor builds groups,
 * entries and stored messages from a server reply through abstract storage hooks, and subclasses
 * supply the layout and single-step movement. The final methods here keep the view scrolled, paint
 * the list with a tab strip, and apply incoming packets. Two node references drive scrolling:
 * cursor marks the top row of the window and getCursorNode() the selection. getPosition measures
 * the shown rows between them, and normalizeCursor moves cursor so the selection stays within
 * getVisibleRows(). The send methods build outgoing packets and hand them to Connection.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

import ru.yapp.mobile.Yapp;

public abstract class ContactScreen {
    /**
     * Account whose serviceIndex, itemHeight, itemWidth, contacts and handler feed the painting
     * here; the copy constructor shares it rather than copying it.
     */
    public final ServiceAccount host;
    /**
     * Node at the top of the visible window, null until normalizeCursor creates a head node;
     * getPosition and normalizeCursor compare it by reference with the selected node.
     */
    public ContactActions cursor;

    /**
     * Builds a screen for the same account without reading any data; cursor starts null, so the
     * first normalizeCursor call puts it on createHeadNode().
     */
    public ContactScreen(ContactScreen other) {
        PageHistory.resetState();
        this.host = other.host;
    }

    /**
     * Parses a contact-list reply in a fixed order: error text, groups, entries, then an optional
     * block of stored messages. A non-empty error text throws an IOException carrying it before
     * any group is added. The abstract hooks run here, before any subclass field initializers, so
     * they must not rely on them.
     */
    public ContactScreen(ServiceAccount host, DataInputStream stream) throws IOException {
        PageHistory.resetState();
        this.host = host;

        String error;
        if ((error = stream.readUTF()) != null && error.length() > 0) {
            throw new IOException(error);
        }

        int groupCount = stream.readShort();
        // The requested capacity is the count plus four, e.g. 10 groups request 14 slots.
        this.allocateGroups(groupCount + 4);
        for (int groupIndex = 0; groupIndex < groupCount; groupIndex++) {
            // Each group arrives as name then id, so the name is read first and the id is read
            // inside the addGroup argument list.
            String groupName = stream.readUTF();
            this.addGroup(stream.readInt(), groupName, 0);
        }

        int entryCount = stream.readShort();
        this.allocateEntries(entryCount + 4);
        for (int entryIndex = 0; entryIndex < entryCount; entryIndex++) {
            String entryName = stream.readUTF();
            String entryNick = stream.readUTF();
            // Entry fields arrive as name, nick, status byte, group id, while the Contact
            // constructor takes the group id before the status.
            byte statusValue = stream.readByte();
            int entryGroupId = stream.readInt();
            Contact entry = new Contact(host, entryName, entryNick, entryGroupId, statusValue);
            this.addEntry(entry);
        }

        // The message block is parsed only when its flag is set and bytes remain; the leading int
        // and byte are read and discarded.
        if (stream.readBoolean() && stream.available() > 0) {
            stream.readInt();
            stream.readByte();
            int messageCount = stream.readShort();

            for (int i = 0; i < messageCount; i++) {
                String partner = stream.readUTF();
                String text = stream.readUTF();
                long time = stream.readLong();

                // Senders missing from the list get a new entry rather than being dropped, and
                // each decoded text keeps the timestamp sent with it.
                Contact entry = this.findEntry(partner);
                if (entry == null) {
                    // 999999999 is the id of the "not in list" group, 13 the matching status
                    entry = this.createEntry(partner, partner, 999999999, (byte) 13);
                }

                entry.addMessage(new Message(MessageCodec.decode(text), false, true, false, time));
            }
        }
    }

    public abstract void allocateGroups(int capacity);

    public abstract void allocateEntries(int capacity);

    public abstract GroupRecord addGroup(int groupId, String groupName, int flags);

    public abstract int removeGroup(int groupId, int flags);

    public abstract void addEntry(Contact newEntry);

    /**
     * Builds a Contact for this screen's account, stores it through addEntry and returns it so
     * callers can attach messages at once.
     */
    public Contact createEntry(String entryName, String entryNick, int entryGroupId, byte statusValue) {
        Contact newEntry = new Contact(this.host, entryName, entryNick, entryGroupId, statusValue);
        this.addEntry(newEntry);
        return newEntry;
    }

    public abstract boolean isGrouped();

    public abstract Contact findEntry(String entryName);

    public abstract GroupRecord findGroup(int groupId);

    public abstract ContactActions getCursorNode();

    /**
     * Returns the signed count of shown nodes from the first of cursor and selection up to the
     * other, counting the end node but not the start. Positive means the selection lies below
     * cursor, negative that it lies above. Example: cursor, hidden H, shown X, selected S gives 2;
     * S, X, cursor gives -2. Returns 0 when both are the same node or one is absent from
     * enumerate(true).
     */
    public final int getPosition() {
        Enumeration nodes = this.enumerate(true);
        ContactActions cursorNode = null;
        ContactActions savedCursor = null;
        ContactActions current = this.getCursorNode();

        int position = 0;
        while (nodes.hasMoreElements()) {
            ContactActions node = (ContactActions) nodes.nextElement();
            // Whichever of the two appears first becomes the start, and savedCursor holds the node
            // still to be found.
            if (cursorNode == null) {
                if (node == this.cursor) {
                    cursorNode = node;
                    savedCursor = current;
                }

                if (node == current) {
                    cursorNode = current;
                    savedCursor = this.cursor;
                }
            } else {
                if (node.isShown()) {
                    position++;
                }

                if (node == savedCursor) {
                    // The sign records which came first: reaching cursor last means the selection
                    // is above it.
                    if (savedCursor == this.cursor) {
                        return -position;
                    } else {
                        return position;
                    }
                }
            }
        }

        return 0;
    }

    public abstract Enumeration enumerate(boolean sectionOnly);

    /**
     * Keeps the selected node inside the window; every movement method in this class ends with it.
     */
    public final void normalizeCursor() {
        if (this.cursor == null) {
            this.cursor = this.createHeadNode();
        }

        int position;
        // Selection above the window: it becomes the new top row.
        if ((position = this.getPosition()) < 0) {
            this.cursor = this.getCursorNode();
            return;
        }

        int remaining;
        // Positive when the selection lies at or past the last visible row, e.g. 5 visible rows
        // and position 6 give 2.
        if ((remaining = position - this.getVisibleRows() + 1) > 0) {
            Enumeration nodes = this.enumerate(true);
            ContactActions cursorNode = null;
            int seenCount = -1;

            // Walks from cursor, skipping hidden nodes, and stops on the shown node reached when
            // seenCount equals remaining; with remaining 2 that is the third shown node after the
            // old cursor. If the enumeration ends first, cursorNode is its last node.
            while (nodes.hasMoreElements()) {
                cursorNode = (ContactActions) nodes.nextElement();
                if (seenCount < 0) {
                    if (cursorNode == this.cursor) {
                        seenCount = 0;
                    }
                } else if (!cursorNode.isShown()) {
                    continue;
                } else if (seenCount == remaining) {
                    break;
                } else {
                    seenCount++;
                }
            }

            // cursorNode is null only when enumerate returned nothing, and cursor is then left
            // unchanged.
            if (cursorNode != null) {
                this.cursor = cursorNode;
            }
        }
    }

    public abstract ContactActions createHeadNode();

    /**
     * Wraps one subclass step with normalizeCursor so the window follows the selection; the
     * returned boolean is the step's own result.
     */
    public final boolean moveForward() {
        boolean moved = this.moveForwardStep();
        this.normalizeCursor();
        return moved;
    }

    public abstract boolean moveForwardStep();

    public final boolean moveBackward() {
        boolean moved = this.moveBackwardStep();
        this.normalizeCursor();
        return moved;
    }

    public abstract boolean moveBackwardStep();

    public abstract boolean selectNode(ContactActions node);

    /**
     * Steps in one direction until it reaches a node that is not offline and has unread messages,
     * or comes back to the start. Returns true only when it stopped on another node. If the start
     * is the only such node, the walk goes full circle and returns false.
     */
    public final boolean cycleNext(boolean forward) {
        // The steps pass hidden nodes, so the walk starts on a shown one, or it never comes back
        this.ensureCurrent();
        ContactActions start = this.getCursorNode();

        ContactActions node;
        do {
            if (forward) {
                this.moveForwardStep();
            } else {
                this.moveBackwardStep();
            }
        } while ((node = this.getCursorNode()) != start && (node == null || node.isOffline() || ((Contact) node).getUnreadCount() == 0));

        this.normalizeCursor();
        return node != start;
    }

    /**
     * Moves up to |delta| steps and returns the signed count of steps taken; a negative delta uses
     * moveForwardStep and a positive one moveBackwardStep. A step landing on atStart, or also
     * atEnd for positive delta, ends the loop uncounted, so delta -3 hitting the start on the
     * second step returns -1. Zero delta only normalizes and returns 0.
     */
    public final int move(int delta) {
        int pos = 0;

        if (delta < 0) {
            // Already at the start: exactly one step is taken and counted as -1, whatever delta
            // is.
            if (this.atStart()) {
                this.moveForwardStep();
                pos--;
            } else {
                for (int i = 0; i > delta; i--) {
                    this.moveForwardStep();
                    if (this.atStart()) {
                        break;
                    }

                    pos--;
                }
            }
        }

        if (delta > 0) {
            // Already at the end: one step, counted as +1.
            if (this.atEnd()) {
                this.moveBackwardStep();
                pos++;
            } else {
                for (int i = 0; i < delta; i++) {
                    this.moveBackwardStep();
                    if (this.atEnd() || this.atStart()) {
                        break;
                    }

                    pos++;
                }
            }
        }

        this.normalizeCursor();
        return pos;
    }

    public abstract boolean atStart();

    public abstract boolean atEnd();

    public abstract boolean containsEntry(String entryName);

    public abstract boolean insertEntry(String entryName, String entryNick, int groupId, byte statusValue);

    public abstract int removeEntry(String entryName);

    public abstract ContactList getEntries();

    public abstract int moveEntry(Contact contact, GroupRecord groupRecord);

    public abstract boolean refreshGroup(int groupId);

    /**
     * Returns 0 when the entry is unknown, the entry's unchanged groupId when the group is
     * unknown, and otherwise whatever the Contact/GroupRecord overload returns.
     */
    public final int moveEntry(String entryName, int groupId) {
        Contact entry;
        if ((entry = this.findEntry(entryName)) == null) {
            return 0;
        }

        GroupRecord groupRecord;
        if ((groupRecord = this.findGroup(groupId)) == null) {
            return entry.groupId;
        } else {
            return this.moveEntry(entry, groupRecord);
        }
    }

    public abstract MenuItem createView(Graphics graphics);

    /**
     * Fills the screen when a background image is loaded, then draws by account state: 1 draws the
     * list and tab strip, 2 the account's message list if present. Other states, or a negative
     * serviceIndex, draw only the status icons, which always come last.
     */
    public final void paint(Graphics graphics) {
        if (Images.backgroundImage != null) {
            graphics.setColor(MainCanvas.backgroundColor);
            graphics.fillRect(0, 0, ScreenConstants.screenWidth, ScreenConstants.screenHeight);
        }

        if (this.host.serviceIndex >= 0) {
            switch (ServiceAccount.getState()) {
                case 1:
                    String selectedLabel = null;
                    // A selection is ensured before drawing when none exists.
                    if (this.getCursorNode() == null) {
                        this.ensureCurrent();
                    }

                    this.createView(graphics);
                    // The strip's bottom edge sits one pixel below the footer top.
                    int navY = Yapp.browser.getFooterTop() - Images.tabBar.getHeight() + 1;
                    graphics.drawImage(Images.tabBar, 0, navY, 0);

                    // Previous, current and next tab labels, wrapping around
                    for (int i = 0; i < 3; i++) {
                        // Example: 4 tabs and serviceIndex 3 give indexes 2, 3, 0; serviceIndex 0
                        // gives 3, 0, 1. Only one wrap is applied, so serviceIndex must be below
                        // tabCount.
                        int itemIndex = i + this.host.serviceIndex - 1;
                        if (itemIndex > ScreenConstants.tabCount - 1) {
                            itemIndex = 0;
                        } else if (itemIndex < 0) {
                            itemIndex = ScreenConstants.tabCount - 1;
                        }

                        // The first slot's label is kept for slots at or beyond tabCount, so with
                        // fewer than three tabs the extra slots repeat it.
                        if (i == 0) {
                            selectedLabel = ScreenConstants.tabLabels[itemIndex];
                        }

                        int textColor = i == 1 ? ColorSchemes.getColor(69) : ColorSchemes.getColor(70);
                        String label = i < ScreenConstants.tabCount ? ScreenConstants.tabLabels[itemIndex] : selectedLabel;

                        int labelWidth = TextRenderer.textWidth(label, TextRenderer.getFont());
                        // Centres the label in its slot: tabWidth 60, label width 40 and slot 1
                        // give x = 60 + 30 - 20 = 70.
                        int slotX = ScreenConstants.tabWidth * i + ScreenConstants.tabWidth / 2 - labelWidth / 2;
                        TextRenderer.drawText(graphics, slotX, navY, ScreenConstants.tabWidth, label, false, textColor);
                    }
                    break;
                case 2:
                    MessageListScreen messageList;
                    if ((messageList = this.host.handler) != null) {
                        messageList.paint(graphics);
                    }
                    break;
            }
        }

        KeyRouter.drawStatusIcons(graphics);
    }

    public final int getRowHeight() {
        int textHeight = TextRenderer.getLineHeight();
        return (textHeight > this.host.itemHeight ? textHeight : this.host.itemHeight) + 2;
    }

    /**
     * Draws entries as rows from y downward and returns the y below the last row advanced past.
     * With skipCursorOnly set, entries before cursor take no space and drawing starts at cursor.
     * Entries hidden as offline (status 0, nothing unread, hide-offline on) take no row. Rows
     * above y 0 advance y but are not drawn, and drawing stops once y reaches the tab strip.
     */
    public final int paintEntries(Graphics graphics, ContactList entries, int x, int y, int selectedIndex, boolean skipCursorOnly) {
        // The highlight height omits the 2-pixel gap that getRowHeight adds.
        int rowHeight = this.host.itemHeight < TextRenderer.getLineHeight() ? TextRenderer.getLineHeight() : this.host.itemHeight;

        for (int index = 0; index < entries.size(); index++) {
            Contact entry = (Contact) entries.elementAt(index);
            int textColor = 0;

            if (skipCursorOnly && entry == this.cursor) {
                skipCursorOnly = false;
            }

            if ((!ServiceAccount.isHideOffline() || entry.status != 0 || entry.getUnreadCount() != 0) && !skipCursorOnly) {
                // selectedIndex counts every list position, skipped ones included, and the
                // highlight is filled before the y check.
                if (selectedIndex == index) {
                    graphics.setColor(8421504);
                    graphics.fillRect(0, y - 1, ScreenConstants.screenWidth - 1, rowHeight);
                    textColor = MainCanvas.textColor;
                }

                if (y >= 0) {
                    if (y >= Yapp.browser.getFooterTop() - Images.tabBar.getHeight()) {
                        break;
                    }

                    graphics.drawImage(entry.getIcon(), x, y, 0);
                    String displayName = entry.name;
                    // Entries that are also in the account's contacts collection get a check-mark
                    // suffix.
                    if (this.host.contacts.contains(entry)) {
                        displayName = displayName + " √";
                    }

                    TextRenderer.drawText(graphics, x + this.host.itemWidth + 2, y, displayName, textColor);
                    int unreadCount = entry.getUnreadCount();
                    if (unreadCount > 0) {
                        // The unread count sits 5 pixels after the name, and the message icon
                        // follows 1 pixel after the count.
                        int badgeX = x + this.host.itemWidth + 2 + TextRenderer.textWidth(displayName, TextRenderer.getFont()) + 5;
                        TextRenderer.drawText(graphics, badgeX, y, Integer.toString(unreadCount), textColor);
                        badgeX += TextRenderer.textWidth(Integer.toString(unreadCount), TextRenderer.getFont()) + 1;
                        graphics.drawImage(ServiceAccount.getMessageIcon(), badgeX, y, 0);
                    }
                }

                y += this.getRowHeight();
            }
        }

        return y;
    }

    public abstract boolean isOnline();

    /**
     * If getCursorNode() returns null, this throws NullPointerException.
     */
    public final MenuItem getActionMenu() {
        return this.getCursorNode().buildActionMenu();
    }

    public final int getVisibleRows() {
        return (Yapp.browser.computeViewHeight() - TextRenderer.getLineHeight()) / this.getRowHeight();
    }

    public abstract void ensureCurrent();

    public abstract GroupRecord getGroupAt(int index);

    /**
     * The handlers below read their fields in wire order before acting. An empty or null error
     * text means success; any other text becomes the body of an error popup.
     */
    public final void onSendMessage(DataInputStream packet) throws IOException {
        String errorText = packet.readUTF();
        String target = packet.readUTF();
        if (errorText == null || errorText.length() <= 0) {
            this.findEntry(target);
        } else {
            MainCanvas.pushPopup("Ошибка отправки сообщения", errorText);
        }
    }

    /**
     * Field order is name, nick, group id, status, error, so here the status byte follows the
     * group id.
     */
    public final void onAddUser(DataInputStream packet) throws IOException {
        String entryName = packet.readUTF();
        String entryNick = packet.readUTF();
        int groupId = packet.readInt();
        byte statusValue = packet.readByte();
        String errorText = packet.readUTF();
        if (errorText == null || errorText.length() == 0) {
            this.insertEntry(entryName, entryNick, groupId, statusValue);
        } else {
            MainCanvas.pushPopup("Ошибка добавления пользователя", errorText);
        }
    }

    public final void onAddGroup(DataInputStream packet) throws IOException {
        int groupId = packet.readInt();
        String groupName = packet.readUTF();
        String errorText = packet.readUTF();
        if (errorText == null || errorText.length() == 0) {
            this.addGroup(groupId, groupName, 0);
        } else {
            MainCanvas.pushPopup("Ошибка добавления группы", errorText);
        }
    }

    /**
     * Each message is matched to an entry here, then to one on the back screen, which is then
     * added to this screen. Otherwise the not-in-list group is created if missing and a new entry
     * is placed in it. The sent time is read and discarded in favour of the local clock, and each
     * message vibrates and plays sound 1.
     */
    public final void onSyncEntries(DataInputStream packet) throws IOException {
        int entryCount = packet.readShort();

        for (int i = 0; i < entryCount; i++) {
            String entryName = packet.readUTF();
            String payload = packet.readUTF();
            packet.readLong();

            Contact entry = this.findEntry(entryName);
            if (entry == null) {
                ContactScreen backScreen;
                if ((backScreen = this.getBackScreen()) != null) {
                    entry = backScreen.findEntry(entryName);
                }

                if (entry == null) {
                    this.getOrCreateUngrouped();
                    entry = this.createEntry(entryName, entryName, 999999999, (byte) 13);
                } else {
                    this.addEntry(entry);
                }
            }

            if (entry != null) {
                entry.addMessage(new Message(MessageCodec.decode(payload), false, false, false, System.currentTimeMillis()));
            }

            Alerts.vibrate();
            Alerts.playSound(1);
        }
    }

    public final void onEntryNameChanged(DataInputStream packet) throws IOException {
        String entryName = packet.readUTF();
        String newName = packet.readUTF();
        Contact entry;
        if (newName != null && (entry = this.findEntry(entryName)) != null) {
            entry.name = newName;
        }
    }

    /**
     * The status byte is read only when the entry exists and its status is not 13, so entries with
     * the not-in-list status keep it.
     */
    public final void onEntryStatus(DataInputStream packet) throws IOException {
        String entryName = packet.readUTF();
        Contact entry;
        if ((entry = this.findEntry(entryName)) != null && entry.status != 13) {
            entry.status = packet.readByte();
        }
    }

    /**
     * On success the entry must exist, since findEntry's result is dereferenced unchecked; the
     * same holds for the group in onRenameGroup.
     */
    public final void onRenameUser(DataInputStream packet) throws IOException {
        String entryName = packet.readUTF();
        String newName = packet.readUTF();
        String errorText = packet.readUTF();
        if (errorText == null || errorText.length() == 0) {
            Contact entry = this.findEntry(entryName);
            entry.name = newName;
        } else {
            MainCanvas.pushPopup("Ошибка переименования пользователя", errorText);
        }
    }

    public final void onRenameGroup(DataInputStream packet) throws IOException {
        int groupId = packet.readInt();
        String newName = packet.readUTF();
        String errorText = packet.readUTF();
        if (errorText == null || errorText.length() == 0) {
            GroupRecord group = this.findGroup(groupId);
            group.name = newName;
        } else {
            MainCanvas.pushPopup("Ошибка переименования группы", errorText);
        }
    }

    public final void onMoveUser(DataInputStream packet) throws IOException {
        String entryName = packet.readUTF();
        int groupId = packet.readInt();
        String errorText = packet.readUTF();
        if (errorText == null || errorText.length() == 0) {
            this.moveEntry(entryName, groupId);
        } else {
            MainCanvas.pushPopup("Ошибка переноса пользователя", errorText);
        }
    }

    public final void onDeleteUser(DataInputStream packet) throws IOException {
        String entryName = packet.readUTF();
        String errorText = packet.readUTF();
        if (errorText == null || errorText.length() == 0) {
            this.removeEntry(entryName);
        } else {
            MainCanvas.pushPopup("Ошибка удаления пользователя", errorText);
        }
    }

    /**
     * mode is passed through as removeGroup's flags.
     */
    public final void onDeleteGroup(DataInputStream packet) throws IOException {
        int groupId = packet.readInt();
        int mode = packet.readInt();
        String errorText = packet.readUTF();
        if (errorText == null || errorText.length() == 0) {
            this.removeGroup(groupId, mode);

            if (groupId != 0 && groupId != 999999999) {
                this.refreshGroup(groupId);
            }
        } else {
            MainCanvas.pushPopup("Ошибка удаления группы", errorText);
        }
    }

    /**
     * The body is a bracketed template encoded by Connection.encode, carrying the service index
     * and the raw text; after sending, the main canvas is shown again.
     */
    public final void sendMessage(String text) {
        OutPacket packet = new OutPacket((short) 1120);
        packet.writeBytes(Connection.encode("[i:0][b:2][b:" + this.host.serviceIndex + "][u:" + text + "]"));
        Connection.send(packet);
        Yapp.display.setCurrent(MainCanvas.instance);
    }

    /**
     * Same pattern as sendMessage, with the text placed twice, then the service index and a fixed
     * value.
     */
    public final void sendBroadcast(String text) {
        OutPacket packet = new OutPacket((short) 116);
        packet.writeBytes(Connection.encode("[u:" + text + "][u:" + text + "][b:" + this.host.serviceIndex + "][u:10]"));
        Connection.send(packet);
        Yapp.display.setCurrent(MainCanvas.instance);
    }

    /**
     * Unlike the two methods above, these build the packet through the account and leave the
     * current display unchanged.
     */
    public final void sendAddGroup(String groupName) {
        OutPacket packet = this.host.createPacket((short) 110);
        packet.writeString(groupName);
        Connection.send(packet);
    }

    public final void sendAddUser(String uin, int groupId) {
        OutPacket packet = this.host.createPacket((short) 105);
        packet.writeString(uin);
        packet.writeInt(groupId);
        Connection.send(packet);
    }

    /**
     * Always true here; it is not final, so subclasses may override it.
     */
    public boolean canSend() {
        return true;
    }

    /**
     * Adds the not-in-list group only when findGroup returns null, so onSyncEntries can call it
     * before each new entry.
     */
    public final GroupRecord getOrCreateUngrouped() {
        GroupRecord ungrouped;
        if ((ungrouped = this.findGroup(999999999)) == null) {
            ungrouped = this.addGroup(999999999, "Не в списке", 0);
        }

        return ungrouped;
    }

    public abstract ContactScreen toGroupedView();

    public abstract ContactScreen toFlatView();

    /**
     * Null here, which makes onSyncEntries skip its second lookup; subclasses may return another
     * screen to search.
     */
    public ContactScreen getBackScreen() {
        return null;
    }
}
