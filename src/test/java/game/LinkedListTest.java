/*
 * Exercises a list whose ListItems unlink themselves. addFirst prepends, unlink removes an item
 * from the head, middle or tail, and misusing an item's membership raises
 * IllegalArgumentException.
 */
package game;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class LinkedListTest {
    @Test
    public void itemsAreAddedInFrontAndUnlinkedFromAnywhere() {
        LinkedList list = new LinkedList();
        ListItem a = new ListItem(), b = new ListItem(), c = new ListItem();
        list.addFirst(a);
        list.addFirst(b);
        list.addFirst(c);
        // Three prepends leave the order c, b, a.
        assertSame(c, list.getFirst());
        assertSame(b, list.getNext(c));
        b.unlink();
        assertSame(a, list.getNext(c));
        a.unlink();
        assertNull(list.getNext(c));
        c.unlink();
        assertNull(list.getFirst());
        // An item that has been unlinked can join a list again.
        list.addFirst(b);
        assertSame(b, list.getFirst());
    }

    @Test(expected = IllegalArgumentException.class)
    public void anItemCannotBeAddedTwice() {
        LinkedList list = new LinkedList();
        ListItem a = new ListItem();
        list.addFirst(a);
        // a still belongs to the first list, so a second list refuses it.
        new LinkedList().addFirst(a);
    }

    @Test(expected = IllegalArgumentException.class)
    public void anUnlinkedItemCannotBeUnlinked() {
        new ListItem().unlink();
    }

    @Test(expected = IllegalArgumentException.class)
    public void anUnlinkedItemHasNoNext() {
        new LinkedList().getNext(new ListItem());
    }
}
