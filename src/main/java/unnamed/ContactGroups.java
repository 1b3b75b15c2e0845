package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ru.yapp.mobile.Yapp;

/**
 * The grouped roster: each group row is followed by its entries while the group is expanded. The
 * selection walks over the group rows and the shown entries of expanded groups, wrapping at both
 * ends; ContactScreen.cursor is the top row on screen.
 *
 * The fields have no initializers: the ContactScreen constructor fills them through
 * allocateGroups, addGroup and addEntry before an initializer would run.
 */
public class ContactGroups extends ContactScreen {
    private static final int NOT_IN_LIST = 999999999;

    /** The groups in the order the server sent them */
    public ContactList groups;
    /** The selected node */
    private ContactActions current;
    /** Where the selection was in the walk, so a removed selection is followed by its neighbour */
    private int currentIndex;
    /** Room for the entries of a new group */
    private int groupCapacity;

    public ContactGroups(ServiceAccount host, DataInputStream stream) throws IOException {
        super(host, stream);
    }

    /**
     * An empty view of the same account; toFlatView and toGroupedView fill it.
     */
    public ContactGroups(ContactScreen other) {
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

    /**
     * The room asked for is the number of entries; each group gets its share.
     */
    public void allocateEntries(int capacity) {
        int groupCount = this.groups == null || this.groups.size() == 0 ? 1 : this.groups.size();
        this.groupCapacity = capacity / groupCount + 1;
        for (int i = 0; this.groups != null && i < this.groups.size(); i++) {
            ((GroupRecord) this.groups.elementAt(i)).contacts.ensureCapacity(this.groupCapacity);
        }
    }

    /**
     * A group already listed keeps its place and takes the new name. flags 1 makes a new group
     * start collapsed.
     */
    public GroupRecord addGroup(int groupId, String groupName, int flags) {
        GroupRecord groupRecord = this.findGroup(groupId);
        if (groupRecord != null) {
            groupRecord.name = groupName;
            return groupRecord;
        }

        groupRecord = new GroupRecord(this.host, groupId, groupName, this.groupCapacity);
        groupRecord.expanded = (flags & 1) == 0;
        this.groups.addItem(groupRecord);
        return groupRecord;
    }

    /**
     * mode 0 removes the group and its entries, mode 1 only its entries. Returns the number of
     * entries removed.
     */
    public int removeGroup(int groupId, int mode) {
        GroupRecord groupRecord = this.findGroup(groupId);
        if (groupRecord == null) {
            return 0;
        }

        int removed = groupRecord.contacts.size();
        for (int i = removed - 1; i >= 0; i--) {
            Contact entry = (Contact) groupRecord.contacts.elementAt(i);
            this.leave(entry);
            groupRecord.contacts.removeElementAt(i);
            this.host.removeContact(entry);
        }

        if (mode == 0) {
            this.leave(groupRecord);
            this.groups.removeElement(groupRecord);
        }
        this.ensureCurrent();
        return removed;
    }

    /**
     * The entry goes into the group of its id; without that group, into "Не в списке".
     */
    public void addEntry(Contact newEntry) {
        GroupRecord groupRecord = this.findGroup(newEntry.groupId);
        if (groupRecord == null) {
            groupRecord = this.getOrCreateUngrouped();
            newEntry.groupId = groupRecord.id;
        }
        groupRecord.contacts.addItem(newEntry);
    }

    public boolean isGrouped() {
        return true;
    }

    public Contact findEntry(String entryName) {
        for (int i = 0; i < this.groups.size(); i++) {
            ContactList entries = ((GroupRecord) this.groups.elementAt(i)).contacts;
            for (int j = 0; j < entries.size(); j++) {
                Contact entry = (Contact) entries.elementAt(j);
                if (entry.uin.equals(entryName)) {
                    return entry;
                }
            }
        }
        return null;
    }

    public GroupRecord findGroup(int groupId) {
        for (int i = 0; i < this.groups.size(); i++) {
            GroupRecord groupRecord = (GroupRecord) this.groups.elementAt(i);
            if (groupRecord.id == groupId) {
                return groupRecord;
            }
        }
        return null;
    }

    public GroupRecord getGroup(int index) {
        return index >= 0 && index < this.groups.size() ? (GroupRecord) this.groups.elementAt(index) : null;
    }

    public ContactActions getCursorNode() {
        return this.current;
    }

    /**
     * The nodes in screen order: every group row, followed by its entries when it is expanded or
     * when sectionOnly is false. Entries that hide-offline hides are included; their isShown
     * is false.
     */
    private Vector nodes(boolean sectionOnly) {
        Vector nodes = new Vector(this.groups.size() * 4 + 1);
        for (int i = 0; i < this.groups.size(); i++) {
            GroupRecord groupRecord = (GroupRecord) this.groups.elementAt(i);
            nodes.addElement(groupRecord);
            if (groupRecord.expanded || !sectionOnly) {
                for (int j = 0; j < groupRecord.contacts.size(); j++) {
                    nodes.addElement(groupRecord.contacts.elementAt(j));
                }
            }
        }
        return nodes;
    }

    public Enumeration enumerate(boolean sectionOnly) {
        return this.nodes(sectionOnly).elements();
    }

    public ContactActions createHeadNode() {
        return this.groups.size() > 0 ? (ContactActions) this.groups.elementAt(0) : null;
    }

    /**
     * UP: the shown row above the selection, from the first to the last.
     */
    public boolean moveForwardStep() {
        return this.step(-1);
    }

    /**
     * DOWN: the shown row below the selection, from the last to the first.
     */
    public boolean moveBackwardStep() {
        return this.step(1);
    }

    private boolean step(int direction) {
        Vector nodes = this.nodes(true);
        int index = nodes.indexOf(this.current);
        if (index < 0) {
            this.ensureCurrent();
            return this.current != null;
        }

        for (int n = 1; n < nodes.size(); n++) {
            index = (index + direction + nodes.size()) % nodes.size();
            ContactActions node = (ContactActions) nodes.elementAt(index);
            if (node.isShown()) {
                this.current = node;
                this.currentIndex = index;
                return true;
            }
        }
        return false;
    }

    /**
     * Selects the node, or the shown node that matches it (the same uin or group id), expanding
     * its group. Returns false, leaving the selection, when the view holds no such node.
     */
    public boolean selectNode(ContactActions node) {
        if (node == null) {
            return false;
        }

        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < this.groups.size(); i++) {
                GroupRecord groupRecord = (GroupRecord) this.groups.elementAt(i);
                ContactActions found = null;
                if (pass == 0 ? groupRecord == node : groupRecord.matches(node)) {
                    found = groupRecord;
                } else {
                    int index = pass == 0 ? groupRecord.contacts.indexOf(node) : groupRecord.contacts.indexOfItem(node);
                    if (index >= 0) {
                        found = (ContactActions) groupRecord.contacts.elementAt(index);
                        groupRecord.expanded = true;
                    }
                }

                if (found != null) {
                    this.current = found;
                    this.normalizeCursor();
                    return true;
                }
            }
        }
        return false;
    }

    public boolean atStart() {
        return this.current == this.shownNode(true);
    }

    public boolean atEnd() {
        return this.current == this.shownNode(false);
    }

    /**
     * The first (or last) node that takes a row, or null when none does.
     */
    private ContactActions shownNode(boolean first) {
        Vector nodes = this.nodes(true);
        for (int n = 0; n < nodes.size(); n++) {
            ContactActions node = (ContactActions) nodes.elementAt(first ? n : nodes.size() - 1 - n);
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
     * Returns the place the entry had in its group, or -1 when the uin is not listed.
     */
    public int removeEntry(String entryName) {
        Contact entry = this.findEntry(entryName);
        if (entry == null) {
            return -1;
        }

        this.leave(entry);
        GroupRecord groupRecord = this.findGroup(entry.groupId);
        int index = groupRecord == null ? -1 : groupRecord.contacts.indexOf(entry);
        if (index >= 0) {
            groupRecord.contacts.removeElementAt(index);
        }
        this.host.removeContact(entry);
        this.ensureCurrent();
        return index;
    }

    /**
     * Every entry, group by group.
     */
    public ContactList getEntries() {
        ContactList entries = new ContactList(this.groups.size() * 4, false);
        for (int i = 0; i < this.groups.size(); i++) {
            ContactList groupEntries = ((GroupRecord) this.groups.elementAt(i)).contacts;
            for (int j = 0; j < groupEntries.size(); j++) {
                entries.addElement(groupEntries.elementAt(j));
            }
        }
        return entries;
    }

    /**
     * Puts the entry into the group (the server's answer to a move) and returns its place there.
     * A selected entry moving into a collapsed group expands it.
     */
    public int moveEntry(Contact contact, GroupRecord groupRecord) {
        GroupRecord from = this.findGroup(contact.groupId);
        if (from != groupRecord) {
            if (from != null) {
                from.contacts.removeElement(contact);
            }
            contact.groupId = groupRecord.id;
            groupRecord.contacts.addItem(contact);
            if (contact == this.current) {
                groupRecord.expanded = true;
            }
            this.ensureCurrent();
        }
        return groupRecord.contacts.indexOfItem(contact);
    }

    /**
     * Sorts the group's entries again (names and statuses change after they are filed) and checks
     * the selection. Returns false when the group is gone.
     */
    public boolean refreshGroup(int groupId) {
        GroupRecord groupRecord = this.findGroup(groupId);
        if (groupRecord == null) {
            this.ensureCurrent();
            return false;
        }

        Object[] entries = new Object[groupRecord.contacts.size()];
        groupRecord.contacts.copyInto(entries);
        groupRecord.contacts.removeAllElements();
        for (int i = 0; i < entries.length; i++) {
            groupRecord.contacts.addItem((ContactActions) entries[i]);
        }
        this.ensureCurrent();
        return true;
    }

    /**
     * Group rows with their icon (0 collapsed, 1 expanded, 2 "Не в списке"), name and online/total
     * count, each followed by its entries when expanded. Rows above the top row are not drawn.
     * Nothing is handed back.
     */
    public MenuItem createView(Graphics graphics) {
        if (this.cursor == null || this.nodes(true).indexOf(this.cursor) < 0) {
            this.cursor = null;
            this.normalizeCursor();
        }

        int rowHeight = this.getRowHeight();
        int y = Yapp.browser.getHeaderHeight() + 1;
        int bottom = Yapp.browser.getFooterTop() - Images.tabBar.getHeight();
        int entryX = 2 + this.host.itemWidth / 2;
        boolean above = this.cursor != null;

        for (int i = 0; i < this.groups.size() && y < bottom; i++) {
            GroupRecord groupRecord = (GroupRecord) this.groups.elementAt(i);
            if (above && groupRecord == this.cursor) {
                above = false;
            }

            if (!above) {
                int textColor = 0;
                if (groupRecord == this.current) {
                    graphics.setColor(8421504);
                    graphics.fillRect(0, y - 1, ScreenConstants.screenWidth - 1, rowHeight - 2);
                    textColor = MainCanvas.textColor;
                }

                Image icon = this.host.getGroupIcon(groupRecord.id == NOT_IN_LIST ? 2 : (groupRecord.expanded ? 1 : 0));
                if (icon != null) {
                    graphics.drawImage(icon, 2, y, 0);
                }
                String label = groupRecord.name + " (" + groupRecord.getOnlineCount() + "/" + groupRecord.contacts.size() + ")";
                TextRenderer.drawText(graphics, 2 + this.host.itemWidth + 2, y, label, true, textColor);
                y += rowHeight;
            }

            if (groupRecord.expanded) {
                int selectedIndex = groupRecord.contacts.indexOf(this.current);
                if (!above) {
                    y = this.paintEntries(graphics, groupRecord.contacts, entryX, y, selectedIndex, false);
                } else if (groupRecord.contacts.indexOf(this.cursor) >= 0) {
                    y = this.paintEntries(graphics, groupRecord.contacts, entryX, y, selectedIndex, true);
                    above = false;
                }
            }
        }
        return null;
    }

    /**
     * Whether the account is online.
     */
    public boolean isOnline() {
        return this.host.status != 0;
    }

    /**
     * Keeps a selection that is still shown. Otherwise the nearest shown node below where it
     * was, or above when there is none below, is selected. A top row no longer in the walk is
     * dropped, and the top row is brought in line with the selection.
     */
    public void ensureCurrent() {
        Vector nodes = this.nodes(true);
        int index = nodes.indexOf(this.current);
        if (index >= 0 && this.current.isShown()) {
            this.currentIndex = index;
        } else {
            int from = index >= 0 ? index : Math.min(this.currentIndex, nodes.size() - 1);
            this.current = null;
            for (int i = Math.max(from, 0); i < nodes.size() && this.current == null; i++) {
                if (((ContactActions) nodes.elementAt(i)).isShown()) {
                    this.current = (ContactActions) nodes.elementAt(i);
                    this.currentIndex = i;
                }
            }
            for (int i = from - 1; i >= 0 && this.current == null; i--) {
                if (((ContactActions) nodes.elementAt(i)).isShown()) {
                    this.current = (ContactActions) nodes.elementAt(i);
                    this.currentIndex = i;
                }
            }
        }

        if (this.cursor != null && nodes.indexOf(this.cursor) < 0) {
            this.cursor = null;
        }
        this.normalizeCursor();
    }

    /**
     * Called before a node is removed: a selection on it keeps its place in the walk for
     * ensureCurrent, and a top row on it is dropped.
     */
    private void leave(ContactActions node) {
        if (node == this.current) {
            int index = this.nodes(true).indexOf(node);
            if (index >= 0) {
                this.currentIndex = index;
            }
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
        for (int i = 0; i < this.groups.size(); i++) {
            GroupRecord groupRecord = (GroupRecord) this.groups.elementAt(i);
            if (groupRecord.id != NOT_IN_LIST && index-- == 0) {
                return groupRecord;
            }
        }
        return null;
    }

    /**
     * The grouped view is what "no groups" off means: it only stores the flag.
     */
    public ContactScreen toGroupedView() {
        Storage.saveValue("S:MESSENGER" + this.host.serviceIndex + "-NOGROUPS", (short) 0);
        return this;
    }

    /**
     * Switches to the flat view: it takes these groups (with their expanded state) and entries,
     * and the selected entry. Stores the no-groups flag 1.
     */
    public ContactScreen toFlatView() {
        ContactFlat flat = new ContactFlat(this);
        flat.allocateGroups(this.groups.size() + 4);
        int entryCount = 0;
        for (int i = 0; i < this.groups.size(); i++) {
            GroupRecord groupRecord = (GroupRecord) this.groups.elementAt(i);
            flat.addGroup(groupRecord.id, groupRecord.name, groupRecord.expanded ? 0 : 1);
            entryCount += groupRecord.contacts.size();
        }

        flat.allocateEntries(entryCount + 4);
        for (int i = 0; i < this.groups.size(); i++) {
            ContactList entries = ((GroupRecord) this.groups.elementAt(i)).contacts;
            for (int j = 0; j < entries.size(); j++) {
                flat.addEntry((Contact) entries.elementAt(j));
            }
        }

        if (this.current instanceof Contact) {
            flat.selectNode(this.current);
        }
        Storage.saveValue("S:MESSENGER" + this.host.serviceIndex + "-NOGROUPS", (short) 1);
        return flat;
    }
}
