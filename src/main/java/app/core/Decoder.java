/*
 * Declares byte-array decoding in the same three forms as Compressor: source range, whole source
 * into a destination offset, or whole array into a new array.
 */
package app.core;

public interface Decoder {

    int decodeRange(byte[] src, int from, int toExclusive, byte[] dst, int dstOffset);

    int decodeInto(byte[] src, byte[] dst, int dstOffset);

    byte[] decodeAll(byte[] data);

    /**
     * Error results step by ten from -10 to -50.
     */
    class DecodeResult {
        /**
         * 数据问题
         */
        public static final int RESULT_DATA_ERROR = -10;

        /**
         * 内存问题
         */
        public static final int RESULT_MEMORY_ERROR = -20;

        /**
         * Buffer问题
         */
        public static final int RESULT_BUFFER_ERROR = -30;

        /**
         * Version问题
         */
        public static final int RESULT_VERSION_ERROR = -40;

        /**
         * Unknown问题
         */
        public static final int RESULT_UNKNOWN_ERROR = -50;
    }

}
