package qhs.codec;

/**
 * 基本的整数处理器
 */
public abstract class BlockPadding  {

    /**
     * data must be non-null and hold at least 4 bytes, and index must lie in 0 to data.length - 1.
     * The digit in each message tells which check failed.
     */
    protected void checkIndex(byte[] data, int index) {
        String errorMessage;
        if (data == null) {
            errorMessage = "1.";
            throw new IllegalArgumentException(errorMessage);
        }
        if (data.length < 4) {
            errorMessage = "2.";
            throw new IllegalArgumentException(errorMessage);
        }
        if (index < 0) {
            errorMessage = "3.";
            throw new IllegalArgumentException(errorMessage);
        }
        if (index >= data.length) {
            errorMessage = "4.";
            throw new IllegalArgumentException(errorMessage);
        }
    }

    /**
     * Uses the same null and at-least-4-bytes rules as checkIndex, with the same messages.
     */
    protected void checkLength(byte[] data) {
        String errorMessage;
        if (data == null) {
            errorMessage = "1.";
            throw new IllegalArgumentException(errorMessage);
        }
        if (data.length < 4) {
            errorMessage = "2.";
            throw new IllegalArgumentException(errorMessage);
        }
    }

    /**
     * encode into the specified byte array, starting at the index
     *
     * @param data  byte array
     * @param index start index
     */
    public abstract void pad(byte[] data, int index);

    /**
     * decode the integer from the byte data
     *
     * @param data byte data
     * @return integer
     */
    public abstract int decode(byte[] data);
}
