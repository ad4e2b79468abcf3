/*
 * Unit tests of SafeIterableMap and SafeIterableHashMap. They cover insertion order with
 * first-value-wins insertion, removal during ascending, descending and forward walks, equality
 * that depends on order with a hash that does not, and getEntry returning the entry before a key.
 * The map helper fills maps, and walk records the visited keys while removing others mid-walk.
 */
package collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class SafeIterableMapTest {

    /**
     * Each key maps to its upper case, so "a" holds "A"; the same map is returned for chaining.
     */
    private static SafeIterableMap map(SafeIterableMap map, String... keys) {
        for (String key : keys) {
            map.putIfAbsent(key, key.toUpperCase());
        }
        return map;
    }

    /** Walks an iterator, removing each key of toRemove when the walk reaches trigger. */
    private static List<Object> walk(Iterator it, SafeIterableMap map, String trigger, String... toRemove) {
        List<Object> keys = new ArrayList<>();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            keys.add(entry.getKey());
            // A null trigger never matches, so walk then only records keys.
            if (entry.getKey().equals(trigger)) {
                for (String key : toRemove) {
                    map.removeNode(key);
                }
            }
        }
        return keys;
    }

    @Test
    public void keepsInsertionOrderAndFirstValue() {
        for (SafeIterableMap m : new SafeIterableMap[] {new SafeIterableMap(), new SafeIterableHashMap()}) {
            map(m, "c", "a", "b");
            // putIfAbsent on a present key returns the stored value and keeps it, so c stays C and
            // the size stays 3.
            assertEquals("C", m.putIfAbsent("c", "other"));
            assertEquals(3, m.size());
            assertEquals("[c=C, a=A, b=B]", m.toString());
            assertEquals("c", m.eldest().getKey());
            assertEquals("b", m.newest().getKey());
            // removeNode returns the removed value, and null for a key that is absent.
            assertEquals("A", m.removeNode("a"));
            assertNull(m.removeNode("a"));
            assertEquals("[c=C, b=B]", m.toString());
        }
    }

    @Test
    public void removalWhileIterating() {
        SafeIterableMap m = map(new SafeIterableHashMap(), "a", "b", "c", "d");
        // The current entry and one ahead are removed: the walk goes on with what is left.
        assertEquals(List.of("a", "b", "d"), walk(m.iterator(), m, "b", "b", "c"));

        m = map(new SafeIterableMap(), "a", "b", "c", "d");
        // The descending walk starts at d; at c, b is removed ahead, so the walk goes straight to
        // a.
        assertEquals(List.of("d", "c", "a"), walk(m.descendingIterator(), m, "c", "b"));

        // Removing the last entry ends a cursor walk; entries added later are not visited.
        m = map(new SafeIterableMap(), "a", "b");
        Iterator it = m.iterator();
        it.next();
        m.putIfAbsent("z", "Z");
        m.removeNode("b");
        assertEquals(List.of(), walk(it, m, null));
    }

    @Test
    public void forwardIteratorSeesAdditionsAndSurvivesRemoval() {
        SafeIterableMap m = map(new SafeIterableMap(), "a", "b");
        Iterator it = m.forwardIterator();
        assertEquals("a", ((Map.Entry) it.next()).getKey());
        m.putIfAbsent("c", "C");
        m.removeNode("a");
        // The removed current entry was the first: the walk restarts from the new head.
        assertEquals(List.of("b", "c"), walk(it, m, null));
        assertFalse(it.hasNext());
    }

    @Test
    public void equalityFollowsOrderedEntries() {
        SafeIterableMap ab = map(new SafeIterableMap(), "a", "b");
        // Equality holds across the two classes when the entries match in order.
        assertEquals(ab, map(new SafeIterableHashMap(), "a", "b"));
        // The hash ignores order, yet b-then-a differs from a-then-b under equals.
        assertEquals(ab.hashCode(), map(new SafeIterableMap(), "b", "a").hashCode());
        assertNotEquals(ab, map(new SafeIterableMap(), "b", "a"));
        assertNotEquals(ab, map(new SafeIterableMap(), "a"));
    }

    @Test
    public void getEntryGivesThePreviousEntry() {
        SafeIterableHashMap m = (SafeIterableHashMap) map(new SafeIterableHashMap(), "a", "b", "c");
        // getEntry gives the entry before the key: b's is a, while the first key and a missing key
        // both give null.
        assertEquals("a", m.getEntry("b").getKey());
        assertNull(m.getEntry("a"));
        assertNull(m.getEntry("x"));
        m.removeNode("b");
        // Removing b relinks c to a.
        assertEquals("a", m.getEntry("c").getKey());
        assertFalse(m.contains("b"));
    }
}
