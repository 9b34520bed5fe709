package app.core;

/**
 * 把http2帧与HPACK动态表状态转换为调试输出文本。
 */
public interface FrameDebugStringCreator {
    String formatGoaway(int frameFlags, int streamId, int lastStreamId, int errorCode, int additionalDebugDataLength);

    /**
     * Here the exclusive flag e is an int, while formatPriority takes it as a boolean.
     */
    String formatHeaders(int frameFlags, int streamId, int padLength, int e, int streamDependency, int weight,
            int headerBlockFragmentLength);

    String formatData(int frameFlags, int streamId, int dataLength, int padLength);

    String formatPriority(int frameFlags, int streamId, boolean e, int streamDependency, int weight);

    String formatRstStream(int streamId, int errorCode);

    /**
     * codes and values are parallel arrays, with one entry per setting.
     */
    String formatSettings(int flags, int streamId, int[] codes, int[] values);

    String formatPing(int frameFlags, int streamId, int opaqueDataLength);

    String formatWindowUpdate(int frameFlags, int streamId, int windowSizeIncrement);

    String formatContinuation(int frameFlags, int streamId, int headerBlockFragmentLength);

    String formatPushPromise(int frameFlags, int streamId, int promisedStreamId, int headerBlockFragmentLength);

    String formatDynamicTableState(DynamicTableState table);
}
