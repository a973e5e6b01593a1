package unnamed;

/**
 * Maps strings to values through a tree of TrieNodes, one level per character. All inserts come
 * before compact(), and every find after it.
 */
final class Trie
{
    /** Characters matched by the last find; callers set it to 0 before each find. */
    int position;
    private final TrieNode root = new TrieNode(this, '\0');

    /**
     * Stores value under key and returns the value it replaces, or null.
     */
    public final Object insert(String key, Object value)
    {
        return root.put(key, value);
    }

    public final void compact()
    {
        root.compact();
    }

    /**
     * Returns the value stored under exactly s.charAt(start) to s.charAt(end-1), or null.
     */
    public final Object find(String s, int start, int end)
    {
        return root.get(s, start, end);
    }
}
