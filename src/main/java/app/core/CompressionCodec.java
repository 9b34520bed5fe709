/*
 * Declares a codec whose every operation returns a CodecResult. compress and process additionally
 * take a dictionary array, and compress also takes an offset and length for that dictionary.
 */
package app.core;

public interface CompressionCodec {
    /**
     * Holds the outcome of one codec call: bytes consumed and produced, the output and any
     * remaining input (each either as an array or copied into a destination at an offset), a
     * finished flag and an int status.
     */
    public static interface CodecResult {
        int getBytesConsumed();

        byte[] getOutput();

        int fillOutput(byte[] dst, int offset);

        int getBytesProduced();

        boolean isFinished();

        byte[] getRemaining();

        int drainInput(byte[] dst, int offset);

        int getStatus();
    }

    CodecResult createEncoder(int level);

    CodecResult compress(byte[] data, int offset, int length, byte[] dict, int dictOffset, int dictLength);

    CodecResult process(byte[] data, byte[] dict);

    CodecResult encode(byte[] data, int offset, int length);

    CodecResult decode(byte[] data);

    /**
     * Zero means success, and each failure code is negative, spaced by hundreds from -1000 to
     * -1200. This keeps them apart from the checksum error codes, which run from -10 to -140.
     */
    public static class CodecStatus {
        public static final int OK = 0;

        public static final int ERROR_INPUT = -1000;

        public static final int ERROR_OUTPUT = -1100;

        public static final int ERROR_STATE = -1200;
    }
}
