/*
 * Declares byte-array compression in three forms: a source range into a destination offset, a
 * whole source into a destination offset, or a whole array into a new array.
 */
package app.core;

public interface Compressor {
    int compressRange(byte[] src, int from, int toExclusive, byte[] dst, int dstOffset);

    int compressInto(byte[] src, byte[] dst, int dstOffset);

    byte[] compressAll(byte[] data);

    /**
     * All four status codes are negative.
     */
    static class ResultStatus {

        /**
         * 无输入内容
         */
        public static final int STATUS_INPUT_EMPTY = -1;

        /**
         * 输出不足
         */
        public static final int STATUS_OUTPUT_FULL = -2;

        /**
         * 输入结束
         */
        public static final int STATUS_STREAM_END = -3;

        /**
         * 失败
         */
        public static final int STATUS_FAILED = -4;

    }
}
