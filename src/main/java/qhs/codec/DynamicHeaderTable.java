package qhs.codec;

import java.util.Arrays;

import app.core.DynamicTableState;

/**
 * HPACK的动态表（RFC 7541 第4节）。<br>
 * 条目尺寸为名称长度+值长度+32，超过最大尺寸时从最旧的条目开始淘汰。
 * 另有条目数的上限（配置的HeaderMaxCount）。
 */
public class DynamicHeaderTable implements DynamicTableState {

	/**
	 * Entry keeps the arrays it is given and returns them as they are, so the table and the
	 * decoder's listener share them.
	 */
	private static class Entry implements DynamicTableState.HeaderField {
		private final byte[] name;
		private final byte[] value;

		private Entry(byte[] name, byte[] value) {
			this.name = name;
			this.value = value;
		}

		@Override
		public byte[] getName() {
			return name;
		}

		@Override
		public byte[] getValue() {
			return value;
		}

		/**
		 * This is the HPACK entry size. For name "ab" and value "xyz" it is 2 + 3 + 32 = 37.
		 */
		private int size() {
			return name.length + value.length + 32;
		}
	}

	// 环形缓冲；entries[(newest + i) % entries.length]为第i个条目（0为最新）
	private final Entry[] entries;
	/**
	 * newest moves backward on every add, so the slot at newest always holds index 0 and older
	 * entries follow it.
	 */
	private int newest = 0;
	private int count = 0;
	private int size = 0;
	private int maxSize;

	/**
	 * @param maxSize 最大尺寸（之后不会超过此值）
	 * @param maxCount 条目数的上限
	 */
	public DynamicHeaderTable(int maxSize, int maxCount) {
		this.maxSize = maxSize;
		// 每个条目至少32，条目数不会超过maxSize/32
		this.entries = new Entry[Math.min(maxCount, maxSize / 32)];
	}

	/**
	 * 变更最大尺寸，淘汰超出的条目。
	 */
	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
		while (size > maxSize) {
			evict();
		}
	}

	/**
	 * 添加条目。条目本身超过最大尺寸时清空动态表（不是错误）。
	 * @return 按尺寸淘汰后条目数仍达到上限时不添加，返回false
	 */
	public boolean add(byte[] name, byte[] value) {
		Entry entry = new Entry(name, value);
		if (entry.size() > maxSize) {
			while (count > 0) {
				evict();
			}
			return true;
		}
		// Evictions are counted on copies first, so when the count limit refuses the entry the
		// table is left unchanged.
		int remainCount = count;
		int remainSize = size;
		while (remainSize + entry.size() > maxSize) {
			remainSize -= entries[(newest + --remainCount) % entries.length].size();
		}
		// Every slot is still in use after size-based eviction. entries.length stays the count
		// bound even if setMaxSize later raises the size.
		if (remainCount >= entries.length) {
			return false;
		}
		while (count > remainCount) {
			evict();
		}
		// Step back one slot with wraparound, so the new entry becomes index 0.
		newest = (newest + entries.length - 1) % entries.length;
		entries[newest] = entry;
		count++;
		size += entry.size();
		return true;
	}

	/**
	 * 查找名称与值都一致的条目。
	 * @return 第几个条目（0为最新）；没有时为-1
	 */
	public int find(byte[] name, byte[] value) {
		// Scans newest first, so a duplicate pair returns its most recent index.
		for (int i = 0; i < count; i++) {
			Entry entry = entries[(newest + i) % entries.length];
			if (Arrays.equals(entry.name, name) && Arrays.equals(entry.value, value)) {
				return i;
			}
		}
		return -1;
	}

	// 淘汰最旧的条目
	private void evict() {
		int last = (newest + --count) % entries.length;
		size -= entries[last].size();
		entries[last] = null;
	}

	@Override
	public int getMaxSize() {
		return maxSize;
	}

	@Override
	public int getUnusedSize() {
		return maxSize - size;
	}

	@Override
	public int getEntryCount() {
		return count;
	}

	/**
	 * @return 第index个条目（0为最新）；超出范围时为null
	 */
	@Override
	public DynamicTableState.HeaderField getEntry(int index) {
		// Callers pass a non-negative index.
		return index < count ? entries[(newest + index) % entries.length] : null;
	}
}
