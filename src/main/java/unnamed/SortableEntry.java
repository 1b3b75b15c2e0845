package unnamed;

public final class SortableEntry extends Contact {

    public SortableEntry(Contact contact) {
        super(contact.account, contact.uin, contact.name, contact.groupId, contact.status);
        this.sortIndex = contact.sortIndex;
        // The copy shows the chat of the entry it copies, unread count included.
        this.chatScreen = contact.getChatScreen();
    }

    public final int compareTo(ContactActions other) {
        // Rank decides unless both are offline, so the order is the same from either side.
        if (!isOffline() || !other.isOffline()) {
            int rv = getRank() - ((Contact) other).getRank();
            if (rv != 0) {
                return rv;
            }
        }
        return super.compareTo(other);
    }
}
