package qhs.codec;

import app.core.Pool;

/**
 * 代表可复用的对象池
 * 
 */
public class ObjectPool implements Pool {
	// =============================================================
	// 实例

    /**
     * 在此对象池内的对象
     * 
     */
    public static class PooledEntry implements Pool.Lease {
        // -----------------------------------------------------
        // 实例变量

        /**
         * 此对象是否已被回收
         * 
         */
        private boolean recycled = false;

        /**
         * 此对象在队列中的节点
         * 
         */
        private IntrusiveList.Node2<PooledEntry> node = null;

        /**
         * 此对象所属的对象池
         * 
         */
        private ObjectPool pool;

        /**
         * 此对象的值
         * 
         */
        private Object value;

        // -----------------------------------------------------
        // 构造器

        /**
         * 实例并设置对象池和值
         * 
         * @param pool 对象池
         * @param value 值
         */
        private PooledEntry(ObjectPool pool, Object value) {
            
            this.pool = pool;
            this.value = value;
        }

        // -----------------------------------------------------
        // 实现接口方法

        @Override
        synchronized public Pool getPool() {

            return this.pool;
        }

        @Override
        synchronized public Object getValue() {

            return this.value;
        }

        @Override
        synchronized public boolean isExpired() {

            return this.recycled;
        }

        // -----------------------------------------------------
        // 帮助方法

        /**
         * 设置此对象是否已被回收
         * 
         * @param recycled 是否回收
         */
        synchronized private void setRecycled(boolean recycled) {
            
            this.recycled = recycled;
        }
    }
    // =============================================================
    private final IntrusiveList<PooledEntry> queue = new IntrusiveList<>();

    synchronized public PooledEntry offer(Object value) {
	
        PooledEntry entry = new PooledEntry(this, value);
        // The node is created but not queued, so a new entry starts out leased (not expired) and
        // only joins the queue when it is released.
        entry.node = this.queue.newNode(entry);
        return entry;
    }
	
	@Override
    synchronized public Pool.Lease acquireLease() {

        // On an empty pool this returns null. Nothing is created here; entries come only from
        // offer.
        IntrusiveList.Node2<PooledEntry> node = this.queue.getFirst();
        if (node != null) {
            this.queue.remove(node);
        	PooledEntry entry = node.getValue();
        	// Locks are taken pool first, then entry, here and in release and clearPool.
        	entry.setRecycled(false);
        	return entry;
        }
        else {
        	return null;
        }
    }

    @Override
    synchronized public void release(Pool.Lease lease) {

        if (null == lease)
        	return;
        
    	if (!(lease instanceof PooledEntry)) 
            return;
        PooledEntry entry = (PooledEntry)lease;
        
        // Leases from another pool are ignored, because their node belongs to that pool's list.
        if (entry.pool != this) 
            return;
        
        if (entry.isExpired()) 
            return;
        
        // The entry is marked before it is queued, so releasing the same lease twice does nothing
        // and a node is never linked into the queue twice.
        entry.setRecycled(true);
        this.queue.addLast(entry.node);
    }

    @Override
    synchronized public int size() {

        return this.queue.size();
    }

    @Override
    synchronized public void clearPool() {

        for (IntrusiveList.Node2<PooledEntry> node = this.queue.getFirst(); node != null;) {
            // The successor is read before the current node is unlinked.
            IntrusiveList.Node2<PooledEntry> next = this.queue.next(node);
            PooledEntry entry = node.getValue();
            // Cleared entries stay marked as recycled, so a later release of one of them is
            // ignored and it never comes back. Leases held by callers are untouched and can still
            // be released.
            entry.setRecycled(true);
        	this.queue.remove(node);
            node = next;
        }
    }
}
