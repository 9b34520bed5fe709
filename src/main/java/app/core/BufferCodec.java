package app.core;

public interface BufferCodec {
    int available();

    byte[] takeAll();

    int readInto(byte[] dest);

    int position();

    byte[] peekAll();

    boolean hasPrefix(byte[] b);

    int capacity();

    byte[] drain();

    int write(byte[] data);

    static abstract class Errors extends ReadHandler.ErrorCodes {
        /**
         * 关闭
         */
        public static final int ERROR_CLOSED = -2000;

        /**
         * 超时
         */
        public static final int ERROR_TIMEOUT = -2001;

        public static final int ERROR_OVERFLOW = -2002;

        public static final int ERROR_INVALID_STATE = -2003;

        public static final int ERROR_UNKNOWN = -2004;
    }
}
