/*
 * Decodes a prefix-coded integer: the low prefixBits of the first byte, then, if those are all
 * ones, 7-bit little-endian continuation groups added to them.
 */
package qhs.codec;

import app.core.VarIntDecoder;

/**
 * 读取带前缀位数的变长整数，超出范围时返回-1，数据不足时返回-2。
 */
public class VarIntReader implements VarIntDecoder {
    /**
     * Equals 2^31 - 1, so a decoded value always fits an int.
     */
    private final long maxValue = -1L >>> 33;
    private long value = 0;

    public VarIntReader() {
    }

    private final static void noOp() {

    }

    @Override
    public int decode(byte[] data, int from, int endExclusive, int prefixBits) {
        int startPos = from;
        long prefixMask = (-1L >>> (64L - prefixBits));
        if (startPos < endExclusive) {
            value = (-1L >>> (64L - prefixBits)) & data[startPos++];
            // A prefix with all bits set, e.g. 31 for prefixBits 5, means continuation bytes
            // follow.
            if (value >= prefixMask) {
                value = 0;
                for (long factor = 0L; ; factor += 7L) {
                    if (startPos >= endExclusive) {
                        return -2;
                    }
                    long b = data[startPos++] & 0xFF;
                    // Bytes 0x9A, 0x0A give 26 + 10 * 128 = 1306, plus prefix 31 is 1337.
                    value += (b & 0x7FL) * (1L << factor);
                    if (maxValue < value) {
                        return -1;
                    }
                    if ((b & 0x80) != 0x80) {
                        break;
                    }
                }
                value += prefixMask;
                if (maxValue < value) {
                    return -1;
                }
            }
            // Returns the index just past the last consumed byte; getValue is meaningful only
            // after such a non-negative return.
            return startPos;
        } else {
            return -2;
        }
    }

    @Override
    public int getValue() {
        return (int) value;
    }
}
