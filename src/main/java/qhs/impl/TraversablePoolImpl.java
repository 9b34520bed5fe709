/*
 * Keeps a private copy of an object array and, on each traverse call, passes a bounded run of
 * consecutive elements to the listener's locate method, wrapping round to the start. Every method
 * synchronizes on the instance, so the shared cursor objectIndex advances in one thread at a time.
 * After clear, the slots are null and traverse returns at once.
 */
package qhs.impl;

import qhs.interfaces.TraversablePool;

/**
 * 遍历对象池（TraversablePool）接口的实现类<br>
 * 在object数组中，默认从object[0]开始遍历。
 */
public class TraversablePoolImpl<T> implements TraversablePool<T> {
	private final T[] objects;
	private final Listener<T> listener;
	/**
	 * Index of the next element to hand out, kept in the range 0 to objects.length - 1 by the
	 * modulo in traverse.
	 */
	private int objectIndex = 0;
	private boolean cleared = false;

	/**
	 * @param objects 不能为null，且长度不能为0<br>
	 * 传入的objects会被复制一份
	 * @param linstener 不能为null
	 */
	public TraversablePoolImpl(final T[] objects, final Listener<T> linstener) {
		if (objects == null) {
			throw new NullPointerException("objects == null");
		} else if (0 == objects.length) {
			throw new IllegalArgumentException("objects.length == 0");
		} else if (linstener == null) {
			throw new NullPointerException("listener == null");
		}
		this.objects = objects.clone();
		this.listener = linstener;
	}

	@Override
	public synchronized int getObjectCount() {
		return objects.length;
	}

	@Override
	public synchronized int getObjectIndex() {
		return objectIndex;
	}

	@Override
	public synchronized void resetObjectIndex() {
		objectIndex = 0;
	}

	@Override
	public synchronized Listener<T> getListener() {
		return listener;
	}

	@Override
	public synchronized void traverse() {
		if (cleared) { // 已清理
			return;
		}
		int traversedCount = listener.getTraversedCount();
		// Clamping example: with 4 objects, a count of 0 becomes 1 and a count of 10 becomes 4, so
		// one call visits each element at most once.
		if (traversedCount < 1) { // 强制定为1
			traversedCount = 1;
		} else if (traversedCount > objects.length) { // 强制不能超过最大值
			traversedCount = objects.length;
		}
		for (int i = 0, length = traversedCount; i < length;) {
			listener.locate(objects[objectIndex++]); // 调用定位
			// Wrap-around example: with 3 objects and objectIndex 2, the increment gives 3 and the
			// modulo brings it back to 0.
			objectIndex %= objects.length; // objectIndex不能超过最大值
			++i;
		}
	}

	@Override
	public synchronized void clear() {
		if (cleared) { // 已清理
			return;
		}
		for (int index = 0; index < objects.length; ++index) {
			objects[index] = null;
		}
		// Setting this flag makes later traverse and clear calls return at once; objectIndex is
		// left as it was.
		cleared = true;
	}

}
