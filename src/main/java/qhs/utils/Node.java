/*
 * Keeps a tree of named nodes in which each node holds its children in an array sorted first by
 * name length and then by character codes, so lookups can use binary search. append inserts into
 * that order and rejects a name that is already present, getChild binary-searches it, and delete
 * removes a child after clearing that child's subtree. toString renders a subtree as nested tags.
 * All instance methods except finalize lock on the node itself. Static counters, guarded by the
 * class lock, record how many nodes were constructed and finalized.
 */
package qhs.utils;

public class Node
{
    /**
     * Both counters wrap back to zero on reaching this value, 2^52 * 2^8 = 2^60, so they never go
     * negative.
     */
    private static final long max = 0x10000000000000L * 0x100;
    
    private static long createdCount = 0;
    
    private static synchronized void incCreatedCount()
    {
        createdCount++;
        // The modulo keeps the count in the range 0 to max - 1.
        createdCount %= max;
    }
    
    public static synchronized long getCreatedCount()
    {
        return createdCount;
    }
    
    private static long freedCount = 0;
    
    private static synchronized void incFreedCount()
    {
        freedCount++;
        freedCount %= max;
    }
    
    public static synchronized long getFreedCount()
    {
        return freedCount;
    }
    
    /**
     * Masking a char with this gives its unsigned 16-bit code as an int, so subtracting two masked
     * chars yields their order.
     */
    private final int ffff = 0xFFFF;
    
    private final char[] name;// 节点名称
    
    /** 子节点，按名称长度再按字符排序 */
    private Node[] children = null;
    
    /** 自定义对象 */
    private Object userObject = null;
    
    /**
     * 创建节点
     *
     * @param name 节点名称，克隆出来的
     */
    public Node(char[] name)
    {
        // The count rises before the arguments are checked, so a construction that then throws is
        // still counted.
        incCreatedCount();
        if (name == null)
        {
            throw new NullPointerException("name == null");
        }
        if (name.length == 0)
        {
            throw new IllegalArgumentException("name.length == 0");
        }
        // The array is copied, so later changes to the caller's array cannot alter this node's key
        // or break the sibling order.
        this.name = name.clone();
    }
    
    @Override
    public synchronized Object clone()
    {
        return null;
    }
    
    /**
     * 获得节点名称
     *
     * @return 节点名称，拷贝
     */
    public synchronized char[] getName()
    {
        // Returns a copy, so callers cannot reorder siblings by editing a name.
        return name.clone();
    }
    
    /**
     * 新添加一个节点到当前节点，如果节点已经存在则抛异常
     *
     * @param name 新节点名称，克隆出来的
     * @return 新添加的节点
     */
    public synchronized Node append(char[] name) throws Exception
    {
        if (name == null)
        {
            throw new NullPointerException("name == null");
        }
        if (name.length == 0)
        {
            throw new IllegalArgumentException("name.length == 0");
        }
        // children is either null or non-empty: it is created here with one element, and delete
        // and freeChildren set it back to null rather than leaving an empty array.
        if (children == null)
        {
            children = new Node[]
            {
                new Node(name)
            };
            return children[0];
        }
        // The scan stops at the first child that must sort after the new name. For example, with
        // children "b","ab", appending "c" skips "b" because 'c' - 'b' = 1 > 0, then stops at "ab"
        // because it is longer, giving "b","c","ab".
        for (int i = 0; i < children.length; i++)
        {
            int cmp = 0;
            char[] nodeName = children[i].name;
            if (name.length == nodeName.length)
            {
                for (int j = 0; j < nodeName.length; j++)
                {
                    cmp = (name[j] & ffff) - (nodeName[j] & ffff);
                    if (cmp != 0)
                    {
                        break;
                    }
                    // Reaching the last index with cmp still 0 means every char matched, so the
                    // name is a duplicate.
                    if (j == nodeName.length - 1)
                    {
                        throw new Exception("node exists");
                    }
                }
            }
            // When the lengths differ cmp stays 0, so only a shorter name or a smaller first
            // differing char inserts here.
            if (name.length < nodeName.length || cmp < 0)
            {
                Node[] temp1 = new Node[children.length + 1];
                int i2 = 0;
                // j advances only when an old child is copied. When i2 reaches i, the new node
                // takes slot i and the remaining children shift right by one.
                for (int j = 0; j < children.length;)
                {
                    if (i2 == i)
                    {
                        temp1[i2++] = new Node(name);
                    }
                    else
                    {
                        temp1[i2++] = children[j++];
                    }
                }
                children = temp1;
                return children[i];
            }
        }
        // The new name sorts after every existing child, so it is appended last.
        Node[] temp2 = new Node[children.length + 1];
        for (int i = 0; i < children.length; i++)
        {
            temp2[i] = children[i];
        }
        children = temp2;
        children[(children.length - 1)] = new Node(name);
        return children[(children.length - 1)];
    }
    
