/*
 * Keeps an intrusive doubly linked list whose nodes are made by create and remember their owning
 * list. add and insertBefore link nodes in, and remove unlinks them. Because a node belongs to one
 * list for life, callers can hold nodes and move or drop them in constant time. Every public
 * method except the constructor synchronizes on the list, and count tracks linked nodes.
 */
package qhs.utils;

public class DoublyLinkedList<T>
{
    @SuppressWarnings("unused")
    private static void _ReadMe()
    {
    }
    
    /**
     * Carries the stored object and its links; the links change only through the owning list's
     * methods.
     */
    public static final class Node<T>
    {
        private final DoublyLinkedList<T> list;
        private final T obj;
        private Node<T> previous = null;
        private Node<T> next = null;
        
        private Node(DoublyLinkedList<T> list, T obj)
        {
            this.list = list;
            this.obj = obj;
        }
        
        public T getObject()
        {
            return this.obj;
        }
        
        public DoublyLinkedList<T> getList()
        {
            return this.list;
        }
    }
    
    private Node<T> first = null;
    private Node<T> last = null;
    /**
     * Number of linked nodes; nodes made by create but never added are not counted.
     */
    private int count = 0;
    
    public DoublyLinkedList()
    {
        
    }
    
    public synchronized Node<T> create(T obj)
    {
        return new Node<T>(this, obj);
    }
    
    public synchronized int count()
    {
        return this.count;
    }
    
    public synchronized Node<T> first()
    {
        return this.first;
    }
    
    public synchronized Node<T> last()
    {
        return this.last;
    }
    
    /**
     * Appends n at the tail, moving it there if it is already linked; a node that is already last
     * is returned untouched. Example: with A,B,C, add(A) unlinks A from the head and yields B,C,A
     * with count still 3.
     */
    public synchronized Node<T> add(Node<T> n)
    {
        if (n == null)
        {
            throw new NullPointerException("n == null");
        }
        if (n.getList() != this)
        {
            throw new NullPointerException("n.getList() != this");
        }
        if (n == this.last)
        {
            return n;
        }
        // A node with no links counts as new, so count rises only for nodes not linked before; a
        // lone node in a one-element list is caught earlier as last.
        boolean isNew = n.next == null && n.previous == null;
        if (n == this.first)
        {
            this.first = this.first.next;
            if (this.first != null)
            {
                this.first.previous = null;
            }
        }
        else
        {
            if (n.previous != null)
            {
                n.previous.next = n.next;
            }
            if (n.next != null)
            {
                n.next.previous = n.previous;
            }
        }
        if (this.last != null)
        {
            this.last.next = n;
        }
        n.previous = this.last;
        n.next = null;
        if (this.first == null)
        {
            this.first = n;
        }
        if (isNew)
        {
            this.count++;
        }
        this.last = n;
        return n;
    }
    
    /**
     * Unlinks n, patches its neighbours and the head or tail, and decrements count only if some
     * link or end pointer changed, so removing an unlinked node leaves count alone.
     */
    public synchronized Node<T> remove(Node<T> n)
    {
        if (n == null)
        {
            throw new NullPointerException("n == null");
        }
        if (n.getList() != this)
        {
            throw new NullPointerException("n.getList() != this");
        }
        final Node previous = n.previous;
        final Node next = n.next;
        boolean modify = false;
        if (n == this.first)
        {
            this.first = this.first.next;
            modify = true;
        }
        if (n == this.last)
        {
            this.last = this.last.previous;
            modify = true;
        }
        if (previous != null)
        {
            previous.next = next;
            modify = true;
        }
        if (next != null)
        {
            next.previous = previous;
            modify = true;
        }
        if (modify)
        {
            this.count--;
        }
        n.previous = null;
        n.next = null;
        return n;
    }
    
    /**
     * Places n2 directly before n1, which must be linked; the head check covers a one-node list.
     * If n2 already sits before n1, nothing changes. Otherwise n2 is removed and relinked, and
     * count is incremented to balance remove, which also adds a fresh node.
     */
    public synchronized Node<T> insertBefore(Node<T> n1, Node<T> n2)
    {
        if (n1 == null)
        {
            throw new NullPointerException("n1 == null");
        }
        if (n1.getList() != this)
        {
            throw new NullPointerException("n1.getList() != this");
        }
        if (n2 == null)
        {
            throw new NullPointerException("n2 == null");
        }
        if (n2.getList() != this)
        {
            throw new NullPointerException("n2.getList() != this");
        }
        if (n1 == n2)
        {
            throw new IllegalArgumentException("n1 == n2");
        }
        if (this.first != n1 && n1.previous == null && n1.next == null)
        {
            throw new IllegalArgumentException("n1参数引用的节点不处于链表的内部");
        }
        if (n1.previous == n2)
        {
            return n2;
        }
        this.remove(n2);
        // At the head, n2 becomes the new first; elsewhere first stays as it is.
        if (n1 == this.first)
        {
            n2.previous = null;
            n2.next = this.first;
            this.first.previous = n2;
            this.first = n2;
        }
        else
        {
            if (n1.previous != null)
            {
                n1.previous.next = n2;
            }
            n2.previous = n1.previous;
            n2.next = n1;
            n1.previous = n2;
        }
        count++;
        return n2;
    }
    
    public synchronized Node<T> previous(Node<T> n)
    {
        if (n == null)
        {
            throw new NullPointerException("n == null");
        }
        if (n.getList() != this)
        {
            throw new NullPointerException("n.getList() != this");
        }
        return n.previous;
    }
    
    public synchronized Node<T> next(Node<T> n)
    {
        if (n == null)
        {
            throw new NullPointerException("n == null");
        }
        if (n.getList() != this)
        {
            throw new NullPointerException("n.getList() != this");
        }
        return n.next;
    }
    
    /**
     * Severs every node's links so detached nodes can be added again as new; finally resets head,
     * tail and count even if the walk throws.
     */
    public synchronized void clear()
    {
        try
        {
            Node<T> next;
            for (Node current = this.first; current != null; current = next)
            {
                next = current.next;
                current.previous = null;
                current.next = null;
            }
        }
        finally
        {
            this.first = null;
            this.last = null;
            this.count = 0;
        }
    }
}
