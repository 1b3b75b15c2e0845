package unnamed;

public final class SortableEntry extends Contact {

    public SortableEntry(Contact contact) {
        super(((ContactActions) contact).session, contact.uin, contact.name, ((ContactActions) contact).kind, contact.status);
        ((ContactActions) this).sortIndex = contact.sortIndex;
        // The copy shows the chat of the entry it copies, unread count included.
        ((Contact) this).group = contact.getChatScreen();
    }

    public final int compareTo(ContactActions other) {
        // Rank decides unless both are offline, so the order is the same from either side.
        if (!isOffline() || !((ContactActions) other).isOffline()) {
            int rv = ((Contact) this).getRank() - ((Contact) other).getRank();
            if (rv != 0) {
                return rv;
            }
        }
        return super.compareTo(other);
    }
}
