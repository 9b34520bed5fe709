package app.core;

/**
 * HPACK动态表的状态（调试输出用）。
 */
public interface DynamicTableState {
    // 动态表的最大尺寸。
    int getMaxSize();

    // 未使用的尺寸。
    int getUnusedSize();

    // 条目数。
    int getEntryCount();

    // 第index个条目（0为最新）。
    HeaderField getEntry(int index);

    /**
     * One dynamic table entry, with its name and value as separate byte arrays.
     */
    interface HeaderField {
        // 名称。
        byte[] getName();

        // 值。
        byte[] getValue();
    }
}