    /**
     * 获得当前节点的子节点组
     *
     * @return 当前节点的子节点组，拷贝，如果没有子节点返回null
     */
    public synchronized Node[] getChildren()
    {
        // The copy is shallow: the returned nodes are the live children.
        return children == null ? null : children.clone();
    }
    
    /**
     * Clears depth-first, so every descendant loses its children array before its parent's slot is
     * nulled.
     */
    private synchronized void freeChildren(Node n)
    {
        if (n.children == null)
        {
            return;
        }
        for (int i = 0; i < n.children.length; i++)
        {
            freeChildren(n.children[i]);
            n.children[i] = null;
        }
        n.children = null;
    }
    
    /**
     * 释放当前节点的子节点
     */
    public synchronized void freeChildren()
    {
        // Any node still referenced elsewhere, for example from getChildren, also loses its
        // children. User objects are left untouched.
        if (children == null)
        {
            return;
        }
        for (int i = 0; i < children.length; i++)
        {
            freeChildren(children[i]);
            children[i] = null;
        }
        children = null;
    }
    
    /**
     * 删除当前节点的第一个符合条件的子节点和它的所有子节点
     *
     * @param name 节点名称
     * @return 是否删除成功
     */
    public synchronized boolean delete(char[] name)
    {
        if (name == null)
        {
            throw new NullPointerException("name == null");
        }
        if (name.length == 0)
        {
            throw new IllegalArgumentException("name.length == 0");
        }
        if (children == null)
        {
            return false;
        }
        // Uses a linear scan and compares chars directly, which gives the same equality result as
        // the masked comparison.
        for (int i1 = 0; i1 < children.length; i1++)
        {
            Node node = children[i1];
            if (name.length == node.name.length)
            {
                for (int i2 = 0; i2 < name.length; i2++)
                {
                    if (name[i2] != node.name[i2])
                    {
                        break;
                    }
                    if (i2 == name.length - 1)
                    {
                        // The removed node keeps its name but has its descendants cleared before
                        // it is unlinked.
                        freeChildren(children[i1]);
                        if (children.length == 1)
                        {
                            children[0] = null;
                            children = null;
                        }
                        else
                        {
                            // Copying every child except index i1 preserves the order that
                            // getChild's binary search depends on.
                            Node[] temp = new Node[children.length - 1];
                            int i3 = 0;
                            for (int i4 = 0; i4 < children.length; i4++)
                            {
                                if (i4 != i1)
                                {
                                    temp[(i3++)] = children[i4];
                                }
                            }
                            children = temp;
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * 获得一个当前节点的指定名称子节点
     *
     * @param name       包含了节点名称的指定字符数组
     * @param startIndex 表示节点名称起始的下标，含
     * @param endIndex   表示节点名称终止的下标，不含
     * @return 子节点，没找到则返回Null
     */
    public synchronized Node getChild(char[] name, int startIndex, int endIndex)
    {
        if (name == null)
        {
            throw new NullPointerException("name == null");
        }
        if (name.length == 0)
        {
            throw new IllegalArgumentException("name.length == 0");
        }
        if (startIndex < 0)
        {
            throw new IllegalArgumentException("startIndex < 0");
        }
        if (endIndex <= startIndex)
        {
            throw new IllegalArgumentException("endIndex <= startIndex");
        }
        if (name.length < endIndex)
        {
            throw new IllegalArgumentException("name.length < endIndex");
        }
        if (children == null)
        {
            return null;
        }
        // Binary search over the ordering that append maintains. For example, searching "xab" from
        // 1 to 3 among "b","c","ab" first probes "c": 2 - 1 = 1 > 0, so it moves right and then
        // matches "ab".
        int cmp = 0;
        int length = endIndex - startIndex;
        int pos = 0;
        int from = 0;
        int to = children.length - 1;
        while (from <= to)
        {
            pos = (from + to) / 2;
            char[] childName = children[pos].name;
            // Length is compared first. Only names of equal length fall through to the character
            // comparison.
            cmp = length - childName.length;
            if (cmp == 0)
            {
                for (int i = 0; i < length; i++)
                {
                    cmp = (name[(startIndex + i)] & ffff) - (childName[i] & ffff);
                    if (cmp != 0)
                    {
                        break;
                    }
                }
            }
            if (cmp > 0)
            {
                from = pos + 1;
            }
            else if (cmp >= 0)
            {
                // Reached only when cmp is 0, meaning the length and every character matched.
                return children[pos];
            }
            else
            {
                to = pos - 1;
            }
        }
        return null;
    }
    
    /**
     * 获得一个当前节点的指定名称子节点
     *
     * @param name 指定的节点名称
     * @return 子节点，没找到则返回Null
     */
    public synchronized Node getChild(char[] name)
    {
        if (name == null)
        {
            throw new NullPointerException("name == null");
        }
        // A null name is rejected here, before its length is read. An empty array fails in the
        // range check with IllegalArgumentException.
        return getChild(name, 0, name.length);
    }
    
    private synchronized String getWhitespace(int deep)
    {
        String ret = new String();
        // Adds three spaces per level. A depth of zero or below gives an empty string.
        for (int i = 0; i < deep * 3; i++)
        {
            ret += ' ';
        }
        return ret;
    }
    
    private synchronized void getStatus(StringBuilder rst, Node n, int deep)
    {
        final String blank = getWhitespace(deep);
        // At depth 0, a node "a" with one child "b" renders as "<a>", "   <b>", "   </b>", "</a>",
        // each line ending in CRLF.
        rst.append(blank + "<" + new String(n.name));
        rst.append(">\r\n");
        if (n.children != null)
        {
            for (int i = 0; i < n.children.length; i++)
            {
                getStatus(rst, n.children[i], deep + 1);
            }
        }
        rst.append(blank + "</" + new String(n.name) + ">\r\n");
    }
    
    /**
     * 树状打印当前节点和所有子节点
     *
     * @param startDeep 缩进层次
     * @return 树状文本
     */
    public synchronized String toString(int startDeep)
    {
        final StringBuilder rst = new StringBuilder();
        getStatus(rst, this, startDeep);
        try
        {
            return rst.toString();
        }
        finally
        {
            // The returned string is built before the builder is cleared, so clearing does not
            // affect it.
            rst.setLength(0);
        }
    }
    
    /**
     * 树状打印当前节点和所有子节点
     *
     * @return 树状文本
     */
    @Override
    public synchronized String toString()
    {
        return toString(0);
    }
    
    public synchronized Object getUserObject()
    {
        // The user object is a caller-owned payload that no tree operation reads or clears.
        return userObject;
    }
    
    public synchronized void setUserObject(Object userObject)
    {
        this.userObject = userObject;
    }
    
    @Override
    protected void finalize()
    {
        // Counts each node the garbage collector finalizes, using the same wrap-around as the
        // creation counter.
        incFreedCount();
    }
}
