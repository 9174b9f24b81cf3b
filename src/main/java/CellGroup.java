/**
 * A doubly linked list of Box, linked through Box.next (head to tail) and Box.prev (tail to head),
 * so a Box is in one group at a time. Used for the stock, each hand and each arm of the layout.
 */
public final class CellGroup {
    public Box head;
    // For an arm, the open end: the anchor of the next placement.
    public Box tail;
    public int count;

    /**
     * Links b in: mode 1 at the head, mode 0 at the tail, mode 2 at the tail with b.placeIndex set to its
     * placement index in the arm. b must not be in a group.
     */
    public final void insert(Box b, int mode) {
        // b.prev is not cleared here, so b must come in unlinked as insert requires.
        if (mode == 1) {
            b.next = head;
            if (head != null) {
                head.prev = b;
            } else {
                tail = b;
            }
            head = b;
        } else {
            if (mode == 2) {
                // The index is the count at insertion time, stored in a byte.
                b.placeIndex = (byte) count;
            }
            b.prev = tail;
            if (tail != null) {
                tail.next = b;
            } else {
                head = b;
            }
            tail = b;
        }
        count++;
    }

    // The placement indexes of the others stay, so get() still finds them while a loop removes.
    public final void removeBox(Box b) {
        // b must be in this group; otherwise this group's head, tail and count go wrong.
        if (b.prev != null) {
            b.prev.next = b.next;
        } else {
            head = b.next;
        }
        if (b.next != null) {
            b.next.prev = b.prev;
        } else {
            tail = b.prev;
        }
        b.next = null;
        b.prev = null;
        count--;
    }

    public final int indexOf(Box b) {
        int i = 0;
        for (Box c = head; c != null; c = c.next, i++) {
            if (c == b) {
                return i;
            }
        }
        return -1;
    }

    public final Box boxAt(int i) {
        Box c = head;
        for (; c != null && i > 0; i--) {
            c = c.next;
        }
        // A negative index gives null. An index past the end gives null because c runs off the
        // list.
        return i < 0 ? null : c;
    }

    // By placement index (Box.placeIndex), not by list position.
    public final Box get(int i) {
        for (Box c = head; c != null; c = c.next) {
            // With equal indexes, the one nearest the head wins.
            if (c.placeIndex == i) {
                return c;
            }
        }
        return null;
    }
}
