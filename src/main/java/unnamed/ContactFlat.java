package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

import ru.yapp.mobile.Yapp;

/**
 * The roster as one sorted list of entries, without group rows. The groups are kept all the same,
 * for the move and request lists and for the switch back to the grouped view. The selection walks
 * over the shown entries, wrapping at both ends; ContactScreen.cursor is the top row on screen.
 *
 * A view with a back screen (MessengerRoster) uses the groups of that screen, and removals and
 * moves of its entries are done there too.
 *
 * The fields have no initializers: the ContactScreen constructor fills them through
 * allocateGroups, addGroup and addEntry before an initializer would run.
 */
public class ContactFlat extends ContactScreen {
    private static final int NOT_IN_LIST = 999999999;

    /** The groups, in the order the server sent them */
    public ContactList groups;
    /** The entries, sorted */
    public ContactList contacts;
    /** The selected entry */
    private ContactActions current;
    /** Where the selection was in the list, so a removed selection is followed by its neighbour */
    private int currentIndex;

    public ContactFlat(ServiceAccount host, DataInputStream stream) throws IOException {
        super(host, stream);
    }

    /**
     * An empty view of the same account; the caller fills it.
     */
    public ContactFlat(ContactScreen other) {
        super(other);
        this.allocateGroups(4);
        this.allocateEntries(4);
    }

    public void allocateGroups(int capacity) {
        if (this.groups == null) {
            this.groups = new ContactList(capacity, false);
        } else {
            this.groups.ensureCapacity(capacity);
        }
    }

    public void allocateEntries(int capacity) {
        if (this.contacts == null) {
            this.contacts = new ContactList(capacity, true);
        } else {
            this.contacts.ensureCapacity(capacity);
        }
    }

    /**
     * A group already listed keeps its place and takes the new name. flags 1 marks a new group
     * collapsed, for the grouped view made from this one.
     */
    public GroupRecord addGroup(int groupId, String groupName, int flags) {
        ContactScreen backScreen = this.getBackScreen();
        if (backScreen != null) {
            return backScreen.addGroup(groupId, groupName, flags);
        }

        GroupRecord groupRecord = this.findGroup(groupId);
        if (groupRecord != null) {
            groupRecord.name = groupName;
            return groupRecord;
        }

        groupRecord = new GroupRecord(this.host, groupId, groupName, 0);
        groupRecord.expanded = (flags & 1) == 0;
        this.groups.addItem(groupRecord);
        return groupRecord;
    }

    /**
     * mode 0 removes the group and its entries, mode 1 only its entries. Returns the number of
     * entries removed from this view.
     */
    public int removeGroup(int groupId, int mode) {
        int removed = 0;
        for (int i = this.contacts.size() - 1; i >= 0; i--) {
            Contact entry = (Contact) this.contacts.elementAt(i);
            if (entry.groupId == groupId) {
                this.leave(entry, i);
                this.contacts.removeElementAt(i);
                this.host.removeContact(entry);
                removed++;
            }
        }

        ContactScreen backScreen = this.getBackScreen();
        if (backScreen != null) {
            backScreen.removeGroup(groupId, mode);
        } else if (mode == 0) {
            GroupRecord groupRecord = this.findGroup(groupId);
            if (groupRecord != null) {
                this.groups.removeElement(groupRecord);
            }
        }
        this.ensureCurrent();
        return removed;
    }

    public void addEntry(Contact newEntry) {
        this.contacts.addItem(newEntry);
    }

    public boolean isGrouped() {
        return false;
    }

    public Contact findEntry(String entryName) {
        for (int i = 0; i < this.contacts.size(); i++) {
            Contact entry = (Contact) this.contacts.elementAt(i);
            if (entry.uin.equals(entryName)) {
                return entry;
            }
        }
        return null;
    }

    public GroupRecord findGroup(int groupId) {
        ContactScreen backScreen = this.getBackScreen();
        if (backScreen != null) {
            return backScreen.findGroup(groupId);
        }

        for (int i = 0; i < this.groups.size(); i++) {
            GroupRecord groupRecord = (GroupRecord) this.groups.elementAt(i);
            if (groupRecord.id == groupId) {
                return groupRecord;
            }
        }
        return null;
    }

    public ContactActions getCursorNode() {
        return this.current;
    }

