/*
 * Declares a digest contract with update methods that feed bytes, finish and finishInto that
 * produce a result, and matches and verify methods over whole arrays or ranges. It also declares
 * accessors for internal state, the processed count, the block size and the algorithm name.
 */
package app.core;

public interface ChecksumVerifier {
    boolean matchesRange(byte[] data, int offset, int length);

    boolean matches(byte[] data);

    byte[] getDigest();

    boolean updateRange(byte[] data, int len, int pad);

    boolean update(byte[] data);

    byte[] finish();

    int finishInto(byte[] out, int pad);

    boolean verifyRange(byte[] data, int offset, int length);

    byte[] getInternalState();

    int getProcessed();

    int getBlockSize();

    String getAlgorithm();

    /**
     * Every code is a multiple of ten: zero means no error, and each other code is negative, from
     * -10 to -140. A caller can therefore detect any failure with a single less-than-zero test.
     */
    public static class ErrorCode {
        public static final int NONE = 0;

        public static final int INVALID_HEADER = -10;

        public static final int BAD_LENGTH = -20;

        public static final int BAD_DIGEST = -30;

        public static final int TRUNCATED = -40;

        public static final int UNSUPPORTED_VERSION = -50;

        public static final int OVERFLOW = -60;

        public static final int UNSUPPORTED_ALGORITHM = -70;

        public static final int BAD_SALT = -80;

        public static final int BAD_TAG = -90;

        public static final int BAD_KEY = -100;

        public static final int BAD_NONCE = -110;

        public static final int BAD_STATE = -120;

        public static final int IO_FAILURE = -130;

        public static final int UNKNOWN = -140;
    }
}
