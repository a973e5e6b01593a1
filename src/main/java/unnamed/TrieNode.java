package unnamed;

import java.util.Vector;

/**
 * Trie node. Children are held in a Vector while building and in an Object[] after compact().
 * put() needs the Vector form and get() needs the array form, so compact() must run after all puts
 * and before any get.
 */
final class TrieNode
{
    private char key;
    private Object value;
    private Object children;
    private final Trie trie;

    /**
     *  Constructor
     */
    public TrieNode(Trie Trie, char c)
    {
        this.trie = Trie;
        this.value = null;
        this.children = null;
        this.key = c;
    }

    /**
     *  Put
     */
    public final Object put(String s, Object obj)
    {
        // Walks one character per level and creates missing nodes. It returns the value previously
        // stored under the key, or null. An empty key stores the value on this node.
        TrieNode trienode = this;
nextChar:
        while(true)
        {
            if(s.length() == 0)
            {
                Object previous = trienode.value;
                trienode.value = obj;
                return previous;
            }
            if(trienode.children == null)
                trienode.children = new Vector();
            else
                for(int i = 0; i < ((Vector)trienode.children).size(); i++)
                {
                    if(((TrieNode)((Vector)trienode.children).elementAt(i)).key != s.charAt(0))
                        continue;
                    TrieNode child = (TrieNode)((Vector)trienode.children).elementAt(i);
                    s = s.substring(1, s.length());
                    trienode = child;
                    continue nextChar;
                }

            // The new child goes before the first child with a larger key, or at the end if there
            // is none. Inserting 'b' among 'a','c' puts it at index 1.
            boolean flag = false;
            TrieNode newNode = new TrieNode(trienode.trie, s.charAt(0));
            int index = 0;
            // children are kept sorted by key
            while(index < ((Vector)trienode.children).size())
                if(newNode.key < ((TrieNode)((Vector)trienode.children).elementAt(index)).key)
                {
                    ((Vector)trienode.children).insertElementAt(newNode, index);
                    flag = true;
                    break;
                } else
                {
                    index++;
                }
            if(!flag)
                ((Vector)trienode.children).insertElementAt(newNode, ((Vector)trienode.children).size());
            s = s.substring(1, s.length());
            trienode = newNode;
        }
    }

    /**
     *  Get
     */
    public final Object get(String s, int i, int j)
    {
        // Matches s.charAt(i) through s.charAt(j-1). Returns null as soon as a character has no
        // child. When i == j it returns this node's own value. trie.position grows by one for each
        // matched character.
        TrieNode trienode = this;
        Object nodes[] = (Object[])this.children;
        for(int k = i; k < j;)
            if(nodes == null)
                return null;
            else
            {
                boolean flag = false;
                for(int l = 0; l < nodes.length; l++)
                {
                    if(((TrieNode)nodes[l]).key != s.charAt(k))
                        continue;
                    trie.position++;
                    trienode = (TrieNode)nodes[l];
                    nodes = (Object[])trienode.children;
                    flag = true;
                    break;
                }

                if(!flag)
                    return null;
                else
                    k++;
            }

        return trienode.value;
    }

    /**
     *  Compact
     */
    public final void compact()
    {
        // Recursive. Leaves and nodes that are already arrays return at once, so calling it again
        // does nothing.
        if(children == null || !(children instanceof Vector))
            return;
        Object nodes[] = new Object[((Vector)children).size()];
        ((Vector)children).copyInto(nodes);
        children = null;
        children = ((Object) (nodes));
        for(int i = 0; i < nodes.length; i++)
            ((TrieNode)nodes[i]).compact();

    }
}