    /**
     * The entries in screen order, those that hide-offline hides included (their isShown is
     * false). There are no sections, so sectionOnly changes nothing.
     */
    public Enumeration enumerate(boolean sectionOnly) {
        return this.contacts.elements();
    }

    public ContactActions createHeadNode() {
        return this.contacts.size() > 0 ? (ContactActions) this.contacts.elementAt(0) : null;
    }

    /**
     * UP: the shown entry above the selection, from the first to the last.
     */
    public boolean moveForwardStep() {
        return this.step(-1);
    }

    /**
     * DOWN: the shown entry below the selection, from the last to the first.
     */
    public boolean moveBackwardStep() {
        return this.step(1);
    }

    private boolean step(int direction) {
        int size = this.contacts.size();
        int index = this.contacts.indexOf(this.current);
        if (index < 0) {
            this.ensureCurrent();
            return this.current != null;
        }

        for (int n = 1; n < size; n++) {
            index = (index + direction + size) % size;
            ContactActions node = (ContactActions) this.contacts.elementAt(index);
            if (node.isShown()) {
                this.current = node;
                this.currentIndex = index;
                return true;
            }
        }
        return false;
    }

    /**
     * Selects the entry, or the one with the same uin. Returns false, leaving the selection, when
     * the view holds neither.
     */
    public boolean selectNode(ContactActions node) {
        int index = this.contacts.indexOfItem(node);
        if (index < 0) {
            return false;
        }

        this.current = (ContactActions) this.contacts.elementAt(index);
        this.currentIndex = index;
        this.normalizeCursor();
        return true;
    }

    public boolean atStart() {
        return this.current == this.shownNode(true);
    }

    public boolean atEnd() {
        return this.current == this.shownNode(false);
    }

    /**
     * The first (or last) entry that takes a row, or null when none does.
     */
    private ContactActions shownNode(boolean first) {
        int size = this.contacts.size();
        for (int n = 0; n < size; n++) {
            ContactActions node = (ContactActions) this.contacts.elementAt(first ? n : size - 1 - n);
            if (node.isShown()) {
                return node;
            }
        }
        return null;
    }

    public boolean containsEntry(String entryName) {
        return this.findEntry(entryName) != null;
    }

    /**
     * A new uin becomes an entry; a listed one (say one the server did not list before) takes the
     * new name and status and moves to the group, or to "Не в списке" when the group is unknown.
     * Returns true for a new entry.
     */
    public boolean insertEntry(String entryName, String entryNick, int groupId, byte statusValue) {
        Contact entry = this.findEntry(entryName);
        if (entry == null) {
            this.createEntry(entryName, entryNick, groupId, statusValue);
            return true;
        }

        entry.name = entryNick;
        entry.status = statusValue;
        GroupRecord groupRecord = this.findGroup(groupId);
        this.moveEntry(entry, groupRecord == null ? this.getOrCreateUngrouped() : groupRecord);
        return false;
    }

    /**
     * Returns the place the entry had, or -1 when the uin is not listed here.
     */
    public int removeEntry(String entryName) {
        Contact entry = this.findEntry(entryName);
        int index = entry == null ? -1 : this.contacts.indexOf(entry);
        if (index >= 0) {
            this.leave(entry, index);
            this.contacts.removeElementAt(index);
            this.host.removeContact(entry);
            this.ensureCurrent();
        }

        ContactScreen backScreen = this.getBackScreen();
        if (backScreen != null) {
            backScreen.removeEntry(entryName);
        }
        return index;
    }

    public ContactList getEntries() {
        return this.contacts;
    }

    /**
     * Files the entry under the group (the server's answer to a move) and returns its place in the
     * list; the back screen, if any, moves its own entry of that uin too.
     */
    public int moveEntry(Contact contact, GroupRecord groupRecord) {
        contact.groupId = groupRecord.id;

        ContactScreen backScreen = this.getBackScreen();
        if (backScreen != null) {
            Contact backEntry = backScreen.findEntry(contact.uin);
            if (backEntry != null && backEntry != contact) {
                backScreen.moveEntry(backEntry, groupRecord);
            }
        }
        return this.contacts.indexOfItem(contact);
    }

