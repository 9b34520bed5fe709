package app.core;

/**
 * HPACK动态表的状态（调试输出用）。
 */
public interface DeflateCodec {
    // 动态表的最大尺寸。
    int getTotalOut();

    // 未使用的尺寸。
    int getAvailIn();

    // 条目数。
    int getAdler();

    // 第index个条目（0为最新）。
    DeflateStream getEntry(int index);

    interface DeflateStream {
        // 名称。
        byte[] getInput();

        // 值。
        byte[] getOutput();
    }
}
