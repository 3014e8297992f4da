/*
 * Doubly linked list hung off a sentinel head that traversal never returns; items are pushed at
 * the front and walked through next until null. An item's own links also mark whether it is in a
 * list.
 */
package game;

class LinkedList {
    public final ListItem head = new ListItem();

    /**
     * Rejects items that still carry links, so an item sits in at most one list.
     */
    final void addFirst(ListItem item) {
        if ((item.next != null) || (item.prev != null)) {
            throw new IllegalArgumentException("DoublyLinkedList: addFirst item already in list");
        }

        item.next = head.next;
        if (item.next != null) item.next.prev = item;
        item.prev = head;
        head.next = item;
    }

    final ListItem getFirst() {
        return head.next;
    }

    final ListItem getNext(ListItem item) {
        if ((item.next == null) && (item.prev == null)) throw new IllegalArgumentException("ListItem: getNext from item not in list");
        return item.next;
    }
}
