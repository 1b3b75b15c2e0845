package unnamed;

import java.util.Vector;

/**
 * A list of roster nodes. A sorted list keeps its nodes in compareOrder order as they are added;
 * an unsorted one keeps them in the order they came.
 */
public final class ContactList extends Vector {
    private final boolean sorted;

    public ContactList(int capacity, boolean sorted) {
        super(capacity > 0 ? capacity : 1);
        this.sorted = sorted;
    }

    /**
     * A sorted list walks back from the end past every node the new one sorts before, so nodes
     * that compare equal keep the order they were added in.
     */
    public final void addItem(ContactActions item) {
        int index = this.size();
        if (this.sorted) {
            while (index > 0 && item.compareOrder((ContactActions) this.elementAt(index - 1)) < 0) {
                index--;
            }
        }
        this.insertElementAt(item, index);
    }

    /**
     * The node itself is looked for first. Failing that, a node that matches it is taken (the same
     * uin, or the same group id), so a copy of an entry made by another view finds the original.
     * Returns -1 when neither is listed.
     */
    public final int indexOfItem(ContactActions item) {
        if (item == null) {
            return -1;
        }

        for (int i = 0; i < this.size(); i++) {
            if (this.elementAt(i) == item) {
                return i;
            }
        }

        for (int i = 0; i < this.size(); i++) {
            if (((ContactActions) this.elementAt(i)).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Like indexOfItem, a copy of an entry made by another view counts as the entry.
     */
    public final boolean contains(Object item) {
        return this.indexOfItem((ContactActions) item) >= 0;
    }
}
