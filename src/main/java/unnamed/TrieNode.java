/*
 * A node of a character trie. put walks down one child per character, creating missing children,
 * and stores the value on the node where the string ends; get walks the same path. While the trie
 * is being filled, children is a Vector kept sorted by key. compact turns every such Vector below
 * this node into an Object array, which get casts to, so compact must run after the last put and
 * before any get.
 */
package unnamed;

import java.util.Vector;

final class TrieNode
{
    private char key;
    private Object value;
    /**
     * A sorted Vector of child nodes while the trie is being filled, an Object array after
     * compact, and null for a leaf.
     */
    private Object children;
    private final Trie trie;

    /**
     *  Constructor
     */
    public TrieNode(Trie trie, char key)
    {
        this.trie = trie;
        this.value = null;
        this.children = null;
        this.key = key;
    }

    /**
     *  Put
     */
    public final Object put(String s, Object value)
    {
        // Consumes one character per level, and the previous value at the final node, or null, is
        // returned.
        TrieNode node = this;
nextChar:
        while(true)
        {
            if(s.length() == 0)
            {
                Object previous = node.value;
                node.value = value;
                return previous;
            }
            if(node.children == null)
                node.children = new Vector();
            else
                for(int i = 0; i < ((Vector)node.children).size(); i++)
                {
                    if(((TrieNode)((Vector)node.children).elementAt(i)).key != s.charAt(0))
                        continue;
                    TrieNode child = (TrieNode)((Vector)node.children).elementAt(i);
                    s = s.substring(1, s.length());
                    node = child;
                    continue nextChar;
                }

            boolean inserted = false;
            TrieNode newNode = new TrieNode(node.trie, s.charAt(0));
            // For example, with children a and c, a new b goes in at index 1, and a key above all
            // the others goes at the end.
            int index = 0;
            // children are kept sorted by key
            while(index < ((Vector)node.children).size())
                if(newNode.key < ((TrieNode)((Vector)node.children).elementAt(index)).key)
                {
                    ((Vector)node.children).insertElementAt(newNode, index);
                    inserted = true;
                    break;
                } else
                {
                    index++;
                }
            if(!inserted)
                ((Vector)node.children).insertElementAt(newNode, ((Vector)node.children).size());
            s = s.substring(1, s.length());
            node = newNode;
        }
    }

    /**
     *  Get
     */
    public final Object get(String s, int start, int end)
    {
        // Matches s.charAt(start) through s.charAt(end-1). Returns null as soon as a character has no
        // child. When start == end it returns this node's own value. trie.position grows by one for each
        // matched character.
        TrieNode node = this;
        Object nodes[] = (Object[])this.children;
        for(int k = start; k < end;)
            if(nodes == null)
                return null;
            else
            {
                boolean found = false;
                for(int l = 0; l < nodes.length; l++)
                {
                    if(((TrieNode)nodes[l]).key != s.charAt(k))
                        continue;
                    // trie.position belongs to the owning trie and get never resets it; it counts
                    // matched characters even when the lookup ends in null.
                    trie.position++;
                    node = (TrieNode)nodes[l];
                    nodes = (Object[])node.children;
                    found = true;
                    break;
                }

                if(!found)
                    return null;
                else
                    k++;
            }

        return node.value;
    }

    /**
     *  Compact
     */
    public final void compact()
    {
        // Leaves and nodes that are already compacted return at once.
        if(children == null || !(children instanceof Vector))
            return;
        Object nodes[] = new Object[((Vector)children).size()];
        ((Vector)children).copyInto(nodes);
        children = null;
        children = nodes;
        for(int i = 0; i < nodes.length; i++)
            ((TrieNode)nodes[i]).compact();

    }
}
