package app.core;

/**
 * 待发送的一个整数值（HPACK的动态表尺寸更新）；-1表示没有。
 */
public interface TableSizeUpdate {
    // 取出值并复位为-1。
    int take();

    /**
     * Any value other than -1 marks an update as pending until take() is called.
     */
    void set(int value);
}
