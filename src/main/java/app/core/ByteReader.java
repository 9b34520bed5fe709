package app.core;

public interface ByteReader {

    boolean readInto(byte[] buffer, int offset, int length);

    boolean hasData();

    byte[] takeBytes();

    static abstract class ReadCodes extends ReadHandler.ErrorCodes {
        /**
         * 关闭
         */
        public static final int READ_ERROR_CLOSED = -2000;
    }
}
