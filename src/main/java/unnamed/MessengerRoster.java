/*
 * Builds a flat list of sortable entries from another roster and keeps that source as root. The
 * source can be ungrouped, or grouped, in which case the members of every group are gathered into
 * the one list. Contacts created or added here are forwarded to root unless root already holds
 * their uin. Switching between flat and grouped views replaces root and saves the choice per
 * service index in storage.
 */
package unnamed;

import java.util.Enumeration;

public final class MessengerRoster extends ContactFlat {
    /**
     * The roster this view was built from. Additions and view switches act on it, and
     * getBackScreen returns it.
     */
    public ContactScreen root;

    public MessengerRoster(final ContactFlat contactFlat) {
        super(contactFlat);

        root = contactFlat;
        allocateGroups(contactFlat.groups.size());
        allocateEntries(contactFlat.contacts.size());
        for (final Enumeration elements = contactFlat.contacts.elements(); elements.hasMoreElements(); ) {
            final Object nextElement;
            if ((nextElement = elements.nextElement()) != null) {
                addEntry(new SortableEntry((Contact) nextElement));
            }
        }

        // The cursor is matched by display name rather than by object.
        cursor = (contactFlat.cursor == null) ? null : findEntry(contactFlat.cursor.getDisplayName());
    }

    public MessengerRoster(final ContactGroups contactGroups) {
        super(contactGroups);

        allocateGroups(contactGroups.groups.size());
        // Entry space is reserved at eight per group, before any members are counted.
        allocateEntries(contactGroups.groups.size() * 8);

        root = contactGroups;

        // Create contact entries from all of the groups.
        for (int i = 0; i < contactGroups.groups.size(); i++) {
            GroupRecord group;

            if ((group = contactGroups.getGroup(i)) != null) {
                for (final Enumeration enumeration = group.contacts.elements(); enumeration.hasMoreElements(); ) {
                    final Object nextElement;
                    if ((nextElement = enumeration.nextElement()) != null) {
                        addEntry(new SortableEntry((Contact) nextElement));
                    }
                }
            }
        }

        // Unlike the flat constructor, this one does not carry over an offline cursor from the
        // grouped source.
        cursor = (contactGroups.cursor == null || contactGroups.cursor.isOffline()) ? null : findEntry(contactGroups.cursor.getDisplayName());
    }

    /**
     * This view keeps no groups, so a group event changes nothing here.
     */
    public final void onGroupEvent(final GroupRecord groupRecord) {
    }

    /**
     * Notifies about pending items even for a contact already present, by showing its chat. A uin
     * already in root is not added again, and only root receives the contact.
     */
    public final void addContact(final Contact contact) {
        if (contact == null) {
            return;
        }
        if (contact.getUnreadCount() > 0) {
            host.setHandler(contact.getChatScreen());
        }
        if (root.containsEntry(contact.uin)) {
            return;
        }
        root.addEntry(contact);
    }

    /**
     * The contact is always added to this view. If root already holds its uin, the existing
     * entry's chat screen is reused as its own and root is left unchanged.
     */
    public final Contact createEntry(final String entryName, final String entryNick, final int entryGroupId, final byte statusValue) {
        final Contact contact;
        super.addEntry(contact = new Contact(host, entryName, entryNick, entryGroupId, statusValue));

        if (root.containsEntry(contact.uin)) {
            contact.chatScreen = root.findEntry(contact.uin).getChatScreen();
            return contact;
        }
        root.addEntry(contact);
        return contact;
    }

    public final boolean isGrouped() {
        return false;
    }

    public final ContactScreen toFlatView() {
        root = root.toFlatView();
        // The key is built from the service index; value 1 records the flat view, and
        // toGroupedView stores 0.
        Storage.saveValue(new StringBuffer().append("S:MESSENGER").append(host.serviceIndex).append("-NOGROUPS").toString(), (short) 1);
        return this;
    }

    public final ContactScreen toGroupedView() {
        root = root.toGroupedView();
        Storage.saveValue(new StringBuffer().append("S:MESSENGER").append(host.serviceIndex).append("-NOGROUPS").toString(), (short) 0);
        return this;
    }

    public final ContactScreen getBackScreen() {
        return root;
    }
}
