/*
 * Bit masks for frame flag bytes; END_STREAM and ACK share the value 1, so context decides which
 * is meant.
 */
package qhs.codec;

public class Flags {
    public static final int END_STREAM = 1;

    public static final int ACK = 0x01;

    public static final int END_HEADERS = 4;

    public static final int PADDED = 8;

    public static final int PRIORITY = 32;
}