    /**
     * Sorts the entries again (names and statuses change after they are filed) and checks the
     * selection. Returns false when the group is gone.
     */
    public boolean refreshGroup(int groupId) {
        Object[] entries = new Object[this.contacts.size()];
        this.contacts.copyInto(entries);
        this.contacts.removeAllElements();
        for (int i = 0; i < entries.length; i++) {
            this.contacts.addItem((ContactActions) entries[i]);
        }
        this.ensureCurrent();
        return this.findGroup(groupId) != null;
    }

    /**
     * The entries from the top row down. Nothing is handed back.
     */
    public MenuItem createView(Graphics graphics) {
        if (this.cursor == null || this.contacts.indexOf(this.cursor) < 0) {
            this.cursor = null;
            this.normalizeCursor();
        }

        this.paintEntries(graphics, this.contacts, 2, Yapp.browser.getHeaderHeight() + 1, this.contacts.indexOf(this.current), this.cursor != null);
        return null;
    }

    /**
     * Whether the account is online.
     */
    public boolean isOnline() {
        return this.host.status != 0;
    }

    /**
     * Keeps a selection that is still shown. Otherwise the nearest shown entry below where it
     * was, or above when there is none below, is selected. A top row no longer listed is dropped,
     * and the top row is brought in line with the selection.
     */
    public void ensureCurrent() {
        int size = this.contacts.size();
        int index = this.contacts.indexOf(this.current);
        if (index >= 0 && this.current.isShown()) {
            this.currentIndex = index;
        } else {
            int from = index >= 0 ? index : Math.min(this.currentIndex, size - 1);
            this.current = null;
            for (int i = Math.max(from, 0); i < size && this.current == null; i++) {
                if (((ContactActions) this.contacts.elementAt(i)).isShown()) {
                    this.current = (ContactActions) this.contacts.elementAt(i);
                    this.currentIndex = i;
                }
            }
            for (int i = from - 1; i >= 0 && this.current == null; i--) {
                if (((ContactActions) this.contacts.elementAt(i)).isShown()) {
                    this.current = (ContactActions) this.contacts.elementAt(i);
                    this.currentIndex = i;
                }
            }
        }

        if (this.cursor != null && this.contacts.indexOf(this.cursor) < 0) {
            this.cursor = null;
        }
        this.normalizeCursor();
    }

    /**
     * Called before the entry at index is removed: a selection on it keeps its place for
     * ensureCurrent, and a top row on it is dropped.
     */
    private void leave(ContactActions node, int index) {
        if (node == this.current) {
            this.currentIndex = index;
        }
        if (node == this.cursor) {
            this.cursor = null;
        }
    }

    /**
     * The groups an entry can be moved or added to: every group but "Не в списке". Null past the
     * last.
     */
    public GroupRecord getGroupAt(int index) {
        ContactScreen backScreen = this.getBackScreen();
        if (backScreen != null) {
            return backScreen.getGroupAt(index);
        }

        for (int i = 0; i < this.groups.size(); i++) {
            GroupRecord groupRecord = (GroupRecord) this.groups.elementAt(i);
            if (groupRecord.id != NOT_IN_LIST && index-- == 0) {
                return groupRecord;
            }
        }
        return null;
    }

    /**
     * Switches to the grouped view: it takes these groups (with their expanded state) and entries,
     * and the selected entry. Stores the no-groups flag 0.
     */
    public ContactScreen toGroupedView() {
        ContactGroups grouped = new ContactGroups(this);
        grouped.allocateGroups(this.groups.size() + 4);
        for (int i = 0; i < this.groups.size(); i++) {
            GroupRecord groupRecord = (GroupRecord) this.groups.elementAt(i);
            grouped.addGroup(groupRecord.id, groupRecord.name, groupRecord.expanded ? 0 : 1);
        }

        grouped.allocateEntries(this.contacts.size() + 4);
        for (int i = 0; i < this.contacts.size(); i++) {
            grouped.addEntry((Contact) this.contacts.elementAt(i));
        }

        if (this.current != null) {
            grouped.selectNode(this.current);
        }
        Storage.saveValue("S:MESSENGER" + this.host.serviceIndex + "-NOGROUPS", (short) 0);
        return grouped;
    }

    /**
     * The flat view is what "no groups" on means: it only stores the flag.
     */
    public ContactScreen toFlatView() {
        Storage.saveValue("S:MESSENGER" + this.host.serviceIndex + "-NOGROUPS", (short) 1);
        return this;
    }
}
