/*
 * Keeps key-value entries in a doubly linked list in insertion order and lets callers walk them
 * forward or backward while entries are removed. Each iterator handed out is registered in a weak
 * map. removeNode notifies every registered iterator before it unlinks the node, so each one can
 * move off the removed node. A key that is already present keeps its first value.
 */
package collections;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class SafeIterableMap implements Iterable
{
    /**
     * Number of linked nodes; addNode raises it, and removeNode lowers it only when the key is
     * found.
     */
    private int count = 0;
    Node head;
    private Node tail;
    /**
     * Live iterators are the keys, with Boolean.FALSE as an unused value; the weak keys let a
     * dropped iterator be collected without being unregistered.
     */
    private final WeakHashMap iterators = new WeakHashMap();

    /**
     * Called from removeNode while the removed node is still linked, so a listener can still
     * follow its prev and next links.
     */
    public static abstract class ModificationListener
    {
        abstract void onRemoved(Node node);
    }

    /**
     * Entry whose key and value are fixed, so setValue throws; equals compares both key and value,
     * and hashCode is their XOR, as in Map.Entry.
     */
    static class Node implements Map.Entry
    {
        final Object key;
        final Object value;
        Node next;
        Node prev;

        Node(Object key, Object value)
        {
            this.key = key;
            this.value = value;
        }

        @Override
        public Object getKey()
        {
            return this.key;
        }

        @Override
        public Object getValue()
        {
            return this.value;
        }

        @Override
        public Object setValue(Object object)
        {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        @Override
        public String toString()
        {
            return this.key + "=" + this.value;
        }

        @Override
        public boolean equals(Object o)
        {
            if (o == this)
                return true;
            if (!(o instanceof Node))
            {
                return false;
            }
            Node node = (Node) o;
            if (this.key.equals(node.key) && this.value.equals(node.value))
            {
                return true;
            }
            return false;
        }

        @Override
        public int hashCode()
        {
            return this.key.hashCode() ^ this.value.hashCode();
        }
    }

    /**
     * Walks from head to tail; when its end node is removed, the end moves back along prev.
     */
    static class AscendingIterator extends CursorIterator
    {
        @Override
        Node successor(Node node)
        {
            return node.next;
        }

        @Override
        Node predecessor(Node node)
        {
            return node.prev;
        }

        AscendingIterator(Node start, Node end)
        {
            super(start, end);
        }
    }

    /**
     * Walks from tail to head, so successor follows prev and predecessor follows next.
     */
    private static class DescendingIterator extends CursorIterator
    {
        @Override
        Node successor(Node node)
        {
            return node.prev;
        }

        @Override
        Node predecessor(Node node)
        {
            return node.next;
        }

        DescendingIterator(Node start, Node end)
        {
            super(start, end);
        }
    }

    // Iterates from cursor to end and stays valid when nodes are removed meanwhile.
    private static abstract class CursorIterator extends ModificationListener implements Iterator
    {
        /**
         * The node that the next call to next() returns; null once the range is used up.
         */
        Node cursor;
        Node end;

        abstract Node predecessor(Node node);

        abstract Node successor(Node node);

        CursorIterator(Node start, Node end)
        {
            this.end = end;
            this.cursor = start;
        }

        /**
         * Returns the node after cursor, or null when cursor has reached end or end was cleared,
         * so iteration stops at end even if more nodes follow it.
         */
        private Node advance()
        {
            if (this.cursor == this.end || this.end == null)
            {
                return null;
            }
            return successor(this.cursor);
        }

        @Override
        public boolean hasNext()
        {
            return this.cursor != null;
        }

        @Override
        public Map.Entry next()
        {
            Node node = this.cursor;
            this.cursor = advance();
            return node;
        }

        /**
         * Moves end before cursor so that advance sees the new end. Example with A,B,C, cursor B
         * and end C: removing C sets end to B, so B is returned and iteration stops; removing B
         * instead moves cursor to C; if cursor and end are the same node, both are cleared.
         */
        @Override
        public void onRemoved(Node node)
        {
            Node oldEnd = this.end;
            if (oldEnd == node && node == this.cursor)
            {
                this.cursor = null;
                this.end = null;
            }
            if (this.end == node)
            {
                this.end = predecessor(oldEnd);
            }
            if (this.cursor == node)
            {
                this.cursor = advance();
            }
        }
    }

    /**
     * Takes head on the first next(), then follows one next link per call. When its current node
     * is removed it steps back to prev, so the following next() reaches the node after the removed
     * one; with no prev it returns to the initial state and starts again from head.
     */
    public class ForwardIterator extends ModificationListener implements Iterator
    {
        private Node current;
        /**
         * True until the first next(), and true again after the current node is removed while it
         * had no predecessor.
         */
        private boolean initial = true;

        ForwardIterator()
        {
        }

        @Override
        void onRemoved(Node node)
        {

            if (node == this.current)
            {
                this.current = this.current.prev;
                this.initial = this.current == null;
            }
        }

        @Override
        public boolean hasNext()
        {
            boolean result = false;
            if (this.initial)
            {
                if (SafeIterableMap.this.head != null)
                {
                    result = true;
                }
                return result;
            }
            if (this.current != null && this.current.next != null)
            {
                result = true;
            }
            return result;
        }

        @Override
        public Map.Entry next()
        {
            if (this.initial)
            {
                this.initial = false;
                this.current = SafeIterableMap.this.head;
            }
            else
            {
                Node node = this.current;
                this.current = node != null ? node.next : null;
            }
            return this.current;
        }
    }

    public Map.Entry eldest()
    {
        return this.head;
    }

    /**
     * Linear scan from head using key.equals; returns null if no key matches. SafeIterableHashMap
     * overrides this with a hash lookup.
     */
    protected Node findNode(Object object)
    {
        Node node = this.head;
        while (node != null && !node.key.equals(object))
        {
            node = node.next;
        }
        return node;
    }

    /**
     * Registers the iterator in the weak map so removeNode keeps it off removed nodes.
     */
    public ForwardIterator forwardIterator()
    {
        ForwardIterator forwardIterator = new ForwardIterator();
        this.iterators.put(forwardIterator, Boolean.FALSE);
        return forwardIterator;
    }

    public Map.Entry newest()
    {
        return this.tail;
    }

    public Iterator descendingIterator()
    {
        DescendingIterator descendingIterator = new DescendingIterator(this.tail, this.head);
        this.iterators.put(descendingIterator, Boolean.FALSE);
        return descendingIterator;
    }

    public int size()
    {
        return this.count;
    }

    /**
     * Appends at the tail without checking for an existing key, so callers check first; a first
     * node becomes both head and tail.
     */
    Node addNode(Object key, Object value)
    {
        Node node = new Node(key, value);
        this.count++;
        if (this.tail == null)
        {
            this.head = node;
            this.tail = node;
            return node;
        }
        this.tail.next = node;
        node.prev = this.tail;
        this.tail = node;
        return node;
    }

    /**
     * Equal when the sizes match and the entries are pairwise equal in insertion order, so the
     * same entries in another order compare unequal.
     */
    @Override
    public boolean equals(Object o)
    {
        boolean result = false;
        if (o == this)
        {
            return true;
        }
        if (!(o instanceof SafeIterableMap))
        {
            return false;
        }
        SafeIterableMap other = (SafeIterableMap) o;
        if (size() != other.size())
        {
            return false;
        }

        Iterator thisIterator = iterator();
        Iterator otherIterator = other.iterator();

        while (thisIterator.hasNext() && otherIterator.hasNext())
        {
            Map.Entry entry = (Map.Entry) thisIterator.next();
            Object otherEntry = otherIterator.next();
            if ((entry == null && otherEntry != null) || (entry != null && !entry.equals(otherEntry)))
            {
                return false;
            }
        }
        if (!thisIterator.hasNext() && !otherIterator.hasNext())
        {
            result = true;
        }
        return result;
    }

    @Override
    public int hashCode()
    {
        Iterator it = iterator();
        int h = 0;
        while (it.hasNext())
        {
            h += it.next().hashCode();
        }
        return h;
    }

    @Override
    public Iterator iterator()
    {
        AscendingIterator ascendingIterator = new AscendingIterator(this.head, this.tail);
        this.iterators.put(ascendingIterator, Boolean.FALSE);
        return ascendingIterator;
    }

    /**
     * Keeps the existing value and returns it; returns null after appending a new entry.
     */
    public Object putIfAbsent(Object k, Object v)
    {
        Node node = findNode(k);
        if (node != null)
        {
            return node.value;
        }
        addNode(k, v);
        return null;
    }

    /**
     * Listeners are notified before unlinking because their onRemoved code reads the node's prev
     * and next links. Returns the removed value, or null if no key matches.
     */
    public Object removeNode(Object k)
    {
        Node prev;
        Node n = findNode(k);

        if (n == null)
        {
            return null;
        }
        else
        {
            this.count--;
            if (!this.iterators.isEmpty())
            {
                Iterator it = this.iterators.keySet().iterator();

                while (it.hasNext())
                {
                    ((ModificationListener) it.next()).onRemoved(n);
                }
            }

            // Relinks the neighbours around n and updates head or tail when n sits at an end;
            // removing the only node sets both to null.
            prev = n.prev;
            if (prev != null)
            {
                prev.next = n.next;
            }
            else
            {
                this.head = n.next;
            }

            Node next = n.next;
            if (next != null)
            {
                next.prev = prev;
            }
            else
            {
                this.tail = prev;
            }

            n.next = null;
            n.prev = null;
            return n.value;
        }
    }

    /**
     * Renders entries in insertion order, for example [k1=v1, k2=v2].
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("[");

        Iterator it = iterator();
        while (it.hasNext())
        {
            sb.append(it.next().toString());
            if (it.hasNext())
            {
                sb.append(", ");
            }
        }

        sb.append("]");
        return sb.toString();
    }
}
