package app.core;

import qhs.codec.IntrusiveList;

/**
 * 访问一个链表。
 */
public interface ResultHandler<T> {
    void onResult(IntrusiveList<T> list);
}
