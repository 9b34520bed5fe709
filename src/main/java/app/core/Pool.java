package app.core;

/**
 * 可复用的对象池。
 */
public interface Pool {

    /**
     * 从对象池借出的对象。
     */
    interface Lease {
        Pool getPool();

        Object getValue();

        boolean isExpired();
    }

    Lease acquireLease();

    /**
     * Gives a lease obtained from acquireLease back to its pool.
     */
    void release(Lease lease);

    int size();

    void clearPool();
}
