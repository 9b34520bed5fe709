/*
 * Lends out a fixed set of objects and takes them back, keeping the unlent ones in a FIFO free
 * list. Each array element is wrapped in an Entry that holds its own list node, so release can
 * re-link it without a search. Every public method locks the queue, and size counts the free
 * entries. After clearPool the queue stays cleared: acquireLease returns null and release throws.
 */
package qhs.codec;

import app.core.Pool;

public class ObjectQueue<T> implements Pool<T>
{
    private static void noop(){}
    /**
     * An Entry belongs to one queue and keeps the same node for its whole life; available is true
     * while it sits in the free list and false while it is leased.
     */
    private static class Entry<T> implements Pool.Lease<T>
    {
        private final Pool<T> queue;
        private final T value;
        private IntrusiveList.Node2<Entry<T>> node=null;
        private boolean available=true;
        private Entry(Pool<T> queue, T value)
        {
            this.queue=queue;
            this.value=value;
        }
        @Override
        public boolean isExpired()
        {
            return this.available;
        }
        @Override
        public Pool<T> getPool()
        {
            return this.queue;
        }
        @Override
        public T getValue()
        {
            return this.value;
        }
    }
    private final Entry<T>[] entries;
    @SuppressWarnings("unchecked")
    public ObjectQueue(T[] oa)
    {
        if(oa==null)throw new NullPointerException("oa == null");
        // Rejecting an empty array means a new queue always starts with at least one free entry.
        if(oa.length==0)throw new NullPointerException("oa.length == 0");
        this.entries=new Entry[oa.length];
        for(int i=0; i<oa.length; i++)
        {
            Entry<T> entry=new Entry(this, oa[i]);
            this.entries[i]=entry;
            // freeList is declared further down, but field initializers run before the constructor
            // body, so it exists here; likewise size starts at 0 and is overwritten once every
            // entry is queued.
            IntrusiveList.Node2<Entry<T>> node=this.freeList.newNode(entry);
            entry.node=node;
            this.freeList.addLast(node);
        }
        this.size=this.entries.length;
    }
    private final IntrusiveList<Entry<T>> freeList=new IntrusiveList<Entry<T>>();
    private int size=0;
    private boolean cleared=false;
    @Override
    public synchronized Lease<T> acquireLease()
    {
        if(this.cleared)
        {
            return null;
        }
        // Leases are taken from the head and released ones are appended at the tail, so free
        // objects are reused oldest-first; an empty list yields null.
        IntrusiveList.Node2<Entry<T>> node=this.freeList.getFirst();
        if(node != null)
        {
            this.freeList.remove(node);
            Entry<T> lease=node.getValue();
            this.size--;
            lease.available=false;
            return(lease);
        }
        return(null);
    }
    /**
     * Null, other Lease types and entries from a different ObjectQueue are all refused with an
     * exception.
     */
    private void validateLease(Lease<T> n)throws Exception
    {
        if(n==null)throw new NullPointerException("n == null");
        if(!(n instanceof Entry))
        {
            throw new Exception("n参数值不属于"+Entry.class.getName()+"类型。");
        }
        if(n.getPool() != this)
        {
            throw new Exception("n参数值所处于的ObjectQueue对象与this不相等。");
        }
    }
    @Override
    public synchronized void release(Lease<T> lease)throws Exception
    {
        validateLease(lease);
        if(this.cleared)
        {
            throw new Exception("ObjectQueue对象已被清除，调用put()出错。");
        }
        Entry<T> en=(Entry<T>)lease;
        // A repeated release of the same lease stops here, so its node is never appended twice and
        // size cannot exceed the array length.
        if(en.available)return;
        this.freeList.addLast(en.node);
        this.size++;
        en.available=true;
    }
    @Override
    public synchronized int getSize()
    {
        return(this.size);
    }
    @Override
    public synchronized void clearPool()
    {
        if(this.cleared)return;
        this.cleared=true;
        // Leases still held keep their values but can no longer be returned.
        for(int i=0; i<this.entries.length; i++)
        {
            this.entries[i].node=null;
            this.entries[i]=null;
        }
        this.freeList.clear();
        this.size=0;
    }
    public synchronized boolean isCleared()
    {
        return(this.cleared);
    }
}
