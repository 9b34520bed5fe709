package app.core;

import qhs.codec.IntrusiveList;

/**
 * 访问一个链表。
 */
public interface ListVisitor<T> {
    /**
     * Receives the whole list in one call, not one element at a time.
     */
    void visit(IntrusiveList<T> list);
}
