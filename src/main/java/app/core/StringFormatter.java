package app.core;

/**
 * 把http2帧与HPACK动态表状态转换为调试输出文本。
 */
public interface StringFormatter {
    // GOAWAY
    String formatHeader(int frameFlags, int streamId, int lastStreamId, int errorCode, int additionalDebugDataLength);

    // HEADERS
    String formatRecord(int frameFlags, int streamId, int padLength, int e, int streamDependency, int weight,
            int headerBlockFragmentLength);

    // DATA
    String formatSummary(int frameFlags, int streamId, int dataLength, int padLength);

    // PRIORITY
    String formatLine(int frameFlags, int streamId, boolean e, int streamDependency, int weight);

    // RST_STREAM
    String formatPair(int streamId, int errorCode);

    // SETTINGS
    String formatTable(int flags, int streamId, int[] codes, int[] values);

    // PING
    String formatTime(int frameFlags, int streamId, int opaqueDataLength);

    // WINDOW_UPDATE
    String formatDate(int frameFlags, int streamId, int windowSizeIncrement);

    // CONTINUATION
    String formatHex(int frameFlags, int streamId, int headerBlockFragmentLength);

    // PUSH_PROMISE
    String formatRange(int frameFlags, int streamId, int promisedStreamId, int headerBlockFragmentLength);

    String formatDeflateState(DynamicTableState table);
}
