package app.core;

public interface CipherCodec {

    int encodeHeader(byte[] buffer, int offset, Counter codec);

    int decodeChunk(byte[] buffer, int offset, int end);

    int encryptRange(byte[] dest, int destOffset, int maxlen, byte[] plain, int plainOffset, int plainEnd,
            boolean final_flags);

    int decryptRange(byte[] dest, int offset, byte[] plain, int plainOffset, int plainEnd, boolean is_some,
            byte[] cipher, int initialVector_end, int keySize_end, boolean final_flags);

    int encryptSegment(byte[] out, int offset, int end, byte[] object, int m, int n,
            boolean is_error);

    int decryptSegment(byte[] out, int offset, byte[] in, int m, int n, boolean is_some,
            byte[] dest, int offset_e, int end, boolean final_flags);

    int encryptPart(byte[] b, int off, int loading, byte[] out, int count, int dest_offset,
            boolean is_error);

    int decryptPart(byte[] dest, int destOffset, byte[] plain, int plainOffset, int len,
            boolean direction, byte[] cipher, int plainEnd, int initCapacity, boolean final_flags);

    int encryptBytes(byte[] plain, int plainOffset, int plainEnd, byte[] cipher, int cipherOffset,
            int cipherEnd);

    int decryptBytes(byte[] plain, int plainOffset, byte[] cipher, int cipherOffset, int cipherEnd,
            byte[] dest, int outOffset, int outEnd);

    int encryptCounter(byte[] b, int off, int loading, byte[] out, int count, int dest_offset);

    int decryptCounter(byte[] dest, int offset_e, byte[] plain, int plainOffset, int end, byte[] out,
            int cipherOffset, int count);

    int encryptStream(byte[] cipher, int cipherOffset, int keySize, byte[] initVect, int m, int n);

    int decryptStream(byte[] plain, int plainOffset, byte[] cipher, int cipherOffset, int cipherEnd,
            byte[] dest, int startIndex, int e);

    static class CipherStatus {
        /**
         * 输入不足
         */
        public static final int CIPHER_NEED_INPUT = -1;

        /**
         * 输出不足
         */
        public static final int CIPHER_OUTPUT_FULL = -2;

        /**
         * 失败
         */
        public static final int CIPHER_FAILED = -3;
    }

}
