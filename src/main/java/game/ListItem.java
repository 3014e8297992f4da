/*
 * Node base class whose links are set by LinkedList.addFirst and cleared by unlink.
 */
package game;

class ListItem {

	ListItem next = null;
	ListItem prev = null;

    protected ListItem() {}

    final void unlink() {

       if ((next == null) && (prev == null)) throw new IllegalArgumentException("remove item not in a list");

        if (next != null) next.prev = prev;
        prev.next = next;
        // Clearing both links lets addFirst accept the item again.
        next = null;
        prev = null;
    }
}
