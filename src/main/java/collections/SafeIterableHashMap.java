/*
 * Adds a HashMap from key to node on top of the linked list, so key lookups skip the linear scan.
 * Each add and remove updates both the list and this index.
 */
package collections;

import java.util.HashMap;
import java.util.Map;

public class SafeIterableHashMap extends SafeIterableMap
{
    private final HashMap index = new HashMap();

    @Override
    protected Node findNode(Object k)
    {
        return (Node) this.index.get(k);
    }

    public boolean contains(Object k)
    {
        return this.index.containsKey(k);
    }

    @Override
    public Object putIfAbsent(Object k, Object v)
    {
        Node node = findNode(k);
        if (node != null)
        {
            return node.value;
        }
        else
        {
            this.index.put(k, addNode(k, v));
            return null;
        }
    }

    @Override
    public Object removeNode(Object k)
    {
        // The index entry must outlast super.removeNode, which finds the node through the
        // overridden findNode; dropping it first would make the removal do nothing.
        Object v = super.removeNode(k);
        this.index.remove(k);
        return v;
    }

    // Returns the entry added just before the one for k, or null.
    public Map.Entry getEntry(Object k)
    {
        if (contains(k))
        {
            return ((Node) this.index.get(k)).prev;
        }
        else
        {
            return null;
        }
    }
}
