/*
 * Pool of T entries with a count, a resettable index, traverse and clear, and a Listener that
 * locates entries and reports a traversed count.
 */
package qhs.interfaces;

public interface TraversablePool<T>
{
	interface Listener<T>
	{
		int getTraversedCount();

		void locate(T entry);
	}

	int getObjectCount();

	int getObjectIndex();

	void resetObjectIndex();

	Listener<T> getListener();

	void traverse();

	void clear();
}
